// Stand-in for React Native's WritableNativeMap (com.facebook.react.bridge): the object that crosses between
// native code and JavaScript, keys in insertion order, numbers as doubles; its text form is its JSON.
package com.facebook.react.bridge;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class WritableNativeMap implements WritableMap
{
    private final Map<String, Object> mValues = new LinkedHashMap<>();

    @Override
    public ReadableType getType(String name)
    {
        Object value = mValues.get(name);
        // An absent key reads as Null here, whereas React Native's map throws NoSuchKeyException
        // for a key it does not hold.
        if (value == null) return ReadableType.Null;
        if (value instanceof Boolean) return ReadableType.Boolean;
        if (value instanceof Double) return ReadableType.Number;
        if (value instanceof String) return ReadableType.String;
        if (value instanceof ReadableMap) return ReadableType.Map;
        return ReadableType.Array;
    }

    @Override
    public String getString(String name)
    {
        return (String) mValues.get(name);
    }

    @Override
    public int getInt(String name)
    {
        return ((Double) mValues.get(name)).intValue();
    }

    @Override
    public boolean getBoolean(String name)
    {
        return (Boolean) mValues.get(name);
    }

    @Override
    public ReadableMap getMap(String name)
    {
        return (ReadableMap) mValues.get(name);
    }

    @Override
    public ReadableArray getArray(String name)
    {
        return (ReadableArray) mValues.get(name);
    }

    @Override
    public ReadableMapKeySetIterator keySetIterator()
    {
        final Iterator<String> keys = mValues.keySet().iterator();
        return new ReadableMapKeySetIterator()
        {
            @Override
            public boolean hasNextKey()
            {
                return keys.hasNext();
            }

            @Override
            public String nextKey()
            {
                return keys.next();
            }
        };
    }

    @Override
    public void putString(String key, String value)
    {
        mValues.put(key, value);
    }

    @Override
    public void putInt(String key, int value)
    {
        mValues.put(key, (double) value);
    }

    @Override
    public void putDouble(String key, double value)
    {
        mValues.put(key, value);
    }

    @Override
    public void putBoolean(String key, boolean value)
    {
        mValues.put(key, value);
    }

    @Override
    public void putMap(String key, ReadableMap value)
    {
        mValues.put(key, value);
    }

    @Override
    public void putArray(String key, ReadableArray value)
    {
        mValues.put(key, value);
    }

    static Object toJsonValue(Object value)
    {
        if (value instanceof WritableNativeMap) return ((WritableNativeMap) value).toJson();
        if (value instanceof WritableNativeArray) return ((WritableNativeArray) value).toJson();
        return value == null ? JSONObject.NULL : value;
    }

    JSONObject toJson()
    {
        JSONObject json = new JSONObject();
        try
        {
            for (Map.Entry<String, Object> entry : mValues.entrySet())
            {
                json.put(entry.getKey(), toJsonValue(entry.getValue()));
            }
        }
        catch (JSONException e)
        {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    @Override
    public String toString()
    {
        return toJson().toString();
    }
}
