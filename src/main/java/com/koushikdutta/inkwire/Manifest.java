/*
 * Exposes the app's custom C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.koushikdutta.inkwire;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.koushikdutta.inkwire.permission.C2D_MESSAGE";
    }
}
