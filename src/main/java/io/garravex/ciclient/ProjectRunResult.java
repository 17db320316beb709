/*
 * Holds one project's test results keyed by browser; CiManager.runProject fills it, and the report
 * and Runner's assertions read it.
 */
package io.garravex.ciclient;

import com.syveza.garravex.apiclient.common.BrowserType;

import io.garravex.api.model.runs.RunResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProjectRunResult {

    private String projectName;
    private Map<BrowserType, List<RunResult>> runResults;

    public ProjectRunResult(String projectName) {
        this.projectName = projectName;
        // A HashMap keeps no browser order, so iterating the results need not follow the
        // configured order.
        this.runResults = new HashMap<BrowserType, List<RunResult>>();
    }

    public void addRunResults(BrowserType browserType, List<RunResult> runResultsPerBrowser) {
        // A second call for the same browser replaces the earlier list instead of appending to it.
        runResults.put(browserType, runResultsPerBrowser);
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public Map<BrowserType, List<RunResult>> getRunResults() {
        return runResults;
    }

    public void setRunResults(Map<BrowserType, List<RunResult>> runResults) {
        this.runResults = runResults;
    }
}
