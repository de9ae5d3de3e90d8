package com.torbenix.ejoysdk.utils;

import android.util.JsonReader;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON helpers. The put methods swallow JSONException (a NaN number or a null key), so a caller
 * building an answer never has to catch it.
 */
public class JsonUtil {
    private static final String TAG = "JsonUtil";

    public static void putObject(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            LogUtil.w(TAG, "put " + key + " failed: " + e.getMessage());
        }
    }

    public static void putInt(JSONObject json, String key, int value) {
        putObject(json, key, value);
    }

    public static void putLong(JSONObject json, String key, long value) {
        putObject(json, key, value);
    }

    public static void putString(JSONObject json, String key, String value) {
        putObject(json, key, value);
    }

    public static void putJSONObject(JSONObject json, String key, JSONObject value) {
        putObject(json, key, value);
    }

    /**
     * Iterates the elements of a JSONArray, cast to T.
     */
    public static class JsonArrayIterator<T> implements Iterator<T> {
        private final JSONArray array;
        private int index;

        public JsonArrayIterator(JSONArray array) {
            this.array = array;
        }

        @Override
        public boolean hasNext() {
            return array != null && index < array.length();
        }

        @SuppressWarnings("unchecked")
        @Override
        public T next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            return (T) array.opt(index++);
        }
    }

    /**
     * Parses one object of a JSON array file: the reader stands inside the object, and the
     * callback reads its names and values. It returns null when the item can't be parsed.
     */
    public interface OnParseJsonArrReaderItem {
        JSONObject onParseJsonArrItem(JsonReader reader);
    }

    /**
     * Streams the objects of a file that holds one JSON array, so a long list is never held in
     * memory at once. A file that can't be opened or isn't an array has no items; an item whose
     * parse fails comes out as null, and the iteration ends after it.
     */
    public static class JsonArrReaderIterator implements Iterator<JSONObject> {
        private final OnParseJsonArrReaderItem parser;
        private JsonReader reader;

        public JsonArrReaderIterator(String path, OnParseJsonArrReaderItem parser) {
            this.parser = parser;
            try {
                reader = new JsonReader(new InputStreamReader(new FileInputStream(path),
                        StandardCharsets.UTF_8));
                reader.beginArray();
            } catch (IOException | RuntimeException e) {
                LogUtil.e(TAG, "open json array file failed: " + path + ", " + e.getMessage());
                close();
            }
        }

        @Override
        public boolean hasNext() {
            if (reader == null) {
                return false;
            }
            try {
                if (reader.hasNext()) {
                    return true;
                }
            } catch (IOException e) {
                LogUtil.e(TAG, "read json array file failed: " + e.getMessage());
            }
            close();
            return false;
        }

        @Override
        public JSONObject next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            try {
                reader.beginObject();
                JSONObject item = parser.onParseJsonArrItem(reader);
                if (item != null) {
                    reader.endObject();
                    return item;
                }
            } catch (IOException | RuntimeException e) {
                LogUtil.e(TAG, "parse json array item failed: " + e.getMessage());
            }
            close();
            return null;
        }

        private void close() {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
                reader = null;
            }
        }
    }
}
