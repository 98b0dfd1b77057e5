// Stand-in for pjsua2's LogEntry (native pjsip binding): one log line and its level (1 error, 2 warning, 3 info, 4+ detail).
package org.pjsip.pjsua2;

public class LogEntry {
  private final int level;
  private final String msg;

  LogEntry(int level, String msg) {
    this.level = level;
    this.msg = msg;
  }

  public int getLevel() {
    return level;
  }

  public String getMsg() {
    return msg;
  }
}
