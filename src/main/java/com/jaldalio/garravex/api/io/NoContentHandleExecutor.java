package com.jaldalio.garravex.api.io;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.HttpRequestExecutor;

/**
 * Reads a body on a 204 No Content reply too, where the stock executor never does; the other
 * rules are those of ApacheHttpIOHandler.canResponseHaveBody, and a HEAD reply has no body.
 */
public class NoContentHandleExecutor extends HttpRequestExecutor {

    @Override
    protected boolean canResponseHaveBody(HttpRequest request, HttpResponse response) {
        return super.canResponseHaveBody(request, response)
                || response.getStatusLine().getStatusCode() == HttpStatus.SC_NO_CONTENT
                && !"HEAD".equalsIgnoreCase(request.getRequestLine().getMethod());
    }
}
