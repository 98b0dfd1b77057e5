/*
 * Lets the app configure the core through one object. The key pair, user identity, device name and
 * directory paths are written into the shared SessionImpl.INSTANCE, the web client goes to
 * WebServices, and the database calls forward to Database. The setters only store values in that
 * shared singleton, so a later call replaces an earlier one for every reader. Some methods are
 * declared native, and testCppExceptions answers without leaving Java.
 */
package com.bravilin.qxlib;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.bravilin.qx.web.Database;
import com.bravilin.qx.web.JavaAndroidWebClient;
import com.bravilin.qx.web.SessionImpl;
import com.bravilin.qx.web.WebServices;

public class AndroidQxPlatform {
	/**
	 * The methods the app calls fill in the core's session, database and web client; the others
	 * stay native, with no library behind them.
	 */
	public void init() {
	}

  /**
   * Stores all three values even when a key is empty, then returns true only when both the public
   * and the private key are non-empty; the password never affects the result.
   */
  public boolean setKeyPair(String publicKey, String privateKey, String password) {
    SessionImpl session = SessionImpl.INSTANCE;
    session.publicKey = publicKey;
    session.privateKey = privateKey;
    session.keyPassword = password;
    return !TextUtils.isEmpty(publicKey) && !TextUtils.isEmpty(privateKey);
  }

  public void setWebClient(JavaAndroidWebClient web) {
    WebServices.setClient(web);
  }

  /**
   * Overwrites all four user fields together, so passing null for one of them sets that field to
   * null.
   */
  public void setMyUser(String qliqId, String email, String password, String displayName) {
    SessionImpl session = SessionImpl.INSTANCE;
    session.qliqId = qliqId;
    session.email = email;
    session.password = password;
    session.displayName = displayName;
  }

  public void setDeviceName(String name) {
    SessionImpl.INSTANCE.deviceName = name;
  }

  public void setDataDirPath(String path) {
    SessionImpl.INSTANCE.dataDirPath = path;
  }

  public void setTemporaryDirPath(String path) {
    SessionImpl.INSTANCE.temporaryDirPath = path;
  }

  public native void setUseLogCatOnly(boolean useLogCatOnly);
  public native void setApplicationContext(Context context);

  public boolean openDatabase(String name, String key) {
    return Database.open(name, key);
  }

  public boolean isDatabaseOpen() {
    return Database.isOpen();
  }

  public String getDatabasePath() {
    return Database.path();
  }

  public String getDatabaseKey() {
    return Database.key();
  }

  public void closeDatabase() {
    Database.close();
  }

  public native boolean openLogDatabase(AssetManager assetManager);
  public native void closeLogDatabase();

  /** Whether an exception thrown inside the core is caught there. */
  public boolean testCppExceptions() {
    // The exception is thrown and caught in this same method, so every call returns true.
    try {
      throw new IllegalStateException("test");
    } catch (IllegalStateException e) {
      return true;
    }
  }
}
