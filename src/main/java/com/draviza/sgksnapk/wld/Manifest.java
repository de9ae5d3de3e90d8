/*
 * Exposes the app's custom permission name as a string constant.
 */
package com.draviza.sgksnapk.wld;

public final class Manifest {
  public static final class permission {
    /**
     * Prefixed with the package name.
     */
    public static final String DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION = "com.draviza.sgksnapk.wld.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
  }
}
