// Stand-in of the engine's web view, as the engine hands it to a module: the activity it lives in, the widget it
// shows, and the routing of activity results back to the module that asked for them.
package com.uzmap.pkg.uzcore;

import android.app.Activity;
import android.content.Intent;

import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzkit.UZWidgetInfo;

import java.util.HashMap;
import java.util.Map;

public class UZWebView {

    private final Activity mActivity;
    private final UZWidgetInfo mWidgetInfo;
    private final Map<Integer, UZModule> mResultModules = new HashMap<>();

    public UZWebView(Activity activity) {
        mActivity = activity;
        mWidgetInfo = new UZWidgetInfo(activity.getApplicationContext());
    }

    public Activity getActivity() {
        return mActivity;
    }

    public UZWidgetInfo getWidgetInfo() {
        return mWidgetInfo;
    }

    public void startActivityForResult(UZModule module, Intent intent, int requestCode) {
        mResultModules.put(requestCode, module);
        mActivity.startActivityForResult(intent, requestCode);
    }

    /** Called by the host when an activity started for a result finishes. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        UZModule module = mResultModules.remove(requestCode);
        if (module != null) {
            module.onActivityResult(requestCode, resultCode, data);
        }
    }
}
