package com.jaldalio.garravex.api.entities;

/**
 * Filled by Gson from the server's {"id","description","successful"}.
 */
public class Run {

    private Long id;
    private String description;
    private boolean successful;

    public Long getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public boolean isSuccessful() {
        return successful;
    }
}
