// Stand-in of the engine's result of a *_sync method, which the engine returns to the script as it is.
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

public class ModuleResult {

    private final JSONObject mResult;

    public ModuleResult(JSONObject result) {
        mResult = result;
    }

    @Override
    public String toString() {
        return String.valueOf(mResult);
    }
}
