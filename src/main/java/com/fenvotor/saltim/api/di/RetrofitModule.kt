package com.fenvotor.saltim.api.di

import com.fenvotor.saltim.api.interceptors.AddHawkInterceptor
import com.fenvotor.saltim.api.interceptors.UserAgentInterceptor
import app.profile.AppConfig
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
import text.StringUtils2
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
    fun getClient(@Base addHawkInterceptor: AddHawkInterceptor, @Base userAgentInterceptor: UserAgentInterceptor): HttpClient {
        val builder = HttpClient.Builder()
        val interceptors = builder.interceptors
        interceptors.add(addHawkInterceptor)
        interceptors.add(userAgentInterceptor)
        return HttpClient(builder)
    }

    @Provides
    @Singleton
    @Base
    fun getRetrofitClient(@Base client: HttpClient): RestClient =
        RestClient.Builder().apply {
            baseUrl(getBaseUrl())
            val jsonBuilder = JsonParserBuilder()
            jsonBuilder.isLenient = true
            jsonBuilder.ignoreUnknownKeys = true
            jsonBuilder.encodeDefaults = true
            converterFactories.add(JsonConverterFactory(jsonBuilder.build()))
            callFactory = client
        }.build()

    private fun getBaseUrl(): String = "https://${AppConfig.portalHost}/api3/im/"

    private fun getLogger(): LoggingInterceptor {
        // Skips messages with undecodable (binary) content
        val httpLoggingInterceptor = LoggingInterceptor { message ->
            if (!StringUtils2.contains(message, "\uFFFD", false)) Timber.d(message)
        }
        httpLoggingInterceptor.level = LoggingInterceptor.Level.BODY
        return httpLoggingInterceptor
    }

}
