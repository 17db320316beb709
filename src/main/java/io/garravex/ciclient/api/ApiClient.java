/*
 * Turns calls on one GarravexApi instance, built from the host, into plain values for a CI client.
 * It can authorize, import a zipped project, start runs of a named project in a browser, and read
 * run outcomes either by run ids or by project name. A project name is resolved by listing every
 * project and taking the id of the first exact match. Every response's meta code goes through
 * assertResult before its payload is read.
 */
package io.garravex.ciclient.api;

import com.jaldalio.garravex.api.Result;
import com.jaldalio.garravex.api.GarravexApi;
import com.jaldalio.garravex.api.entities.Project;
import com.jaldalio.garravex.api.entities.Run;
import com.syveza.garravex.apiclient.common.BrowserType;

import io.garravex.api.model.projects.RunProjectResponse;
import io.garravex.api.model.runs.RunResult;
import io.garravex.api.model.runs.RunsStatusesResponse;
import io.garravex.ciclient.common.ApiException;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * Wraps GarravexApi so each call either returns a plain value or throws ApiException when the
 * response code is not the one expected.
 */
public class ApiClient {
    /**
     * The single underlying client behind every call, so any state it keeps carries from one call
     * to the next.
     */
    private GarravexApi garravexApiClient;

    public ApiClient(String host) {
        this.garravexApiClient = new GarravexApi(host);
    }

    public void authorize(String email, String password) throws ApiException, IOException, URISyntaxException {
        assertResultOK(this.garravexApiClient.authorize(email, password));
    }

    /**
     * Expects HTTP 201 Created rather than 200 and returns the id of the first project in the
     * response list. An empty list makes get(0) throw IndexOutOfBoundsException.
     */
    public Long importProject(File zippedProject) throws ApiException, IOException, URISyntaxException {
        Result<List<Project>> result = this.garravexApiClient.importProject(zippedProject);
        assertResult(HttpsURLConnection.HTTP_CREATED, result);
        return result.getResult().get(0).getId();
    }

    /**
     * Resolves the name to an id, starts the project in the given browser, and collects the ids of
     * the runs the call created, in response order.
     */
    public RunProjectResponse runProject(String projectName, BrowserType browserType) throws ApiException, IOException, URISyntaxException {
        Result<List<Project>> result = this.garravexApiClient.projectsList();
        assertResultOK(result);
        Long projectId = null;
        for (Project project : result.getResult()) {
            // The match is exact and case-sensitive; if two projects share the name, the first one
            // listed wins.
            if (project.getName().equals(projectName)) {
                projectId = project.getId();
                break;
            }
        }
        if (projectId == null) {
            // Carries 404 as its code, the same way an HTTP not-found response would.
            throw new ApiException("Project [" + projectName + "] not found", HttpsURLConnection.HTTP_NOT_FOUND);
        }
        Result<List<Run>> runProjectResult = this.garravexApiClient.runProject(projectId, browserType);
        assertResultOK(runProjectResult);
        List<Long> runsIds = new ArrayList<Long>();
        for (Run run : runProjectResult.getResult()) {
            runsIds.add(run.getId());
        }

        return new RunProjectResponse(runsIds);
    }

    /**
     * The ids go to the API as an array. Each returned Run becomes a RunResult of its description
     * and success flag, kept in response order.
     */
    public RunsStatusesResponse getRuns(List<Long> runsIds) throws ApiException, IOException, URISyntaxException {
        Result<List<Run>> result = this.garravexApiClient.getRunsStatuses(runsIds.toArray(new Long[]{}));
        assertResultOK(result);
        List<RunResult> runResultList = new ArrayList<RunResult>();
        for(Run run : result.getResult()){
            runResultList.add(new RunResult(run.getDescription(), run.isSuccessful()));
        }
        return new RunsStatusesResponse(runResultList);
    }

    /**
     * Uses the same name-to-id lookup as runProject, then maps the project's status runs to
     * RunResults.
     */
    public RunsStatusesResponse getRuns(String projectName) throws ApiException, IOException, URISyntaxException {
        Result<List<Project>>  result = this.garravexApiClient.projectsList();
        assertResultOK(result);

        Long projectId = null;
        for (Project project : result.getResult()) {
            if (project.getName().equals(projectName)) {
                projectId = project.getId();
                break;
            }
        }

        Result<List<Run>> projectStatusResult = this.garravexApiClient.getProjectStatus(projectId);
        assertResultOK(projectStatusResult);

        List<RunResult> runResultList = new ArrayList<RunResult>();
        for(Run run : projectStatusResult.getResult()){
            runResultList.add(new RunResult(run.getDescription(), run.isSuccessful()));
        }
        return new RunsStatusesResponse(runResultList);
    }

    public void backup() throws ApiException, IOException, URISyntaxException {
        this.garravexApiClient.invokeBackup();
    }

    /**
     * Shorthand for requiring HTTP 200.
     */
    private static void assertResultOK(Result<?> result) throws ApiException {
        assertResult(HttpsURLConnection.HTTP_OK, result);
    }

    /**
     * Compares the codes with equals and, on a mismatch, throws an ApiException that carries the
     * actual code. For example, expected 201 and got 200 gives "HTTP <errorType> 200:
     * <errorDetail>", so the error type comes before the code.
     */
    private static void assertResult(Integer expectedCode, Result<?> result) throws ApiException {
        if (!result.getMeta().getCode().equals(expectedCode)) {
            throw new ApiException(String.format("HTTP %s %s: %s",
                    result.getMeta().getErrorType(),
                    result.getMeta().getCode(),
                    result.getMeta().getErrorDetail()),
                    result.getMeta().getCode());
        }
    }

}
