/*
 * Maps broadcast kinds to the integer codes 0 to 3 used when storing or sending them, with
 * NotBroadcastType as the fallback for any code it does not know.
 */
package com.bravilin.models.qliqconnect;

public enum BroadcastType {
    NotBroadcastType(0),
    EncryptedBroadcastType(1),
    PlainTextBroadcastType(2),
    ReceivedBroadcastType(3);

    private final Integer value;

    BroadcastType(int value) {
        this.value = value;
    }

    public int toValue() { return value; }

    /**
     * Converts an int value to the corresponding enum value.
     * 0 is used for all unspecified values.
     */
    static public BroadcastType fromValue(Integer value) {
        // Null skips the scan, and equals compares the boxed values, so an unknown code such as 7
        // also ends at getDefault.
        if (null != value) {
            for (BroadcastType type : values()) {
                if (type.value.equals(value)) {
                    return type;
                }
            }
        }
        return getDefault();
    }

    static public BroadcastType getDefault() {
        return NotBroadcastType;
    }
}
