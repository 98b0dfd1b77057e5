// Stand-in for pjsua2's LogWriter (native pjsip binding): subclassed by the app to receive the stack's log lines.
package org.pjsip.pjsua2;

public class LogWriter {
  public void write(LogEntry entry) {
  }

  public void delete() {
  }
}
