package com.jaldalio.garravex.api.io;

/**
 * The handler issues POST for POST only; every other value, including PUT and DELETE, goes out as
 * GET.
 */
public enum Method {
    GET,
    POST,
    PUT,
    DELETE
}
