// Stand-in of the engine's call context: the JSON parameters of one script call and the callback its results go to.
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONArray;
import org.json.JSONObject;

public class UZModuleContext {

    /** The script's callback: err is null on success; isLast false keeps it open for more results. */
    public interface Callback {
        void onResult(JSONObject ret, JSONObject err, boolean isLast);
    }

    private final JSONObject mParams;
    private final Callback mCallback;

    public UZModuleContext(JSONObject params, Callback callback) {
        mParams = params == null ? new JSONObject() : params;
        mCallback = callback;
    }

    public int optInt(String name, int defaultValue) {
        return mParams.optInt(name, defaultValue);
    }

    public String optString(String name) {
        return mParams.optString(name);
    }

    public boolean optBoolean(String name, boolean defaultValue) {
        return mParams.optBoolean(name, defaultValue);
    }

    public JSONArray optJSONArray(String name) {
        return mParams.optJSONArray(name);
    }

    public JSONObject optJSONObject(String name) {
        return mParams.optJSONObject(name);
    }

    public void success(JSONObject ret, boolean isLast) {
        mCallback.onResult(ret, null, isLast);
    }

    public void error(JSONObject ret, JSONObject err, boolean isLast) {
        mCallback.onResult(ret, err, isLast);
    }
}
