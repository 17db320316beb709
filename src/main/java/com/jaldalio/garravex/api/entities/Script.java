package com.jaldalio.garravex.api.entities;

/**
 * Filled by Gson from the server's {"name"}.
 */
public class Script {

    private String name;

    public String getName() {
        return name;
    }
}
