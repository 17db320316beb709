/*
 * Command-line entry point that turns its arguments into the project list, runs the CI pass in
 * order, and then fails with a JUnit assertion if any test failed.
 */
package io.garravex.ciclient;

import com.syveza.garravex.apiclient.common.BrowserType;

import io.garravex.api.model.runs.RunResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.junit.Assert;

public class Runner {

    private static final CiManager CI_MANAGER = new CiManager();
    private static final List<ProjectRunResult> TEST_RESULTS = new ArrayList<ProjectRunResult>();

    /**
     * Throws assertion error if a run finished with failed status
     */
    private static void validateResults() {
        // Stops at the first failed run; its message names the project, the browser short name and
        // the test.
        for (ProjectRunResult projectResult : TEST_RESULTS) {
            for (BrowserType browserType : projectResult.getRunResults().keySet()) {
                for (RunResult run : projectResult.getRunResults().get(browserType)) {
                    Assert.assertTrue(String.format("Project: '%s', browser: '%s', test: '%s'",
                            projectResult.getProjectName(), browserType, run.getTestName()), run.isSuccessful());
                }
            }
        }
    }

    /**
     * Main method, get arguments. Set value of project to CiConfiguration.setProjects
     */
    public static void main(String[] args) throws Exception {
        // Arguments are joined with spaces, not commas, so 'a b' becomes one project named 'a b',
        // and several projects need commas inside the arguments. With no arguments the empty
        // string replaces the file and default value, though a non-empty system property still
        // wins.
        CiConfiguration.setProjects(StringUtils.join(args," "));
        CI_MANAGER.authorize();
        CI_MANAGER.importProjectsIfNotExist();
        TEST_RESULTS.addAll(CI_MANAGER.runAutomationTests());
        CI_MANAGER.generateReport();
        CI_MANAGER.fullFileBackup();

        // Runs after the report and backup, so both still happen when tests failed.
        validateResults();
    }
}
