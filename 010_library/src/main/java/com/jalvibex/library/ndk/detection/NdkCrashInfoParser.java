/*
 * Reads crash_info.dat from one crash generation directory and turns it into an NdkCrashInfo. The
 * file is line-based text: each line is a one-character tag, a '|', then pipe-separated fields. S
 * carries the signal number, code and fault address; H carries the fine and coarse hashes; T
 * carries the crashing thread id; F lines are stack frames kept in file order. Unknown or
 * malformed lines are skipped and unparsable numbers become unknown or zero. The result is null
 * only when the file cannot be read or has no well-formed H line. getSignalInfo then exposes only
 * the signal fields that were actually parsed.
 */
package com.jalvibex.library.ndk.detection;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.shared.logging.JalvibexLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class NdkCrashInfoParser {

    private static final String TAG = "NdkCrashInfoParser";

    static final String CRASH_INFO_FILENAME = "crash_info.dat";

    private NdkCrashInfoParser() {
    }

    @Nullable
    static NdkCrashInfo parse(@NonNull File generationDir) {
        File file = new File(generationDir, CRASH_INFO_FILENAME);

        // Each has-flag separates a parsed value of 0 from a value that was absent, since both
        // leave the int at 0.
        int signalNumber = 0;
        boolean hasSignalNumber = false;
        int signalCode = 0;
        boolean hasSignalCode = false;
        String faultAddress = null;
        int crashingTid = 0;
        List<NdkStackFrame> frames = null;
        String fineAppHash = null;
        String coarseAppHash = null;

        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty()) {
                    continue;
                }
                // Tolerate truncated lines: require at least "X|" prefix.
                if (line.length() < 2) {
                    continue;
                }
                char tag = line.charAt(0);
                // A line like "S5" has no '|' after the tag and is ignored entirely.
                if (line.charAt(1) != '|') {
                    continue;
                }
                String rest = line.substring(2);
                // S, H and T lines overwrite earlier values of the same tag, while F lines
                // accumulate. Within S, a later unparsable number keeps the earlier value, because
                // the has-flags are only ever set to true.
                switch (tag) {
                    case 'S': {
                        // sig|code|fault; missing or unparsable fragments are treated as unknown.
                        String[] parts = rest.split("\\|", 3);
                        if (parts.length < 3) {
                            // Only a warning is logged; whatever fragments are present are still
                            // used.
                            JalvibexLogger.w(TAG, "Truncated S line: " + line);
                        }
                        if (parts.length >= 1) {
                            // parseIntOrNull trims, so " 11 " parses as 11.
                            Integer parsed = parseIntOrNull(parts[0]);
                            if (parsed != null) {
                                signalNumber = parsed;
                                hasSignalNumber = true;
                            }
                        }
                        if (parts.length >= 2) {
                            Integer parsed = parseIntOrNull(parts[1]);
                            if (parsed != null) {
                                signalCode = parsed;
                                hasSignalCode = true;
                            }
                        }
                        if (parts.length >= 3) {
                            String faultField = parts[2].trim();
                            if (!faultField.isEmpty()) {
                                faultAddress = faultField;
                            }
                        }
                        break;
                    }
                    case 'H': {
                        // An H line with no pipe is ignored. With limit 2, the coarse hash keeps
                        // any further pipes, and "|" yields two empty but non-null hashes that
                        // pass the check after the loop.
                        String[] parts = rest.split("\\|", 2);
                        if (parts.length >= 2) {
                            fineAppHash = parts[0];
                            coarseAppHash = parts[1];
                        }
                        break;
                    }
                    case 'T': {
                        // An unparsable thread id becomes 0, which cannot be told apart from a
                        // missing T line.
                        crashingTid = parseIntSafe(rest);
                        break;
                    }
                    case 'F': {
                        // module|rel_pc|symbol; the symbol is optional.
                        String[] parts = rest.split("\\|", 3);
                        // A frame line with only a module and no address is dropped.
                        if (parts.length >= 2) {
                            if (frames == null) {
                                frames = new ArrayList<>();
                            }
                            String symbol = parts.length > 2 ? parts[2] : "";
                            frames.add(new NdkStackFrame(parts[0], parts[1], symbol));
                        }
                        break;
                    }
                    default:
                        // Unknown tag — ignore
                        break;
                }
            }
        } catch (IOException e) {
            // This includes a missing file (FileNotFoundException). It returns null without
            // logging.
            return null;
        }

        // Both hashes are required, so a file without a valid H line is rejected even if it has
        // signal or frame data.
        if (fineAppHash == null || coarseAppHash == null) {
            return null;
        }

        if (frames == null) {
            // Collections.emptyList is immutable, so callers must not add frames to it.
            frames = Collections.emptyList();
        }

        return new NdkCrashInfo(signalNumber, hasSignalNumber,
                signalCode, hasSignalCode,
                faultAddress, crashingTid, frames,
                fineAppHash, coarseAppHash);
    }

    /**
     * Used for the thread id, where 0 stands in for any unparsable value.
     */
    private static int parseIntSafe(@NonNull String value) {
        Integer parsed = parseIntOrNull(value);
        return parsed != null ? parsed : 0;
    }

    @Nullable
    private static Integer parseIntOrNull(@Nullable String value) {
        if (value == null) {
            return null;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The three strings are taken straight from the file's F line without further validation.
     */
    static final class NdkStackFrame {
        @NonNull
        final String moduleName;
        @NonNull
        final String relativeAddress;
        @NonNull
        final String symbolName;

        NdkStackFrame(@NonNull String moduleName,
                      @NonNull String relativeAddress,
                      @NonNull String symbolName) {
            this.moduleName = moduleName;
            this.relativeAddress = relativeAddress;
            this.symbolName = symbolName;
        }
    }

    /**
     * Built only by parse, which guarantees non-null signatures and a non-null frame list.
     */
    static final class NdkCrashInfo {
        final int signalNumber;
        final boolean hasSignalNumber;
        final int signalCode;
        final boolean hasSignalCode;
        @Nullable
        final String faultAddress;
        final int crashingTid;
        @NonNull
        final List<NdkStackFrame> frames;
        @NonNull
        final String fineSignature;
        @NonNull
        final String coarseSignature;

        NdkCrashInfo(int signalNumber,
                     boolean hasSignalNumber,
                     int signalCode,
                     boolean hasSignalCode,
                     @Nullable String faultAddress,
                     int crashingTid,
                     @NonNull List<NdkStackFrame> frames,
                     @NonNull String fineSignature,
                     @NonNull String coarseSignature) {
            this.signalNumber = signalNumber;
            this.hasSignalNumber = hasSignalNumber;
            this.signalCode = signalCode;
            this.hasSignalCode = hasSignalCode;
            this.faultAddress = faultAddress;
            this.crashingTid = crashingTid;
            this.frames = frames;
            this.fineSignature = fineSignature;
            this.coarseSignature = coarseSignature;
        }

        @NonNull
        Map<String, Serializable> getSignalInfo() {
            // There are at most three entries, so a capacity of 4 holds them all.
            Map<String, Serializable> data = new HashMap<>(4);
            if (faultAddress != null) {
                data.put("addr", faultAddress);
            }
            if (hasSignalCode) {
                data.put("code", signalCode);
            }
            if (hasSignalNumber) {
                data.put("number", signalNumber);
            }
            return data;
        }
    }
}
