/*
 * Wraps the list of run results from a runs query; CiManager treats an empty list as nothing still
 * running.
 */
package io.garravex.api.model.runs;

import java.util.List;

public class RunsStatusesResponse {
    private List<RunResult> statuses;

    public RunsStatusesResponse(List<RunResult> statuses) {
        this.statuses = statuses;
    }

    public List<RunResult> getStatuses() {
        return statuses;
    }

    public void setStatuses(List<RunResult> statuses) {
        this.statuses = statuses;
    }
}
