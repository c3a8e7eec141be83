/*
 * Static helpers for reporting: the device serial and its SHA-256 hex form, display strings for
 * module type and update channel, a SHA-256 hex hash of an account name, and a check of a secure
 * setup-complete setting. It also holds lazily cached lookups of a proxy feature flag and a proxy
 * URL. The flag depends on the URL, so the first flag check may also fill the URL cache. Both
 * caches are unsynchronized static fields kept for the life of the process.
 */
package com.norletor.reportservice.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.norletor.commonframework.ModuleType;
import com.norletor.commonframework.beta.BetaFeatureHelper;
import com.norletor.lib.Updater.Channel;
import com.norletor.smartregionapi.SMARTRegionManager;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {
    private static final String TAG = "SYS:Utils";
    public static final boolean DEBUG = "userdebug".equals(Build.TYPE);

    public static String getSerialNumber() {
        // Exceptions from Build.getSerial are not caught here or in getHashedSerialNumber and
        // reach the caller.
        return Build.getSerial();
    }

    public static String getHashedSerialNumber() {
        String hashedSN = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hashedBytes = md.digest(getSerialNumber().getBytes(StandardCharsets.UTF_8));
            // Signum 1 reads the digest as a non-negative number, so toString never gives a minus
            // sign; a digest starting with byte 0x0A prints as "a..." until the padding below
            // restores "0a...".
            BigInteger bi = new BigInteger(1, hashedBytes);
            StringBuilder hexText = new StringBuilder(bi.toString(16));

            //toString drops leading 0's, so pad to the 64 digits of a SHA-256 digest
            while (hexText.length() <64) {
                hexText.insert(0, '0');
            }
            hashedSN = hexText.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "cannot create hash for Serial Number", e);
        }
        // Null only when SHA-256 is unavailable.
        return hashedSN;
    }

    public static String formatModuleType(ModuleType moduleType) {
        switch (moduleType) {
            case Legacy:
                return "LEGACY";

            case Education:
                return "EDU";

            case Enterprise:
                return "ENT";

            case Unknown:
                break;

            default:
                Log.w(TAG, "formatModuleType: unhandled moduleType " + moduleType);
                break;
        }

        // Unknown and any unlisted value both give the empty string; only unlisted values are
        // logged. A null argument throws NullPointerException at the switch.
        return "";
    }

    public static String formatUpdateChannel(Channel channel) {
        switch (channel) {
            case STABLE:
                return "Stable";

            case BETA:
                return "Beta";

            case ALPHA:
                return "Developer";

            case UNKNOWN:
                break;

            default:
                Log.w(TAG, "formatUpdateChannel: unhandled channel " + channel);
                break;
        }

        // As with module types, UNKNOWN and unlisted channels give "", and a null channel throws
        // at the switch.
        return "";
    }

    /**
     * Generates a Hash for Smart Account username
     * @param username
     * @return lowercase hex SHA-256 digest, or "empty" if hashing is unavailable
     */
    public static String generateSmartAccountHash(String username)
    {
        String hashedSmartUsername = "empty";
        try
        {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // Uses the platform default charset, unlike the explicit UTF-8 of the serial hash; a
            // null username throws NullPointerException, which is not caught.
            md.update(username.getBytes());
            byte[] digest = md.digest();
            hashedSmartUsername = toHexString(digest);
        }
        catch (NoSuchAlgorithmException e)
        {
            Log.e(TAG, "cannot create hash for username", e);
        }
        return hashedSmartUsername.toLowerCase();
    }

    /**
     * takes bytes and return formatted hex string
     * @param bytes
     * @return hexStr
     */
    private static String toHexString(byte[] bytes) {
        StringBuilder hexStr = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF maps negative bytes to 0-255, so byte -1 gives "ff" rather than
            // "ffffffff"; single digits get a leading zero so each byte is exactly two characters.
            String hexDigit = Integer.toHexString(b & 0xFF);
            if (hexDigit.length() == 1)
                hexStr.append('0');
            hexStr.append(hexDigit);
        }
        return hexStr.toString();
    }

    /**
     * Broadcast thrown once the Setup Wizard is complete
     */
    public static final String SETUP_COMPLETED_INTENT = "norletor.intent.action.SETUP_COMPLETED";

    /**
     * Secure settings key set once the user setup is complete
     */
    private static final String SMART_USER_SETUP_COMPLETE = "user_setup_complete";

    /**
     * Determine whether the SetupWizard has ever been run on the device.
     *
     * @return true if the user has ever gone through the wizard.
     */
    public static Boolean isOOBESetupComplete(Context context)
    {
        // A missing setting reads as 0 and counts as not complete; any nonzero value counts as
        // complete.
        return Settings.Secure.getInt(context.getContentResolver(), SMART_USER_SETUP_COMPLETE, 0) != 0;
    }

    private static final String MIXPANEL_PROXY_FEATURE_FLAG = "mixpanel_proxy";
    private static final String MIXPANEL_PROXY_URL_KEY = "dp-proxy";

    private static Boolean cachedMixpanelProxyFeatureFlag;
    private static String cachedMixpanelProxyURL;

    public static boolean isMixpanelProxyEnabled(Context context) {
        // Once set, the result, false included, is reused for the rest of the process, so later
        // flag or URL changes are not seen.
        if (cachedMixpanelProxyFeatureFlag == null) {
            // Short-circuit: the URL is looked up only when the feature is enabled, and an empty
            // or null URL disables the proxy.
            cachedMixpanelProxyFeatureFlag = BetaFeatureHelper.isFeatureEnabled(context, MIXPANEL_PROXY_FEATURE_FLAG) &&
                        !TextUtils.isEmpty(getMixpanelProxyURL(context));
        }
        return cachedMixpanelProxyFeatureFlag;
    }

    public static String getMixpanelProxyURL(Context context) {
        // A null URL is not cached, so the lookup repeats on each call until it returns non-null;
        // an empty string is cached.
        if (cachedMixpanelProxyURL == null) {
            cachedMixpanelProxyURL = new SMARTRegionManager(context).getURL(MIXPANEL_PROXY_URL_KEY);
        }
        return cachedMixpanelProxyURL;
    }
}
