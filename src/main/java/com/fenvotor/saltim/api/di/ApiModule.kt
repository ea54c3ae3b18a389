/*
 * Hilt module in the singleton component that turns Retrofit interfaces into callable service
 * objects and supplies one shared ExoPlayer. Most interfaces come from the Retrofit qualified
 * @RetrofitModule.Base, so they share its portal base URL and interceptors. The API providers are
 * unscoped, so every injection calls retrofit.create again and gets a new proxy.
 */
package com.fenvotor.saltim.api.di

import android.content.Context
import app.mpop.MPopApi
import com.google.android.exoplayer2.ExoPlayer
import com.fenvotor.saltim.api.network.OlmApi
import com.fenvotor.saltim.api.network.RosterApi
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import endpoints.AppSettingsApi
import endpoints.AvatarApi
import endpoints.CallApi
import endpoints.IManageApi
import endpoints.LastActiveApi
import javax.inject.Singleton
import retrofit2.Retrofit

@Module
@InstallIn(SingletonComponent::class)
object ApiModule {

    @Provides
    fun getOlmApi(@RetrofitModule.Base retrofit: Retrofit): OlmApi =
        retrofit.create(OlmApi::class.java)

    @Provides
    fun getRosterApi(@RetrofitModule.Base retrofit: Retrofit): RosterApi =
        retrofit.create(RosterApi::class.java)

    @Provides
    fun getMPopApi(@RetrofitModule.Base retrofit: Retrofit): MPopApi =
        retrofit.create(MPopApi::class.java)

    /**
     * This interface alone uses the iManage Retrofit, with its own host and auth header
     * interceptor, rather than the portal one.
     */
    @Provides
    fun getIManageApi(@IManageModule.IManage retrofit: Retrofit): IManageApi =
        retrofit.create(IManageApi::class.java)

    @Provides
    fun getCallApi(@RetrofitModule.Base retrofit: Retrofit): CallApi =
        retrofit.create(CallApi::class.java)

    @Provides
    fun getProfileApi(@RetrofitModule.Base retrofit: Retrofit): AvatarApi =
        retrofit.create(AvatarApi::class.java)

    @Provides
    fun getAppSettingsApi(@RetrofitModule.Base retrofit: Retrofit): AppSettingsApi =
        retrofit.create(AppSettingsApi::class.java)

    @Provides
    fun getLastActiveAPI(@RetrofitModule.Base retrofit: Retrofit): LastActiveApi =
        retrofit.create(LastActiveApi::class.java)

    /**
     * Scoped as a singleton so the app shares one player, built from the application context,
     * which outlives any single activity.
     */
    @Provides
    @Singleton
    fun exoplayer(@ApplicationContext context: Context): ExoPlayer {
        val builder = ExoPlayer.Builder(context)
        // A builder may only be built once
        return builder.build()
    }



}
