/*
 * Holds the app's C2D_MESSAGE permission name as a constant in the nested permission class.
 */
package org.norsavia.isms2droid;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "org.norsavia.isms2droid.permission.C2D_MESSAGE";
    }
}
