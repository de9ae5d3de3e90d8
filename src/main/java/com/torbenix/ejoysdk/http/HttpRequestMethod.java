package com.torbenix.ejoysdk.http;

/**
 * The HTTP methods that EjoyHttp sends.
 */
public enum HttpRequestMethod {
    GET,
    POST,
    HEAD
}
