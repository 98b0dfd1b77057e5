/*
 * Maps four gender constants to integers read from native code when the class loads. swigToEnum
 * turns an integer back into its constant, and toString gives the constant's name.
 */
package com.bravilin.qx.web;

public final class Gender {
	public static final Gender Unknown = new Gender("Unknown", qxwebJNI.Gender_Unknown_get());
	public static final Gender Male = new Gender("Male", qxwebJNI.Gender_Male_get());
	public static final Gender Female = new Gender("Female", qxwebJNI.Gender_Female_get());
	public static final Gender Other = new Gender("Other", qxwebJNI.Gender_Other_get());

	public final int swigValue() { return value; }
	public String toString() { return name; }
	public static Gender swigToEnum(int value)
	{
		// Fast path: when a constant's value equals its position in enumValues, it is returned by
		// index. Otherwise a linear scan runs, and a value matching no constant throws
		// IllegalArgumentException.
		if (value < enumValues.length && value >= 0 && enumValues[value].value == value)
			return enumValues[value];
		for (int i = 0; i < enumValues.length; i++)
			if (enumValues[i].value == value)
				return enumValues[i];
		throw new IllegalArgumentException("No enum " + Gender.class + " with value " + value);
	}

	/**
	 * next_value is read only here, and none of the four constants uses this constructor.
	 */
	private Gender(String name) { this.name = name; this.value = next_value++; }
	private Gender(String name, int value) { this.name = name; this.value = value; next_value = value+1; }
	private Gender(String name, Gender swigEnum) { this.name = name; this.value = swigEnum.value; next_value = value+1; }

	private final String name;
	private final int value;
	private static int next_value = 0;
	/**
	 * Static initializers run in textual order, so this array is built after the four constants
	 * and holds them rather than nulls.
	 */
	private static Gender[] enumValues = { Unknown, Male, Female, Other };
}
