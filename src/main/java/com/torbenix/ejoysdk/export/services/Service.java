package com.torbenix.ejoysdk.export.services;

import com.torbenix.ejoysdk.lua.export.ISDK;

/**
 * Base of the Java export services: each service forwards its calls to a Lua module through the
 * ISDK it was made with.
 */
public class Service {
    protected ISDK handler;

    public Service(ISDK sdk) {
        this.handler = sdk;
    }
}
