/*
 * Names shared by the update code: asset prefix, updates and preview folder names, the bundle file
 * name and the temporary zip name.
 */
package com.ixlazo.LiveUpdate;

public class LiveUpdateConstants {
    public static final String ASSETS_BUNDLE_PREFIX = "assets://";
    public static final String PACKAGE_UPDATES_DIRECTORY_NAME = "updates";
    public static final String PREVIEW_PACKAGE_DIRECTORY_NAME = "preview";
    public static final String DEFAULT_JS_BUNDLE_NAME = "index.android.bundle";
    public static final String DOWNLOAD_FILE_NAME = "download.zip";
}
