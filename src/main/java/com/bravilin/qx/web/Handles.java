package com.bravilin.qx.web;

import java.util.HashMap;
import java.util.Map;

/**
 * The addresses the proxies keep in swigCPtr: each names a Java object that holds what the native
 * object held. 0 is never handed out, so it still means "no object".
 */
final class Handles {
  private static final Map<Long, Object> objects = new HashMap<>();
  private static long last;

  static synchronized long add(Object object) {
    objects.put(++last, object);
    return last;
  }

  static synchronized Object get(long handle) {
    return objects.get(handle);
  }

  /** What a proxy's delete frees. */
  static synchronized void remove(long handle) {
    objects.remove(handle);
  }
}
