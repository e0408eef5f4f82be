// Stand-in for React Native's WritableNativeArray (com.facebook.react.bridge): the array that crosses to
// JavaScript; its text form is the JSON the script receives.
package com.facebook.react.bridge;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

public class WritableNativeArray implements WritableArray
{
    final List<Object> mValues = new ArrayList<>();

    @Override
    public int size()
    {
        return mValues.size();
    }

    @Override
    public ReadableMap getMap(int index)
    {
        return (ReadableMap) mValues.get(index);
    }

    @Override
    public void pushMap(ReadableMap value)
    {
        mValues.add(value);
    }

    JSONArray toJson()
    {
        JSONArray json = new JSONArray();
        for (Object value : mValues)
        {
            json.put(WritableNativeMap.toJsonValue(value));
        }
        return json;
    }

    @Override
    public String toString()
    {
        return toJson().toString();
    }
}
