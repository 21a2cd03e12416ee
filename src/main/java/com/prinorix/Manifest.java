/*
 * Exposes the app's custom messaging permission name as a compile-time constant.
 */
package com.prinorix;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.toongoggles.gtv.gcm.permission.C2D_MESSAGE";
  }
}
