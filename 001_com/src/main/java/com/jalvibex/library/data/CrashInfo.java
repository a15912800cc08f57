/*
 * Turns a Throwable and a snapshot of every live thread's stack into a crash record that is both
 * Java-serializable and JSON-convertible, with a SHA-1 signature used to tell one kind of crash
 * from another. Each constructor stores the flags and logging options first, then converts the
 * exception tree, hashes it through getCrashSignature and updateMessageDigest, and finally
 * collects thread stacks. That order matters because the hash reads the skip-frame rule from
 * exceptionLoggingOptions. Stacks go through StackTraceCompressor, and if it throws they are
 * rebuilt by merging consecutive identical frames. toJsonObject and fromJsonObject use the same
 * keys, so a record survives a round trip apart from the members neither of them writes.
 */
package com.jalvibex.library.data;

import android.os.Build;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.ExceptionLoggingOptions;
import com.jalvibex.library.StringUtils;
import com.jalvibex.library.StackTraceCompressor;
import com.jalvibex.library.ArrayUtils;
import com.jalvibex.library.JsonSerializable;
import com.jalvibex.library.JsonUtils;
import com.jalvibex.library.obfuscation.LayoutProbe;
import com.jalvibex.library.Logger;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field is public and is read or written directly by callers. The no-argument constructor
 * leaves all fields at their defaults, and fromJsonObject starts from that empty object and fills
 * in whatever keys the JSON holds.
 */
public final class CrashInfo implements Serializable, JsonSerializable
{
    @VisibleForTesting
    public CrashInfo() {}

    /**
     * Starts at 0 and is only copied to and from the "generation" JSON key here; nothing in this
     * class increments it.
     */
    public long generation = 0;

    public ExceptionInfo exception;
    public ArrayList<ThreadInfo> threads;
    /**
     * Filled by initializeMainPart with exactly one 40-character lowercase hex SHA-1 string. That
     * entry is null if hashing failed, and the list itself stays null when no exception was given.
     */
    public ArrayList<String> signatures;
    public String uuid;
    /**
     * Also feeds the signature: a handled record hashes an extra "handled" prefix, so the same
     * exception yields different signatures when handled and when not.
     */
    public boolean handled;
    public long timestamp;
    public boolean obfuscated;
    public boolean isNdkCrash;

    /**
     * Written to JSON only when non-null and non-empty; otherwise the key is omitted and reads
     * back as null.
     */
    @Nullable
    public String minidumpFile;

    public String javaThreadsFile;

    /**
     * Its skip-frames rule changes which frames are hashed, and its domain is serialized twice:
     * once inside the nested options object and once as the top-level "domain" key.
     */
    @Nullable
    public ExceptionLoggingOptions exceptionLoggingOptions;

    /**
     * Set only by create(ExceptionInfo, ...); it is neither written by toJsonObject nor read by
     * fromJsonObject, so it is lost in a JSON round trip.
     */
    public boolean processAsHandled;

    private static final String sLogTag = "CrashInfo";

    /**
     * Builds a handled record for internal logging with no thread list and no uuid or timestamp,
     * unlike create. If full construction throws, including OutOfMemoryError, it retries with just
     * the exception class name and message. If that also fails it returns a record holding only
     * the flag and the options.
     */
    public static CrashInfo getForInternalLog(Throwable ex, @Nullable String domain)
    {
        ExceptionLoggingOptions options = new ExceptionLoggingOptions();
        options.setExceptionDomain(domain);

        CrashInfo internalLogCrashInfo = null;

        try
        {
            internalLogCrashInfo = new CrashInfo(null, ex, true, options);
        }
        catch(Exception|OutOfMemoryError ex2)
        {
            try
            {
                // Passing null for both thread and exception skips hashing and thread capture, so
                // this record has no frames and its signatures list stays null.
                internalLogCrashInfo = new CrashInfo(null, null, true, options);

                internalLogCrashInfo.exception = new ExceptionInfo();
                internalLogCrashInfo.exception.name = ex.getClass().getName();

                internalLogCrashInfo.threads = new ArrayList<>();
                internalLogCrashInfo.exception.reason = ex.getMessage();
            }
            catch (Exception|OutOfMemoryError ex3)
            {
                // Last resort: the record keeps only handled=true and the domain options.
                internalLogCrashInfo = new CrashInfo(null, null, true, options);
            }
        }

        return internalLogCrashInfo;
    }

    public static CrashInfo create(Throwable ex,
                                   boolean handled,
                                   @Nullable ExceptionLoggingOptions exceptionLoggingOptions)
    {
        // Treats the calling thread as the one that crashed, so only that thread is flagged
        // crashed in the captured list.
        return CrashInfo.create(
                Thread.currentThread(),
                ex,
                handled,
                exceptionLoggingOptions);
    }

    /**
     * Unlike the constructors, assigns a random UUID and the current wall-clock time in
     * milliseconds. Records built through these factories therefore always carry both.
     */
    public static CrashInfo create(
            Thread exceptionThread,
            Throwable ex,
            boolean handled,
            @Nullable ExceptionLoggingOptions exceptionLoggingOptions)
    {
        CrashInfo crashInfo = new CrashInfo(exceptionThread, ex, handled, exceptionLoggingOptions);

        crashInfo.uuid = java.util.UUID.randomUUID().toString();
        crashInfo.timestamp = System.currentTimeMillis();

        return crashInfo;
    }

    /**
     * Wraps an already-built ExceptionInfo, taking the domain from it. The exception must be
     * non-null because exception.domain is read before the constructor runs. The constructor it
     * calls builds options holding only that domain, so no skip-frames rule applies to the hash.
     */
    public static CrashInfo create(
            ExceptionInfo exception,
            boolean handled,
            boolean processAsHandled)
    {
        CrashInfo crashInfo = new CrashInfo(
                Thread.currentThread(),
                exception,
                handled,
                exception.domain);
        crashInfo.processAsHandled = processAsHandled;

        crashInfo.uuid = java.util.UUID.randomUUID().toString();
        crashInfo.timestamp = System.currentTimeMillis();

        return crashInfo;
    }

    /**
     * Extracts an optional "signature" value from a JSON object embedded in the reason text. For
     * example, a reason of IllegalStateException: {"signature":"abc"} loses everything before the
     * first brace and yields "abc". Text with no brace, invalid JSON, or JSON without that key all
     * give "".
     */
    @NonNull
    private String getSignatureFromReason(String reason)
    {
        // Checked first so that charAt(0) is never reached on a null or empty reason.
        if (StringUtils.isEmptySequence(reason))
        {
            return "";
        }

        reason = reason.trim();
        char firstCharacter = reason.charAt(0);
        String extractedPart;

        // The pattern ^[^{]* deletes only the leading run of non-brace characters; text after the
        // JSON object is left in place for the parser.
        if (firstCharacter != '{') {
            // remove info part. Left only part with data relevant for signature.
            extractedPart = reason.replaceAll("^[^{]*", "");
        } else {
            extractedPart = reason;
        }

        String result;

        try {
            JSONObject source = new JSONObject(extractedPart);
            result = source.optString("signature", "");
        } catch (JSONException e) {
            result = "";
        }

        return result;
    }

    /**
     * Recursively converts a Throwable, its cause chain and its suppressed exceptions into
     * ExceptionInfo nodes, all tagged with the same domain. additionalSignature is filled here for
     * the hash but is never written to JSON.
     */
    @NonNull
    private ExceptionInfo getExceptionInfo(Throwable exception, @Nullable String domain)
    {
        ExceptionInfo exInfo = new ExceptionInfo();
        if(exception.getCause() != null)
        {
            exInfo.cause = getExceptionInfo(exception.getCause(), domain);
        }

        if (!ArrayUtils.isEmptyArray(exception.getSuppressed()))
        {
            exInfo.suppressed = new ArrayList<>(exception.getSuppressed().length);

            for (int i = 0; i < exception.getSuppressed().length; i++)
            {
                exInfo.suppressed.add(getExceptionInfo(exception.getSuppressed()[i], domain));
            }
        }

        // Throwable.toString gives the class name, followed by ": " and the localized message when
        // there is one, so the reason always starts with the class name.
        String reason = exception.toString();

        exInfo.name = exception.getClass().getName();
        exInfo.reason = reason;
        exInfo.additionalSignature = getSignatureFromReason(reason);
        exInfo.domain = domain;
        exInfo.exceptionClassName = exception.getClass().getName();

        exInfo.frames = new ArrayList<>();

        StackTraceElement[] stack = exception.getStackTrace();

        try
        {
            // Fills the list in place; the catch path clears it first because a failed compress
            // may already have added entries.
            StackTraceCompressor.compress(stack, exInfo.frames);
        }
        catch (Exception ex)
        {
            Logger.logError(sLogTag, "CallStackHelper.removeRecursion() failed", ex);
            exInfo.frames.clear();
            FrameInfo lastFrameInfo = null;

            // Fallback merge of runs of identical adjacent frames. For example, traces A, A, A, B
            // become A with count 3 and B with count 1, and group stays 0.
            for (int i = 0; i < stack.length; i++)
            {
                FrameInfo fi = new FrameInfo();
                fi.trace = stack[i].toString();
                fi.count = 1;

                if (lastFrameInfo != null && lastFrameInfo.trace.equals(fi.trace))
                {
                    lastFrameInfo.count++;
                }
                else
                {
                    exInfo.frames.add(fi);
                    lastFrameInfo = fi;
                }
            }
        }

        return exInfo;
    }

    /**
     * Hashes one exception node, then its suppressed exceptions in list order, then its cause.
     * Changing this order or any input changes every signature produced. Only the trace text of
     * each frame is hashed, not count, so stacks that differ only in how often a collapsed frame
     * repeats give the same signature.
     */
    private void updateMessageDigest(MessageDigest md, ExceptionInfo exception) throws UnsupportedEncodingException
    {
        // Digits are stripped from the class name, so names such as com.a.Foo$1 and com.a.Foo$2
        // hash alike.
        md.update(exception.name.replaceAll("\\d", "").getBytes(StandardCharsets.UTF_8));

        if (!StringUtils.isNullOrEmpty(exception.additionalSignature))
        {
            md.update(exception.additionalSignature.getBytes(StandardCharsets.UTF_8));
        }

        // The skip count indexes compressed frame entries, not raw stack elements. It is applied
        // again to every nested cause and suppressed node. A skip at or above framesCount hashes
        // no frames for that node.
        int startIndex = 0;
        int framesCount = exception.frames.size();

        // The skip count is honoured only when the rules map exists. Options built from a bare
        // domain therefore hash from frame 0.
        if (exceptionLoggingOptions != null &&
            exceptionLoggingOptions.Rules.getRules() != null)
        {
             startIndex = exceptionLoggingOptions.Rules.getSkipFrames();
        }

        for (int i = startIndex; i < framesCount; i++)
        {
            String trace = exception.frames.get(i).trace;

            // Skip a trailing "dalvik.system.NativeStart.main(Native Method)" frame
            if (i == framesCount - 1
                    && framesCount > 1
                    && "dalvik.system.NativeStart.main(Native Method)".equalsIgnoreCase(trace))
            {
                continue;
            }

            md.update(trace.getBytes(StandardCharsets.UTF_8));
        }

        if (exception.suppressed != null)
        {
            for (ExceptionInfo exceptionInfo : exception.suppressed)
            {
                updateMessageDigest(md, exceptionInfo);
            }
        }

        if (exception.cause != null)
        {
            updateMessageDigest(md, exception.cause);
        }
    }

    @VisibleForTesting
    public static String normalizeReason(String regexSource)
    {
       return regexSource
                // Detect any GUID
               .replaceAll("(?i)[a-f0-9]{8}-?[a-f0-9]{4}-?[a-f0-9]{4}-?[a-f0-9]{4}-?[a-f0-9]{12}", "")
               // Detect any 0x123123adfa213
               .replaceAll("(?i)0x[0-9a-f]+", "")
               // Detect any occurrence of @234asdfad13542
               .replaceAll("(?i)@[0-9a-f]+", "")
               // Detect any numbers
               .replaceAll("-?[0-9]+", "")
               // Strip "$override" markers
               .replaceAll("\\$override", "")
               // to exclude UidRecord{123123} from reason
               .replaceAll("(?<=UidRecord\\{).+?(?=\\})", "");
    }

    /**
     * Hashes the "handled" marker (when set), the non-empty domain and then the whole exception
     * tree. The 20 SHA-1 bytes become 40 lowercase hex characters, because %02x prints a negative
     * byte as its unsigned value, for example -1 as "ff". It returns null if SHA-1 or an encoding
     * is unavailable.
     */
    private String getCrashSignature(ExceptionInfo exception)
    {
        String crashSignature;

        MessageDigest md = null;
        try
        {
            md = MessageDigest.getInstance("SHA-1");

            if (handled)
            {
                md.update("handled".getBytes(StandardCharsets.UTF_8));
            }

            if (!StringUtils.isNullOrEmpty(exception.domain))
            {
                md.update(exception.domain.getBytes(StandardCharsets.UTF_8));
            }

            updateMessageDigest(md, exception);

            byte[] dig = md.digest();

            crashSignature = String.format(
                    "%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x",
                    dig[0], dig[1], dig[2], dig[3], dig[4],
                    dig[5], dig[6], dig[7], dig[8], dig[9],
                    dig[10], dig[11], dig[12], dig[13], dig[14],
                    dig[15], dig[16], dig[17], dig[18], dig[19]);
        }
        catch (NoSuchAlgorithmException e)
        {
            crashSignature = null;
        }
        catch (UnsupportedEncodingException e)
        {
            crashSignature = null;
        }

        return crashSignature;
    }

    /**
     * Wraps the domain in fresh options before initializeMainPart, since the hash reads
     * this.exceptionLoggingOptions. This constructor leaves uuid and timestamp unset; only the
     * create factories assign them.
     */
    public CrashInfo(Thread exceptionThread,
                     ExceptionInfo exception,
                     boolean handled,
                     @Nullable String exceptionDomain)
    {
        this.handled = handled;

        ExceptionLoggingOptions exceptionLoggingOptions = new ExceptionLoggingOptions();
        exceptionLoggingOptions.setExceptionDomain(exceptionDomain);
        this.exceptionLoggingOptions = exceptionLoggingOptions;

        if(exception != null)
        {
            initializeMainPart(exception);
        }

        if(exceptionThread != null)
        {
            fillThreadsInfo(exceptionThread);
        }
    }

    /**
     * The options may be null, in which case the exception gets no domain and no frames are
     * skipped in the hash. They are stored before initializeMainPart runs for the same reason as
     * above.
     */
    public CrashInfo(Thread exceptionThread,
                     Throwable exception,
                     boolean handled,
                     @Nullable ExceptionLoggingOptions exceptionLoggingOptions)
    {
        this.handled = handled;
        this.exceptionLoggingOptions = exceptionLoggingOptions;

        if(exception != null)
        {
            String exceptionDomain = exceptionLoggingOptions != null
                    ? exceptionLoggingOptions.getExceptionDomain()
                    : null;
            initializeMainPart(getExceptionInfo(exception, exceptionDomain));
        }

        if(exceptionThread != null)
        {
            fillThreadsInfo(exceptionThread);
        }
    }

    private void initializeMainPart(ExceptionInfo exception)
    {
        this.obfuscated = LayoutProbe.isTrimmedBuild();
        this.exception = exception;
        this.signatures = new ArrayList<>();
        this.signatures.add(getCrashSignature(this.exception));
    }

    /**
     * Replaces threads with a fresh snapshot of every thread's stack. Only the entry whose Thread
     * is the very same object as exceptionThread gets crashed=true. The others keep crashed null
     * and are written to JSON without a "crashed" key, because putOpt skips null values.
     */
    private void fillThreadsInfo(Thread exceptionThread)
    {
        threads = new ArrayList<>();

        // For SDK versions >= 24 the main thread may be missing from the collection
        // returned by Thread.getAllStackTraces(), so add it manually in that case.
        Thread mainThread = Looper.getMainLooper().getThread();
        // Copied into an ArrayList so that the main thread's entry can be appended below.
        List<Map.Entry<Thread, StackTraceElement[]>> allStackTraces
                = new ArrayList<>(Thread.getAllStackTraces().entrySet());

        if (Build.VERSION.SDK_INT >= 24 && !containsEntryForThread(allStackTraces, mainThread))
        {
            allStackTraces.add(new AbstractMap.SimpleEntry<>(mainThread, mainThread.getStackTrace()));
        }

        for (Map.Entry<Thread, StackTraceElement[]> pair : allStackTraces)
        {
            ThreadInfo ti = new ThreadInfo();

            ti.name = pair.getKey().getName();

            if (pair.getKey() == exceptionThread)
            {
                ti.crashed = true;
            }

            ti.frames = new ArrayList<>();

            try
            {
                StackTraceCompressor.compress(pair.getValue(), ti.frames);
            }
            catch (Exception ex)
            {
                Logger.logError(sLogTag, "CallStackHelper.removeRecursion() failed", ex);
                ti.frames.clear();
                FrameInfo lastFrameInfo = null;

                for (StackTraceElement elem : pair.getValue())
                {
                    FrameInfo fi = new FrameInfo();
                    fi.trace = elem.toString();
                    fi.count = 1;

                    if (lastFrameInfo != null && lastFrameInfo.trace.equals(fi.trace))
                    {
                        lastFrameInfo.count++;
                    }
                    else
                    {
                        ti.frames.add(fi);

                        lastFrameInfo = fi;
                    }
                }
            }

            threads.add(ti);
        }
    }

    /**
     * Linear scan comparing Thread references by identity, matching how fillThreadsInfo flags the
     * crashed thread.
     */
    private static boolean containsEntryForThread(
            List<Map.Entry<Thread, StackTraceElement[]>> list,
            Thread threadToFind)
    {
        for (Map.Entry<Thread, StackTraceElement[]> entry : list)
        {
            if (entry.getKey() == threadToFind)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns null for null input, or when any key has the wrong type, since every getter throws
     * and the whole record is discarded. Missing keys keep the defaults: generation 0, false flags
     * and null references. Neither additionalSignature nor processAsHandled is read back.
     */
    public static CrashInfo fromJsonObject(JSONObject json)
    {
        if (json == null)
        {
            return null;
        }

        CrashInfo crashInfo;

        try
        {
            crashInfo = new CrashInfo();

            if (json.has("exception"))
            {
                crashInfo.exception = getExceptionInfo(json.getJSONObject("exception"));
            }

            if (json.has("threads"))
            {
                JSONArray jsonThreads = json.getJSONArray("threads");

                crashInfo.threads = new ArrayList<>(jsonThreads.length());

                for (int i = 0; i < jsonThreads.length(); ++i)
                {
                    JSONObject jsonThread = jsonThreads.getJSONObject(i);
                    ThreadInfo threadInfo = new ThreadInfo();

                    if (jsonThread.has("name"))
                    {
                        threadInfo.name = jsonThread.getString("name");
                    }

                    if (jsonThread.has("crashed"))
                    {
                        threadInfo.crashed = jsonThread.getBoolean("crashed");
                    }

                    if (jsonThread.has("frames"))
                    {
                        threadInfo.frames = getFrames(jsonThread.getJSONArray("frames"));
                    }

                    crashInfo.threads.add(threadInfo);
                }
            }

            if (json.has("signatures"))
            {
                JSONArray jsonSignatures = json.getJSONArray("signatures");

                crashInfo.signatures = new ArrayList<>(jsonSignatures.length());

                for (int i = 0; i < jsonSignatures.length(); ++i)
                {
                    String signature = jsonSignatures.getString(i);

                    crashInfo.signatures.add(signature);
                }
            }

            if (json.has("uuid"))
            {
                crashInfo.uuid = json.getString("uuid");
            }

            if (json.has("handled"))
            {
                crashInfo.handled = json.getBoolean("handled");
            }

            if (json.has("timestamp"))
            {
                crashInfo.timestamp = json.getLong("timestamp");
            }

            if (json.has("obfuscated"))
            {
                crashInfo.obfuscated = json.getBoolean(("obfuscated"));
            }

            if (json.has("ndkCrash"))
            {
                crashInfo.isNdkCrash = json.getBoolean("ndkCrash");
            }

            if (json.has("generation"))
            {
                crashInfo.generation = json.getLong("generation");
            }

            if (json.has("minidumpFile"))
            {
                crashInfo.minidumpFile = json.getString("minidumpFile");
            }

            if (json.has("javaThreadsFile"))
            {
                crashInfo.javaThreadsFile = json.getString("javaThreadsFile");
            }

            if (json.has("exceptionLoggingOptions"))
            {
                JSONObject exceptionLoggingOptionsJson = json.getJSONObject("exceptionLoggingOptions");
                crashInfo.exceptionLoggingOptions = getExceptionLoggingOptions(exceptionLoggingOptionsJson);
            }

            // Applied after the nested options, so the top-level "domain" overrides any
            // exceptionDomain from them, creating options if none were present.
            if (json.has("domain"))
            {
                if (crashInfo.exceptionLoggingOptions == null)
                {
                    crashInfo.exceptionLoggingOptions = new ExceptionLoggingOptions();
                }

                crashInfo.exceptionLoggingOptions.setExceptionDomain(
                        json.getString("domain"));
            }
        }
        catch (Exception ex)
        {
            Logger.logError(sLogTag, "Failed to parse json for: " + json, ex);

            crashInfo = null;
        }

        return crashInfo;
    }

    /**
     * Mirrors getExceptionInfoJson key for key, recursing into cause and each suppressed element.
     * Any key may be absent, leaving that field null.
     */
    private static ExceptionInfo getExceptionInfo(JSONObject jsonEi) throws JSONException
    {
        ExceptionInfo ei = new ExceptionInfo();

        if (jsonEi.has("name"))
        {
            ei.name = jsonEi.getString("name");
        }

        if (jsonEi.has("reason"))
        {
            ei.reason = jsonEi.getString("reason");
        }

        if (jsonEi.has("domain"))
        {
            ei.domain = jsonEi.getString("domain");
        }

        if (jsonEi.has("exceptionClassName"))
        {
            ei.exceptionClassName = jsonEi.getString("exceptionClassName");
        }

        if (jsonEi.has("frames"))
        {
            ei.frames = getFrames(jsonEi.getJSONArray("frames"));
        }

        if (jsonEi.has("cause"))
        {
            ei.cause = getExceptionInfo(jsonEi.getJSONObject("cause"));
        }

        if (jsonEi.has("suppressed"))
        {
            JSONArray jsonSuppressed = jsonEi.getJSONArray("suppressed");
            ei.suppressed = new ArrayList<>(jsonSuppressed.length());

            for (int i = 0; i < jsonSuppressed.length(); ++i)
            {
                JSONObject jsonException = jsonSuppressed.getJSONObject(i);
                ei.suppressed.add(getExceptionInfo(jsonException));
            }
        }

        return ei;
    }

    /**
     * Rebuilds options from the keys that getExceptionLoggingOptionsJson writes. Merging rules are
     * copied one entry at a time through setCustomOption. If JsonUtils.toMap returns null, the
     * rules are skipped and no error is raised.
     */
    private static ExceptionLoggingOptions getExceptionLoggingOptions(
            JSONObject json) throws JSONException
    {
        ExceptionLoggingOptions options = new ExceptionLoggingOptions();
        
        if (json.has("exceptionDomain"))
        {
            options.setExceptionDomain(json.getString("exceptionDomain"));
        }

        if (json.has("includeVideo"))
        {
            options.setIncludeVideo(json.getBoolean("includeVideo"));
        }

        if (json.has("labels"))
        {
            JSONArray jsonLabels = json.getJSONArray("labels");

            options.setLabels(JsonUtils.jsonArrayToStrings(jsonLabels));
        }

        Map<String, Object> map;

        if (json.has("mergingRules")
                && (map = JsonUtils.toMap(json.get("mergingRules"))) != null)
        {
            for (Map.Entry<String, Object> entry : map.entrySet())
            {
                options.Rules.setCustomOption(
                        entry.getKey(),
                        entry.getValue());
            }
        }

        return options;
    }

    /**
     * Each array element must be a JSON object, or the exception propagates and fromJsonObject
     * returns null. A missing count or group stays 0.
     */
    private static ArrayList<FrameInfo> getFrames(JSONArray jsonFrames) throws JSONException
    {
        ArrayList<FrameInfo> frames = new ArrayList<>(jsonFrames.length());

        for (int i = 0; i < jsonFrames.length(); ++i)
        {
            JSONObject jsonFrame = jsonFrames.getJSONObject(i);
            FrameInfo frameInfo = new FrameInfo();

            if (jsonFrame.has("trace"))
            {
                frameInfo.trace = jsonFrame.getString("trace");
            }

            if (jsonFrame.has("count"))
            {
                frameInfo.count = jsonFrame.getInt("count");
            }

            if (jsonFrame.has("group"))
            {
                frameInfo.group = jsonFrame.getInt("group");
            }

            frames.add(frameInfo);
        }

        return frames;
    }

    /**
     * Null name and reason are left out by putOpt, while domain and class name are written only
     * when non-empty. A non-null but empty frames list is still written as an empty array.
     * additionalSignature is never written.
     */
    private static JSONObject getExceptionInfoJson(ExceptionInfo ei) throws JSONException
    {
        JSONObject jsonEi = new JSONObject();

        jsonEi.putOpt("name", ei.name);
        jsonEi.putOpt("reason", ei.reason);

        if (!StringUtils.isNullOrEmpty(ei.domain))
        {
            jsonEi.putOpt("domain", ei.domain);
        }

        if (!StringUtils.isNullOrEmpty(ei.exceptionClassName))
        {
            jsonEi.putOpt("exceptionClassName", ei.exceptionClassName);
        }

        if (ei.frames != null)
        {
            jsonEi.put("frames", getFramesJson(ei.frames));
        }

        if (ei.cause != null)
        {
            jsonEi.put("cause", getExceptionInfoJson(ei.cause));
        }

        if (ei.suppressed != null)
        {
            JSONArray jsonSuppressed = new JSONArray();

            for (int i = 0; i < ei.suppressed.size(); ++i)
            {
                jsonSuppressed.put(getExceptionInfoJson(ei.suppressed.get(i)));
            }

            jsonEi.put("suppressed", jsonSuppressed);
        }

        return jsonEi;
    }

    /**
     * Merging rules are written only when both the Rules object and its map exist, so options
     * without rules round-trip without a "mergingRules" key.
     */
    private static JSONObject getExceptionLoggingOptionsJson(
            ExceptionLoggingOptions options) throws JSONException
    {
        JSONObject json = new JSONObject();

        if (!StringUtils.isNullOrEmpty(options.getExceptionDomain()))
        {
            json.putOpt("exceptionDomain", options.getExceptionDomain());
        }

        json.putOpt("includeVideo", options.getIncludeVideo());

        if (options.getLabels() != null)
        {
            json.put("labels", new JSONArray(options.getLabels()));
        }

        ExceptionLoggingOptions.MergingRules rules;
        HashMap<String, Object> mergingRules;
        if ((rules = options.Rules) != null
                && (mergingRules = rules.getRules()) != null)
        {
            json.put("mergingRules", JsonUtils.mapToJsonObject(mergingRules));
        }

        return json;
    }

    /**
     * count and group are always written, even when 0, while a null trace is omitted by putOpt.
     */
    private static JSONArray getFramesJson(List<FrameInfo> framesInfo) throws JSONException
    {
        final JSONArray jsonFrames = new JSONArray();

        for (int i = 0; i < framesInfo.size(); ++i)
        {
            FrameInfo frameInfo = framesInfo.get(i);
            JSONObject jsonFrame = new JSONObject();

            jsonFrame.putOpt("trace", frameInfo.trace);
            jsonFrame.put("count", frameInfo.count);
            jsonFrame.put("group", frameInfo.group);

            jsonFrames.put(jsonFrame);
        }

        return jsonFrames;
    }

    /**
     * If any step throws, the error is logged and the object is returned with only the keys put so
     * far, rather than null. The domain is written both inside "exceptionLoggingOptions" and as
     * the top-level "domain" key that fromJsonObject applies last.
     */
    @Override
    public JSONObject toJsonObject()
    {
        JSONObject json = new JSONObject();

        try
        {
            ExceptionInfo exception = this.exception;

            if (exception != null)
            {
                json.put("exception", getExceptionInfoJson(exception));
            }

            if (this.threads != null)
            {
                JSONArray jsonThreads = new JSONArray();

                for (int i = 0; i < this.threads.size(); ++i)
                {
                    ThreadInfo threadInfo = this.threads.get(i);

                    JSONObject jsonThread = new JSONObject();

                    jsonThread.putOpt("name", threadInfo.name);
                    jsonThread.putOpt("crashed", threadInfo.crashed);

                    ArrayList<FrameInfo> frames = threadInfo.frames;

                    if (frames != null)
                    {
                        jsonThread.put("frames", getFramesJson(frames));
                    }

                    jsonThreads.put(jsonThread);
                }

                json.put("threads", jsonThreads);
            }

            if (signatures != null)
            {
                json.put("signatures", new JSONArray(signatures));
            }

            json.putOpt("uuid", this.uuid);

            json.put("handled", this.handled);

            json.put("timestamp", this.timestamp);

            json.put("obfuscated", this.obfuscated);

            json.put("ndkCrash", this.isNdkCrash);

            json.put("generation", this.generation);

            if (!StringUtils.isNullOrEmpty(minidumpFile))
            {
                json.put("minidumpFile", minidumpFile);
            }

            if (!StringUtils.isNullOrEmpty(javaThreadsFile))
            {
                json.put("javaThreadsFile", javaThreadsFile);
            }

            ExceptionLoggingOptions options = exceptionLoggingOptions;

            if (options != null)
            {
                json.put("exceptionLoggingOptions",
                        getExceptionLoggingOptionsJson(options));
                
                if(!StringUtils.isNullOrEmpty(exceptionLoggingOptions.getExceptionDomain()))
                {
                    json.put("domain", exceptionLoggingOptions.getExceptionDomain());
                }
            }
        }
        catch (Exception ex)
        {
            Logger.logError(sLogTag, "Failed to convert to json.", ex);
        }

        return json;
    }

    /**
     * Lists only the exception, threads, uuid and timestamp; the signature and flags are left out.
     */
    @Override
    @NonNull
    public String toString()
    {
        return "CrashInfo{" +
                "exception=" + exception +
                ", threads=" + threads +
                ", uuid='" + uuid + '\'' +
                ", timestamp=" + timestamp +
                '}';
    }

    /**
     * One stack entry: trace is the StackTraceElement text, and count is how many consecutive
     * identical entries were merged into it, 1 for a single frame in the fallback path. group is 0
     * in the fallback path and is otherwise carried through JSON unchanged.
     */
    public static class FrameInfo implements Serializable
    {
        public String       trace;
        public int          count;
        public int          group;

        @Override
        @NonNull
        public String toString()
        {
            return "FrameInfo{" +
                    "trace='" + trace + '\'' +
                    ", count=" + count +
                    ", group=" + group +
                    '}';
        }
    }

    /**
     * One thread's name and compressed stack as captured by fillThreadsInfo or read from JSON.
     */
    public static class ThreadInfo implements Serializable
    {
        public String               name;
        public Boolean              crashed; // use boolean obj to determine whether initialized
        public ArrayList<FrameInfo> frames;

        @Override
        @NonNull
        public String toString()
        {
            return "ThreadInfo{" +
                    "name='" + name + '\'' +
                    ", crashed=" + crashed +
                    ", frames=" + frames +
                    '}';
        }
    }

    /**
     * A node in the exception tree: cause and suppressed hold child nodes that are hashed and
     * serialized recursively. additionalSignature affects only the hash and is not stored in JSON.
     */
    public static class ExceptionInfo implements Serializable
    {
        public String                       name;
        public String                       reason;
        public ArrayList<FrameInfo>         frames;
        public ExceptionInfo                cause;
        public ArrayList<ExceptionInfo>     suppressed;
        public String                       additionalSignature;
        @Nullable
        public String                       domain;
        @Nullable
        public String                       exceptionClassName;

        @Override
        @NonNull
        public String toString()
        {
            return "ExceptionInfo{" +
                    "name='" + name + '\'' +
                    ", domain='" + domain + '\'' +
                    ", reason='" + reason + '\'' +
                    ", className='" + exceptionClassName + '\'' +
                    ", frames=" + frames +
                    ", cause=" + cause +
                    '}';
        }
    }
}
