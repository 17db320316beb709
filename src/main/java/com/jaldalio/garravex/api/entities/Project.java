package com.jaldalio.garravex.api.entities;

/**
 * Filled by Gson from the server's {"id","name"}.
 */
public class Project {

    private Long id;
    private String name;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
