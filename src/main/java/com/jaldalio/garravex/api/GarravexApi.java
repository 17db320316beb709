/*
 * Wraps the server's public REST API. Each public call builds a URL of host plus /api/public plus
 * a path, sends it through the shared ApacheHttpIOHandler, and turns the reply into a ResultMeta
 * with the status code, plus an optional JSON object. handleApiResponse keeps only the object
 * under the top-level "response" key. The ApiEntityParser helpers read a named array from that
 * object into entity lists. Each call parses entities only when the code equals its expected
 * success value (200, or 201 for an import); otherwise it returns a null result beside the meta.
 */
package com.jaldalio.garravex.api;

import com.jaldalio.garravex.api.entities.Project;
import com.jaldalio.garravex.api.entities.Run;
import com.jaldalio.garravex.api.entities.Script;
import com.jaldalio.garravex.api.io.ApacheHttpIOHandler;
import com.jaldalio.garravex.api.io.Method;
import com.jaldalio.garravex.api.io.Response;
import com.syveza.garravex.apiclient.common.BrowserType;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class GarravexApi {

    private String host;
    /**
     * One handler, and so one HTTP client, serves every call this instance makes.
     */
    private ApacheHttpIOHandler ioHandler;

    public GarravexApi(String host) {
        this.host = host;
        ioHandler = new ApacheHttpIOHandler();
    }

    /**
     * Posts the credentials to /authenticate and returns only the meta; the result value is always
     * null. Null arguments are rejected before any request is sent.
     */
    public Result<Object> authorize(String username, String password) {
        if(username == null || password == null) {
           throw new IllegalArgumentException("Username and Password can't be null.");
        }
        // The credentials go in the form body, so the password stays out of the URL and its logs.
        ApiRequestResponse response = handleApiResponse(ioHandler.fetchData(getApiRequestUrl("/authenticate"), Method.POST,
                "email", username,
                "password", password
        ));

        return new Result<Object>(response.getMeta(), null);
    }

    public Result<List<Project>> projectsList() {
        ApiRequestResponse response = doApiRequest(Method.GET, "/projects");
        List<Project> result = null;
        if (response.getMeta().getCode() == 200) {
            result = ApiEntityParser.getProjects(response);
        }
        return new Result<List<Project>>(response.getMeta(), result);
    }

    public Result<List<Run>> runProject(Long projectId){
        return runProject(projectId,null);
    }

    public Result<List<Run>> runProject(Long projectId, BrowserType browserType) {
        // With browserType null the path is /projects/{id}/runs; otherwise the enum constant's
        // name is appended as one more path segment.
        ApiRequestResponse response = doApiRequest(Method.POST, String.format("/projects/%s/runs%s", projectId, (browserType == null ? "" : "/" + browserType.name())));
        List<Run> result = null;
        if (response.getMeta().getCode() == 200) {
            result = ApiEntityParser.getRuns(response);
        }
        return new Result<List<Run>>(response.getMeta(), result);
    }

    public Result<List<Run>> stopProject(Long projectId) {
        ApiRequestResponse response = doApiRequest(Method.POST, String.format("/projects/%s/stopProject", projectId));
        List<Run> result = null;
        if (response.getMeta().getCode() == 200) {
            result = ApiEntityParser.getRuns(response);
        }
        return new Result<List<Run>>(response.getMeta(), result);
    }

    public Result<List<Project>> importProject(File file) {
        ApiRequestResponse response = doApiMultipartRequest("/projects/import", file);
        List<Project> result = null;
        // Import reports success with 201 rather than 200; any other code leaves the result null.
        if (response.getMeta().getCode() == 201) {
            result = ApiEntityParser.getProjects(response);
        }
        return new Result<List<Project>>(response.getMeta(), result);
    }

    public Result<List<Run>> getProjectStatus(Long projectId) {
        ApiRequestResponse response = doApiRequest(Method.GET, String.format("/projects/%s/status", projectId));
        List<Run> result = null;
        if (response.getMeta().getCode() == 200) {
            result = ApiEntityParser.getRuns(response);
        }
        return new Result<List<Run>>(response.getMeta(), result);
    }

    public Result<List<Run>> getRunsStatuses(Long...runId) {
        // Each id becomes its own runs[] query pair, so ids 3 and 7 give
        // /runs/status?runs[]=3&runs[]=7& with a trailing ampersand. With no ids no query string
        // is added, and a null id is dropped by getApiRequestUrl.
        String paramName = "runs[]";
        List<String> nameValuePairs = new ArrayList<String>();
        for (Long id : runId) {
            nameValuePairs.add(paramName);
            nameValuePairs.add(String.valueOf(id));
        }
        ApiRequestResponse response = doApiRequest(Method.GET, "/runs/status", nameValuePairs.toArray());
        List<Run> result = null;
        if (response.getMeta().getCode() == 200) {
            result = ApiEntityParser.getRuns(response);
        }
        return new Result<List<Run>>(response.getMeta(), result);
    }

    public Result<List<Script>> getScripts(Long projectId) {
        ApiRequestResponse response = doApiRequest(Method.GET, String.format("/projects/%s/tests", projectId));
        List<Script> result = null;
        if (response.getMeta().getCode() == 200) {
            result = ApiEntityParser.getScripts(response);
        }
        return new Result<List<Script>>(response.getMeta(), result);
    }

    /**
     * Returns only the meta of the PUT; no body is parsed into entities.
     */
    public ResultMeta invokeBackup() {
        ApiRequestResponse response = doApiRequest(Method.PUT, "/projects/backup");
        return response.getMeta();
    }

    /**
     * Params go into the query string; fetchData gets no form values, so a POST sent from here
     * carries no body.
     */
    private ApiRequestResponse doApiRequest(Method method, String path, Object...params) {
        String url = getApiRequestUrl(path, params);
        Response response = ioHandler.fetchData(url,method);
        return handleApiResponse(response);
    }

    /**
     * File arguments become multipart parts, all under the one field name attachments. Whatever
     * remains after the files are removed must still alternate name and value for the query
     * string.
     */
    private ApiRequestResponse doApiMultipartRequest(String path, Object... params) {
        List<Object> parameters = new ArrayList<Object>();
        List<File> multipartParameters = new ArrayList<File>();

        for (Object param: params) {
            if (param instanceof File) {
                multipartParameters.add((File) param);
            } else
                parameters.add(param);
        }

        String url = getApiRequestUrl(path, parameters.toArray());
        Response response = ioHandler.fetchDataMultipart(url, "attachments", multipartParameters.toArray(new File[0]));
        return handleApiResponse(response);
    }

    private ApiRequestResponse handleApiResponse(Response response) {

        JsonObject data = null;
        String errorDetail = null;

        // Any code of 200 or more except 304 and 205 takes this branch, including the 500 the
        // handler builds for an I/O failure, so errorDetail stays null there. Codes under 200 and
        // those two keep data null and carry the reason phrase as errorDetail.
        if(ioHandler.canResponseHaveBody(response.getResponseCode())) {
            String responseContent = response.getResponseContent();
            // an empty body is treated as an empty response object
            if(responseContent.isEmpty()){
                responseContent = "{response:{}}";
            }
            // A body that is not a JSON object makes getAsJsonObject throw, and the exception
            // propagates to the caller.
            JsonObject obj = new JsonParser().parse(responseContent).getAsJsonObject();
            // Null when the body has no response key.
            data = obj.getAsJsonObject("response");
        } else {
            errorDetail = response.getMessage();
        }

        return new ApiRequestResponse(
                new ResultMeta(response.getResponseCode(), "", errorDetail),
                data
        );
    }

    private String getApiRequestUrl(String path, Object... params) {
        StringBuilder urlBuilder = new StringBuilder(host);
        urlBuilder.append("/api/public");
        urlBuilder.append(path);
        // params must alternate name then value; an odd count reads past the end at paramIndex +
        // 1.
        if (params.length > 0) {
            urlBuilder.append('?');
            try {
                // params come as name, value pairs; pairs with a null value are skipped
                for (int paramIndex = 0; paramIndex < params.length; paramIndex += 2) {
                    Object value = params[paramIndex + 1];
                    if (value != null){
                        // Only values are URL-encoded; names are appended as given.
                        urlBuilder.append(params[paramIndex]);
                        urlBuilder.append('=');
                        urlBuilder.append(URLEncoder.encode(value.toString(), "UTF-8"));
                        urlBuilder.append('&');
                    }
                }
            } catch (UnsupportedEncodingException e) {
                // The JVM always supports UTF-8, so this branch is not expected to run.
                throw new RuntimeException(e);
            }
        }
        return urlBuilder.toString();
    }

    /**
     * Pairs the status meta with the parsed response object, which is null when the code is
     * treated as having no body.
     */
    private class ApiRequestResponse {

        private JsonObject response;
        private ResultMeta meta;

        public ApiRequestResponse(ResultMeta meta, JsonObject response) {
            this.meta = meta;
            this.response = response;
        }

        public JsonObject getResponse() {
            return response;
        }

        public ResultMeta getMeta() {
            return meta;
        }
    }

    /**
     * Each helper reads one named array from the response object and maps its elements to an
     * entity class. A null response object or a missing array ends in an exception rather than an
     * empty list.
     */
    public static class ApiEntityParser {

        public static List<Run> getRuns(ApiRequestResponse response) {
            return getEntity(Run.class, "runs", response);
        }

        public static List<Project> getProjects(ApiRequestResponse response) {
            return getEntity(Project.class, "projects", response);
        }

        public static List<Script> getScripts(ApiRequestResponse response) {
            return getEntity(Script.class, "scripts", response);
        }

        private static <T> List<T> getEntity(Class<T> clazz, String fieldName, ApiRequestResponse response) {
            return JSONFieldParser.parseEntitiesList(clazz, response.getResponse().getAsJsonArray(fieldName));
        }
    }
}
