/*
 * Converts between org.json values and plain Java collections in both directions. Incoming JSON
 * objects become nested HashMaps and arrays become ArrayLists, while JsonCreator callbacks turn
 * JSON text into model objects. Outgoing maps, lists and JsonSerializable objects become
 * JSONObject/JSONArray trees through toJsonValue. Any value that is not a JSON-native type is
 * turned into a string by formatValue. The parse helpers log failures and return null instead of
 * throwing.
 */
package com.jalvibex.library;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonUtils {

    /**
     * A JSONArray is read as a list of [key, value] pairs rather than as a list. For example,
     * [["a",1],["b",2]] gives {a=1, b=2}, and a repeated key keeps the last value.
     */
    public static HashMap toMap(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            return jsonObjectToMap((JSONObject) json);
        }
        if (json instanceof JSONArray) {
            return pairsToMap((JSONArray) json);
        }
        return null;
    }

    private static ArrayList jsonArrayToList(JSONArray array) throws JSONException {
        int length = array.length();
        ArrayList result = new ArrayList();
        for (int i = 0; i < length; i++) {
            // Each element goes through toSerializable, so nested arrays and objects become
            // ArrayList/HashMap recursively.
            result.add(toSerializable(array.get(i)));
        }
        return result;
    }

    private static HashMap jsonObjectToMap(JSONObject object) throws JSONException {
        HashMap result = new HashMap(object.length());
        Iterator iterator = object.keys();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            // isNull is checked before get, so a JSON null is stored as a Java null under its key.
            if (object.isNull(key)) {
                result.put(key, null);
                continue;
            }
            Object value = object.get(key);
            if (value instanceof JSONArray) {
                result.put(key, jsonArrayToList((JSONArray) value));
            } else if (value instanceof JSONObject) {
                result.put(key, jsonObjectToMap((JSONObject) value));
            } else {
                result.put(key, value);
            }
        }
        return result;
    }

    private static HashMap pairsToMap(JSONArray array) throws JSONException {
        HashMap result = new HashMap(array.length());
        for (int i = 0; i < array.length(); i++) {
            JSONArray pair = array.getJSONArray(i);
            // pair.get(1) is stored as is, without the nested conversion jsonObjectToMap applies.
            // An element that is not an array, or has fewer than two items, makes the whole call
            // throw.
            result.put(pair.getString(0), pair.get(1));
        }
        return result;
    }


    public static String jsonObjectToString(JSONObject object) {
        return object.toString();
    }

    public static JSONArray listToJsonArray(List list) {
        JSONArray array = new JSONArray();
        // A null list throws inside the try and yields an empty array. A conversion failure stops
        // the loop and returns the elements added so far.
        try {
            for (int i = 0; i < list.size(); i++) {
                array.put(toJsonValue(list.get(i)));
            }
        } catch (Exception e) {}
        return array;
    }

    public static ArrayList jsonArrayToStrings(JSONArray array) throws JSONException {
        ArrayList list = new ArrayList(array.length());
        for (int i = 0; i < array.length(); i++) {
            // Any element that getString rejects makes the whole call throw rather than being
            // skipped.
            list.add(array.getString(i));
        }
        return list;
    }

    /**
     * Method pack any non serializable values to serializable containers:
     * JsonArray -> ArrayList
     * JSONObject -> HashMap
     * @param value
     * @return value if it's serializable or new container if it's JSON{Array/Object}, null for other JSON types
     */
    public static Object toSerializable(Object value) throws JSONException {
        if (null != value && !(value instanceof Serializable)) {
            if (value instanceof JSONArray) {
                return jsonArrayToList((JSONArray)value);
            }
            if (value instanceof JSONObject) {
                return jsonObjectToMap((JSONObject)value);
            }
            return null;
        } else {
            return value;
        }
    }

    public static JsonSerializable parseObject(String jsonStr, JsonCreator creator) {
        if (null == jsonStr) {
            return null;
        }
        try {
            // Invalid JSON text and exceptions thrown by the creator are both logged and turned
            // into a null result.
            return creator.create(new JSONObject(jsonStr));
        } catch (Exception e) {
            Logger.logError("JsonUtils", "Failed to parse json for: " + jsonStr, e);
        }
        return null;
    }

    public static ArrayList parseList(String jsonStr, JsonCreator creator) {
        if (null == jsonStr) {
            return null;
        }

        try {
            return parseArray(new JSONArray(jsonStr), creator);
        } catch (Exception e) {
            Logger.logError("JsonUtils", "Failed to parse json for: " + jsonStr, e);
        }

        return null;
    }

    public static ArrayList parseArray(JSONArray jsonArray,
                                       JsonCreator creator) {
        if (null == jsonArray) {
            return null;
        }

        try {
            ArrayList result = new ArrayList(jsonArray.length());
            for (int i = 0; i < jsonArray.length(); i++) {
                // Every element must be a JSONObject. Elements for which the creator returns null
                // are dropped, but any exception discards the partial list and the method returns
                // null.
                Object object = creator.create(jsonArray.getJSONObject(i));
                if (null != object) {
                    result.add(object);
                }
            }
            return result;
        } catch (Exception e) {
            Logger.logError("JsonUtils", "Failed to parse json for: " + jsonArray, e);
        }

        return null;
    }

    public static JSONObject mapToJsonObject(Map map) throws JSONException {
        return buildJsonObject(map);
    }

    private static JSONObject buildJsonObject(Map map) throws JSONException {
        if  (null == map) {
            return null;
        }

        JSONObject result = new JSONObject();
        for (Map.Entry pair : (Set<Map.Entry>) map.entrySet()) {
            // Only String keys are written, so entries with other key types, including a null key,
            // are left out of the result.
            if (pair.getKey() instanceof String) {
                result.put((null != pair.getKey()) ?  (String) pair.getKey() : JSONObject.NULL.toString(), toJsonValue(pair.getValue()));
            }
        }
        return result;
    }

    public static Object toJsonValue(Object value) {
        if (null == value) {
            return JSONObject.NULL;
        } else if (value instanceof Map) {
            try { return buildJsonObject((Map)value); } catch (JSONException e) { return JSONObject.NULL; }
        } else if (value instanceof JsonSerializable) {
            return ((JsonSerializable)value).toJsonObject();
        } else if (value instanceof List) {
            return listToJsonArray((List)value);
        } else if (!isJsonValue(value)) {
            // A non-JSON type becomes an unquoted string. For example, a Short 5 becomes "5" and
            // an int[]{1,2} becomes "[1, 2]".
            return formatValue(value, false);
        } else {
            return value;
        }
    }

    public static String formatValue(Object value, boolean quotes) {
        if (null == value) {
            return null;
        } else {
            StringBuilder sb = new StringBuilder();
            Class clz = value.getClass();
            if (clz.isPrimitive() || simpleTypes.contains(clz)) {
                // Boxed scalars are lowercased, so a Character 'A' is written as "a".
                sb.append(value.toString().toLowerCase());
            } else if (clz.isArray()) {
                sb.append("[");

                for(int j = 0; j < Array.getLength(value); ++j) {
                    if (j > 0) {
                        sb.append(", ");
                    }

                    // Nested elements are formatted with quotes=true, so String[]{"x", null} gives
                    // ["x", null]. The null element comes back as null, and StringBuilder appends
                    // the text "null".
                    sb.append(formatValue(Array.get(value, j), true));
                }

                sb.append("]");
            } else if (value instanceof List) {
                List cnv = (List)value;
                sb.append("[");

                for(int j = 0; j < cnv.size(); ++j) {
                    if (j > 0) {
                        sb.append(", ");
                    }

                    sb.append(formatValue(cnv.get(j), true));
                }

                sb.append("]");
            } else if (value instanceof Map) {
                int iter = 0;
                sb.append("{");
                Map map = (Map)value;
                Iterator entryIterator = map.entrySet().iterator();

                while(entryIterator.hasNext()) {
                    Map.Entry entry = (Map.Entry)entryIterator.next();
                    if (iter > 0) {
                        sb.append(", ");
                    }

                    // Keys are written with String.valueOf inside quotes, with no escaping of
                    // their content.
                    sb.append("\"").append(entry.getKey()).append("\": ").append(formatValue(entry.getValue(), true));
                    ++iter;
                }

                sb.append("}");
            } else if (value instanceof Dictionary) {
                int iter = 0;
                sb.append("{");
                Dictionary dictionary = (Dictionary)value;
                Enumeration enumerator = dictionary.keys();

                while(enumerator.hasMoreElements()) {
                    Object key = enumerator.nextElement();
                    if (iter > 0) {
                        sb.append(", ");
                    }

                    sb.append("\"").append(key).append("\": ").append(formatValue(dictionary.get(key), true));
                    ++iter;
                }

                sb.append("}");
            } else if (value instanceof JsonSerializable) {
                sb.append(((JsonSerializable)value).toJsonObject().toString());
            } else if (quotes) {
                sb.append("\"").append(value).append("\"");
            } else {
                sb.append(value.toString());
            }

            return sb.toString();
        }
    }

    public static boolean isJsonValue(Object value) {
        Class clz = value.getClass();
        // Exact class comparison means subclasses and other Number types such as Short, Byte or
        // BigDecimal are not treated as JSON values. A null value would throw here, so callers
        // must check for null first.
        return value == JSONObject.NULL || clz == JSONObject.class || clz == JSONArray.class || clz == String.class || clz == Boolean.class || clz == Integer.class || clz == Long.class || clz == Double.class || clz == Float.class;
    }

    public static int jsonValueLength(Object value) {
        if (null == value) {
            return 0;
        }
        try {
            final JSONArray arr = new JSONArray();
            // The value is wrapped in a one-element array and the two brackets are subtracted. For
            // example, "ab" serializes as ["ab"], 6 chars, giving 4 (quotes included). A value
            // JSONArray rejects yields 0.
            arr.put(0, value);
            return arr.toString().length() -2;
        } catch (JSONException e) {}
        return 0;
    }

    private static Set createPrimitiveTypes() {
        Set primitiveTypes = new HashSet();
        primitiveTypes.add(Boolean.class);
        primitiveTypes.add(Character.class);
        primitiveTypes.add(Byte.class);
        primitiveTypes.add(Short.class);
        primitiveTypes.add(Integer.class);
        primitiveTypes.add(Long.class);
        primitiveTypes.add(Float.class);
        primitiveTypes.add(Double.class);
        return primitiveTypes;
    }

    /**
     * Used only by formatValue to pick the scalar branch for boxed primitives.
     */
    private static final Set simpleTypes = createPrimitiveTypes();


    /** Size in bytes of the value as JSON text (UTF-8); the core's attribute limits use it. */
    public static int sizeOf(Object value) {
        // String.valueOf writes a String without surrounding quotes, so "ab" measures 2 bytes here
        // but 4 in jsonValueLength. A null value becomes JSONObject.NULL, printed as "null", which
        // is 4 bytes.
        return String.valueOf(toJsonValue(value)).getBytes(java.nio.charset.StandardCharsets.UTF_8).length;
    }
}
