package app.diagnostics;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;

public class FileUtils {

    /**
     * Returns 0 when external storage is not mounted; otherwise the bytes free to this app on the
     * primary external volume.
     */
    public static long getExternalAvailableBytes() {
        // mounted/unmounted state check
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return 0;
        }

        // main external path
        File external = Environment.getExternalStorageDirectory();

        // build free space
        StatFs statFs = new StatFs(external.getAbsolutePath());
        return statFs.getAvailableBytes();
    }

    /**********************************************
     ******************** FILES *******************
     **********************************************/

    /**
     * Reads text file using specified charset name
     * @param path Path to file
     * @param charsetName Charset name
     * @return Content of text file, or null if it is missing or cannot be read
     */
    public static String readTextFile(String path, String charsetName) {

        File file = new File(path);

        if (!file.exists()) {
            if (DebugMode.debugMode) {
                Log.w("DS_IO", "Failed to load string. File not found.");
                Log.v("DS_IO", "Path: " + path);
            }
            return null;
        }

        String charset = charsetName != null ? charsetName : "utf-8";
        StringBuilder data = new StringBuilder();

        try (FileInputStream input = new FileInputStream(file)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(input, charset));

            String line;
            while ((line = reader.readLine()) != null) {
                if (data.length() > 0) {
                    data.append("\n");
                }
                data.append(line);
            }

            reader.close();
            input.close();
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return data.toString();
    }

    /**
     * Counts bytes and files over nested operations. depth tracks nesting so onProgress fires once
     * when the outermost scope ends, and onStart fires only on the first scope of the listener's
     * lifetime.
     */
    public static abstract class ProgressListener {

        private int depth = 0;
        private boolean started = false;
        private long totalBytes = 0;
        private int fileCount = 0;

        private void beginScope() {
            if (!started) {
                started = true;
                onStart();
            }
            depth++;
        }

        private void endScope() {
            // The outermost scope brings depth back to 0 and reports, so a later batch with the
            // same listener reports when it ends too.
            if (depth > 1) {
                depth--;
            }
            else {
                depth = 0;
                onProgress(totalBytes, fileCount);
            }
        }

        private void recordProgress(long bytes, boolean isFile) {
            if (isFile) {
                fileCount++;
            }
            totalBytes += bytes;
            onUpdate(totalBytes, fileCount);
        }

        /**
         * A copy closes its own scope, so beginScope and recordCopy must come in pairs.
         */
        private void recordCopy(long bytes) {
            fileCount++;
            totalBytes += bytes;
            endScope();
        }

        // Progress events
        public abstract void onStart(); // begins

        public abstract void onProgress(long progress, int itemCount); // batch done

        public abstract void onUpdate(long progress, int itemCount);
    }

    /**
     * Makes sure directory exists. If not, it will try to create
     * @param path Directory path
     * @return Directory if exists or just created. Null if the path is empty
     */
    public static synchronized File ensureDirectory(String path) {
        File result = null;
        if (path.length() > 0) {
            result = new File(path);
            if (!result.exists()) {
                result.mkdirs();
            }
        }
        return result;
    }

    public static boolean copyFile(String fromPath, String toPath) {
        return copyFile(fromPath, toPath, null);
    }

    public static boolean copyFile(String fromPath, String toPath, ProgressListener listener) {
        // get components
        String[] components = toPath.split(File.separator);

        // fetch folder path
        StringBuilder pathBuilder = new StringBuilder();
        for (int i = 0; i < components.length - 1; i++) {
            pathBuilder.append(components[i]).append(File.separator);
        }

        // ensure folder exists
        if (ensureDirectory(pathBuilder.toString()) == null) {
            new Exception("Failed to copy: directory not found").printStackTrace();
            return false;
        }
        if (listener != null) {
            listener.beginScope();
        }
        try (FileInputStream inputStream = new FileInputStream(fromPath);
             FileOutputStream outputStream = new FileOutputStream(toPath)) {

            FileChannel inChannel = inputStream.getChannel();
            FileChannel outChannel = outputStream.getChannel();

            // copy file
            long size = inChannel.size();
            // A single transferTo call may move fewer bytes than size, so it is repeated until
            // the whole file is copied; a source that ends early fails the copy.
            long copied = 0;
            while (copied < size) {
                long count = inChannel.transferTo(copied, size - copied, outChannel);
                if (count <= 0) {
                    throw new IOException("Source ended after " + copied + " of " + size + " bytes");
                }
                copied += count;
            }

            // record event
            if (listener != null) {
                listener.recordCopy(size);
            }

            // close channels
            outChannel.close();
            inChannel.close();
            outputStream.close();
            inputStream.close();
        }
        catch (IOException e) {
            Log.e("DS_IO", "Failed to copy");
            if (DebugMode.debugMode) {
                e.printStackTrace();
            }
            // copy failed: the scope opened above ends here
            if (listener != null) {
                listener.endScope();
            }
            return false;
        }
        // copy succeeded
        return true;
    }

    public static boolean deleteFile(String file) {
        return new File(file).delete();
    }

    public static boolean saveStream(InputStream stream, String path) {
        return saveStream(stream, path, null);
    }

    /**
     * Writes the stream into path, creating parent folders first. Each chunk goes through
     * recordProgress so onUpdate reports running bytes without counting files.
     */
    public static boolean saveStream(InputStream stream, String path, ProgressListener listener) {
        String[] components = path.split(File.separator);
        StringBuilder folderBuilder = new StringBuilder();
        for (int i = 0; i < components.length - 1; i++) {
            folderBuilder.append(components[i]);
            folderBuilder.append(File.separator);
        }
        File file = new File(folderBuilder.toString());

        if (!file.exists()) {
            file.mkdirs();
        }
        if (listener != null) {
            listener.beginScope();
        }
        try (FileOutputStream outputStream = new FileOutputStream(path)) {
            ByteBuffer buffer = ByteBuffer.allocateDirect(2048); // 2 KB buffer
            ReadableByteChannel input = Channels.newChannel(stream);

            FileChannel output = outputStream.getChannel();

            int batchSize;
            // Stops on 0 as well as on end of stream (-1), so a channel that returns an empty read
            // ends the copy early.
            while ((batchSize = input.read(buffer)) > 0) {
                ((Buffer) buffer).flip();
                // flip exposes only the bytes just read for writing; clear makes the buffer
                // reusable for the next read.
                output.write(buffer);
                ((Buffer) buffer).clear();

                // listener callbacks
                if (listener != null) {
                    listener.recordProgress(batchSize, false);
                }
            }

            // listener callback (copy)
            if (listener != null) {
                // Adds one file and closes the scope opened above, so onProgress fires after the
                // whole stream.
                listener.recordCopy(0);
            }

            // finish write
            if (DebugMode.debugMode) {
                Log.v("DS_IO", "Saved: " + output.size() + " bytes");
            }
            outputStream.flush();
            outputStream.close();
        }
        catch (IOException e) {
            Log.e("DS_IO", "Failed to save input stream");
            if (DebugMode.debugMode) {
                e.printStackTrace();
            }
            if (listener != null) {
                listener.endScope();
            }
            return false;
        }
        return true;
    }

    public static boolean deleteRecursively(String path) {
        return deleteRecursively(new File(path), null);
    }

    /**
     * Deletes children first because a directory must be empty before it can be removed. The
     * result reflects only the top entry; failed child deletions still count in progress.
     */
    public static boolean deleteRecursively(File file, ProgressListener listener) {
        boolean succeeded = false;
        if (listener != null) {
            listener.beginScope();
        }
        if (file.exists() && file.isDirectory()) {
            File[] list = file.listFiles();
            if (list == null) {
                // The scope opened above ends here too, so the listener's depth stays right.
                if (listener != null) {
                    listener.endScope();
                }
                return false;
            }

            // iterate
            for (File item : list) {
                if (item.isDirectory()) {
                    deleteRecursively(item, listener);
                }
                else {
                    long byteCount = item.length();
                    item.delete(); // result ignored

                    // record process
                    if (listener != null) {
                        listener.recordProgress(byteCount, true);
                    }
                }
            }
            succeeded = file.delete();
        }
        else if (file.exists()) {
            succeeded = file.delete();
        }
        if (listener != null) {
            listener.endScope();
        }
        return succeeded;
    }
}
