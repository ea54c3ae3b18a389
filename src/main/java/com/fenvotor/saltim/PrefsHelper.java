/*
 * Static helpers around the app's default SharedPreferences, which are looked up on every call
 * through SaltIMApplication.Companion.getInstance(). A few paths go elsewhere: the PIN goes to
 * SecureStorage's encrypted preferences, getSecureString reads through PreferenceStore, and
 * clearAccountUserData writes account user data. Two string-set keys hold bookkeeping.
 * "unsent_edited_bcs" holds broadcast packet ids, added by addUnsentEditedBc and dropped by
 * deleteBroadcast. "awaiting_otk_jids" holds "<jid>::<millis>" entries, which the OTK methods add,
 * remove and check. Each set update reads the stored set, changes a copy and writes the whole set
 * back with putStringSet2.
 */
package com.fenvotor.saltim;

import app.account.AccountHelper;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.Nullable;

import com.fenvotor.saltim.db.BroadcastMessage;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import prefs.PreferenceStore;

import app.chat2.ChatHelpers;
import app.chat2.SecureStorage;

import org.joda.time.DateTime;

import timber.log.Timber;

public final class PrefsHelper {

    /**
     * Returns defaultValue when the key is absent. A null defaultValue throws
     * NullPointerException, because it is unboxed for the primitive parameter of
     * SharedPreferences.getBoolean.
     */
    public static Boolean getBoolean2(String key, Boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(
                SaltIMApplication.Companion.getInstance().getApplicationContext()).getBoolean(key, defaultValue);
    }

    /**
     * Returns defaultValue when the key is absent. SharedPreferences throws ClassCastException if
     * the key holds a value that is not an int.
     */
    public static int getInt2(String key, int defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(
                SaltIMApplication.Companion.getInstance().getApplicationContext()).getInt(key, defaultValue);
    }

    /**
     * Unlike the other getters, this reads through PreferenceStore instead of the default
     * SharedPreferences.
     */
    public static String getSecureString(String key, String defaultValue) {
        return PreferenceStore.getString(key, defaultValue);
    }

    /**
     * Returns null rather than an empty set when the key is missing, so every set helper below
     * checks for null first.
     */
    public static Set<String> getStringSet2(String key) {
        return PreferenceManager.getDefaultSharedPreferences(
                SaltIMApplication.Companion.getInstance().getApplicationContext()).getStringSet(key, null);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background,
     * reporting no failure. A null value throws when it is unboxed.
     */
    public static void putBoolean2(String key, Boolean value) {
        PreferenceManager.getDefaultSharedPreferences(
                SaltIMApplication.Companion.getInstance().getApplicationContext()).edit().putBoolean(
                key, value).apply();
    }

    /**
     * The value comes first, then the key, unlike putBoolean2 and putString2.
     */
    public static void putInt2(int value, String key) {
        PreferenceManager.getDefaultSharedPreferences(
                SaltIMApplication.Companion.getInstance().getApplicationContext()).edit().putInt(
                key, value).apply();
    }

    /**
     * Writes the PIN under "encrypted_pin" in the encrypted preferences, then removes any
     * "pin_value" entry from the default preferences. The plain entry is removed only after the
     * encrypted write is queued, so afterwards the default preferences no longer hold the PIN.
     */
    public static void storePin(Context context, String pin){
        Timber.d("API M or higher. Setting PIN on encSharedPrefs");
        SharedPreferences encPrefs = SecureStorage.INSTANCE.getPrefsProvider().getEncryptedPrefs(context);
        encPrefs.edit().putString("encrypted_pin", pin).apply();
        Timber.d("Clearing PIN from shared prefs if exists");
        PreferenceManager.getDefaultSharedPreferences(
                SaltIMApplication.Companion.getInstance().getApplicationContext()).edit().remove(
                "pin_value").apply();
    }

    /**
     * Stored with apply(), like the other single-value putters. A null value removes the key, as
     * Editor.putString treats null as a removal.
     */
    public static void putString2(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(
                SaltIMApplication.Companion.getInstance().getApplicationContext()).edit().putString(
                key, value).apply();
    }

    /**
     * Uses commit(), which writes synchronously on the calling thread, unlike the apply() used by
     * the other putters. The boolean result that reports success is not returned to the caller.
     */
    public static void putStringSet2(String key, Set<String> value) {
        PreferenceManager.getDefaultSharedPreferences(
                SaltIMApplication.Companion.getInstance().getApplicationContext()).edit().putStringSet(
                key, value).commit();
    }

    /**
     * Adds the packet id to "unsent_edited_bcs" through a fresh HashSet that holds the old ids, so
     * the instance read from SharedPreferences is left unchanged. An id already present leaves the
     * contents as they were, but the set is still rewritten.
     */
    public static void addUnsentEditedBc(@Nullable final BroadcastMessage bcMessage) {
        if (bcMessage == null) {
            return;
        }
        Set<String> ids = getStringSet2("unsent_edited_bcs");
        Set<String> set = new HashSet<>();
        if (ids != null && !ids.isEmpty()) {
            set.addAll(ids);
        }
        set.add(bcMessage.getPacketId());
        putStringSet2("unsent_edited_bcs", set);
    }

    /**
     * Records jid with the current time: for example, jid "a@b" at 5000 ms becomes "a@b::5000".
     * Earlier entries for the same jid stay, so one jid can hold several times, and
     * isAwaitingOtkExpired uses the largest.
     */
    public static void addAwaitingOtkJid(String jid) {
        Timber.v("[PREFERENCES] Adding awaiting OTK JID: " + jid);
        Set<String> originalSet = getStringSet2("awaiting_otk_jids");
        // The copy is changed and written back, never the stored instance.
        Set<String> setToAdd = Collections.synchronizedSet(
                originalSet != null ? new HashSet<>(originalSet) : new HashSet<String>());
        setToAdd.add(jid + "::" + new DateTime().getMillis());

        putStringSet2("awaiting_otk_jids", setToAdd);
    }

    /**
     * Nothing is written when the key is missing or its set is empty.
     */
    public static void removeAwaitingOtkJid(String jid) {
        Timber.v("Removing awaiting OTK JID: " + jid);
        Set<String> originalSet = getStringSet2("awaiting_otk_jids");
        if (originalSet != null && !originalSet.isEmpty()) {
            // Copy so the instance owned by SharedPreferences is not modified
            Set<String> mutableSet = Collections.synchronizedSet(new HashSet<>(originalSet));
            Iterator<String> it = mutableSet.iterator();
            while (it.hasNext()) {
                String str = it.next();
                // Every entry stored for jid is dropped, whatever its time.
                if (str.startsWith(jid + "::")) {
                    it.remove();
                }
            }
            // The set is written back even when no entry matched.
            putStringSet2("awaiting_otk_jids", mutableSet);
        }
    }

    /**
     * Returns false when jid has no entry with two parts. Otherwise it returns whether epochMillis
     * is later than the largest time stored for jid. For example, entries "a::1000" and "a::3000"
     * give 3000, so 2500 and 3000 return false and 3500 returns true.
     */
    public static boolean isAwaitingOtkExpired(String jid, long epochMillis) {
        Set<String> strings = getStringSet2("awaiting_otk_jids");
        long expiryTime = -1L;
        if (strings != null && !strings.isEmpty()) {
            // The synchronizedSet wraps the stored set without copying it; the loop only reads
            // from it.
            Set<String> syncSet = Collections.synchronizedSet(strings);
            // With several entries for one jid, the latest time is used.
            for (String str : syncSet) {
                if (str.startsWith(jid + "::")) {
                    // Entries are stored as "<jid>::<time>"
                    String[] sArr = str.split("::");
                    // An entry whose jid contains "::" splits into more than two parts and is
                    // skipped. A time part that is not numeric makes Long.parseLong throw
                    // NumberFormatException out of this method.
                    if (sArr.length == 2) {
                        expiryTime = Math.max(expiryTime, Long.parseLong(sArr[1]));
                    }
                }
            }
        }
        // -1 remains only if no matching entry was parsed.
        if (expiryTime == -1L) {
            return false;
        }

        // new DateTime(epochMillis).getMillis() equals epochMillis, so this is a plain comparison
        // with the latest stored time.
        return new DateTime(epochMillis).getMillis() > expiryTime;
    }

    /**
     * Sets the key's user data to null on the account found for the app context. When no account
     * is found, nothing changes.
     */
    public static void clearAccountUserData(String key) {
        Context appContext = SaltIMApplication.Companion.getInstance().getApplicationContext();
        Account account = AccountHelper.findAccount(appContext);
        if (account != null) {
            ChatHelpers.INSTANCE.getAccountManager().setUserData(account, key, null);
        }
    }

    /**
     * The unsuffixed accessors from here on act on the same default preferences as the "2"
     * methods. All of them except getString do so by delegating.
     */
    public static Boolean getBoolean(String key, Boolean defaultValue) {
        return getBoolean2(key, defaultValue);
    }

    public static void putBoolean(String key, Boolean value) {
        putBoolean2(key, value);
    }

    /**
     * Reads the default preferences directly; there is no getString2.
     */
    public static String getString(String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(
                SaltIMApplication.Companion.getInstance().getApplicationContext()).getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        putString2(key, value);
    }

    public static int getInt(String key, int defaultValue) {
        return getInt2(key, defaultValue);
    }

    /**
     * The value comes before the key here, as in putInt2.
     */
    public static void putInt(int value, String key) {
        putInt2(value, key);
    }

    public static Set<String> getStringSet(String key) {
        return getStringSet2(key);
    }

    /**
     * Goes through putStringSet2, so this write is synchronous.
     */
    public static void putStringSet(String key, Set<String> value) {
        putStringSet2(key, value);
    }

    /**
     * A null message is ignored. Drops its packet id from the unsent edited broadcasts, then
     * deletes the message.
     */
    public static void deleteBroadcast(@Nullable final BroadcastMessage bcMessage) {
        if (bcMessage == null) {
            return;
        }
        // The set is copied and rewritten only when it holds this packet id. delete() runs for
        // every non-null message, after the set update.
        Set<String> ids = getStringSet2("unsent_edited_bcs");
        if (ids != null && ids.contains(bcMessage.getPacketId())) {
            Set<String> set = new HashSet<>(ids);
            set.remove(bcMessage.getPacketId());
            putStringSet2("unsent_edited_bcs", set);
        }
        bcMessage.delete();
    }
}
