/*
 * Holds a state code and name with dirty and hydration flags, all package-private.
 */
package com.bravilin.models.common;

public class State {
    String stateCode;
    String stateName;

    boolean isDirty;
    boolean isDetailViewHydrated;
}
