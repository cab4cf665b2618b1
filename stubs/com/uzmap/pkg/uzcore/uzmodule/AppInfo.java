package com.uzmap.pkg.uzcore.uzmodule;

/** Stand-in of the engine's description of the app, handed to an ApplicationDelegate. */
public class AppInfo {
}
