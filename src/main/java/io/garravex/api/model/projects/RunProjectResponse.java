package io.garravex.api.model.projects;

import java.util.List;

/**
 * Built only for a launch the server accepted, so its status is STARTED.
 */
public class RunProjectResponse {
    private List<Long> runs;

    public RunProjectResponse(List<Long> runs) {
        this.runs = runs;
    }

    public List<Long> getRuns() {
        return runs;
    }

    public ProjectStatus getStatus() {
        return ProjectStatus.STARTED;
    }
}
