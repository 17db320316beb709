/*
 * Maps each element of a JSON array to the given type with a fresh Gson instance, returning the
 * results in array order.
 */
package com.jaldalio.garravex.api;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class JSONFieldParser {

    public static <T> List<T> parseEntitiesList(Type typeOfT, JsonArray jsonArray) {
        Gson gson = new Gson();
        List<T> data = new ArrayList<T>();
        for (JsonElement element : jsonArray) {
            try {
                data.add(gson.fromJson(element, typeOfT));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return data;
    }
}
