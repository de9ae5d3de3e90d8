/*
 * Stand-in for the device-identifier (OAID) SDK's listener interface, part of the stand-in for
 * the OAID service (see MdidSdkHelper).
 */
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void OnSupport(boolean isSupport, IdSupplier supplier);
}
