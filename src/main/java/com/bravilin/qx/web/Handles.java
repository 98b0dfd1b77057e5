package com.bravilin.qx.web;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The addresses the proxies keep in swigCPtr: each names a Java object that holds what the native
 * object held. 0 is never handed out, so it still means "no object". A view that a native object
 * hands out of itself (a vector's element, an upload's media file) is added under that object and
 * goes when it goes.
 */
final class Handles {
  private static final Map<Long, Object> objects = new HashMap<>();
  private static final Map<Long, List<Long>> views = new HashMap<>();
  private static long last;

  static synchronized long add(Object object) {
    objects.put(++last, object);
    return last;
  }

  static synchronized long add(Object object, long owner) {
    long handle = add(object);
    views.computeIfAbsent(owner, k -> new ArrayList<>()).add(handle);
    return handle;
  }

  static synchronized Object get(long handle) {
    return objects.get(handle);
  }

  /** What a proxy's delete frees. */
  static synchronized void remove(long handle) {
    objects.remove(handle);
    List<Long> owned = views.remove(handle);
    if (owned != null) for (long view : owned) remove(view);
  }
}
