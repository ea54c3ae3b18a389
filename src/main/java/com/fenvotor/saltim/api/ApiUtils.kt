package com.fenvotor.saltim.api

import app.account.AccountHelper
import android.accounts.Account
import android.accounts.AccountManager
import android.preference.PreferenceManager
import org.joda.time.DateTime
import org.joda.time.base.AbstractInstant
import org.joda.time.ReadableInstant
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.api.service.ApiClientProvider
import com.fenvotor.saltim.receivers.ConnectionReceiver
import app.profile.AppConfig
import hawk.HashAlgorithm
import hawk.HawkRequest
import java.net.MalformedURLException
import java.net.URISyntaxException
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.jivesoftware.smack.util.StringUtils
import prefs.PreferenceStore
import timber.log.Timber

/**
 * Utility class for making API calls
 */
class ApiUtils {

    companion object {

        //////////////////////////////////////////////////////////////////////////////////
        // end points
        private const val API_HELLO = "/hello"
        private const val API_INVITE = "/invite"
        private const val API_VERIFY = "/verify"

        private const val API_GROUPS = "/groups"
        private const val API_GROUPS_REMOVE = "/remove"
        private const val API_GROUPS_ADMINS = "/admins"
        private const val API_GROUPS_NAME = "/name"
        private const val API_GROUPS_LEAVE = "/leave"
        private const val API_GROUPS_DISBAND = "/disband"

        private const val API_ROSTER_GET = "/roster_get"
        private const val API_INVITE_UPDATE = "/invite_update"

        private const val API_CHANNELS = "/channels"
        private const val API_CHANNELS_STATS = "/stats"
        private const val API_CHANNELS_BROADCAST = "/broadcast"

        /**
         * Carries its own query string; the request log line drops it and prints "store".
         */
        private const val API_BACKUP_DETAILS = "/store?action=app-backup"

        private const val API_OLM_OTK_GET = "/olm_otk_get"
        private const val API_OLM_OTK_PUT = "/olm_otk_put"
        //////////////////////////////////////////////////////////////////////////////////

        private const val FILTER = "[API-CALL]"

        /**
         * Clock skew allowed before the stored Hawk time delta is replaced and a rejected request
         * is repeated once.
         */
        private const val TIME_DELTA_LIMIT = 30_000/*ms*/

        /**
         * Verify the register call.
         *
         * @param jsonBody  json to send to the server to verify the registration request.
         * @param pass      password to use for the Hawk authorisation.
         * @return          the response object.
         */
        fun apiVerify(jsonBody: String, pass: String): Response =
                apiCallPost(url = getUrlFor(API_VERIFY), jsonBody = jsonBody, passwordOverrideForHawkAuth = pass)

        /**
         * Hello service.
         *
         * @param jsonBody  json to send to the server that tells the system of our version.
         * @return          the response object.
         */
        fun apiHello(jsonBody: String): Response =
                apiCallPost(url = getUrlFor(API_HELLO), jsonBody = jsonBody)

        /**
         * Invite a user.
         *
         * @param jsonBody  json to send to the server to invite another user.
         * @return          the response object.
         */
        fun apiInvite(jsonBody: String): Response =
                apiCallPost(url = getUrlFor(API_INVITE), jsonBody = jsonBody)

        /**
         * Gets the users roster.
         *
         * @return          the response object.
         */
        fun apiRequestRoster(): Response =
                apiCallGet(url = getUrlFor(API_ROSTER_GET), requestHeaders = getRosterRequestHeaders())

        /**
         * Creates or updates a single group.
         *
         * @param jid the JID for the group.
         * @return the response object.
         */
        fun apiCreateOrUpdateSingleGroup(jid: String) : Response =
                apiCallGet(url = getGroupsUrlFor("", jid))

        /**
         * Created a group.
         *
         * @param jsonBody The JSON data to be delivered to the server. Format =
         *                    {
         *                         "token": "...",
         *                         "type": "ACL",
         *                         "group_jid": "...",
         *                         "name": "Test Group 1",
         *                         "destruct_timer": 123456
         *                    }
         * @return the response object.
         */
        fun apiCreateGroup(jsonBody: String): Response =
                apiCallPost(url = getUrlFor(API_GROUPS), jsonBody = jsonBody)

        fun apiGetGroup(groupJid: String): Response =
                apiCallGet(url = getGroupsUrlFor("", groupJid))

        fun apiGroups(): Response =
                apiCallGet(url = getUrlFor(API_GROUPS), requestHeaders = getGroupsRequestHeaders())

        /**
         * Add a list of members to the group.
         *
         * @param jid       the JID for the group.
         * @param jsonBody  json to send to the server.
         * @return          the response object.
         */
        fun apiAddMembersToGroup(jid: String, jsonBody: String) : Response =
                apiCallPost(url = getGroupsUrlFor("", jid), jsonBody = jsonBody)

        /**
         * Remove one or more members from the group.
         *
         * @param jid       the JID for the group.
         * @param jsonBody  json to send to the server.
         * @return          the response object.
         */
        fun apiRemoveMembersFromGroup(jid: String, jsonBody: String): Response =
                apiCallPost(url = getGroupsUrlFor(API_GROUPS_REMOVE, jid), jsonBody = jsonBody)

        /**
         * Add one or more admins to the group.
         *
         * @param jid       the JID for the group.
         * @param jsonBody  json to send to the server.
         * @return          the response object.
         */
        fun apiAddGroupAdmins(jid: String, jsonBody: String) : Response =
                apiCallPost(url = getGroupsUrlFor(API_GROUPS_ADMINS, jid), jsonBody = jsonBody)

        /**
         * Change the name of the group.
         *
         * @param jsonBody  json to send to the server.
         * @param jid       the JID for the group.
         * @return          the response object.
         */
        fun apiChangeGroupName(jsonBody: String, jid: String): Response =
                apiCallPost(url = getGroupsUrlFor(API_GROUPS_NAME, jid), jsonBody = jsonBody)

        /**
         * Leave the group.
         *
         * @param jsonBody  json to send to the server.
         * @param jid       the JID for the group.
         * @return          the response object.
         */
        fun apiLeaveGroup(jsonBody: String, jid: String): Response =
                apiCallPost(url = getGroupsUrlFor(API_GROUPS_LEAVE, jid),
                        jsonBody = jsonBody)

        /**
         * Disband the group.
         *
         * @param jsonBody  json to send to the server.
         * @param jid       the JID for the group.
         * @return          the response object.
         */
        fun apiDisbandGroup(jsonBody: String, jid: String): Response =
                apiCallPost(url = getGroupsUrlFor(API_GROUPS_DISBAND, jid),
                        jsonBody = jsonBody)

        /**
         * Remove user(s) from the group.
         *
         * @param jsonBody  json to send to the server.
         * @return          the response object.
         */
        fun apiRemoveFromGroup(jsonBody: String, jid: String): Response =
                apiCallPost(url = getGroupsUrlFor(API_GROUPS_REMOVE, jid),
                        jsonBody = jsonBody)

        fun apiUpdateInvite(jsonBody: String): Response =
                apiCallPost(url = getUrlFor(API_INVITE_UPDATE),
                        jsonBody = jsonBody)

        /**
         * Get a channel for a jid.
         *
         * @param jid JID of the channel.
         * @return the response object.
         */
        fun apiGetChannelInfoForJid(jid: String): Response =
                apiCallGet(url = getChannelsUrlFor("", jid), requestHeaders = getBroadcastsRequestHeaders())

        fun apiGetChannels(): Response =
                apiCallGet(url = getUrlFor(API_CHANNELS), requestHeaders = getBroadcastsRequestHeaders())

        /**
         * Get the stats for a jid.
         *
         * @param jid JID of the channel.
         * @return the response object.
         */
        fun apiGetStatsFor(jid: String, corrId: String): Response =
            apiCallGet(url = getChannelsUrlFor(API_CHANNELS_STATS, jid, corrId))

        /**
         * Mark a broadcast with the given type.
         *
         * @param jid      the jid of the channel
         * @param corrId the corrId of the broadcast message.
         * @param jsonBody  json to send to the server.
         * @return          the response object.
         */
        fun apiMarkBroadcastAs(jid: String, corrId: String, type: String, jsonBody: String): Response =
                apiCallPost(url = getChannelsUrlFor(API_CHANNELS_STATS, jid, corrId) + "/$type",
                        jsonBody = jsonBody)

        fun apiSendBroadcast(jid: String, jsonBody: String): Response =
                apiCallPost(url = getChannelsUrlFor(API_CHANNELS_BROADCAST, jid),
                        jsonBody = jsonBody)

        /**
         * Posts to the same URL as apiSendBroadcast; only the body given by the caller differs.
         */
        fun apiSendBroadcastBurn(jid: String, jsonBody: String): Response =
                apiCallPost(url = getChannelsUrlFor(API_CHANNELS_BROADCAST, jid),
                        jsonBody = jsonBody)

        fun apiGetBackupDetails(): Response =
                apiCallGet(url = getUrlFor(API_BACKUP_DETAILS))

        /**
         * Update the OLM one-time-keys.
         *
         * @param jsonBody json to send to the server.
         * @return the response object.
         */
        fun apiOlmOtkPut(jsonBody: String): Response =
                apiCallPut(url = getUrlFor(API_OLM_OTK_PUT),
                        binaryBody = jsonBody.toByteArray(Charsets.UTF_8))

        /**
         * This endpoint form-encodes the jid as a query value, so a space becomes "+".
         */
        fun apiOlmOtkGet(jid: String): Response =
                apiCallGet(url = getUrlFor(API_OLM_OTK_GET) + "?jid=${encodeForUrl(jid)}")

        /**
         * Produce a Hawk authorisation header string for use in the RESTful API calls.
         */
        private fun createHawkAuthHeader(method: String, password: String, deviceId: String, url: String): String    {
            // An empty password, device id or URL yields "" without building a header.
            return if (password.isNotEmpty() && deviceId.isNotEmpty() && url.isNotEmpty()) {
                try {
                    val deltaStored = PreferenceManager.getDefaultSharedPreferences(
                            SaltIMApplication.getInstance().applicationContext)
                            .getLong("pref_hawk_time_delta", 0L)
                    Timber.i("$FILTER createHawkAuthHeader. Current delta is $deltaStored")
                    // Only the path and host go into the Hawk request; the query string and port
                    // of url are not passed to HawkRequest.
                    val requestUri = URL(url).toURI()
                    val reqBuild = HawkRequest.create(method, requestUri.path, requestUri.host).apply {
                        setCredentials(deviceId, password, HashAlgorithm.SHA_256)
                        // Hawk timestamps are in seconds, so the corrected milliseconds are
                        // divided by 1000. Example: device time 1_000_000 ms with a stored delta
                        // of 45_000 gives 1045 s. The nonce is six random characters per header.
                        setTimestampAndNonce(((Date().time + deltaStored) / 1000), StringUtils.randomString(6))
                        if (getPSK().isNotEmpty()) {
                            setPsk(getPSK())
                        }
                    }
                    val tempHeader = reqBuild.build().toHawkHeader().toString()

                    // Removes the PSK text from the built header, so the returned string never
                    // carries it.
                    return if (getPSK().isNotEmpty()) {
                        tempHeader.replace(getPSK(), "")
                    } else {
                        tempHeader
                    }
                }catch (ex: URISyntaxException){
                    Timber.e("URISyntaxException: $ex")
                }
                catch (ex: MalformedURLException){
                    Timber.e("MalformedURLException: $ex")
                }
                ""
            } else {
                ""
            }
        }

        /**
         * Construct the Partner PSK string. If none is required, return an empty string.
         */
        private fun getPSK(): String = ""

        /**
         * Learns clock skew from a 401. Only a 401 carrying a Date header can change the stored
         * delta, and only when the skew exceeds TIME_DELTA_LIMIT; a smaller skew leaves it
         * unchanged. The response itself is always returned untouched.
         */
        private fun updateHawkTimeDelta(response: Response): Response {
            return if (!response.isSuccessful && response.code == 401) {
                if (response.header("Date") != null) {
                    val serverTime = Calendar.getInstance().apply {
                        // Date(String) parses the HTTP date text and throws
                        // IllegalArgumentException on a format it cannot read; that propagates out
                        // of executeRequest, and the apiCall* wrappers turn it into the synthetic
                        // failure response.
                        time = Date(response.header("Date"))
                    }
                    val serverTimeFromHeader: ReadableInstant = DateTime(serverTime.time.time)
                    val clientTime: ReadableInstant = DateTime()

                    // Positive when the device runs behind the server. Example: server 12:00:45,
                    // device 12:00:00 gives 45000 ms, above the 30000 limit, so it is stored and
                    // later added to the Hawk timestamp.
                    val delta = serverTimeFromHeader.toInstant().millis - clientTime.toInstant().millis

                    if (Math.abs(delta) > TIME_DELTA_LIMIT) {
                        Timber.i("$FILTER Device time is incorrect by a delta greater than 30 seconds. Setting time delta to $delta")
                        PreferenceManager.getDefaultSharedPreferences(SaltIMApplication.getInstance().applicationContext)
                                .edit().putLong("pref_hawk_time_delta", delta).apply()
                    } else {
                        Timber.w("We've received a 401 but our time delta isn't greater than 30 seconds. Delta: $delta")
                    }
                }
                response
            } else {
                // For any non-401 response, a missing stored delta is written as 0, while a stored
                // delta is kept.
                if (!PreferenceManager.getDefaultSharedPreferences(SaltIMApplication.getInstance().applicationContext)
                                .contains("pref_hawk_time_delta")) {
                    PreferenceManager.getDefaultSharedPreferences(SaltIMApplication.getInstance().applicationContext)
                            .edit().putLong("pref_hawk_time_delta", 0L).apply()
                }
                response
            }
        }

        private fun encodeForUrl(input: String): String = URLEncoder.encode(input, StandardCharsets.UTF_8.name())

        /**
         * Same skew formula as updateHawkTimeDelta, server minus device time; called only after
         * isRepeatRequired has seen a Date header.
         */
        private fun getTimeDelta(response: Response): Long {
            val serverDate = Calendar.getInstance().apply {
                time = Date(response.header("Date"))
            }
            val serverTime: ReadableInstant = DateTime(serverDate.time)
            val clientTime: AbstractInstant = DateTime()

            Timber.i("$FILTER serverTime: $serverTime")
            Timber.i("$FILTER clientTime: $clientTime")

            val deltaTime = serverTime.toInstant().millis - clientTime.millis
            return deltaTime
        }

        /**
         * Strictly greater than 30000 ms; a skew of exactly 30 seconds does not count as too high.
         */
        fun isDeltaTooHigh(delta: Long) = Math.abs(delta) > TIME_DELTA_LIMIT

        private fun isNetworkAvailable(): Boolean = ConnectionReceiver.isNetworkConnected(SaltIMApplication.getInstance())

        private fun getApiBaseUrl(): String {
            return "https://" + AppConfig.getPortalHost() + "/api3/im/"
        }

        private fun getUrlFor(endPoint: String): String {
            val deviceId = SaltIMApplication.AppHelper.getDeviceId(SaltIMApplication.getInstance().applicationContext)
            return getApiBaseUrl() + deviceId + endPoint
        }

        private fun getGroupsUrlFor(endPoint: String, groupId: String): String {
            val deviceId = SaltIMApplication.AppHelper.getDeviceId(SaltIMApplication.getInstance().applicationContext)
            // Gives .../<deviceId>/groups/<groupId><endPoint>; an empty endPoint addresses the
            // group itself, and "/remove" gives .../groups/<groupId>/remove.
            return getApiBaseUrl() + deviceId + API_GROUPS + "/" + groupId + endPoint
        }

        /**
         * Gives .../<deviceId>/channels/<jid><endPoint>, plus "/<corrId>" only when corrId is
         * non-empty, e.g. .../channels/<jid>/stats/<corrId>. jid and corrId are inserted without
         * URL encoding.
         */
        private fun getChannelsUrlFor(endPoint: String, jid: String, corrId: String = ""): String {
            val deviceId = SaltIMApplication.AppHelper.getDeviceId(SaltIMApplication.getInstance().applicationContext)
            val endPointPart = API_CHANNELS + "/" + jid + endPoint
            return if(corrId.isNotEmpty()) {
                getApiBaseUrl() + deviceId + endPointPart + "/" + corrId
            }else{
                getApiBaseUrl() + deviceId + endPointPart
            }
        }

        private fun getGroupsRequestHeaders(): List<Pair<String, String>> {
            return arrayListOf(getGroupsETagRequestHeader())
        }

        private fun getBroadcastsRequestHeaders(): List<Pair<String, String>> {
            return arrayListOf(getBroadcastsETagRequestHeader())
        }

        private fun getRosterRequestHeaders(): List<Pair<String, String>> {
            return arrayListOf(getRosterETagRequestHeader())
        }

        /**
         * Conditional GET header; the server can answer 304 when the stored tag is still current.
         */
        private fun getETagRequestHeaderName(): String {
            return "If-None-Match"
        }

        private fun getRosterETagRequestHeader(): Pair<String, String> {
            return Pair(getETagRequestHeaderName(), getRosterETag())
        }

        private fun getGroupsETagRequestHeader(): Pair<String, String> {
            return Pair(getETagRequestHeaderName(), getGroupsETag())
        }

        private fun getBroadcastsETagRequestHeader(): Pair<String, String> {
            return Pair(getETagRequestHeaderName(), getBroadcastsETag())
        }

        /**
         * Falls back to an empty tag when none is stored; the header is still sent with that
         * value.
         */
        private fun getRosterETag(): String {
            return PreferenceStore.getString("roster_etag", "")
        }

        private fun getGroupsETag(): String {
            return PreferenceStore.getString("groups_etag", "")
        }

        private fun getBroadcastsETag(): String {
            return PreferenceStore.getString("broadcasts_etag", "")
        }

        private fun getOkHttpClient(): OkHttpClient {
            return ApiClientProvider.getClient()
        }

        private fun executeRequest(request: Request): Response {
            // Every response passes through updateHawkTimeDelta before anything else inspects it,
            // so a 401 updates the stored delta before sendRequest decides whether to repeat.
            return updateHawkTimeDelta(createNewCall(request).execute())
        }

        private fun getPostRequest(url: String, jsonBody: String, passwordOverrideForHawkAuth: String = ""): Request {
            return SaltRequestBuilder.postRequest(url, jsonBody, passwordOverrideForHawkAuth)
        }

        private fun putRequest(url: String, binaryBody: ByteArray): Request {
            return SaltRequestBuilder.putRequest(url, binaryBody)
        }

        /**
         * The roster, group and channel header helpers always give one pair, so those calls take
         * the first branch; callers with no headers get a plain GET.
         */
        private fun getRequest(url: String, additionalHeaders: List<Pair<String, String>> = ArrayList()): Request {
            return if(additionalHeaders.isNotEmpty()){
                SaltRequestBuilder.getRequest(url, additionalHeaders)
            }else {
                SaltRequestBuilder.getRequest(url)
            }
        }

        private fun createNewCall(request: Request): Call {
            return getOkHttpClient().newCall(request)
        }

        /**
         * Sends the request, and repeats it once when the server rejects it and its Date header
         * shows the device clock off by more than 30 seconds. There is at most one repeat; the
         * second response is returned whatever it is.
         */
        private fun sendRequest(request: Request): Response {
            val response = executeRequest(request)

            return if (isRepeatRequired(response)) {
                response.close()
                executeRequest(request)
            } else {
                response
            }
        }

        private fun isRepeatRequired(response: Response): Boolean {
            if (responseRequiresNoFurtherAction(response)) return false

            return if (response.header("Date") != null) {
                //see if time delta required
                val delta = getTimeDelta(response)

                if (isDeltaTooHigh(delta)) {
                    Timber.i("$FILTER Repeat required as device time is more then 30 seconds (${TimeUnit.MILLISECONDS.toSeconds(delta)}s) out from server time")

                    true
                } else {
                    false
                }
            } else {
                false
            }
        }

        /**
         * 304 is the reply to an If-None-Match whose tag still matches, so it counts as needing no
         * action and is never repeated.
         */
        private fun responseRequiresNoFurtherAction(response: Response) = response.isSuccessful || response.code == 304

        /**
         * Synthetic response for no network or a thrown exception: code 301, message "Fake", empty
         * body. okhttp treats only 2xx as successful, so callers see isSuccessful false. It never
         * goes through sendRequest, so it is never repeated.
         */
        private fun unsuccessfulResponse(): Response {
            val baseUrl = getApiBaseUrl()
            val request = Request.Builder()
                    .url(baseUrl)
                    .build()

            val code = 301

            val message = "Fake"

            return Response.Builder()
                    .code(code)
                    .request(request)
                    .message(message)
                    .protocol(Protocol.HTTP_1_0)
                    .body("".toResponseBody(null))
                    .build()
        }

        /**
         * Cal the api url via HAWK-POST.
         *
         * @param url the url endpoint.
         * @param jsonBody body of the call.
         * @param passwordOverrideForHawkAuth password to use to call the url with.
         * @return the response object.
         */
        private fun apiCallPost(url: String, jsonBody: String, passwordOverrideForHawkAuth: String = ""): Response {
            // Logs just the last path segment without the query, e.g. ".../olm_otk_get?jid=x" logs
            // "olm_otk_get"; for stats and broadcast-mark URLs that segment is the corrId or type.
            Timber.i("$FILTER ${url.substringAfterLast("/").substringBefore("?")}")

            return if (!isNetworkAvailable()) {
                unsuccessfulResponse()
            } else {
                val postRequest = getPostRequest(url, jsonBody, passwordOverrideForHawkAuth)
                try {
                    sendRequest(postRequest)
                } catch (e: Exception) {
                    // The failure log includes the full URL, with its jid and corrId segments.
                    Timber.e("$FILTER API call failed: $url exception:$e")
                    unsuccessfulResponse()
                }
            }
        }

        /**
         * Cal the api url via HAWK-PUT.
         *
         * @param url the url endpoint.
         * @param binaryBody boyd of the call as a byte array.
         * @return the response object.
         */
        private fun apiCallPut(url: String, binaryBody: ByteArray): Response {
            Timber.i("$FILTER ${url.substringAfterLast("/").substringBefore("?")}")

            return if (!isNetworkAvailable()) {
                unsuccessfulResponse()
            } else {
                val putRequest = putRequest(url, binaryBody)
                try {
                    sendRequest(putRequest)
                } catch (e: Exception) {
                    Timber.e("$FILTER API call failed: $url exception:$e")
                    unsuccessfulResponse()
                }
            }
        }

        /**
         * Caller the url and return the result.
         *
         * @param url the url endpoint.
         * @param requestHeaders HTTP headers
         * @return the response object.
         */
        private fun apiCallGet(url: String, requestHeaders: List<Pair<String, String>> = ArrayList()): Response {
            Timber.i("$FILTER ${url.substringAfterLast("/").substringBefore("?")}")

            return if (!isNetworkAvailable()) {
                unsuccessfulResponse()
            } else {
                val request = getRequest(url, requestHeaders)
                try {
                    sendRequest(request)
                } catch (e: Exception) {
                    Timber.e("$FILTER API call failed: $url exception:$e")
                    unsuccessfulResponse()
                }
            }
        }

        /**
         * Password and device id are read from the account and application on every call, so a
         * changed password takes effect on the next header.
         */
        fun createHawkHeader(method: String, url: String): String {
            val context = SaltIMApplication.getInstance().applicationContext
            val account: Account = AccountHelper.findAccount(context)!!
            return createHawkAuthHeader(method,
                    AccountManager.get(context).getPassword(account),
                    SaltIMApplication.AppHelper.getDeviceId(context),
                    url)
        }

        fun getHawkHeader(url: String): String {
            val context = SaltIMApplication.getInstance().applicationContext
            val account: Account = AccountHelper.findAccount(context)!!
            return createHawkAuthHeader("GET",
                    AccountManager.get(context).getPassword(account),
                    SaltIMApplication.AppHelper.getDeviceId(context),
                    url)
        }

        @JvmOverloads
        fun postHawkHeader(url: String, pass: String = SaltIMApplication.getInstance().applicationContext.let { context ->
            AccountManager.get(context).getPassword(AccountHelper.findAccount(context))
        }): String {
            // An empty password gives "" rather than a header.
            return if (pass.isEmpty()) {
                Timber.w("Cannot create POST hawk header. null password")
                ""
            } else {
                val context = SaltIMApplication.getInstance().applicationContext
                createHawkAuthHeader("POST",
                        pass,
                        SaltIMApplication.AppHelper.getDeviceId(context),
                        url)

            }
        }

        fun putHawkHeader(url: String): String {
            val context = SaltIMApplication.getInstance().applicationContext
            val account: Account = AccountHelper.findAccount(context)!!
            return createHawkAuthHeader("PUT",
                    AccountManager.get(context).getPassword(account),
                    SaltIMApplication.AppHelper.getDeviceId(context),
                    url)
        }
    }
}
