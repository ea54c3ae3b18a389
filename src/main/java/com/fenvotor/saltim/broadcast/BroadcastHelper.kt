/*
 * Turns the server's broadcast channel payload into stored channel rows, and runs channel-info
 * fetches and read or delivered marks on short-lived background threads. parseBroadcastInfo reads
 * the response and stores each channel's key through ChannelKeyManager. It then merges the
 * channels into the group table by jid in one transaction and posts BroadcastSyncEvent so
 * listeners can reload. markDelivered and markRead both go through markBroadcast, which builds the
 * timestamp body before handing the work to MarkBroadcastRunnable. deriveHkdfKey stands alone: an
 * HKDF-SHA256 extract and expand that returns 256 bytes as Base64.
 */
package com.fenvotor.saltim.broadcast

import android.os.Handler
import android.os.HandlerThread
import android.os.Trace
import android.util.Base64
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fenvotor.saltim.PrefsHelper
import com.fenvotor.saltim.db.Group2 as Broadcast
import com.fenvotor.saltim.db.BroadcastMessage
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.db.Group2
import com.fenvotor.saltim.db.GroupDao
import app.events.BroadcastSyncEvent
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.Response
import org.greenrobot.eventbus.EventBus
import org.joda.time.DateTime
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

object BroadcastHelper {
  // One parse at a time: two at once (each channel-info fetch runs on its own thread) would each
  // find no row for a new channel and store it twice, and the channel lists read it as unique.
  @Synchronized
  fun parseBroadcastInfo(response: Response) {
    // Pairs with Trace.endSection at the end of the method, so the parse shows as one named
    // section in a system trace.
    Trace.beginSection("PARSE-BC -> parseBroadcastInfo")
    // The body can be read only once; string() consumes it, so the whole payload is held as text
    // from here on.
    val responseString = response.body!!.string()
    val mapper = ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    try {
      val channelsJsonArray: JSONArray
      val trimmedString = responseString.trim()
      // A single channel may arrive as a bare object rather than an array; it is wrapped so both
      // shapes go through the same loop.
      if (trimmedString[0] == '{') {
        channelsJsonArray = JSONArray()
        val jsonObject = JSONObject(responseString)
        channelsJsonArray.put(jsonObject)
      } else {
        channelsJsonArray = JSONArray(responseString)
      }
      Timber.w(
        "BCPARSE -> Our response has ${channelsJsonArray.length()} channels ready for parsing"
      )

      val channelsCount = channelsJsonArray.length()
      val channels = mutableListOf<Group2>()
      (0 until channelsCount).forEach { index ->
        run {
          Timber.i("BC-PARSE -> Parsing channel $index of $channelsCount")
          val chan = channelsJsonArray.getJSONObject(index)
          // created_at is required: getString throws JSONException when it is absent. That ends
          // the whole parse at the catch below, so no channel of this response is inserted and no
          // sync event is posted, though keys already stored for earlier channels stay.
          val createdAt =
            DateTime.parse(chan.getString("created_at")).millis
          val broadcaster = chan.optBoolean ("broadcaster");
          val jid = chan.optString("id")
          val name = chan.optString("name")
          val fwd = chan.optBoolean("forwarder", false)
          // Absent means -1, which is copied unchanged into message_ttl.
          val auto_burn_ttl = chan.optLong("auto_burn_ttl", -1)
          val options = chan.getJSONArray("levels")
          var channelKey = chan.optString("key", "")
          val fakeBroadcastKeys = PrefsHelper.getBoolean("fake_broadcast_keys_enabled", false)

          if(fakeBroadcastKeys) {
            Timber.i ("Setting fake key on broadcast channel as dev setting is enabled");
            // With the dev preference on, the received key is replaced by ten random UUIDs joined
            // together (10 × 36 = 360 characters), so a key is always stored.
            channelKey = UUID.randomUUID().toString() +
                    UUID.randomUUID() +
                    UUID.randomUUID() +
                    UUID.randomUUID() +
                    UUID.randomUUID() +
                    UUID.randomUUID() +
                    UUID.randomUUID() +
                    UUID.randomUUID() +
                    UUID.randomUUID() +
                    UUID.randomUUID()
          }
          /** Store the key received with the channel, if any */
          if(channelKey.isNotEmpty()) {
            Timber.i ("BC-PARSE -> Key is not empty. storing channel key")
            ChannelKeyManager.storeChannelKey(jid, channelKey!!)
          } else {
            Timber.i ("BC-PARSE -> Key is empty. No channel key to store")

          }
          val options_arr = mutableListOf<String>()
          // Each entry of levels is cast to String in order, and the resulting list becomes the
          // channel's severity levels.
          val optionsCount = options.length()
          if (optionsCount > 0) {
            (0 until optionsCount).forEach { i -> options_arr.add(options[i] as String) }
          }
          val broadcastInfo = Broadcast()
          if (fwd) {
            broadcastInfo.has_forward_permission = true
          }

          /** Several records may exist for the same jid, so query for duplicates */
          var broadcastChan:Group2 = Group2()
          Timber.w("BC-PARSE -> checking for dupes")
          // Rows are matched by jid. With two or more matches, all of them are deleted and the
          // channel starts from a fresh Group2. With exactly one, that row is reused, so fields
          // not set below keep their stored values. With none, the fresh Group2 is used.
          val chansList = DatabaseManager.getGroupDao()
            .queryBuilder()
            .where(GroupDao.Properties.Jid.eq(jid))
            .list()
          if(chansList.size > 1) {
            Timber.w("BC-PARSE -> deleting dupes")

            DatabaseManager.getGroupDao().deleteInTx(chansList)
          } else if(chansList.size == 1){
            Timber.w("BC-PARSE -> Found only one existing record, updating that")

            broadcastChan = chansList.get(0);
          }

          // Each field below is overwritten from the payload; joined and disbanded are reset, so a
          // channel that reappears counts as joined again.
          broadcastChan.broadcast = true
          broadcastChan.admin = broadcaster
          broadcastChan.created_at = Date(createdAt)
          broadcastChan.updated_at = Date()
          broadcastChan.disbanded = false
          broadcastChan.joined = true
          broadcastChan.jid = jid
          broadcastChan.name = name
          broadcastChan.has_forward_permission = fwd
          broadcastChan.message_ttl = auto_burn_ttl
          broadcastChan.setSeverity_levels(options_arr.toTypedArray())

          channels.add(broadcastChan)
        }
      }

      Timber.i("BC-PARSE -> Inserting: ${channels.size} broadcast channels")
      // All channels go in through one transaction after the loop, so a JSONException partway
      // through the list leaves the table untouched.
      DatabaseManager.getGroupDao().insertOrReplaceInTx(channels)
      Timber.i("BC-PARSE -> Finished Inserting: ${channels.size} broadcast channels")

      // No channels received: revoke admin rights on the broadcast channels stored locally
      if(channelsCount == 0) {
        // An empty channel list is taken to mean broadcaster rights were lost everywhere: every
        // local broadcast row keeps its data but has admin set to false.
        val localBroadcastChannels = DatabaseManager.getGroupDao()
          .queryBuilder()
          .where(GroupDao.Properties.Broadcast.eq(true))
          .list()

        Timber.w("BC-PARSE -> Reading from our DB, we have: ${localBroadcastChannels.size} channels")

        if(localBroadcastChannels.isNotEmpty()) {
          Timber.i("BC-PARSE -> [BROADCAST] We received 0 channels from sync. We need to remove permissions from ${localBroadcastChannels.size} channels we have locally")
          localBroadcastChannels.forEach { chan ->
            chan.admin = false
          }

          DatabaseManager.getGroupDao().updateInTx(localBroadcastChannels)
        }
      }

      // Reached only when parsing finished without a JSONException.
      EventBus.getDefault().post(BroadcastSyncEvent())
    } catch (e: JSONException) {
      Timber.e(e)
    }
    Trace.endSection()
  }

  @JvmStatic
  fun fetchChannelInfo(jid: String) {
    // Each call gets its own thread. quitSafely still lets the runnable that was already posted
    // run, then ends the looper, so the thread does not linger.
    val fetchJidThread = HandlerThread("channel-info-for-jid")
    fetchJidThread.start()
    val fetchJidId = Handler(fetchJidThread.looper)
    fetchJidId.post(FetchChannelInfoRunnable(jid))
    fetchJidThread.quitSafely()
  }

  @Throws(JSONException::class)
  fun markBroadcast(broadcastMessage: BroadcastMessage, event: String) {
    // The pattern gives millisecond precision with a literal Z. The key is the event name plus
    // _at, so "delivered" becomes delivered_at.
    val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
    val body = JSONObject()
    body.put(event + "_at", simpleDateFormat.format(Date()))
    val markBCThread = HandlerThread("mark-broadcast-indeed")
    markBCThread.start()
    val handler = Handler(markBCThread.looper)
    handler.post(MarkBroadcastRunnable(broadcastMessage, event, body))
    markBCThread.quitSafely()
  }

  @JvmStatic
  fun markDelivered(broadcastMessage: BroadcastMessage) {
    try {
      // A JSONException can come only from building the body; it is logged at debug level and the
      // mark is dropped.
      markBroadcast(broadcastMessage, "delivered")
    } catch (e: JSONException) {
      Timber.d("Failed to mark broadcast as delivered. Id: %s", broadcastMessage.correlationId)
    }
  }

  @JvmStatic
  fun markRead(broadcastMessage: BroadcastMessage) {
    try {
      markBroadcast(broadcastMessage, "read")
    } catch (e: JSONException) {
      Timber.d("Failed to mark broadcast as read. Id: %s", broadcastMessage.correlationId)
    }
  }
  /**
   * Read statistics of one broadcast as the info screen shows them: [count] members read it,
   * [otherCount] is that as a percentage of the [total] it was sent to.
   */
  class Stats(@JvmField val count: Int, @JvmField val otherCount: Int, @JvmField val total: Int)

  /**
   * Delivery stats POJO class.
   */
  class DeliveryStats(val delivered: Int, val sent: Int, val read: Int) {
    override fun toString(): String {
      return "Stats{" +
        "delivered=" + delivered +
        ", sent=" + sent +
        ", read=" + read +
        '}'
    }
  }

  /**
   * HKDF (HmacSHA256) derivation of the given string
   *
   * @param toDerive string to derive
   * @return 256 derived bytes, Base64 encoded
   */
  @JvmStatic
  fun deriveHkdfKey(toDerive: String): String {
    // The salt is fixed and non-empty, so the zero-filled fallback below is not taken for this
    // input.
    val salt = "HKDF_SALT_PLACEHOLDER".toByteArray(StandardCharsets.UTF_8)
    val inputKeyingMaterial = toDerive.toByteArray(StandardCharsets.UTF_8)
    val macProvider = { Mac.getInstance("HmacSHA256") }

    // Extract step; an empty salt is replaced by a zero-filled one of hash length
    var saltKey: SecretKeySpec? = if (salt.size <= 0) null else SecretKeySpec(salt, "HmacSHA256")
    if (saltKey == null) {
      val macLength = macProvider().macLength
      val zeroSalt = ByteArray(macLength)
      saltKey = if (macLength <= 0) null else SecretKeySpec(zeroSalt, "HmacSHA256")
    }
    // An empty toDerive is rejected with IllegalArgumentException.
    if (inputKeyingMaterial.size <= 0) {
      throw IllegalArgumentException("provided inputKeyingMaterial must be at least of size 1 and not null")
    }
    val extractMac = try {
      // Each macProvider() call returns a new Mac, so the extract and expand steps do not share
      // state.
      macProvider().also { it.init(saltKey) }
    } catch (e: Exception) {
      throw IllegalStateException("could not make hmac hasher in hkdf", e)
    }
    // The pseudo-random key is HMAC(salt, input), which is 32 bytes for SHA-256.
    val pseudoRandomKey = extractMac.doFinal(inputKeyingMaterial)
    val prkKey = if (pseudoRandomKey != null && pseudoRandomKey.size > 0) {
      SecretKeySpec(pseudoRandomKey, "HmacSHA256")
    } else {
      null
    }
    if (prkKey == null) {
      throw IllegalArgumentException("provided pseudoRandomKey must not be null")
    }
    val expandMac = try {
      macProvider().also { it.init(prkKey) }
    } catch (e: Exception) {
      throw IllegalStateException("could not make hmac hasher in hkdf", e)
    }

    // Expand step: T(i) = HMAC(PRK, T(i-1) | info | i) until keyLength bytes are produced
    val info = ByteArray(0)
    var block = ByteArray(0)
    val keyLength = 256
    var remaining = keyLength
    // HmacSHA256 yields 32 bytes per block, so 256 / 32 = 8 blocks fill the buffer exactly. The
    // 255 limit exists because the block counter is a single byte.
    val iterations = Math.ceil(keyLength.toDouble() / expandMac.macLength).toInt()
    if (iterations > 255) {
      throw IllegalArgumentException("out length must be maximal 255 * hash-length; requested: 256 bytes")
    }
    val buffer = ByteBuffer.allocate(keyLength)
    var i = 0
    while (i < iterations) {
      expandMac.update(block)
      expandMac.update(info)
      // The counter is incremented before it is hashed, so the blocks are numbered 1 to 8,
      // following HKDF's one-based counter byte.
      i++
      expandMac.update(i.toByte())
      block = expandMac.doFinal()
      val count = Math.min(remaining, block.size)
      buffer.put(block, 0, count)
      remaining -= count
    }
    // 256 bytes encode to 344 Base64 characters with padding and no line breaks.
    val encoded = Base64.encode(buffer.array(), Base64.NO_WRAP)
    val encodedString = if (encoded != null) String(encoded, Charsets.UTF_8) else null
    return encodedString!!
  }

}
