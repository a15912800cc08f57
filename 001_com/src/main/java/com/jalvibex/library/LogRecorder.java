/*
 * Writes log events through the shared async writer and sends them as "logs" files.
 */
package com.jalvibex.library;

import com.jalvibex.library.contracts.common.Function;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.serverapi.data.event.Event;

import java.util.List;

public class LogRecorder extends AsyncEventWriter {

  private static final String TAG = "r1";

  public LogRecorder(Function<String> sessionIdFunction){
    super(TAG, sessionIdFunction);
  }

  public void sendLogEvents(List<String> logs, long toTimeStamp, String path, String sessionId){
    // Passes the label "logs" and 1 to the shared writer along with the paths.
    this.writeEventFileSimple(logs, toTimeStamp, path, "logs", 1, sessionId);
  }

  /**
   * Used by logMessageWithLevel when the level is null.
   */
  public JalvibexLogLevel getDefaultLevel(){
    return JalvibexLogLevel.Info;
  }

  @Override
  protected boolean isAfterTimestamp(Event event) {
    return true;//all logs are written
  }
}
