/*
 * Static wrapper around the Mixpanel library that sets up one shared identity and token and then
 * forwards tracking calls. initializeCommonData must succeed first: it stores the ReportSystemInfo
 * in sData and raises isCommonDataInitialized. Most later calls obtain their MixpanelAPI through
 * getInstance, which returns null until then. sIsEnabled gates tracking, timing, flushing and
 * super-property registration, and setTesting keeps it off for later setEnabled calls. Boot
 * reporting runs as delayed Handler posts that build one event from firmware versions, panel
 * system properties and the DRM security level, after first unsetting those keys as super and user
 * properties.
 */
package com.norletor.reportservice;

import android.content.Context;
import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SMARTBuild;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import com.mixpanel.android.mpmetrics.MPConfig;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.norletor.commonframework.ModuleType;
import com.norletor.commonframework.provider.AdvancedSettings;
import com.norletor.lib.Updater.Channel;
import com.norletor.lib.Updater.FirmwareIds;
import com.norletor.lib.Updater.UpdateSettings;
import com.norletor.reportservice.utils.PanelDetection;
import com.norletor.reportservice.utils.Utils;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class MixpanelManager {
    private static final String TAG = "SYS:MPManager";
    private static final boolean DEBUG = Utils.DEBUG;

    private static final String INVALID_VERSION_VALUE = "N/A";

    /**
     * Starts true, so tracking works before any SET_ENABLED request arrives.
     */
    static boolean sIsEnabled = true;
    private static boolean sIsTesting = false;

    /**
     * EventManager's handler reads this to choose between caching and processing. It is set only
     * after sData is stored, so a true value means getInstance(context) can return an API.
     */
    public static final AtomicBoolean isCommonDataInitialized = new AtomicBoolean(false);

    private static String smartAccountId;

    private static ReportSystemInfo sData = null;

    /**
     * Each path is appended to the base URL from Utils.getMixpanelProxyURL when the proxy is set
     * up.
     */
    public static final String PEOPLE_PATH = "/engage";
    public static final String DECIDE_PATH = "/decide";
    public static final String GROUPS_PATH = "/groups";
    public static final String EVENT_PATH = "/track?ip=";

    public static final String SMART_ACC_ID_KEY = "smart_account_id_key";

    //Mixpanel payload fields
    private final static String mpevent_boot_complete = "Boot Complete";
    private final static String mpevent_param_device_hashed_sn = "Device Serial Number";
    private final static String mpevent_param_device_hw_revision = "HW_Revision";
    private final static String mpevent_param_device_part_number = "HW_Part_Number";
    private final static String mpevent_param_board_no_iq = "Board No IQ";
    private final static String mpevent_param_no_iq_enabled = "No IQ Enabled";
    private final static String mpevent_param_board_config = "Board Configuration";
    private final static String mpevent_param_board_firmware_version = "Firmware Version";
    private final static String mpevent_param_touch_fw_version = "Touch FW Version";
    private final static String mpevent_param_scaler_fw_version = "Scaler OS Version";
    private final static String mpevent_param_pentray_fw_version = "PenTray FW Version";
    private final static String mpevent_param_mcu_fw_version = "MCU FW Version";
    private final static String mpevent_param_ec_slot_fw_version = "EC Slot FW Version";
    private final static String mpevent_param_home_button_fw_version = "Home Button FW Version";
    private final static String mpevent_param_pen_fw_version = "Pen FW Version";
    private final static String mpevent_param_board_update_channel = "Update Channel";
    private final static String mpevent_param_smart_account = "SMART Account";
    private final static String mpevent_param_widevine_level = "Widevine Level";
    private final static String mpevent_param_board_model_name = "Panel Model Name";
    private final static String mpevent_param_board_code_name = "Panel Codename";
    private final static String mpevent_param_board_partnum = "Panel Part Number";
    private final static String mpevent_param_board_family_type = "Panel Family-type";
    private final static String mpevent_param_board_subfamily = "Panel Subfamily-type";
    private final static String mpevent_param_panel_size = "Panel Size";

    /**
     * Runs once. sData is set at the end, so after a success any repeated call returns at once,
     * while a failed getInstance leaves sData null and lets a later call try again. The proxy
     * endpoints are set before the API is obtained.
     */
    public static void initializeCommonData(Context context, ReportSystemInfo data) {
        if (sData != null) {
            return;
        }

        if (Utils.isMixpanelProxyEnabled(context)) {
            if (DEBUG) Log.d(TAG, "Mixpanel proxy setup");
            setupMixpanelProxy(context);
        } else {
            if (DEBUG) Log.d(TAG, "Mixpanel proxy is disabled");
        }

        MixpanelAPI api = getInstance(context, data.token);
        if (api == null) {
            Log.e(TAG,"Mixpanel init failed");
            return;
        }

        if (DEBUG) Log.d(TAG, "use userId: " + data.userId);
        // The same id becomes both the event distinct id and the people profile id.
        api.identify(data.userId);
        api.getPeople().identify(data.userId);
        registerSuperProps(context.getApplicationContext(), api, data);
        // Stored only after identity and super properties have been handed to the API, so the flag
        // never turns true before they are registered.
        sData = data;
        isCommonDataInitialized.set(true);
    }

    /*
     * initialize common data: distinct user id and token
     */
    public static void initializeCommonData(Context context) {
        if (sData != null) {
            return;
        }


        // Passes true as the default, so a missing setting counts as sharing enabled.
        if (AdvancedSettings.isShareDataUsageEnabled(context, true) == false) {
            return;
        }

        String token = AdvancedSettings.getMixpanelTooken(context, null);
        if (TextUtils.isEmpty(token)) {
            Log.e(TAG, "Mixpanel init error: no token");
            return;
        }

        String userId;
        // With the proxy the raw serial is the user id; without it the hashed serial is used. This
        // id is also registered as the serial number super property.
        if (Utils.isMixpanelProxyEnabled(context)) {
            userId = Utils.getSerialNumber();
        } else {
            userId = Utils.getHashedSerialNumber();
        }

        ReportSystemInfo data = new ReportSystemInfo(token, userId);
        data.fetchSystemInfo(context);
        initializeCommonData(context, data);
    }

    /**
     * Clears the account id that is added to tracked events and switches the distinct id back to
     * the device id from sData. Without sData, only the account id is cleared.
     */
    public static void resetUserProperties(Context context){
        smartAccountId = null;

        MixpanelAPI api = MixpanelManager.getInstance(context);
        if (api != null && sData != null){
            if (DEBUG) Log.i(TAG, "resetUserProperties -> changeDistinctId: " + sData.userId);
            api.identify(sData.userId);
        }
    }

    /**
     * Once setTesting has run, every call leaves tracking disabled, whatever value is passed.
     */
    public static void setEnabled(boolean enabled){
        if (sIsTesting) {
            sIsEnabled = false;
            Log.i(TAG, "MixPanel disabled in test mode");
            return;
        }
        Log.i(TAG, "MixPanel enabled: " + enabled);
        sIsEnabled = enabled;
    }

    public static void setTesting() {
        sIsTesting = true;
        sIsEnabled = false;
    }

    public static void flush(Context context){
        if (context == null){
            Log.e(TAG, "can not flush for null context");
            return;
        }
        if (sIsEnabled) {
            MixpanelAPI api = MixpanelManager.getInstance(context);
            if (api != null) {
                api.flush();
            }
        }
    }

    /**
     * Adds the current account id to each event's properties; a null id makes JSONObject.put drop
     * that key. If the JSON cannot be parsed, properties stays null and the event is still sent
     * without properties.
     */
    public static void track(Context context, String event, String data) {
        if (sIsEnabled) {
            MixpanelAPI api = MixpanelManager.getInstance(context);
            if (api != null) {
                Log.i(TAG, "Mixpanel track " + event);

                JSONObject properties = null;

                try {
                    properties = new JSONObject(data);
                    properties.put(mpevent_param_smart_account, smartAccountId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (properties != null) {
                    api.track(event, properties);
                } else {
                    api.track(event);
                }
            }
        }
    }

    /**
     * Unlike track, this checks for a null context and logs when it ignores the call because
     * tracking is disabled.
     */
    public static void timeEvent(Context context, String event) {
        if (context == null){
            Log.e(TAG, "can not track for null context");
            return;
        }
        if (sIsEnabled) {
            MixpanelAPI api = MixpanelManager.getInstance(context);
            if (api != null) {
                Log.i(TAG, "Mixpanel track: " + event);
                api.timeEvent(event);
            }
        } else {
            Log.i(TAG, "Analytics disabled, ignore track for " + event);
        }
    }

    /**
     * bundle must be non-null. A missing account key sets smartAccountId to null, which stops it
     * from being added to events but leaves the current distinct id as it is.
     */
    public static void setUserProperties(Context context, Bundle bundle) {
        smartAccountId = bundle.getString(SMART_ACC_ID_KEY);
        MixpanelAPI api = MixpanelManager.getInstance(context);
        if (smartAccountId != null && api != null) {
            if (DEBUG) Log.i(TAG, "setUserProperties -> changeDistinctId: " + smartAccountId);
            api.identify(smartAccountId);
        }
        if (DEBUG) Log.d(TAG, "setUserProperties -> smartAccountId: " + smartAccountId);
    }

    private static void setupMixpanelProxy(Context context) {
        MPConfig mpConfig = MPConfig.getInstance(context);
        String mixpanelProxyURL = Utils.getMixpanelProxyURL(context);
        mpConfig.setDecideEndpoint(mixpanelProxyURL + DECIDE_PATH);
        mpConfig.setEventsEndpoint(mixpanelProxyURL + EVENT_PATH);
        mpConfig.setPeopleEndpoint(mixpanelProxyURL + PEOPLE_PATH);
        mpConfig.setGroupsEndpoint(mixpanelProxyURL + GROUPS_PATH);
        Log.d(TAG, "MPConfig updated with proxy: " + (DEBUG ? "\n" + mpConfig.toString() : mixpanelProxyURL));
    }

    /**
     * Registers the device id, update channel, build version and part number as super properties,
     * and sets profile fields for module type, IQ flags, channel and firmware, skipping each
     * unknown or null value. superProps is reused after the channel block, so with a known channel
     * that property is registered a second time together with the build version.
     */
    private static void registerSuperProps(final Context context, final MixpanelAPI api, final ReportSystemInfo data) {
        try {
            JSONObject superProps = new JSONObject();
            superProps.put(mpevent_param_device_hashed_sn, data.userId);
            api.registerSuperProperties(superProps);

            if (data.systemChannel != Channel.UNKNOWN) {
                superProps = new JSONObject();
                superProps.put(mpevent_param_board_update_channel, Utils.formatUpdateChannel(data.systemChannel));
                api.registerSuperProperties(superProps);
            }

            superProps.put(mpevent_param_board_firmware_version, SMARTBuild.BUILD_VERSION);

            if (data.partNumber != null) {
                // partNumber packs a part number with a two-digit revision: 123405 gives part 1234
                // and revision "05".
                superProps.put(mpevent_param_device_part_number, data.partNumber / 100);
                superProps.put(mpevent_param_device_hw_revision, String.format(Locale.US, "%02d", data.partNumber % 100));
            }
            api.registerSuperProperties(superProps);

            if (data.moduleType != ModuleType.Unknown) {
                api.getPeople().set(mpevent_param_board_config, Utils.formatModuleType(data.moduleType));
            }
            if (data.isIqDisabled != null) {
                api.getPeople().set(mpevent_param_board_no_iq, data.isIqDisabled);
            }
            if (data.isNoIqEnabled != null) {
                api.getPeople().set(mpevent_param_no_iq_enabled, data.isNoIqEnabled);
            }
            if (data.systemChannel != Channel.UNKNOWN) {
                api.getPeople().set(mpevent_param_board_update_channel, Utils.formatUpdateChannel(data.systemChannel));
            }
            if (!TextUtils.isEmpty(data.firmwareVersion)) {
                // The value sent is the build constant; data.firmwareVersion only decides whether
                // the field is set at all.
                api.getPeople().set(mpevent_param_board_firmware_version, SMARTBuild.BUILD_VERSION);
            }

            // the panel family type is set with a delay
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    setPanelFamilyType(context);
                }
            }, TimeUnit.SECONDS.toMillis(10));

        } catch (JSONException e) {
            Log.e(TAG, "Mixpanel register superprop failed: ", e);
        }
    }

    /**
     * Returns null until initializeCommonData has stored sData; callers use this to detect that
     * initialisation has not happened.
     */
    static MixpanelAPI getInstance(Context context) {
        if (sData != null) {
            return MixpanelAPI.getInstance(context, sData.token);
        }
        return null;
    }

    private static MixpanelAPI getInstance(Context context, String token) {
        return MixpanelAPI.getInstance(context, token);
    }

    private static void setPanelFamilyType(Context context) {
        MixpanelAPI api = getInstance(context);
        if (api != null) {
            String panelType = PanelDetection.getPanelFamilyType(context);
            if (DEBUG) Log.d(TAG, "set panel family type: " + panelType);
            api.getPeople().set(mpevent_param_board_family_type, panelType);
        }
    }

    /*
     * Check the Widevine Level
     */
    private static void setWidevineLevel(JSONObject payload_data) {
        // The level stays "undefined" unless the scheme is supported for mp4 or webm and the
        // securityLevel property reads exactly L1 or L3; any other reported level also stays
        // undefined.
        final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
        boolean isWVsupported = false;
        String widevine_level = "undefined";

        if (MediaDrm.isCryptoSchemeSupported(WIDEVINE_UUID, "video/mp4") ||
                MediaDrm.isCryptoSchemeSupported(WIDEVINE_UUID, "video/webm")) {
            isWVsupported = true;
        }
        if (isWVsupported) {
            MediaDrm myWVDrm = null;
            try {
                myWVDrm = new MediaDrm(WIDEVINE_UUID);
                String widevineProp = myWVDrm.getPropertyString("securityLevel");
                if ("L1".equals(widevineProp)) {
                    widevine_level = "L1";
                } else if ("L3".equals(widevineProp)) {
                    widevine_level = "L3";
                }
            } catch (UnsupportedSchemeException e) {
                Log.e(TAG, "Widevine not supported", e);
            } finally {
                if (myWVDrm != null) {
                    // close() is used from API level P onward, release() on older releases.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        myWVDrm.close();
                    } else {
                        myWVDrm.release();
                    }
                }
            }
        } else {
            Log.i(TAG, "Widevine is not supported");
        }

        try {
            payload_data.put(mpevent_param_widevine_level, widevine_level);
        } catch (JSONException e) {
            Log.e(TAG, "Widevine was not set", e);
        }
    }

    private static void setHWPanelProps(Context context, JSONObject payload_data) {
        // The part number is always added, while each panel property is added only when its system
        // property is non-empty.
        int partNumAndHWRev = UpdateSettings.getPartNumberAndHwRev(context);
        String modelName = SystemProperties.get("ro.sys.panel.model", "");
        String panelCode = SystemProperties.get("ro.sys.panel.codename", "");
        String panelSubfamily = SystemProperties.get("ro.sys.panel.subfamily", "");
        String panelSize = SystemProperties.get("ro.sys.panel.size", "");

        try {
            payload_data.put(mpevent_param_board_partnum, partNumAndHWRev);

            if (!TextUtils.isEmpty(modelName)) {
                payload_data.put(mpevent_param_board_model_name, modelName);
            }
            if (!TextUtils.isEmpty(panelCode)) {
                payload_data.put(mpevent_param_board_code_name, panelCode);
            }
            if (!TextUtils.isEmpty(panelSubfamily)) {
                payload_data.put(mpevent_param_board_subfamily, panelSubfamily);
            }
            if (!TextUtils.isEmpty(panelSize)) {
                payload_data.put(mpevent_param_panel_size, panelSize);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Must be called on a thread that has a Looper, since the no-argument Handler binds to the
     * caller's looper. The boot event is sent 30 seconds later, and only if initialisation has
     * finished by then.
     */
    public static void trackSystemBooted(final Context context) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MixpanelAPI api = MixpanelManager.getInstance(context);
                if (api != null && sData != null){
                    trackPanelProperties(context, api, sData.firmwareVersions);
                } else {
                    Log.e(TAG, "Was not able to track SystemBooted event");
                }
            }
        }, 30_000);
    }

    /**
     * Maps the class type of a firmware id to its property name. Types outside 1 to 7 log a
     * warning and return null, and callers skip those entries.
     */
    private static String getFirmwareVersionPropertyName(int firmwareId) {
        int classType = FirmwareIds.getClassType(firmwareId);
        switch (classType) {
            case 1: return mpevent_param_touch_fw_version;
            case 2: return mpevent_param_scaler_fw_version;
            case 3: return mpevent_param_pentray_fw_version;
            case 4: return mpevent_param_mcu_fw_version;
            case 5: return mpevent_param_ec_slot_fw_version;
            case 6: return mpevent_param_home_button_fw_version;
            case 7: return mpevent_param_pen_fw_version;
        }
        Log.w(TAG, "Skip report firmware version. Firmware id: " + firmwareId);
        return null;
    }

    /**
     * Clears the firmware and panel keys from the user profile and from the super properties
     * before trackPanelProperties sends them as event properties.
     */
    private static void unregisterDeprecatedSuperAndUserProperties(MixpanelAPI api, Map<Integer, String> firmwareVersions) {
        MixpanelAPI.People people = api.getPeople();
        if (firmwareVersions != null) {
            for (Map.Entry<Integer, String> entry : firmwareVersions.entrySet()) {
                String propName = getFirmwareVersionPropertyName(entry.getKey());
                if (propName != null) {
                    Log.i(TAG, String.format("Removing the %s property from user profile", propName));
                    people.unset(propName);
                }
            }
        }
        api.unregisterSuperProperty(mpevent_param_board_partnum);
        api.unregisterSuperProperty(mpevent_param_board_model_name);
        api.unregisterSuperProperty(mpevent_param_board_subfamily);
        api.unregisterSuperProperty(mpevent_param_panel_size);
    }

    private static void trackPanelProperties(final Context context, MixpanelAPI api, Map<Integer, String> firmwareVersions) {
        unregisterDeprecatedSuperAndUserProperties(api, firmwareVersions);
        JSONObject payLoad = new JSONObject();
        if (firmwareVersions != null) {
            for (Map.Entry<Integer, String> entry : firmwareVersions.entrySet()) {
                String propName = getFirmwareVersionPropertyName(entry.getKey());
                // Null versions are left out, while an empty version is reported as N/A.
                if (propName != null && entry.getValue() != null) {
                    try {
                        if (!entry.getValue().isEmpty()) {
                            payLoad.put(propName, entry.getValue());
                        } else {
                            payLoad.put(propName, INVALID_VERSION_VALUE);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Mixpanel register FirmwareVersion failed for: " + propName, e);
                    }
                }
            }
        }

        // Panel and DRM fields are added after the firmware entries and go out in the same single
        // Boot Complete event.
        setHWPanelProps(context, payLoad);
        setWidevineLevel(payLoad);
        if (DEBUG) Log.d(TAG, "trackPanelProperties: " + payLoad.toString());
        api.track(mpevent_boot_complete, payLoad);
    }

    /**
     * Needs tracking enabled and initialisation done; otherwise the call is dropped without a log.
     * Malformed JSON is logged and nothing is registered.
     */
    public static void registerSuperProperty(Context context, String jsonString) {
        if (sIsEnabled && sData != null) {
            try {
                JSONObject properties = new JSONObject(jsonString);
                MixpanelAPI api = MixpanelManager.getInstance(context, sData.token);
                if (api == null) {
                    Log.e(TAG, "Mixpanel init failed");
                    return;
                }
                api.registerSuperProperties(properties);
            } catch (JSONException e) {
                Log.e(TAG, "Register super property property exception.", e);
            }
        }
    }

    /**
     * Unlike registerSuperProperty, this is not gated by sIsEnabled, so removal still works while
     * tracking is disabled.
     */
    public static void unregisterSuperProperty(Context context, String property_name) {
        if (sData != null) {
            MixpanelAPI api = MixpanelManager.getInstance(context, sData.token);
            if (api == null) {
                Log.e(TAG, "Mixpanel init failed");
                return;
            }
            api.unregisterSuperProperty(property_name);
        }
    }
}
