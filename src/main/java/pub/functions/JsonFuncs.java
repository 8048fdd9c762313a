/*
 * Reads typed fields from an org.json JSONObject with a fallback. A key that is absent or holds
 * JSON null yields the default; otherwise the typed getter's result is returned. A present value
 * that cannot be converted makes the getter throw JSONException. Most helpers rethrow it
 * unchecked, so callers need no try blocks.
 */
package pub.functions;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonFuncs {
    public static String getString(JSONObject json, String name) {
        // Missing or null fields become the empty string.
        return getString(json, name, "");
    }

    public static String getString(JSONObject json, String name, String defaultValue) {
        String s = defaultValue;

        if (!json.isNull(name)) {
            try {
                s = json.getString(name);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        return s;
    }

    public static Integer getInt(JSONObject json, String name, Integer defaultValue){
        Integer i = defaultValue;

        if (!json.isNull(name)) {
            try {
                i = json.getInt(name);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        return i;
    }

    public static  Double getDouble(JSONObject json, String name){
        // The default here is 0.0, boxed as a Double.
        return getDouble(json, name, 0.);
    }

    public static Double getDouble(JSONObject json, String name, Double defaultValue){
        Double d = defaultValue;

        if (!json.isNull(name)) {
            try {
                d = json.getDouble(name);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        return d;
    }

    public static Boolean getBoolean(JSONObject json, String name, boolean defaultValue){
        Boolean b;

        if (json.isNull(name)) {
            b = defaultValue;
        } else {
            try {
                b = json.getBoolean(name);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        return b;
    }


    /**
     * Only this helper lets JSONException propagate as checked, for example when the value is
     * present but is not an object.
     */
    public static JSONObject getJSONObject(JSONObject json, String name, JSONObject defaultValue) throws JSONException {
        return !json.isNull(name) ? json.getJSONObject(name) : defaultValue;
    }
}
