/*
 * Declares the custom permission name this app uses for cloud-to-device messages.
 */
package com.obvatec.outback365;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.obvatec.outback365.permission.C2D_MESSAGE";
    }
}
