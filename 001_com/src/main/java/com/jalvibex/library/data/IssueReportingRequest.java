/*
 * Holds one bug, crash, error or upload report through its life. It starts in memory, then open()
 * gives it a data folder named by its UUID, and complete() later removes that folder. Static
 * factories fill a SendBundleInfo with summary, severity, type and source. setGenerationVideoInfo
 * must supply fragment info before open() copies those fragments, pending screenshots and any NDK
 * minidump into the folder. Copies and JSON-restored objects can share one UUID, and
 * IssueReportingRequestManager counts the opened ones, so complete() removes the folder only for
 * the last one unless forced. toJsonObject and fromJsonObject carry the lifecycle state and
 * counters across restarts.
 */
package com.jalvibex.library.data;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.contracts.internal.reporting.ReportingSource.ReportingTriggerType;
import com.jalvibex.library.CaptureFileDataManager;
import com.jalvibex.library.ExceptionLoggingOptions;
import com.jalvibex.library.ExceptionMatcher;
import com.jalvibex.library.JsonCreator;
import com.jalvibex.library.JsonSerializable;
import com.jalvibex.library.Logger;
import com.jalvibex.library.PathUtils;
import com.jalvibex.library.SdkBridge;
import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.StringUtils;
import com.jalvibex.library.attachment.ExtendedReport;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.serverapi.data.CreateIssueResponse;
import com.jalvibex.library.util.FastFileUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Describes the common data for Bug/Crash issues
 */
public class IssueReportingRequest implements Serializable, JsonSerializable {

    private static final String sLogTag = IssueReportingRequest.class.getSimpleName();

    /**
     * Delegates to fromJsonObject, so it yields null for input without a "UUID" key or input that
     * fails to parse.
     */
    public static final JsonCreator<IssueReportingRequest> FROM_JSON_CREATOR = new JsonCreator<IssueReportingRequest>() {
        @Override
        public IssueReportingRequest create(JSONObject obj) {
            return fromJsonObject(obj);
        }
    };

    /**
     * Lifecycle flags: a request goes from neither set, to opened, to complete. Complete is
     * terminal: open() and complete() both return early once it is set.
     */
    private boolean mIsOpened = false;
    private boolean mIsComplete = false;
    private String mDataPath;

    /**
     * Fragment keys from capture, set through setGenerationVideoInfo. open() refuses to run while
     * this is null, and getSendBundleInfo() returns null while it is null.
     */
    private CompositeVideoInfo mTempVideoInfo;
    /**
     * Storage generation read at the moment the folder was filled in open(). It stays 0 for a
     * request that never opened.
     */
    private int mAssociatedGeneration;

    public final String UUID;

    /**
     * Serialises open() and complete() against each other on this instance. Screenshot reads and
     * writes use the separate lock below so they do not wait on fragment copying.
     */
    private final transient Object mReportingRequestActionsObject   = new Object();
    private final transient Object mScreenshotSyncObject            = new Object();
    @Nullable
    private final String mEncryptionSessionId;

    /**
     * Bitmaps given before open() wait here. open() writes them to storage and drops the
     * references, and later setters write straight to storage.
     */
    @Nullable
    private transient Bitmap mScreenshot;
    @Nullable
    private transient Bitmap mAnnotatedScreenshot;

    public BundleGenerationStage BundleState;
    public CreateIssueResponse CreateIssueResponse;
    public SendBundleInfo SendBundleInfo;

    /**
     * Both counters travel through JSON and the copy constructor; nothing in this class changes
     * them.
     */
    public int SendErrorCount;
    public int FormBundleErrorCount;

    /**
     * Creates empty IssueReportingRequest
     */
    private IssueReportingRequest(String uuid, @Nullable String encryptionSessionId) {
        // Used only by fromJsonObject. The data path is derived from the UUID alone, which is why
        // toJsonObject does not store it. SendBundleInfo is left unset here.
        UUID = uuid;
        mDataPath = JalvibexCore.getInstance().getStorage().intermFilePath(uuid);
        mEncryptionSessionId = encryptionSessionId;
    }

    public IssueReportingRequest(SendBundleInfo bundleInfo, @Nullable String encryptionSessionId) {
        UUID = java.util.UUID.randomUUID().toString();

        mEncryptionSessionId = encryptionSessionId;
        SendBundleInfo = bundleInfo;
        // The bundle info takes this request's new UUID, so reusing one SendBundleInfo object for
        // two requests would leave it with the later UUID.
        SendBundleInfo.setUUID(UUID);
        mDataPath = JalvibexCore.getInstance().getStorage().intermFilePath(UUID);
    }

    public IssueReportingRequest(@Nullable String encryptionSessionId) {
        UUID = java.util.UUID.randomUUID().toString();

        // Must be assigned before the next line, because isDeadEndEncrypted() reads it while
        // building SendBundleInfo.
        mEncryptionSessionId = encryptionSessionId;

        SendBundleInfo = new SendBundleInfo(JalvibexCore.getInstance().getNoVideoReason(), isDeadEndEncrypted());
        SendBundleInfo.setUUID(UUID);
        mDataPath = JalvibexCore.getInstance().getStorage().intermFilePath(UUID);
    }

    public IssueReportingRequest(@NonNull ExtendedReport extendedReport, @Nullable String encryptionSessionId) {
        UUID = java.util.UUID.randomUUID().toString();

        mEncryptionSessionId = encryptionSessionId;

        SendBundleInfo = new SendBundleInfo(JalvibexCore.getInstance().getNoVideoReason(), extendedReport);
        SendBundleInfo.setUUID(UUID);
        mDataPath = JalvibexCore.getInstance().getStorage().intermFilePath(UUID);
    }

    /**
     * Creates plain report request
     */
    public IssueReportingRequest(@NonNull String summary,
                                 @NonNull String description,
                                 @NonNull IssueSeverity severity,
                                 @Nullable ArrayList<String> labels,
                                 @Nullable String encryptionSessionId) {
        UUID = java.util.UUID.randomUUID().toString();

        mEncryptionSessionId = encryptionSessionId;

        SendBundleInfo = new SendBundleInfo(JalvibexCore.getInstance().getNoVideoReason(),
                summary, description, severity, labels, isDeadEndEncrypted());
        SendBundleInfo.setUUID(UUID);
        mDataPath = JalvibexCore.getInstance().getStorage().intermFilePath(UUID);
    }

    /**
     * Creates a copy of another request; an opened copy is registered as an additional active instance
     */
    public IssueReportingRequest(IssueReportingRequest anotherRequest) {
        // Copies references, so both instances share the same SendBundleInfo, CreateIssueResponse
        // and video info objects. Transient bitmaps are not carried over.
        mDataPath = anotherRequest.mDataPath;
        mIsOpened = anotherRequest.mIsOpened;
        mIsComplete = anotherRequest.mIsComplete;
        mTempVideoInfo = anotherRequest.mTempVideoInfo;
        mAssociatedGeneration = anotherRequest.mAssociatedGeneration;
        UUID = anotherRequest.UUID;
        BundleState = anotherRequest.BundleState;
        CreateIssueResponse = anotherRequest.CreateIssueResponse;
        SendBundleInfo = anotherRequest.SendBundleInfo;
        SendErrorCount = anotherRequest.SendErrorCount;
        FormBundleErrorCount = anotherRequest.FormBundleErrorCount;
        mEncryptionSessionId = anotherRequest.mEncryptionSessionId;

        // Registering raises the shared UUID count. Example: the original is open with count 1,
        // and a copy raises it to 2. copy.complete() then sees 2 and keeps the folder, and
        // original.complete() later sees 1 and removes it.
        if (anotherRequest.mIsOpened) {
            IssueReportingRequestManager.getInstance().registerRequest(this);
        }
    }

    public static IssueReportingRequest createFromExtendedReport(ExtendedReport report, String source, @Nullable String encryptionSessionId) {
        IssueReportingRequest bundleRequest = new IssueReportingRequest(report, encryptionSessionId);
        // Tags the report as an Upload trigger with the caller's origin and the current user
        // email. Type is left as SendBundleInfo sets it.
        bundleRequest.SendBundleInfo.IssueSource = new CreateIssueRequest.Source(ReportingTriggerType.Upload.toString());
        bundleRequest.SendBundleInfo.IssueSource.origin = source;
        bundleRequest.SendBundleInfo.Email = JalvibexCore.getInstance().getUserEmail();

        return bundleRequest;
    }

    public static IssueReportingRequest createFromErrorReport(CrashInfo crashInfo, ExceptionLoggingOptions options, @Nullable String encryptionSessionId) {

        // Without options the labels stay null and IncludeVideo ends up true.
        ArrayList<String> labels = null;
        if (options != null) {
            labels = options.getLabels();
        }

        // Always treated as handled here, so the result is an Error with Medium severity.
        IssueReportingRequest bundleRequest = createCrashErrorReportInternal(crashInfo, labels, true, encryptionSessionId);
        bundleRequest.SendBundleInfo.IncludeVideo = options == null || options.getIncludeVideo();

        return bundleRequest;
    }

    public static IssueReportingRequest createFromErrorReport(CrashInfo crashInfo, ArrayList<String> labels, boolean handled, @Nullable String encryptionSessionId) {
        return createCrashErrorReportInternal(crashInfo, labels, handled, encryptionSessionId);
    }

    public static IssueReportingRequest createFromCrashReport(CrashInfo crashInfo, @Nullable String encryptionSessionId) {
        return createCrashErrorReportInternal(crashInfo, null, false, encryptionSessionId);
    }

    private static IssueReportingRequest createCrashErrorReportInternal(CrashInfo crashInfo, ArrayList<String> labels, boolean isError, @Nullable String encryptionSessionId) {
        // Handled errors get a prefix, for example "NullPointerException" becomes "Handled
        // NullPointerException". A crash keeps the bare name and takes the configured default
        // severity instead of Medium.
        String summary = isError ? "Handled " + crashInfo.exception.name : crashInfo.exception.name;
        String description = crashInfo.exception.reason;

        IssueSeverity severity = isError ? IssueSeverity.Medium : JalvibexCore.getInstance().getSettings().getDefaultSeverity();

        IssueReportingRequest bundleRequest = new IssueReportingRequest(summary, description, severity, labels, encryptionSessionId);
        bundleRequest.SendBundleInfo.Type = isError ? IssueType.Error : IssueType.Crash;
        bundleRequest.SendBundleInfo.CrashInfo = crashInfo;
        bundleRequest.SendBundleInfo.Email = JalvibexCore.getInstance().getUserEmail();

        return bundleRequest;
    }

    public static IssueReportingRequest createFromBugReport(String summary, String description, IssueSeverity severity, ArrayList<String> labels, String origin, boolean includeVideo, @Nullable String encryptionSessionId) {

        // A missing severity falls back to the settings default, because the constructor parameter
        // is declared @NonNull.
        if (severity == null) {
            severity = JalvibexCore.getInstance().getSettings().getDefaultSeverity();
        }

        IssueReportingRequest bundleRequest = new IssueReportingRequest(summary, description, severity, labels, encryptionSessionId);
        bundleRequest.SendBundleInfo.Type = IssueType.Bug;
        bundleRequest.SendBundleInfo.Email = JalvibexCore.getInstance().getUserEmail();
        bundleRequest.SendBundleInfo.IssueSource = new CreateIssueRequest.Source(ReportingTriggerType.Upload.toString());
        bundleRequest.SendBundleInfo.IssueSource.origin = origin;
        bundleRequest.SendBundleInfo.IncludeVideo = includeVideo;
        return bundleRequest;
    }

    @Nullable
    public static IssueReportingRequest fromJsonObject(JSONObject object) {
        if (object == null) {
            return null;
        }

        IssueReportingRequest result = null;
        try {
            // A UUID is the only required key. Every other field keeps its default when its key is
            // absent.
            if (!object.has("UUID")) {
                return null;
            }

            String encryptionSessionId = null;
            if (object.has("mEncryptionSessionId")) {
                encryptionSessionId = object.getString("mEncryptionSessionId");
            }

            result = new IssueReportingRequest(object.getString("UUID"), encryptionSessionId);

            if (object.has("mIsOpened")) {
                result.mIsOpened = object.getBoolean("mIsOpened");
            }

            if (object.has("mIsComplete")) {
                result.mIsComplete = object.getBoolean("mIsComplete");
            }

            if (object.has("mAssociatedGeneration")) {
                result.mAssociatedGeneration = object.getInt("mAssociatedGeneration");
            }

            if (object.has("mTempVideoInfo")) {
                result.mTempVideoInfo = CompositeVideoInfo.fromJsonObject(object.getJSONObject("mTempVideoInfo"));
            }

            if (object.has("BundleState")) {
                // An unknown stage name makes valueOf throw, and the catch below then returns null
                // for the whole object.
                result.BundleState = BundleGenerationStage.valueOf(object.getString("BundleState"));
            }

            if (object.has("CreateIssueResponse")) {
                result.CreateIssueResponse = com.jalvibex.library.serverapi.data.CreateIssueResponse.fromJsonObject(object.getJSONObject("CreateIssueResponse"));
            }

            if (object.has("SendErrorCount")) {
                result.SendErrorCount = object.getInt("SendErrorCount");
            }

            if (object.has("FormBundleErrorCount")) {
                result.FormBundleErrorCount = object.getInt("FormBundleErrorCount");
            }

            // Registration comes last, so an object that failed to parse is never counted. A
            // restored open request is counted again because counts live only in memory.
            if (result.mIsOpened) {
                IssueReportingRequestManager.getInstance().registerRequest(result);
            }
        }
        catch (Exception e) {
            Logger.logError(sLogTag, "Failed to parse json for: " + object.toString(), e);
            result = null;
        }

        return result;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Writes the same keys fromJsonObject reads. Screenshots, the data path and
            // SendBundleInfo are not written.
            jsonObject.put("mIsOpened", mIsOpened);
            jsonObject.put("mIsComplete", mIsComplete);
            if (mEncryptionSessionId != null) {
                jsonObject.put("mEncryptionSessionId", mEncryptionSessionId);
            }

            if (mTempVideoInfo != null) {
                jsonObject.put("mTempVideoInfo", mTempVideoInfo.toJsonObject());
            }
            jsonObject.put("mAssociatedGeneration", mAssociatedGeneration);
            jsonObject.put("UUID", UUID);

            if (BundleState != null) {
                jsonObject.put("BundleState", BundleState.name());
            }
            if (CreateIssueResponse != null) {
                jsonObject.put("CreateIssueResponse", CreateIssueResponse.toJsonObject());
            }
            jsonObject.put("SendErrorCount", SendErrorCount);
            jsonObject.put("FormBundleErrorCount", FormBundleErrorCount);
        }
        catch (Exception e) {
            // On failure the partly filled object is still returned, not null.
            Logger.logError(sLogTag, "Failed to convert to json.", e);
        }

        return jsonObject;
    }

    /**
     * Attempts to fix CrashInfo.minidumpFile path if it is specified as Absolute Path
     * and copy minidump to IssueReportingRequest's data folder
     */
    private void checkAndHandleMinidump() {
        //This can only happen on NDK branch
        if (SendBundleInfo == null || SendBundleInfo.CrashInfo == null || !SendBundleInfo.CrashInfo.isNdkCrash) {
            return;
        }

        // minidumpFile is cleared first and set again only once a file is found or copied, so it
        // ends up null when nothing usable exists.
        String realMinidumpPath = SendBundleInfo.CrashInfo.minidumpFile;
        SendBundleInfo.CrashInfo.minidumpFile = null;
        if (StringUtils.isNullOrEmpty(realMinidumpPath)) {
            Logger.logWarning(sLogTag, "No minidump file specified for NDK IssueReportingRequest: [" + UUID + "]");
            return;
        }

        File srcFile = new File(realMinidumpPath);
        // An existing file is copied into the data folder and stored by name only. Example:
        // "/tmp/abc.dmp" becomes mDataPath/abc.dmp, with minidumpFile set to "abc.dmp".
        if (srcFile.exists()) {
            String fileName = srcFile.getName();

            try {
                FastFileUtils.copyFile(srcFile, new File(mDataPath, fileName));
                SendBundleInfo.CrashInfo.minidumpFile = fileName;
            } catch (IOException e) {
                Logger.logError(sLogTag, "Failed to copy minidump file for NDK IssueReportingRequest: [" + UUID + "]", e);
            }

            // The Java threads file sits beside the minidump with ".jtd" appended, for example
            // "/tmp/abc.dmp.jtd". It is tried even if the minidump copy failed.
            srcFile = new File(srcFile + ".jtd");
            if (srcFile.exists()) {
                fileName = srcFile.getName();

                try {
                    FastFileUtils.copyFile(srcFile, new File(mDataPath, fileName));
                    SendBundleInfo.CrashInfo.javaThreadsFile = fileName;
                } catch (IOException e) {
                    Logger.logError(sLogTag, "Failed to copy java threads file for NDK IssueReportingRequest: [" + UUID + "]", e);
                }
            }
        }
        else if (!srcFile.isAbsolute()) {
            // A relative name that does not exist as given is looked up inside the data folder.
            // This is the form written by the copy branch above, so a second open keeps it.
            File dataFolderAwareMinidumpFile = new File(mDataPath, realMinidumpPath);
            if (dataFolderAwareMinidumpFile.exists()) {
                SendBundleInfo.CrashInfo.minidumpFile = realMinidumpPath;
            }

            dataFolderAwareMinidumpFile = new File(mDataPath, realMinidumpPath + ".jtd");
            if (dataFolderAwareMinidumpFile.exists()) {
                SendBundleInfo.CrashInfo.javaThreadsFile = realMinidumpPath + ".jtd";
            }
        }
        else {
            Logger.logWarning(sLogTag, "Minidump file not found for NDK IssueReportingRequest: [" + UUID + "]. File: " + realMinidumpPath);
        }
    }

    private void storeScreenshots() {
        // Called only from open() under the screenshot lock, once the folder exists. Either bitmap
        // may be null here.
        JalvibexCore.getInstance().getStorage().writeInitialScreenshot(UUID, mScreenshot, mEncryptionSessionId);
        JalvibexCore.getInstance().getStorage().writeScreenshot(UUID, mAnnotatedScreenshot, mEncryptionSessionId);
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // complete() returns at once for requests that were never opened or are already
            // complete. Otherwise a collected open instance still drops its count and may remove
            // the folder.
            complete();
        } catch (Throwable t) {
            Logger.logError(sLogTag, "exception during finalize()", t);
        } finally {
            super.finalize();
        }
    }

    public void setGenerationVideoInfo(CompositeVideoInfo videoInfo) {
        this.mTempVideoInfo = videoInfo;
    }

    public void setScreenshot(@Nullable Bitmap screenshot) {
        if (screenshot == null) {
            return;
        }

        // After completion the bitmap is silently dropped. While open it goes straight to storage,
        // and before open it is held until open() writes it.
        if (mIsOpened || mIsComplete) {
            if (!mIsComplete) {
                synchronized (mScreenshotSyncObject) {
                    JalvibexCore.getInstance().getStorage().writeInitialScreenshot(UUID, screenshot, mEncryptionSessionId);
                }
            }
        } else {
            synchronized (mScreenshotSyncObject) {
                mScreenshot = screenshot;
            }
        }
    }

    public void setAnnotatedScreenshot(@Nullable Bitmap screenshot) {
        if (screenshot == null) {
            return;
        }

        if (mIsOpened || mIsComplete) {
            if (!mIsComplete) {
                synchronized (mScreenshotSyncObject) {
                    JalvibexCore.getInstance().getStorage().writeScreenshot(UUID, screenshot, mEncryptionSessionId);
                }
            }
        } else {
            synchronized (mScreenshotSyncObject) {
                mAnnotatedScreenshot = screenshot;
            }
        }
    }

    @Nullable
    public Bitmap getScreenshot() {
        synchronized (mScreenshotSyncObject) {
            // Always reads from storage, so a bitmap still waiting in memory before open() is not
            // returned.
            return JalvibexCore.getInstance().getStorage().readInitialScreenshot(UUID, mEncryptionSessionId);
        }
    }

    @Nullable
    public Bitmap getAnnotatedScreenshot() {
        synchronized (mScreenshotSyncObject) {
            return JalvibexCore.getInstance().getStorage().readScreenshot(UUID, mEncryptionSessionId);
        }
    }

    /**
     * Opens the request asynchronously, copying captured fragments to the request's data folder
     * @param completion optional. executed after the request was opened successfully
     */
    public void open(@Nullable Runnable completion) {
        // Runs the synchronous open() on the core executor. The completion runs on that executor
        // thread, and only when open() returns true.
        JalvibexCore.getInstance().getExecutor().submit(() -> {
            if (open()) {
                if (completion != null) {
                    completion.run();
                }
            }
        });
    }

    /**
     * Copies captured fragments to the request's data folder and stores pending screenshots
     * Synchronous method
     */
    public boolean open() {
        // Repeated calls return true while open and false once complete. This check runs outside
        // the lock.
        if (mIsOpened || mIsComplete) {
            return mIsOpened && !mIsComplete;
        }
        
        synchronized (mReportingRequestActionsObject) {
            if (mTempVideoInfo == null) {
                // Without fragment info the request is marked for Cleanup and stays unopened, and
                // no folder is created.
                BundleState = BundleGenerationStage.Cleanup;
                Logger.logError(sLogTag, "Missing VideoInfo for IssueReportingRequest: [" + UUID + "]", null);
                return false;
            }

            FastFileUtils.FolderCreationResult createResult;
            // The folder is made and the request registered under the orphan cleanup's lock, so
            // the cleanup finds this folder only with its request open, and keeps it.
            synchronized (CaptureFileDataManager.getInstance()) {
                createResult = FastFileUtils.createFolders(mDataPath, false);
                IssueReportingRequestManager.getInstance().registerRequest(this);
            }
            // A folder that already exists counts as success. This lets a request whose folder is
            // still on disk open again.
            mIsOpened = createResult == FastFileUtils.FolderCreationResult.Success || createResult == FastFileUtils.FolderCreationResult.FileExists;
            if (!mIsOpened) {
                // Undoes the count added inside the lock above so a failed open leaves no active
                // instance behind.
                IssueReportingRequestManager.getInstance().unregisterRequest(this);
                Logger.logError(sLogTag, "Failed to create folders for IssueReportingRequest: [" + UUID + "]", null);
                return mIsOpened;
            }

            try {
                CaptureFileDataManager.getInstance().copyFragments(UUID, mTempVideoInfo.getKeys(), mDataPath);
            } catch (Throwable t) {
                Logger.logError(sLogTag, "Failed to copy captured fragments for IssueReportingRequest: [" + UUID + "]", t);
            }

            mAssociatedGeneration = JalvibexCore.getInstance().getStorage().getGeneration();

            // Pending bitmaps are written once the folder exists. The references are then cleared,
            // so later setters take the storage path.
            if (mScreenshot != null || mAnnotatedScreenshot != null) {
                synchronized (mScreenshotSyncObject) {
                    storeScreenshots();
                    mScreenshot = null;
                    mAnnotatedScreenshot = null;
                }
            }

            // Runs last because it copies into the data folder created above.
            checkAndHandleMinidump();
        }

        return mIsOpened;
    }

    public void complete() {
        complete(false);
    }

    /**
     *
     * @param flushNow - flag which forces removal of the request's data
     *                  even if other active instances use the same folder
     */
    public void complete(boolean flushNow) {
        if (!mIsOpened || mIsComplete) {
            return;
        }

        synchronized (mReportingRequestActionsObject) {

            // The count is read before unregistering, so a value below 2 means this is the only
            // open instance for the UUID. flushNow removes the folder even when other instances
            // still use it.
            int instancesCount = IssueReportingRequestManager.getInstance().getActiveInstancesCount(UUID);
            IssueReportingRequestManager.getInstance().unregisterRequest(this);

            // Remove data folder if there are no other active instances using same folder
            if (flushNow || instancesCount < 2) {
                try {
                    if (mTempVideoInfo != null) {
                        mTempVideoInfo.clear();
                        mTempVideoInfo = null;
                    }

                    if (mScreenshot != null) {
                        mScreenshot = null;
                    }

                    if (mAnnotatedScreenshot != null) {
                        mAnnotatedScreenshot = null;
                    }

                    File dataDir = new File(mDataPath);
                    if (dataDir.exists() && dataDir.isDirectory()) {
                        CaptureFileDataManager.getInstance().removeReport(UUID);
                    }
                } catch (RuntimeException e) {
                    Logger.logError(sLogTag, "Failed to remove directory for reportingRequest " + UUID, e);
                }
            }

            // These run whether or not the folder was removed. Afterwards getDataFolderPath()
            // returns null, getSendBundleInfo() returns null and isDerivedFromAnrError() returns
            // false.
            mIsOpened = false;
            mIsComplete = true;
            mDataPath = null;
            CreateIssueResponse = null;
            SendBundleInfo = null;
        }
    }

    public int getAssociatedGeneration() {
        return mAssociatedGeneration;
    }

    public String getDataFolderPath() {
        return mDataPath;
    }

    /**
     * Returns the shared SendBundleInfo with VideoInfo replaced. Null is returned when no video
     * info is set, which includes every completed request.
     */
    @Nullable
    public SendBundleInfo getSendBundleInfo() {

        if (mTempVideoInfo == null) {
            return null;
        }

        // Convert captured fragment paths to point to the IssueReportingRequest folder
        CompositeVideoInfo videoInfo = new CompositeVideoInfo(mTempVideoInfo);
        for (String key : videoInfo.getKeys()) {
            VideoInfoItem val = videoInfo.get(key);
            videoInfo.put(PathUtils.concat(mDataPath, PathUtils.getName(key)), val);
            videoInfo.remove(key);
        }

        SendBundleInfo.VideoInfo = videoInfo;

        return SendBundleInfo;
    }

    public boolean isOpened() {
        return mIsOpened;
    }

    public boolean isComplete() {
        return mIsComplete;
    }

    public boolean isEncrypted() {
        // Both null and empty session ids count as unencrypted.
        return !StringUtils.isNullOrEmpty(mEncryptionSessionId);
    }

    public boolean isDeadEndEncrypted() {
        if (!isEncrypted()) {
            return false;
        } else {
            // True only when the stored session id equals the SDK's current session id.
            return SdkBridge.getSessionId().equals(mEncryptionSessionId);
        }
    }

    @Nullable
    public String getEncryptionSessionId() {
        return mEncryptionSessionId;
    }

    public boolean isDerivedFromAnrError() {

        // Each link may be null, for example on bug reports or after complete() clears
        // SendBundleInfo; any missing link gives false.
        if (SendBundleInfo != null &&
                SendBundleInfo.CrashInfo != null &&
                SendBundleInfo.CrashInfo.exception != null) {
            return ExceptionMatcher.isAnrErrorName(SendBundleInfo.CrashInfo.exception.exceptionClassName);
        }

        return false;
    }
}
