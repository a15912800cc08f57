/*
 * Assembles an issue report into one zip bundle and later hashes it. assembleReport is the entry
 * point: it gathers custom attachments into the archive, builds a JSON manifest describing the
 * bundle's streams, has the event recorder write each stream file, then adds video, crash files,
 * the screenshot and leftover request-folder files before writing the archive once. Every path
 * comes from CaptureStorage keyed by the request's UUID, and encrypted requests write their JSON
 * through EncryptedFiles with the SDK session id. digestReport reads the finished zip back to
 * produce a Base64 digest of it.
 */
package com.jalvibex.library;

import android.util.Base64;

import com.jalvibex.library.attachment.CustomAttachment;
import com.jalvibex.library.attachment.Report;
import com.jalvibex.library.attachment.ReportAttachmentsProvider;
import com.jalvibex.library.data.IssueReportingRequest;
import com.jalvibex.library.data.IssueType;
import com.jalvibex.library.data.NoVideoReason;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.lifecycle.LifecycleEventTypes;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.serverapi.data.LogAttrs;
import com.jalvibex.library.serverapi.data.Manifest;
import com.jalvibex.library.serverapi.data.Stream;
import com.jalvibex.library.util.FastFileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static helpers; the zip builder, storage and recorder are passed between them as
 * arguments rather than kept in fields.
 */
public abstract class BugReportAssembler {
    private static final String TAG = "Y1";

    /**
     * Each stream writer receives the merged video fragments, their start time in milliseconds and
     * the request's encryption session id.
     */
    private static void uploadStreams(ZipArchiveBuilder zipArchive,
                                      CaptureStorage captureStorage,
                                      EventRecorder eventRecorder,
                                      IssueReportingRequest issueRequest,
                                      VideoFragmentMerger.MergeResult mergeResult,
                                      CreateIssueRequest createRequest) {
        // Every stream follows the same three steps: take the path for the UUID from
        // CaptureStorage, let the recorder write it, then queue that path in the zip.
        String streamFilePath = captureStorage.touchesFilePath(issueRequest.UUID);
        eventRecorder.sendTouchEvents(mergeResult.fragments, mergeResult.startMs, streamFilePath, issueRequest.getEncryptionSessionId());
        zipArchive.addPath(streamFilePath);

        streamFilePath = captureStorage.systemTracesFilePath(issueRequest.UUID);
        eventRecorder.sendSystemTraces(mergeResult.fragments, mergeResult.startMs, streamFilePath, issueRequest.getEncryptionSessionId());
        zipArchive.addPath(streamFilePath);

        streamFilePath = captureStorage.userTracesFilePath(issueRequest.UUID);
        eventRecorder.sendUserTraces(mergeResult.fragments, mergeResult.startMs, streamFilePath, issueRequest.getEncryptionSessionId());
        zipArchive.addPath(streamFilePath);

        streamFilePath = captureStorage.systemEventsFilePath(issueRequest.UUID);
        eventRecorder.sendSystemGeneralEvents(mergeResult.fragments, mergeResult.startMs, streamFilePath, issueRequest.getEncryptionSessionId());
        zipArchive.addPath(streamFilePath);

        streamFilePath = captureStorage.userEventsFilePath(issueRequest.UUID);
        eventRecorder.sendUserGeneralEvents(mergeResult.fragments, mergeResult.startMs, streamFilePath, issueRequest.getEncryptionSessionId());
        zipArchive.addPath(streamFilePath);

        streamFilePath = captureStorage.logsFilePath(issueRequest.UUID);
        eventRecorder.sendLogs(mergeResult.fragments, mergeResult.startMs, streamFilePath, issueRequest.getEncryptionSessionId());
        zipArchive.addPath(streamFilePath);

        streamFilePath = captureStorage.networkEventsFilePath(issueRequest.UUID);
        eventRecorder.sendNetworkEvents(mergeResult.fragments, mergeResult.startMs, streamFilePath, issueRequest.getEncryptionSessionId());
        zipArchive.addPath(streamFilePath);

        streamFilePath = captureStorage.viewTreeFilePath(issueRequest.UUID);
        eventRecorder.sendViewTree(mergeResult.fragments, mergeResult.startMs, streamFilePath, issueRequest.getEncryptionSessionId());
        zipArchive.addPath(streamFilePath);

        streamFilePath = captureStorage.internalLogsFilePath(issueRequest.UUID);
        // The internal-log writer's return value becomes has_jalvibex_error on createRequest; this
        // must happen before the encrypted create-issue file below is serialized, or that file
        // would carry the previous flag.
        createRequest.has_jalvibex_error = eventRecorder.sendInternalLogs(streamFilePath, issueRequest.getEncryptionSessionId());
        zipArchive.addPath(streamFilePath);

        // For encrypted requests the create-issue request itself travels inside the bundle,
        // encrypted with the SDK session id rather than the request's encryption session id.
        if (issueRequest.isEncrypted()) {
            streamFilePath = captureStorage.createIssueFilePath(issueRequest.UUID);
            EncryptedFiles.writeEncryptedText(new File(streamFilePath), JsonUtils.jsonObjectToString(createRequest.toJsonObject()), SdkBridge.getSessionId());
            zipArchive.addPath(streamFilePath);
        }

        // Skipped frames and network supplements are written only for dead-end encrypted requests.
        if (issueRequest.isDeadEndEncrypted()) {
            streamFilePath = captureStorage.skippedFramesFilePath(issueRequest.UUID);
            eventRecorder.sendSkippedFrames(mergeResult.fragments, mergeResult.startMs, streamFilePath, issueRequest.getEncryptionSessionId());
            zipArchive.addPath(streamFilePath);

            streamFilePath = captureStorage.networkSupplementsFilePath(issueRequest.UUID);
            eventRecorder.sendNetworkSupplements(mergeResult.fragments, mergeResult.startMs, streamFilePath, issueRequest.getEncryptionSessionId());
            zipArchive.addPath(streamFilePath);
        }
    }

    /**
     * Gathers attachments from the app's provider or a wrapper adapter, merges those already on
     * sendBundleInfo, drops label-override entries, materialises the rest under the request's
     * attachments folder and queues each file in the archive. Returns the entries, or null when no
     * source yielded a list.
     */
    private static ArrayList collectAttachments(SendBundleInfo sendBundleInfo,
                                                IssueReportingRequest issueRequest,
                                                ZipArchiveBuilder zipArchive,
                                                ReportAttachmentsProvider attachmentsProvider) {
        JalvibexCore sdkContext = JalvibexCore.getInstance();
        CaptureStorage captureStorage = sdkContext.getCaptureStorage();
        // All attachment files land below this per-request folder, which is also the folder handed
        // to the async adapters.
        String attachmentsDir = captureStorage.attachmentsFilePath(issueRequest.UUID);

        // The Report given to providers carries type, severity and labels as they stand before
        // filterAttachments applies any label override.
        Report report = new Report(sendBundleInfo.Type, sendBundleInfo.Severity, sendBundleInfo.Labels);
        ArrayList attachments = null;

        if (attachmentsProvider != null) {
            Future attachmentsFuture;
            // The async path is taken when the internal adapter asks for it or the wrapper is
            // "react" or "cordova"; the call then blocks for at most 30 seconds, and a timeout or
            // failure is logged and leaves attachments null so the report still goes out.
            if (JalvibexInternalAdapter.areAttachmentsAsync() || sdkContext.isWrapperType("react") || sdkContext.isWrapperType("cordova")) {
                attachmentsFuture = JalvibexInternalAdapter.startGetAttachments(report, attachmentsDir, attachmentsProvider);
                if (attachmentsFuture != null) {
                    try {
                        attachments = (ArrayList) attachmentsFuture.get(30L, TimeUnit.SECONDS);
                    } catch (Exception e) {
                        Logger.logError(TAG, "attachmentsFuture failed", e);
                    }
                }
            } else {
                // Otherwise the provider is called synchronously on the current thread.
                attachments = attachmentsProvider.getAttachments(report);
            }
        } else if (sdkContext.isWrapperType("unity")) {
            // With no provider, a "unity" wrapper gets attachments through its own adapter, with
            // the same 30-second wait and logging on failure.
            Future attachmentsFuture = JalvibexUnityAdapter.startGetAttachments(report, attachmentsDir);
            if (attachmentsFuture != null) {
                try {
                    attachments = (ArrayList) attachmentsFuture.get(30L, TimeUnit.SECONDS);
                } catch (Exception e) {
                    Logger.logError(TAG, "attachmentsFuture failed", e);
                }
            }
        }

        // Attachments already on sendBundleInfo are appended to the provider's list, which is
        // changed in place; if only sendBundleInfo has them, its list is used directly.
        if (attachments != null && sendBundleInfo.Attachments != null) {
            attachments.addAll(sendBundleInfo.Attachments);
        } else if (attachments == null && sendBundleInfo.Attachments != null) {
            attachments = sendBundleInfo.Attachments;
        }


        // Filtering always builds a new list, so the steps below never touch the list
        // sendBundleInfo holds.
        attachments = filterAttachments(sendBundleInfo, attachments);
        if (attachments != null) {
            Logger.logInfo(TAG, StringUtils.format2("Got {0} attachments", attachments.size(), true));

            // Collect attachment entries and add them to the archive
            ArrayList<AttachmentFiles.AttachmentEntry> attachmentEntries = AttachmentFiles.collectAttachments(
                    attachments, attachmentsDir, "attachments", issueRequest.getEncryptionSessionId());

            // Each entry's file record becomes an archive source; buildManifest later reads the
            // entry name of that record to point the manifest at the file.
            for (AttachmentFiles.AttachmentEntry entry : attachmentEntries) {
                zipArchive.addSource(entry.fileRecord);
            }

            return attachmentEntries;
        }

        // Reached only when neither provider, wrapper adapter nor sendBundleInfo supplied a list.
        return null;
    }


    /**
     * Describes the bundle's streams for the server; each Stream names a file inside the zip, and
     * assembleReport adds the screenshot under the same screenshotFileName listed here.
     */
    private static Manifest buildManifest(SendBundleInfo sendBundleInfo,
                                          VideoFragmentMerger.MergeResult mergeResult,
                                          ArrayList attachmentEntries,
                                          boolean includeScreenshot,
                                          boolean includeCrash,
                                          boolean encrypted) {
        Manifest manifest = new Manifest();
        manifest.version = 1;
        // The manifest id is the bundle id of the video info, so VideoInfo must be non-null even
        // when no video is sent.
        manifest.id = sendBundleInfo.VideoInfo.getBundleId();

        Stream stream;
        manifest.files = new ArrayList<>();

        //Attributes
        try {
            // If user attributes can't be serialized the error is logged and attrs stays unset;
            // the manifest is still built.
            manifest.attrs = JsonUtils.mapToJsonObject(sendBundleInfo.UserAttributes);
        } catch (JSONException e) {
            Logger.logError(TAG, "Failed to serialize user attributes", e);
        }

        // Video
        VideoConfig videoConfig = JalvibexCore.getInstance().getVideoConfig();
        // Exactly one outcome applies: disabled video reports UserDisabled even if fragments
        // merged, a merged video adds the Video stream, and otherwise the reason recorded on
        // sendBundleInfo is reported.
        if (!sendBundleInfo.IncludeVideo) {
            manifest.no_video_reason = NoVideoReason.UserDisabled.toString();
            Logger.logInfo(TAG, "workaround: remove video with no_video_reason: " + manifest.no_video_reason);
        } else if (mergeResult.merged) {
            stream = new Stream();
            stream.name = "Video";
            stream.type = Stream.Type.Video.toString();
            stream.video_attrs = videoConfig.toVideoAttrs();
            stream.filename = CaptureStorage.finalVideoFileName(JalvibexCore.getInstance().getVideoConfig().getFileExtension());
            manifest.files.add(stream);
        } else {
            manifest.no_video_reason = sendBundleInfo.NoVideoReason.toString();
            Logger.logInfo(TAG, "no_video_reason: " + manifest.no_video_reason);
        }


        // Screenshot
        if (includeScreenshot) {
            stream = new Stream();
            stream.name = "Screenshot";
            stream.type = Stream.Type.Screenshot.toString();
            stream.filename = CaptureStorage.screenshotFileName();
            stream.attrs = sendBundleInfo.ScreenshotAttrs;
            manifest.files.add(stream);
        }

        // Custom attachments
        if (!ArrayUtils.isEmptyList(attachmentEntries)) {
            // Each entry gets a name from its position, e.g. index 2 gives "attachment_2", handed
            // to getFileName; the result is joined to the folder of the entry's zip path so the
            // manifest names the file where it was placed.
            for (int i = 0; i < attachmentEntries.size(); ++i) {
                AttachmentFiles.AttachmentEntry entry = (AttachmentFiles.AttachmentEntry)attachmentEntries.get(i);
                stream = new Stream();
                stream.name = entry.attachment.getName();
                stream.type = Stream.Type.CustomAttachment.toString();
                String attachmentName = StringUtils.format2("attachment_{0}", String.valueOf(i));
                stream.filename = PathUtils.concat(PathUtils.getParent(entry.fileRecord.entryName), entry.attachment.getFileName(attachmentName));
                manifest.files.add(stream);
            }
        }

        // Touches
        stream = new Stream();
        // The nine streams from here through ViewTree are listed for every report, with no
        // condition.
        stream.name = "Touches";
        stream.type = Stream.Type.Touch.toString();
        stream.filename = CaptureStorage.touchesFileName();
        manifest.files.add(stream);

        // System Traces
        stream = new Stream();
        stream.name = "System Traces";
        stream.type = Stream.Type.Traces.toString();
        stream.filename = CaptureStorage.systemTracesFileName();
        manifest.files.add(stream);

        // User Traces
        stream = new Stream();
        stream.name = "User Traces";
        stream.type = Stream.Type.Traces.toString();
        stream.filename = CaptureStorage.userTracesFileName();
        manifest.files.add(stream);

        // System Events
        stream = new Stream();
        stream.name = "System Events";
        stream.type = Stream.Type.Events.toString();
        stream.filename = CaptureStorage.systemEventsFileName();
        manifest.files.add(stream);

        // User Events
        stream = new Stream();
        stream.name = "User Events";
        stream.type = Stream.Type.Events.toString();
        stream.filename = CaptureStorage.userEventsFileName();
        manifest.files.add(stream);

        // Logs
        stream = new Stream();
        stream.name = "Logs";
        stream.type = Stream.Type.Log.toString();
        stream.log_attrs = new LogAttrs().withFormat("logcat");
        stream.filename = CaptureStorage.logsFileName();
        manifest.files.add(stream);

        // InternalLogs
        stream = new Stream();
        stream.name = "Internal Logs";
        stream.type = Stream.Type.InternalLog.toString();
        stream.filename = CaptureStorage.internalLogsFileName();
        manifest.files.add(stream);

        // Network Activity
        stream = new Stream();
        stream.name = "Network Events";
        stream.type = Stream.Type.Network.toString();
        stream.filename = CaptureStorage.networkEventsFileName();
        manifest.files.add(stream);

        stream = new Stream();
        stream.name = "ViewTree";
        stream.type = Stream.Type.ViewTree.toString();
        stream.filename = CaptureStorage.viewTreeFileName();
        manifest.files.add(stream);

        // Crash
        if (sendBundleInfo.Type != IssueType.Bug && includeCrash) {
            // Crash is listed only for non-Bug issues whose caller reported crash data, either
            // CrashInfo or a crash file already on disk.
            stream = new Stream();
            stream.name = "Crash";
            stream.type = Stream.Type.Crash.toString();
            stream.filename = CaptureStorage.crashFileName();
            manifest.files.add(stream);
        }

        // Append timestamps
        manifest.time = mergeResult.toTimeStamps();
        return manifest;
    }

    /**
     * Adds the files that the modular layer's providers wrote into the request's folder
     * (ReportingRequest.addAndOpenFile, e.g. memory_leak.json or a detection's crash.json). Left
     * out: files and entry names already added, the bundle zip, the request's own bookkeeping files
     * and the copied capture fragments with their event files (named with their timestamp).
     */
    private static void addRequestFiles(ZipArchiveBuilder zipArchive, IssueReportingRequest issueRequest) {
        // A null folder path or a failed listing (listFiles returns null for a non-directory or an
        // I/O error) ends here with nothing added; subfolders are never taken.
        File[] files = issueRequest.getDataFolderPath() == null ? null : new File(issueRequest.getDataFolderPath()).listFiles(File::isFile);
        if (files == null) {
            return;
        }
        List<String> ownFiles = Arrays.asList("bundle.zip", "request.json", CaptureStorage.bundleInfoFileName(),
                CaptureStorage.createIssueRequestFileName(), CaptureStorage.initialScreenshotFileName());
        for (File file : files) {
            String name = file.getName();
            // A name counts as a timestamped event file when parseTimestamp returns zero or more;
            // bookkeeping names are matched exactly and fragments by prefix.
            if (ownFiles.contains(name) || name.startsWith("videoFragment_") || CaptureStorage.parseTimestamp(name) >= 0
                    || zipArchive.hasSource(file.getPath(), name)) {
                continue;
            }
            zipArchive.addPath(file.getPath());
        }
    }

    /**
     * Entries named BGS_REPORT_OVERRIDE_LABELS are consumed: when their data object is an
     * ArrayList it replaces sendBundleInfo.Labels, and either way the entry is dropped. Null input
     * gives null; with several override entries the last ArrayList wins.
     */
    private static ArrayList filterAttachments(SendBundleInfo sendBundleInfo, ArrayList attachments) {
        if (attachments == null) {
            return null;
        }

        ArrayList filteredList = new ArrayList();
        for (Object an : attachments) {
            // Every element must be a CustomAttachment; anything else throws ClassCastException
            // here.
            CustomAttachment attachment = (CustomAttachment)an;

            if (!StringUtils.isNullOrEmpty(attachment.getName()) && attachment.getName().equals("BGS_REPORT_OVERRIDE_LABELS")) {
                Object data = attachment.getDataObject();
                if (data instanceof ArrayList) {
                    try {
                        sendBundleInfo.Labels = (ArrayList)data;
                    } catch(Exception e) {
                        // skip
                    }
                }
            } else {
                filteredList.add(attachment);
            }
        }

        return filteredList;
    }

    /**
     * Builds the whole bundle zip for the request. Order matters: attachments go first so
     * buildManifest can read their entry names, manifest and stream files follow, and
     * addRequestFiles comes last so its duplicate check sees every earlier source. The After event
     * is sent only if every step completes without throwing.
     */
    public static void assembleReport(SendBundleInfo sendBundleInfo,
                                      VideoFragmentMerger.MergeResult mergeResult,
                                      IssueReportingRequest issueRequest,
                                      CreateIssueRequest createRequest,
                                      ReportAttachmentsProvider attachmentsProvider) {
        LifecycleEventDispatcher.getInstance().dispatchEvent(LifecycleEventTypes.BeforeReportAssembled);

        JalvibexCore sdkContext = JalvibexCore.getInstance();
        CaptureStorage captureStorage = sdkContext.getCaptureStorage();
        EventRecorder eventRecorder = sdkContext.getEventRecorder();
        String bundleZipTmp = captureStorage.bundleZipPath(issueRequest.UUID);

        ZipArchiveBuilder zipArchive = new ZipArchiveBuilder(bundleZipTmp);
        ArrayList attachmentEntries = collectAttachments(sendBundleInfo, issueRequest, zipArchive, attachmentsProvider);

        String screenshotFilePath = null;
        // The current screenshot wins and the initial screenshot is the fallback; with neither,
        // the manifest omits the Screenshot stream and no image is archived.
        if (captureStorage.hasScreenshot(issueRequest.UUID)) {
            screenshotFilePath = captureStorage.screenshotPath(issueRequest.UUID);
        } else if (captureStorage.hasInitialScreenshot(issueRequest.UUID)) {
            screenshotFilePath = captureStorage.initialScreenshotPath(issueRequest.UUID);
        }
        boolean hideScreenshot = StringUtils.isNullOrEmpty(screenshotFilePath);

        // Build manifest json and write it to the file
        String manifestContent = JsonUtils.jsonObjectToString(buildManifest(sendBundleInfo,
                mergeResult,
                attachmentEntries,
                !hideScreenshot,
                sendBundleInfo.CrashInfo != null || FastFileUtils.exists(captureStorage.crashFilePath(issueRequest.UUID)),
                issueRequest.isEncrypted()).toJsonObject());
        String manifestFilePath = captureStorage.manifestPath(issueRequest.UUID);
        String manifestSessionId = issueRequest.isEncrypted() ? SdkBridge.getSessionId() : null;
        EncryptedFiles.writeEncryptedTextQuietly(new File(manifestFilePath), manifestContent,
                Charset.defaultCharset(), false, manifestSessionId);
        zipArchive.addPath(captureStorage.manifestPath(issueRequest.UUID));
        uploadStreams(zipArchive, captureStorage, eventRecorder, issueRequest, mergeResult, createRequest);
        // Same condition as the Video stream in buildManifest, so the final video is archived only
        // when the manifest lists it.
        if (mergeResult.merged && sendBundleInfo.IncludeVideo) {
            zipArchive.addPath(captureStorage.finalVideoPath(issueRequest.UUID));
        }

        // Crash files are handled only for non-Bug issues, matching the Crash stream condition in
        // buildManifest.
        if (sendBundleInfo.Type != IssueType.Bug) {
            if (sendBundleInfo.CrashInfo != null) {
                // Build crash json
                JSONObject crashJson = sendBundleInfo.CrashInfo.toJsonObject();
                String content = JsonUtils.jsonObjectToString(crashJson);
                String crashFilePath = captureStorage.crashFilePath(issueRequest.UUID);
                String sessionId = issueRequest.isEncrypted() ? SdkBridge.getSessionId() : null;
                EncryptedFiles.writeEncryptedTextQuietly(new File(crashFilePath), content, Charset.defaultCharset(), false, sessionId);
                zipArchive.addPath(captureStorage.crashFilePath(issueRequest.UUID));

                String crashMinidumpFilePath;
                // Minidump and Java-thread files are optional: a name on CrashInfo is resolved
                // inside the request's storage via joinPath and archived only if that file exists.
                if (!StringUtils.isNullOrEmpty(sendBundleInfo.CrashInfo.minidumpFile)) {
                    crashMinidumpFilePath = captureStorage.joinPath(issueRequest.UUID, sendBundleInfo.CrashInfo.minidumpFile);
                    if (FastFileUtils.exists(crashMinidumpFilePath)) {
                        zipArchive.addPath(crashMinidumpFilePath);
                    }
                }

                String crashJavaThreadsFilePath;
                if (!StringUtils.isNullOrEmpty(sendBundleInfo.CrashInfo.javaThreadsFile)) {
                    crashJavaThreadsFilePath = captureStorage.joinPath(issueRequest.UUID, sendBundleInfo.CrashInfo.javaThreadsFile);
                    if (FastFileUtils.exists(crashJavaThreadsFilePath)) {
                        zipArchive.addPath(crashJavaThreadsFilePath);
                    }
                }
            } else {
                // A non-Bug issue without CrashInfo is still assembled; only a warning is logged.
                Logger.logWarning(TAG, StringUtils.format2("sendBundleInfo.Type = {0}, but crash info is null", sendBundleInfo.Type));
            }
        }

        if (!hideScreenshot) {
            // Added under the fixed screenshotFileName entry, so a fallback initial screenshot
            // still appears in the zip under the name the manifest's Screenshot stream uses.
            ZipArchiveBuilder.ZipSource screenshotSource = ZipArchiveBuilder.ZipSource.createSourceWithEntry(
                    screenshotFilePath, null, CaptureStorage.screenshotFileName());
            zipArchive.addSource(screenshotSource);
        }

        addRequestFiles(zipArchive, issueRequest);

        // The archive is written once, after every source has been added; clearSources then
        // empties the builder's source list.
        zipArchive.writeArchive(9);
        zipArchive.clearSources();

        LifecycleEventDispatcher.getInstance().dispatchEvent(LifecycleEventTypes.AfterReportAssembled);
    }

    /**
     * Digests the finished bundle zip with SHA-256, so assembleReport must already have run for
     * this UUID; null when the zip can't be read.
     */
    public static String digestReport(IssueReportingRequest issueRequest) {
        return digestReportWith(issueRequest, "SHA-256");
    }

    /**
     * The cipher argument is a MessageDigest algorithm name; an unknown one is logged and gives
     * null. The file is streamed through a DigestInputStream in 8 KB reads, so memory use does not
     * grow with the zip size.
     */
    public static String digestReportWith(IssueReportingRequest issueRequest, String cipher) {

        // Create MessageDigest instance for the given algorithm
        MessageDigest md;
        try {
            md = MessageDigest.getInstance(cipher);
        } catch (NoSuchAlgorithmException e) {
            Logger.logError(TAG, "No " + cipher + " algorithm", e);
            return null;
        }

        //Get file input stream for reading the file content
        CaptureStorage captureStorage = JalvibexCore.getInstance().getCaptureStorage();
        String bundleZipPath = captureStorage.bundleZipPath(issueRequest.UUID);

        FileInputStream fis = null;
        BufferedInputStream bis = null;
        DigestInputStream dis = null;
        try {
            fis = new FileInputStream(bundleZipPath);

            //Create byte array to read data in chunks
            byte[] byteArray = new byte[8192];

            //Create buffered input stream
            bis = new BufferedInputStream(fis);

            //Read file data and update in message digest
            dis = new DigestInputStream(bis, md);
            while (dis.read(byteArray) != -1);

            // Calculate the digest
            byte[] digest = md.digest();
            // NO_WRAP keeps the result on one line; a 32-byte SHA-256 digest becomes 44 Base64
            // characters (11 groups of 4, one pad character).
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (IOException ioe) {
            // A missing or unreadable zip is logged and the method falls through to return null
            // after the streams are closed.
            Logger.logError(TAG, "Message digest calculation failed", ioe);
        } finally {
            // Close the stream;
            if (dis != null) {
                try {
                    // Closing the DigestInputStream already closes the streams it wraps, so the
                    // later closes repeat it and their errors are ignored.
                    dis.close();
                } catch (IOException ignored) {
                }
            }

            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException ignored) {
                }
            }

            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ignored) {
                }
            }
        }

        // Digest calculation failed
        return null;
    }
}
