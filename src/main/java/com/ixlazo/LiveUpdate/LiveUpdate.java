/*
 * Exposes a React Native module that lets JavaScript download zipped bundles and reload the app on
 * the newest one. Static getJSBundleFile and getPreviewBundleFile pick a bundle path from files
 * stored by LiveUpdateUtils, falling back to the packaged asset bundle. Download methods hand the
 * URL and a target folder to LiveUpdateUtils and settle the promise from its callback. restartApp
 * swaps the loader inside the ReactInstanceManager by reflection, then asks it to rebuild the
 * React context on the main thread, recreating the activity if that throws. Constructing the
 * module first prunes stale update folders.
 */
package com.ixlazo.LiveUpdate;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.lang.reflect.Field;

public class LiveUpdate extends ReactContextBaseJavaModule {

    public LiveUpdate(ReactApplicationContext reactContext) {
        super(reactContext);
        // Runs each time the module is built, before any of its methods can download, so folders
        // for older app versions and lower-numbered patches for this version are gone first.
        LiveUpdateUtils.cleanUpOldUpdates(reactContext);
    }

    public static String getJSBundleFile(Context context) {
        String latestPackageUpdatePath =
                LiveUpdateUtils.getLatestPackageUpdatePath(context);

        if (latestPackageUpdatePath == null) {
            return LiveUpdateConstants.ASSETS_BUNDLE_PREFIX + LiveUpdateConstants.DEFAULT_JS_BUNDLE_NAME;
        }

        return latestPackageUpdatePath;
    }

    /**
     * Same fallback rule for the preview folder: preview/index.android.bundle if that file exists,
     * otherwise the asset bundle path.
     */
    public static String getPreviewBundleFile(Context context) {
        String previewBundleFilePath =
                LiveUpdateUtils.getPreviewBundleFilePath(context);

        if (previewBundleFilePath == null) {
            return LiveUpdateConstants.ASSETS_BUNDLE_PREFIX + LiveUpdateConstants.DEFAULT_JS_BUNDLE_NAME;
        }

        return previewBundleFilePath;
    }

    @ReactMethod
    public void downloadAndSavePreviewBundle(
            final String previewUrl,
            final Promise promise
    ) {
        final String previewDirectoryPath =
                LiveUpdateUtils.getPreviewDirectoryPath(getReactApplicationContext());

        // Completes on a background thread and resolves with the path of index.android.bundle
        // inside the preview folder; the exception is not passed to JS, so every failure rejects
        // with the same code and message.
        LiveUpdateUtils.downloadAndUnzip(previewUrl, previewDirectoryPath,new DownloadCallback() {
            @Override
            public void onSuccess(String filePath) {
                promise.resolve(filePath);
            }

            @Override
            public void onFailure(Exception exception) {
                promise.reject("Download error", "Something went wrong");
            }
        });
    }

    @ReactMethod
    public void downloadAndSavePreviewBundleWithProgress(
            final String previewUrl,
            final Promise promise
    ) {
        final String previewDirectoryPath =
                LiveUpdateUtils.getPreviewDirectoryPath(getReactApplicationContext());

        // Same flow, but the download runs on the shared two-thread pool and emits
        // currentDownloadProgress events along the way.
        LiveUpdateUtils.downloadAndUnzipWithProgress(previewUrl, previewDirectoryPath, getReactApplicationContext(), new DownloadCallback() {
            @Override
            public void onSuccess(String filePath) {
                promise.resolve(filePath);
            }

            @Override
            public void onFailure(Exception exception) {
                exception.printStackTrace();
                promise.reject("Download error", "Something went wrong");
            }
        });
    }

    @ReactMethod
    public void downloadUpdatePackage(
            final String updateUrl,
            final String releaseVersion,
            final Promise promise
    ) {
        final String appVersion = LiveUpdateUtils.getAppVersion(getReactApplicationContext());
        // Folder names take the form versionName-release, e.g. app 1.4.0 and release 12 give
        // 1.4.0-12, which the folder pattern in LiveUpdateUtils matches; a null versionName gives
        // null-12, which it never matches.
        final String packageDirectoryName = appVersion + "-" + releaseVersion;
        final String packageDirectoryPath =
                LiveUpdateUtils.getPackageUpdatesDirectoryPath(getReactApplicationContext());
        final String packageDirectoryFullPath =
                LiveUpdateUtils.appendPathComponent(packageDirectoryPath, packageDirectoryName);

        // Resolving only means the files are unpacked; the new bundle is picked up the next time
        // getJSBundleFile runs, for example through restartApp.
        LiveUpdateUtils.downloadAndUnzip(updateUrl, packageDirectoryFullPath,
            new DownloadCallback() {
                @Override
                public void onSuccess(String filePath) {
                    promise.resolve(filePath);
                }

                @Override
                public void onFailure(Exception exception) {
                    promise.reject("Download error", "Something went wrong");
                }
            });
    }

    /**
     * Used only when recreateReactContextInBackground throws; recreates the current activity on
     * the UI thread and does nothing when there is no current activity.
     */
    private void loadBundleLegacy() {
        final Activity currentActivity = getCurrentActivity();
        if (currentActivity == null) {
            return;
        }

        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                currentActivity.recreate();
            }
        });
    }

    private ReactInstanceManager resolveInstanceManager() throws NoSuchFieldException, IllegalAccessException {
        final Activity currentActivity = getCurrentActivity();
        if (currentActivity == null) {
            return null;
        }

        // The cast requires the application to implement ReactApplication; a ClassCastException
        // reaches restartApp's catch and rejects the promise.
        ReactApplication reactApplication = (ReactApplication) currentActivity.getApplication();
        return reactApplication.getReactNativeHost().getReactInstanceManager();
    }

    private void setJSBundle(ReactInstanceManager instanceManager, String latestJSBundleFile) throws IllegalAccessException {
        try {
            JSBundleLoader latestJSBundleLoader;

            if (latestJSBundleFile.toLowerCase().startsWith(LiveUpdateConstants.ASSETS_BUNDLE_PREFIX)) {
                latestJSBundleLoader = JSBundleLoader.createAssetLoader(getReactApplicationContext(), latestJSBundleFile, false);
            } else {
                latestJSBundleLoader = JSBundleLoader.createFileLoader(latestJSBundleFile);
            }

            // The private mBundleLoader field is replaced by reflection so the context rebuild
            // started in restartApp loads the chosen bundle.
            Field bundleLoaderField = instanceManager.getClass().getDeclaredField("mBundleLoader");
            bundleLoaderField.setAccessible(true);
            bundleLoaderField.set(instanceManager, latestJSBundleLoader);
        } catch (Exception e) {
            // Any failure, including a missing field, is rethrown without its original cause, and
            // restartApp turns it into a rejection.
            throw new IllegalAccessException("Could not setJSBundle");
        }
    }

    @ReactMethod
    public void restartApp(final Promise promise) {
        try {
            ReactInstanceManager instanceManager = resolveInstanceManager();
            if (instanceManager == null) {
                promise.reject("LiveUpdate-Restart", "No current activity");
                return;
            }

            // Chosen at restart time, so an update downloaded since launch is used if its folder
            // name matches the current app version.
            String latestJSBundleFile = LiveUpdate.getJSBundleFile(getReactApplicationContext());
            setJSBundle(instanceManager, latestJSBundleFile);

            // The rebuild is posted to the main looper to start from the UI thread; if it throws,
            // the activity is recreated instead.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        instanceManager.recreateReactContextInBackground();
                    } catch (Exception e) {
                        loadBundleLegacy();
                    }
                }
            });
            // Resolves as soon as the reload is queued, before the new context exists, so JS
            // cannot use this promise to wait for the reload.
            promise.resolve(null);
        } catch (Exception e) {
            promise.reject("LiveUpdate-Restart", "Something went wrong :S");
        }
    }

    @Override
    public String getName() {
        // The name JavaScript uses to reach this module.
        return "LiveUpdate";
    }
}
