/*
 * Holds the data for one CI report: its creation time and the run results of each project,
 * appended in order. It can format the time for display. It can also pivot one project's
 * browser-to-tests results into a test-to-browsers map, so each test shows its outcome in every
 * browser.
 */
package io.garravex.ciclient.report;

import com.syveza.garravex.apiclient.common.BrowserType;

import io.garravex.api.model.runs.RunResult;
import io.garravex.ciclient.ProjectRunResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CiReport {
    /**
     * Month/day/two-digit year with a 12-hour clock and an AM/PM marker, formatted in the default
     * time zone and locale.
     */
    private static final String DATE_TIME_PATTERN = "MM/dd/yy hh:mm a";
    private Date date;
    private List<ProjectRunResult> projectsRunsResults;

    public CiReport() {
        // The report time is fixed when the report is built unless setDate replaces it.
        this.date = new Date();
        this.projectsRunsResults = new ArrayList<ProjectRunResult>();
    }

    public void addProjectRunResult(ProjectRunResult projectRunResult){
        this.projectsRunsResults.add(projectRunResult);
    }

    public String getFormattedDate(){
        return new SimpleDateFormat(DATE_TIME_PATTERN).format(this.date);
    }

    /**
     * Grouping by test name and set the result for particular tests in a browser.
     * @param projectRunResult ProjectRunResult
     * @return  Map<RunResult, Map<BrowserType, Boolean>> test and executions result in regard to browsers
     */
    public Map<RunResult, Map<BrowserType, Boolean>> groupProjectRunsResults(ProjectRunResult projectRunResult){
        Map<RunResult, Map<BrowserType, Boolean>> groupedTestsResults = new HashMap<RunResult, Map<BrowserType, Boolean>>();
        for(BrowserType browserType : projectRunResult.getRunResults().keySet()){
            for(RunResult testRunResult : projectRunResult.getRunResults().get(browserType)){
                // Results from different browsers share one entry only when their RunResult
                // objects are equal as map keys. Otherwise the same test appears as separate rows.
                Map<BrowserType, Boolean> runResultInBrowsers = groupedTestsResults.get(testRunResult);
                if(runResultInBrowsers == null){
                    runResultInBrowsers = new HashMap<BrowserType, Boolean>();
                    groupedTestsResults.put(testRunResult, runResultInBrowsers);
                }
                // If an equal test shows up again for the same browser, its success flag
                // overwrites the earlier one.
                runResultInBrowsers.put(browserType, testRunResult.isSuccessful());
            }
        }
        return groupedTestsResults;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public List<ProjectRunResult> getProjectsRunsResults() {
        return projectsRunsResults;
    }

    public void setProjectsRunsResults(List<ProjectRunResult> projectsRunsResults) {
        this.projectsRunsResults = projectsRunsResults;
    }
}
