/*
 * Holds the app's custom permission name as a constant.
 */
package com.bravilin;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.bravilin.permission.C2D_MESSAGE";
    }
}
