/*
 * Drives the full-screen gallery viewer with touch and key events in a Robolectric host that draws
 * with native graphics. Each test builds a folder of files, opens the gallery and taps a thumbnail
 * to reach GalleryDetail. It then checks paging, titles, zoom, video handling, deletion, loader
 * shutdown and pinch behaviour. Private state of the GalleryView and its pages (scale,
 * scrollOffset, loadHandler) is read by reflection. After touches, host.run advances the looper so
 * posted work, animations and loader results land before the next assertion.
 */
package com.lanvolio.standalone.scene.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.emw.arnix.R;
import com.lanvolio.standalone.view.GalleryView;

import org.robolectric.util.ReflectionHelpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import start.AppHost;
import support.TestApp;
import support.Ui;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryDetailTest
{
    /**
     * Opens the viewer at the thumbnail with the given index, counted in the gallery's own sort
     * order, by tapping its centre on the gallery table. The 1500 ms run covers the scene change,
     * and the assertion stops the test early if the tap did not reach GalleryDetail.
     */
    private static AppHost open(File folder, int index)
    {
        AppHost host = GallerySceneTest.gallery(folder);
        GallerySceneTest.thumbs(host);
        java.util.List<com.lanvolio.standalone.view.render.ThumbData> thumbs = GallerySceneTest.thumbs(host);
        com.lanvolio.standalone.view.render.ThumbData t = thumbs.get(index);
        // Centre of the thumbnail's rectangle: a thumb spanning x 0..100 and y 0..60 is tapped at
        // (50, 30). No scroll offset is subtracted, so the target must lie in the unscrolled first
        // screen.
        float x = (t.getX() + t.getRight()) / 2, y = (t.getY() + t.getBottom()) / 2;
        long now = SystemClock.uptimeMillis();
        View table = Ui.inScene(host, R.id.gallery_view);
        // A down and an up 20 ms apart at the same point make a tap, not a drag or a long press.
        table.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        table.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, y, 0));
        host.run(1500);
        assertTrue(host.current() instanceof GalleryDetail);
        return host;
    }

    private static GalleryView view(AppHost host)
    {
        return (GalleryView) Ui.find(host, R.id.renderview);
    }

    private static String title(AppHost host)
    {
        return ((TextView) Ui.find(host, R.id.filename_text)).getText().toString();
    }

    /**
     * Taps the middle of the viewer, then gives 800 ms for the reaction. On a video page the tap
     * either plays the video in place or hands it to another app, as the video test checks.
     */
    private static void tapCenter(AppHost host)
    {
        GalleryView view = view(host);
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, y, 0));
        host.run(800);
    }

    @Test
    public void viewerOpensAtTheItemWithItsTitleZoomsAndSwipesOn() throws Exception
    {
        File folder = TestApp.newFolder();
        // The first name carries a channel and a 14-digit timestamp that the viewer turns into its
        // title. At 300 s old against 100 s for b.png, it sorts second, at index 1.
        GallerySceneTest.image(folder, "images/2026-12-01/ch3_20261201101530.jpg", 0xFFFF0000, 300);
        GallerySceneTest.image(folder, "images/2026-12-01/b.png", 0xFF00FF00, 100);
        AppHost host = open(folder, 1);

        // The viewer opens on the same index that was tapped in the grid.
        assertEquals(1, view(host).getCurrentPageIndex());
        assertEquals("CH3 2026-12-01 10:15:30", title(host));


        GalleryView view = view(host);
        // A slow rightward drag from 10% to 90% of the width, in eight 10% steps with 50 ms
        // between, moves back to the previous page, index 0.
        float y = view.getHeight() / 2f, x0 = view.getWidth() * 0.1f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        for (int i = 1; i <= 8; i++)
        {
            view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x0 + i * view.getWidth() * 0.1f, y, 0));
            host.run(50);
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x0 + view.getWidth() * 0.8f, y, 0));
        host.run(1500);
        assertEquals(0, view(host).getCurrentPageIndex());

        // Page 0 is fetched after the swipe. The extra second gives its loader time to decode the
        // bitmap, so the scale read next is the fitted one.
        GalleryView.ImagePage page = view(host).getPage(0);
        host.run(1000);
        assertTrue(page.isLoaded());
        // The private scale field holds the fit-to-view scale before any zoom.
        float fit = org.robolectric.util.ReflectionHelpers.getField(page, "scale");
        long t0 = SystemClock.uptimeMillis();
        float cx = view(host).getWidth() / 2f, cy = view(host).getHeight() / 2f;
        // Two taps 100 ms apart at the centre form a double tap, which must raise the scale above
        // the fitted value.
        for (int i = 0; i < 2; i++)
        {
            long t1 = SystemClock.uptimeMillis();
            view(host).dispatchTouchEvent(MotionEvent.obtain(t1, t1, MotionEvent.ACTION_DOWN, cx, cy, 0));
            view(host).dispatchTouchEvent(MotionEvent.obtain(t1, t1 + 20, MotionEvent.ACTION_UP, cx, cy, 0));
            host.run(100);
        }
        Thread.sleep(600);
        host.run(1000);
        float zoomed = org.robolectric.util.ReflectionHelpers.getField(page, "scale");
        assertTrue(zoomed > fit);
    }

    @Test
    public void videoPlaysInPlaceOrGoesToAnotherAppAndDeleteClosesTheLastOne() throws Exception
    {
        File folder = TestApp.newFolder();
        // The files are 100 s, 500 s and 900 s old, so they sort as clip.mp4, broken.mp4, bad.jpg.
        // Pages 0, 1 and 2 are therefore the video with registered metadata, the three-byte video
        // without any, and the image whose bytes do not decode.
        GallerySceneTest.video(folder, "images/2026-12-01/clip.mp4", "5000", 100);
        File broken = new File(folder, "images/2026-12-01/broken.mp4");
        java.nio.file.Files.write(broken.toPath(), new byte[] {1, 2, 3});
        broken.setLastModified(System.currentTimeMillis() - 500_000);
        File corrupt = new File(folder, "images/2026-12-01/bad.jpg");
        java.nio.file.Files.write(corrupt.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2});
        corrupt.setLastModified(System.currentTimeMillis() - 900_000);
        AppHost host = open(folder, 0);
        // The loader thread is captured while the viewer is alive, so that its end can be checked
        // after the viewer closes.
        Thread loader = ReflectionHelpers.<android.os.Handler>getField(view(host), "loadHandler").getLooper().getThread();

        tapCenter(host);
        // Page 0's video has metadata registered, so the tap plays it in the in-place layer.
        View layer = Ui.find(host, R.id.video_player_layer);
        assertEquals(View.VISIBLE, layer.getVisibility());
        // Back closes only the player layer; the viewer stays.
        host.current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        host.run(300);
        assertEquals(View.GONE, layer.getVisibility());
        assertTrue(host.current() instanceof GalleryDetail);

        view(host).setCurrentPage(1, true);
        host.run(1500);
        tapCenter(host);
        // Tapping page 1's video hands it to another app: the last intent the host sent outside is
        // a view action on a content URI.
        Intent outside = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("content", outside.getData().getScheme());

        view(host).setCurrentPage(2, true);
        host.run(1500);
        // Page 2's bytes do not decode, so its page reports failure.
        assertTrue(view(host).getPage(2).hasFailed());

        // Each round deletes the page being shown once the dialog is confirmed. Three rounds
        // remove every file, and deleting the last one leaves the viewer and returns to
        // GalleryScene.
        for (int i = 0; i < 3; i++)
        {
            Ui.find(host, R.id.delete_btn).performClick();
            host.run(200);
            Ui.confirm(host);
            host.run(500);
        }
        assertFalse(new File(folder, "images/2026-12-01/clip.mp4").exists());
        assertFalse(broken.exists());
        assertFalse(corrupt.exists());
        assertTrue(host.scene() instanceof GalleryScene);
        // Waits up to 2 s for the thread to finish before its liveness is checked.
        loader.join(2000);
        assertFalse("the viewer's loader thread ends with it", loader.isAlive());
    }

    /**
     * Reads the page's private zoom scale by reflection.
     */
    private static float scale(GalleryView.ImagePage page)
    {
        return ReflectionHelpers.getField(page, "scale");
    }

    /** Drags the current page slowly to the right and lets go; gives the pages' offset before the release. */
    private static float dragRight(AppHost host, GalleryView view)
    {
        // Starts at the centre and moves 6 px per step over eight steps, 48 px in all, which
        // matches the release point. The offset is sampled before release, while the finger still
        // holds the pages.
        float y = view.getHeight() / 2f, x0 = view.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        for (int i = 1; i <= 8; i++)
        {
            view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x0 + i * 6, y, 0));
            host.run(50);
        }
        float offset = ReflectionHelpers.getField(view, "scrollOffset");
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x0 + 48, y, 0));
        host.run(1000);
        return offset;
    }

    @Test
    public void aSecondPinchStartsFromItsOwnSpreadAndANarrowPictureDragsWithoutJumping() throws Exception
    {
        File folder = TestApp.newFolder();
        GallerySceneTest.image(folder, "images/2026-12-01/a.jpg", 0xFFFF0000, 300);
        // A 36×64 picture is taller than it is wide, unlike the 64×36 ones from
        // GallerySceneTest.image, so once fitted it is narrower than the view.
        File tall = new File(folder, "images/2026-12-01/tall.png");
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(36, 64, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF00FF00);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(tall))
        {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // Ages of 300, 200 and 100 s put c.jpg at index 0, tall.png at 1 and a.jpg at 2.
        tall.setLastModified(System.currentTimeMillis() - 200_000);
        GallerySceneTest.image(folder, "images/2026-12-01/c.jpg", 0xFF0000FF, 100);
        AppHost host = open(folder, 1);
        GalleryView view = view(host);
        GalleryView.ImagePage page = view.getPage(1);
        // Polls up to 40 times, 100 ms apart, until the bitmap is decoded.
        for (int i = 0; i < 40 && !page.isLoaded(); i++) host.run(100);
        assertTrue(page.isLoaded());

        // A slow drag to the right moves a picture narrower than the view as far as a wide one.
        float narrow = dragRight(host, view);
        // A 48 px drag is too short to change page, so the view stays on page 1.
        assertEquals(1, view.getCurrentPageIndex());
        // The wide c.jpg on page 0 gives the reference offset; both drags must agree within 2 px.
        view.setCurrentPage(0, true);
        for (int i = 0; i < 40 && !view.getPage(0).isLoaded(); i++) host.run(100);
        assertEquals(dragRight(host, view), narrow, 2f);
        view.setCurrentPage(1, true);
        host.run(1000);

        // The pinch's last argument goes from 100 to 150, so the scale must become 1.5 times the
        // fitted one, within 1% of the fitted value.
        float fit = scale(page);
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx, cy, 0));
        view.dispatchTouchEvent(Ui.pinch(t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, 100));
        view.dispatchTouchEvent(Ui.pinch(t + 20, MotionEvent.ACTION_MOVE, cx, cy, 100));
        view.dispatchTouchEvent(Ui.pinch(t + 30, MotionEvent.ACTION_MOVE, cx, cy, 150));
        float zoomed = scale(page);
        assertEquals(fit * 1.5f, zoomed, fit * 0.01f);

        // The second finger lifts and comes down again closer: nothing changes until it moves.
        view.dispatchTouchEvent(Ui.pinch(t + 40, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, 150));
        view.dispatchTouchEvent(Ui.pinch(t + 60, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, 60));
        view.dispatchTouchEvent(Ui.pinch(t + 70, MotionEvent.ACTION_MOVE, cx, cy, 60));
        // The new pointer's 60 becomes the baseline, so the scale keeps its zoomed value rather
        // than shrinking to 60/150 of it.
        assertEquals(zoomed, scale(page), fit * 0.01f);
    }
}
