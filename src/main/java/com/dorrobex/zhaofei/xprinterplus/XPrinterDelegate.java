/*
 * Keeps the application context in a static field when the application is created, so other code
 * can read it through a static getter; the activity callbacks do nothing.
 */
package com.dorrobex.zhaofei.xprinterplus;

import android.app.Activity;
import android.content.Context;

import com.uzmap.pkg.uzcore.uzmodule.AppInfo;
import com.uzmap.pkg.uzcore.uzmodule.ApplicationDelegate;

public class XPrinterDelegate extends ApplicationDelegate {

    /**
     * Stays null until onApplicationCreate runs, so getContext returns null before then.
     */
    private static Context mContext;

    @Override
    public void onApplicationCreate(Context context, AppInfo appInfo) {
        // The application context is kept rather than the given context, because a static field
        // lives as long as the process.
        mContext = context.getApplicationContext();
    }


    public static Context getContext() {
        return mContext;
    }

    @Override
    public boolean supportMulti() {
        return false;
    }

    @Override
    public void onActivityFinish(Activity activity, AppInfo appInfo) {
    }

    @Override
    public void onActivityPause(Activity activity, AppInfo appInfo) {

    }

    @Override
    public void onActivityResume(Activity activity, AppInfo appInfo) {

    }
}
