package com.bravilin.qx.web;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the native session held: who is signed in on this device, where the core keeps its files,
 * and the user's key pair. AndroidQxPlatform fills it in; Session.instance() views it.
 */
public final class SessionImpl {
  public static final SessionImpl INSTANCE = new SessionImpl();
  static final long HANDLE = Handles.add(INSTANCE);

  public String qliqId;
  public String email;
  public String displayName;
  public String password;
  public String deviceName;
  public String dataDirPath;
  public String temporaryDirPath;
  public String publicKey;
  public String privateKey;
  public String keyPassword;

  /** Run by notifySessionStarted, in the order they were added. */
  final List<Runnable> sessionStartedListeners = new CopyOnWriteArrayList<>();

  private SessionImpl() {
  }

  /** The password as the web services take it: Base64 without line breaks. */
  String passwordWeb() {
    return Base64.encodeToString(password.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
  }

  void notifySessionStarted() {
    for (Runnable listener : sessionStartedListeners) listener.run();
  }
}
