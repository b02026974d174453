// Stand-in for Capacitor's JSArray, which can't be had here: org.json's array.
package com.getcapacitor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class JSArray extends JSONArray {

    public JSArray() {}

    public JSArray(String json) throws JSONException {
        super(json);
    }

    @SuppressWarnings("unchecked")
    public <E> List<E> toList() throws JSONException {
        List<E> items = new ArrayList<>();
        for (int i = 0; i < length(); i++) {
            items.add((E) get(i));
        }
        return items;
    }
}
