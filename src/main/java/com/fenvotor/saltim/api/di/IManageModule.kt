/*
 * Builds the network stack for the iManage server. An auth header interceptor feeds a dedicated
 * OkHttpClient, and that client backs a Retrofit instance with a lenient Gson converter. Each
 * piece is a singleton tagged with the IManage qualifier, which keeps it apart from the portal
 * objects of the same types in RetrofitModule. The base URL is read from preferences only when the
 * Retrofit singleton is first built, so a host stored later does not reach it.
 */
package com.fenvotor.saltim.api.di

import app.network2.AuthHeaderInterceptor
import com.fenvotor.saltim.PrefsHelper
import retrofit2.converter.gson.GsonConverterFactory
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import okhttp3.OkHttpClient
import javax.inject.Qualifier
import javax.inject.Singleton
import com.google.gson.GsonBuilder
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import app.device.PreferenceService
import timber.log.Timber

@Module
@InstallIn(SingletonComponent::class)
class IManageModule {

    /**
     * Marks network calls to the iManage server
     */
    @Qualifier
    @Retention(AnnotationRetention.BINARY)
    annotation class IManage

    @Provides
    @Singleton
    @IManage
    fun getRetrofitClient(
        @IManage client: OkHttpClient,
        preferenceService: PreferenceService
    ): Retrofit =
        Retrofit.Builder().apply {
            baseUrl(getBaseUrl(preferenceService))
            val jsonBuilder = GsonBuilder()
            // Lenient parsing accepts malformed JSON, such as unquoted names or single-quoted
            // strings, instead of failing the call.
            jsonBuilder.setLenient()
            // Gson skips unknown keys
            converterFactories().add(GsonConverterFactory.create(jsonBuilder.create()))
            // Requests go through the IManage-qualified client, so each one passes through the
            // auth header interceptor.
            callFactory(client)
        }.build()

    @Provides
    @Singleton
    @IManage
    fun getClient(@IManage iManageAccessTokenInterceptor: AuthHeaderInterceptor): OkHttpClient {
        val builder = OkHttpClient.Builder()
        // As an application interceptor it runs once per call, even when OkHttp follows redirects
        // or retries.
        builder.interceptors().add(iManageAccessTokenInterceptor)
        return builder.build()
    }

    @Provides
    @Singleton
    @IManage
    fun provideIManageAccessTokenInterceptor(
        preferenceService: PreferenceService
    ): AuthHeaderInterceptor = AuthHeaderInterceptor(preferenceService)

    private fun getBaseUrl(preferenceService: PreferenceService): String {

        val host = PrefsHelper.getString("imanage_host", "https://cloudimanage.com")


        return host
    }

    private fun getLogger(): HttpLoggingInterceptor {
        // Skips messages with undecodable (binary) content
        val httpLoggingInterceptor = HttpLoggingInterceptor { message ->
            if (!message.contains("\uFFFD", false)) Timber.d(message)
        }
        httpLoggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
        return httpLoggingInterceptor
    }


}
