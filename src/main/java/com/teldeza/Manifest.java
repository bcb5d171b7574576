/*
 * Holds the app-specific C2D_MESSAGE permission name as a string constant.
 */
package com.teldeza;

public final class Manifest {
    public final static class permission {
        public static final String C2D_MESSAGE = "com.teldeza.permission.C2D_MESSAGE";
    }
}
