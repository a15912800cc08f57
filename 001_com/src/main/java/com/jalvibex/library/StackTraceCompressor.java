/*
 * Shortens a stack trace into CrashInfo.FrameInfo entries with repeat counts. A frame that repeats
 * immediately raises the count of the last entry. A run of frames that repeats an earlier run is
 * matched frame by frame and, once it matches fully, raises the counts of the entries already in
 * callstack instead of appending them again. compress swallows OutOfMemoryError, leaving callstack
 * holding whatever had been added so far.
 */
package com.jalvibex.library;

import com.jalvibex.library.data.CrashInfo;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class StackTraceCompressor
{
    public static void compress(StackTraceElement[] exception, ArrayList callstack) {
        try {
            collapseFrames(exception, callstack);
        } catch (OutOfMemoryError oom) {
        }
    }

    private static void collapseFrames(StackTraceElement[] trace, ArrayList callstack) {
        HashMap framesTilCursor = new HashMap();
        ArrayList expectedIndexes = new ArrayList();
        int expectedIndexCursor = 0;
        int framesTillExpectationStart = 0;
        int groupIndex = 1;

        for (int index = 0; index < trace.length; index++) {
            StackTraceElement frame = trace[index];
            // A null frame is keyed by a null message.
            String traceMsg = frame == null ? null : frame.toString();
            boolean addedToCallstack = false;

            if (!expectedIndexes.isEmpty()) {
                int startIndex = findMatchingIndex(expectedIndexes, traceMsg, expectedIndexCursor, trace);
                if (!expectedIndexes.isEmpty()) {
                    for (int collapseIndex = 0; collapseIndex < expectedIndexes.size(); collapseIndex++) {
                        // The match has reached the frame just before the point where the repeat
                        // began, so a complete earlier run has recurred. The last
                        // expectedIndexCursor + 1 entries of callstack are that run. For trace A B
                        // C B C D this bumps B and C to count 2 in group 1, and the result is A,
                        // B×2, C×2, D.
                        if (((Integer) expectedIndexes.get(collapseIndex)).intValue() + expectedIndexCursor == framesTillExpectationStart) {
                            int cursorIndex = callstack.size() - (expectedIndexCursor + 1);

                            boolean remove = true;
                            for (int j = callstack.size() - 1; j >= 0 && j >= cursorIndex; j--) {
                                CrashInfo.FrameInfo callstackFrame = (CrashInfo.FrameInfo)callstack.get(j);
                                String callstackMsg = callstackFrame.trace;

                                // The run's first frame keeps only its latest seen index and the
                                // other frames forget theirs, so later matching starts only from
                                // this run's latest occurrence.
                                if (j == cursorIndex) {
                                    keepLastIndex(callstackMsg, framesTilCursor);
                                } else {
                                    clearGroup(callstackMsg, framesTilCursor);
                                }

                                callstackFrame.count += 1;
                                // An entry takes a group only while its count stays at 2 or below.
                                // groupIndex advances only if no entry in the run went past 2, so
                                // a run seen a third time keeps its earlier group.
                                if (callstackFrame.count > 2) {
                                    remove = false;
                                } else {
                                    callstackFrame.group = groupIndex;
                                }
                            }

                            if (remove) {
                                groupIndex += 1;
                            }

                            expectedIndexes.clear();
                            addedToCallstack = true;
                            break;
                        }
                    }

                    // The trace ended in the middle of a match, so the held-back frames and the
                    // current frame are appended plainly and processing stops.
                    if (!addedToCallstack && index == trace.length - 1) {
                        int startIdx = ((Integer) expectedIndexes.get(0)).intValue();
                        for (int idx = startIdx; idx < startIdx + expectedIndexCursor; idx++) {
                            addFrame(trace[idx].toString(), callstack);
                        }

                        addFrame(traceMsg, callstack);

                        return;
                    }
                    expectedIndexCursor++;
                }
                else {
                    // The match failed, so the frames held back since it began are appended as
                    // they were, read from trace at the failed candidate's positions.
                    for (int idx = startIndex; idx < startIndex + expectedIndexCursor; idx++) {
                        addFrame(trace[idx].toString(), callstack);
                    }
                }
            }

            ArrayList seenIndexes = (ArrayList) framesTilCursor.get(traceMsg);
            if (seenIndexes == null) {
                seenIndexes = new ArrayList();
                framesTilCursor.put(traceMsg, seenIndexes);
            }
            if ( (!addedToCallstack) && (expectedIndexes.isEmpty())) {
                if (seenIndexes.isEmpty()) {
                    addFrame(traceMsg, callstack);
                } else {
                    // A frame seen at the previous index is a direct repeat and raises the last
                    // entry's count. A frame seen earlier may start a repeat of the run that
                    // followed it, so matching begins from every earlier position of it and the
                    // frame itself is held back.
                    int last = ((Integer) seenIndexes.get(seenIndexes.size() - 1)).intValue();
                    if (last == index - 1) {
                        ((CrashInfo.FrameInfo) callstack.get(callstack.size() - 1)).count += 1;
                    }
                    else {
                        expectedIndexes.addAll(seenIndexes);
                        expectedIndexCursor = 1;
                        framesTillExpectationStart = index - 1;
                    }
                }
            }
            // Frames folded into an existing run are not recorded as seen positions.
            if (!addedToCallstack) {
                seenIndexes.add(Integer.valueOf(index));
            }
        }
    }

    private static void addFrame(String text, ArrayList callstack) {
        CrashInfo.FrameInfo frame = new CrashInfo.FrameInfo();
        frame.trace = text;
        frame.count = 1;
        callstack.add(frame);
    }

    /**
     * Drops each candidate start whose frame at the given offset differs from the current message.
     * Returns -1 while any candidate survives, and otherwise the last candidate removed.
     */
    private static int findMatchingIndex(ArrayList indexes, String callstackMsg, int offset, StackTraceElement[] trace) {
        int matchedExpectedIndex = -1;
        int i = 0;
        while (i < indexes.size()) {
            String frameMsg = trace[((Integer) indexes.get(i)).intValue() + offset].toString();
            boolean equal = ObjectUtils.objectsEqual(callstackMsg, frameMsg);
            if (!equal) {
                if (indexes.size() == 1) {
                    matchedExpectedIndex = ((Integer) indexes.get(0)).intValue();
                }
                indexes.remove(i);
                continue;
            } else {
                i++;
            }
        }

        return matchedExpectedIndex;
    }

    private static void keepLastIndex(String framesKey, HashMap framesTilCursor) {
        ArrayList list = (ArrayList) framesTilCursor.get(framesKey);
        if (!ArrayUtils.isEmptyList(list)) {
            Integer last = (Integer) list.get(list.size() - 1);
            list.clear();
            list.add(last);
        }
    }

    private static void clearGroup(String framesKey, HashMap framesTilCursor) {
        ArrayList list = (ArrayList) framesTilCursor.get(framesKey);
        if (list != null) {
            list.clear();
        }
    }

}
