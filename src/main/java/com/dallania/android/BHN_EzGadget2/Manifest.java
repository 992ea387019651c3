/*
 * Holds the app's custom permission names as string constants in a nested permission class.
 */
package com.dallania.android.BHN_EzGadget2;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.dallania.android.BHN_EzGadget2.permission.C2D_MESSAGE";
        public static final String RECEIVE_ADM_MESSAGE="com.dallania.android.BHN_EzGadget2.permission.RECEIVE_ADM_MESSAGE";
    }
}
