/*
 * Keeps the SDK's persistent state as typed entries in the key/value store that BasePreferences
 * wraps, with one getter/setter pair per fixed key. Primitives and strings go straight to the base
 * helpers. Structured values are written as JSON text and rebuilt on read, either through each
 * type's fromJsonString or JSON creator, or through JsonUtils for maps and JSONObjects. removeAll
 * walks the ALL_KEYS list to wipe stored state. The reporter email key is read from a string
 * resource through the stored application context, so it is not in that list and survives
 * removeAll.
 */
package com.jalvibex.library.resourcestore;

import android.content.Context;

import com.jalvibex.library.R;
import com.jalvibex.library.json.JsonUtils;
import com.jalvibex.library.crashes.CrashSignatureBlackList;
import com.jalvibex.library.data.CompositeVideoInfo;
import com.jalvibex.library.data.DeviceIdentity;
import com.jalvibex.library.data.GenerationInfo;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;
import com.jalvibex.library.serverapi.data.feedback.InitialMessage;
import com.jalvibex.library.util.StringUtils;
import com.jalvibex.library.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclass of BasePreferences that supplies the key names and the type conversions; reading,
 * writing and removing entries is left to the inherited helpers.
 */
public class JalvibexPreferences extends BasePreferences {

    private static final String TAG = JalvibexPreferences.class.getSimpleName();

    /**
     * Keys are matched as exact strings, including the case of the prefix, which varies between
     * keys. Editing any value leaves data stored under the old name unread and no longer cleared.
     */
    private static final String KEY_SESSION = "jalviBex:session";
    private static final String KEY_CURRENT_VIDEO_INFO = "jalviBex:currentVideoInfo";
    private static final String KEY_CURRENT_GENERATION = "jalviBex:currentGeneration";
    private static final String KEY_GENERATIONS_TO_SEND = "jalviBex:generationsToSend";
    private static final String KEY_GO_TO_BKGRND_TIMESTAMP = "jalviBex:goToBackgroundTimestamp";
    private static final String KEY_IS_SEND_BUNDLE_DIALOG_SHOWN = "jalviBex:isSendBundleDialogShown";
    private static final String KEY_APP_ID = "jalviBex:appId";
    private static final String KEY_DEVICE_IDENTITY = "jalvibex:deviceIdentity";
    private static final String KEY_HAVE_SCREENSHOT = "jalvibex:haveScreenshot";
    private static final String KEY_SCREENSHOT_INDEPENDENT = "jalvibex:screenshotIndependent";
    private static final String KEY_SCREENSHOT_ORIENTATION = "jalvibex:screenshotOrientation";
    private static final String KEY_TOUCH_COUNTER = "jalvibex:touchCounter";
    private static final String KEY_CRASH_SIGNATURE_BLACK_LIST = "jalvibex:crashSignatureBlackList";
    private static final String KEY_IS_APP_INFO_FILE_WRITTEN = "jalvibex:isAppInfoFileWritten";
    private static final String KEY_EMAIL_FOR_FEEDBACK_REQUESTED = "jalvibex:isEmailForFeedbackRequested";
    private static final String KEY_FEEDBACK_INITIAL_MESSAGES = "jalvibex:feedbackInitialMessages";
    private static final String KEY_FEEDBACK_MESSAGE_IDS_TO_MARK_READ = "jalvibex:feedbackMessageIdsToMarkRead";
    private static final String KEY_FEEDBACK_GREETING = "jalvibex:feedbackGreeting";
    private static final String KEY_FEEDBACK_NO_MESSAGES = "jalvibex:feedbackNoMessages";
    private static final String KEY_LAST_APP_TOKEN = "jalvibex:lastAppToken";
    private static final String KEY_USER_ATTRIBUTES = "jalviBex:userAttributes";
    private static final String KEY_KILL_SDK_LIST = "jalvibex:killSdkList";
    private static final String KEY_LAST_VERSION = "jalvibex:lastVersion";
    private static final String KEY_INTERNAL_LOG_FILE_MAP = "jalvibex:internalLogFileMap";
    private static final String KEY_STOP_METHOD_CALLED = "jalvibex:stopMethodCalled";
    private static final String KEY_RESTART_ON_LAUNCH = "jalvibex:restartOnLaunch";
    private static final String KEY_SPECIAL_SESSION_ERROR_CODE = "jalvibex:specialSessionErrorCode";
    private static final String KEY_FEEDBACK_LAST_REQUEST_TIMESTAMP = "jalvibex:feedbackLastRequestTimestamp";
    private static final String KEY_APPLICATION_CRASH_OBSERVED = "jalvibex:applicationCrashObserved";
    private static final String KEY_SCREEN_CAPTURE_PERMISSION_GRANTED = "jalvibex:screenCapturePermissionGranted";

    // Every key cleared by removeAll().
    private static final List<String> ALL_KEYS = new ArrayList<>();
    static {
        // removeAll holds this same monitor while iterating, so iteration and these additions
        // share one lock. A new key constant must also be added here, or removeAll will not clear
        // it.
        synchronized (ALL_KEYS) {
            ALL_KEYS.add(KEY_SESSION);
            ALL_KEYS.add(KEY_CURRENT_VIDEO_INFO);
            ALL_KEYS.add(KEY_CURRENT_GENERATION);
            ALL_KEYS.add(KEY_GENERATIONS_TO_SEND);
            ALL_KEYS.add(KEY_GO_TO_BKGRND_TIMESTAMP);
            ALL_KEYS.add(KEY_IS_SEND_BUNDLE_DIALOG_SHOWN);
            ALL_KEYS.add(KEY_APP_ID);
            ALL_KEYS.add(KEY_DEVICE_IDENTITY);
            ALL_KEYS.add(KEY_HAVE_SCREENSHOT);
            ALL_KEYS.add(KEY_SCREENSHOT_INDEPENDENT);
            ALL_KEYS.add(KEY_SCREENSHOT_ORIENTATION);
            ALL_KEYS.add(KEY_TOUCH_COUNTER);
            ALL_KEYS.add(KEY_CRASH_SIGNATURE_BLACK_LIST);
            ALL_KEYS.add(KEY_IS_APP_INFO_FILE_WRITTEN);
            ALL_KEYS.add(KEY_EMAIL_FOR_FEEDBACK_REQUESTED);
            ALL_KEYS.add(KEY_FEEDBACK_INITIAL_MESSAGES);
            ALL_KEYS.add(KEY_FEEDBACK_MESSAGE_IDS_TO_MARK_READ);
            ALL_KEYS.add(KEY_FEEDBACK_GREETING);
            ALL_KEYS.add(KEY_FEEDBACK_NO_MESSAGES);
            ALL_KEYS.add(KEY_LAST_APP_TOKEN);
            ALL_KEYS.add(KEY_USER_ATTRIBUTES);
            ALL_KEYS.add(KEY_KILL_SDK_LIST);
            ALL_KEYS.add(KEY_LAST_VERSION);
            ALL_KEYS.add(KEY_INTERNAL_LOG_FILE_MAP);
            ALL_KEYS.add(KEY_STOP_METHOD_CALLED);
            ALL_KEYS.add(KEY_RESTART_ON_LAUNCH);
            ALL_KEYS.add(KEY_SPECIAL_SESSION_ERROR_CODE);
            ALL_KEYS.add(KEY_FEEDBACK_LAST_REQUEST_TIMESTAMP);
            ALL_KEYS.add(KEY_APPLICATION_CRASH_OBSERVED);
            ALL_KEYS.add(KEY_SCREEN_CAPTURE_PERMISSION_GRANTED);
        }
    }

    /**
     * Holds the application context rather than the one passed in, so keeping this object does not
     * retain an Activity. It is used only to resolve the reporter email key.
     */
    private Context context;

    /**
     * The original context goes to super first; a null context fails at getApplicationContext.
     */
    public JalvibexPreferences(Context context) {
        super(context);
        this.context = context.getApplicationContext();
    }

    /**
     * Removes each listed key one call at a time. Keys outside ALL_KEYS, such as the
     * resource-based reporter email key, are left in place.
     */
    @Override
    protected void removeAll() {
        synchronized (ALL_KEYS) {
            for (String key : ALL_KEYS) {
                remove(key);
            }
        }
    }

    public long getFeedbackLastRequestTimestamp() { return getLong(KEY_FEEDBACK_LAST_REQUEST_TIMESTAMP); }

    public void setFeedbackLastRequestTimestamp(long timestamp) { putLong (KEY_FEEDBACK_LAST_REQUEST_TIMESTAMP, timestamp); }

    public int getSpecialSessionErrorCode() { return getInt(KEY_SPECIAL_SESSION_ERROR_CODE); }

    /**
     * Passes WriteMode.Apply explicitly, where the two-argument put calls in this class leave the
     * mode to BasePreferences.
     */
    public void setSpecialSessionErrorCode(int errorCode) { putInt(KEY_SPECIAL_SESSION_ERROR_CODE, errorCode, WriteMode.Apply); }

    public void setRestartOnLaunch(boolean restartOnLaunch) { putBoolean(KEY_RESTART_ON_LAUNCH, restartOnLaunch); }

    /**
     * Returns false when the key was never written or has been removed.
     */
    public boolean getRestartOnLaunch() { return getBoolean(KEY_RESTART_ON_LAUNCH, false); }

    public void setStopMethodCalled(boolean stopMethodCalled) { putBoolean(KEY_STOP_METHOD_CALLED, stopMethodCalled); }

    public boolean getStopMethodCalled() { return getBoolean(KEY_STOP_METHOD_CALLED, false); }

    /**
     * A null map removes the key, so getInternalLogFileMap then returns null. Otherwise the map is
     * stored as JSON text; for example {"a.log": 3} is saved as that object's string. On
     * JSONException the error is logged and nothing is written, so any earlier value stays.
     */
    public void setInternalLogFileMap(Map<String, Integer> map) {
        if (map == null) {
            remove(KEY_INTERNAL_LOG_FILE_MAP);
        } else {
            try {
                JSONObject json = JsonUtils.mapToJson(map);
                putString(KEY_INTERNAL_LOG_FILE_MAP, json.toString());
            } catch (JSONException e) {
                Logger.error(TAG, "Failed to convert map to json. ", e);
            }
        }
    }

    /**
     * Returns null both when the key is absent and when the stored text fails to parse, logging
     * the raw text in the second case. Callers cannot tell the two apart.
     */
    public Map<String, Integer> getInternalLogFileMap() {
        String stringMap = getString(KEY_INTERNAL_LOG_FILE_MAP);
        if (stringMap == null) {
            return null;
        } else {
            try {
                return JsonUtils.jsonToMap(new JSONObject(stringMap));
            } catch (JSONException e) {
                Logger.error(TAG, "Failed to convert json to map: " + stringMap, e);
                return null;
            }
        }
    }

    public void setLastVersion(String version) { putString(KEY_LAST_VERSION, version); }

    public String getLastVersion() { return getString(KEY_LAST_VERSION); }

    public void setFeedbackNoMessages(boolean noMessages) { putBoolean(KEY_FEEDBACK_NO_MESSAGES, noMessages); }

    public boolean getFeedbackNoMessages() { return getBoolean(KEY_FEEDBACK_NO_MESSAGES, false); }

    /**
     * The list is handed to the base string-list helper; its read-back counterpart is
     * getKillSdkList.
     */
    public void setKillSdkList(List<String> list) { putStringList(KEY_KILL_SDK_LIST, list); }

    public List<String> getKillSdkList() { return getStringList(KEY_KILL_SDK_LIST); }

    public void setLastAppToken(String token) { putString(KEY_LAST_APP_TOKEN, token); }

    public String getLastAppToken() { return getString(KEY_LAST_APP_TOKEN); }

    public void setFeedbackGreeting(String greeting) { putString(KEY_FEEDBACK_GREETING, greeting); }

    public String getFeedbackGreeting() { return getString(KEY_FEEDBACK_GREETING); }

    /**
     * Takes and returns ArrayList rather than List, matching the getStringList result used by the
     * getter.
     */
    public void setFeedbackMessageIdsToMarkRead(ArrayList<String> ids) { putStringList(KEY_FEEDBACK_MESSAGE_IDS_TO_MARK_READ, ids); }

    public ArrayList<String> getFeedbackMessageIdsToMarkRead() { return getStringList(KEY_FEEDBACK_MESSAGE_IDS_TO_MARK_READ); }

    public void setEmailForFeedbackRequested(boolean emailRequested) { putBoolean(KEY_EMAIL_FOR_FEEDBACK_REQUESTED, emailRequested, WriteMode.Apply); }

    public boolean getEmailForFeedbackRequested() { return getBoolean(KEY_EMAIL_FOR_FEEDBACK_REQUESTED, false); }

    /**
     * Serialized through putJsonConvertible and read back by
     * CrashSignatureBlackList.fromJsonString.
     */
    public void setCrashSignatureBlackList(CrashSignatureBlackList list) { putJsonConvertible(KEY_CRASH_SIGNATURE_BLACK_LIST, list); }

    /**
     * The raw stored string goes to fromJsonString with no null check here, so an absent key is
     * left to that method.
     */
    public CrashSignatureBlackList getCrashSignatureBlackList() { return CrashSignatureBlackList.fromJsonString(getString(KEY_CRASH_SIGNATURE_BLACK_LIST)); }

    /**
     * Increments made by calling get and then set are not atomic, so two threads doing this can
     * lose a count.
     */
    public int getTouchCounter() { return getInt(KEY_TOUCH_COUNTER); }

    public void setTouchCounter(int value) { putInt(KEY_TOUCH_COUNTER, value, WriteMode.Apply); }

    public int getScreenshotOrientation() { return getInt(KEY_SCREENSHOT_ORIENTATION); }

    public void setScreenshotOrientation(int orientation) { putInt(KEY_SCREENSHOT_ORIENTATION, orientation, WriteMode.Apply); }

    public boolean getHaveScreenshot() { return getBoolean(KEY_HAVE_SCREENSHOT, false); }

    public void setHaveScreenshot(boolean value) { putBoolean(KEY_HAVE_SCREENSHOT, value, WriteMode.Apply); }

    public boolean getScreenshotIndependent() { return getBoolean(KEY_SCREENSHOT_INDEPENDENT, false); }

    public void setScreenshotIndependent(boolean value) { putBoolean(KEY_SCREENSHOT_INDEPENDENT, value, WriteMode.Apply); }

    /**
     * Uses the same JSON round trip as the session and video info entries: putJsonConvertible to
     * write, fromJsonString on the raw string to read.
     */
    public DeviceIdentity getDeviceIdentity() { return DeviceIdentity.fromJsonString(getString(KEY_DEVICE_IDENTITY)); }

    public void setDeviceIdentity(DeviceIdentity identity) { putJsonConvertible(KEY_DEVICE_IDENTITY, identity); }

    public String getAppId() { return getString(KEY_APP_ID);  }

    public void setAppId(String appId) { putString(KEY_APP_ID, appId); }

    /**
     * The key name is resolved from resources on every call through the application context, and
     * it is written with WriteMode.Apply.
     */
    public void setReporterEmail(String value) { putString(context.getString(R.string.jalvibex_reporter_email_key), value, WriteMode.Apply); }

    public String getReporterEmail() { return getString(context.getString(R.string.jalvibex_reporter_email_key)); }

    public void setSendBundleDialogShown(boolean shown) { putBoolean(KEY_IS_SEND_BUNDLE_DIALOG_SHOWN, shown); }

    /**
     * Unlike the other boolean getters, the default for an absent key comes from the caller.
     */
    public boolean getSendBundleDialogShown(boolean def) { return getBoolean(KEY_IS_SEND_BUNDLE_DIALOG_SHOWN, def); }

    public void setGoToBackgroundTimestamp(long timestamp) { putLong(KEY_GO_TO_BKGRND_TIMESTAMP, timestamp); }

    public void clearGoToBackgroundTimestamp() { remove(KEY_GO_TO_BKGRND_TIMESTAMP); }

    /**
     * Returns a nullable Long, so a cleared or never-set timestamp can be told apart from a stored
     * 0.
     */
    public Long getGoToBackgroundTimestamp() { return getNullableLong(KEY_GO_TO_BKGRND_TIMESTAMP); }

    /**
     * The list is stored as a JSON array of GenerationInfo objects. getGenerationsToSend rebuilds
     * it through GenerationInfo.FROM_JSON_CREATOR, so both sides must agree on the JSON form.
     */
    public void setGenerationsToSend(ArrayList<GenerationInfo> generations) { putJsonConvertibles(KEY_GENERATIONS_TO_SEND, generations); }

    public ArrayList<GenerationInfo> getGenerationsToSend() {
        return getJsonConvertibles(KEY_GENERATIONS_TO_SEND, GenerationInfo.FROM_JSON_CREATOR);
    }

    public void setFeedbackInitialMessages(ArrayList<InitialMessage> messages) {
        putJsonConvertibles(KEY_FEEDBACK_INITIAL_MESSAGES, messages);
    }

    /**
     * Rebuilt with InitialMessage.FROM_JSON_CREATOR from the array written by
     * setFeedbackInitialMessages.
     */
    public ArrayList<InitialMessage> getFeedbackInitialMessages() {
        return getJsonConvertibles(KEY_FEEDBACK_INITIAL_MESSAGES, InitialMessage.FROM_JSON_CREATOR);
    }

    /**
     * The only setter here that asks for WriteMode.Commit instead of Apply or the base default.
     */
    public void setCurrentGeneration(int generation) { putInt(KEY_CURRENT_GENERATION, generation, WriteMode.Commit); }

    public int getCurrentGeneration() { return getInt(KEY_CURRENT_GENERATION); }

    public void setSession(CreateSessionResponse session) {
        putJsonConvertible(KEY_SESSION, session);
    }

    /**
     * Passes the stored text, or whatever getString returns for a missing key, to
     * CreateSessionResponse.fromJsonString.
     */
    public CreateSessionResponse getSession() {
        return CreateSessionResponse.fromJsonString(getString(KEY_SESSION));
    }

    public void setCurrentVideoInfo(CompositeVideoInfo videoInfo) {
        putJsonConvertible(KEY_CURRENT_VIDEO_INFO, videoInfo);
    }

    public CompositeVideoInfo getCurrentVideoInfo() {
        return CompositeVideoInfo.fromJsonString(getString(KEY_CURRENT_VIDEO_INFO));
    }

    /**
     * A null argument removes the key, the same as clearUserAttributes. Otherwise the object is
     * stored as the text from JsonUtils.toJsonString.
     */
    public void setUserAttributes(JSONObject userAttributes) {
        if (userAttributes == null) {
            remove(KEY_USER_ATTRIBUTES);
        } else {
            putString(KEY_USER_ATTRIBUTES, JsonUtils.toJsonString(userAttributes));
        }
    }

    /**
     * Returns null for an absent or empty string and for any exception while parsing. It catches
     * Exception rather than only JSONException and logs nothing, unlike getInternalLogFileMap.
     */
    public JSONObject getUserAttributes() {
        String data = getString(KEY_USER_ATTRIBUTES);
        if (StringUtils.isNullOrEmpty(data)) {
            return null;
        }

        try {
            return new JSONObject(data);
        } catch (Exception e) {
            return null;
        }
    }

    public void clearUserAttributes() { remove(KEY_USER_ATTRIBUTES); }

    public boolean getApplicationCrashObserved() { return getBoolean(KEY_APPLICATION_CRASH_OBSERVED, false); }

    public void setApplicationCrashObserved(boolean isObserved) { putBoolean(KEY_APPLICATION_CRASH_OBSERVED, isObserved); }

    /**
     * The only getter here with a fixed default of true, so an unset key reads as granted.
     */
    public boolean getScreenCapturePermissionGranted() { return getBoolean(KEY_SCREEN_CAPTURE_PERMISSION_GRANTED, true); }

    public void setScreenCapturePermissionGranted(boolean granted) { putBoolean(KEY_SCREEN_CAPTURE_PERMISSION_GRANTED, granted); }
}
