/*
 * Decodes images from resources or streams into bitmaps sized to a requested frame while staying
 * within the memory the process can spare. A resource load reads only the bounds first, while a
 * stream load expects the caller's options to hold them already. Either way the decode uses
 * RGB_565 and a sample factor of at least the memory-based calculateSampleSize and the size-ratio
 * calculateInSampleSize, and the result goes to scaleBitmap for the exact size and mode. Failures
 * return null and store a code in lastError, readable through getLastError and getErrorName.
 */
package app.diagnostics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.InputStream;

public class BitmapLoader {

    // scale modes

    public static final int SCALE_MODE_FIT = 35866112; // keeps scale
    public static final int SCALE_MODE_FILL = 35866113;
    public static final int SCALE_MODE_FILL_KEEP_SCALE = 35866114; // keeps aspect ratio, fills whole frame

    /**
     * No case in scaleBitmap's switch handles this mode, so the target computed from the arguments
     * is used without aspect correction.
     */
    public static final int SCALE_MODE_FILL_KEEP_WIDTH = 35866115;

    // error codes

    public static final int LOAD_IMAGE_ERROR_OUT_OF_MEMORY = 33511904;
    public static final int LOAD_IMAGE_ERROR_FILE_NOT_FOUND = 33511905;
    public static final int LOAD_IMAGE_ERROR_BROKEN_FILE = 33511906;
    public static final int LOAD_IMAGE_ERROR_BROKEN_STREAM = 33511907;
    public static final int LOAD_IMAGE_ERROR_NO_STREAM = 33511908;
    /**
     * lastError starts at 0, which getErrorName reports as NO_ERROR, as it does any code not
     * listed here.
     */
    public static final int LOAD_IMAGE_ERROR_UNKNOWN_ERROR = 33511918;

    /**
     * Estimates the decode in KB as outWidth*outHeight*depth/scale and raises scale from 1, to at
     * most 8, until it fits what is available minus a margin. Example: 4000x3000 at depth 2 needs
     * 23437 KB; with 12000 KB allowed, scale 2 gives 11718 KB and 2 is returned. Without an app
     * context, 1 is returned.
     */
    public static int calculateSampleSize(BitmapFactory.Options options, int depth) {

        Context context = DisplayInfo.getAppContext();
        if (context == null) {
            return 1;
        }

        int requiredMemory = (options.outWidth * options.outHeight * depth) >> 10; // KB
        int availableMemory;

        MemoryMonitor memoryMonitor = new MemoryMonitor();
        memoryMonitor.sampleMemory(context, DisplayInfo.getPid());

        // verify boundaries
        int safeOffset = Math.max(memoryMonitor.totalMemoryKb / 100, 4 << 10); // 4 MB or 1% of total memory
        // With 2,000,000 KB total the margin is 20,000 KB; if the margin exceeds availableKb this
        // goes negative and the loop runs to 8.
        availableMemory = memoryMonitor.availableKb - safeOffset;

        int scale = 1;
        while (requiredMemory > availableMemory && scale < 8) { // max scale 1/8
            scale++; // since 2 is the min scale
            requiredMemory = (options.outWidth * options.outHeight * depth / scale) >> 10; // KB

            // debug options
            if (DebugMode.debugMode) {
                Log.v("DS_Media", availableMemory + " KB allowed, " + requiredMemory + " KB required. Sample scale is " + scale);
            }
        }

        // finished
        return scale;
    }

    /**
     * Only ever set to an error code and never cleared by a later success, so it describes the
     * most recent failure.
     */
    private static int lastError = 0;

    public static String getFileName(String filePath) {
        return getFileName(filePath, true);
    }

    /**
     * With no target size, scaleBitmap under FIT returns the decoded bitmap itself unless it is a
     * nine-patch.
     */
    public static Bitmap loadResource(int resource) {
        return loadResource(resource, 0, 0, SCALE_MODE_FIT);
    }

    /**
     * Uses integer ratios of the bounds to the requested size: SCALE_MODE_FILL takes the larger
     * ratio, other modes the smaller. Example: 4000x3000 into 1000x1000 gives ratios 4 and 3, so
     * FILL returns 4 and the others 3. The result is at least 1 and never below the current
     * inSampleSize, which keeps the memory factor set before it.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight, int mode) {

        // instructions
        if (reqWidth < 1 || reqHeight < 1) {
            return options.inSampleSize;
        }

        // default
        int inSampleSize;

        // parameters
        int widthRatio = options.outWidth / reqWidth;
        int heightRatio = options.outHeight / reqHeight;

        // calculate sample scale
        if (mode == SCALE_MODE_FILL) {
            inSampleSize = widthRatio > heightRatio ? widthRatio : heightRatio;
        }
        else {
            // other modes
            inSampleSize = widthRatio < heightRatio ? widthRatio : heightRatio;
        }
        inSampleSize = inSampleSize < 1 ? 1 : inSampleSize;

        // prevent default sampling
        if (inSampleSize < options.inSampleSize) {
            inSampleSize = options.inSampleSize;
        }
        return inSampleSize;
    }

    /**
     * Callers must not use source afterwards if a different bitmap comes back, because source is
     * then recycled. A missing dimension is derived from the other to keep the aspect ratio.
     * Example: 800x600 with width 0 and height 300 targets 400x300.
     */
    public static Bitmap scaleBitmap(Bitmap source, int width, int height, int scaleMode) {

        // special scaling
        if (source.isRecycled()) {
            lastError = LOAD_IMAGE_ERROR_FILE_NOT_FOUND;
            if (DebugMode.debugMode) {
                Log.w("DS_Media", "Failed to create scaled image: no source image");
            }
            return null;
        }

        // apply defaults
        if ((width < 1 || height < 1) && (scaleMode == SCALE_MODE_FILL_KEEP_SCALE || scaleMode == SCALE_MODE_FILL_KEEP_WIDTH)) {
            scaleMode = SCALE_MODE_FIT;
        }

        // compute original dimensions
        float originalWidth = source.getWidth();
        float originalHeight = source.getHeight();

        // compute width
        int targetWidth;
        if (width < 1) {
            if (height > 0) {
                targetWidth = (int)(height / originalHeight * originalWidth);
            }
            else {
                targetWidth = (int)originalWidth;
            }
        }
        else {
            targetWidth = width;
        }

        // compute height
        int targetHeight;
        if (height < 1) {
            if (targetWidth > 0) {
                targetHeight = (int)(targetWidth / originalWidth * originalHeight);
            }
            else {
                targetHeight = (int)originalHeight;
            }
        }
        else {
            targetHeight = height;
        }

        // compute scales
        float widthScale = targetWidth / originalWidth;
        float heightScale = targetHeight / originalHeight;

        // FIT and FILL_KEEP_SCALE scale both sides by the larger factor so the frame is covered;
        // FILL uses the smaller so the image fits inside. Example: 800x600 into 400x400 has
        // factors 0.5 and 0.667, giving 533x400 for FIT and 400x300 for FILL.
        switch (scaleMode) {
            case SCALE_MODE_FIT:
            case SCALE_MODE_FILL_KEEP_SCALE: {
                if (widthScale > heightScale) {
                    targetWidth = (int)(originalWidth * widthScale);
                    targetHeight = (int)(originalHeight * widthScale);
                }
                else {
                    targetWidth = (int)(originalWidth * heightScale);
                    targetHeight = (int)(originalHeight * heightScale);
                }
                break;
            }
            case SCALE_MODE_FILL: {
                if (widthScale < heightScale) {
                    targetWidth = (int)(originalWidth * widthScale);
                    targetHeight = (int)(originalHeight * widthScale);
                }
                else {
                    targetWidth = (int)(originalWidth * heightScale);
                    targetHeight = (int)(originalHeight * heightScale);
                }
                break;
            }
        }

        // check NinePatch chunk
        byte[] chunk = source.getNinePatchChunk();
        boolean isNinePatch = NinePatch.isNinePatchChunk(chunk);

        // cancel if the size already fits
        if (!isNinePatch) {
            // The keep modes compare the requested size, since their target is enlarged to cover
            // the frame and then cropped back.
            if (scaleMode != SCALE_MODE_FILL_KEEP_SCALE && scaleMode != SCALE_MODE_FILL_KEEP_WIDTH) {
                if (targetWidth == source.getWidth() && targetHeight == source.getHeight()) {
                    return source;
                }
            }
            else if (width == source.getWidth() && height == source.getHeight()) {
                return source;
            }
        }

        // native resize
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.outWidth = targetWidth;
        bounds.outHeight = targetHeight;

        // calculate real scale
        int realScale = BitmapLoader.calculateSampleSize(bounds, 4);

        // adjust boundaries
        if (realScale > 1) {
            targetWidth /= realScale;
            targetHeight /= realScale;
        }

        Bitmap scaledBitmap;

        // additional scaling for 9 Patches
        if (isNinePatch) {
            // acquire context
            Context context = DisplayInfo.getAppContext();
            // Null is returned here with source left unrecycled.
            if (context == null) {
                return null;
            }

            // create scaled image
            scaledBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(scaledBitmap);

            // scale 9 Patch
            NinePatchDrawable ninePatch = new NinePatchDrawable(context.getResources(), source, chunk, new Rect(), null);
            ninePatch.setBounds(0, 0, targetWidth, targetHeight);
            ninePatch.draw(canvas);
        }
        else {
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, true); // filter enabled

            if (resizedBitmap != null && scaleMode == SCALE_MODE_FILL_KEEP_SCALE) {
                // crop the center to the requested size, or to the scaled size where sampling or
                // rounding left it smaller
                int offsetX = (targetWidth - width) >> 1;
                int offsetY = (targetHeight - height) >> 1;
                scaledBitmap = Bitmap.createBitmap(resizedBitmap, offsetX < 0 ? 0 : offsetX, offsetY < 0 ? 0 : offsetY,
                        Math.min(width, targetWidth), Math.min(height, targetHeight));
                // Bitmap.createBitmap may return the same bitmap when the region covers all of it,
                // so only a distinct intermediate is recycled.
                if (scaledBitmap != resizedBitmap) {
                    resizedBitmap.recycle();
                }
            }
            else {
                scaledBitmap = resizedBitmap;
            }

            if (scaledBitmap == null || scaledBitmap.isRecycled()) {
                if (DebugMode.debugMode) {
                    Log.w("DS_Media", "Failed to scale image");
                }
                return source;
            }
        }

        // recycle old bitmap
        if (source != scaledBitmap) {
            source.recycle();

            // run garbage collector
            System.gc();
        }
        return scaledBitmap;
    }

    public static int getLastError() {
        return lastError;
    }

    /**
     * Bounds are read without allocating pixels; zero bounds mean the resource can't be decoded.
     * The decoded bitmap then belongs to scaleBitmap, which may recycle it.
     */
    public static Bitmap loadResource(int resource, int width, int height, int mode) {
        // obtain application context
        Context context = DisplayInfo.getAppContext();
        if (context == null) {
            return null;
        }

        // run garbage collector
        System.gc();

        // load options
        BitmapFactory.Options loadOptions = new BitmapFactory.Options();
        loadOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resource, loadOptions);

        // verify boundaries
        if (loadOptions.outWidth < 1 || loadOptions.outHeight < 1) {
            lastError = LOAD_IMAGE_ERROR_UNKNOWN_ERROR;
            return null;
        }
        // inDither is deprecated and ignored from API 24.
        if (Build.VERSION.SDK_INT < 24) {
            loadOptions.inDither = true;
        }
        loadOptions.inJustDecodeBounds = false;

        // bitmap configuration
        loadOptions.inPreferredConfig = Bitmap.Config.RGB_565; // 16bit
        loadOptions.inSampleSize = calculateSampleSize(loadOptions, 2);
        loadOptions.inSampleSize = calculateInSampleSize(loadOptions, width, height, mode);
        loadOptions.inScaled = false;

        try {
            // attempt to load
            Bitmap loadedBitmap = BitmapFactory.decodeResource(context.getResources(), resource, loadOptions);
            if (loadedBitmap == null || loadedBitmap.isRecycled()) {
                lastError = LOAD_IMAGE_ERROR_UNKNOWN_ERROR;
                if (DebugMode.debugMode) {
                    Log.w("DS_Media", "Failed to load bitmap from resource: " + resource);
                }
                return null;
            }
            // try to scale
            return scaleBitmap(loadedBitmap, width, height, mode);
        }
        catch (OutOfMemoryError e) {
            lastError = LOAD_IMAGE_ERROR_OUT_OF_MEMORY;
            Log.e("DS_Media", "Out of memory! Failed to load bitmap image.");
            if (DebugMode.debugMode) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Needs loadOptions already holding outWidth and outHeight, as from getStreamBounds, because
     * both sample factors derive from them; the options are modified in place.
     */
    public static Bitmap loadStream(InputStream stream, BitmapFactory.Options loadOptions, int width, int height, int mode) {
        // run garbage collector
        System.gc();

        // properties
        if (Build.VERSION.SDK_INT < 24) {
            loadOptions.inDither = true;
        }
        loadOptions.inJustDecodeBounds = false;

        // bitmap configuration
        loadOptions.inPreferredConfig = Bitmap.Config.RGB_565; // 16bit
        loadOptions.inSampleSize = calculateSampleSize(loadOptions, 2);
        loadOptions.inSampleSize = calculateInSampleSize(loadOptions, width, height, mode);
        loadOptions.inScaled = false;

        try {
            // attempt to load
            Bitmap loadedBitmap = BitmapFactory.decodeStream(stream, null, loadOptions);
            if (loadedBitmap == null || loadedBitmap.isRecycled()) {
                lastError = LOAD_IMAGE_ERROR_BROKEN_STREAM;
                if (DebugMode.debugMode) {
                    Log.w("DS_Media", "Failed to load bitmap from stream");
                }
                return null;
            }
            // try to scale
            return scaleBitmap(loadedBitmap, width, height, mode);
        }
        catch (OutOfMemoryError e) {
            lastError = LOAD_IMAGE_ERROR_OUT_OF_MEMORY;
            Log.e("DS_Media", "Out of memory! Failed to load bitmap image.");
            if (DebugMode.debugMode) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static BitmapFactory.Options getResourceBounds(int resource) {
        // load options
        BitmapFactory.Options loadOptions = new BitmapFactory.Options();
        loadOptions.inJustDecodeBounds = true;

        // obtain application context
        Context context = DisplayInfo.getAppContext();
        if (context == null) {
            return loadOptions;
        }

        // reference
        BitmapFactory.decodeResource(context.getResources(), resource, loadOptions);
        return loadOptions;
    }

    /**
     * The bounds pass reads from the stream, so decoding pixels afterwards needs the stream
     * reopened or rewound.
     */
    public static BitmapFactory.Options getStreamBounds(InputStream stream) {
        // load options
        BitmapFactory.Options loadOptions = new BitmapFactory.Options();
        loadOptions.inJustDecodeBounds = true;

        // reference
        BitmapFactory.decodeStream(stream, null, loadOptions);
        return loadOptions;
    }

    /**
     * Example: "dir/photo.jpg" without extension cuts at 9 - 3 - 1 = 5, giving "photo". With no
     * dot the extension is the whole name, the index goes negative and the name returns whole;
     * ".profile" gives index 0 and also returns whole.
     */
    public static String getFileName(String filePath, boolean withExtension) {
        // fetch path components
        String[] components = filePath.split(File.separator);
        if (withExtension) {
            return components[components.length - 1];
        }
        else {
            // extract

            // general offset
            int index = components[components.length - 1].length() - getFileExtension(filePath).length() - 1;
            if (index > 0) {
                return components[components.length - 1].substring(0, index);
            }
            else {
                return components[components.length - 1];
            }
        }
    }

    /**
     * Text after the last dot of the file name, e.g. "gz" for "a/b.tar.gz", or the whole name when
     * there is no dot.
     */
    public static String getFileExtension(String filePath) {
        // get file
        String file = getFileName(filePath, true);

        // count components
        String[] components = file.split("\\.");

        // return extension
        return components[components.length - 1];
    }

    public static String getErrorName(int errorCode) {

        switch (errorCode) {
            case LOAD_IMAGE_ERROR_BROKEN_STREAM:
                return "LOAD_IMAGE_ERROR_BROKEN_STREAM";
            case LOAD_IMAGE_ERROR_BROKEN_FILE:
                return "LOAD_IMAGE_ERROR_BROKEN_FILE";
            case LOAD_IMAGE_ERROR_FILE_NOT_FOUND:
                return "LOAD_IMAGE_ERROR_FILE_NOT_FOUND";
            case LOAD_IMAGE_ERROR_OUT_OF_MEMORY:
                return "LOAD_IMAGE_ERROR_OUT_OF_MEMORY";
            case LOAD_IMAGE_ERROR_NO_STREAM:
                return "LOAD_IMAGE_ERROR_NO_STREAM";
            case LOAD_IMAGE_ERROR_UNKNOWN_ERROR:
                return "LOAD_IMAGE_ERROR_UNKNOWN_ERROR";
            default:
                return "NO_ERROR";
        }
    }
}
