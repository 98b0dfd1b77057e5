// Stand-in for pjsua2's EpConfig (native pjsip binding): the endpoint's log and user agent settings.
package org.pjsip.pjsua2;

public class EpConfig {
  private final LogConfig logConfig = new LogConfig();
  private final UaConfig uaConfig = new UaConfig();

  public LogConfig getLogConfig() {
    return logConfig;
  }

  public UaConfig getUaConfig() {
    return uaConfig;
  }
}
