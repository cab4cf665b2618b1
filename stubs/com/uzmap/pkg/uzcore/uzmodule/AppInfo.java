// Stand-in of the engine's description of the app, handed to an ApplicationDelegate.
package com.uzmap.pkg.uzcore.uzmodule;

public class AppInfo {
}
