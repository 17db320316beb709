package com.jaldalio.garravex.api;

public class Result<T> {

    private ResultMeta meta;
    private T result;

    public Result(ResultMeta meta, T result) {
        this.meta = meta;
        this.result = result;
    }

    public ResultMeta getMeta() {
        return meta;
    }

    public T getResult() {
        return result;
    }
}
