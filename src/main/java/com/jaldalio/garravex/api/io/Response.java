package com.jaldalio.garravex.api.io;

public class Response {

    private int responseCode;
    private String message;
    private String responseContent;

    public Response(int responseCode, String message, String responseContent) {
        this.responseCode = responseCode;
        this.message = message;
        this.responseContent = responseContent;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getMessage() {
        return message;
    }

    public String getResponseContent() {
        return responseContent;
    }
}
