/*
 * Wraps the default SharedPreferences in typed static getters and setters, each tied to a fixed
 * key and to a default used when that key is absent. init() must run first, because readers and
 * writers go through the static preferences field. UUIDs are stored as strings and dates as
 * year-month-day text, with or without a time. Selected strings and flags pass through AesCipher
 * with one shared key before they are stored. Some setters start a task object with a null sender
 * after writing, and for currency and transfer settings only when the value actually changed.
 * Every write that reaches the store uses a synchronous commit().
 */
package com.lantenex.MoneyControl.Common.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lantenex.MoneyControl.Common.Model.enums.SectionStyle;
import com.lantenex.util.AesCipher;
import com.lantenex.util.DateUtils;
import com.lantenex.util.Period;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/*
Static accessors for the application preferences, which are simple key-value pairs in the default
shared preferences. The purpose of this class is to strengthen type support and allow code completion.

IMPORTANT: Before accessing any values, init() needs to be called with a Context.
*/

@SuppressWarnings("unused")
public class AppSettings
{
    /**
     * Null until init() runs; the getters and setters dereference it, so calling one earlier
     * throws a NullPointerException.
     */
    private static SharedPreferences preferences;
    private static Context appContext;

    /**
     * Every encrypted entry is encrypted and decrypted with this key, so values written under it
     * can be read back only while it stays the same.
     */
    private static String cipherKey = "aBugaL4zEJqyZD3UWgvxPs96"; // 24 characters

    // Init

    public static void init(Context context)
    {
        // appContext doubles as the initialized flag: once set, later calls are ignored, even with
        // a different context.
        if (appContext == null)
        {
            // Only the application context is kept, so no Activity is held
            appContext = context.getApplicationContext();
            preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        }
    }

    /**
     * Returns true unconditionally; nothing is checked at runtime.
     */
    public static boolean isSupported()
    {
        return true;
    }

    // General

    public static UUID getDefaultCurrencyGuid()
    {
        // Unlike the other GUID getters, a malformed stored string is not caught here;
        // UUID.fromString throws instead of returning null.
        String guidString = preferences.getString("DefaultCurrencyGUID", null);

        return guidString != null ? UUID.fromString(guidString) : null;
    }

    public static void setDefaultCurrencyGuid(UUID guid)
    {
        // The old value is read before the write so that the comparison sees the previous setting.
        // guid must be non-null, because toString() is called on it before anything is stored.
        UUID oldGuid = getDefaultCurrencyGuid();

        putString("DefaultCurrencyGUID", guid.toString());

        // The task starts only on a real change, such as null to a value or one GUID to another;
        // storing the same GUID again starts nothing.
        if ((oldGuid != null && !oldGuid.equals(guid)) || (oldGuid == null && guid != null))
            new CurrencyChangedTask(null, guid).execute();
    }


    public static UUID getDefaultAccountGuid()
    {
        UUID result = null;

        // A missing key yields an empty string, which UUID.fromString rejects; the catch turns
        // that, or any malformed value, into null.
        try { result = UUID.fromString(preferences.getString("DefaultAccountGUID", "")); } catch (Exception x) {}

        return result;
    }

    public static void setDefaultAccountGuid(UUID guid)
    {
        // Passing null removes the key through putString, so the getter returns null afterwards.
        putString("DefaultAccountGUID", guid != null ? guid.toString() : null);
    }

    public static UUID getDefaultPersonGuid()
    {
        UUID result = null;

        try { result = UUID.fromString(preferences.getString("DefaultPersonGUID", "")); } catch (Exception x) {}

        return result;
    }

    public static void setDefaultPersonGuid(UUID guid)
    {
        putString("DefaultPersonGUID", guid != null ? guid.toString() : null);
    }

    public static UUID getDefaultGroupGuid()
    {
        UUID result = null;

        try { result = UUID.fromString(preferences.getString("DefaultGroupGUID", "")); } catch (Exception x) {}

        return result;
    }

    public static void setDefaultGroupGuid(UUID guid)
    {
        putString("DefaultGroupGUID", guid != null ? guid.toString() : null);
    }

    public static UUID getDefaultExpenseCategoryGuid()
    {
        UUID result = null;

        try { result = UUID.fromString(preferences.getString("DefaultExpenseCategoryGUID", "")); } catch (Exception x) {}

        return result;
    }

    public static void setDefaultExpenseCategoryGuid(UUID guid)
    {
        putString("DefaultExpenseCategoryGUID", guid != null ? guid.toString() : null);
    }

    public static UUID getDefaultIncomeCategoryGuid()
    {
        UUID result = null;

        try { result = UUID.fromString(preferences.getString("DefaultIncomeCategoryGUID", "")); } catch (Exception x) {}

        return result;
    }

    public static void setDefaultIncomeCategoryGuid(UUID guid)
    {
        putString("DefaultIncomeCategoryGUID", guid != null ? guid.toString() : null);
    }

    public static boolean isUseSeparateSectionForRecurring()
    {
        // The key text must stay exactly as written, because existing stored values live under it;
        // when the key is absent the result is true.
        return preferences.getBoolean("BookingsList_UseSeparatSectionForRecurringBookings", true);
    }

    public static void setUseSeparateSectionForRecurring(boolean value)
    {
        putBoolean("BookingsList_UseSeparatSectionForRecurringBookings", value);
    }

    public static boolean isUseSeparateSectionForTransfers()
    {
        return preferences.getBoolean("BookingsList_UseSeparatSectionForAccountTransfers", true);
    }

    public static void setUseSeparateSectionForTransfers(boolean value)
    {
        putBoolean("BookingsList_UseSeparatSectionForAccountTransfers", value);
    }

    // Returns the exact state of the flag and clears it, so that the next call to this
    // function will return false.
    public static boolean consumeFirstAppStart()
    {
        // A missing key counts as a first start. false is written only when the result is true, so
        // later calls perform no commit.
        boolean result = preferences.getBoolean("IsFirstAppStart", true);

        if (result)
            putBoolean("IsFirstAppStart", false);

        return result;
    }

    public static boolean consumeRunOnceV31()
    {
        // Same one-shot pattern as consumeFirstAppStart: true once, then false from the first call
        // onward.
        boolean result = preferences.getBoolean("App_RunOnce_V31", true);

        if (result)
            putBoolean("App_RunOnce_V31", false);

        return result;
    }

    // Encrypted

    public static boolean isPaiAiob()
    {
        // The encrypted flags read false when the key is missing or when decryption fails.
        return getDecryptedBoolean("PAI_AIOB", false);
    }

    public static void setPaiAiob(boolean value)
    {
        putEncryptedBoolean("PAI_AIOB", value);
    }

    public static boolean isPaiPu()
    {
        return getDecryptedBoolean("PAI_PU", false);
    }

    public static void setPaiPu(boolean value)
    {
        putEncryptedBoolean("PAI_PU", value);
    }

    public static boolean isPaiRepEx()
    {
        return getDecryptedBoolean("PAI_RepEX", false);
    }

    public static void setPaiRepEx(boolean value)
    {
        putEncryptedBoolean("PAI_RepEX", value);
    }

    public static boolean isPaiRecEx()
    {
        return getDecryptedBoolean("PAI_RecEX", false);
    }

    public static boolean isPaiSw()
    {
        return getDecryptedBoolean("PAI_SW", false);
    }

    public static void setPaiRecEx(boolean value)
    {
        putEncryptedBoolean("PAI_RecEX", value);
    }

    public static void setPaiSw(boolean value)
    {
        putEncryptedBoolean("PAI_SW", value);
    }

    public static boolean isPaiRev() { return getDecryptedBoolean("PAI_Rev", false); }

    /**
     * Always stores true; clearPaiRev is the only way back to the default false.
     */
    public static void setPaiRev() { putEncryptedBoolean("PAI_Rev", true); }

    public static void clearPaiRev()
    {
        // The contains check avoids an empty commit; after removal, isPaiRev returns false again.
        if (preferences.contains("PAI_Rev"))
        {
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove("PAI_Rev");
            editor.commit();
        }
    }

    public static boolean isPaiRecExPromo()
    {
        return getDecryptedBoolean("PAI_RecEXPromo", false);
    }

    public static void setPaiRecExPromo(boolean value)
    {
        putEncryptedBoolean("PAI_RecEXPromo", value);
    }

    // WebApp

    public static Date getLastDbSyncDate()
    {
        // Stored with date and time, unlike the template date, which keeps only the day.
        return getDateTime("WebApp_LastDBSyncDate", null);
    }

    public static void setLastDbSyncDate(Date value)
    {
        putDateTime("WebApp_LastDBSyncDate", value);
    }

    public static void clearLastDbSyncDate()
    {
        // Writing null through putDate removes the key in putString, so the day-only format of
        // putDate plays no part here.
        putDate("WebApp_LastDBSyncDate", null);
    }

    public static String getWebAppServer()
    {
        // The default is returned when the key is missing and also when decryption throws.
        return getDecryptedString("WebApp_Server", "sync.example");
    }

    public static void setWebAppServer(String value)
    {
        putEncryptedString("WebApp_Server", value);
    }

    public static String getWebAppUsername()
    {
        return getDecryptedString("WebApp_Username", "");
    }

    public static void setWebAppUsername(String value)
    {
        putEncryptedString("WebApp_Username", value);
    }

    public static String getWebAppPassword()
    {
        return getDecryptedString("WebApp_Password", "");
    }

    public static void setWebAppPassword(String value)
    {
        putEncryptedString("WebApp_Password", value);
    }

    public static String getWebAppUserSalt()
    {
        // Defaults to null rather than an empty string, so callers can tell whether a salt was
        // ever stored.
        return getDecryptedString("WebApp_UserSalt", null);
    }

    public static void setWebAppUserSalt(String salt)
    {
        putEncryptedString("WebApp_UserSalt", salt);
    }

    public static String getEncryptedPassword()
    {
        return getDecryptedString("WebApp_EncryptedPassword", null);
    }

    public static void setWebAppEncryptedPassword(String encryptedPassword)
    {
        putEncryptedString("WebApp_EncryptedPassword", encryptedPassword);
    }

    public static String getOrCreateClientId()
    {
        // Generated on the first call and stored unencrypted, so every later call returns the same
        // identifier.
        String clientID = preferences.getString("WebApp_ClientID", null);

        if (clientID == null)
        {
            clientID = UUID.randomUUID().toString();
            setWebAppClientId(clientID);
        }

        return clientID;
    }

    public static void setWebAppClientId(String value)
    {
        putString("WebApp_ClientID", value);
    }

    public static boolean isAuthenticationTested()
    {
        return preferences.getBoolean("WebApp_AuthenticationTested", false);
    }

    public static void setAuthenticationTested(boolean value)
    {
        putBoolean("WebApp_AuthenticationTested", value);
    }

    public static boolean isAutoSyncEnabled()
    {
        // Auto sync and its Wi-Fi restriction both default to false when never set.
        return preferences.getBoolean("WebApp_DoAutoSync", false);
    }

    public static void setWebAppAutoSync(boolean value)
    {
        putBoolean("WebApp_DoAutoSync", value);
    }

    public static boolean isWifiAutoSyncOnly()
    {
        return preferences.getBoolean("WebApp_WifiAutoSyncOnly", false);
    }

    public static void setWifiAutoSyncOnly(boolean value)
    {
        putBoolean("WebApp_WifiAutoSyncOnly", value);
    }

    public static boolean isSyncAttachments()
    {
        return preferences.getBoolean("WebApp_SyncAttachments", false);
    }

    public static void setSyncAttachments(boolean value)
    {
        putBoolean("WebApp_SyncAttachments", value);
    }

    public static Date getLastTemplateUpdateDate()
    {
        return getDate("LastTemplateUpdateDate", null);
    }

    public static void updateTemplateDate()
    {
        // Keeps only the day; reading it back through getDate gives midnight of that day in the
        // default time zone.
        putDate("LastTemplateUpdateDate", DateUtils.getCurrentDate());
    }

    public static void clearTemplateUpdateDate()
    {
        putDate("LastTemplateUpdateDate", null);
    }

    public static boolean isDropboxHintShown()
    {
        return preferences.getBoolean("WebApp_DidShowDropboxHintOnce", false);
    }

    public static void setDropboxHintShown(boolean value)
    {
        putBoolean("WebApp_DidShowDropboxHintOnce", value);
    }

    public static String getDropboxUserSecret()
    {
        // Stored unencrypted, unlike the web app credentials; the default is null.
        return preferences.getString("Dropbox_UserSecret", null);
    }

    public static void setDropboxUserSecret(String secret)
    {
        putString("Dropbox_UserSecret", secret);
    }

    public static void clearDropboxUserSecret()
    {
        // Writing null removes the key, so getDropboxUserSecret returns null afterwards.
        putString("Dropbox_UserSecret", null);
    }

    public static boolean isDropboxLocalOverridesCloud()
    {
        return preferences.getBoolean("Dropbox_LocalOverridesCloud", true);
    }

    public static String getDropboxRevisionId()
    {
        // These revision and key getters default to an empty string rather than null.
        return preferences.getString("Dropbox_CurrentRevisionID", "");
    }

    public static void setDropboxRevisionId(String revId)
    {
        putString("Dropbox_CurrentRevisionID", revId);
    }

    public static String getDropboxEncryptionKey()
    {
        return preferences.getString("Dropbox_EncryptionKey", "");
    }

    public static void setDropboxEncryptionKey(String key)
    {
        putString("Dropbox_EncryptionKey", key);
    }

    public static String getDropboxPreviousEncryptionKey()
    {
        return preferences.getString("Dropbox_PreviousEncryptionKey", "");
    }

    // Bookings list

    public static int getMaxAutoBackups()
    {
        // The stored value is clamped to 0 to 20 on read as well as on write, so a stored 50 reads
        // as 20 and a stored -3 reads as 0.
        return Math.max(Math.min(preferences.getInt("MaxAutoBackups", 5), 20), 0); // some artificial limits
    }

    public static void setMaxAutoBackups(int value)
    {
        // Clamping before storing keeps the persisted value inside the same 0 to 20 range.
        putInt("MaxAutoBackups", Math.max(Math.min(value, 20), 0));
    }

    public static SectionStyle getSectionStyle()
    {
        // An absent key gives code 0, and fromCode also maps unknown codes to Day.
        return SectionStyle.fromCode(preferences.getInt("BookingsList_SectionStyle", 0));
    }

    public static void setSectionStyle(SectionStyle value)
    {
        // value must be non-null, because getCode() is called on it.
        putInt("BookingsList_SectionStyle", value.getCode());
    }


    public static int getMonthStartOffset()
    {
        return preferences.getInt("MonthStartOffset", 0);
    }

    public static void setMonthStartOffset(int value)
    {
        // The value is not range-checked, and the task starts on every call, even when the offset
        // is unchanged.
        putInt("MonthStartOffset", value);

        new MonthStartChangedTask(null).execute();
    }


    public static boolean isSortOrderAscending()
    {
        return preferences.getBoolean("BookingsList_SortOrderAscending", true);
    }

    public static void setSortOrderAscending(boolean value)
    {
        putBoolean("BookingsList_SortOrderAscending", value);
    }

    public static Period getDateSeparationType()
    {
        return Period.fromCode(preferences.getInt("BookingsList_DateSeparationType", 2));
    }

    public static boolean isTransferResultToNextPeriod()
    {
        return preferences.getBoolean("TransferResultToNextPeriod", true);
    }

    public static void setTransferResultToNextPeriod(boolean value)
    {
        // The old value is read before the write, and the task starts only when the flag actually
        // flips.
        boolean oldValue = isTransferResultToNextPeriod();

        putBoolean("TransferResultToNextPeriod", value);

        if (oldValue != value)
            new TransferResultChangedTask(null, value).execute();
    }

    public static int getMaxProjectionsMonth()
    {
        // Defaults to 12 when unset; the setter applies no range check.
        return preferences.getInt("BookingsList_MaxProjectionsMonth", 12);
    }

    public static void setMaxProjectionsMonth(int value)
    {
        putInt("BookingsList_MaxProjectionsMonth", value);

        // Starts the task on every call, whether or not the value changed.
        new MaxProjectionsChangedTask(null).execute();
    }

    public static boolean isUseCalculatorNumPad() {
        return preferences.getBoolean("UseCalculatorNumPad", true);
    }

    // Helpers

    private static void putString(String key, String value)
    {
        // A null value removes the key instead of storing null; if the key is already absent,
        // nothing is committed.
        SharedPreferences.Editor editor = preferences.edit();

        if (value != null)
        {
            editor.putString(key, value);
            editor.commit();
        }
        else if (preferences.contains(key))
        {
            editor.remove(key);
            editor.commit();
        }
    }

    private static String getDecryptedString(String key, String defaultValue)
    {
        // A missing key and a decryption exception both produce defaultValue.
        String result = preferences.getString(key, null);

        if (result != null)
        {
            try
            {
                result = AesCipher.decryptAes(cipherKey, result);
            }
            catch (Exception x)
            {
                result = defaultValue;
            }
        }
        else
            result = defaultValue;

        return result;
    }

    private static void putEncryptedString(String key, String value)
    {
        String result = value;

        try { result = AesCipher.encryptAes(cipherKey, value); } catch (Exception x) {}

        putString(key, result);
    }

    private static boolean getDecryptedBoolean(String key, boolean defaultValue)
    {
        String result = preferences.getString(key, null);
        // Starts at defaultValue and changes only if both decryption and reading the first
        // character succeed.
        boolean boolResult = defaultValue;

        if (result != null)
        {
            // Only the first decrypted character matters: '1' means true, and anything else means
            // false. An empty decrypted string throws inside substring, and the catch keeps the
            // default.
            try { result = AesCipher.decryptAes(cipherKey, result); boolResult = ((result.substring(0, 1)).equals("1")); } catch (Exception x) {}
        }

        return boolResult;
    }

    private static void putEncryptedBoolean(String key, boolean value)
    {
        // A random UUID is appended so the stored text differs on every write of the same flag;
        // "0" plus the 36-character UUID gives 37 characters.
        String txtValue = (value ? "1" : "0") + UUID.randomUUID().toString();
        String result = txtValue;

        try { result = AesCipher.encryptAes(cipherKey, txtValue); } catch (Exception x) {}

        putString(key, result);
    }

    private static void putInt(String key, int value)
    {
        SharedPreferences.Editor editor = preferences.edit();

        // commit() writes synchronously, so the value is on disk when the method returns.
        editor.putInt(key, value);
        editor.commit();
    }

    private static void putBoolean(String key, boolean value)
    {
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean(key, value);
        editor.commit();
    }

    private static void putDate(String key, Date date)
    {
        // %tF formats as year-month-day with dashes, which matches the pattern getDate parses.
        putString(key, date != null ? String.format("%tF", date) : null);
    }

    private static Date getDate(String key, Date defaultValue)
    {
        Date result = defaultValue;
        String s = preferences.getString(key, null);

        if (s != null)
        {
            // Locale.US keeps the digits in a fixed form whatever the device locale. A new
            // formatter per call means no formatter state is shared between callers. A parse
            // failure leaves defaultValue.
            try { result = (new SimpleDateFormat("yyyy-MM-dd", Locale.US)).parse(s); } catch (Exception x) {}
        }

        return result;
    }

    private static void putDateTime(String key, Date date)
    {
        // The 24-hour pattern must match the one getDateTime parses, or stored values would fall
        // back to the default.
        putString(key, date != null ? (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)).format(date) : null);
    }

    private static Date getDateTime(String key, Date defaultValue)
    {
        Date result = defaultValue;
        String s = preferences.getString(key, null);

        if (s != null)
        {
            try { result = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)).parse(s); } catch (Exception x) {}
        }

        return result;
    }
}
