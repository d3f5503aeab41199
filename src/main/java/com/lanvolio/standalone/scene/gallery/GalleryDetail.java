/*
 * Shows saved images and videos full screen, paging through files found under images/<subfolder>/
 * in SafStorage and starting at the index passed in the selectedIndex extra. loadPages fills the
 * GalleryView once at creation, newest subfolder name first and, within each folder, newest
 * modification time first. Tapping a page plays it inline in an overlay VideoView layer or, for
 * pages that report failure, hands the document URI to an external viewer. While videoView is
 * non-null the gallery stays paused, and stopVideo is what clears the player and resumes it.
 * Deleting the current page removes the document, its thumbnail and its media index entry, and
 * reports RESULT_OK to the caller.
 */
package com.lanvolio.standalone.scene.gallery;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import app.config.DeviceDatabase;
import app.config.GlobalVars;
import app.config.Localizer;
import app.diagnostics.BitmapLoader;
import app.diagnostics.Converter;
import app.diagnostics.DebugMode;
import app.diagnostics.DisplayInfo;
import app.diagnostics.PermissionUtils;
import app.diagnostics.RegexUtils;

import androidx.documentfile.provider.DocumentFile;

import com.emw.arnix.R;
import com.lanvolio.standalone.utils.BaseActivity;
import com.lanvolio.standalone.utils.SafStorage;
import com.lanvolio.standalone.view.GalleryView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GalleryDetail extends BaseActivity {
    private SafStorage storage;
    private GalleryView galleryView;
    private TextView filenameText;
    /**
     * Non-null exactly while an inline video is showing; onKeyUp, onPause and onResume use it to
     * tell whether playback is active.
     */
    private VideoView videoView = null;
    private ViewGroup videoLayer;

    /**
     * Works whether or not a video is showing: with none, it still hides the layer and resumes the
     * gallery. That is why completion, error, the back key and delete can all call it.
     */
    private void stopVideo() {
        if (videoView != null) {
            videoView.stopPlayback();
            videoView = null;
            videoLayer.removeAllViews();
        }

        videoLayer.setVisibility(View.GONE);
        galleryView.onResume();
    }

    public static class TouchBlockListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // swallow touches so they don't reach the gallery behind the player
            return true;
        }
    }

    private class VideoCompletionListener implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            stopVideo();
        }
    }

    private class VideoErrorListener implements MediaPlayer.OnErrorListener {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            // Returning false reports the error to VideoView as not handled, after the player has
            // already been torn down here.
            stopVideo();
            return false;
        }
    }

    private class GalleryItemListener extends GalleryView.PageListener {
        private GalleryItemListener() {
            super(GalleryDetail.this);
        }

        @Override
        public void onPageSelected(int index) {
            GalleryView.ImagePage page = galleryView.getPage(index);
            if (page == null) return;

            // Splits on File.separator and keeps the last segment, so images/x/name.mp4 yields
            // name.mp4.
            String[] pathSegs = page.source.split(File.separator);
            String filename = pathSegs[pathSegs.length - 1];

            // The formatted page creation time is the fallback title when the file name matches
            // none of the known patterns.
            String defaultText = Converter.formatDateCode(page.creationTime, 33536546);
            String parsedText = titleFromFileName(filename, defaultText);
            filenameText.setText(parsedText);
        }

        @Override
        public void onPageTapped(float x, float y, GalleryView.ImagePage page) {
            // Pages that failed to load are sent to an external video viewer; all other pages go
            // to inline playback.
            if (page.hasFailed())
                playVideoExternal(page.source);
            else
                playVideo(page.source);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gallery);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
        DisplayInfo.setStatusBarColorRes(this, R.color.indicator_color_light);

        Intent launchIntent = getIntent();
        // The default of -1 makes a missing extra fail the check below, which closes the activity.
        final int selectedIndex = launchIntent.getIntExtra("selectedIndex", -1);

        if (selectedIndex < 0) {
            if (DebugMode.debugMode)
                Log.w("3R_Gallery", "Invalid index");

            finish();
            return;
        }

        Context context = getBaseContext();
        // storage has to be set before loadPages and the listeners, because they all look
        // documents up through it.
        storage = GlobalVars.getHelper(context);

        TextView titleText = findViewById(R.id.title_text);
        titleText.setText(Localizer.translate("l10n_contents_title_gallery"));

        ImageButton closeButton = findViewById(R.id.close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ImageButton deleteButton = findViewById(R.id.delete_btn);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDelete();
            }
        });

        filenameText = findViewById(R.id.filename_text);
        videoLayer = findViewById(R.id.video_player_layer);
        videoLayer.setOnTouchListener(new TouchBlockListener());

        galleryView = findViewById(R.id.renderview);
        galleryView.setOnGalleryViewListener(new GalleryItemListener());

        // Pages are loaded before the start page is selected, so selectedIndex refers to the
        // loaded list.
        loadPages();
        galleryView.setCurrentPage(selectedIndex, true);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back while a video plays only closes the player; without a video, the key goes to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (videoView != null) {
                stopVideo();
                return true; // don't exit
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        galleryView.onPause();

        if (videoView != null)
            videoView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While a video is showing the gallery stays paused; stopVideo resumes it when the player
        // closes.
        if (videoView == null)
            galleryView.onResume();
    }

    private void confirmDelete() {
        GalleryView.ImagePage page = galleryView.getCurrentPage();
        if (page == null) return;

        String message = page.video ? Localizer.translate("l10n_delete_video") : Localizer.translate("l10n_delete_image");

        new AlertDialog.Builder(this)
                .setTitle(Localizer.translate("l10n_info"))
                .setMessage(message)
                .setPositiveButton(Localizer.translate("l10n_delete"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Inline playback is stopped before the page is removed, so no player
                        // still holds the file being deleted.
                        stopVideo();
                        GalleryView.ImagePage removedPage = galleryView.removeCurrentPage();

                        if (removedPage != null) {
                            // Looked up before the delete and handed to the media scanner after
                            // it, so the system index stays current.
                            DocumentFile oldFile = storage.findDocument(removedPage.source);
                            SafStorage.deleteDocument(oldFile);
                            DeviceDatabase.removeThumbnail(removedPage.source);

                            if (oldFile != null)
                                PermissionUtils.scanMediaFile(getBaseContext(), oldFile);

                            // RESULT_OK is set only when a page was actually removed, so the
                            // caller sees an OK result only after a real delete.
                            setResult(Activity.RESULT_OK);
                        }

                        // When no pages are left, the activity closes instead of showing an empty
                        // gallery.
                        if (galleryView.getTotalPageCount() < 1)
                            finish();

                        dialog.dismiss();
                    }
                })
                .setNegativeButton(Localizer.translate("l10n_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(true)
                .show();
    }

    public void loadPages() {
        String path = "images";
        // If the images folder is missing, no pages are added and the gallery stays empty.
        DocumentFile dirRef = storage.findDocument(path);
        if (dirRef == null || !dirRef.exists()) return;

        // find candidate sub directories
        ArrayList<DocumentFile> subdirs = new ArrayList<>();
        for (DocumentFile doc : dirRef.listFiles()) if (doc.isDirectory()) subdirs.add(doc);

        // sort sub directories by name in descending order
        Collections.sort(subdirs,
                Collections.reverseOrder(new Comparator<DocumentFile>() {
                    @Override
                    public int compare(DocumentFile o1, DocumentFile o2) {
                        String a = o1.getName(), b = o2.getName();
                        if (a == null || b == null) return 0;
                        return a.compareTo(b); // lexicographical order
                    }
                })
        );

        for (DocumentFile dateDir : subdirs)
            addMediaItems(dateDir);
    }

    /**
     * The viewer is granted read access, so another app can open the document URI.
     */
    private void playVideoExternal(String fullPath) {
        DocumentFile doc = storage.findDocument(fullPath);
        if (doc == null) return;
        Uri uri = doc.getUri();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "video/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    private void addMediaItems(DocumentFile dateDir) {
        String prefix = "images/" + dateDir.getName() + "/";

        ArrayList<DocumentFile> files = new ArrayList<>();
        for (DocumentFile doc : dateDir.listFiles())
            if (!doc.isDirectory()) {
                String fileName = doc.getName();
                if (fileName == null || fileName.isEmpty()) continue;

                String suffix = BitmapLoader.getFileExtension(fileName);
                // Only png, jpg, mp4 and avi files pass, and the extension is compared by exact
                // match with these lower-case strings.
                if (suffix.equals("png") || suffix.equals("jpg") ||
                        suffix.equals("mp4") || suffix.equals("avi"))
                    files.add(doc);
            }

        if (files.size() > 1)
            Collections.sort(files, new Comparator<DocumentFile>() {
                @Override
                public int compare(DocumentFile o1, DocumentFile o2) {
                    long t1 = o1.lastModified();
                    long t2 = o2.lastModified();
                    // With o1 at 100 and o2 at 200, ld is 100 and the result is 1, so o1 sorts
                    // after o2 and newer files come first. Testing the sign instead of casting the
                    // long difference to int avoids overflow on large gaps.
                    long ld = t2 - t1; // sort by descending time
                    if (ld < 0) return -1;
                    if (ld > 0) return 1;
                    return 0;
                }
            });

        // This second pass repeats the extension test to set each page's video flag.
        for (DocumentFile file : files) {
            String fileName = file.getName();
            if (fileName == null || fileName.isEmpty()) continue;

            String suffix = BitmapLoader.getFileExtension(fileName);

            if (suffix.equals("png") || suffix.equals("jpg")) {
                GalleryView.ImagePage page = galleryView.addPage();
                page.video = false;
                page.source = prefix + fileName;
                page.creationTime = file.lastModified();
            } else if (suffix.equals("mp4") || suffix.equals("avi")) {
                GalleryView.ImagePage page = galleryView.addPage();
                page.video = true;
                page.source = prefix + fileName;
                page.creationTime = file.lastModified();
            }
        }
    }

    // builds a readable title from known recording file name patterns
    private String titleFromFileName(String videoName, String title) {
        // The first pattern that matches wins. Tokens hold the capture groups from index 0, so a
        // name made of "[Cam] ch2_", fourteen digits and any suffix yields "[Cam] CH2 " followed
        // by the formatted time.
        String pattern = "^\\[(.+)] ch([0-9]{1,2})_([0-9]{14}).+";
        String[] tokens = RegexUtils.matchGroups(pattern, videoName, true);
        if (tokens != null) {
            long time = Converter.parseDateTime(tokens[2], 33536547);
            String readableTime = Converter.formatDateCode(time, 33536546);
            return "[" + tokens[0] + "] CH" + tokens[1] + " " + readableTime;
        }

        // Here the stamp is 19 digits or underscores, parsed with format code 33536546 instead of
        // 33536547. tokens[0], Live or Search, does not appear in the title.
        pattern = "^(Live|Search)_([0-9]{1,2})Ch_([0-9_]{19}).+";
        tokens = RegexUtils.matchGroups(pattern, videoName, true);
        if (tokens != null) {
            long time = Converter.parseDateTime(tokens[2], 33536546);
            String readableTime = Converter.formatDateCode(time, 33536546);
            return "CH" + tokens[1] + " " + readableTime;
        }

        // A plain ch prefix with no bracketed label, so the first group here is the channel.
        pattern = "^ch([0-9]{1,2})_([0-9]{14}).+";
        tokens = RegexUtils.matchGroups(pattern, videoName, true);
        if (tokens != null) {
            long time = Converter.parseDateTime(tokens[1], 33536547);
            String readableTime = Converter.formatDateCode(time, 33536546);
            return "CH" + tokens[0] + " " + readableTime;
        }

        return title;
    }

    private void playVideo(String fullPath) {
        DocumentFile videoFile = storage.findDocument(fullPath);
        // Plays nothing if the file is missing, and the gallery goes on showing its page.
        if (videoFile == null || !videoFile.exists())
            return;

        // The gallery is paused before the player is attached and stays paused until stopVideo
        // runs.
        galleryView.onPause();

        MediaController videoController = new MediaController(this);
        videoView = new VideoView(getBaseContext());
        videoView.setMediaController(videoController);
        videoView.setOnCompletionListener(new VideoCompletionListener());
        videoView.setOnErrorListener(new VideoErrorListener());
        videoView.setVideoURI(videoFile.getUri());
        videoView.start();

        // The controller is anchored only after the VideoView exists, so its controls attach to
        // that view.
        videoController.setAnchorView(videoView);

        // add the video player to main layout
        FrameLayout.LayoutParams lpFrame;
        // The player takes the full width and its own height, centred in the layer.
        lpFrame = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lpFrame.gravity = Gravity.CENTER;
        videoLayer.addView(videoView, lpFrame);
        videoLayer.setVisibility(View.VISIBLE);
    }
}
