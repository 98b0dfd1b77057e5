/*
 * Wraps a native web client that Java can hold and pass to services but cannot create or destroy,
 * plus two enumerations: server kinds and HTTP methods. Its only constructor is protected and
 * takes an existing native address. delete refuses to free an owned object, because the native
 * destructor is not public.
 */
package com.bravilin.qx.web;

public class WebClient {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected WebClient(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(WebClient obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * On an owned client, the flag is cleared before the exception is thrown and the address is
   * kept; a second call then finds the client unowned and just zeroes the address.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        throw new UnsupportedOperationException("C++ destructor does not have public access");
      }
      swigCPtr = 0;
    }
  }


  /**
   * Values are numbered in declaration order by the name-only constructor, starting from
   * swigNext's default 0, so RegularServer is 0 and FileServer is 1.
   */
  public final static class ServerType {
    public final static ServerType RegularServer = new ServerType("RegularServer");
    public final static ServerType FileServer = new ServerType("FileServer");

    public final int swigValue() {
      return swigValue;
    }

    public String toString() {
      return swigName;
    }

    /**
     * The fast path works because each value equals its array position here: 1 returns FileServer
     * directly, while 2 fails both checks and throws IllegalArgumentException.
     */
    public static ServerType swigToEnum(int swigValue) {
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (int i = 0; i < swigValues.length; i++)
        if (swigValues[i].swigValue == swigValue)
          return swigValues[i];
      throw new IllegalArgumentException("No enum " + ServerType.class + " with value " + swigValue);
    }

    private ServerType(String swigName) {
      this.swigName = swigName;
      this.swigValue = swigNext++;
    }

    private ServerType(String swigName, int swigValue) {
      this.swigName = swigName;
      this.swigValue = swigValue;
      swigNext = swigValue+1;
    }

    private ServerType(String swigName, ServerType swigEnum) {
      this.swigName = swigName;
      this.swigValue = swigEnum.swigValue;
      swigNext = this.swigValue+1;
    }

    private static ServerType[] swigValues = { RegularServer, FileServer };
    /**
     * This initialiser runs after the constants are built and resets the counter to 0; their
     * values were already assigned, counting up from the field's default 0.
     */
    private static int swigNext = 0;
    private final int swigValue;
    private final String swigName;
  }


  /**
   * Numbered the same way, matching their positions in swigValues: Get 0, Put 1, Post 2, Delete 3.
   */
  public final static class HttpMethod {
    public final static HttpMethod Get = new HttpMethod("Get");
    public final static HttpMethod Put = new HttpMethod("Put");
    public final static HttpMethod Post = new HttpMethod("Post");
    public final static HttpMethod Delete = new HttpMethod("Delete");

    public final int swigValue() {
      return swigValue;
    }

    public String toString() {
      return swigName;
    }

    public static HttpMethod swigToEnum(int swigValue) {
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (int i = 0; i < swigValues.length; i++)
        if (swigValues[i].swigValue == swigValue)
          return swigValues[i];
      throw new IllegalArgumentException("No enum " + HttpMethod.class + " with value " + swigValue);
    }

    private HttpMethod(String swigName) {
      this.swigName = swigName;
      this.swigValue = swigNext++;
    }

    private HttpMethod(String swigName, int swigValue) {
      this.swigName = swigName;
      this.swigValue = swigValue;
      swigNext = swigValue+1;
    }

    private HttpMethod(String swigName, HttpMethod swigEnum) {
      this.swigName = swigName;
      this.swigValue = swigEnum.swigValue;
      swigNext = this.swigValue+1;
    }

    private static HttpMethod[] swigValues = { Get, Put, Post, Delete };
    private static int swigNext = 0;
    private final int swigValue;
    private final String swigName;
  }

}
