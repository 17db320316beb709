package com.jaldalio.garravex.api.io;

/**
 * The handler issues POST and PUT as they are; every other value, including DELETE, goes out as
 * GET.
 */
public enum Method {
    GET,
    POST,
    PUT,
    DELETE
}
