package app.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import app.chat2.SecureStorage;
import kotlinx.coroutines.CoroutineScope;

/**
 * The app's settings: the default SharedPreferences (the same file PrefsHelper, PreferenceStore
 * and PreferenceManager.getDefaultSharedPreferences use), read and written under the keys the
 * rest of the app uses. The PINs live in the encrypted preferences of SecureStorage.
 */
public class PreferenceService {

    private final Context context;
    private final CoroutineScope scope;
    private final SharedPreferences sharedPreferences;
    /** SharedPreferences holds its change listeners weakly; a watched key's listener stays here while it is watched. */
    final Set<SharedPreferences.OnSharedPreferenceChangeListener> changeListeners = Collections.synchronizedSet(new HashSet<>());

    public PreferenceService(Context context, CoroutineScope scope, DeviceInfoProvider deviceInfoProvider) {
        this.context = context;
        this.scope = scope;
        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public Context getContext() {
        return context;
    }

    /** Scope for work that watches preferences (remote logging, for one). */
    public CoroutineScope getScope() {
        return scope;
    }

    public SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).apply();
    }

    public String getString(String key, @Nullable String defaultValue) {
        return sharedPreferences.getString(key, defaultValue);
    }

    /** A null value removes the key, so later reads get their default. */
    public void putString(String key, @Nullable String value) {
        sharedPreferences.edit().putString(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return sharedPreferences.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        sharedPreferences.edit().putInt(key, value).apply();
    }

    /** The unsent text of a conversation, kept under "draft_" + its JID; null clears it. */
    public void saveDraft(String jid, @Nullable String text) {
        putString("draft_" + jid, text);
    }

    /** This user's identity JID as the roster's whoami gave it, "" before the first roster. */
    public String getMyHandle() {
        return getString("identity_handle", "");
    }

    /** The id saved by SaltIMApplication.getDeviceId, null before it ran. */
    @Nullable
    public String getDeviceId() {
        return getString("deviceId", null);
    }

    /** The JIDs of this account's devices, saved by the roster as comma-separated text. */
    public ArrayList<String> getConnectedJids() {
        String csv = getString("mpop_jids", null);
        if (TextUtils.isEmpty(csv)) {
            return new ArrayList<>();
        }
        return new ArrayList<>(Arrays.asList(TextUtils.split(csv, ",")));
    }

    /** This account's other devices: the connected JIDs except this device's own handle. */
    public ArrayList<String> getForwardJids() {
        ArrayList<String> jids = getConnectedJids();
        jids.remove(getMyHandle());
        return jids;
    }

    public boolean hasForwardJids() {
        return !getForwardJids().isEmpty();
    }

    /** The lock PIN, or null when none is set. */
    @Nullable
    public String getPin() {
        return SecureStorage.INSTANCE.getPrefsProvider().getEncryptedPrefs(context).getString("encrypted_pin", null);
    }

    /** The duress PIN, or null when none is set. */
    @Nullable
    public String getDuressPin() {
        return SecureStorage.INSTANCE.getPrefsProvider().getEncryptedPrefs(context).getString("encrypted_duress_pin", null);
    }

    public boolean isVibratePinEnabled() {
        return getBoolean("pin_vibrate_enabled", true);
    }

    /** Core capabilities from the server's hello; absent until the first hello. */
    public boolean isBroadcastsEnabled() {
        return getBoolean("broadcasts_enabled", false);
    }

    public boolean isMessagesEnabled() {
        return getBoolean("messages_enabled", false);
    }

    public boolean isCallsEnabled() {
        return getBoolean("calls_enabled", false);
    }

    public boolean areMessageNotificationsEnabled() {
        return isMessagesEnabled();
    }

    public boolean areBroadcastNotificationsEnabled() {
        return isBroadcastsEnabled();
    }

    /** Multiple devices per account, allowed by the server. */
    public boolean isMPopEnabled() {
        return getBoolean("mpop_enabled", true);
    }

    /** Read and delivered states are synced between this account's devices when MPOP is on. */
    public boolean isSyncEnabled() {
        return isMPopEnabled();
    }

    public boolean isSyncPaused() {
        return getBoolean("sync_paused", false);
    }

    /** Receipts carry the correlation id that ties the copies on this account's devices. */
    public boolean isCorrelationIdReceiptEnabled() {
        return isMPopEnabled();
    }

    public boolean isStanzaSendingDisabled() {
        return getBoolean("stanza_sending_disabled", false);
    }

    /** Every message goes end-to-end encrypted (Olm); no setting turns that off. */
    public boolean isEncryptionEnabled() {
        return true;
    }

    /** Compliance copies are made while the server's hello policy has given a compliance key. */
    public boolean isComplianceEnabled() {
        String key = getString("compliance_key", null);
        return key != null && !key.isEmpty();
    }

    /** Messages go through the velvator (end-to-end encrypted) pipeline. */
    public boolean isVelvatorEnabled() {
        return getBoolean("velvator_enabled", false);
    }

    public boolean isStunEnabled() {
        return getBoolean("stun_enabled", true);
    }

    /** The developer switch for video. */
    public boolean isVideoEnabled() {
        return getBoolean("video_enabled", false);
    }

    /** Video calls: allowed by the server's policy or switched on in developer settings. */
    public boolean isVideoCallEnabled() {
        return getBoolean("video_enabled_server", false) || isVideoEnabled();
    }

    public boolean isIManageEnabled() {
        return getBoolean("imanage_enabled", false);
    }

    public boolean isExportChatEnabled() {
        return getBoolean("pref_enable_export_chat", false);
    }

    /** The developer switch for screenshots. */
    public boolean isScreenshotsEnabled() {
        return getBoolean("screenshots_enabled", false);
    }

    /** Screenshots: allowed by the server's policy or switched on in developer settings. */
    public boolean isScreenshotEnabled() {
        return getBoolean("server_screenshots_enabled", false) || isScreenshotsEnabled();
    }

    /** Critical alerts of broadcast channels may need to pass Do Not Disturb. */
    public boolean isDndOverrideEnabled() {
        return getBoolean("broadcast_channels", true);
    }

    /** No edit window ("editable_message_time_minutes" 0 or unset) means editing is off. */
    public boolean isEditingDisabled() {
        return getInt("editable_message_time_minutes", 0) <= 0;
    }

    /** The contact screen's video button and the image over its avatar show while video calls are enabled. */
    public boolean isLoading() {
        return isVideoCallEnabled();
    }

    public boolean isForwardingAllowed() {
        return getBoolean("allow_forwarding", true);
    }

    public boolean isBurnEnabled() {
        return getBoolean("burn_enabled", true);
    }

    /** The server sets the auto-burn time. */
    public boolean isBurnRestricted() {
        return getBoolean("server_autoburn", false);
    }

    /** A burned conversation is burned on the other side too, not only on this device. */
    public boolean isRemoteBurnEnabled() {
        return getBoolean("remote_burn_enabled", true);
    }

    public boolean isShowMessageTimestampsEnabled() {
        return getBoolean("show_message_timestamps", false);
    }

    public boolean hasSeenInfoHint() {
        return getBoolean("conference_info_hint_seen", false);
    }
}
