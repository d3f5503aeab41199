/*
 * Shows live and recorded footage of the current device profile and drives the player controls
 * around it. setupViews registers a DraManager listener for device events and a Dra2JniLib
 * listener for decoded frames, builds the render view, timeline, bottom controls and viewer
 * overlay, then posts MSG_SHOW_CURRENT_DEVICE after animDelay so the first connect runs once the
 * layout exists; that message also sets initialized, which gates reconnects from onResume and
 * onNetworkStateChanged. The mode lives in playbackDate: null means live, otherwise it holds year,
 * month, day, hour, minute and second of the playback position, and startLiveStream and
 * startPlaybackStream switch between the two. A non-null recordDir means a backup is being
 * written; stopping only asks the device, and onRecordingChanged later runs RecordThumbnailTask to
 * export the files and clear that state. Device events are matched to the current profile by
 * deviceIndex, and most handlers ignore events for any other device.
 */
package com.lanvolio.standalone.scene.player;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.config.DeviceDatabase;
import app.config.GlobalVars;
import app.config.Localizer;
import app.config.SettingsStore;
import app.device.DeviceInfo;
import app.device.ListItem;
import app.device.ScheduleBuilder;
import app.diagnostics.BitmapLoader;
import app.diagnostics.Converter;
import app.diagnostics.DebugMode;
import app.diagnostics.DisplayInfo;
import app.diagnostics.FileUtils;
import app.diagnostics.PermissionUtils;
import app.diagnostics.SwipeDismissListener;
import app.network.NetworkStateReceiver;

import androidx.documentfile.provider.DocumentFile;

import com.emw.arnix.R;
import com.lanvolio.standalone.dra.Dra2JniLib;
import com.lanvolio.standalone.dra.DeviceListener;
import com.lanvolio.standalone.dra.DraStreamListener;
import com.lanvolio.standalone.dra.DraManager;
import com.lanvolio.standalone.utils.AudioRecorder;
import com.lanvolio.standalone.utils.BaseSceneFragment;
import com.lanvolio.standalone.utils.SafStorage;
import com.lanvolio.standalone.utils.UiHelper;
import com.lanvolio.standalone.view.OverlayButton;
import com.lanvolio.standalone.view.RenderView;
import com.lanvolio.standalone.view.TimelineBridge;
import com.lanvolio.standalone.view.TimelineView;
import com.lanvolio.standalone.view.render.SpriteItem;
import com.lanvolio.standalone.view.zoom.ChannelLayout;
import com.lanvolio.standalone.view.zoom.GridLayout;
import com.lanvolio.standalone.view.zoom.PagedLayout;
import com.lanvolio.standalone.view.zoom.SingleChannelLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Player fragment to show live/recorded footages
 */
public class PlayerFragment extends BaseSceneFragment {
    /**
     * Fade-out length in milliseconds for the in-player toast label, used when showToast(null)
     * hides it; a shown text stays for 2000 ms before MSG_HIDE_TOAST starts this fade.
     */
    private static final int toastDelay = 300;
    /**
     * Base timing unit in milliseconds: menu slides take animDelay * 3 / 2 = 300 ms, the PTZ hint
     * fades over animDelay * 15 = 3000 ms, the developer login retry waits animDelay * 5 / 2 = 500
     * ms, and the first connect is posted 200 ms after setupViews.
     */
    private static final int animDelay = 200;
    /**
     * Interval in milliseconds (10 s) between timeline reloads; onRecordsLoaded posts
     * MSG_GET_TIMELINE_DATA with it only while the shown day is today, so a past day is loaded
     * once.
     */
    private static final int reloadDelay = 10000;
    /**
     * Dead zone for drag and pinch gestures, computed once when the class loads from
     * DisplayInfo.dpToPx(50.0F); movement inside it sends the stop command instead of a move.
     */
    private static final int dragThresholdPx = (int) DisplayInfo.dpToPx(50.0F);

    /**
     * Handler message codes, each an offset from one shared base so they stay distinct;
     * MSG_DISCONNECT_DEVICE uses offset 13 rather than the next in sequence, and all six codes are
     * handled in createHandler.
     */
    private static final int MSG_SHOW_CURRENT_DEVICE = 43574272;
    /**
     * Posted 3000 ms after the latest interaction by scheduleAutoHide; it is removed while the
     * user scrubs the timeline, drags the rate slider, or has the device list or viewer overlay
     * open.
     */
    private static final int MSG_HIDE_CONTROL_DELAYED = 43574272 + 1;
    private static final int MSG_HIDE_TOAST = 43574272 + 2;
    /**
     * Periodic reload of search data for the timeline; refreshPlaybackView removes any pending one
     * before it loads data for a newly chosen date.
     */
    private static final int MSG_GET_TIMELINE_DATA = 43574272 + 3;
    /**
     * Posted only by onConnectFailed in developer mode, 500 ms after advanceLoginCode succeeds, to
     * call connectDevice again on the profile that is current when the message runs.
     */
    private static final int MSG_RECONNECT_LIVE_FOR_SLOW = 43574272 + 4;
    /**
     * Sent by StreamListener so that disconnecting a device which is no longer current runs
     * through the handler instead of inside the frame callback.
     */
    private static final int MSG_DISCONNECT_DEVICE = 43574272 + 13;

    /**
     * Static, so once the user accepts a mobile connection the choice holds for later instances in
     * the same process; checkConnectionState and onNetworkStateChanged both read it.
     */
    private static boolean forceReconnect = false;   //Flag to request to play with bad signal quality

    //Info & renderer
    private SwipeDismissListener slideController;

    /**
     * Popup of layout choices anchored to viewerButton; its visibility also counts in
     * isDeviceListShown and is the third layer closed by onBackPressed.
     */
    private OverlayButton overlayButton;

    /**
     * Shows the device name; in debug mode onDeviceConnected replaces it with the connection kind.
     */
    private TextView deviceNameText;
    /**
     * Draws the channel sprites and also holds view flags this class reads and writes directly:
     * ptzVisible, posOverlay, osdVisible and currentChannel.
     */
    private RenderView renderView;
    /**
     * In-player toast label driven by showToast, separate from the system toasts shown with
     * DisplayInfo.showToast.
     */
    private TextView toastText;
    /**
     * Toggles the bottom control layer open or closed; its selected state mirrors menuOpen.
     */
    private ImageButton menuToggleButton;
    /**
     * When checked the controls are pinned: scheduleAutoHide posts nothing,
     * MSG_HIDE_CONTROL_DELAYED does nothing, and a channel tap does not reopen the menu; the state
     * is saved as playControlPin.
     */
    private CheckBox lockCheckBox;
    /**
     * Landscape-only copies of the title bar menu and option buttons, shown by layoutMenu while
     * the title bar is hidden.
     */
    private ImageButton subMenuButton, subOptionButton;

    //Bottom control layout
    private ViewGroup bottomControlLayer;
    /**
     * Strip of the bottom layer that stays on screen when the menu is closed: the closed offset is
     * the layer height minus this handle's height.
     */
    private View bottomMenuHandle;
    /**
     * Row that rebuildControlButtons empties and refills with the control buttons in the
     * activity's key order.
     */
    private ViewGroup controlButtonLayer;

    /**
     * Kept as a field so onOptionItemClicked can reach its viewer switch methods for codes 9 and
     * 10.
     */
    private OverlayListener overlayListener;
    /**
     * Day timeline; live mode sets it to 24:00:00, playback sets it to the time held in
     * playbackDate.
     */
    private TimelineView timelineView;
    /**
     * Its position maps to a play rate through getPlayRate: 8 pauses, 11 is normal speed, and 0
     * and 16 give -32 and 32.
     */
    private SeekBar playRateSlider;
    /**
     * Hint layer that setPtzVisible(true) shows opaque and then fades to alpha 0 over 3000 ms.
     */
    private View ptzControlLayer;
    /**
     * These buttons are inflated in code rather than found in the layout, so they have no parent
     * until rebuildControlButtons adds them to the row.
     */
    private Button ptzButton, captureButton, recordButton, alarmButton, talkButton, iframeButton;
    private Button speakerButton, panicButton, posButton, osdButton, viewerButton;
    /**
     * Shows the year over the month and day of the playback date, or today in live mode; a click
     * opens the calendar.
     */
    private Button calendarButton;
    /**
     * Returns from playback to live; refreshPlaybackView and startLiveStream keep it enabled only
     * while playbackDate is set.
     */
    private ImageButton liveButton;

    //View overlays
    private ViewGroup disconnectLayer, connectProgressLayer, slowNetworkLayer, recordingProgressLayer;

    //Option controllers
    private AudioRecorder audioRecorder = new AudioRecorder();
    /**
     * Held so onDestroyView can drop it and unhook it from Dra2JniLib.
     */
    private StreamListener streamListener = null;
    /**
     * The shared DraManager instance; every device command in this class goes through it.
     */
    private DraManager draController = null;
    /**
     * One slot for the error, no-space and login dialogs; each new dialog dismisses the one
     * already held.
     */
    private AlertDialog errorDialog = null;
    /**
     * Non-null while the calendar is open; showCalendar uses it to avoid a second calendar and
     * onRecordsLoaded uses it to avoid restarting streams underneath.
     */
    private CalendarDialog calendarDialog = null;
    /**
     * Record picker, non-null while shown; like calendarDialog it stops onRecordsLoaded from
     * calling applyDeviceState.
     */
    private AlertDialog listDialog;

    //States
    private int recordChannelFlags = 0;
    /**
     * -1 before any stream has started, 0 in live and 1 in playback; it picks the menu items, the
     * title key and whether slider moves send a rate.
     */
    private int optionMode = -1;
    /**
     * Null means live; otherwise six fields year, month, day, hour, minute, second. Several
     * methods refresh it in place from the timeline cursor before mode or layout changes.
     */
    private int[] playbackDate = null;
    /**
     * Which of the day's records to load when several exist; set to 0 by the calendar, changed by
     * showRecordPicker and passed to loadRecord.
     */
    private int recordIndex = 0;
    /**
     * Whether the bottom controls are open; saved as playControlOpen by setMenuOpen.
     */
    private boolean menuOpen = true;
    /**
     * Tells the shared permission and folder-grant paths whether the grant continues a recording
     * (true) or a capture (false).
     */
    private boolean pendingRecord = false;
    /**
     * True selects PagedLayout and false GridLayout for the multi-channel view; saved as
     * viewerTypeClassic.
     */
    private boolean classicViewer = false;
    /**
     * True while the microphone recorder is sending talk-back data.
     */
    private boolean talking = false;
    /**
     * Set after the first MSG_SHOW_CURRENT_DEVICE runs; before that onResume and
     * onNetworkStateChanged do not connect.
     */
    private boolean initialized = false;
    /**
     * Cache folder of the running backup, named by its start time in milliseconds; non-null is the
     * test for recording used across the class.
     */
    private String recordDir = null;

    /**
     * Activity Callback
     * @param requestCode    Activity result request code
     * @param resultCode     Operation result code
     * @param data           Result data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the storage folder grant is handled here; other request codes reach only the
        // superclass.
        switch (requestCode) {
        case SafStorage.RC_SAF_PERMISSION:
            Context context = getContext();
            if (context == null) {
                break;
            }

            // When the helper accepts the result, the action that asked for access resumes: a
            // recording if pendingRecord is set, otherwise a capture of the channels visible now.
            SafStorage helper = GlobalVars.getHelper(context);
            if (helper.onActivityResult(context, requestCode, resultCode, data)) {
                if (pendingRecord) {
                    startRecording();
                }
                else {
                    // Frames are read again at this point, so the capture shows what is on screen
                    // after the folder picker closes, not at the first tap.
                    SpriteItem[] frames = renderView.getVisibleChannels();
                    loadTask = new CaptureTask().execute(frames);
                }
            }
            else {
                DisplayInfo.showToast(context, Localizer.translate("l10n_permission_denied"), Toast.LENGTH_SHORT);
                Log.w("3R_Player", "Write external storage permission denied");
            }
            break;
        }
    }

    /**
     * Callback when visual component destroyed
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Typed login credentials on the current profile are dropped when the view goes away.
        DeviceInfo current = GlobalVars.getCurrentProfile();
        if (current != null) {
            current.loginUser = null;
            current.loginCode = null;
        }

        //remove callback connections
        draController.setListener(null);
        // Both listeners are detached so device events and native frames stop reaching views that
        // no longer exist.
        Dra2JniLib.setStreamListener(null);
        streamListener = null;
    }

    /**
     * Pause rendering and disconnect current device
     */
    @Override
    public void onPause() {
        super.onPause();

        // Rendering and timeline drawing stop while the fragment is not visible.
        renderView.onPause();
        timelineView.pauseDrawing();

        //Keep playback time
        if (playbackDate != null) {
            // The cursor time is copied into playbackDate so that a later reconnect continues from
            // the same position.
            timelineView.getTimeFields(playbackDate);
        }

        //Stop connections
        DeviceInfo info = GlobalVars.getCurrentProfile();
        // The device is disconnected on every pause; onResume connects it again once initialized
        // is set.
        draController.disconnectDevice(info);

        //Reset sub-options
        setPtzVisible(false);
        // PTZ and talk back are turned off so the microphone recorder does not keep running in the
        // background.
        setTalking(false);
    }

    //Resume rendering and reconnect current device
    @Override
    public void onResume() {
        super.onResume();

        renderView.onResume();
        // The timeline only redraws while the menu is open; a closed menu keeps it paused.
        if (menuOpen) {
            timelineView.refresh();
        }

        // Before the first MSG_SHOW_CURRENT_DEVICE, initialized is false and the connect is left
        // to that message. When the network check fails, checkConnectionState has already shown
        // the disconnect or slow-network layer.
        if (initialized && checkConnectionState()) {
            DeviceInfo info = GlobalVars.getCurrentProfile();
            draController.connectDevice(info);
        }
        else {
            // Without a connect no device event will arrive to hide the progress layer, so it is
            // hidden here.
            connectProgressLayer.setVisibility(View.GONE);
        }
    }

    /**
     * Clear all frames when slow network connection detected
     */
    private void showSlowNetworkLayer() {
        // Switches back to the multi-channel layout, which also stops any recording, and sets zero
        // channels so no sprite from the dropped stream remains.
        applyRenderModule(-1);
        renderView.setChannelCount(0);
        timelineView.setChannelCount(0);
        timelineView.reset();

        disconnectLayer.setVisibility(View.GONE);
        slowNetworkLayer.setVisibility(View.VISIBLE);
    }

    /**
     * Start playback after selected date/channel
     */
    private void applyDeviceState() {
        DeviceInfo current = GlobalVars.getCurrentProfile();

        // A shown live or playback stream is left alone, so the repeated calls from connect,
        // connecting and search events do not restart it.
        if (current != null && (current.liveShown || current.playShown)) {
            return;
        }

        //Stop recording if changing device
        if (recordDir != null) {
            stopRecording();
        }

        //Change channel and filter if changing device
        if (playbackDate == null) {
            // The live and playback branches differ only in the connected flag they require and
            // the stream they start; both push channel names, order and count to the renderer and
            // timeline first.
            if (current == null || !current.liveConnected) {
                return;
            }

            int count = current.cameraCount;
            applyChannelNames(count);
            renderView.setSort(current.channelOrder);
            renderView.setChannelCount(count);
            timelineView.setChannelCount(count);
            // The high and low channel flags are read after the count is set, so they reflect the
            // new device.
            startLiveStream(renderView.getHighChannelFlag(), renderView.getLowChannelFlag());
        }
        else {
            if (current == null || !current.playConnected) {
                return;
            }

            int count = current.cameraCount;
            applyChannelNames(count);
            renderView.setSort(current.channelOrder);
            renderView.setChannelCount(count);
            timelineView.setChannelCount(count);
            startPlaybackStream(renderView.getHighChannelFlag(), renderView.getLowChannelFlag());
        }
    }

    /**
     * Start recording
     */
    private void startRecording() {
        //Check remaining space
        long availBytes = FileUtils.getExternalAvailableBytes();
        // At least 300 * 1024 * 1024 = 314,572,800 bytes must be free. Below that a warning dialog
        // replaces any open error dialog and nothing starts.
        if (availBytes < 300 * 1024 * 1024) {
            Log.w("3R_Player", "Not enough space for recording: " + availBytes + " byte(s)");

            //Show no space error dialog
            if (errorDialog != null) {
                errorDialog.dismiss();
            }

            String message = Localizer.translate("l10n_not_enough_space");
            errorDialog = UiHelper.showMessageDialog(getActivity(), Localizer.translate("l10n_warning"), message);
            return;
        }

        //Create cache folder
        File path = getContext().getExternalCacheDir();
        if (path != null && path.exists()) {
            long timestamp = System.currentTimeMillis();
            // The folder is named by the start time in milliseconds, so it reads as <cache
            // dir>/<milliseconds>.
            recordDir = path.getAbsolutePath() + File.separator + timestamp;
            // Remembers which channels were visible, so onVisibleChannelsChanged can stop the
            // recording once none of them remains on screen.
            recordChannelFlags = renderView.getVisibleChannelFlags();

            File folder = new File(recordDir);
            if (!folder.exists()) {
                if (folder.mkdirs()) {
                    if (DebugMode.debugMode) {
                        Log.v("3R_Player", "Create new save folder");
                    }
                }
                else {
                    Log.e("3R_Player", "Failed to create save folder");
                    recordDir = null;
                    recordChannelFlags = 0;
                    return;
                }
            }

            //Start recording
            DeviceInfo current = GlobalVars.getCurrentProfile();
            // On failure both record fields are reset, so recordDir != null keeps meaning that a
            // backup is running; menu code 3 is the record item.
            boolean success = draController.startBackup(current, recordDir);
            if (success) {
                recordButton.setSelected(true);
                getMainActivity().setMenuItemChecked(3, true);
            }
            else {
                recordDir = null;
                recordChannelFlags = 0;
                recordButton.setSelected(false);
                getMainActivity().setMenuItemChecked(3, false);
            }
        }
    }

    /**
     * Stop recording; files are copied when the device reports the change
     */
    private void stopRecording() {
        //Show progress message
        recordingProgressLayer.setVisibility(View.VISIBLE);

        DeviceInfo current = GlobalVars.getCurrentProfile();
        draController.stopLiveBackup(current);
    }

    /**
     * Check external storage permission and start capture
     */
    private void requestCapture() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        SafStorage helper = GlobalVars.getHelper(context);

        // getVisibleChannels may return null when nothing is shown, and then a toast explains
        // instead of starting anything.
        SpriteItem[] frames = renderView.getVisibleChannels();
        if (frames != null) {
            // pendingRecord false routes a later permission result or folder grant to a capture.
            pendingRecord = false;
            // Before API 29 the runtime storage permission is requested, and onPermissionResult
            // continues the capture. From 29 on, SAF access to the working folder is used.
            if (Build.VERSION.SDK_INT < 29) {
                getMainActivity().requestPermission("android.permission.WRITE_EXTERNAL_STORAGE", Localizer.translate("l10n_permission_desc_capture"), "permissionStorage");
            }
            else if (helper.isWorkingDirWritable()) {
                loadTask = new CaptureTask().execute(frames);
            }
            else {
                showPermissionDialog();
            }
        }
        else {
            Log.w("3R_Player", "No frame for capture");

            //Show error message
            String message = Localizer.translate("l10n_no_frame_data");
            DisplayInfo.showToast(getContext(), message, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Check external storage permission and start recording
     */
    private void requestRecording() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        SafStorage helper = GlobalVars.getHelper(context);

        // Set before any branch, so a permission result or folder grant that arrives later starts
        // a recording rather than a capture.
        pendingRecord = true;
        if (Build.VERSION.SDK_INT < 29) {
            getMainActivity().requestPermission("android.permission.WRITE_EXTERNAL_STORAGE", Localizer.translate("l10n_permission_desc_recording"), "permissionStorage");
        }
        else if (helper.isWorkingDirWritable()) {
            startRecording();
        }
        else {
            showPermissionDialog();
        }
    }

    /**
     * Check audio permission and start talk back
     */
    private void requestAudioPermission() {
        // Talk back only starts from onPermissionResult when RECORD_AUDIO comes back granted.
        getMainActivity().requestPermission("android.permission.RECORD_AUDIO", Localizer.translate("l10n_permission_desc_audio"), "permissionAudio");
    }

    /**
     * Update label on calendar button
     */
    private void updateDateLabel() {
        String text;
        // Live mode labels today's date; the format puts the four-digit year on the first line and
        // zero-padded month-day on the second.
        if (playbackDate == null) {
            int[] date = Converter.toDateFields(System.currentTimeMillis());
            text = String.format(Locale.getDefault(), "%04d\n%02d-%02d", date[0], date[1], date[2]);
        }
        else {
            text = String.format(Locale.getDefault(), "%04d\n%02d-%02d", playbackDate[0], playbackDate[1], playbackDate[2]);
        }

        calendarButton.setText(text);
    }

    /**
     * Rebuild controller buttons for current state
     */
    private void rebuildControlButtons() {
        // Keys come from the activity in the order buttons should appear and use the same codes as
        // getMenuItems and onOptionItemClicked; a key with no case leaves child null and adds
        // nothing.
        List<Integer> keys = getMainActivity().getControlButtonKeys();

        // One params object is shared by every button added below.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Removing all views detaches each button, so every one has a null parent again when the
        // loop starts.
        controlButtonLayer.removeAllViews();
        // The viewer button is always added first, so key 8, which names it too, adds nothing: a
        // button that already has a parent is skipped.
        controlButtonLayer.addView(viewerButton, lp);  //Show viewer always
        for (int key : keys) {
            View child = null;
            switch (key) {
            case 21:
                child = ptzButton;
                break;
            case 2:
                child = captureButton;
                break;
            case 3:
                child = recordButton;
                break;
            case 4:
                child = alarmButton;
                break;
            case 5:
                child = talkButton;
                break;
            case 6:
                child = panicButton;
                break;
            case 7:
                child = iframeButton;
                break;
            case 8:
                child = viewerButton;
                break;
            case 23:
                child = speakerButton;
                break;
            case 22:
                child = posButton;
                break;
            case 24:
                child = osdButton;
                break;
            }

            // Skipping buttons that already have a parent also drops duplicate keys: the second
            // occurrence finds its button already in the row.
            if (child != null && child.getParent() == null) {
                controlButtonLayer.addView(child, lp);
            }
        }
    }

    /**
     * Update label on viewer buttons
     */
    private void updateViewerLabels() {
        // The upper overlay buttons are set from 6 columns down to 1 in initOverlayButton, so
        // texts[0] labels the 6-column button and texts[5] the 1-column one.
        ChannelLayout module = renderView.getRenderModule();

        //Check current view type and show correct text
        String[] texts = new String[6];
        // For a SingleChannelLayout neither branch runs and the six texts stay null.
        if (module instanceof PagedLayout) {
            texts[5] = Localizer.translate("l10n_viewer_1x1");
            texts[4] = Localizer.translate("l10n_viewer_2x2");
            texts[3] = Localizer.translate("l10n_viewer_3x3");
            texts[2] = Localizer.translate("l10n_viewer_4x4");
            texts[1] = Localizer.translate("l10n_viewer_5x5");
            texts[0] = Localizer.translate("l10n_viewer_6x6");
        }
        else if (module instanceof GridLayout) {
            texts[5] = Localizer.translate("l10n_viewer_1");
            texts[4] = Localizer.translate("l10n_viewer_2");
            texts[3] = Localizer.translate("l10n_viewer_3");
            texts[2] = Localizer.translate("l10n_viewer_4");
            texts[1] = Localizer.translate("l10n_viewer_5");
            texts[0] = Localizer.translate("l10n_viewer_6");
        }

        overlayButton.setUpperButtonTexts(texts);
    }

    /**
     * Initialize video player and viewer settings
     * @param rootView    Root view to attach
     */
    private void initRenderView(ViewGroup rootView) {
        Context context = getContext();
        SharedPreferences preferences = SettingsStore.getPreferences(context);

        //Initialize with basic setup
        int count = preferences.getInt("viewerColumnCount", 3);
        boolean composite = preferences.getBoolean("viewerOsdLetterBox", false);
        classicViewer = preferences.getBoolean("viewerTypeClassic", false);

        ChannelLayout module;
        if (classicViewer) {
            module = new PagedLayout();
        }
        else {
            module = new GridLayout();
        }

        // Column count and spacing are set on the module before it reaches the render view.
        module.setColumns(count);
        module.setSpacingEnabled(composite);

        //Initialize renderer and set player controller
        renderView = rootView.findViewById(R.id.renderview);
        renderView.setRenderModule(module);
        renderView.setOnRenderListener(new TimelineBridge(getActivity()) {
            @Override
            public void onSurfaceReset() {}

            @Override
            public void onChannelTouched(int x, int y, int channel) {
                //Set current channel to audio target
                DeviceInfo current = GlobalVars.getCurrentProfile();
                int selection = -1;
                if (current != null) {
                    selection = current.audioChannel;
                }

                if (channel > -1 && selection > -1 && selection != channel) {
                    draController.toggleAudio(current, channel);
                }

                //Show view menu if touched
                if (channel >= 0 && !lockCheckBox.isChecked()) {
                    setMenuOpen(true, true);
                }
            }

            /**
             * Toggle full screen of the double clicked channel
             */
            @Override
            public void onChannelDoubleTapped(int x, int y, int channel) {
                if (DebugMode.debugMode) {
                    Log.v("3R_Player", "Double clicked, change view: " + channel);
                }

                // selectChannel toggles: from the multi-channel view it zooms into the channel,
                // from the single view it returns to multi.
                PlayerFragment.this.selectChannel(channel);
            }

            @Override
            public void onChannelDragged(float dx, float dy, int channel) {
                // Speed grows with how far the drag passes the dead zone, divided by density and
                // scaled by 0.02, then capped at 7. Example: density 2 and 240 px past the
                // threshold give ceil(120 * 0.02) = ceil(2.4) = 3. Whenever a direction is sent
                // the distance exceeds the threshold, so speed is at least 1.
                int speed = (int) Math.ceil(((float) Math.sqrt(dx * dx + dy * dy) - dragThresholdPx) / DisplayInfo.getDensity() * 0.02F);
                if (speed > 7) {
                    speed = 7;
                }

                DeviceInfo current = GlobalVars.getCurrentProfile();

                // Each axis is classed as negative, inside or positive against the threshold,
                // giving nine zones: the four sides and four diagonals each send their own command
                // code, and the centre sends code 100 with speed 0, the same stop that
                // onTouchReleased sends.
                if (dx < -dragThresholdPx) {
                    if (dy < -dragThresholdPx) {
                        draController.setPtz(current, channel, 10, speed);
                    }
                    else if (dy > dragThresholdPx) {
                        draController.setPtz(current, channel, 12, speed);
                    }
                    else {
                        draController.setPtz(current, channel, 0, speed);
                    }
                }
                else if (dx > dragThresholdPx) {
                    if (dy < -dragThresholdPx) {
                        draController.setPtz(current, channel, 11, speed);
                    }
                    else if (dy > dragThresholdPx) {
                        draController.setPtz(current, channel, 13, speed);
                    }
                    else {
                        draController.setPtz(current, channel, 1, speed);
                    }
                }
                else {
                    if (dy < -dragThresholdPx) {
                        draController.setPtz(current, channel, 2, speed);
                    }
                    else if (dy > dragThresholdPx) {
                        draController.setPtz(current, channel, 3, speed);
                    }
                    else {
                        draController.setPtz(current, channel, 100, 0);
                    }
                }
            }

            @Override
            public void onChannelPinched(float dist, int channel) {
                //Do PTZ control
                if (dist > dragThresholdPx) {
                    draController.setPtz(GlobalVars.getCurrentProfile(), channel, 4, 1);
                }
                else if (dist < -dragThresholdPx) {
                    draController.setPtz(GlobalVars.getCurrentProfile(), channel, 5, 1);
                }
                else {
                    draController.setPtz(GlobalVars.getCurrentProfile(), channel, 100, 0);
                }
            }

            /**
             * Move to other camera by swipe
             */
            @Override
            public void onFling(boolean forward) {
                // Recording stops on any fling, even when the fling is then ignored below.
                if (recordDir != null) {
                    stopRecording();
                }

                if (renderView == null) {
                    Log.e("3R_Player", "Fling, no renderView: ASSERT!");
                    return;
                }

                if (deviceAdapter == null) {
                    Log.e("3R_Player", "Fling, no deviceAdapter: ASSERT!");
                    return;
                }

                //Check current view mode
                if (renderView.isSingleChannel()) {
                    //Find next child sprite
                    int channel = renderView.currentChannel + (forward ? 1 : -1);
                    if (channel < 0) {
                        channel = renderView.getChannelCount() - 1;
                    }
                    else if (channel >= renderView.getChannelCount()) {
                        channel = 0;
                    }

                    //Check sprite data
                    SpriteItem sprite = renderView.getSprite(channel);
                    // A missing sprite aborts before currentChannel changes.
                    if (sprite == null) {
                        return;
                    }

                    renderView.currentChannel = channel;
                    renderView.resetFrames();

                    //Set current channel to audio target
                    DeviceInfo info = GlobalVars.getCurrentProfile();
                    int selection = -1;
                    if (info != null) {
                        selection = info.audioChannel;
                    }

                    int channel2 = renderView.getFocusedChannel();
                    if (channel2 > -1 && selection > -1 && selection != channel2) {
                        draController.toggleAudio(info, channel2);
                    }

                    // The module is already single-channel, so applyRenderModule only moves the
                    // high-resolution channel to the new focus.
                    applyRenderModule(renderView.getFocusedChannel());
                    if (DebugMode.debugMode) {
                        Log.v("3R_Player", "Fling, change channel");
                    }

                    //Start stream with full channels
                    if (playbackDate == null) {
                        startLiveStream(renderView.getHighChannelFlag(), renderView.getLowChannelFlag());
                    }
                    else {
                        startPlaybackStream(renderView.getHighChannelFlag(), renderView.getLowChannelFlag());
                    }
                }
                else {
                    DeviceInfo current = GlobalVars.getCurrentProfile();
                    // A null from nextProfile or previousProfile leaves the current device
                    // connected and changes nothing.
                    DeviceInfo device = forward ? GlobalVars.nextProfile(current) : GlobalVars.previousProfile(current);
                    if (device != null) {
                        if (DebugMode.debugMode) {
                            Log.v("3R_Player", "Fling, change DVR: " + device.name);
                        }

                        //Start playback with today
                        playbackDate = null;
                        connectDevice(device);
                    }
                }
            }

            @Override
            public void onTouchReleased(int channel) {
                //Do stop PTZ control after touch sprite
                DeviceInfo current = GlobalVars.getCurrentProfile();
                draController.setPtz(current, channel, 100, 0);
            }

            @Override
            public void onVisibleChannelsChanged(int flags) {
                // Recording stops only when none of the recorded channels is still visible:
                // recordChannelFlags 0b0110 with new flags 0b0100 gives a non-zero AND, so
                // recording continues.
                if (recordDir != null && (recordChannelFlags & flags) == 0) {
                    stopRecording();
                }

                //Set current channel to audio target
                DeviceInfo current = GlobalVars.getCurrentProfile();
                int selection = -1;
                if (current != null) {
                    selection = current.audioChannel;
                }

                int channel = renderView.getFocusedChannel();
                if (channel > -1 && selection > -1 && selection != channel) {
                    draController.toggleAudio(current, channel);
                }

                //Start stream with newly selected channels
                draController.showStream(current, 0, flags);
            }

            /**
             * Save changed channel sort
             * @param fields    Channel order
             */
            @Override
            public void onChannelOrderChanged(int[] fields) {
                DeviceInfo info = GlobalVars.getCurrentProfile();
                if (info == null) {
                    return;
                }

                //Update saved channel sort
                System.arraycopy(fields, 0, info.channelOrder, 0, 32);
                DeviceDatabase.saveDevice(info);
            }
        });

        //Update swipe bounds and render on layout change
        ViewTreeObserver vto = rootView.getViewTreeObserver();
        // Global layout fires for any change in the tree, so the listener compares the bottom
        // layer's size with the last seen one and returns early when it is unchanged.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            int lastWidth = 0;
            int lastHeight = 0;
            boolean first = true;

            @Override
            public void onGlobalLayout() {
                if (lastWidth == bottomControlLayer.getWidth() && lastHeight == bottomControlLayer.getHeight()) {
                    return;
                }
                if (slideController != null) {
                    // The swipe range runs from open (0) to closed, where only the handle remains
                    // on screen.
                    slideController.setBounds(0, bottomControlLayer.getHeight() - bottomMenuHandle.getHeight());
                }

                lastWidth = bottomControlLayer.getWidth();
                lastHeight = bottomControlLayer.getHeight();

                renderView.requestRender();

                // On the first measured layout the saved menu state is applied: pinned and last
                // closed starts closed. This needs real heights, which is why it does not run in
                // setupViews.
                if (first) {
                    first = false;

                    //Hide toolbar when pinned
                    SharedPreferences pref = SettingsStore.getPreferences(getContext());
                    boolean pin = pref.getBoolean("playControlPin", false);
                    boolean open = pref.getBoolean("playControlOpen", true);
                    if (pin && !open && menuOpen) {
                        setMenuOpen(false, true);
                    }
                }
            }
        });
    }

    /**
     * Localize header caption and buttons
     * @param rootView    Root view to attach
     */
    private void localizeHeader(ViewGroup rootView) {
        //Show title with description
        TextView titleText = rootView.findViewById(R.id.title_text);
        // Header texts come from Localizer keys, like every other label in this class.
        titleText.setText(Localizer.translate("l10n_contents_title_player"));

        Button connectButton = rootView.findViewById(R.id.connect_button);
        connectButton.setText(Localizer.translate("l10n_connect"));
        Button reconnectButton = rootView.findViewById(R.id.reconnect_button);
        reconnectButton.setText(Localizer.translate("l10n_reconnect"));
    }

    /**
     * Refresh playback view according to current date
     */
    private void refreshPlaybackView() {
        timelineView.reset();
        // Without playbackDate the timeline is set to 24:00:00, as in live mode.
        if (playbackDate == null) {
            timelineView.setTime(24, 0, 0);
            if (DebugMode.debugMode) {
                Log.v("3R_Player", "Change playback date, live");
                Log.i("3R_Player", "timeline set to 24h");
            }
        }
        else {
            timelineView.setTime(playbackDate[3], playbackDate[4], playbackDate[5]);
            if (DebugMode.debugMode) {
                Log.v("3R_Player", "Change playback date: " + playbackDate[0] + "-" + playbackDate[1] + "-" + playbackDate[2]);
                Log.i("3R_Player", "timeline set to " + playbackDate[3] + ":" + playbackDate[4] + ":" + playbackDate[5]);
            }
        }

        setControlsEnabled(true);
        // The live button is enabled only in playback and menu code 21 (PTZ) only in live.
        liveButton.setEnabled(playbackDate != null);
        getMainActivity().setMenuItemEnabled(21, playbackDate == null);

        //Load & update timeline data
        DeviceInfo current = GlobalVars.getCurrentProfile();
        // A pending periodic reload is dropped first so it cannot load data after the date has
        // changed.
        handler.removeMessages(MSG_GET_TIMELINE_DATA);
        // Streams stop before search data loads; onSearchDataLoaded then loads the record for the
        // date and recordIndex, and onRecordsLoaded calls applyDeviceState when no dialog is open.
        draController.stopStreams(current);
        draController.loadSearchData(current);
        if (playbackDate != null) {
            // seekPlay is given the full date and time in playbackDate.
            draController.seekPlay(current, playbackDate);
        }

        updateDateLabel();
    }

    /**
     * Check current network state and show message
     */
    private boolean checkConnectionState() {
        // Any state other than none and unforced mobile returns true and leaves both message
        // layers as they were; callers hide them.
        int state = NetworkStateReceiver.detectState(getContext());

        boolean result = true;
        // No network stops here, and a slow (mobile) one too unless forced, as in
        // onNetworkStateChanged.
        if (state == NetworkStateReceiver.STATE_NONE) {
            String message = Localizer.translate("l10n_network_disconnected");
            DisplayInfo.showToast(getContext(), message, Toast.LENGTH_SHORT);

            showDisconnectLayer();
            result = false;
        }
        if (state == NetworkStateReceiver.STATE_MOBILE && !forceReconnect) {
            showSlowNetworkLayer();
            result = false;
        }

        return result;
    }

    /**
     * Get current play rate by slider position
     * @return Play rate in double
     */
    private double getPlayRate() {
        // Positions are symmetric around 8: a distance d from 8 gives 0.25 * 2^(d - 1), negated
        // below 8. Examples: 9 gives 0.25, 11 gives 1.0, 16 gives 32.0, 7 gives -0.25 and 0 gives
        // -32.0.
        int progress = playRateSlider.getProgress();
        int index = Math.abs(progress - 8) - 1;
        double rate = 0.25D * Math.pow(2, index);
        // At 8 the index is -1 and the formula would give 0.125, so pause is set to 0 explicitly.
        if (progress == 8) {
            rate = 0.0;
        }
        else if (progress < 8) {
            rate = -rate;
        }

        return rate;
    }

    /**
     * Hide all connection related messages
     */
    private void hideConnectionMessages() {
        // Only the disconnect and slow-network layers are hidden; the progress layers keep their
        // state.
        disconnectLayer.setVisibility(View.GONE);
        slowNetworkLayer.setVisibility(View.GONE);
    }

    /**
     * True if playback is today
     * @return Flag to show that selected day is today
     */
    private boolean isToday() {
        // Live counts as today; only the year, month and day fields are compared.
        if (playbackDate == null) {
            return true;
        }

        int[] date = Converter.toDateFields(System.currentTimeMillis());
        return (date[0] == playbackDate[0] && date[1] == playbackDate[1] && date[2] == playbackDate[2]);
    }

    /**
     * Set vertical position of bottom control layer by menu state
     */
    private void updateBottomTranslation() {
        // Any running slide animation is cancelled so it does not overwrite the position set here
        // after a height change.
        bottomControlLayer.animate().cancel();
        if (menuOpen) {
            bottomControlLayer.setTranslationY(0);
        }
        else {
            float dy = bottomControlLayer.getHeight() - bottomMenuHandle.getHeight();
            bottomControlLayer.setTranslationY(dy);
        }
    }

    /**
     * Request hide all menus after a few seconds
     */
    private void scheduleAutoHide() {
        // Each call restarts the 3-second timer; with the lock checked it only cancels the pending
        // hide.
        handler.removeMessages(MSG_HIDE_CONTROL_DELAYED);
        if (!lockCheckBox.isChecked()) {
            handler.sendEmptyMessageDelayed(MSG_HIDE_CONTROL_DELAYED, 3000);
        }
    }

    //Reset UI buttons to default without command
    private void resetControls() {
        // Buttons are disabled without a device command, except that setPtzVisible(false) still
        // sends the PTZ stop and setTalking(false) stops the microphone.
        setPtzVisible(false);
        setTalking(false);
        setControlsEnabled(false);
    }

    /**
     * Reset channel sort of current device
     */
    private void resetDeviceSettings() {
        // Does nothing without a current profile.
        DeviceInfo current = GlobalVars.getCurrentProfile();
        if (current == null) {
            return;
        }

        //Reset sort order, clear frames then save
        current.resetSortOrder();
        // The view's channel order is reset too, and the profile is saved afterwards so the
        // default order persists.
        renderView.resetChannelOrder();

        DeviceDatabase.saveDevice(current);
    }

    /**
     * Show calendar and pause live stream
     */
    private void showCalendar() {
        // Only one calendar at a time.
        if (calendarDialog != null) {
            return;
        }

        //Get saved time stamp
        if (playbackDate != null) {
            timelineView.getTimeFields(playbackDate);
        }

        // In live mode the calendar opens on today; that fresh array is not stored in playbackDate
        // until a date is chosen.
        int[] fields = playbackDate;
        if (fields == null) {
            fields = Converter.toDateFields(System.currentTimeMillis());
        }

        //Stop stream and connection
        if (recordDir != null) {
            stopRecording();
        }

        DeviceInfo current = GlobalVars.getCurrentProfile();
        draController.stopStreams(current);

        // A single-channel view returns to the multi layout before the calendar, so the chosen
        // playback starts there.
        if (renderView.isSingleChannel()) {
            applyRenderModule(-1);
        }

        calendarDialog = new CalendarDialog(getActivity(), fields, new CalendarDialog.DateTimeCallback() {
            @Override
            public void onDateTimeSelected(int[] fields, int count) {
                // count is the number of records on the chosen day; zero shows a toast and returns
                // before dismiss, so the calendar stays open.
                if (count < 1) {
                    //Show error toast
                    String message = Localizer.translate("l10n_no_record_data");
                    Context context = getContext();
                    DisplayInfo.showToast(context, message, Toast.LENGTH_SHORT);
                    return;
                }

                // A null fields with records restores the stream of the current mode through
                // applyDeviceState.
                if (fields != null) {
                    playbackDate = fields;
                    recordIndex = 0;

                    //Show list if has a lot of records
                    if (count > 1) {
                        // The picker opens before refreshPlaybackView, which loads index 0 at
                        // once; the picker's choice or cancel calls refreshPlaybackView again.
                        showRecordPicker(count);
                    }

                    refreshPlaybackView();
                }
                else {
                    applyDeviceState();
                }

                calendarDialog.dismiss(getActivity());
                calendarDialog = null;
            }

            @Override
            public void onCancelled() {
                // Cancel restores the stream that showCalendar stopped.
                applyDeviceState();

                calendarDialog.dismiss(getActivity());
                calendarDialog = null;
            }
        });
    }

    /**
     * Stop all frames when disconnected
     */
    private void showDisconnectLayer() {
        // Same channel clearing as showSlowNetworkLayer, with the two message layers' visibility
        // reversed.
        applyRenderModule(-1);
        renderView.setChannelCount(0);
        timelineView.setChannelCount(0);
        timelineView.reset();

        disconnectLayer.setVisibility(View.VISIBLE);
        slowNetworkLayer.setVisibility(View.GONE);
    }

    /**
     * Show permission dialog to grant storage control permissions
     */
    private void showPermissionDialog() {
        // The dialog cannot be cancelled, so its only exit is the folder access request.
        new AlertDialog.Builder(getActivity())
            .setTitle(Localizer.translate("l10n_permission_title"))
            .setMessage(Localizer.translate("l10n_permission_saf"))
            .setPositiveButton(Localizer.translate("l10n_okay"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //Request access permission to working directory
                    SafStorage helper = GlobalVars.getHelper(getContext());
                    helper.requestStorageAccessFragment(PlayerFragment.this);

                    dialog.dismiss();
                }
            })
            .setCancelable(false)
            .show();
    }

    //--------------------------------------------------------------------------------
    //  Option button callbacks
    //--------------------------------------------------------------------------------

    /**
     * Get main menu items according to current state
     * @return List of menu items
     */
    @Override
    public List<ListItem> getMenuItems() {
        // The three viewer items are always added at the end, whatever the connection state.
        List<ListItem> items = new ArrayList<>();

        DeviceInfo current = GlobalVars.getCurrentProfile();

        // Live and playback items appear only while the live connection is up; optionMode -1 adds
        // none of them.
        if (current != null && current.liveConnected) {
            //Show items according to current state
            if (optionMode == 0) {
                items.add(new ListItem(Localizer.translate("l10n_calendar"), 1));
                // The third argument is the checked state, read from the same flags that select
                // the control buttons.
                items.add(new ListItem(Localizer.translate("l10n_ptz_control"), 21, renderView.ptzVisible));
                items.add(new ListItem(Localizer.translate("l10n_speaker"), 23));
                items.add(new ListItem(Localizer.translate("l10n_talk"), 5));
                items.add(new ListItem(Localizer.translate("l10n_osd"), 24));
                items.add(new ListItem(Localizer.translate("l10n_capture"), 2));
                items.add(new ListItem(Localizer.translate("l10n_record"), 3, recordDir != null));
                items.add(new ListItem(Localizer.translate("l10n_iframe"), 7, current.iframeOnly));
                items.add(new ListItem(Localizer.translate("l10n_alarm"), 4, current.alarmOn));
                items.add(new ListItem(Localizer.translate("l10n_panic"), 6, current.panicRecord));
                items.add(new ListItem(Localizer.translate("l10n_pos"), 22, renderView.posOverlay));
            }
            else if (optionMode == 1) {
                items.add(new ListItem(Localizer.translate("l10n_calendar"), 1));
                items.add(new ListItem(Localizer.translate("l10n_speaker"), 23));
                items.add(new ListItem(Localizer.translate("l10n_osd"), 24));
                items.add(new ListItem(Localizer.translate("l10n_capture"), 2));
                items.add(new ListItem(Localizer.translate("l10n_iframe"), 7, current.iframeOnly));
                items.add(new ListItem(Localizer.translate("l10n_pos"), 22, renderView.posOverlay));

                // These four codes map to fixed rates and slider positions in onOptionItemClicked.
                items.add(new ListItem(Localizer.translate("l10n_play"), 17));
                items.add(new ListItem(Localizer.translate("l10n_pause"), 18));
                items.add(new ListItem(Localizer.translate("l10n_fast_forward"), 20));
                items.add(new ListItem(Localizer.translate("l10n_fast_rewind"), 19));
            }
        }
        else {
            Log.v("3R_Player", "Device not connected");
        }

        items.add(new ListItem(Localizer.translate("l10n_viewer_classic"), 9));
        items.add(new ListItem(Localizer.translate("l10n_viewer_scroll"), 10));
        items.add(new ListItem(Localizer.translate("l10n_reset_channel_sort"), 25));

        return items;
    }

    /**
     * Get current option state to modify title and menu items
     * @return Option state value in code
     */
    @Override
    public String getTitle() {
        // Returns a key, not a text: liveOption for mode 0, playOption for mode 1 and also for -1.
        String result = "playOption";
        if (optionMode == 0) {
            result = "liveOption";
        }
        return result;
    }

    /**
     * Forward a reboot request of current device to device controller
     */
    public void rebootDevice() {
        DeviceInfo current = GlobalVars.getCurrentProfile();
        // Passes the current profile as is, without a connection check.
        draController.rebootDvr(current);
    }

    /**
     * Initialize seekable timeline view
     * @param rootView    Root view to attach
     */
    private void initTimelineView(ViewGroup rootView) {
        timelineView = rootView.findViewById(R.id.timeline_view);
        timelineView.setOnTimelineListener(new TimelineView.TimelineListener() {
            @Override
            public void onTimeScrolled(int timestamp) {
                DeviceInfo current = GlobalVars.getCurrentProfile();
                // Scrolling previews only while the playback connection is up.
                if (current == null || !current.playConnected) {
                    Log.v("3R_Player", "Device not connected");
                    return;
                }

                //Show preview when scrubbing seek handle
                int hour = timestamp / 3600;
                int minute = (timestamp - hour * 3600) / 60;
                int second = timestamp - hour * 3600 - minute * 60;
                String text = String.format(Locale.getDefault(), "%02d:%02d:%02d", hour, minute, second);
                showToast(text);
            }

            @Override
            public void onTimeSelected(int timestamp) {
                DeviceInfo current = GlobalVars.getCurrentProfile();
                if (current == null || !current.playConnected) {
                    Log.v("3R_Player", "Device not connected");
                    return;
                }

                if (DebugMode.debugMode) {
                    Log.v("3R_Player", "play stream " + timestamp + " position");
                }

                //Start playback when scrubbing ended
                renderView.resetFrames();
                seekTo(timestamp);
            }

            @Override
            public void onScrubbingChanged(boolean scrubbing) {
                // The hide timer stops while scrubbing and restarts when the finger lifts.
                if (scrubbing) {
                    handler.removeMessages(MSG_HIDE_CONTROL_DELAYED);
                }
                else {
                    scheduleAutoHide();
                }
            }
        });
    }

    /**
     * Return true if any media list is visible on screen
     * @return Visibility of full screen layer
     */
    @Override
    public boolean isDeviceListShown() {
        // By operator precedence this is (list visible) || overlay visible || single-channel view,
        // so a single-channel view also counts as a full-screen layer.
        return deviceListView != null && deviceListView.getVisibility() == View.VISIBLE || overlayButton.getVisibility() == View.VISIBLE || renderView.isSingleChannel();
    }

    /**
     * Initialize all control buttons
     */
    private void initControlButtons(ViewGroup rootView) {
        //Delay auto hide when scrolled
        HorizontalScrollView scrollView = rootView.findViewById(R.id.scroll_view);
        // OnScrollChangeListener needs API 23, hence the check; older devices rely on the touch
        // listener below.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    scheduleAutoHide();
                }
            });
        }

        //Delay auto hide when touched
        controlButtonLayer = rootView.findViewById(R.id.control_button_layer);
        controlButtonLayer.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                scheduleAutoHide();
                // Returns false so the touch still reaches the buttons and the scroll view.
                return false;
            }
        });

        //Create new button view
        ptzButton = (Button) View.inflate(getContext(), R.layout.item_control_button, null);
        ptzButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.play_control_ptz, 0, 0);
        ptzButton.setText(Localizer.translate("l10n_ptz_control"));
        ptzButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceInfo current = GlobalVars.getCurrentProfile();
                if (current == null || !current.liveConnected) {
                    Log.v("3R_Player", "Device not connected");
                    return;
                }

                // PTZ toggles from the render view flag; setPtzVisible refuses to turn it on in
                // playback.
                boolean show = !renderView.ptzVisible;
                setPtzVisible(show);
                scheduleAutoHide();
            }
        });

        //Create new button view
        captureButton = (Button) View.inflate(getContext(), R.layout.item_control_button, null);
        captureButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.play_control_capture, 0, 0);
        captureButton.setText(Localizer.translate("l10n_capture"));
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceInfo current = GlobalVars.getCurrentProfile();
                if (current == null || !current.liveConnected) {
                    Log.v("3R_Player", "Device not connected");
                    return;
                }

                requestCapture();
                scheduleAutoHide();
            }
        });

        //Create new button view
        recordButton = (Button) View.inflate(getContext(), R.layout.item_control_button, null);
        recordButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.play_control_record, 0, 0);
        recordButton.setText(Localizer.translate("l10n_record"));
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceInfo current = GlobalVars.getCurrentProfile();
                if (current == null || !current.liveConnected) {
                    Log.v("3R_Player", "Device not connected");
                    return;
                }

                //Start or stop recording according to current state
                if (recordDir != null) {
                    stopRecording();
                }
                else {
                    requestRecording();
                }
                scheduleAutoHide();
            }
        });

        //Create new button view
        alarmButton = (Button) View.inflate(getContext(), R.layout.item_control_button, null);
        alarmButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.play_control_alert, 0, 0);
        alarmButton.setText(Localizer.translate("l10n_alarm"));
        alarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceInfo current = GlobalVars.getCurrentProfile();
                if (current == null || !current.liveConnected) {
                    Log.v("3R_Player", "Device not connected");
                    return;
                }

                //Toggle alarm according to current state
                draController.setAlarm(current, !current.alarmOn);
                scheduleAutoHide();
            }
        });

        //Create new button view
        talkButton = (Button) View.inflate(getContext(), R.layout.item_control_button, null);
        talkButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.play_control_talk, 0, 0);
        talkButton.setText(Localizer.translate("l10n_talk"));
        talkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceInfo current = GlobalVars.getCurrentProfile();
                if (current == null || !current.liveConnected) {
                    Log.v("3R_Player", "Device not connected");
                    return;
                }

                // Starting goes through the audio permission request; stopping is immediate.
                if (!talking) {
                    requestAudioPermission();
                }
                else {
                    setTalking(false);
                }

                scheduleAutoHide();
            }
        });

        //Create new button view
        speakerButton = (Button) View.inflate(getContext(), R.layout.item_control_button, null);
        speakerButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.play_control_speaker, 0, 0);
        speakerButton.setText(Localizer.translate("l10n_speaker"));
        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceInfo current = GlobalVars.getCurrentProfile();
                if (current == null || !current.liveConnected) {
                    Log.v("3R_Player", "Device not connected");
                    return;
                }

                //Toggle audio on focused channel
                int channel = renderView.getFocusedChannel();
                setDeviceSpeaker(channel);
                scheduleAutoHide();
            }
        });

        //Create new button view
        panicButton = (Button) View.inflate(getContext(), R.layout.item_control_button, null);
        panicButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.play_control_panic, 0, 0);
        panicButton.setText(Localizer.translate("l10n_panic"));
        panicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceInfo current = GlobalVars.getCurrentProfile();
                if (current == null || !current.liveConnected) {
                    Log.v("3R_Player", "Device not connected");
                    return;
                }

                //Toggle panic recording according to current state
                setPanicEnabled(!current.panicRecord);
                scheduleAutoHide();
            }
        });

        //Create new button view
        iframeButton = (Button) View.inflate(getContext(), R.layout.item_control_button, null);
        iframeButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.play_control_iframe, 0, 0);
        iframeButton.setText(Localizer.translate("l10n_iframe"));
        iframeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceInfo current = GlobalVars.getCurrentProfile();
                if (current == null || !current.liveConnected) {
                    Log.v("3R_Player", "Device not connected");
                    return;
                }

                setIframeEnabled(!current.iframeOnly);
                scheduleAutoHide();
            }
        });

        //Create new button view
        posButton = (Button) View.inflate(getContext(), R.layout.item_control_button, null);
        posButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.play_control_pos, 0, 0);
        posButton.setText(Localizer.translate("l10n_pos"));
        posButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // POS and OSD work without a connection: they only flip render view flags and
                // update the button and menu item.
                boolean show = !renderView.posOverlay;
                renderView.posOverlay = show;
                posButton.setSelected(show);
                getMainActivity().setMenuItemChecked(22, show);
                scheduleAutoHide();
            }
        });

        //Create new button view
        osdButton = (Button) View.inflate(getContext(), R.layout.item_control_button, null);
        osdButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.play_control_osd, 0, 0);
        osdButton.setText(Localizer.translate("l10n_osd"));
        osdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean show = !renderView.osdVisible;
                renderView.osdVisible = show;
                osdButton.setSelected(show);
                getMainActivity().setMenuItemChecked(24, show);
                scheduleAutoHide();
            }
        });

        //Create new button view
        viewerButton = (Button) View.inflate(getContext(), R.layout.item_control_button, null);
        viewerButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.play_control_viewer, 0, 0);
        viewerButton.setText(Localizer.translate("l10n_viewer"));
        viewerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the overlay restarts the timer; its visibility listener then holds the
                // hide while it is shown.
                overlayButton.show();
                scheduleAutoHide();
            }
        });

        //Bind calendar and live button events
        calendarButton = rootView.findViewById(R.id.calendar_btn);
        calendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The calendar needs the live connection, like the other controls.
                DeviceInfo current = GlobalVars.getCurrentProfile();
                if (current == null || !current.liveConnected) {
                    Log.v("3R_Player", "Device not connected");
                    return;
                }

                showCalendar();
            }
        });

        liveButton = rootView.findViewById(R.id.live_btn);
        liveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceInfo current = GlobalVars.getCurrentProfile();
                if (current == null || !current.liveConnected) {
                    Log.v("3R_Player", "Device not connected");
                    return;
                }

                if (DebugMode.debugMode) {
                    Log.v("3R_Player", "Live button activated");
                }

                // In live the button only moves the timeline back to 24:00:00.
                if (playbackDate == null) {
                    //Slide time line to now when live
                    timelineView.setTime(24, 0, 0);
                }
                else {
                    // Playback on another day first goes through refreshPlaybackView; playback of
                    // today goes straight to live.
                    if (!isToday()) {
                        refreshPlaybackView();
                    }

                    //Start live stream with selected channels
                    renderView.resetFrames();
                    startLiveStream(renderView.getHighChannelFlag(), renderView.getLowChannelFlag());
                }
            }
        });
    }

    /**
     * Initialize buttons and controllers
     * @param rootView    Root view to attach
     */
    private void initDisconnectLayers(ViewGroup rootView) {
        // The reconnect button retries the current profile without checking the network state
        // again.
        disconnectLayer = rootView.findViewById(R.id.disconnect_message_layer);
        TextView dicText = disconnectLayer.findViewById(R.id.diconnect_message_text);
        dicText.setText(Localizer.translate("l10n_device_disconnected"));
        Button dicButton = disconnectLayer.findViewById(R.id.reconnect_button);
        dicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Do reconnect
                hideConnectionMessages();
                DeviceInfo current = GlobalVars.getCurrentProfile();
                draController.connectDevice(current);
            }
        });

        slowNetworkLayer = rootView.findViewById(R.id.slow_network_message_layer);
        TextView slowText = slowNetworkLayer.findViewById(R.id.slow_message_text);
        slowText.setText(Localizer.translate("l10n_network_slowdown"));
        Button slowButton = slowNetworkLayer.findViewById(R.id.connect_button);
        slowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Do connect
                hideConnectionMessages();
                // Setting the static forceReconnect lets later mobile connections proceed without
                // showing this layer.
                forceReconnect = true;
                DeviceInfo current = GlobalVars.getCurrentProfile();
                draController.connectDevice(current);
            }
        });

        connectProgressLayer = rootView.findViewById(R.id.connection_progress_layer);
        TextView connectText = connectProgressLayer.findViewById(R.id.progress_message);
        connectText.setText(Localizer.translate("l10n_connect_to_device"));
        recordingProgressLayer = rootView.findViewById(R.id.recording_progress_layer);
        TextView copyText = recordingProgressLayer.findViewById(R.id.progress_rec_message);
        copyText.setText(Localizer.translate("l10n_save_record_file"));
    }

    /**
     * Initialize viewer overlay layer
     * @param rootView    Root view to attach
     */
    private void initOverlayButton(ViewGroup rootView) {
        // The listener is kept in a field because option codes 9 and 10 also call it.
        overlayListener = new OverlayListener();
        overlayButton = rootView.findViewById(R.id.overlay_button);
        overlayButton.setAnchor(viewerButton);
        overlayButton.setOnOverlayListener(overlayListener);
        overlayButton.setIndentOffsetDp(10);

        //Create new button view
        Button buttonItem1 = (Button) View.inflate(getContext(), R.layout.item_overlay_button, null);
        Button buttonItem2 = (Button) View.inflate(getContext(), R.layout.item_overlay_button, null);
        Button buttonItem3 = (Button) View.inflate(getContext(), R.layout.item_overlay_button, null);
        Button buttonItem4 = (Button) View.inflate(getContext(), R.layout.item_overlay_button, null);
        Button buttonItem5 = (Button) View.inflate(getContext(), R.layout.item_overlay_button, null);
        Button buttonItem6 = (Button) View.inflate(getContext(), R.layout.item_overlay_button, null);
        Button buttonItem7 = (Button) View.inflate(getContext(), R.layout.item_overlay_button, null);
        Button buttonItem8 = (Button) View.inflate(getContext(), R.layout.item_overlay_button, null);
        buttonItem1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.view_1by1_light, 0, 0, 0);
        buttonItem2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.view_2by2_light, 0, 0, 0);
        buttonItem3.setCompoundDrawablesWithIntrinsicBounds(R.drawable.view_3by3_light, 0, 0, 0);
        buttonItem4.setCompoundDrawablesWithIntrinsicBounds(R.drawable.view_4by4_light, 0, 0, 0);
        buttonItem5.setCompoundDrawablesWithIntrinsicBounds(R.drawable.view_5by5_light, 0, 0, 0);
        buttonItem6.setCompoundDrawablesWithIntrinsicBounds(R.drawable.view_6by6_light, 0, 0, 0);
        buttonItem7.setCompoundDrawablesWithIntrinsicBounds(R.drawable.view_classic_light, 0, 0, 0);
        buttonItem8.setCompoundDrawablesWithIntrinsicBounds(R.drawable.view_scroll_light, 0, 0, 0);
        buttonItem1.setTag("1");
        buttonItem2.setTag("2");
        buttonItem3.setTag("3");
        buttonItem4.setTag("4");
        buttonItem5.setTag("5");
        buttonItem6.setTag("6");
        buttonItem7.setTag("c");
        buttonItem8.setTag("s");
        buttonItem7.setText(Localizer.translate("l10n_viewer_classic"));
        buttonItem8.setText(Localizer.translate("l10n_viewer_scroll"));
        // Upper buttons are passed from 6 columns down to 1, matching the text order in
        // updateViewerLabels.
        overlayButton.setUpperButtons(buttonItem6, buttonItem5, buttonItem4, buttonItem3, buttonItem2, buttonItem1);
        overlayButton.setLowerButtons(buttonItem7, buttonItem8);
    }

    /**
     * Redraw menu layout and button state based on orientation
     *  - Full screen with no title bar when landscape mode
     * @param rootView    Root view to redraw
     */
    @Override
    protected void layoutMenu(ViewGroup rootView) {
        // Landscape goes full screen and shows the sub buttons in place of the hidden title bar;
        // portrait restores both. The overlay is hidden on every relayout.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setTitleBarVisible(false);
            subMenuButton.setVisibility(View.VISIBLE);
            subOptionButton.setVisibility(View.VISIBLE);
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else {
            setTitleBarVisible(true);
            subMenuButton.setVisibility(View.GONE);
            subOptionButton.setVisibility(View.GONE);
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        overlayButton.hide();
    }

    @Override
    protected void setupViews(ViewGroup rootView) {
        //Initialize data controller & callback
        draController = DraManager.getInstance();
        draController.setListener(new DeviceEventListener());

        //Receive stream frames from native library
        streamListener = new StreamListener();
        Dra2JniLib.setStreamListener(streamListener);

        // Order matters: initControlButtons creates viewerButton before initOverlayButton anchors
        // to it, and renderView and overlayButton exist before updateViewerLabels.
        initRenderView(rootView);
        initTimelineView(rootView);
        initControlButtons(rootView);
        initDisconnectLayers(rootView);
        initPlayRateSlider(rootView);
        initOverlayButton(rootView);
        initDeviceList(rootView);
        initBottomMenu(rootView);
        localizeHeader(rootView);
        updateViewerLabels();

        //Auto hide controls after delay
        scheduleAutoHide();

        //Display live view after view made
        handler.sendEmptyMessageDelayed(MSG_SHOW_CURRENT_DEVICE, animDelay);
    }

    @Override
    protected void createHandler() {
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // After destroy every message is swallowed.
                if (destroyed) {
                    return true;
                }

                DeviceInfo current = GlobalVars.getCurrentProfile();

                switch (msg.what) {
                case MSG_SHOW_CURRENT_DEVICE:
                    if (current != null) {
                        if (DebugMode.debugMode) {
                            Log.v("3R_Player", "Show current DVR live");
                        }
                        // connectDevice checks the network first and shows the matching layer when
                        // it is down.
                        connectDevice(current);
                    }
                    else {
                        if (DebugMode.debugMode) {
                            Log.e("3R_Player", "No selected device");
                        }

                        //Show error message
                        if (errorDialog != null) {
                            errorDialog.dismiss();
                        }

                        String message = Localizer.translate("l10n_no_device");
                        errorDialog = UiHelper.showMessageDialog(getActivity(), Localizer.translate("l10n_error"), message);
                    }

                    //Mark as initialized
                    initialized = true;
                    break;
                case MSG_RECONNECT_LIVE_FOR_SLOW:
                    //Reconnect to current device
                    draController.connectDevice(current);
                    break;
                case MSG_GET_TIMELINE_DATA:
                    //Request search data to device
                    draController.loadSearchData(current);
                    break;
                case MSG_HIDE_CONTROL_DELAYED:
                    if (!lockCheckBox.isChecked()) {
                        setMenuOpen(false, true);
                    }
                    break;
                case MSG_HIDE_TOAST:
                    //Hide toast message
                    showToast(null);
                    break;
                case MSG_DISCONNECT_DEVICE:
                    DeviceInfo device = (DeviceInfo) msg.obj;
                    // A stream from a device that is no longer current gets disconnected, unless
                    // a disconnect of both its live and its playback is already requested.
                    if (device != null && (!device.liveDisconnectRequested || !device.playbackDisconnectRequested)) {
                        draController.disconnectDevice(device);
                    }
                    break;
                }

                // destroyed is false here, so false is returned and the Handler's own
                // handleMessage runs too, which does nothing for a plain Handler.
                return destroyed;
            }
        });
    }

    private void initPlayRateSlider(ViewGroup rootView) {
        //Add listener to slider
        playRateSlider = rootView.findViewById(R.id.playrate_slider);
        playRateSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                //Change play rate if stream playing
                DeviceInfo current = GlobalVars.getCurrentProfile();
                // setProgress calls from other methods also land here, so the connection and mode
                // checks run for them too.
                if (current == null || !current.playConnected) {
                    Log.v("3R_Player", "Device not connected");
                    return;
                }

                // Only playback sends a rate; in live, optionMode is 0, so the reset to 11 in
                // startLiveStream sends nothing.
                if (optionMode == 1) {
                    double rate = getPlayRate();
                    if (rate == 0) {
                        // Rate 0 shows a pause sign; other rates show with one decimal, so -4.0
                        // shows as x-4.0 and 0.25 as x0.3.
                        showToast("\u275a\u275a");
                    }
                    else {
                        showToast(String.format(Locale.getDefault(), "x%.1f", rate));
                    }

                    draController.setPlayRate(current, rate);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                handler.removeMessages(MSG_HIDE_CONTROL_DELAYED);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                scheduleAutoHide();
            }
        });

        //Localize text and show views
        TextView minText = rootView.findViewById(R.id.playrate_min_text);
        // The tick labels come from fixed Localizer keys and do not depend on the slider's values.
        minText.setText(Localizer.translate("l10n_x-32"));
        TextView slowText = rootView.findViewById(R.id.playrate_slow_text);
        slowText.setText(Localizer.translate("l10n_x-4"));
        TextView rewText = rootView.findViewById(R.id.playrate_rew_text);
        rewText.setText(Localizer.translate("l10n_x-1"));
        TextView playText = rootView.findViewById(R.id.playrate_play_text);
        playText.setText(Localizer.translate("l10n_x1"));
        TextView fastText = rootView.findViewById(R.id.playrate_fast_text);
        fastText.setText(Localizer.translate("l10n_x4"));
        TextView maxText = rootView.findViewById(R.id.playrate_max_text);
        maxText.setText(Localizer.translate("l10n_x32"));

        //Set toast messages
        toastText = rootView.findViewById(R.id.toast_text);

        //Set PTZ control layer
        ptzControlLayer = rootView.findViewById(R.id.ptz_control_layer);
    }

    @Override
    public void onOptionItemClicked(int code) {
        DeviceInfo current = GlobalVars.getCurrentProfile();
        // current may be null; the rate codes pass it on as it is.
        switch (code) {
        case 1:
            showCalendar();
            break;
        case 2:
            requestCapture();
            break;
        case 3:
            // Several codes click the matching button, so the connection check and button state
            // logic stay in one place.
            recordButton.performClick();
            break;
        case 4:
            alarmButton.performClick();
            break;
        case 5:
            if (!talking) {
                requestAudioPermission();
            }
            else {
                setTalking(false);
            }
            break;
        case 6:
            panicButton.performClick();
            break;
        case 7:
            iframeButton.performClick();
            break;
        case 19:
            // Rate and slider position agree with getPlayRate: 0 gives -32, 8 gives 0, 11 gives 1
            // and 16 gives 32; a changed position also fires onProgressChanged, which sends the
            // same rate again in playback.
            draController.setPlayRate(current, -32.0);
            playRateSlider.setProgress(0);
            break;
        case 18:
            draController.setPlayRate(current, 0.0);
            playRateSlider.setProgress(8);
            break;
        case 17:
            draController.setPlayRate(current, 1.0);
            playRateSlider.setProgress(11);
            break;
        case 20:
            draController.setPlayRate(current, 32.0);
            playRateSlider.setProgress(16);
            break;
        case 25:
            resetDeviceSettings();
            break;
        case 21:
            // This code toggles PTZ directly, without the connection check in ptzButton's handler.
            setPtzVisible(!renderView.ptzVisible);
            break;
        case 22:
            posButton.performClick();
            break;
        case 23:
            speakerButton.performClick();
            break;
        case 9:
            overlayListener.switchToClassicViewer();
            break;
        case 10:
            overlayListener.switchToModernViewer();
            break;
        case 24:
            osdButton.performClick();
            break;
        default:
            break;
        }

        // The option menu closes after every code, handled or not.
        getMainActivity().hideOptionMenu(true);
    }

    /**
     * Hide all sub menus when back key pressed
     */
    @Override
    public void onBackPressed() {
        // Closes one layer per press, innermost first: calendar, device list, viewer overlay, then
        // single-channel view; otherwise nothing happens here.
        if (calendarDialog != null) {
            calendarDialog.dismiss(getActivity());
            calendarDialog = null;
        }
        else if (deviceListView != null && deviceListView.getVisibility() == View.VISIBLE) {
            setDeviceListVisible(false);
        }
        else if (overlayButton.getVisibility() == View.VISIBLE) {
            overlayButton.hide();
        }
        else if (renderView.isSingleChannel()) {
            DeviceInfo current = GlobalVars.getCurrentProfile();

            //Restart stream with all visible channels
            if (playbackDate == null) {
                draController.showLive(current, renderView.getHighChannelFlag(), renderView.getLowChannelFlag());
            }
            else {
                draController.showPlay(current, renderView.getHighChannelFlag(), renderView.getLowChannelFlag(), playbackDate, getPlayRate());
            }

            // Returning to the multi layout sets the high-resolution channel to -1.
            applyRenderModule(-1);
        }
    }

    /**
     * Select channel to fully screen
     * @param channel    Channel to fully screen, -1 if show multi channel
     */
    private void selectChannel(int channel) {
        // Any layout change stops a running recording first.
        if (recordDir != null) {
            stopRecording();
        }

        DeviceInfo current = GlobalVars.getCurrentProfile();
        // A device whose cameraCount is 4 never enters single-channel view.
        if (channel < 0 || (current != null && current.cameraCount == 4)) {
            renderView.resetFrames();
        }
        else {
            // When zooming in only the target channel's frame is cleared, so the others keep their
            // last image.
            renderView.resetFrame(channel);
        }

        // Toggle: in single view focus becomes -1 and the multi layout returns; otherwise the
        // channel is zoomed. Example: a double tap on channel 2 in the grid gives focus 2, and a
        // second double tap gives -1.
        int focus = renderView.isSingleChannel() ? -1 : channel;
        applyRenderModule(focus);

        //Start stream
        if (playbackDate == null) {
            startLiveStream(renderView.getHighChannelFlag(), renderView.getLowChannelFlag());
        }
        else {
            startPlaybackStream(renderView.getHighChannelFlag(), renderView.getLowChannelFlag());
        }
    }

    /**
     * Show record list and return selected index
     * @param count    Number of records in channel
     */
    private void showRecordPicker(int count) {
        Context context = getContext();

        // Items are labelled 1 to count for the indices 0 to count - 1 that go into recordIndex.
        ArrayAdapter adapter = new ArrayAdapter<>(context, R.layout.item_simple_text);
        for (int i = 0; i < count; i++) {
            String text = Localizer.translate("l10n_record_index") + " " + (i + 1);
            adapter.add(text);
        }

        ListView listView = new ListView(getActivity());
        listView.setAdapter(adapter);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        listView.setSelector(R.color.gray_dd);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The chosen index reloads search data, and onSearchDataLoaded passes it to
                // loadRecord.
                recordIndex = position;
                refreshPlaybackView();

                listDialog.dismiss();
                listDialog = null;
            }
        });

        listDialog = new AlertDialog.Builder(getActivity())
            .setView(listView)
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    refreshPlaybackView();

                    listDialog.dismiss();
                    listDialog = null;
                }
            })
            .setCancelable(true)
            .show();
    }

    /**
     * Send channel/camera name data to render view
     * @param deviceChannels   Channel count to show
     */
    private void applyChannelNames(int deviceChannels) {
        DeviceInfo current = GlobalVars.getCurrentProfile();
        for (int i = 0; i < deviceChannels; i++) {
            String text = draController.getCameraName(current, i);
            // An unnamed camera gets CH n counted from 1, so index 0 becomes CH 1.
            if (text == null || text.isEmpty()) {
                text = "CH " + (i + 1);
            }

            renderView.setChannelName(i, text);
        }
    }

    /**
     * Apply channel count on renderer
     * @param channel    Channel number to display
     */
    private void applyRenderModule(int channel) {
        //Stop recording if recording on going
        if (recordDir != null) {
            // Any layout change stops a running recording first.
            stopRecording();
        }

        //Get saved date time
        if (playbackDate != null) {
            // The cursor time is saved into playbackDate before the module changes.
            timelineView.getTimeFields(playbackDate);
        }

        //Remember previous module settings
        ChannelLayout prev = renderView.getRenderModule();
        ChannelLayout next = null;

        // A new module is made only when the type has to change; otherwise the existing one stays
        // and only the high-resolution channel moves.
        if (channel < 0) {
            if (classicViewer && !(prev instanceof PagedLayout)) {
                next = new PagedLayout();
            }
            else if (!classicViewer && !(prev instanceof GridLayout)) {
                next = new GridLayout();
            }
        }
        else if (!(prev instanceof SingleChannelLayout)) {
            next = new SingleChannelLayout(classicViewer);
        }

        if (next != null) {
            //Copy parameters to make new module
            if (prev != null) {
                // copyFrom carries the previous module's settings into the new one.
                next.copyFrom(prev);
            }
            renderView.setRenderModule(next);
        }

        //Update selected channel
        renderView.setHighResChannel(channel);
    }

    /**
     * Set audio target as given channel
     * @param channel    Channel to enable audio
     */
    private void setDeviceSpeaker(int channel) {
        //Toggle audio on given channel
        DeviceInfo current = GlobalVars.getCurrentProfile();
        // Does nothing without a current profile.
        if (current == null) {
            return;
        }

        // The button is read from audioChannel right after this call, so it relies on toggleAudio
        // having updated the profile.
        draController.toggleAudio(current, channel);

        //Update button state
        boolean enabled = current.audioChannel > -1;
        speakerButton.setSelected(enabled);
        getMainActivity().setMenuItemChecked(23, enabled);
    }

    /**
     * Handle result of a permission request
     * @param permission    Name of permission
     * @param granted       Flag to check granted
     */
    @Override
    public void onPermissionResult(String permission, boolean granted) {
        // Both storage paths from requestCapture and requestRecording below API 29 end here, and
        // pendingRecord picks the action.
        if ("android.permission.WRITE_EXTERNAL_STORAGE".equals(permission)) {
            if (granted) {
                if (pendingRecord) {
                    //Already permission granted
                    startRecording();
                }
                else {
                    SpriteItem[] frames = renderView.getVisibleChannels();
                    // Frames are read at grant time; with nothing visible, execute gets a null
                    // array and CaptureTask reports failure.
                    loadTask = new CaptureTask().execute(frames);
                }
            }
            else {
                Log.w("3R_Player", "Write external storage permission denied");
            }
        }
        // Not an else-if: each permission name is checked on its own.
        if ("android.permission.RECORD_AUDIO".equals(permission)) {
            if (granted) {
                // The recorder starts only here, after the grant.
                setTalking(true);
            }
            else {
                Log.w("3R_Player", "Record audio permission denied");
            }
        }
    }

    /**
     * Toggle I-Frame only play mode on selected channel
     * @param enabled  New I-Frame mode state
     */
    private void setIframeEnabled(boolean enabled) {
        //Set current channel to iframe target
        DeviceInfo current = GlobalVars.getCurrentProfile();
        // The profile is passed as is; the button and menu item show the requested state.
        draController.setSkipping(current, enabled);

        //Update state of button
        iframeButton.setSelected(enabled);
        getMainActivity().setMenuItemChecked(7, enabled);
    }

    /**
     * Show or hide PTZ controller
     * @param visible    Flag to show controls
     */
    private void setPtzVisible(boolean visible) {
        //PTZ is available on live only
        renderView.ptzVisible = (playbackDate == null && visible);

        //Set visibility and alpha
        if (renderView.ptzVisible) {
            // The hint becomes opaque and then fades to alpha 0 over 3000 ms, staying VISIBLE but
            // transparent.
            ptzControlLayer.setAlpha(1F);
            ptzControlLayer.setVisibility(View.VISIBLE);
            ptzControlLayer.animate()
                .setDuration(animDelay * 15)
                .setInterpolator(new AccelerateInterpolator())
                .alpha(0F)
                .start();
        }
        else {
            //Stop current PTZ action
            DeviceInfo current = GlobalVars.getCurrentProfile();
            // Turning PTZ off always sends the stop command to the focused channel.
            draController.setPtz(current, renderView.getFocusedChannel(), 100, 0);

            ptzControlLayer.setVisibility(View.GONE);
        }

        //Update button state
        ptzButton.setSelected(renderView.ptzVisible);
        // Button and menu item show the flag as applied, which stays false in playback.
        getMainActivity().setMenuItemChecked(21, renderView.ptzVisible);
    }

    /**
     * Set main player to enabled or disabled
     * @param enabled   Change button color and enable/disable all buttons
     */
    private void setControlsEnabled(boolean enabled) {
        // Re-derives every button's selected state from the profile and fields and mirrors it in
        // the option menu, so callers use it after any change that could leave buttons stale;
        // enabled applies to all buttons alike.
        DeviceInfo current = GlobalVars.getCurrentProfile();

        // The viewer icon shows the current layout type.
        int icon = classicViewer ? R.drawable.play_control_viewer_classic : R.drawable.play_control_viewer_scroll;
        viewerButton.setCompoundDrawablesRelativeWithIntrinsicBounds(0, icon, 0, 0);
        viewerButton.setEnabled(enabled);

        ptzButton.setSelected(renderView.ptzVisible);
        ptzButton.setEnabled(enabled);
        getMainActivity().setMenuItemChecked(21, renderView.ptzVisible);

        captureButton.setEnabled(enabled);

        recordButton.setSelected(recordDir != null);
        recordButton.setEnabled(enabled);
        getMainActivity().setMenuItemChecked(3, recordDir != null);

        alarmButton.setSelected(current != null && current.alarmOn);
        alarmButton.setEnabled(enabled);
        getMainActivity().setMenuItemChecked(4, current != null && current.alarmOn);

        talkButton.setSelected(talking);
        talkButton.setEnabled(enabled);
        getMainActivity().setMenuItemChecked(5, talking);

        speakerButton.setSelected(current != null && current.audioChannel > -1);
        speakerButton.setEnabled(enabled);
        getMainActivity().setMenuItemChecked(23, current != null && current.audioChannel > -1);

        panicButton.setSelected(current != null && current.panicRecord);
        panicButton.setEnabled(enabled);
        getMainActivity().setMenuItemChecked(6, current != null && current.panicRecord);

        iframeButton.setSelected(current != null && current.iframeOnly);
        iframeButton.setEnabled(enabled);
        getMainActivity().setMenuItemChecked(7, current != null && current.iframeOnly);

        posButton.setSelected(renderView.posOverlay);
        posButton.setEnabled(enabled);
        getMainActivity().setMenuItemChecked(22, renderView.posOverlay);

        osdButton.setSelected(renderView.osdVisible);
        osdButton.setEnabled(enabled);
        getMainActivity().setMenuItemChecked(24, renderView.osdVisible);

        calendarButton.setEnabled(enabled);
    }

    /**
     * Initialize vertical seekable control layer
     * @param rootView    Root view to attach
     */
    private void initBottomMenu(ViewGroup rootView) {
        // The saved state only sets the toggle here; the layer's position is applied at first
        // layout by the listener in initRenderView.
        SharedPreferences pref = SettingsStore.getPreferences(getContext());
        boolean pin = pref.getBoolean("playControlPin", false);
        boolean open = pref.getBoolean("playControlOpen", true);

        //Set slide up/down button
        menuToggleButton = rootView.findViewById(R.id.menu_raise_down_btn);
        menuToggleButton.setSelected(open);
        menuToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMenuOpen(!menuOpen, true);
            }
        });
        lockCheckBox = rootView.findViewById(R.id.menu_lock_checkbox);
        lockCheckBox.setChecked(pin);
        lockCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The pin is saved at once and the timer restarted, so unchecking starts the
                // 3-second hide.
                SettingsStore.getPreferences(getContext()).edit().putBoolean("playControlPin", isChecked).apply();
                scheduleAutoHide();
            }
        });

        deviceNameText = rootView.findViewById(R.id.select_device_text);
        bottomControlLayer = rootView.findViewById(R.id.bottom_control_layer);
        // On a height change the layer is placed to match menuOpen without animation.
        bottomControlLayer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            int lastHeight = 0;

            @Override
            public void onGlobalLayout() {
                if (lastHeight != bottomControlLayer.getHeight()) {
                    lastHeight = bottomControlLayer.getHeight();
                    updateBottomTranslation();
                }
            }
        });

        //Create controller to slide bottom control layer
        slideController = new SwipeDismissListener(getActivity());
        // The swipe on the handle moves the layer itself, so onSwipeEnd calls setMenuOpen with
        // slide false.
        slideController.setVertical(true);
        slideController.setView(bottomControlLayer);
        slideController.setListener(new SwipeDismissListener.SwipeCallback() {
            @Override
            public void onSwipeStart() {
                //Resume timeline refresh on swipe
                timelineView.refresh();
            }

            @Override
            public void onTapped(boolean touch) {
                if (!touch) {
                    scheduleAutoHide();
                }
            }

            @Override
            public void onSwipeEnd(boolean dismissed) {
                if (dismissed) {
                    // Timeline drawing pauses when the menu is swiped closed.
                    timelineView.pauseDrawing();
                }

                setMenuOpen(!dismissed, false);
            }
        });

        bottomMenuHandle = rootView.findViewById(R.id.bottom_menu_handle_layer);
        // Only the handle strip receives the swipe.
        bottomMenuHandle.setOnTouchListener(slideController);
    }

    //--------------------------------------------------------------------------------
    //  Callbacks
    //--------------------------------------------------------------------------------

    /**
     * Pause or resume streams when network state changed
     * @param code Network state code
     */
    @Override
    public void onNetworkStateChanged(int code) {
        // Events before the first connect are ignored.
        if (!initialized) {
            return;
        }

        DeviceInfo current = GlobalVars.getCurrentProfile();
        switch (code) {
        case NetworkStateReceiver.STATE_MOBILE:
            // Mobile without consent shows the slow layer and disconnects; with consent it falls
            // through to the reconnect below.
            if (!forceReconnect) {
                //Pause all streams and show message
                showSlowNetworkLayer();
                draController.disconnectDevice(current);
                return;
            }
            break;
        case NetworkStateReceiver.STATE_NONE:
            showDisconnectLayer();
            draController.disconnectDevice(current);
            return;
        }

        // Any other state, or mobile with forceReconnect, hides the layers and reconnects the
        // current profile.
        hideConnectionMessages();
        draController.connectDevice(current);
    }

    /**
     * Start recorded stream
     * @param highResChannel    High resolution channel flag
     * @param splitResFlag      Split channel flags
     */
    private void startPlaybackStream(int highResChannel, int splitResFlag) {
        //Stop current recording if playing archive
        if (recordDir != null) {
            // Any running recording stops before playback starts.
            stopRecording();
        }

        // PTZ and talk back are live-only, so both turn off.
        setPtzVisible(false);
        setTalking(false);

        setOptionMode(1);
        setControlsEnabled(true);
        // Reads playbackDate, so callers set it before calling.
        timelineView.setTime(playbackDate[3], playbackDate[4], playbackDate[5]);
        playRateSlider.setEnabled(true);
        liveButton.setEnabled(true);
        ptzControlLayer.setVisibility(View.GONE);

        //Start playback
        DeviceInfo current = GlobalVars.getCurrentProfile();
        // The rate comes from the slider, so a slider at 8 starts playback paused.
        draController.showPlay(current, highResChannel, splitResFlag, playbackDate, getPlayRate());
        // A zero splitResFlag skips the time toast.
        if (splitResFlag > 0) {
            String text = String.format(Locale.getDefault(), "%02d:%02d:%02d", playbackDate[3], playbackDate[4], playbackDate[5]);
            showToast(text);
        }
    }

    /**
     * Toggle talk back capture
     * @param enabled  New talk state
     */
    private void setTalking(boolean enabled) {
        talking = enabled;

        if (talking) {
            // The recorder is started with 8000 and 1024 as given; each data callback reads the
            // focused channel at that moment, so moving the focus redirects the talk stream.
            audioRecorder.start(8000, 1024, new AudioRecorder.Listener() {
                @Override
                public void onError(int errorCode) {
                    Log.e("3R_Player", "Audio read error: " + errorCode);
                }

                @Override
                public void onData(byte[] data, int size) {
                    //Send captured stream to target channel
                    DeviceInfo current = GlobalVars.getCurrentProfile();
                    draController.sendTalkData(current, renderView.getFocusedChannel(), data, size);
                }
            });
        }
        else {
            // Stopping is also what the pause and reset paths rely on to release the microphone.
            audioRecorder.stop();
        }

        //Update state of button
        talkButton.setSelected(talking);
        getMainActivity().setMenuItemChecked(5, talking);
    }

    /**
     * Hide or show list according to current visibility
     * @param visible   Visibility of item list
     */
    @Override
    protected void setDeviceListVisible(boolean visible) {
        // The hide timer is held while the list is shown and restarted when it closes.
        super.setDeviceListVisible(visible);

        if (visible) {
            handler.removeMessages(MSG_HIDE_CONTROL_DELAYED);
        }
        else {
            scheduleAutoHide();
        }
    }

    /**
     * Change option item behavior according to value
     */
    private void setOptionMode(int mode) {
        // Menu and button row are rebuilt on every call, even with the same mode;
        // onDeviceConnected and onRecordsLoaded pass the current mode just for that.
        optionMode = mode;
        getMainActivity().refreshOptionMenu();
        rebuildControlButtons();
    }

    /**
     * Check if need to store mp4 file
     * @return Recording required state
     */
    @Override
    public boolean canSwitchTo(BaseSceneFragment childFragment) {
        //Store child menu first if recording on going
        if (recordDir != null) {
            //Stop recording and move to other tab when complete
            childScene = childFragment;
            // childScene is kept so RecordThumbnailTask.onPostExecute switches scenes once the
            // files are saved; returning false holds the switch.
            stopRecording();

            return false;
        }

        return true;
    }

    /**
     * Show popup to login device if password required
     * @param device    Device info
     */
    private void showLoginDialog(final DeviceInfo device) {
        // The login dialog takes the errorDialog slot, dismissing any dialog in it.
        View view = View.inflate(getContext(), R.layout.popup_login, null);

        final EditText idInput = view.findViewById(R.id.id_input);
        final EditText pwInput = view.findViewById(R.id.pw_input);

        idInput.setHint(Localizer.translate("l10n_id"));
        pwInput.setHint(Localizer.translate("l10n_password"));

        if (errorDialog != null) {
            errorDialog.dismiss();
        }

        errorDialog = new AlertDialog.Builder(getActivity())
                .setTitle(device.name)
                .setMessage(Localizer.translate("l10n_input_id_and_password"))
                .setView(view)
                .setPositiveButton(Localizer.translate("l10n_okay"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        device.loginUser = idInput.getText().toString();
                        device.loginCode = pwInput.getText().toString();

                        // encryptLogin runs only for encrypted profiles; then the current profile
                        // is connected, which is device while it is still current.
                        if (device.encrypted) {
                            device.encryptLogin();
                        }

                        DeviceInfo current = GlobalVars.getCurrentProfile();
                        draController.connectDevice(current);

                        dialog.dismiss();
                    }
                })
                .setNegativeButton(Localizer.translate("l10n_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel shows the disconnect layer, whose reconnect button can bring the
                        // prompt back.
                        showDisconnectLayer();
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .show();
    }

    @Override
    protected void initDeviceList(ViewGroup rootView) {
        super.initDeviceList(rootView);

        //Update background according to state
        visibilityListener = new VisibilityListener() {
            @Override
            public void onHide() {
                selectDeviceLayer.setBackgroundResource(R.color.dim_mid);
            }

            @Override
            public void onShow() {
                selectDeviceLayer.setBackgroundResource(R.color.black);
            }
        };

        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                playbackDate = null;

                //Ignore if selected device is the current one
                DeviceInfo current = GlobalVars.getCurrentProfile();
                DeviceInfo next = (DeviceInfo) deviceAdapter.getItem(position);

                // Choosing the device that is already current, judged by matching deviceIndex,
                // does nothing and leaves the list open.
                if (next != null && current != null && next.deviceIndex == current.deviceIndex) {
                    return;
                }

                //Otherwise connect to selected device
                connectDevice(next);
                setDeviceListVisible(false);
            }
        });

        // The adapter is filled once here and rebuilt in onDeviceConnecting.
        deviceAdapter.refreshDevices();

        //Set sub menu buttons
        subMenuButton = rootView.findViewById(R.id.sub_menu_btn);
        subMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The landscape sub buttons forward to the title bar buttons, so both share one
                // handler.
                menuButton.performClick();
            }
        });
        subOptionButton = rootView.findViewById(R.id.sub_option_btn);
        subOptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionButton.performClick();
            }
        });
    }

    /**
     * Show live frames and clear/hide playback cursor
     * @param highResChannel    High resolution channel number
     * @param splitResFlag      Channel flags
     */
    private void startLiveStream(int highResChannel, int splitResFlag) {
        if (DebugMode.debugMode) {
            Log.v("3R_Player", "Start live stream: " + highResChannel + ", " + splitResFlag);
        }

        // Clearing playbackDate is what switches every other method to live behaviour.
        playbackDate = null;
        updateDateLabel();

        setOptionMode(0);
        setControlsEnabled(true);
        timelineView.setTime(24, 0, 0);
        // The slider is reset to 11 (x1) and disabled; with optionMode 0 the change sends no rate.
        playRateSlider.setProgress(11);
        playRateSlider.setEnabled(false);
        liveButton.setEnabled(false);
        ptzControlLayer.setVisibility(View.GONE);

        //Start all streams
        DeviceInfo current = GlobalVars.getCurrentProfile();
        draController.showLive(current, highResChannel, splitResFlag);

        //Show toast
        if (splitResFlag > 0) {
            // The LIVE toast appears only when splitResFlag is above zero.
            showToast("LIVE");
        }
    }

    /**
     * Seek player to target time and start buffer load
     * @param seconds    Seconds from midnight
     */
    private void seekTo(int seconds) {
        //Move to now if timeline not set
        boolean playbackNow = false;
        // Seeking from live starts playback of today at the chosen time.
        if (playbackDate == null) {
            playbackDate = Converter.toDateFields(System.currentTimeMillis());
            playbackNow = true;
        }

        //Update playback date to moved time
        playbackDate[3] = seconds / 3600;
        playbackDate[4] = (seconds - playbackDate[3] * 3600) / 60;
        playbackDate[5] = (seconds - playbackDate[3] * 3600 - playbackDate[4] * 60);

        //Show time to preview
        String text = String.format(Locale.getDefault(), "%02d:%02d:%02d", playbackDate[3], playbackDate[4], playbackDate[5]);
        showToast(text);

        if (playbackNow) {
            startPlaybackStream(renderView.getHighChannelFlag(), renderView.getLowChannelFlag());
        }
        else {
            //Seek current playback
            DeviceInfo current = GlobalVars.getCurrentProfile();
            // An ongoing playback is only seeked, without restarting the stream.
            draController.seekPlay(current, playbackDate);

            timelineView.setTime(playbackDate[3], playbackDate[4], playbackDate[5]);
        }

        // A paused slider is moved to 11 (x1) so the seek plays; in playback the listener then
        // sends rate 1.0.
        if (playRateSlider.getProgress() == 8) {
            playRateSlider.setProgress(11);
        }
    }

    /**
     * Do connect to target device
     * @param device    Device to connect
     */
    private void connectDevice(DeviceInfo device) {
        // When the network check fails nothing connects; checkConnectionState has already shown
        // the layer.
        if (checkConnectionState()) {
            hideConnectionMessages();

            //Disconnect old device
            DeviceInfo current = GlobalVars.getCurrentProfile();
            // The old device is disconnected only when a different one, by deviceIndex, is chosen.
            if (current != null && device != null && current.deviceIndex != device.deviceIndex) {
                draController.disconnectDevice(current);
            }

            draController.connectDevice(device);
        }
    }

    /**
     * Toggle panic recording on current device
     * @param enabled   Panic state
     */
    private void setPanicEnabled(boolean enabled) {
        //Set panic enabled on current device
        DeviceInfo current = GlobalVars.getCurrentProfile();
        // The profile is passed as is; the button shows the requested state.
        draController.setPanicRecord(current, enabled);

        //Update button state
        panicButton.setSelected(enabled);
        getMainActivity().setMenuItemChecked(6, enabled);
    }

    /**
     * Slide button state and smoothly open bottom menu
     * @param open      Option open state
     * @param slide     Flag to move slide menu vertically
     */
    private void setMenuOpen(boolean open, boolean slide) {
        // The open state is saved on every change and read with playControlPin at the next first
        // layout.
        menuOpen = open;
        menuToggleButton.setSelected(open);

        Context context = getContext();
        if (context != null) {
            SettingsStore.getPreferences(context).edit().putBoolean("playControlOpen", open).apply();
        }

        //Move both menus with specified duration
        if (open) {
            DecelerateInterpolator interpolator = new DecelerateInterpolator();
            // The device selector slides too, up by its own height when hiding.
            selectDeviceLayer.animate().translationY(0)
                    .setDuration(animDelay * 3 / 2)
                    .setInterpolator(interpolator)
                    .start();

            // With slide false the caller, a swipe, has already placed the bottom layer.
            if (slide) {
                bottomControlLayer.animate().translationY(0)
                        .setDuration(animDelay * 3 / 2)
                        .setInterpolator(interpolator)
                        .start();
            }

            if (DebugMode.debugMode) {
                Log.i("3R_Player", "timeline resume by overlay menu");
            }
            timelineView.refresh();

            //Auto hide again
            scheduleAutoHide();
        }
        else {
            AccelerateInterpolator interpolator = new AccelerateInterpolator();
            selectDeviceLayer.animate().translationY(-selectDeviceLayer.getHeight())
                    .setDuration(animDelay * 3 / 2)
                    .setInterpolator(interpolator)
                    .start();

            if (slide) {
                // The closed offset leaves the handle strip on screen.
                float dy = bottomControlLayer.getHeight() - bottomMenuHandle.getHeight();
                bottomControlLayer.animate().translationY(dy)
                        .setDuration(animDelay * 3 / 2)
                        .setInterpolator(interpolator)
                        .start();
            }
        }
    }

    /**
     * Show toast message for small amount of time
     * @param text      Text to show on toast layer
     */
    private void showToast(String text) {
        // null fades out over 300 ms and then sets INVISIBLE; a text shows at once at full alpha
        // and posts the hide after 2000 ms, replacing any pending hide.
        if (text == null) {
            //Start animation
            toastText.animate().alpha(0F)
                .setDuration(toastDelay)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        toastText.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                })
                .start();
        }
        else {
            //Show text and start intro animation
            toastText.animate().cancel();
            toastText.setAlpha(1F);
            toastText.setText(text);
            toastText.setVisibility(View.VISIBLE);

            handler.removeMessages(MSG_HIDE_TOAST);
            handler.sendEmptyMessageDelayed(MSG_HIDE_TOAST, 2000);
        }
    }

    @Override
    public int getSceneId() {
        // The scene id this fragment reports to the activity.
        return 1;
    }

    @Override
    public int getScreenOrientation() {
        // Lets the user's orientation apply, which drives the landscape layout in layoutMenu.
        return ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_player;
    }

    //--------------------------------------------------------------------------------
    //  Encapsulated classes
    //--------------------------------------------------------------------------------

    /**
     * Async task for copy saved video file to working directory
     */
    @SuppressLint("StaticFieldLeak")
    private class RecordThumbnailTask extends AsyncTask<Void, Void, ArrayList<String>> {
        @Override
        protected ArrayList<String> doInBackground(Void... params) {
            // Holds the exported document paths for onPostExecute's media scan and result toast.
            ArrayList<String> results = new ArrayList<>();

            //Get current camera data
            Context context = getContext();
            // A detached fragment returns an empty list and leaves recordDir and its files
            // untouched.
            if (context == null) {
                return results;
            }

            DeviceInfo current = GlobalVars.getCurrentProfile();
            String prefix = current != null ? "[" + current.name + "] " : "";
            int[] timestamp = Converter.toDateFields(System.currentTimeMillis());

            //Move mp4 files to accessible storage and create thumbnails
            String dstDir = "images/" + String.format(Locale.getDefault(), "%04d-%02d-%02d", timestamp[0], timestamp[1], timestamp[2]);

            // Exports go under images/ in a folder named after today's date.
            SafStorage helper = GlobalVars.getHelper(context);
            // listFiles returns null when the folder is missing; then only the cleanup below runs.
            File[] files = (new File(recordDir)).listFiles();
            if (files != null) {
                for (File file : files) {
                    // Missing or empty files are skipped.
                    if (!file.exists() || file.length() <= 0) {
                        continue;
                    }

                    //Prefix device name, then copy file to export folder
                    String fileName = prefix + BitmapLoader.getFileName(file.getAbsolutePath());
                    // Characters \ / : * ? " < > | are removed so the device name cannot add
                    // folder levels or break the file name.
                    fileName = fileName.replaceAll("[\\\\/:*?\"<>|]", "");
                    String dstFile = dstDir + File.separator + fileName;
                    if (helper.copyFileToDocument(context, file, dstFile)) {
                        results.add(dstFile);

                        //Create thumbnail from the recording mp4 (the copy in the working
                        //folder has no file path of its own)
                        Bitmap preview = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(),
                                MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
                        // The thumbnail is keyed by the exported path and is optional: a failure
                        // only logs.
                        if (preview == null) {
                            Log.w("3R_Player", "Failed to load thumbnail from file: " + file.getAbsolutePath());
                        }
                        else {
                            //Resize and save to cache database
                            Bitmap smallImage = BitmapLoader.scaleBitmap(preview, 480, 270, BitmapLoader.SCALE_MODE_FILL_KEEP_WIDTH);
                            if (smallImage == null) {
                                Log.w("3R_Player", "Failed to scale thumbnail");
                            }
                            else {
                                // The scaled thumbnail is 480 by 270 with the scale mode shown.
                                DeviceDatabase.saveThumbnail(dstFile, smallImage);
                            }
                        }
                    }
                }
            }

            //Delete temp files and reset recording state
            FileUtils.deleteRecursively(recordDir);
            // Record state is cleared on the background thread; afterwards recordDir is null for
            // canSwitchTo and the buttons.
            recordDir = null;
            recordChannelFlags = 0;

            return results;
        }

        @Override
        protected void onPostExecute(ArrayList<String> records) {
            // When destroyed, the files stay exported but no UI is touched.
            if (destroyed) {
                return;
            }

            recordingProgressLayer.setVisibility(View.GONE);

            //Refresh media store so that file visible on other apps
            SafStorage helper = GlobalVars.getHelper(getContext());
            // Each exported document is scanned so other apps can see it.
            for (String file : records) {
                DocumentFile ref = helper.findDocument(file);
                if (ref != null) {
                    PermissionUtils.scanMediaFile(getContext(), ref);
                }
            }

            recordButton.setSelected(false);
            getMainActivity().setMenuItemChecked(3, false);

            //Show toast message
            if (records.isEmpty()) {
                // An empty list, including when no file could be copied, shows the failure toast.
                DisplayInfo.showToast(getContext(), Localizer.translate("l10n_failed_to_record"), Toast.LENGTH_SHORT);
            }
            else {
                DisplayInfo.showToast(getContext(), Localizer.translate("l10n_succeed_to_record"), Toast.LENGTH_SHORT);
            }

            //Resume scene change
            if (childScene != null) {
                // A scene switch held by canSwitchTo resumes here.
                getMainActivity().switchScene(childScene);
            }
        }
    }

    /**
     * Async task to save screen capture images
     */
    @SuppressLint("StaticFieldLeak")
    private class CaptureTask extends AsyncTask<SpriteItem, String, Integer> {
        @Override
        protected Integer doInBackground(SpriteItem... frames) {
            // A null return is reported as failure by onPostExecute.
            DeviceInfo current = GlobalVars.getCurrentProfile();
            if (current == null) {
                Log.w("3R_Player", "Failed to capture frame: no device");
                return null;
            }
            if (frames == null) {
                Log.w("3R_Player", "Failed to capture frame: no frame");
                return null;
            }

            Context context = getContext();
            if (context == null) {
                return null;
            }

            SafStorage helper = GlobalVars.getHelper(context);

            //Capture each visible channel
            int success = 0;
            // Sprites without a frame size have no decoded image yet and are skipped.
            for (SpriteItem sprite : frames) {
                if (sprite.frameWidth < 1 || sprite.frameHeight < 1) {
                    continue;
                }

                // The bitmap is sized to the decoded frame and filled by the native library from
                // the sprite's track.
                Bitmap bmp = Bitmap.createBitmap(sprite.frameWidth, sprite.frameHeight, Bitmap.Config.ARGB_8888);
                if (bmp == null) {
                    continue;
                }

                //Copy current frame into bitmap
                Dra2JniLib.captureFrame(bmp, sprite.trackIndex);

                //Format file name to prevent duplication
                int[] timestamp = Converter.toDateFields(System.currentTimeMillis());
                // The channel label counts from 1, so track 0 is ch1; files go into a folder per
                // day under images/.
                String chName = "ch" + (sprite.trackIndex + 1);
                String dirName = String.format(Locale.getDefault(), "%04d-%02d-%02d", timestamp[0], timestamp[1], timestamp[2]);
                String timeStr = String.format(Locale.getDefault(), "%04d%02d%02d%02d%02d%02d", timestamp[0], timestamp[1], timestamp[2], timestamp[3], timestamp[4], timestamp[5]);
                String fileName = "[" + current.name + "] " + chName + "_" + timeStr + ".jpg";
                String name = "images/" + dirName + File.separator + fileName.replaceAll("[\\\\/:*?\"<>|]", "");

                //Save bitmap to working directory
                if (helper.saveBitmap(getContext(), bmp, name)) {
                    success++;

                    //Report saved file
                    String info = "";
                    // The count suffix is added only for two or more frames, as in (2 / 3).
                    if (frames.length >= 2) {
                        info = " (" + success + " / " + frames.length + ")";
                    }
                    // publishProgress lets the main thread scan each saved file at once.
                    publishProgress(name, info);

                    //Scale thumbnail from captured bitmap
                    Bitmap preview = BitmapLoader.scaleBitmap(bmp, 480, 270, BitmapLoader.SCALE_MODE_FILL_KEEP_WIDTH);
                    if (preview != null) {
                        //Save thumbnail to database
                        DeviceDatabase.saveThumbnail(name, preview);
                        // The thumbnail bitmap is recycled after it is stored.
                        preview.recycle();
                    }

                    bmp.recycle();
                }

                // Cancellation is checked after each frame.
                if (isCancelled()) {
                    break;
                }
            }

            return success;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            if (destroyed) {
                return;
            }

            // values[0] is the saved path; values[1], the count suffix, is not used here.
            String fileName = values[0];

            //Update media store to show on other applications
            SafStorage helper = GlobalVars.getHelper(getContext());
            DocumentFile ref = helper.findDocument(fileName);
            if (ref != null) {
                PermissionUtils.scanMediaFile(getContext(), ref);
            }
        }

        @Override
        protected void onPostExecute(Integer success) {
            if (destroyed) {
                return;
            }

            //Show toast messages
            if (success != null && success > 0) {
                // Any saved frame counts as success.
                String message = Localizer.translate("l10n_image_save_succeed");
                DisplayInfo.showToast(getContext(), message, Toast.LENGTH_SHORT);
            }
            else {
                String message = Localizer.translate("l10n_image_save_failed");
                DisplayInfo.showToast(getContext(), message, Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Device connection state listener
     */
    private class DeviceEventListener implements DeviceListener {
        @Override
        public void onDeviceNameLoaded(final DeviceInfo device) {
            // Each handler in this listener returns early after destroy.
            if (destroyed) {
                return;
            }

            DeviceInfo current = GlobalVars.getCurrentProfile();
            // Events are matched to the current device by deviceIndex, and events for other
            // devices are ignored.
            if (current == null || current.deviceIndex != device.deviceIndex) {
                if (DebugMode.debugMode) {
                    Log.v("3R_Player", "[Device name] Device not matched, ignore");
                }

                //Ignore result from device not selected
                return;
            }

            //Show device host name on button
            deviceNameText.setText(device.name);
        }

        @Override
        public void onPlaybackFinished(final DeviceInfo device) {
            if (destroyed) {
                return;
            }

            DeviceInfo current = GlobalVars.getCurrentProfile();
            if (current == null || current.deviceIndex != device.deviceIndex) {
                if (DebugMode.debugMode) {
                    Log.v("3R_Player", "[End of stream] Device not matched, ignore");
                }

                //Ignore result from device not selected
                return;
            }

            // The end of playback moves the slider to 8, which in playback also sends rate 0
            // through the slider listener.
            DisplayInfo.showToast(getContext(), Localizer.translate("l10n_finish_to_play"), Toast.LENGTH_SHORT);
            playRateSlider.setProgress(8);
        }

        @Override
        public void onLoginRequired(final DeviceInfo device) {
            if (DebugMode.debugMode) {
                Log.i("3R_Player", "[CONN] " + device.name + " device has no connection info, requested");
            }

            if (destroyed) {
                return;
            }

            DeviceInfo current = GlobalVars.getCurrentProfile();
            if (current == null || current.deviceIndex != device.deviceIndex) {
                if (DebugMode.debugMode) {
                    Log.v("3R_Player", "[Request connect info] Device not matched, ignore");
                }

                //Ignore result from device not selected
                return;
            }

            //Stop loading and show dialog
            connectProgressLayer.setVisibility(View.GONE);

            // Controls stay disabled until the login succeeds.
            setControlsEnabled(false);

            //Show login dialog
            showLoginDialog(device);
        }

        @Override
        public void onDeviceConnected(final DeviceInfo device) {
            if (DebugMode.debugMode) {
                Log.i("3R_Player", "[CONN] " + device.name + " device connected");
            }

            if (destroyed) {
                return;
            }

            DeviceInfo current = GlobalVars.getCurrentProfile();
            if (current != null && current.deviceIndex == device.deviceIndex) {
                if (DebugMode.debugMode) {
                    String join = null;
                    // In debug mode the name label shows the connection kind instead of the name.
                    switch (device.connectType) {
                    case Dra2JniLib.DRA_CONNECT_AUTO:
                        join = "IP connection";
                        break;
                    case Dra2JniLib.DRA_CONNECT_P2P:
                        join = "Punch-through";
                        break;
                    case Dra2JniLib.DRA_CONNECT_RELAY:
                        join = "UDP proxy";
                        break;
                    }

                    deviceNameText.setText(join);
                }

                optionButton.setEnabled(true);
                connectProgressLayer.setVisibility(View.GONE);
                // Re-applies the current mode to rebuild the menu and button row for the connected
                // device.
                setOptionMode(optionMode);
                setControlsEnabled(true);
                // applyDeviceState then starts the stream for the mode unless one is shown.
                applyDeviceState();
            }
            else {
                if (DebugMode.debugMode) {
                    Log.v("3R_Player", "[Connected] Device not matched, disconnect");
                }

                //Disconnect unmatched device
                draController.disconnectDevice(device);
            }
        }

        @Override
        public void onDeviceConnecting(final DeviceInfo device) {
            if (DebugMode.debugMode) {
                Log.i("3R_Player", "[CONN] " + device.name + " device connecting");
            }

            //Update current profile
            GlobalVars.setCurrentProfile(device);
            // The connecting device has just become current, before it is connected, so all later
            // events are matched against it; its index is saved as latestDeviceIndex.
            SharedPreferences pref = SettingsStore.getPreferences(getContext());
            pref.edit().putInt("latestDeviceIndex", device.deviceIndex).apply();

            //Show loading dialog
            connectProgressLayer.setVisibility(View.VISIBLE);
            // The new profile is not connected yet, so applyDeviceState only stops a running
            // recording and returns.
            applyDeviceState();

            setControlsEnabled(false);
            hideConnectionMessages();

            //Cancel old jobs
            cancelLoadTask();

            //Show device host name on button
            deviceNameText.setText(device.name);

            //Disable settings icon before ready
            optionButton.setEnabled(false);

            //Update device list
            List<DeviceInfo> profiles = GlobalVars.getProfiles();
            // The list is rebuilt from the connecting device and all profiles.
            deviceAdapter.clearDevices();
            deviceAdapter.setDevices(device, profiles);
            deviceAdapter.notifyDataSetChanged();

            //Hide change device button if not needed
            int visible = profiles.size() > 1 ? View.VISIBLE : View.INVISIBLE;
            // With one profile the selector is hidden but keeps its space.
            selectDeviceButton.setVisibility(visible);
        }

        @Override
        public void onDeviceDisconnected(final DeviceInfo device) {
            // In developer mode without debug, the progress layer hides on every disconnect event,
            // even for other devices, since this runs before the match check.
            if (DebugMode.debugMode) {
                Log.i("3R_Player", "[CONN] " + device.name + " device disconnected");
            }
            else if (DebugMode.developerMode) {
                //For developer, log disconnect and hide progress
                Log.v("3R_Player", device.name + " disconnected");
                connectProgressLayer.setVisibility(View.GONE);
            }

            if (destroyed) {
                return;
            }

            DeviceInfo current = GlobalVars.getCurrentProfile();
            if (current == null || current.deviceIndex != device.deviceIndex) {
                if (DebugMode.debugMode) {
                    Log.v("3R_Player", "[Disconnected] Device not matched, ignore");
                }

                //Ignore result from device not selected
                return;
            }

            // A surviving live or playback connection is treated as connected.
            if (device.liveConnected || device.playConnected) {
                //Continue with partial connection
                Log.w("3R_Player", "[CONN] Partial connection: " + (device.liveConnected ? "live" : "play") + " only");
                onDeviceConnected(device);
            }
            else {
                //Check network first
                if (!checkConnectionState()) {
                    // checkConnectionState has shown the network layer already.
                    connectProgressLayer.setVisibility(View.GONE);
                }
                else {
                    //Show disconnect message
                    if (!device.liveDisconnectRequested && !device.playbackDisconnectRequested) {
                        showDisconnectLayer();
                        connectProgressLayer.setVisibility(View.GONE);
                    }
                }
            }
        }

        @Override
        public void onConnectFailed(final DeviceInfo device) {
            if (DebugMode.debugMode) {
                Log.i("3R_Player", "[CONN] " + device.name + " device connect failed");
            }

            if (destroyed) {
                return;
            }

            DeviceInfo current = GlobalVars.getCurrentProfile();
            if (current == null || current.deviceIndex != device.deviceIndex) {
                if (DebugMode.debugMode) {
                    Log.v("3R_Player", "[Connect failed] Device not matched, ignore");
                }

                //Ignore result from device not selected
                return;
            }

            //Stop loading and show dialog
            connectProgressLayer.setVisibility(View.GONE);

            //Show error message
            String message = device.reasonText;
            // Reason codes 24, 25 and 26 share the login failure message; in developer mode
            // another login code is tried first.
            switch (device.reasonCode) {
            case 24:
            case 25:
            case 26:
                //Retry with next login code in developer mode
                if (DebugMode.developerMode) {
                    // A successful advance posts the retry and skips the error dialog.
                    if (device.advanceLoginCode()) {
                        handler.sendEmptyMessageDelayed(MSG_RECONNECT_LIVE_FOR_SLOW, animDelay * 5 / 2);
                        Log.v("3R_Player", "Retry to connect");

                        //Exit routine now
                        return;
                    }
                }

                message = Localizer.translate("l10n_failed_to_connect_login");
                break;
            default:
                if (message == null || message.isEmpty()) {
                    message = Localizer.translate("l10n_failed_to_connect_device");
                }
                break;
            }

            //Set error description to dialog
            if (errorDialog != null) {
                errorDialog.dismiss();
            }

            // The error dialog takes the shared slot, dismissing any dialog in it.
            errorDialog = UiHelper.showMessageDialog(getActivity(), Localizer.translate("l10n_error"), message);
            setControlsEnabled(false);
            showDisconnectLayer();

            //Reset login data
            device.loginUser = null;
            // Credentials are cleared so the next connect does not reuse them.
            device.loginCode = null;
        }

        @Override
        public void onDeviceDisconnecting(final DeviceInfo device) {
            if (DebugMode.debugMode) {
                Log.i("3R_Player", "[CONN] " + device.name + " device disconnecting");
            }

            //Reset login data
            if (!DebugMode.developerMode) {
                // Credentials are cleared for any device, before the match check; developer mode
                // keeps them.
                device.loginUser = null;
                device.loginCode = null;
            }

            DeviceInfo current = GlobalVars.getCurrentProfile();
            if (current == null || current.deviceIndex != device.deviceIndex) {
                if (DebugMode.debugMode) {
                    Log.v("3R_Player", "[Disconnecting] Device not matched, ignore");
                }

                //Ignore result from device not selected
                return;
            }

            // Options are disabled until the next connect.
            optionButton.setEnabled(false);
            if (recordDir != null) {
                stopRecording();
            }

            //Clear all channels
            applyRenderModule(-1);
            // Channels are cleared after the layout returns to multi view.
            renderView.setChannelCount(0);
            timelineView.setChannelCount(0);
            timelineView.reset();

            // Only active features are reset, so the PTZ stop is sent only when PTZ was on.
            if (renderView.ptzVisible) {
                setPtzVisible(false);
            }
            if (talking) {
                setTalking(false);
            }

            // The alarm button is cleared directly since the profile may still hold alarmOn.
            alarmButton.setSelected(false);
            getMainActivity().setMenuItemChecked(4, false);
            setControlsEnabled(false);
        }

        @Override
        public void onDeviceDropped(final DeviceInfo device, int reason) {
            if (DebugMode.debugMode) {
                Log.i("3R_Player", "[CONN] " + device.name + " device disconnected by error: " + reason);
            }

            if (destroyed) {
                return;
            }

            DeviceInfo current = GlobalVars.getCurrentProfile();
            if (current == null || current.deviceIndex != device.deviceIndex) {
                if (DebugMode.debugMode) {
                    Log.v("3R_Player", "[Disconnect by error] Device not matched, ignore");
                }

                //Ignore result from device not selected
                return;
            }

            // A surviving live or playback connection continues as connected.
            if (device.liveConnected || device.playConnected) {
                //Continue with partial connection
                Log.w("3R_Player", "[CONN] Partial connection: " + (device.liveConnected ? "live" : "play") + " only");
                onDeviceConnected(device);
            }
            else {
                //Reset all device
                renderView.resetFrames();
                // Buttons reset without device commands, except the PTZ stop inside setPtzVisible.
                resetControls();
                connectProgressLayer.setVisibility(View.GONE);

                //Stop receiving frames from bad network
                showDisconnectLayer();
            }
        }

        @Override
        public void onRecordsLoaded(final DeviceInfo device) {
            if (destroyed) {
                return;
            }

            DeviceInfo current = GlobalVars.getCurrentProfile();
            if (current == null || current.deviceIndex != device.deviceIndex) {
                if (DebugMode.debugMode) {
                    Log.v("3R_Player", "[Search REI] Device not matched, ignore");
                }

                //Ignore result from device not selected
                return;
            }

            //Hide progress and enable controls
            connectProgressLayer.setVisibility(View.GONE);
            // Re-applies the mode so menu and buttons match the loaded data.
            setOptionMode(optionMode);
            setControlsEnabled(true);

            // While the calendar or record picker is open the stream is not restarted; their
            // callbacks do it.
            if (calendarDialog == null && listDialog == null) {
                applyDeviceState();
            }

            //Load record data to timeline
            ScheduleBuilder[] results = draController.getDayRecords(current);
            // No records leaves the timeline as it was.
            if (results == null) {
                return;
            }

            //Load data to timeline
            for (int i = 0; i < results.length; i++) {
                // Result index i fills timeline channel i.
                ScheduleBuilder schedule = results[i];
                timelineView.setRecordData(i, schedule.getRecordSegments());
                timelineView.setEventData(i, schedule.getEventSegments());
            }

            //Reload timeline data periodically for today
            if (isToday()) {
                // Removing before sending keeps at most one reload pending.
                handler.removeMessages(MSG_GET_TIMELINE_DATA);
                handler.sendEmptyMessageDelayed(MSG_GET_TIMELINE_DATA, reloadDelay);
            }
        }

        @Override
        public void onSearchDataLoaded(final DeviceInfo device) {
            if (destroyed) {
                return;
            }

            DeviceInfo current = GlobalVars.getCurrentProfile();
            if (current == null || current.deviceIndex != device.deviceIndex) {
                if (DebugMode.debugMode) {
                    Log.v("3R_Player", "[Search DI] Device not matched, ignore");
                }

                //Ignore result from device not selected
                return;
            }

            //Find records and load playback buffer
            int[] date = playbackDate;
            // Live loads today's records.
            if (date == null) {
                date = Converter.toDateFields(System.currentTimeMillis());
            }

            // recordIndex picks among the day's records.
            draController.loadRecord(current, date[0], date[1], date[2], recordIndex);
        }

        @Override
        public void onPosTextReceived(final DeviceInfo device, boolean isLive, int pos, String name) {
            //Ignore result if resource is not valid
            if (destroyed) {
                return;
            }

            DeviceInfo current = GlobalVars.getCurrentProfile();
            if (current == null || current.deviceIndex != device.deviceIndex) {
                if (DebugMode.debugMode) {
                    Log.v("3R_Player", "[POS] Device not matched, ignore");
                }

                //Ignore result from device not selected
                return;
            }

            //Show result on overlay
            if (isLive && playbackDate == null) {
                // POS text is shown only when its source matches the mode: live text in live,
                // playback text in playback.
                renderView.setPosText(pos, name);
            }
            else if (!isLive && playbackDate != null) {
                renderView.setPosText(pos, name);
            }
        }

        @Override
        public void onMotionDetected(final DeviceInfo device, int channel) {
            //Ignore result if resource is not valid
            if (destroyed) {
                return;
            }

            DeviceInfo current = GlobalVars.getCurrentProfile();
            if (current == null || current.deviceIndex != device.deviceIndex) {
                if (DebugMode.debugMode) {
                    Log.v("3R_Player", "[Motion detected] Device not matched, ignore");
                }
            }
        }

        @Override
        public void onAlarmChanged(final DeviceInfo device) {
            if (destroyed) {
                return;
            }

            DeviceInfo current = GlobalVars.getCurrentProfile();
            if (current == null || current.deviceIndex != device.deviceIndex) {
                if (DebugMode.debugMode) {
                    Log.v("3R_Player", "[Alarm] Device not matched, ignore");
                }

                //Ignore result from device not selected
                return;
            }

            // The alarm state lives on the profile, and setControlsEnabled(true) redraws the
            // buttons from it.
            setControlsEnabled(true);
        }

        @Override
        public void onVideoLoss(final DeviceInfo device, int channelFlags) {
            if (destroyed) {
                return;
            }

            DeviceInfo current = GlobalVars.getCurrentProfile();
            if (current == null || current.deviceIndex != device.deviceIndex) {
                if (DebugMode.debugMode) {
                    Log.v("3R_Player", "[Video loss] Device not matched, ignore");
                }

                //Ignore result from device not selected
                return;
            }

            //Apply video loss flags to channels
            for (int i = 0; i < renderView.getChannelCount(); i++) {
                // Bit i of the mask maps to channel i. Example: channelFlags = 5 marks channels 0
                // and 2.
                int flag = 1 << i;
                // Matching channels get their frame cleared.
                if ((flag & channelFlags) != 0) {
                    renderView.resetFrame(i);
                }
            }
        }

        @Override
        public void onRecordingChanged(final DeviceInfo device, boolean recording) {
            if (destroyed) {
                return;
            }

            DeviceInfo current = GlobalVars.getCurrentProfile();
            if (current == null || current.deviceIndex != device.deviceIndex) {
                if (DebugMode.debugMode) {
                    Log.v("3R_Player", "[Record changed] Device not matched, ignore");
                }

                //Ignore result from device not selected
                return;
            }

            // Only the stop event starts the export; startRecording already set up the state on
            // start.
            if (!recording) {
                //Start task to copy files and create thumbnails
                loadTask = new RecordThumbnailTask().execute();
            }
        }

        @Override
        public void onSensorDetected(final DeviceInfo device, int sensor) {
            if (destroyed) {
                return;
            }

            DeviceInfo current = GlobalVars.getCurrentProfile();
            if (current == null || current.deviceIndex != device.deviceIndex) {
                if (DebugMode.debugMode) {
                    Log.v("3R_Player", "[Sensor detected] Device not matched, ignore");
                }
            }
        }
    }

    //--------------------------------------------------------------------------------
    //  Callbacks from native code
    //--------------------------------------------------------------------------------
    //Encapsulated Dra2JniLib listener to handle state of render view
    private class StreamListener implements DraStreamListener {
        @SuppressLint("WrongThread")
        @Override
        public void liveAv(long id, int year, int month, int day, int hour, int minute, int sec, int frameCnt,
                final int track, final int width, final int height, final boolean keyframe) {
            //Match stream with current device by ID
            DeviceInfo device = GlobalVars.findLiveDevice(id);
            // The profile found by stream id is compared by reference, not deviceIndex, so it must
            // be the current profile object itself. A stream of another device posts a disconnect
            // until liveDisconnectRequested is set.
            if (device != GlobalVars.getCurrentProfile()) {
                if (device != null && !device.liveDisconnectRequested) {
                    Message message = Message.obtain();
                    message.what = MSG_DISCONNECT_DEVICE;
                    message.obj = device;
                    handler.sendMessage(message);
                }

                return;
            }

            // Frame size and time go to the sprite of the track, then a render is requested.
            renderView.setFrameSize(track, width, height);
            renderView.setFrameTime(track, hour, minute, sec);
            renderView.requestRender();
        }

        @SuppressLint("WrongThread")
        @Override
        public void playAv(long id, int year, int month, int day, int hour, int minute, int sec, int frameCnt,
                final int track, final int width, final int height, final boolean keyframe) {
            //Match stream with current device by ID
            DeviceInfo device = GlobalVars.findPlayDevice(id);
            if (device != GlobalVars.getCurrentProfile()) {
                // Same as liveAv, using the playback disconnect flag.
                if (device != null && !device.playbackDisconnectRequested) {
                    Message message = Message.obtain();
                    message.what = MSG_DISCONNECT_DEVICE;
                    message.obj = device;
                    handler.sendMessage(message);
                }

                return;
            }

            // Non-key frames skip the date checks and go straight to rendering.
            if (!keyframe) {
                if (DebugMode.debugMode) {
                    Log.w("3R_Player", "Not a key frame, ignore");
                }
            }
            else if (playbackDate == null) {
                if (DebugMode.debugMode) {
                    Log.w("3R_Player", "Invalid action. timestamp is null.");
                }

                //Ignore if not on playback mode
                return;
            }
            else if (playbackDate[0] != year || playbackDate[1] != month || playbackDate[2] != day) {
                if (DebugMode.debugMode) {
                    String msg = String.format(Locale.getDefault(), "Invalid action. timestamp not matched: %04d-%02d-%02d vs %04d-%02d-%02d",
                                               playbackDate[0], playbackDate[1], playbackDate[2],
                                               year, month, day);
                    Log.w("3R_Player", msg);
                }

                //Ignore if is not a buffer for displaying day
                return;
            }
            else if (playbackDate[5] != sec) {
                //Move cursor to current time if changed
                timelineView.setCursorTime(hour, minute, sec);
            }

            // Frame size and time go to the sprite of the track, then a render is requested.
            renderView.setFrameSize(track, width, height);
            renderView.setFrameTime(track, hour, minute, sec);
            renderView.requestRender();
        }
    }

    /**
     * Listener class for buttons on overlay layer
     */
    private class OverlayListener implements OverlayButton.OnOverlayListener {
        @Override
        public void onButtonClick(View v) {
            // Tags were set in initOverlayButton.
            String tag = (String) v.getTag();

            //Stop recording if recording on going
            if (recordDir != null) {
                stopRecording();
            }

            int colCount;
            switch (tag) {
            case "c":
                switchToClassicViewer();
                break;
            case "s":
                switchToModernViewer();
                break;
            default:
                // A digit tag gives the column count; a tag that does not parse gets the default 1
                // passed here.
                colCount = Converter.parseIntOrDefault(tag, 1);
                applyColumnCount(colCount);
                break;
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            //Keep controls visible while overlay is shown
            if (visible) {
                // The hide timer is held while the overlay is shown.
                handler.removeMessages(MSG_HIDE_CONTROL_DELAYED);
            }
            else {
                scheduleAutoHide();
            }
        }

        /**
         * Switches to GridLayout only when the current module is not one, saving the choice; from
         * a single view it copies settings, and applyRenderModule(-1) then returns to the multi
         * view.
         */
        private void switchToModernViewer() {
            SharedPreferences pref = SettingsStore.getPreferences(getContext());

            ChannelLayout prev = renderView.getRenderModule();
            if (prev != null) {
                if (!(prev instanceof GridLayout)) {
                    classicViewer = false;
                    pref.edit().putBoolean("viewerTypeClassic", false).apply();

                    ChannelLayout next = new GridLayout();
                    next.copyFrom(prev);
                    renderView.setRenderModule(next);
                    renderView.refreshLayout();
                    updateViewerLabels();
                    applyRenderModule(-1);
                }
            }
        }

        /**
         * Mirror of switchToModernViewer for PagedLayout.
         */
        private void switchToClassicViewer() {
            SharedPreferences pref = SettingsStore.getPreferences(getContext());

            ChannelLayout prev = renderView.getRenderModule();
            if (prev != null) {
                if (!(prev instanceof PagedLayout)) {
                    classicViewer = true;
                    pref.edit().putBoolean("viewerTypeClassic", true).apply();

                    ChannelLayout next = new PagedLayout();
                    next.copyFrom(prev);
                    renderView.setRenderModule(next);
                    renderView.refreshLayout();
                    updateViewerLabels();
                    applyRenderModule(-1);
                }
            }
        }

        /**
         * Column 1 in the paged layout zooms into the current channel; in a single view a count
         * above 1 sets columns and returns to multi, while 1 does nothing; otherwise, including
         * column 1 in GridLayout, the count is saved and applied.
         */
        private void applyColumnCount(int colCount) {
            SharedPreferences pref = SettingsStore.getPreferences(getContext());

            ChannelLayout prev = renderView.getRenderModule();
            if (prev != null && colCount >= 1) {
                if (colCount == 1 && prev instanceof PagedLayout) {
                    SpriteItem sprite = renderView.getSprite(renderView.currentChannel);
                    if (sprite != null) {
                        // Called from the multi view, selectChannel zooms into that track.
                        selectChannel(sprite.trackIndex);
                    }
                }
                else if (prev instanceof SingleChannelLayout) {
                    if (colCount > 1) {
                        prev.setColumns(colCount);
                        // selectChannel(-1) from the single view returns to the multi layout with
                        // the new column count.
                        selectChannel(-1);
                    }
                }
                else {
                    pref.edit().putInt("viewerColumnCount", colCount).apply();
                    prev.setColumns(colCount);
                    // Channels are laid out again at once for the new column count.
                    prev.layoutChannels(true);
                }
            }
        }
    }
}
