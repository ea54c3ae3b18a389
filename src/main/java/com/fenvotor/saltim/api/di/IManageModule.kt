package com.fenvotor.saltim.api.di

import app.network2.AuthHeaderInterceptor
import com.fenvotor.saltim.PrefsHelper
import converter.JsonConverterFactory
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import http.HttpClient
import javax.inject.Qualifier
import javax.inject.Singleton
import json.JsonParserBuilder
import logging.LoggingInterceptor
import rest.RestClient
import app.device.PreferenceService
import text.StringUtils2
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
        @IManage client: HttpClient,
        preferenceService: PreferenceService
    ): RestClient =
        RestClient.Builder().apply {
            baseUrl(getBaseUrl(preferenceService))
            val jsonBuilder = JsonParserBuilder()
            jsonBuilder.isLenient = true
            jsonBuilder.ignoreUnknownKeys = true
            converterFactories.add(JsonConverterFactory(jsonBuilder.build()))
            callFactory = client
        }.build()

    @Provides
    @Singleton
    @IManage
    fun getClient(@IManage iManageAccessTokenInterceptor: AuthHeaderInterceptor): HttpClient {
        val builder = HttpClient.Builder()
        builder.interceptors.add(iManageAccessTokenInterceptor)
        return HttpClient(builder)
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

    private fun getLogger(): LoggingInterceptor {
        // Skips messages with undecodable (binary) content
        val httpLoggingInterceptor = LoggingInterceptor { message ->
            if (!StringUtils2.contains(message, "\uFFFD", false)) Timber.d(message)
        }
        httpLoggingInterceptor.level = LoggingInterceptor.Level.BODY
        return httpLoggingInterceptor
    }


}
