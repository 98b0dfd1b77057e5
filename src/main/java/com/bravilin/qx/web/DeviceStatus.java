/*
 * Holds a device's lock state, wipe state, battery-save flag and log configuration behind an owned
 * handle, forwarding each get and set to qxwebJNI. The two nested constant classes translate
 * between named constants and the ints that cross qxwebJNI: setters send swigValue(), and getters
 * map the returned int back through swigToEnum. The log configuration travels as another handle,
 * and its getter returns a wrapper not marked as owner.
 */
package com.bravilin.qx.web;

public class DeviceStatus {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  
  protected DeviceStatus(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(DeviceStatus obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  protected void finalize() {
    delete();
  }
  
  public synchronized void delete() {
    if(swigCPtr != 0) {
      if(swigCMemOwn) {
        swigCMemOwn = false;
        qxwebJNI.delete_DeviceStatus(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  
  public void setLockState(DeviceStatus.LockState value) {
    qxwebJNI.DeviceStatus_lockState_set(swigCPtr, this, value.swigValue());
  }
  
  public DeviceStatus.LockState getLockState() {
    // An int outside the known LockState values makes swigToEnum throw IllegalArgumentException
    // rather than return null.
    return DeviceStatus.LockState.swigToEnum(qxwebJNI.DeviceStatus_lockState_get(swigCPtr, this));
  }
  
  public void setWipeState(DeviceStatus.WipeState value) {
    qxwebJNI.DeviceStatus_wipeState_set(swigCPtr, this, value.swigValue());
  }
  
  public DeviceStatus.WipeState getWipeState() {
    return DeviceStatus.WipeState.swigToEnum(qxwebJNI.DeviceStatus_wipeState_get(swigCPtr, this));
  }
  
  public void setIsBatterySaveMode(boolean value) {
    qxwebJNI.DeviceStatus_isBatterySaveMode_set(swigCPtr, this, value);
  }
  
  public boolean getIsBatterySaveMode() {
    return qxwebJNI.DeviceStatus_isBatterySaveMode_get(swigCPtr, this);
  }
  
  public void setLogConfig(LogConfig value) {
    qxwebJNI.DeviceStatus_logConfig_set(swigCPtr, this, LogConfig.getCPtr(value), value);
  }
  
  public LogConfig getLogConfig() {
    long cPtr = qxwebJNI.DeviceStatus_logConfig_get(swigCPtr, this);
    // Ownership flag false: the returned wrapper is not marked as owner of the handle, and a zero
    // handle yields null.
    return (cPtr == 0) ? null : new LogConfig(cPtr, false);
  }
  
  public DeviceStatus() {
    this(qxwebJNI.new_DeviceStatus(), true);
  }
  
  /**
   * Fixed constants with sequential values, None 0 and Wiped 1, plus lookup by value.
   */
  public final static class WipeState {
    public final static DeviceStatus.WipeState None = new DeviceStatus.WipeState("None");
    public final static DeviceStatus.WipeState Wiped = new DeviceStatus.WipeState("Wiped");
    
    public final int swigValue() {
      return swigValue;
    }
    
    public String toString() {
      return swigName;
    }
    
    public static WipeState swigToEnum(int swigValue) {
      // The fast path treats the value as an array index. For example, 1 checks swigValues[1],
      // which is Wiped with value 1, and returns it. Otherwise a linear scan runs, and an
      // unmatched value such as 5 throws.
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (int i = 0; i < swigValues.length; i++)
        if (swigValues[i].swigValue == swigValue)
          return swigValues[i];
      throw new IllegalArgumentException("No enum " + WipeState.class + " with value " + swigValue);
    }
    
    private WipeState(String swigName) {
      this.swigName = swigName;
      // Static initializers run in textual order, so None reads swigNext at its default 0 and
      // Wiped gets 1; the later swigNext = 0 initializer then resets the counter after both exist.
      this.swigValue = swigNext++;
    }
    
    private WipeState(String swigName, int swigValue) {
      this.swigName = swigName;
      this.swigValue = swigValue;
      swigNext = swigValue+1;
    }
    
    private WipeState(String swigName, WipeState swigEnum) {
      this.swigName = swigName;
      this.swigValue = swigEnum.swigValue;
      swigNext = this.swigValue+1;
    }
    
    private final int swigValue;
    private final String swigName;
    /**
     * Ordered to match each constant's value so the index fast path hits.
     */
    private static DeviceStatus.WipeState[] swigValues = { None, Wiped };
    private static int swigNext = 0;
  }
  
  public final static class LockState {
    public final static DeviceStatus.LockState Unlocked = new DeviceStatus.LockState("Unlocked");
    public final static DeviceStatus.LockState Locked = new DeviceStatus.LockState("Locked");
    
    public final int swigValue() {
      return swigValue;
    }
    
    public String toString() {
      return swigName;
    }
    
    /**
     * Same lookup as WipeState: Unlocked is 0 and Locked is 1, so swigToEnum(0) returns Unlocked
     * from the index check, while -1 falls through the scan to the exception.
     */
    public static LockState swigToEnum(int swigValue) {
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (int i = 0; i < swigValues.length; i++)
        if (swigValues[i].swigValue == swigValue)
          return swigValues[i];
      throw new IllegalArgumentException("No enum " + LockState.class + " with value " + swigValue);
    }
    
    private LockState(String swigName) {
      this.swigName = swigName;
      this.swigValue = swigNext++;
    }
    
    private LockState(String swigName, int swigValue) {
      this.swigName = swigName;
      this.swigValue = swigValue;
      swigNext = swigValue+1;
    }
    
    private LockState(String swigName, LockState swigEnum) {
      this.swigName = swigName;
      this.swigValue = swigEnum.swigValue;
      swigNext = this.swigValue+1;
    }
    
    private final int swigValue;
    private final String swigName;
    private static DeviceStatus.LockState[] swigValues = { Unlocked, Locked };
    private static int swigNext = 0;
  }
  
}
