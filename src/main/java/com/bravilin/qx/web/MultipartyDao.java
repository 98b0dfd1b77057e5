/*
 * Looks up a native Multiparty by qliq id through a static call, and defines Column as a fixed set
 * of three named constants with values 0 to 2. An instance only holds an owned handle; the lookup
 * does not need one.
 */
package com.bravilin.qx.web;

public class MultipartyDao {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected MultipartyDao(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(MultipartyDao obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        qxwebJNI.delete_MultipartyDao(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public static Multiparty selectOneByQliqId(String qliqId) {
    // The returned handle is wrapped as owning without a zero check, so the caller's delete or
    // finalizer frees it.
    return new Multiparty(qxwebJNI.MultipartyDao_selectOneByQliqId(qliqId), true);
  }

  public MultipartyDao() {
    this(qxwebJNI.new_MultipartyDao(), true);
  }

  public final static class Column {
    public final static Column QliqIdColumn = new Column("QliqIdColumn");
    public final static Column NameColumn = new Column("NameColumn");
    public final static Column ParticipantsColumn = new Column("ParticipantsColumn");

    public final int swigValue() {
      return swigValue;
    }

    public String toString() {
      return swigName;
    }

    public static Column swigToEnum(int swigValue) {
      // Fast path: a value that is a valid index and matches that slot's value is returned
      // directly, so 1 gives NameColumn. Any other value gets a linear scan, and a value that
      // matches no constant, such as 3 or -1, throws IllegalArgumentException.
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (int i = 0; i < swigValues.length; i++)
        if (swigValues[i].swigValue == swigValue)
          return swigValues[i];
      throw new IllegalArgumentException("No enum " + Column.class + " with value " + swigValue);
    }

    /**
     * The constants are built before the later swigNext = 0 initializer runs, so they take 0, 1
     * and 2, counting up from the field's default of zero.
     */
    private Column(String swigName) {
      this.swigName = swigName;
      this.swigValue = swigNext++;
    }

    private Column(String swigName, int swigValue) {
      this.swigName = swigName;
      this.swigValue = swigValue;
      swigNext = swigValue+1;
    }

    private Column(String swigName, Column swigEnum) {
      this.swigName = swigName;
      this.swigValue = swigEnum.swigValue;
      swigNext = this.swigValue+1;
    }

    private static Column[] swigValues = { QliqIdColumn, NameColumn, ParticipantsColumn };
    private static int swigNext = 0;
    private final int swigValue;
    private final String swigName;
  }

}
