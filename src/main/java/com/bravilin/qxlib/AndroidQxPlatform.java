package com.bravilin.qxlib;

import android.content.Context;
import android.content.res.AssetManager;

import com.bravilin.qx.web.JavaAndroidWebClient;

public class AndroidQxPlatform {
	static {
    // These load before qxlib, which comes last, so any of them it links against is already in the
    // process. Older Android linkers do not search the app's library directory by themselves.
    System.loadLibrary("c++_shared");
    System.loadLibrary("crypto");
    System.loadLibrary("sqlcipher");
	  System.loadLibrary("qxlib");
	}
	/**
	 * Every method below is native and bound from the libraries above. A failed load throws during
	 * class initialization, before any call.
	 */
	public native void init();
  public native boolean setKeyPair(String keyId, String publicKey, String privateKey);
  public native void setWebClient(JavaAndroidWebClient web);
  public native void setMyUser(String user, String pw, String pwSalt, String server);
  public native void setDeviceName(String name);
  public native void setDataDirPath(String path);
  public native void setTemporaryDirPath(String path);
  public native void setUseLogCatOnly(boolean useLogCatOnly);
  public native void setApplicationContext(Context context);
  public native boolean openDatabase(String name, String key);
  public native boolean isDatabaseOpen();
  public native String getDatabasePath();
  public native String getDatabaseKey();
  public native void closeDatabase();
  public native boolean openLogDatabase(AssetManager assetManager);
  public native void closeLogDatabase();
  public native boolean testCppExceptions();
}
