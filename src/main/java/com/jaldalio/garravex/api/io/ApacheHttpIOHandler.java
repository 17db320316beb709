/*
 * Sends requests over one Apache HttpClient and folds each reply into a Response of status code,
 * reason phrase and body text. fetchData issues GET, POST or PUT, with an optional URL-encoded
 * form on POST. fetchDataMultipart posts files as multipart parts. Both release the entity in a
 * finally block so the connection can be reused. I/O failures do not throw; they come back as code
 * 500 with the exception message as the phrase.
 */
package com.jaldalio.garravex.api.io;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class ApacheHttpIOHandler {

    /**
     * Form values come as name, value pairs and go in the body of a POST, out of the URL.
     */
    public Response fetchData(String url, Method method, String... form) {
        HttpUriRequest request;
        switch (method){
            case POST:
                HttpPost post = new HttpPost(url);
                List<NameValuePair> pairs = new ArrayList<NameValuePair>();
                // form must alternate name then value; an odd length reads past its end. PUT and
                // GET ignore form entirely.
                for (int index = 0; index < form.length; index += 2) {
                    pairs.add(new BasicNameValuePair(form[index], form[index + 1]));
                }
                // No entity is set when there are no form values, so the POST goes out with an
                // empty body.
                if (!pairs.isEmpty()) {
                    post.setEntity(new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8));
                }
                request = post;
                break;
            case PUT:
                request = new HttpPut(url);
                break;
            default:
                request = new HttpGet(url);
                break;
        }
        HttpResponse resp = null;
        try {
            resp = httpClient.execute(request);
            int code = resp.getStatusLine().getStatusCode();
            // Only a 200 reply has its body read here. Any other code, 201 included, returns an
            // empty content string, which the API layer then treats as an empty response object.
            if (code == 200) {
                return new Response(code, resp.getStatusLine().getReasonPhrase(), responseToString(resp));
            } else {
                return new Response(code, resp.getStatusLine().getReasonPhrase(), "");
            }
        } catch (IOException e) {
            return new Response(500, e.getMessage(), "");
        } finally {
            // The body string is read before the return value leaves, so consuming here only
            // drains the rest and frees the connection.
            if (resp != null && resp.getEntity() != null) {
                EntityUtils.consumeQuietly(resp.getEntity());
            }
        }
    }

    public Response fetchDataMultipart(String url, String paramName, File... files) {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        for (File file : files) {
            builder.addPart(paramName, new FileBody(file));
        }

        HttpPost post = new HttpPost(url);
        post.setEntity(builder.build());
        HttpResponse resp = null;

        try {
            resp = httpClient.execute(post);
            int code = resp.getStatusLine().getStatusCode();
            // Unlike fetchData, this reads the body for every code canResponseHaveBody accepts, so
            // the 201 of an import keeps its content.
            if (canResponseHaveBody(code)) {
                return new Response(code, resp.getStatusLine().getReasonPhrase(), responseToString(resp));
            } else {
                return new Response(code, resp.getStatusLine().getReasonPhrase(), "");
            }
        } catch (IOException e) {
            return new Response(500, e.getMessage(), "");
        } finally {
            if (resp != null && resp.getEntity() != null) {
                EntityUtils.consumeQuietly(resp.getEntity());
            }
        }
    }

    /**
     * True for 200 and above except 304 and 205. 1xx codes are false, while 204, 404 and 500 are
     * true. The Integer is unboxed, so null throws.
     */
    public boolean canResponseHaveBody(Integer httpStatusCode){
        return httpStatusCode >= 200 &&
                httpStatusCode != 304 &&
                httpStatusCode != 205;
    }

    private String responseToString(HttpResponse response) {
        try {
            // Read failures are rethrown unchecked, so they pass by the IOException catch in the
            // callers.
            return EntityUtils.toString(response.getEntity());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Instance initializers run before any method can be called, so this client exists for every
     * request even though it is declared last.
     */
    private HttpClient httpClient = HttpClients.custom()
            .setRequestExecutor(new NoContentHandleExecutor())
            .build();
}
