/*
 * Stand-in for the device-identifier (OAID) SDK's id supplier, part of the stand-in for the OAID
 * service (see MdidSdkHelper).
 */
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    boolean isSupported();

    String getOAID();
}
