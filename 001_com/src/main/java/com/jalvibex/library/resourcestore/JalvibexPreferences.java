/*
 * Keeps the library's persistent state in preferences, with a typed getter and setter pair per key
 * on top of BasePreferences: session data, device identity, queued requests, feedback data, crash
 * and lifecycle flags, ids and counters. create opens a file named after the app package, runs the
 * migrator, and then stamps the file's name and format version; the isPreferences checks compare
 * against those stamped values later. sJalvibexKeys and sClearableKeys are built once in the
 * static block and decide what getAll sees and what clean() removes. The last part of the class
 * adds alias methods whose names differ from the keys they read and write.
 */
package com.jalvibex.library.resourcestore;

import android.content.Context;

import com.jalvibex.library.StringUtils;
import com.jalvibex.library.R;
import com.jalvibex.library.PreferenceMigrator;
import com.jalvibex.library.SignatureList;
import com.jalvibex.library.JsonUtils;
import com.jalvibex.library.JalvibexLog;
import com.jalvibex.library.data.CompositeVideoInfo;
import com.jalvibex.library.data.DeviceIdentity;
import com.jalvibex.library.data.IssueReportingRequest;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;
import com.jalvibex.library.serverapi.data.feedback.InitialMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the library's state in a per-package preferences file. Only keys in sJalvibexKeys are seen
 * by getAll and isEmpty.
 */
public class JalvibexPreferences extends BasePreferences {
    private static final String logTag = "a";

    /**
     * Keys are matched exactly, so the "jalviBex:" and "jalvibex:" spellings name different
     * entries and must stay as written for existing data to be found.
     */
    private static final String KEY_SESSION = "jalviBex:session";
    private static final String KEY_CURRENT_VIDEO_INFO = "jalviBex:currentVideoInfo";
    private static final String KEY_CURRENT_BUNDLE_GENERATION = "jalviBex:currentGeneration";
    private static final String KEY_REQUESTS_TO_SEND = "jalviBex:requestsToSend";
    private static final String KEY_GO_TO_BACKGROUND_TIMESTAMP = "jalviBex:goToBackgroundTimestamp";
    private static final String KEY_SEND_BUNDLE_DIALOG_SHOWN = "jalviBex:isSendBundleDialogShown";
    private static final String KEY_APP_ID = "jalviBex:appId";
    private static final String KEY_DEVICE_IDENTITY = "jalvibex:deviceIdentity";
    private static final String KEY_TOUCH_COUNTER = "jalvibex:touchCounter";
    private static final String KEY_CRASH_SIGNATURE_BLACK_LIST = "jalvibex:crashSignatureBlackList";
    private static final String KEY_APP_INFO_FILE_WRITTEN = "jalvibex:isAppInfoFileWritten";
    private static final String KEY_EMAIL_FOR_FEEDBACK_REQUESTED = "jalvibex:isEmailForFeedbackRequested";
    private static final String KEY_FEEDBACK_INITIAL_MESSAGES = "jalvibex:feedbackInitialMessages";
    private static final String KEY_FEEDBACK_MESSAGE_IDS_TO_MARK_READ = "jalvibex:feedbackMessageIdsToMarkRead";
    private static final String KEY_FEEDBACK_GREETING = "jalvibex:feedbackGreeting";
    private static final String KEY_FEEDBACK_NO_MESSAGES = "jalvibex:feedbackNoMessages";
    private static final String KEY_LAST_APP_TOKEN = "jalvibex:lastAppToken";
    private static final String KEY_USER_ATTRIBUTES = "jalviBex:userAttributes";

    /**
     * KEY_APP_ID_2, KEY_APP_ID_3, KEY_RESTORED_AFTER_KILL, "jalvibex:pid" and the reporter email key
     * are not in this set. So they are not reported by getAll, are not counted by isEmpty, and are
     * not removed by removeAll.
     */
    public static final Set sJalvibexKeys;
    /**
     * Holds every key in sJalvibexKeys except the name and version keys, and is passed whole to
     * remove so that clean() is one commit.
     */
    private static final String[] sClearableKeys;

    private static final String KEY_KILL_SDK_LIST = "jalvibex:killSdkList";
    private static final String KEY_LAST_VERSION = "jalvibex:lastVersion";
    private static final String KEY_INTERNAL_LOG_FILE_MAP = "jalvibex:internalLogFileMap";
    private static final String KEY_STOP_METHOD_CALLED = "jalvibex:stopMethodCalled";
    private static final String KEY_RESTART_ON_LAUNCH = "jalvibex:restartOnLaunch";
    private static final String KEY_SPECIAL_SESSION_ERROR_CODE = "jalvibex:specialSessionErrorCode";
    private static final String KEY_FEEDBACK_LAST_REQUEST_TIMESTAMP = "jalvibex:feedbackLastRequestTimestamp";
    private static final String KEY_APPLICATION_CRASH_OBSERVED = "jalvibex:applicationCrashObserved";
    private static final String KEY_APP_LAUNCH_CRASH_OBSERVED = "jalvibex:appLaunchCrashObserved";
    private static final String KEY_SCREEN_CAPTURE_PERMISSION_GRANTED = "jalvibex:screenCapturePermissionGranted";

    private static final String KEY_APP_ID_2 = "jalviBex:appId2";
    private static final String KEY_APP_ID_3 = "jalviBex:appId3";

    private static final String KEY_PREFERENCES_NAME = "jalvibex:preferencesName";
    private static final String KEY_PREFERENCES_VERSION = "jalvibex:preferencesVersion";
    private static final String KEY_PREFERENCES_COLD_START_BEGIN_TIMESTAMP = "jalvibex:preferencesColdStartBeginTimestamp";
    private static final String KEY_PREFERENCES_COLD_START_END_TIMESTAMP = "jalvibex:preferencesColdStartEndTimestamp";
    private static final String KEY_PREFERENCES_COLD_START_GENERATION = "jalvibex:preferencesColdStartGeneration";

    private static final String KEY_RESTORED_AFTER_KILL = "jalvibex:restoredAfterKill";
    /**
     * This is the same text as the literal used by getPid and setPid, so getLastPid, setLastPid,
     * getPid and setPid all share one entry.
     */
    private static final String KEY_PID = "jalvibex:pid";

    static {
        sJalvibexKeys = new HashSet();
        sJalvibexKeys.add(KEY_SESSION);
        sJalvibexKeys.add(KEY_CURRENT_VIDEO_INFO);
        sJalvibexKeys.add(KEY_CURRENT_BUNDLE_GENERATION);
        sJalvibexKeys.add(KEY_REQUESTS_TO_SEND);
        sJalvibexKeys.add(KEY_GO_TO_BACKGROUND_TIMESTAMP);
        sJalvibexKeys.add(KEY_SEND_BUNDLE_DIALOG_SHOWN);
        sJalvibexKeys.add(KEY_APP_ID);
        sJalvibexKeys.add(KEY_DEVICE_IDENTITY);
        sJalvibexKeys.add(KEY_TOUCH_COUNTER);
        sJalvibexKeys.add(KEY_CRASH_SIGNATURE_BLACK_LIST);
        sJalvibexKeys.add(KEY_APP_INFO_FILE_WRITTEN);
        sJalvibexKeys.add(KEY_EMAIL_FOR_FEEDBACK_REQUESTED);
        sJalvibexKeys.add(KEY_FEEDBACK_INITIAL_MESSAGES);
        sJalvibexKeys.add(KEY_FEEDBACK_MESSAGE_IDS_TO_MARK_READ);
        sJalvibexKeys.add(KEY_FEEDBACK_GREETING);
        sJalvibexKeys.add(KEY_FEEDBACK_NO_MESSAGES);
        sJalvibexKeys.add(KEY_LAST_APP_TOKEN);
        sJalvibexKeys.add(KEY_USER_ATTRIBUTES);
        sJalvibexKeys.add(KEY_KILL_SDK_LIST);
        sJalvibexKeys.add(KEY_LAST_VERSION);
        sJalvibexKeys.add(KEY_INTERNAL_LOG_FILE_MAP);
        sJalvibexKeys.add(KEY_STOP_METHOD_CALLED);
        sJalvibexKeys.add(KEY_RESTART_ON_LAUNCH);
        sJalvibexKeys.add(KEY_SPECIAL_SESSION_ERROR_CODE);
        sJalvibexKeys.add(KEY_FEEDBACK_LAST_REQUEST_TIMESTAMP);
        sJalvibexKeys.add(KEY_APPLICATION_CRASH_OBSERVED);
        sJalvibexKeys.add(KEY_APP_LAUNCH_CRASH_OBSERVED);
        sJalvibexKeys.add(KEY_SCREEN_CAPTURE_PERMISSION_GRANTED);
        sJalvibexKeys.add(KEY_PREFERENCES_VERSION);
        sJalvibexKeys.add(KEY_PREFERENCES_NAME);
        sJalvibexKeys.add(KEY_PREFERENCES_COLD_START_BEGIN_TIMESTAMP);
        sJalvibexKeys.add(KEY_PREFERENCES_COLD_START_END_TIMESTAMP);
        sJalvibexKeys.add(KEY_PREFERENCES_COLD_START_GENERATION);

        Set clearableJalvibexKeys = new HashSet(sJalvibexKeys);
        clearableJalvibexKeys.addAll(sJalvibexKeys);
        // Dropping these two keys means that after clean() the file still records its name and
        // version, so isPreferencesNameEmpty stays false and the version check still sees 2.
        clearableJalvibexKeys.remove(KEY_PREFERENCES_NAME);
        clearableJalvibexKeys.remove(KEY_PREFERENCES_VERSION);

        sClearableKeys = (String[]) clearableJalvibexKeys.toArray(new String[0]);
    }

    private Context appContext;

    public static JalvibexPreferences create (Context context) {
        // Migration runs before the stamps are written, so it sees whatever an earlier run left:
        // an empty name and version 0 for a new file. Afterwards, isPreferencesNameChanged and
        // isPreferencesVersionUnsupported are both false for this instance.
        JalvibexPreferences result = new JalvibexPreferences(context, getPreferencesName(context));
        PreferenceMigrator.migrate(context, result, true);
        result.setPreferencesName(getPreferencesName(context));
        result.setPreferencesVersion(2);

        return result;
    }

    protected JalvibexPreferences (Context context, String preferencesName) {
        super(context, preferencesName);

        // The application context is kept instead of the caller's, so the store does not hold a
        // shorter-lived context such as an Activity. It is later used to resolve the reporter
        // email key and the expected file name.
        appContext = context.getApplicationContext();
    }

    protected JalvibexPreferences (Context context) {
        // Backs the store with the default preferences file, not the package-named one that create
        // uses.
        super(context);

        appContext = context.getApplicationContext();
    }

    public static String getPreferencesName(Context context) {
        // For package "com.example.app" this gives "com.example.app_jalvibex_preferences". The
        // result always ends in "_jalvibex_preferences", so it is never EMPTY_NAME.
        return context.getPackageName() + "_jalvibex_preferences";
    }

    @Override
    protected void removeAll() {
        remove(sClearableKeys);
    }

    public long getFeedbackLastRequestTimestamp() {
        return getLong(KEY_FEEDBACK_LAST_REQUEST_TIMESTAMP);
    }

    public void setFeedbackLastRequestTimestamp(long timestamp) {
        putLong(KEY_FEEDBACK_LAST_REQUEST_TIMESTAMP, timestamp);
    }

    public int getSpecialSessionErrorCode() {
        return getInt(KEY_SPECIAL_SESSION_ERROR_CODE);
    }

    public void setSpecialSessionErrorCode(int code) {
        // Apply mode means this write reaches disk in the background on any thread, unless the
        // settings demand immediate commits.
        putInt(KEY_SPECIAL_SESSION_ERROR_CODE, code, SaveMode.Apply);
    }

    public int getLastPid() {
        return getInt(KEY_PID);
    }

    public void setLastPid(int pid) {
        // This writes the same entry as setPid, but in Apply mode rather than Commit.
        putInt(KEY_PID, pid, SaveMode.Apply);
    }

    public void setRestartOnLaunch(boolean value) {
        putBoolean(KEY_RESTART_ON_LAUNCH, value);
    }

    public boolean isRestartOnLaunch() {
        return getBoolean(KEY_RESTART_ON_LAUNCH, false);
    }

    public void setStopMethodCalled(boolean value) {
        putBoolean(KEY_STOP_METHOD_CALLED, value);
    }

    public boolean isStopMethodCalled()  {
        return getBoolean(KEY_STOP_METHOD_CALLED, false);
    }

    public void setInternalLogFileMap(Map logFileMap) {
        if (logFileMap == null) {
            // Null removes the entry, so getInternalLogFileMap then returns null.
            remove(KEY_INTERNAL_LOG_FILE_MAP);
        }
        else {
            try {
                putString(KEY_INTERNAL_LOG_FILE_MAP, JsonUtils.mapToJsonObject(logFileMap).toString());
            }
            catch (Exception je) {
                // When conversion fails, the previous stored map is left unchanged and only the
                // error is logged.
                JalvibexLog.logError(logTag, "Failed to convert map to json. ", je);
            }
        }
    }

    public Map getInternalLogFileMap() {
        String json = getString(KEY_INTERNAL_LOG_FILE_MAP);

        Map result = null;

        // Returns null both when the key is missing and when the stored text is not a JSON object.
        if(json != null) {
            try {
                result = JsonUtils.toMap(new JSONObject(json));
            } catch (JSONException je) {
                JalvibexLog.logError(logTag, "Failed to convert json to map: " + json, je);
            }
        }

        return result;
    }

    public void setLastVersion(String version) {
        putString(KEY_LAST_VERSION, version);
    }

    public String getLastVersion() {
        return getString(KEY_LAST_VERSION);
    }

    public void setFeedbackNoMessages(boolean value) {
        putBoolean(KEY_FEEDBACK_NO_MESSAGES, value);
    }

    public boolean isFeedbackNoMessages() {
        return getBoolean(KEY_FEEDBACK_NO_MESSAGES, false);
    }

    public void setKillSdkList(List list) {
        putStringList(KEY_KILL_SDK_LIST, list);
    }

    public List getKillSdkList() {
        // Returns null when no list has been stored, rather than an empty list.
        return getStringList(KEY_KILL_SDK_LIST);
    }

    public void setLastAppToken(String appToken) {
        putString(KEY_LAST_APP_TOKEN, appToken);
    }

    public String getLastAppToken() {
        return getString(KEY_LAST_APP_TOKEN);
    }

    public void setFeedbackGreeting(String greeting) {
        putString(KEY_FEEDBACK_GREETING, greeting);
    }

    public String getFeedbackGreeting() {
        return getString(KEY_FEEDBACK_GREETING);
    }

    public void setFeedbackMessageIdsToMarkRead(ArrayList messageIdsToMarkRead) {
        putStringList(KEY_FEEDBACK_MESSAGE_IDS_TO_MARK_READ, messageIdsToMarkRead);
    }

    public ArrayList getFeedbackMessageIdsToMarkRead() {
        return getStringList(KEY_FEEDBACK_MESSAGE_IDS_TO_MARK_READ);
    }

    public void setEmailForFeedbackRequested(boolean value) {
        putBoolean(KEY_EMAIL_FOR_FEEDBACK_REQUESTED, value, SaveMode.Apply);
    }

    public boolean isEmailForFeedbackRequested() {
        return getBoolean(KEY_EMAIL_FOR_FEEDBACK_REQUESTED, false);
    }

    public void setCrashSignatureBlackList(SignatureList signatureList) {
        // A null list removes the key rather than storing an empty one.
        putJsonConvertible(KEY_CRASH_SIGNATURE_BLACK_LIST, signatureList);
    }

    public SignatureList getCrashSignatureBlackList() {
        final String json = getString(KEY_CRASH_SIGNATURE_BLACK_LIST);

        return SignatureList.fromJson(json);
    }

    public int getTouchCounter() {
        return getInt(KEY_TOUCH_COUNTER);
    }

    public void setTouchCounter(int value) {
        putInt(KEY_TOUCH_COUNTER, value, SaveMode.Apply);
    }

    public DeviceIdentity getDeviceIdentity() {
        final String json = getString(KEY_DEVICE_IDENTITY);

        return DeviceIdentity.fromJsonString(json);
    }

    public void setDeviceIdentity(DeviceIdentity deviceIdentity) {
        putJsonConvertible(KEY_DEVICE_IDENTITY, deviceIdentity);
    }

    public String getAppId() {
        return getString(KEY_APP_ID);
    }

    public String getAppId2() {
        return getString(KEY_APP_ID_2);
    }

    public String getAppId3() {
        return getString(KEY_APP_ID_3);
    }

    public void setAppId(String id) {
        putString(KEY_APP_ID, id);
    }

    public void setAppId2(String id) {
        putString(KEY_APP_ID_2, id);
    }

    public void setAppId3(String id) {
        putString(KEY_APP_ID_3, id);
    }

    public void setReporterEmail(String email) {
        // The key comes from a string resource rather than a constant, so it is not in sJalvibexKeys
        // and survives clean().
        putString(appContext.getString(R.string.jalvibex_reporter_email_key), email, SaveMode.Apply);
    }

    public String getReporterEmail() {
        return getString(appContext.getString(R.string.jalvibex_reporter_email_key));
    }

    public void setSendBundleDialogShown(boolean value) {
        putBoolean(KEY_SEND_BUNDLE_DIALOG_SHOWN, value);
    }

    public boolean getSendBundleDialogShown(boolean defaultValue) {
        // The caller supplies the default, because an unset flag has no fixed meaning here.
        return getBoolean(KEY_SEND_BUNDLE_DIALOG_SHOWN, defaultValue);
    }

    public void setGoToBackgroundTimestamp(long timestamp) {
        putLong(KEY_GO_TO_BACKGROUND_TIMESTAMP, timestamp);
    }

    public void clearGoToBackgroundTimestamp() {
        // After removal, getGoToBackgroundTimestamp returns null rather than 0.
        remove(KEY_GO_TO_BACKGROUND_TIMESTAMP);
    }

    public Long getGoToBackgroundTimestamp() {
        return getNullableLong(KEY_GO_TO_BACKGROUND_TIMESTAMP);
    }

    public void setRequestsToSend(ArrayList requestsToSend) {
        // A null list removes the key; a non-null list is stored as one JSON array text.
        putJsonConvertibles(KEY_REQUESTS_TO_SEND, requestsToSend);
    }

    public ArrayList getRequestsToSend() {
        return getJsonConvertibles(KEY_REQUESTS_TO_SEND, IssueReportingRequest.FROM_JSON_CREATOR);
    }

    public void setFeedbackInitialMessages(ArrayList messages) {
        putJsonConvertibles(KEY_FEEDBACK_INITIAL_MESSAGES, messages);
    }

    public ArrayList getFeedbackInitialMessages() {
        return getJsonConvertibles(KEY_FEEDBACK_INITIAL_MESSAGES, InitialMessage.FROM_JSON_CREATOR);
    }

    public void setCurrentGeneration(int generation) {
        // Commit is honored only off the main thread; on the main thread this becomes apply.
        putInt(KEY_CURRENT_BUNDLE_GENERATION, generation, SaveMode.Commit);
    }

    public int getCurrentGeneration() {
        return getInt(KEY_CURRENT_BUNDLE_GENERATION);
    }

    public void setSession(CreateSessionResponse session) {
        putJsonConvertible(KEY_SESSION, session);
    }

    public CreateSessionResponse getSession() {
        final String json = getString(KEY_SESSION);

        return CreateSessionResponse.fromJsonString(json);
    }

    public void setCurrentVideoInfo(CompositeVideoInfo info) {
        putJsonConvertible(KEY_CURRENT_VIDEO_INFO, info);
    }

    public CompositeVideoInfo getCurrentVideoInfo() {
        final String json = getString(KEY_CURRENT_VIDEO_INFO);

        return CompositeVideoInfo.fromJsonString(json);
    }

    public void setUserAttributes(JSONObject attributes) {
        // Null removes the key, which is the same effect as clearUserAttributes.
        if (attributes == null) {
            remove(KEY_USER_ATTRIBUTES);
        }
        else {
            putString(KEY_USER_ATTRIBUTES, JsonUtils.jsonObjectToString(attributes));
        }
    }

    public JSONObject getUserAttributes() {
        final String json = getString(KEY_USER_ATTRIBUTES);

        // Both a missing key and an empty string give null, without attempting to parse.
        if (StringUtils.isNullOrEmpty(json)) {
            return null;
        }

        try {
            return new JSONObject(json);
        }
        catch (Exception ex) {
            return null;
        }
    }

    public void clearUserAttributes() {
        remove(KEY_USER_ATTRIBUTES);
    }

    public boolean isApplicationCrashObserved() {
        return getBoolean(KEY_APPLICATION_CRASH_OBSERVED, false);
    }

    public void setApplicationCrashObserved(boolean observed) {
        putBoolean(KEY_APPLICATION_CRASH_OBSERVED, observed);
    }

    public boolean isAppLaunchCrashObserved() {
        return getBoolean(KEY_APP_LAUNCH_CRASH_OBSERVED, false);
    }

    public void setAppLaunchCrashObserved(boolean observed) {
        putBoolean(KEY_APP_LAUNCH_CRASH_OBSERVED, observed);
    }

    public boolean isScreenCapturePermissionGranted() {
        // A missing key reads as granted, so only an explicitly stored false denies.
        return getBoolean(KEY_SCREEN_CAPTURE_PERMISSION_GRANTED, true);
    }

    public void setScreenCapturePermissionGranted(boolean granted) {
        putBoolean(KEY_SCREEN_CAPTURE_PERMISSION_GRANTED, granted);
    }

    public String getPreferencesName() {
        String preferencesName = getString(KEY_PREFERENCES_NAME);
        // Never returns null; a missing name becomes EMPTY_NAME, which the two name checks below
        // rely on.
        return preferencesName != null ? preferencesName : EMPTY_NAME;
    }

    public void setPreferencesName(String preferencesName) {
        putString(KEY_PREFERENCES_NAME, preferencesName, SaveMode.Commit);
    }

    public int getPreferencesVersion() {
        return getInt(KEY_PREFERENCES_VERSION);
    }

    public void setPreferencesVersion(int version) {
        putInt(KEY_PREFERENCES_VERSION, version, SaveMode.Commit);
    }

    public int getPid() {
        // The key is a literal outside sJalvibexKeys, so clean() keeps it and getAll does not report
        // it.
        return getInt("jalvibex:pid");
    }

    public void setPid(int pid) {
        // This writes the same entry as setLastPid, but in Commit mode rather than Apply.
        putInt("jalvibex:pid", pid, SaveMode.Commit);
    }

    public boolean isPreferencesNameChanged() {
        // True for a never-stamped file, because EMPTY_NAME differs from any name ending in
        // "_jalvibex_preferences". It is also true when the stored name belongs to another
        // package, for example "com.old_jalvibex_preferences" read by "com.new".
        return !getPreferencesName().equals(getPreferencesName(appContext));
    }

    public boolean isPreferencesVersionUnsupported() {
        final int preferencesVersion = getPreferencesVersion();

        // Version 0 means never stamped (a missing key reads as 0), and 2 is the version create
        // writes; any other value, such as 1 or 3, is unsupported.
        return preferencesVersion != 0 && preferencesVersion != 2;
    }

    public boolean isPreferencesNameEmpty() {
        // True only when the name key is missing or holds an empty string.
        return EMPTY_NAME.equals(getPreferencesName());
    }

    public long getPreferencesColdStartBeginTimestamp() {
        return getLong(KEY_PREFERENCES_COLD_START_BEGIN_TIMESTAMP);
    }

    public void setPreferencesColdStartBeginTimestamp(long timestamp) {
        putLong(KEY_PREFERENCES_COLD_START_BEGIN_TIMESTAMP, timestamp);
    }

    public long getPreferencesColdStartEndTimestamp() {
        return getLong(KEY_PREFERENCES_COLD_START_END_TIMESTAMP);
    }

    public void setPreferencesColdStartEndTimestamp(long timestamp) {
        putLong(KEY_PREFERENCES_COLD_START_END_TIMESTAMP, timestamp);
    }

    public void setPreferencesColdStartGeneration(int generation) {
        putInt(KEY_PREFERENCES_COLD_START_GENERATION, generation, SaveMode.Commit);
    }

    public int getPreferencesColdStartGeneration() {
        return getInt(KEY_PREFERENCES_COLD_START_GENERATION);
    }

    public void setRestoredAfterKill(boolean restored) {
        putBoolean(KEY_RESTORED_AFTER_KILL, restored);
    }

    public boolean isRestoredAfterKill() {
        return getBoolean(KEY_RESTORED_AFTER_KILL, false);
    }

    public void clearRestoredAfterKill() {
        remove(KEY_RESTORED_AFTER_KILL);
    }

    @Override
    protected Map getAll() {
        final Map all = super.getAll();

        // The initial capacity is the smaller of the two sizes, since the result can hold no more
        // entries than either.
        final Map result = new HashMap(Math.min(sJalvibexKeys.size(), all.size()));

        for (Map.Entry entry : (Set<Map.Entry>) all.entrySet()) {
            // Drops every key outside sJalvibexKeys, including the app id 2/3 and reporter email
            // entries.
            if (sJalvibexKeys.contains(entry.getKey())) {
                result.put((String)entry.getKey(), entry.getValue());
            }
        }

        return result;
    }

    @Override
    public boolean isEmpty() {
        // Reads the unfiltered map directly and tests only the listed keys. For example, a file
        // holding just the KEY_APP_ID_2 entry counts as empty.
        final Set commonKeys = super.getAll().keySet();

        for (String key : (Set<String>)sJalvibexKeys) {
            if (commonKeys.contains(key)) {
                return false;
            }
        }

        return true;
    }

    // The core (JalvibexCore, JalvibexInternal) calls this store its ResourceStore, under these names.
    private static final String KEY_APP_TOKENS = "jalvibex:appTokens";
    /**
     * None of these keys, nor KEY_VIEW_SEQUENCE below, are in sJalvibexKeys, so clean() keeps them
     * and getAll and isEmpty ignore them.
     */
    private static final String KEY_CRASH_TIME = "jalvibex:crashTime";
    private static final String KEY_SESSION_NUMBER = "jalvibex:sessionNumber";
    private static final String KEY_LAST_EVENT_TIMESTAMP = "jalvibex:lastEventTimestamp";
    private static final String KEY_STARTED_IN_BACKGROUND = "jalvibex:startedInBackground";
    private static final String KEY_PERMISSION_DECISION_RESET = "jalvibex:permissionDecisionReset";
    private static final String KEY_VERSION_CODE = "jalvibex:versionCode";

    public static JalvibexPreferences create(android.app.Application application) {
        // The cast selects the Context overload. Without it, overload resolution would pick this
        // method again and recurse forever.
        return create((Context) application);
    }

    public List<String> getAppTokens() {
        // Returns null when no token list has been stored.
        return getStringList(KEY_APP_TOKENS);
    }

    public void setAppTokens(List<String> tokens) {
        putStringList(KEY_APP_TOKENS, tokens);
    }

    public JSONObject getAttributes() {
        // This and the alias methods below share keys with the older accessors, so for example
        // setCrashed(true) is read back as true by isApplicationCrashObserved.
        return getUserAttributes();
    }

    public void setAttributes(JSONObject attributes) {
        setUserAttributes(attributes);
    }

    public String getUserEmail() {
        return getReporterEmail();
    }

    public void setUserEmail(String email) {
        setReporterEmail(email);
    }

    public int getStorageVersion() {
        return getPreferencesVersion();
    }

    public String getDeviceId() {
        return getAppId();
    }

    public String getDeviceId2() {
        return getAppId2();
    }

    public String getDeviceId3() {
        return getAppId3();
    }

    public void setCrashed(boolean value) {
        setApplicationCrashObserved(value);
    }

    public boolean wasCrashed() {
        return isApplicationCrashObserved();
    }

    public void setLaunchCrash(boolean value) {
        setAppLaunchCrashObserved(value);
    }

    public boolean hasAppLaunchCrash() {
        return isAppLaunchCrashObserved();
    }

    public void setCrashTime(long time) {
        // putLong commits synchronously, even on the main thread.
        putLong(KEY_CRASH_TIME, time);
    }

    public void setSessionNumber(int sessionNumber) {
        putInt(KEY_SESSION_NUMBER, sessionNumber, SaveMode.Apply);
    }

    public void setLastEventTimestamp(long timestamp) {
        putLong(KEY_LAST_EVENT_TIMESTAMP, timestamp);
    }

    /** Time the app went to the background (setBackgroundTime), or null after markResumed. */
    public Long getLastActiveTime() {
        return getGoToBackgroundTimestamp();
    }

    public void setBackgroundTime(long time) {
        setGoToBackgroundTimestamp(time);
    }

    public void markResumed() {
        clearGoToBackgroundTimestamp();
    }

    public void setStartedInBackground(boolean value) {
        putBoolean(KEY_STARTED_IN_BACKGROUND, value);
    }

    /** Returns the stored background-start flag and stores defaultValue in its place. */
    public boolean consumeBackgroundFlag(boolean defaultValue) {
        // A missing key returns defaultValue and stores it. For example, after
        // setStartedInBackground(true), consumeBackgroundFlag(false) returns true and leaves false
        // stored.
        boolean value = getBoolean(KEY_STARTED_IN_BACKGROUND, defaultValue);
        putBoolean(KEY_STARTED_IN_BACKGROUND, defaultValue);
        return value;
    }

    /** Set by stop(), cleared by launch: the next launch restarts and flushes the recording. */
    public void setActive(boolean value) {
        // Writes the KEY_RESTART_ON_LAUNCH entry, which isRestartRequired and isRestartOnLaunch
        // both read.
        setRestartOnLaunch(value);
    }

    public boolean isRestartRequired() {
        return isRestartOnLaunch();
    }

    /** Set by stop(), cleared by launch: the next launch restarts the recording. */
    public void setPaused(boolean value) {
        // Writes the KEY_STOP_METHOD_CALLED entry, which isRestoreRequired and isStopMethodCalled
        // both read.
        setStopMethodCalled(value);
    }

    public boolean isRestoreRequired() {
        return isStopMethodCalled();
    }

    public boolean wasProcessRestored() {
        return isRestoredAfterKill();
    }

    public void handleProcessRestore() {
        // Removing the key makes wasProcessRestored return false until setRestoredAfterKill(true)
        // is called again.
        clearRestoredAfterKill();
    }

    public void setPermissionDecisionReset(boolean value) {
        // The flag is stored either way, but false leaves the permission-granted entry as it was.
        putBoolean(KEY_PERMISSION_DECISION_RESET, value);
        // A reset forgets a remembered refusal, so the next recording asks again.
        if (value) {
            setScreenCapturePermissionGranted(true);
        }
    }

    public String getAppVersion() {
        return getLastVersion();
    }

    public void setAppVersion(String version) {
        setLastVersion(version);
    }

    public void setVersionCode(int versionCode) {
        // Apply mode means this write reaches disk in the background unless the settings demand
        // immediate commits.
        putInt(KEY_VERSION_CODE, versionCode, SaveMode.Apply);
    }

    /** Clears the user attributes only (JalvibexCore.clearAttributes); ids and settings stay. */
    public void clear() {
        clearUserAttributes();
    }

    private static final String KEY_VIEW_SEQUENCE = "jalvibex:viewSequence";

    /** Last number given to a tracked view (ViewTracker), kept across launches. */
    public int getViewSequence() {
        // A missing key reads as 0, so numbering starts from 0 in a fresh file.
        return getInt(KEY_VIEW_SEQUENCE);
    }

    public void setViewSequence(int sequence) {
        // Apply updates the in-memory value at once, while the file on disk is written in the
        // background.
        putInt(KEY_VIEW_SEQUENCE, sequence, SaveMode.Apply);
    }
}
