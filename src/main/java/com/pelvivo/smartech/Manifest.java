/*
 * Holds permission names as string constants: one platform permission and one JPush message
 * permission scoped to this app's package.
 */
package com.pelvivo.smartech;

public final class Manifest {
  public static final class permission {
    public static final String INTERACT_ACROSS_USERS_FULL="android.permission.INTERACT_ACROSS_USERS_FULL";
    public static final String JPUSH_MESSAGE="com.pelvivo.smartech.permission.JPUSH_MESSAGE";
  }
}
