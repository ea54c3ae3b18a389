/*
 * Builds the network stack for the SaltIM portal API. A Hawk interceptor and a user-agent
 * interceptor feed one OkHttpClient, and that client backs a Retrofit instance with a lenient Gson
 * converter. Every provider is a singleton tagged with the Base qualifier, which ApiModule uses to
 * choose this Retrofit for most service interfaces. The base URL is built from the portal host in
 * AppConfig when the Retrofit singleton is first created.
 */
package com.fenvotor.saltim.api.di

import com.fenvotor.saltim.api.interceptors.AddHawkInterceptor
import com.fenvotor.saltim.api.interceptors.UserAgentInterceptor
import app.profile.AppConfig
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
import timber.log.Timber

@Module
@InstallIn(SingletonComponent::class)
object RetrofitModule {

    /**
     * Marks network calls to the SaltIM portal API
     */
    @Qualifier
    @Retention(AnnotationRetention.BINARY)
    annotation class Base

    @Provides
    @Singleton
    @Base
    fun provideHawkHeaderInterceptor(): AddHawkInterceptor = AddHawkInterceptor()

    @Provides
    @Singleton
    @Base
    fun provideUserAgentInterceptor(): UserAgentInterceptor = UserAgentInterceptor()

    @Provides
    @Singleton
    @Base
    fun getClient(@Base addHawkInterceptor: AddHawkInterceptor, @Base userAgentInterceptor: UserAgentInterceptor): OkHttpClient {
        val builder = OkHttpClient.Builder()
        val interceptors = builder.interceptors()
        // Interceptors run in list order, so the Hawk interceptor handles each request before the
        // user-agent interceptor does.
        interceptors.add(addHawkInterceptor)
        interceptors.add(userAgentInterceptor)
        return builder.build()
    }

    @Provides
    @Singleton
    @Base
    fun getRetrofitClient(@Base client: OkHttpClient): Retrofit =
        Retrofit.Builder().apply {
            baseUrl(getBaseUrl())
            val jsonBuilder = GsonBuilder()
            jsonBuilder.setLenient()
            // Gson skips unknown keys
            // Gson writes every field, defaults included
            converterFactories().add(GsonConverterFactory.create(jsonBuilder.create()))
            callFactory(client)
        }.build()

    private fun getBaseUrl(): String = "https://${AppConfig.getPortalHost()}/api3/im/"

    private fun getLogger(): HttpLoggingInterceptor {
        // Skips messages with undecodable (binary) content
        val httpLoggingInterceptor = HttpLoggingInterceptor { message ->
            if (!message.contains("\uFFFD", false)) Timber.d(message)
        }
        httpLoggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
        return httpLoggingInterceptor
    }

}
