/*
 * Handles the files behind live updates: it builds paths under the app's files directory,
 * downloads a zip over HTTP into a target folder, unpacks it there and deletes the zip. Update
 * folders are named versionName-number; getLatestPackageUpdatePath picks the highest number for
 * the running version and cleanUpOldUpdates deletes outdated ones. Downloads run off the calling
 * thread, either on a new Thread or on a shared two-thread pool through DownloadTask, which also
 * emits progress events to JavaScript on the main thread. Results come back through
 * DownloadCallback on the worker thread.
 */
package com.ixlazo.LiveUpdate;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;

public class LiveUpdateUtils {
    /**
     * Shared by every progress download; with two threads a third concurrent download waits in the
     * queue until one finishes.
     */
    public static ExecutorService executorService = Executors.newFixedThreadPool(2);

    /**
     * Returns versionName from the manifest, which update folder names embed; null if the package
     * lookup fails.
     */
    public static String getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String getAppDirectoryPath(Context context) {
        // Internal storage root; both the updates and preview folders sit directly under it.
        return context.getFilesDir().getAbsolutePath();
    }

    public static String appendPathComponent (String path, String component) {
        // Joins with the platform separator and makes the result absolute, e.g. the files path
        // plus preview gives the files path followed by /preview.
        File file = new File(path, component);
        return file.getAbsolutePath();
    }

    public static String getPreviewDirectoryPath(Context context) {
        String appDirectoryPath = getAppDirectoryPath(context);
        return appendPathComponent(appDirectoryPath, LiveUpdateConstants.PREVIEW_PACKAGE_DIRECTORY_NAME);
    }

    public static String getPreviewBundleFilePath(Context context) {
        String previewDirectoryPath = getPreviewDirectoryPath(context);
        String indexFilePath = appendPathComponent(previewDirectoryPath, LiveUpdateConstants.DEFAULT_JS_BUNDLE_NAME);

        File indexFile = new File(indexFilePath);
        // Null signals that no preview has been unpacked, which getPreviewBundleFile maps to the
        // asset bundle.
        return indexFile.exists() ? indexFilePath : null;
    }

    public static String getPackageUpdatesDirectoryPath(Context context) {
        String appDirectoryPath = getAppDirectoryPath(context);
        return appendPathComponent(appDirectoryPath, LiveUpdateConstants.PACKAGE_UPDATES_DIRECTORY_NAME);
    }

    /**
     * Trims the updates folder to what can still be loaded: folders for older app versions are
     * deleted, and for the current version only the highest-numbered one stays.
     */
    public static void cleanUpOldUpdates(Context context) {
        String updatesDirectoryPath = getPackageUpdatesDirectoryPath(context);
        String appVersion = getAppVersion(context);

        File updatesDirectory = new File(updatesDirectoryPath);
        if (!updatesDirectory.exists() || !updatesDirectory.isDirectory()) {
            return;
        }

        // Folder names must match in full, e.g. 1.2.3-7; anything else in updates is left alone.
        Pattern pattern = Pattern.compile("(\\d+\\.\\d+\\.\\d+)-(\\d+)");
        // lookingAt only needs a matching prefix, so versionName 1.2.3-beta still yields 1, 2 and
        // 3; a null or non-numeric versionName ends cleanup with nothing deleted.
        Matcher appVersionMatcher = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)").matcher(appVersion == null ? "" : appVersion);
        if (!appVersionMatcher.lookingAt()) {
            return;
        }
        // Numbers too large for int make parseInt throw NumberFormatException, which is not caught
        // here and reaches the module constructor.
        int appVersionMajor = Integer.parseInt(appVersionMatcher.group(1));
        int appVersionMinor = Integer.parseInt(appVersionMatcher.group(2));
        int appVersionBuild = Integer.parseInt(appVersionMatcher.group(3));

        File[] updatesSubdirectories = updatesDirectory.listFiles(File::isDirectory);
        // Highest patch number kept so far for the current version; starting at -1 lets any parsed
        // number, including 0, win the first time.
        int patchVersionNumber = -1;
        File latestUpdateDirectory = null;

        for (File updateSubdirectory : updatesSubdirectories) {
            Matcher matcher = pattern.matcher(updateSubdirectory.getName());

            if (matcher.matches()) {
                String patchVersion = matcher.group(1);
                String[] subdirectoryVersionComponents = patchVersion.split("\\.");
                int patchVersionMajor = Integer.parseInt(subdirectoryVersionComponents[0]);
                int patchVersionMinor = Integer.parseInt(subdirectoryVersionComponents[1]);
                int patchVersionBuild = Integer.parseInt(subdirectoryVersionComponents[2]);
                int patchVersionNumberCurrent = Integer.parseInt(matcher.group(2));

                // Older version by major, then minor, then build: app 1.2.3 deletes 1.2.2-5 and
                // 0.9.9-1 but keeps 1.3.0-1, since newer versions are not touched.
                if (patchVersionMajor < appVersionMajor ||
                        (patchVersionMajor == appVersionMajor && patchVersionMinor < appVersionMinor) ||
                        (patchVersionMajor == appVersionMajor && patchVersionMinor == appVersionMinor && patchVersionBuild < appVersionBuild)) {
                    deleteDirectory(updateSubdirectory);
                    continue;
                }

                // Among folders for exactly this version only the highest number survives: if
                // 1.2.3-4 is listed before 1.2.3-9, 4 is deleted when 9 arrives; in the other
                // order 4 is deleted on the spot. Equal numbers such as 1.2.3-04 and 1.2.3-4 keep
                // whichever was listed first.
                if (patchVersionMajor == appVersionMajor && patchVersionMinor == appVersionMinor && patchVersionBuild == appVersionBuild) {
                    if (patchVersionNumberCurrent > patchVersionNumber) {
                        if (latestUpdateDirectory != null) {
                            deleteDirectory(latestUpdateDirectory);
                        }

                        latestUpdateDirectory = updateSubdirectory;
                        patchVersionNumber = patchVersionNumberCurrent;
                    } else {
                        deleteDirectory(updateSubdirectory);
                    }
                }
            }
        }
    }

    /**
     * Unlike cleanup, the version part must equal versionName as a string, so folder 1.2.3-7
     * matches only when versionName is exactly 1.2.3.
     */
    public static String getLatestPackageUpdatePath(Context context) {
        String updatesDirectoryPath = getPackageUpdatesDirectoryPath(context);
        String appVersion = getAppVersion(context);

        File updatesDirectory = new File(updatesDirectoryPath);
        if (!updatesDirectory.exists() || !updatesDirectory.isDirectory()) {
            return null;
        }

        String latestUpdateFilePath = null;
        Pattern pattern = Pattern.compile("(\\d+\\.\\d+\\.\\d+)-(\\d+)");
        int patchVersionNumber = -1;

        File[] updatesSubdirectories = updatesDirectory.listFiles(File::isDirectory);

        for (File updateSubdirectory : updatesSubdirectories) {
            Matcher matcher = pattern.matcher(updateSubdirectory.getName());

            if (matcher.matches()) {
                String patchVersion = matcher.group(1);
                int patchVersionNumberCurrent = Integer.parseInt(matcher.group(2));

                // The number is compared as an int, so 1.2.3-2 and 1.2.3-10 pick 10; strictly
                // greater keeps the first of equal numbers.
                if (patchVersion.equals(appVersion) && patchVersionNumberCurrent > patchVersionNumber) {
                    latestUpdateFilePath = updateSubdirectory.getAbsolutePath();
                    patchVersionNumber = patchVersionNumberCurrent;
                }
            }
        }

        if (latestUpdateFilePath == null) {
            return null;
        }

        // Points at the bundle inside the chosen folder, which is the folder downloadUpdatePackage
        // unpacked into.
        return appendPathComponent(latestUpdateFilePath, LiveUpdateConstants.DEFAULT_JS_BUNDLE_NAME);
    }

    /**
     * Starts a new thread per call; the callback fires on that thread, not the UI thread.
     */
    public static void downloadAndUnzip(final String urlString, final String destinationPath, final DownloadCallback callback) {
        Thread thread = new Thread(() -> {
            try {
                File downloadedFile = downloadFile(urlString, destinationPath);
                if (downloadedFile != null) {
                    File destinationDirectory = new File(destinationPath);
                    // The zip sits inside the folder it is unpacked into, so it is deleted
                    // afterwards to leave only the archive contents.
                    unzipFile(downloadedFile, destinationDirectory);

                    boolean delete = downloadedFile.delete();
                    if (!delete) {
                        System.err.println("Failed to delete the zip file: " + downloadedFile.getAbsolutePath());
                    }

                    // The reported path is built, not checked, so it names a real file only when
                    // the archive holds index.android.bundle at its root.
                    callback.onSuccess(LiveUpdateUtils.appendPathComponent(destinationPath, LiveUpdateConstants.DEFAULT_JS_BUNDLE_NAME));
                } else {
                    callback.onFailure(new IOException("Downloaded file is null"));
                }
            } catch (IOException e) {
                // Only IOException is caught, which covers a malformed URL, a non-200 response and
                // a zip entry outside the folder.
                e.printStackTrace();
                callback.onFailure(e);
            }
        });
        thread.start();
    }

    public static void downloadAndUnzipWithProgress(final String urlString, final String destinationPath, final ReactApplicationContext  context, final DownloadCallback callback) {
        // DownloadTask only fetches the zip; this wrapper then unpacks it on the same pool thread,
        // deletes it and reports the bundle path instead of the zip path.
        executorService.execute(new DownloadTask(urlString, destinationPath, context, new DownloadCallback() {
            @Override
            public void onSuccess(String filePath) {
                File downloadedFile = new File(filePath);
                try {
                    unzipFile(downloadedFile, new File(destinationPath));

                    boolean delete = downloadedFile.delete();
                    if (!delete) {
                        System.err.println("Failed to delete the zip file: " + downloadedFile.getAbsolutePath());
                    }

                    callback.onSuccess(LiveUpdateUtils.appendPathComponent(destinationPath, LiveUpdateConstants.DEFAULT_JS_BUNDLE_NAME));
                } catch (Exception exception) {
                    // Any exception from unpacking is caught so the outer callback always hears
                    // back.
                    exception.printStackTrace();
                    callback.onFailure(exception);
                }
            }

            @Override
            public void onFailure(Exception exception) {
                exception.printStackTrace();
                callback.onFailure(exception);
            }
        }));
    }

    /**
     * Streams the response body into download.zip inside the destination folder and returns that
     * file; an existing download.zip there is overwritten.
     */
    private static File downloadFile(String urlString, String destinationDirectoryPath) throws IOException {
        HttpURLConnection urlConnection;
        URL url = new URL(urlString);

        // Case-sensitive scheme check; the HTTPS branch also turns on redirect following for this
        // connection.
        if (urlString.startsWith("https")) {
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setInstanceFollowRedirects(true);
        } else {
            urlConnection = (HttpURLConnection) url.openConnection();
        }

        try {
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0");
            urlConnection.connect();

            int responseCode = urlConnection.getResponseCode();
            // Only 200 counts as success; any other status throws before anything is written.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP error code: " + responseCode);
            }

            File destinationDirectory = new File(destinationDirectoryPath);
            // mkdirs also creates missing parents, e.g. the updates folder the first time an
            // update is downloaded.
            if (!destinationDirectory.exists() && !destinationDirectory.mkdirs()) {
                throw new IOException("Failed to create destination directory: " + destinationDirectoryPath);
            }

            File zipFile = new File(destinationDirectoryPath, LiveUpdateConstants.DOWNLOAD_FILE_NAME);

            try (InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                 FileOutputStream fileOutputStream = new FileOutputStream(zipFile);
                 BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream, 1024)) {

                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer, 0, 1024)) != -1) {
                    bufferedOutputStream.write(buffer, 0, bytesRead);
                }

                bufferedOutputStream.flush();
            }

            return zipFile;
        } finally {
            // Runs after the streams close, on success or failure.
            urlConnection.disconnect();
        }
    }

    private static void unzipFile(File zipFile, File destinationDirectory) throws IOException {
        // Canonical form resolves .. and symbolic links, so entry paths can be compared to it as
        // plain strings.
        String destinationRootPath = destinationDirectory.getCanonicalPath();
        try (ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)))) {
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                File entryDestination = new File(destinationDirectory, entry.getName());
                // Reject entries that would be written outside the destination directory
                String entryPath = entryDestination.getCanonicalPath();
                // Example: with root /x/preview, entry ../other resolves to /x/other and throws;
                // the separator suffix also stops a sibling such as /x/preview2/a from passing as
                // a prefix match. Entries written before the throw stay on disk.
                if (!entryPath.equals(destinationRootPath) && !entryPath.startsWith(destinationRootPath + File.separator)) {
                    throw new IOException("Zip entry outside destination directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    boolean created = entryDestination.mkdirs();
                    if (!created) {
                        System.err.println("Failed to create directory: " + entryDestination.getAbsolutePath());
                    }
                } else {
                    File parentDir = entryDestination.getParentFile();
                    // Parents are created on demand because a file entry can come without an
                    // earlier entry for its folder.
                    if (!parentDir.exists()) {
                        boolean createdParent = parentDir.mkdirs();
                        if (!createdParent) {
                            System.err.println("Failed to create directory: " + parentDir.getAbsolutePath());
                        }
                    }

                    try (FileOutputStream fileOutputStream = new FileOutputStream(entryDestination);
                         BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream, 1024)) {

                        byte[] buffer = new byte[1024];
                        int bytesRead;
                        // Reading from the ZipInputStream returns -1 at the end of the current
                        // entry, not of the whole archive.
                        while ((bytesRead = zipInputStream.read(buffer, 0, 1024)) != -1) {
                            bufferedOutputStream.write(buffer, 0, bytesRead);
                        }

                        bufferedOutputStream.flush();
                    }
                }
                // Moves past the current entry before getNextEntry, for directories as well as
                // files.
                zipInputStream.closeEntry();
            }
        }
    }

    /**
     * Download step of the progress flow: runs on the pool, writes download.zip into the
     * destination, reports its path and emits currentDownloadProgress events along the way.
     */
    static class DownloadTask implements Runnable {
        private final String downloadUrl;
        private final DownloadCallback callback;
        private final ReactApplicationContext context;
        private final String destinationPath;

        public DownloadTask(String downloadUrl, String destinationPath, ReactApplicationContext context, DownloadCallback callback) {
            this.downloadUrl = downloadUrl;
            this.callback = callback;
            this.context = context;
            this.destinationPath = destinationPath;
        }

        @Override
        public void run() {
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(downloadUrl);

                if (downloadUrl.startsWith("https")) {
                    urlConnection = (HttpsURLConnection) url.openConnection();
                    urlConnection.setInstanceFollowRedirects(true);
                } else {
                    urlConnection = (HttpURLConnection) url.openConnection();
                }

                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0");
                urlConnection.connect();

                int responseCode = urlConnection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP error code: " + responseCode);
                }

                File destinationDirectory = new File(destinationPath);
                if (!destinationDirectory.exists() && !destinationDirectory.mkdirs()) {
                    throw new IOException("Failed to create destination directory: " + destinationPath);
                }

                // -1 when the server sends no length or it does not fit in an int; then no
                // per-chunk progress is sent, only the final 100.
                long fileLength = urlConnection.getContentLength();
                try (BufferedInputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                     FileOutputStream outputStream = new FileOutputStream(new File(destinationPath, LiveUpdateConstants.DOWNLOAD_FILE_NAME));
                     BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream, 1024)) {

                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    long totalBytesRead = 0;

                    while ((bytesRead = inputStream.read(buffer, 0, 1024)) != -1) {
                        totalBytesRead += bytesRead;
                        if (fileLength > 0) {
                            // Multiplies in long before dividing, e.g. 512000 of 2048000 bytes
                            // gives 25; sent after every 1024-byte read, so the same percentage
                            // repeats many times.
                            int progress = (int) (totalBytesRead * 100 / fileLength);
                            sendProgress(progress);
                        }
                        bufferedOutputStream.write(buffer, 0, bytesRead);
                    }

                    bufferedOutputStream.flush();
                    // Sent even when the length was unknown, so JS always sees completion on
                    // success.
                    sendProgress(100);
                    // Called inside the try-with-resources after the flush, so the wrapper's
                    // unpacking runs before these streams close and before disconnect.
                    callback.onSuccess(LiveUpdateUtils.appendPathComponent(destinationPath, LiveUpdateConstants.DOWNLOAD_FILE_NAME));
                }
            } catch (Exception e) {
                // Sets the progress back to 0 for JS before reporting the failure.
                sendProgress(0);
                callback.onFailure(e);
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }

        private void sendProgress(int progress) {
            WritableMap params = Arguments.createMap();
            // The percentage travels as a double under the key progress.
            params.putDouble("progress", progress);
            // The map is built on the worker thread and emitted on the main looper.
            new Handler(Looper.getMainLooper()).post(() -> context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("currentDownloadProgress", params));
        }
    }


    /**
     * Deletes depth-first, children before parents, since File.delete fails on non-empty folders;
     * on a plain file listFiles returns null and only the file is deleted. Failed deletes are
     * ignored.
     */
    static void deleteDirectory(File file) {
        File[] allContents = file.listFiles();
        if (allContents != null) {
            for (File subfile : allContents) {
                deleteDirectory(subfile);
            }
        }
        file.delete();
    }
}
