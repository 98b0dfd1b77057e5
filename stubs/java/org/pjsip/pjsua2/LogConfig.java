// Stand-in for pjsua2's LogConfig (native pjsip binding): which log lines reach the LogWriter, and how they end.
package org.pjsip.pjsua2;

public class LogConfig {
  long level = 5;
  long consoleLevel = 4;
  LogWriter writer;
  long decor = pj_log_decoration.PJ_LOG_HAS_NEWLINE.swigValue();

  public void setLevel(long value) {
    level = value;
  }

  /** There is no console here: the level is kept, and only the writer gets lines. */
  public void setConsoleLevel(long value) {
    consoleLevel = value;
  }

  public void setWriter(LogWriter value) {
    writer = value;
  }

  public long getDecor() {
    return decor;
  }

  public void setDecor(long value) {
    decor = value;
  }
}
