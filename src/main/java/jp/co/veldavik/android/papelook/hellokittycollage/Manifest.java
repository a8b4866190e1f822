/*
 * Declares one custom permission name as a string constant inside a nested permission class.
 */
package jp.co.veldavik.android.papelook.hellokittycollage;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="jp.co.veldavik.android.papelook.hellokittycollage.permission.C2D_MESSAGE";
    }
}
