// Stand-in of the engine's widget description: here only the app whose folders the widget's paths point into.
package com.uzmap.pkg.uzkit;

import android.content.Context;

public class UZWidgetInfo {

    final Context context;

    public UZWidgetInfo(Context context) {
        this.context = context;
        UZUtility.appContext = context;
    }
}
