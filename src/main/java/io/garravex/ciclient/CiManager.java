/*
 * Drives one CI pass against the API server through a single ApiClient built for the configured
 * host; Runner calls authorize, importProjectsIfNotExist, runAutomationTests, generateReport and
 * fullFileBackup in that order. Each project is launched once per configured browser, one browser
 * after another. After a fixed delay the project's runs are polled until the list is empty or the
 * retry limit is reached, and then the results of the launched runs are fetched. Results are
 * gathered into ProjectRunResult objects that are both returned and added to the shared CiReport
 * that generateReport renders.
 */
package io.garravex.ciclient;

import com.syveza.garravex.apiclient.common.BrowserType;

import io.garravex.api.model.projects.ProjectStatus;
import io.garravex.api.model.projects.RunProjectResponse;
import io.garravex.api.model.runs.RunResult;
import io.garravex.api.model.runs.RunsStatusesResponse;
import io.garravex.ciclient.api.ApiClient;
import io.garravex.ciclient.common.ApiException;
import io.garravex.ciclient.exceptions.BaseLineException;
import io.garravex.ciclient.exceptions.ProjectInPendingStatusException;
import io.garravex.ciclient.report.CiReport;
import io.garravex.ciclient.report.CiReportGenerator;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static io.garravex.ciclient.CiConfiguration.*;

public class CiManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(CiManager.class);

    /**
     * Collects each ProjectRunResult from runProject; generateReport renders whatever it holds
     * when called.
     */
    private final CiReport report = new CiReport();
    /**
     * host() is read once, when the manager is created, so later changes to the host setting do
     * not reach this client.
     */
    private ApiClient apiClient = new ApiClient(host());

    public void authorize() throws ApiException, IOException, URISyntaxException {
        LOGGER.debug("Authorize on Garravex...");
        apiClient.authorize(userEmail(), userPassword());
        LOGGER.debug("Authorized.");
    }

    public void generateReport() throws IOException {
        CiReportGenerator.generate(report);
    }

    /**
     * Imports all projects were specified with CiConfiguration.ConfigurationProperty.PROJECT_NAME
     * if they are not exists on API server
     */
    public void importProjectsIfNotExist() throws ApiException, IOException, URISyntaxException, ProjectInPendingStatusException, InterruptedException, BaseLineException {
        for (String projectName : projects()) {
            // Trimmed because projects() splits on bare commas and leaves surrounding spaces.
            projectName = projectName.trim();
            LOGGER.debug("Detecting is '{}' project exist...", projectName);

            try {
                // Existence probe: a successful getRuns means the project exists, and its result
                // is discarded.
                apiClient.getRuns(projectName);
                LOGGER.debug("'{}' already exists.", projectName);
            } catch (ApiException e) {
                // Only a 404 with import enabled leads to an import; any other API error, or a 404
                // with import disabled, is rethrown and skips the remaining projects.
                if (isProjectImportEnabled() && e.getHttpCode() == 404) {
                    //import project only if setting "project.import.enabled" is true.
                    //by default, "project.import.enabled" = false.
                    LOGGER.debug("Project '{}' doesn't exist. Importing...", projectName);
                    final String exportedProjectFilePath = exportedProjectFilePath(projectName);
                    LOGGER.debug("Archive file path is {}", exportedProjectFilePath);
                    final File file = new File(exportedProjectFilePath);
                    apiClient.importProject(file);

                    // A freshly imported project is run once in every configured browser as a
                    // baseline; a failed baseline throws BaseLineException and ends the loop.
                    recordBaseLine(projectName);
                } else {
                    throw e;
                }
            }
        }
    }

    /**
     * Runs projects with automation tests
     */
    public List<ProjectRunResult> runAutomationTests() throws InterruptedException, IOException, ApiException, ProjectInPendingStatusException, URISyntaxException {
        List<ProjectRunResult> projectsRunsResults = new ArrayList<ProjectRunResult>();
        for (String projectName : projects()) {
            // Names are trimmed here, as in importProjectsIfNotExist.
            projectsRunsResults.add(runProject(projectName.trim()));
        }
        return projectsRunsResults;
    }

    private ProjectRunResult runProject(String projectName) throws URISyntaxException, ApiException, InterruptedException, IOException, ProjectInPendingStatusException {
        final ProjectRunResult projectRunResult = new ProjectRunResult(projectName);
        // Each browser waits for its own completion before the next starts, so total time grows
        // with the number of browsers.
        for (BrowserType browserType : browsers()) {
            projectRunResult.addRunResults(browserType, runAutomationTests(browserType, projectName));
        }
        // Added to the report only after every browser finished; an exception in any browser
        // leaves this project out of the report.
        report.addProjectRunResult(projectRunResult);
        return projectRunResult;
    }

    /**
     * Launches the project's tests in each browser specified in config.
     * Throws BaseLineException if any run was not successful.
     */
    private void recordBaseLine(String projectName) throws URISyntaxException, ProjectInPendingStatusException, ApiException, InterruptedException, IOException, BaseLineException {
        Map<BrowserType, List<RunResult>> baseLineResults = new HashMap<BrowserType, List<RunResult>>();

        for (BrowserType browserType : browsers()) {
            LOGGER.debug("Record baseline in '{}' for '{}'...", browserType, projectName);
            baseLineResults.put(browserType, runAutomationTests(browserType, projectName));
            LOGGER.debug("Record baseline in '{}' for '{}' finished", browserType, projectName);
        }

        LOGGER.debug("Validate baseline recording...");
        // Checked only after all browsers ran; HashMap iteration order decides which failure is
        // reported when several browsers failed.
        for (BrowserType browserType : baseLineResults.keySet()) {
            for (RunResult baseLineResult : baseLineResults.get(browserType)) {
                if (!baseLineResult.isSuccessful()) {
                    throw new BaseLineException(projectName, browserType, baseLineResult.getTestName());
                }
            }
        }
        LOGGER.debug("All baselines successfully recorded");
    }

    private List<RunResult> runAutomationTests(BrowserType browserType, String projectName) throws ApiException, IOException, URISyntaxException, InterruptedException, ProjectInPendingStatusException {
        LOGGER.debug("Launch '{}' in '{}'...", projectName, browserType);
        final RunProjectResponse runProject = apiClient.runProject(projectName, browserType);
        // This assert runs only when the JVM has assertions enabled; otherwise a non-STARTED
        // status goes straight on to waiting.
        assert (runProject.getStatus().equals(ProjectStatus.STARTED));

        LOGGER.debug("Wait '{}' ms while tests executing...", checkProjectStatusDelayInMS());
        // With defaults this first wait is 60000 ms.
        Thread.sleep(checkProjectStatusDelayInMS());
        LOGGER.debug("Waking up. Hope, tests already finished.");

        // With defaults of 20 retries at 60000 ms, the loop polls up to 21 times with 20 sleeps
        // between them, about 21 minutes counting the first delay, before
        // ProjectInPendingStatusException.
        int countOfRetries = 0;
        RunsStatusesResponse projectStatus;
        while (true) {
            LOGGER.debug("Getting '{}' status...", projectName);
            projectStatus = apiClient.getRuns(projectName);
            // An empty status list for the project is taken to mean nothing is still running.
            if (projectStatus.getStatuses().isEmpty()) {
                LOGGER.debug("Great! {} is Finished", projectName);
                break;
            }
            LOGGER.debug("{} is still running", projectName);

            if (countOfRetries >= checkProjectStatusRetries()) {
                LOGGER.debug("Stop execution. Time is out");
                throw new ProjectInPendingStatusException();
            }

            // The logged count is the value before incrementing, so the first retry logs 0.
            LOGGER.debug("It is a '{}' retry. Sleep again on '{}'...", countOfRetries, checkProjectStatusRetryDelayInMS());
            countOfRetries++;
            Thread.sleep(checkProjectStatusRetryDelayInMS());
        }
        // Results are fetched for the runs listed in the launch response rather than by project
        // name.
        final RunsStatusesResponse runsResultsResponse = apiClient.getRuns(runProject.getRuns());
        LOGGER.debug("Runs statuses received.");
        // The guard skips walking the list when debug logging is off.
        if (LOGGER.isDebugEnabled()) {
            List<RunResult> runs = runsResultsResponse.getStatuses();
            for (RunResult result : runs) {
                LOGGER.debug("Project: '{}', browser: '{}', test: '{}' {}.", projectName, browserType, result.getTestName(),
                        result.isSuccessful() ? "success" : "failed");
            }
        }
        return runsResultsResponse.getStatuses();
    }

    public void fullFileBackup() throws ApiException, IOException, URISyntaxException {
        LOGGER.debug("CiConfiguration.isFullFileBackupEnabled(): " + isFullFileBackupEnabled());
        // Nothing happens unless full.file.backup.enabled resolves to 'true'.
        if(isFullFileBackupEnabled()) {
            LOGGER.debug("Start full backup");
            apiClient.backup();
            LOGGER.debug("Finish full backup");
        }
    }
}
