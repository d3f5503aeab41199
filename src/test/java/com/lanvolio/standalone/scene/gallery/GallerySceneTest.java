/*
 * Tests the gallery grid scene and provides file-building and lookup helpers that
 * GalleryDetailTest reuses. The helpers write small pictures and fake video files into a test
 * folder with set modification times. They register video metadata and a frame with Robolectric's
 * media retriever shadow, open the Gallery scene on a host, and read the table's private thumbnail
 * list. The tests check ordering and duration text, the empty state, the column pinch and
 * edit-mode deletion. They also check the loader thread across detach and reattach, and that the
 * end of a long list is scrolled to and loaded.
 */
package com.lanvolio.standalone.scene.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.config.DeviceDatabase;

import com.emw.arnix.R;
import com.lanvolio.standalone.view.GalleryTableView;
import com.lanvolio.standalone.view.render.ThumbData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import start.AppHost;
import support.TestApp;
import support.Ui;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GallerySceneTest
{
    /** A small picture file, and its modification time in seconds from now. */
    static File image(File folder, String path, int color, int secondsAgo) throws Exception
    {
        // Creates the parent folders and writes a 64×36 bitmap of one colour: PNG when the path
        // ends in .png, JPEG otherwise. It then backdates the file, since ages decide the sort
        // order, newest first.
        File file = new File(folder, path);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(path.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The 1000L keeps the product in long arithmetic, so large ages cannot overflow int.
        file.setLastModified(System.currentTimeMillis() - secondsAgo * 1000L);
        return file;
    }

    /**
     * Writes an eight-byte file that is not a playable video and backdates it. Its duration and
     * frame come only from metadata registered for its document URI, so a video file made without
     * this helper has none.
     */
    static File video(File folder, String path, String durationMs, int secondsAgo) throws Exception
    {
        File file = new File(folder, path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file))
        {
            out.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        file.setLastModified(System.currentTimeMillis() - secondsAgo * 1000L);
        // The app reads the video through its working folder's tree, by the document's URI.
        Uri tree = standin.host.FolderPicker.treeUri(folder);
        // The document id is the tree's id followed by the relative path, the same document URI
        // the app reads the file through; metadata keyed to any other URI would not be found.
        Uri document = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree) + "/" + path);
        DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), document);
        // Duration is given as a millisecond string; 5000 shows as 00:00:05 in the grid.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs);
        Bitmap frame = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        frame.eraseColor(0xFF336699);
        ShadowMediaMetadataRetriever.addFrame(source, 1_000_000L, frame);
        return file;
    }

    /**
     * Builds two day folders. The first holds a.jpg, b.png, c.mp4 and a text file; the second
     * holds d.jpg. With ages of 300, 100, 200 and 50 s, the grid lists d, b, c, a, and the text
     * file is not listed.
     */
    static File sampleGallery() throws Exception
    {
        File folder = TestApp.newFolder();
        image(folder, "images/2026-12-01/a.jpg", 0xFFFF0000, 300);
        image(folder, "images/2026-12-01/b.png", 0xFF00FF00, 100);
        video(folder, "images/2026-12-01/c.mp4", "5000", 200);
        new File(folder, "images/2026-12-01/notes.txt").createNewFile();
        image(folder, "images/2026-12-02/d.jpg", 0xFF0000FF, 50);
        return folder;
    }

    static GalleryTableView table(AppHost host)
    {
        return (GalleryTableView) Ui.inScene(host, R.id.gallery_view);
    }

    /**
     * Reads the table's private thumbnails field, the list the grid lays out in display order.
     */
    static List<ThumbData> thumbs(AppHost host)
    {
        return ReflectionHelpers.getField(table(host), "thumbnails");
    }

    static List<String> paths(AppHost host)
    {
        List<String> result = new ArrayList<>();
        for (ThumbData t : thumbs(host)) result.add(t.filePath);
        return result;
    }

    /**
     * Starts a host with devices on the folder, opens the Gallery scene and allows 1.5 s for the
     * listing to load.
     */
    static AppHost gallery(File folder)
    {
        AppHost host = TestApp.withDevices(folder);
        Ui.openScene(host, "Gallery");
        host.run(1500);
        return host;
    }

    @Test
    public void daysNewestFirstFilesNewestFirstWithVideoDuration() throws Exception
    {
        TimeZone zone = TimeZone.getDefault();
        // The listing is built under another default time zone. It is restored in finally, even if
        // the build throws, so later tests see the original.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        AppHost host;
        try
        {
            host = gallery(sampleGallery());
        }
        finally
        {
            TimeZone.setDefault(zone);
        }

        // Newer day first, then newest modification first within a day: b at 100 s, c at 200 s, a
        // at 300 s. notes.txt is left out.
        assertEquals(List.of("images/2026-12-02/d.jpg", "images/2026-12-01/b.png",
                "images/2026-12-01/c.mp4", "images/2026-12-01/a.jpg"), paths(host));
        // Only the video thumbnail carries duration text.
        assertEquals("00:00:05", thumbs(host).get(2).durationText);
        assertNull(thumbs(host).get(0).durationText);
        assertEquals(View.GONE, Ui.inScene(host, R.id.empty_text).getVisibility());
        host.run(1000);
        // After another second, the thumbnail loader has given the first item a bitmap.
        assertTrue(thumbs(host).get(0).hasBitmap());

        long t = SystemClock.uptimeMillis();
        float x = table(host).getWidth() / 2f, y = table(host).getHeight() / 2f;
        table(host).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A pinch whose last argument grows from 20 to 2400 zooms the grid, and the saved
        // galleryColumnCount becomes 2.
        table(host).dispatchTouchEvent(Ui.pinch(t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, 20));
        table(host).dispatchTouchEvent(Ui.pinch(t + 20, MotionEvent.ACTION_MOVE, x, y, 20));
        table(host).dispatchTouchEvent(Ui.pinch(t + 30, MotionEvent.ACTION_MOVE, x, y, 2400));
        host.run(300);
        assertEquals(2, app.config.SettingsStore.getPreferences(host.application()).getInt("galleryColumnCount", 0));
    }

    @Test
    public void anEmptyGalleryShowsItsText()
    {
        AppHost host = gallery(TestApp.newFolder());
        assertEquals(View.VISIBLE, Ui.inScene(host, R.id.empty_text).getVisibility());
        assertEquals("No images or videos yet.", ((android.widget.TextView) Ui.inScene(host, R.id.empty_text)).getText().toString());
    }

    private static void tapThumb(AppHost host, int index)
    {
        // Thumb coordinates are in content space, so the scroll offset is subtracted. A thumb
        // centred at y 900 with the list scrolled by 600 is tapped at y 300.
        ThumbData t = thumbs(host).get(index);
        float scroll = ReflectionHelpers.getField(table(host), "scrollOffset");
        float x = (t.getX() + t.getRight()) / 2, y = (t.getY() + t.getBottom()) / 2 - scroll;
        long now = SystemClock.uptimeMillis();
        table(host).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        table(host).dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, y, 0));
        host.run(300);
    }

    @Test
    public void editModeDeletesTheSelectedFilesThumbnailsAndEmptyDays() throws Exception
    {
        File folder = sampleGallery();
        AppHost host = gallery(folder);

        Ui.inScene(host, R.id.edit_btn).performClick();
        // Delete with nothing selected only shows a toast.
        Ui.inScene(host, R.id.delete_btn).performClick();
        assertEquals("No item is selected.", ShadowToast.getTextOfLatestToast());

        // In edit mode, these taps select items 0 and 3, d.jpg and a.jpg.
        tapThumb(host, 0);
        tapThumb(host, 3);
        Ui.inScene(host, R.id.delete_btn).performClick();
        host.run(200);
        Ui.confirm(host);
        // The wait after confirming covers both the deletion and the relisting.
        host.run(1500);

        assertFalse(new File(folder, "images/2026-12-02/d.jpg").exists());
        assertFalse(new File(folder, "images/2026-12-01/a.jpg").exists());
        // The cached thumbnail of a deleted file is removed from DeviceDatabase as well.
        assertNull(DeviceDatabase.getThumbnail("images/2026-12-02/d.jpg"));
        assertEquals(List.of("images/2026-12-01/b.png", "images/2026-12-01/c.mp4"), paths(host));
        // The delete button is hidden again once the deletion is done.
        assertEquals(View.INVISIBLE, Ui.inScene(host, R.id.delete_btn).getVisibility());
        // There is one media-scanner broadcast per deleted file, two in all.
        long scans = shadowOf(host.application()).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())).count();
        assertEquals(2, scans);

        // Entering and then cancelling edit mode brings the edit button back.
        Ui.inScene(host, R.id.edit_btn).performClick();
        Ui.inScene(host, R.id.cancel_btn).performClick();
        assertEquals(View.VISIBLE, Ui.inScene(host, R.id.edit_btn).getVisibility());
    }

    @Test
    public void aDetachedListEndsItsLoaderAndWorksWhenAttachedAgain() throws Exception
    {
        AppHost host = gallery(sampleGallery());
        GalleryTableView view = table(host);
        // The thumbnail loader's thread is taken from the looper behind the table's private
        // imageHandler.
        Thread loader = ReflectionHelpers.<android.os.Handler>getField(view, "imageHandler").getLooper().getThread();
        android.view.ViewGroup parent = (android.view.ViewGroup) view.getParent();
        int index = parent.indexOfChild(view);

        // Detaching the table must end that thread within 2 s.
        parent.removeView(view);
        loader.join(2000);
        assertFalse(loader.isAlive());

        // Put back at its old index, the table must accept a tap and draw frames again without
        // error.
        parent.addView(view, index);
        host.run(300);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, 10, 0));
        frames(host, view, 2);
    }

    /** The display's part: the list is drawn each frame, which moves its scroll on. */
    private static void frames(AppHost host, GalleryTableView view, int count)
    {
        // An offscreen bitmap of the table's size receives the drawing, and each draw is followed
        // by 50 ms of looper time.
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(screen);
        for (int i = 0; i < count; i++)
        {
            view.draw(canvas);
            host.run(50);
        }
    }

    @Test
    public void theEndOfALongListIsDrawnWhenScrolledTo() throws Exception
    {
        File folder = TestApp.newFolder();
        // Writes 130 PNGs aged 0 to 129 s, p000 newest, each a different shade. Together they make
        // a list far longer than the screen.
        for (int i = 0; i < 130; i++)
        {
            image(folder, String.format("images/2026-12-01/p%03d.png", i), 0xFF000000 | (i * 0x010203), i);
        }
        AppHost host = gallery(folder);
        GalleryTableView view = table(host);
        float x = view.getWidth() / 2f;
        // Thirty upward flings. Each starts 20 px above the bottom, moves 60 px per 16 ms step for
        // 300 px and lifts 320 px above the bottom, with frames drawn in between so the scroll
        // advances.
        for (int n = 0; n < 30; n++)
        {
            long t = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, view.getHeight() - 20, 0));
            for (int i = 1; i <= 5; i++)
            {
                view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x, view.getHeight() - 20 - i * 60, 0));
                frames(host, view, 1);
            }
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, view.getHeight() - 320, 0));
            frames(host, view, 5);
        }
        // Forty more frames let any remaining fling finish.
        frames(host, view, 40);

        List<ThumbData> all = thumbs(host);
        ThumbData last = all.get(all.size() - 1);
        for (int i = 0; i < 200 && !last.hasBitmap(); i++)
        {
            frames(host, view, 1);   // the thumbnail loader's thread, on a busy machine
        }
        // The last item's top, shifted into view coordinates by the scroll, must be above the
        // bottom edge, and that item must have its bitmap.
        float scroll = ReflectionHelpers.getField(view, "scrollOffset");
        assertTrue(last.getY() - scroll < view.getHeight());
        assertTrue(last.hasBitmap());
    }
}
