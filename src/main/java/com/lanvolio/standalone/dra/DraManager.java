/*
 * Manages connections to recorder devices through the native Dra2JniLib library, keeping three
 * native instances per DeviceInfo: live, search and play. Public calls such as connectDevice and
 * disconnectDevice set request flags on the device and call dispatchConnectStep or
 * dispatchDisconnect, which post one step at a time to a worker HandlerThread that makes the
 * native calls. Native callbacks update the device flags and post a result message to mainHandler,
 * whose callback then picks the next step, so connect runs live, search, play and disconnect runs
 * play, search, live. The connecting and disconnecting flags on each device hold back a new step
 * while one is in flight, and outcomes are reported through the optional DeviceListener.
 */
package com.lanvolio.standalone.dra;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import app.config.GlobalVars;
import app.device.DeviceInfo;
import app.device.ScheduleBuilder;
import app.diagnostics.DebugMode;

/**
 * Receives native callbacks through DraEventListener: the constructor registers this object with
 * Dra2JniLib and release unregisters it. Each callback looks up its device by native handle
 * through GlobalVars, and an event whose handle resolves to no device is dropped.
 */
public class DraManager implements DraEventListener {

    private static final String TAG = "3R_DraUtil";

    /**
     * Message codes shared by both handlers. On workerHandler a CONNECT_ or DISCONNECT_ code means
     * run that step, while on mainHandler the same code means that step's result has arrived. The
     * values must stay distinct, since each handler switches on them and duplicate case labels
     * would not compile.
     */
    private static final int
            MESSAGE_REFRESH_NAME = 43730208,
            MESSAGE_RECORDING_STATE = 43730224,
            MESSAGE_PLAY_FINISHED = 43730240,
            MESSAGE_SEARCH_FINISHED = 43730336,
            MESSAGE_MONTH_LOADED = 43730337,
            CONNECT_LIVE = 43730368,
            CONNECT_PLAY = 43730369,
            CONNECT_SEARCH = 43730370,
            MESSAGE_CONNECT_ERROR = 43730383,
            DISCONNECT_LIVE = 43730384,
            DISCONNECT_PLAY = 43730385,
            DISCONNECT_SEARCH = 43730386,
            DELETE_LIVE = 43730400,
            DELETE_PLAY = 43730401,
            DELETE_SEARCH = 43730402,
            MESSAGE_REFRESH_RECORDING = 46106112,
            MESSAGE_API_ERROR = 48819456;

    /**
     * Built lazily by getInstance and set back to null by release, so the next getInstance after a
     * release builds a new manager with a new worker thread.
     */
    private static DraManager instance;
    /**
     * Optional receiver of connection and event reports; each use checks it for null first, and
     * release clears it.
     */
    private DeviceListener listener;

    /**
     * Runs the connect, disconnect and delete steps on the worker thread, one at a time, in the
     * order they are posted.
     */
    private Handler workerHandler;
    /**
     * Built without an explicit Looper, so it is bound to the Looper of the thread that constructs
     * the manager; that thread runs MainHandlerCallback, the dispatch methods and most listener
     * reports. Android's Handler constructor throws if that thread has no Looper.
     */
    private Handler mainHandler;

    private DraManager() {
        super();

        // The thread is started before getLooper is called, because a HandlerThread only has a
        // Looper once it is running.
        HandlerThread thread = new HandlerThread("3R_DraUtil");
        thread.start();
        workerHandler = new Handler(thread.getLooper(), new WorkerHandlerCallback());
        mainHandler = new Handler(new MainHandlerCallback());

        Dra2JniLib.setEventListener(this);
    }

    /**
     * Worker-thread step that opens the search connection. It returns without action unless search
     * is requested and no other step is in flight. Otherwise it creates the search instance if
     * needed, sets either the P2P master or the address and port, sets the login, and starts a
     * connect whose result arrives in searchCallback.
     */
    private void connectSearch(DeviceInfo device) {
        if (device == null) return;
        if (!device.playbackRequested || device.connecting || device.disconnecting) {
            return;
        }
        // playbackDisconnectRequested is cleared here so a later disconnect request can be told
        // apart from this connect.
        device.playbackDisconnectRequested = false;

        // Without a login user nothing is connected; connecting is cleared so the device is not
        // left waiting, and the main thread asks for a login.
        if (applyDefaultCredentials(device)) {
            device.connecting = false;
            Message message = Message.obtain(mainHandler, MESSAGE_API_ERROR);
            message.obj = device;
            message.sendToTarget();
            return;
        }

        // The search instance is created once and kept in searchHandle; deleteSearch frees it and
        // resets the field to 0.
        if (device.searchHandle == 0) {
            // searchCallback receives this handle and resolves it back to the device through
            // GlobalVars.findSearchDevice.
            device.searchHandle = Dra2JniLib.draSearchNew(0);
        }

        // searchConnected marks search as already connected, so no second connect is started.
        if (device.searchConnected) return;
        // Set before starting; cleared by the search callback CB_DRA_CONNECT whatever its status.
        device.connecting = true;

        if (DebugMode.debugMode) {
            if (device.magicIp) {
                Log.i(TAG, "Connect play by P2P: " + device.address);
            } else {
                Log.i(TAG, "Connect play by DDNS: " + device.address + ":" + device.port);
            }
        }

        long handle = device.searchHandle;
        // With magicIp the connection goes through the P2P master host and port taken from
        // GlobalVars, and 0 is passed as the port; otherwise the device address and port are used
        // directly.
        if (device.magicIp) {
            String host = GlobalVars.getServerHost();
            int port = GlobalVars.getServerPort();
            Dra2JniLib.draSetP2PMaster(handle, host, port, "cab/GetIPT-NetForClient");
            // When encrypted, user and code are converted with stringToByteArr and handed to
            // draSetLoginCrypted as byte arrays; otherwise they are passed as strings.
            if (device.encrypted) {
                byte[] login = Dra2JniLib.stringToByteArr(device.loginUser);
                byte[] pass = Dra2JniLib.stringToByteArr(device.loginCode);
                Dra2JniLib.draSetLoginCrypted(handle, device.address, 0, login, pass, 10);
            } else {
                Dra2JniLib.draSetLogin(handle, device.address, 0, device.loginUser, device.loginCode, 10);
            }
        } else {
            if (device.encrypted) {
                byte[] login = Dra2JniLib.stringToByteArr(device.loginUser);
                byte[] pass = Dra2JniLib.stringToByteArr(device.loginCode);
                Dra2JniLib.draSetLoginCrypted(handle, device.address, device.port, login, pass, 10);
            } else {
                Dra2JniLib.draSetLogin(handle, device.address, device.port, device.loginUser, device.loginCode, 10);
            }
        }

        // The second argument is 0 for live, 1 here and 2 for play.
        Dra2JniLib.draSetCb(handle, 1);
        // eventOnly becomes 1 or 0 for the search filter; connectPlay passes the same flag to
        // draPlaySetErecOnly.
        Dra2JniLib.draSearchSetFilterRei(handle, device.eventOnly ? 1 : 0);
        // The outcome comes back through searchCallback as CB_DRA_CONNECT, which posts
        // CONNECT_SEARCH on success or MESSAGE_CONNECT_ERROR otherwise.
        Dra2JniLib.draSearchConnect(handle);
    }

    /**
     * Worker-thread step that stops the live connection after hiding the streams. It runs only
     * when a live disconnect is requested and nothing else is in flight. When live is not
     * connected it posts nothing, and dispatchDisconnect only sends this step while liveConnected
     * is set.
     */
    private void disconnectLive(DeviceInfo device) {
        if (device == null) return;
        if (!device.liveDisconnectRequested || device.connecting || device.disconnecting) {
            return;
        }
        // Hides both views and turns audio off before the stop, so nothing is still displayed from
        // an instance that is being stopped.
        stopStreams(device);

        // disconnecting is set before the stop call and is normally cleared by the live callback
        // CB_DRA_EXIT; on a nonzero return nothing will call back, so flags are reset here and the
        // main thread is told directly.
        if (device.liveConnected) {
            device.disconnecting = true;
            // A zero return leaves disconnecting set; liveCallback's CB_DRA_EXIT then clears it
            // and posts DISCONNECT_LIVE to move the sequence on.
            int retCode = Dra2JniLib.draLiveStop(device.liveHandle);
            if (retCode != 0) {
                Log.w(TAG, "Failed to disconnect live: " + device.name + " (" + retCode + ")");

                device.disconnecting = false;
                device.liveConnected = false;
                device.liveShown = false;

                // The flags reset above make the next dispatchDisconnect pass treat live as
                // stopped and move on to deleting the live instance.
                Message message = Message.obtain(mainHandler, DISCONNECT_LIVE);
                message.obj = device;
                message.sendToTarget();
            }
        }
    }

    /**
     * Worker-thread step that stops playback. Besides the guard it shares with disconnectLive, it
     * clears recordsLoaded even when play is not connected, so showPlay refuses to start until
     * records are loaded again.
     */
    private void disconnectPlay(DeviceInfo device) {
        if (device == null) return;
        if (!device.playbackDisconnectRequested || device.connecting || device.disconnecting) {
            return;
        }
        stopStreams(device);

        device.recordsLoaded = false;

        if (device.playConnected) {
            // Same pattern as disconnectLive: disconnecting marks the stop in progress and the main
            // thread is told directly if the stop call fails.
            device.disconnecting = true;
            // On a zero return, playCallback's CB_DRA_EXIT clears disconnecting and playConnected
            // and posts DISCONNECT_PLAY.
            int retCode = Dra2JniLib.draPlayStop(device.playHandle);
            if (retCode != 0) {
                Log.w(TAG, "Failed to disconnect play: " + device.name + " (" + retCode + ")");

                device.disconnecting = false;
                device.playConnected = false;
                device.recordsLoaded = false;
                device.playShown = false;

                Message message = Message.obtain(mainHandler, DISCONNECT_PLAY);
                message.obj = device;
                message.sendToTarget();
            }
        }
    }

    /**
     * Worker-thread step that disconnects the search instance. dispatchDisconnect sends it only
     * after play is stopped and its instance deleted, since playback is started against this
     * search instance.
     */
    private void disconnectSearch(DeviceInfo device) {
        if (device == null) return;
        if (!device.playbackDisconnectRequested || device.connecting || device.disconnecting) return;

        device.recordsLoaded = false;
        if (!device.searchConnected) return;
        device.disconnecting = true;
        // A zero return is finished by searchCallback's CB_DRA_EXIT, which clears disconnecting
        // and searchConnected and posts DISCONNECT_SEARCH.
        int retCode = Dra2JniLib.draSearchDisconnect(device.searchHandle);
        if (retCode != 0) {
            Log.w(TAG, "Failed to disconnect search: " + device.name + " (" + retCode + ")");

            device.disconnecting = false;
            device.searchConnected = false;
            device.recordsLoaded = false;
            device.playShown = false;

            Message message = Message.obtain(mainHandler, DISCONNECT_SEARCH);
            message.obj = device;
            message.sendToTarget();
        }
    }

    // Falls back to the stored credentials; returns true if there is still no login user.
    private boolean applyDefaultCredentials(DeviceInfo device) {
        // Each field is filled only when it is null or empty, and the fallback value stays in the
        // device. Example: an empty loginUser with a null userId leaves loginUser null, so the
        // result is true and the caller posts MESSAGE_API_ERROR.
        if (device.loginUser == null || device.loginUser.isEmpty()) {
            device.loginUser = device.userId;
        }
        if (device.loginCode == null || device.loginCode.isEmpty()) {
            device.loginCode = device.password;
        }
        return device.loginUser == null || device.loginUser.isEmpty();
    }

    /**
     * Worker-thread step that frees the native live instance; dispatchDisconnect posts it only
     * once live is no longer connected. It posts DISCONNECT_LIVE in every case, even when the
     * handle was already 0, so the disconnect sequence keeps moving.
     */
    private void deleteLive(DeviceInfo device) {
        if (device == null) return;

        device.liveShown = false;
        if (device.liveHandle != 0) {
            Dra2JniLib.draLiveDelete(device.liveHandle);
        }

        device.liveConnected = false;
        // Resetting to 0 makes connectLive create a fresh instance next time and stops
        // dispatchDisconnect from posting DELETE_LIVE again.
        device.liveHandle = 0;

        // notify the main thread that the live instance is gone
        Message message = Message.obtain(mainHandler, DISCONNECT_LIVE);
        // arg1 stays 0 from Message.obtain, so the main handler calls dispatchDisconnect with
        // reason 0 and a dropReason stored earlier is not overwritten.
        message.obj = device;
        message.sendToTarget();
    }

    /**
     * Worker-thread step that frees the play instance in the same way as deleteLive; it also
     * clears recordsLoaded and playShown, then posts DISCONNECT_PLAY so the main handler moves on
     * to search.
     */
    private void deletePlay(DeviceInfo device) {
        if (device == null) return;

        device.recordsLoaded = false;
        device.playShown = false;
        if (device.playHandle != 0) {
            Dra2JniLib.draPlayDelete(device.playHandle);
        }

        device.playConnected = false;
        // With playHandle at 0, the DELETE_PLAY branch in dispatchDisconnect no longer matches and
        // the sequence proceeds to search.
        device.playHandle = 0;

        Message message = Message.obtain(mainHandler, DISCONNECT_PLAY);
        message.obj = device;
        message.sendToTarget();
    }

    /**
     * Worker-thread step that frees the search instance once play is gone, then posts
     * DISCONNECT_SEARCH so the main handler moves on to live.
     */
    private void deleteSearch(DeviceInfo device) {
        if (device == null) return;

        device.recordsLoaded = false;
        device.playShown = false;
        if (device.searchHandle != 0) {
            Dra2JniLib.draSearchDelete(device.searchHandle);
        }

        device.searchConnected = false;
        // A 0 handle makes connectSearch create a new instance next time and makes connectPlay
        // return early until it has.
        device.searchHandle = 0;

        Message message = Message.obtain(mainHandler, DISCONNECT_SEARCH);
        message.obj = device;
        message.sendToTarget();
    }

    /**
     * Main-thread step that picks the next part to connect and posts it to the worker; each result
     * comes back here through MainHandlerCallback. Trace with everything requested and working:
     * the first call posts CONNECT_LIVE, the second CONNECT_SEARCH, the third CONNECT_PLAY, and
     * the fourth reaches the last branch, clears the requests and calls onDeviceConnected.
     */
    private void dispatchConnectStep(DeviceInfo device) {
        // Nothing to do unless connectDevice asked for live or search/play.
        if (device == null || !device.liveRequested && !device.playbackRequested) {
            if (DebugMode.debugMode) {
                Log.w(TAG, "Device has no connect flag");
            }
            return;
        }

        // A step is in flight, and its callback result reaches MainHandlerCallback, which calls
        // this method again.
        if (device.connecting || device.disconnecting) {
            if (DebugMode.debugMode) {
                Log.i(TAG, device.name + " device process " + (device.connecting ? "connecting" : "disconnecting") + ". Wait for connect.");
            }
            return;
        }

        // Order is live, then search, then play: play needs the search handle in searchHandle, so
        // search must be connected first.
        if (!device.liveConnected && device.liveRequested) {
            Message message = Message.obtain(workerHandler, CONNECT_LIVE);
            message.obj = device;
            message.sendToTarget();
        } else if (!device.searchConnected && device.playbackRequested) {
            Message message = Message.obtain(workerHandler, CONNECT_SEARCH);
            message.obj = device;
            message.sendToTarget();
        } else if (!device.playConnected && device.playbackRequested) {
            Message message = Message.obtain(workerHandler, CONNECT_PLAY);
            message.obj = device;
            message.sendToTarget();
        } else {
            // Every requested part is connected. Clearing the requests ends the sequence, so a
            // later CONNECT_ message with no disconnect flag set does nothing in
            // MainHandlerCallback.
            device.connecting = false;
            device.liveRequested = false;
            device.playbackRequested = false;
            if (listener != null) {
                listener.onDeviceConnected(device);
            }
        }
    }

    /**
     * Creates the manager on first use; the constructor starts the worker thread and registers
     * with the native library, so the thread of the first call also becomes the thread that
     * mainHandler runs on.
     */
    public static DraManager getInstance() {
        if (instance == null) {
            instance = new DraManager();
        }
        return instance;
    }

    // Creates the live instance, sets the connection parameters and starts the live connection
    private void connectLive(DeviceInfo device) {
        // Worker-thread step that works like connectSearch: it needs a live request and no step in
        // flight, checks the credentials, creates the instance once and starts a connect that
        // liveCallback answers.
        if (device == null) return;
        if (!device.liveRequested || device.connecting || device.disconnecting) {
            return;
        }
        // Clearing liveDisconnectRequested here marks that live should stay up.
        device.liveDisconnectRequested = false;

        if (applyDefaultCredentials(device)) {
            device.connecting = false;
            Message message = Message.obtain(mainHandler, MESSAGE_API_ERROR);
            message.obj = device;
            message.sendToTarget();
            return;
        }

        // The live instance is created once and kept in liveHandle; deleteLive frees it and resets
        // the field to 0.
        if (device.liveHandle == 0) {
            // liveCallback resolves this handle back to the device through
            // GlobalVars.findLiveDevice.
            device.liveHandle = Dra2JniLib.draLiveNew(0, 0);
        }

        // liveConnected marks live as already connected.
        if (device.liveConnected) return;

        // Cleared again in liveCallback's CB_DRA_CONNECT, on success or on failure.
        device.connecting = true;

        if (DebugMode.debugMode) {
            if (device.magicIp) {
                Log.i(TAG, "Connect live P2P: " + device.address);
            } else {
                Log.i(TAG, "Connect live DDNS: " + device.address + ":" + device.port);
            }
        }

        long handle = device.liveHandle;
        // Login setup matches connectSearch: the P2P master and port 0 with magicIp, address and
        // port otherwise, and byte arrays when encrypted.
        if (device.magicIp) {
            String host = GlobalVars.getServerHost();
            int port = GlobalVars.getServerPort();
            Dra2JniLib.draSetP2PMaster(handle, host, port, "cab/GetIPT-NetForClient");
            if (device.encrypted) {
                byte[] login = Dra2JniLib.stringToByteArr(device.loginUser);
                byte[] pass = Dra2JniLib.stringToByteArr(device.loginCode);
                Dra2JniLib.draSetLoginCrypted(handle, device.address, 0, login, pass, 10);
            } else {
                Dra2JniLib.draSetLogin(handle, device.address, 0, device.loginUser, device.loginCode, 10);
            }
        } else {
            if (device.encrypted) {
                byte[] login = Dra2JniLib.stringToByteArr(device.loginUser);
                byte[] pass = Dra2JniLib.stringToByteArr(device.loginCode);
                Dra2JniLib.draSetLoginCrypted(handle, device.address, device.port, login, pass, 10);
            } else {
                Dra2JniLib.draSetLogin(handle, device.address, device.port, device.loginUser, device.loginCode, 10);
            }
        }

        // The decode instance, the callbacks and the decode mode are all set on the handle before
        // draLiveStart is called.
        Dra2JniLib.draLiveDecodeInstance(handle, 1, 0);
        Dra2JniLib.draSetCb(handle, 0);
        Dra2JniLib.draLiveSetAvCb(handle);
        Dra2JniLib.draLiveSetEventCb(handle);
        Dra2JniLib.draLiveSetDecMode(handle, 0);
        Dra2JniLib.draLiveStart(handle);
    }

    /**
     * Worker-thread step that opens playback on top of the connected search instance. It needs a
     * play request, no step in flight and a nonzero searchHandle, and its result arrives in
     * playCallback.
     */
    private void connectPlay(DeviceInfo device) {
        if (device == null) return;
        // Play depends on search: it runs only when search was requested and its instance exists
        // in searchHandle.
        if (!device.playbackRequested) {
            return;
        }
        if (device.connecting || device.disconnecting) {
            return;
        }
        long handle = device.searchHandle;
        // Without a search instance nothing is started and connecting stays clear.
        if (handle == 0) {
            return;
        }
        device.playbackDisconnectRequested = false;

        if (device.playHandle == 0) {
            // The play instance is created from the search instance's client id; it is stored in
            // playHandle and freed by deletePlay.
            device.playHandle = Dra2JniLib.draPlayNew(Dra2JniLib.draClientId(handle));
        }

        // playConnected means play is already up, so no second start is made.
        if (device.playConnected) return;

        device.connecting = true;

        if (DebugMode.debugMode) {
            if (device.magicIp) {
                Log.i(TAG, "Connect play by P2P: " + device.address);
            } else {
                Log.i(TAG, "Connect play by DDNS: " + device.address + ":" + device.port);
            }
        }

        // handle switches here from the search instance to the play instance for the setup calls
        // below.
        handle = device.playHandle;
        // Only the P2P master is set on the play instance; unlike live and search, no login is set
        // here, and the instance is created from the search client id.
        if (device.magicIp) {
            String host = GlobalVars.getServerHost();
            int port = GlobalVars.getServerPort();
            Dra2JniLib.draSetP2PMaster(handle, host, port, "cab/GetIPT-NetForClient");
        }

        Dra2JniLib.draPlayDecodeInstance(handle, 1);
        Dra2JniLib.draSetCb(handle, 2);
        Dra2JniLib.draPlaySetAvCb(handle);
        Dra2JniLib.draPlaySetEventCb(handle);
        Dra2JniLib.draPlaySetDecMode(handle, 0);
        // eventOnly is passed as 1 or 0, the same flag that connectSearch uses for its filter.
        Dra2JniLib.draPlaySetErecOnly(handle, device.eventOnly ? 1 : 0);
        // Playback starts against the search instance in searchHandle, so search must stay up while
        // play runs.
        Dra2JniLib.draPlayStart(handle, device.searchHandle);
    }

    /**
     * Reads the recorder name from the live instance into profile.name, or returns false without
     * changing anything when live is not connected. liveCallback calls it on CB_LIVE_DVR_NAME
     * before posting MESSAGE_REFRESH_NAME.
     */
    public boolean loadDeviceName(DeviceInfo profile) {
        if (profile == null || !profile.liveConnected) {
            Log.w(TAG, "Failed to set device name: device not logged in");
            return false;
        }
        long handle = profile.liveHandle;
        byte[] arr = Dra2JniLib.draGetDvrName(handle);
        profile.name = Dra2JniLib.byteArrToString(arr);
        return true;
    }

    /**
     * Asks the search instance to load its data info and does nothing while search is not
     * connected. MainHandlerCallback calls it on CONNECT_SEARCH, and completion comes back as
     * CB_SEARCH_DI_END, reported as onSearchDataLoaded.
     */
    public void loadSearchData(DeviceInfo device) {
        if (device != null) {
            if (device.searchConnected) {
                Dra2JniLib.draSearchLoadDataInfo(device.searchHandle);
            }
        }
    }

    /**
     * Builds one ScheduleBuilder per camera from the hourly record data, or returns null when
     * search is not connected. Example: cameraCount 4 gives four builders filled by 96
     * draSearchGetReiHour calls; cameraCount 0 gives an empty array.
     */
    public ScheduleBuilder[] getDayRecords(DeviceInfo device) {
        if (device == null || !device.searchConnected) {
            return null;
        }
        // The two buffers are reused for every hour and channel, so parseHour must take what it
        // needs before the next call overwrites them.
        char[] first = new char[60];
        char[] second = new char[60];
        // One entry per index up to cameraCount, which the live connect callback fills from
        // draNumCam.
        ScheduleBuilder[] result = new ScheduleBuilder[device.cameraCount];

        for (int channel = 0; channel < device.cameraCount; channel++) {
            result[channel] = new ScheduleBuilder();
            for (int hour = 0; hour < 24; hour++) {
                Dra2JniLib.draSearchGetReiHour(device.searchHandle, hour, channel, first, second);
                result[channel].parseHour(hour, first, second);
            }
        }
        return result;
    }

    /**
     * Returns -1 when live is not connected, otherwise the native return code.
     */
    public int rebootDvr(DeviceInfo device) {
        if (device == null || !device.liveConnected) return -1;
        return Dra2JniLib.draLiveRebootDvr(device.liveHandle);
    }

    /**
     * Ends the backup begun by startBackup; ignored when live is not connected.
     */
    public void stopLiveBackup(DeviceInfo device) {
        if (device == null || !device.liveConnected) return;
        Dra2JniLib.draLiveStopBackup(device.liveHandle);
    }

    /**
     * Passing -1 to toggleAudio turns audio off, unless audioChannel is already -1, in which
     * case it is set back to 0.
     */
    public void stopStreams(DeviceInfo device) {
        if (device == null) return;

        toggleAudio(device, -1);

        // Zero flags are passed to clear the live display, and liveShown is cleared first so that
        // toggleAudio, setSkipping and showStream stop sending to live.
        if (device.liveShown && device.liveConnected) {
            device.liveShown = false;
            Dra2JniLib.draLiveShowEx(device.liveHandle, 0, 0, 0);
        }

        // Play is cleared the same way through draPlayShowEx.
        if (device.playShown && device.playConnected) {
            device.playShown = false;
            Dra2JniLib.draPlayShowEx(device.playHandle, 0, 0);
        }
    }

    // Runs the next disconnect step: play, then search, then live, each stopped before its instance is deleted
    private void dispatchDisconnect(DeviceInfo device, int reason) {
        // Nothing to do unless a disconnect was requested for live (liveDisconnectRequested) or for
        // play/search (playbackDisconnectRequested); disconnectDevice sets both before calling
        // here.
        if (device == null || !device.liveDisconnectRequested && !device.playbackDisconnectRequested) {
            if (DebugMode.debugMode) {
                Log.w(TAG, "Device has no disconnect flag");
            }
            return;
        }
        // connecting means a connect is in flight and disconnecting means a stop is in flight; the
        // step is retried when the matching callback posts back to the main handler.
        if (device.connecting || device.disconnecting) {
            if (DebugMode.debugMode) {
                Log.i(TAG, device.name + " device process " + (device.connecting ? "connecting" : "disconnecting") + ". Wait for disconnect.");
            }
            return;
        }

        // The reason of a drop is kept in the device until the last step reports it.
        if (reason != 0) {
            device.dropReason = reason;
        }

        // Checks run in this order: stop play, delete play, disconnect search, delete search, then
        // live. Each posted step ends in a DISCONNECT_ message that brings the main handler back
        // here, so a fully connected device goes through six worker steps before the final branch
        // reports the result.
        if (device.playConnected && device.playbackDisconnectRequested) {
            Message message = Message.obtain(workerHandler, DISCONNECT_PLAY);
            message.obj = device;
            message.sendToTarget();
        } else if (device.playbackDisconnectRequested && device.playHandle != 0) {
            Message message = Message.obtain(workerHandler, DELETE_PLAY);
            message.obj = device;
            message.sendToTarget();
        } else if (device.searchConnected && device.playbackDisconnectRequested) {
            Message message = Message.obtain(workerHandler, DISCONNECT_SEARCH);
            message.obj = device;
            message.sendToTarget();
        } else if (device.playbackDisconnectRequested && device.searchHandle != 0) {
            Message message = Message.obtain(workerHandler, DELETE_SEARCH);
            message.obj = device;
            message.sendToTarget();
        } else {
            // Play and search are both gone at this point, so playbackDisconnectRequested is
            // cleared before looking at live.
            device.playbackDisconnectRequested = false;
            // Live is still started only when liveConnected and liveDisconnectRequested are both
            // set; otherwise it is either fully gone or only needs its instance deleted.
            if (!device.liveConnected || !device.liveDisconnectRequested) {
                // The sequence ends when no live disconnect is requested or the live instance is
                // already freed; otherwise only the instance is left to delete.
                if (!device.liveDisconnectRequested || device.liveHandle == 0) {
                    // we reached the end of disconnect process. Clear device flags and notify listener
                    device.disconnecting = false;
                    device.liveDisconnectRequested = false;
                    // A drop reason stored by an earlier step is reported once and then reset, so
                    // the next disconnect starts from 0. Example: a CB_DRA_EXIT with status 5 is
                    // stored as dropReason 5 and ends in onDeviceDropped(device, 5).
                    reason = device.dropReason;
                    device.dropReason = 0;

                    if (listener != null) {
                        if (reason != 0) {
                            listener.onDeviceDropped(device, reason);
                        } else {
                            listener.onDeviceDisconnected(device);
                        }
                    }
                } else {
                    // live is stopped but its instance still exists: delete it
                    Message message = Message.obtain(workerHandler, DELETE_LIVE);
                    message.obj = device;
                    message.sendToTarget();
                }
            } else {
                // Live is connected and a live disconnect is requested, so it is stopped first and
                // the delete follows on a later pass.
                Message message = Message.obtain(workerHandler, DISCONNECT_LIVE);
                message.obj = device;
                message.sendToTarget();
            }
        }
    }

    /**
     * Clears the singleton and stops native events from reaching this object; the worker thread
     * ends once the work already queued on it is done.
     */
    public void release() {
        Dra2JniLib.setEventListener(null);
        instance = null;
        listener = null;
        workerHandler.getLooper().quitSafely();
    }

    /**
     * Reports onDeviceDisconnecting and starts the disconnect sequence for all three parts. The
     * final outcome is onDeviceDisconnected, or onDeviceDropped when a drop reason was recorded
     * along the way.
     */
    public void disconnectDevice(DeviceInfo device) {
        if (DebugMode.debugMode) {
            Log.i(TAG, "[CONN] Disconnect device: " + (device == null ? "null" : device.name));
        }
        if (device == null) return;
        if (listener != null) {
            listener.onDeviceDisconnecting(device);
        }

        // The connect requests are cleared so a connect step still in flight ends in a disconnect
        // when its result comes back (see CONNECT_* in MainHandlerCallback).
        device.liveRequested = false;
        device.playbackRequested = false;
        // Requests to disconnect live and play/search, for dispatchDisconnect.
        device.liveDisconnectRequested = true;
        device.playbackDisconnectRequested = true;
        dispatchDisconnect(device, 0);
    }

    /**
     * Stores the panic-record flag and sends it to live as 1 or 0; ignored while live is not
     * connected, and the flag is stored whatever the native call returns.
     */
    public void setPanicRecord(DeviceInfo device, boolean value) {
        if (device != null) {
            if (device.liveConnected) {
                device.panicRecord = value;
                Dra2JniLib.draLivePanicRecord(device.liveHandle, value ? 1 : 0);
            }
        }
    }

    /**
     * May be set to null; each report checks for a listener first.
     */
    public void setListener(DeviceListener listener) {
        this.listener = listener;
    }

    /**
     * Reports onDeviceConnecting and starts the connect sequence for live, search and play. Each
     * step's outcome drives the next through MainHandlerCallback, ending in onDeviceConnected or,
     * on a failure, in onConnectFailed followed by a disconnect.
     */
    public void connectDevice(DeviceInfo device) {
        if (DebugMode.debugMode) {
            Log.i(TAG, "[CONN] Connect device: " + (device == null ? "null" : device.name));
        }
        if (device == null) return;
        if (listener != null) {
            listener.onDeviceConnecting(device);
        }
        // dispatchConnectStep walks the requests for live and for search and play in order.
        device.liveRequested = true;
        device.playbackRequested = true;
        dispatchConnectStep(device);
    }

    /**
     * Passes the reason to whichever of the live and play instances is connected; the search
     * instance is not told.
     */
    public void setNetworkBroken(DeviceInfo device, int reason) {
        if (device == null) return;
        if (device.liveConnected) {
            Dra2JniLib.draLiveNetworkBroken(device.liveHandle, reason);
        }
        if (device.playConnected) {
            Dra2JniLib.draPlayNetworkBroken(device.playHandle, reason);
        }
    }

    /**
     * Native callback for the live instance. It sets device flags here and passes each outcome to
     * mainHandler as a message carrying the device, so connect and disconnect reports are made on
     * the main handler's thread.
     */
    @Override
    public void liveCallback(long handle, int type, int status) {
        DeviceInfo device = GlobalVars.findLiveDevice(handle);
        if (device == null) return;

        // A bare Message is used, and mainHandler.sendMessage sets its target.
        Message message = Message.obtain();
        message.obj = device;

        switch (type) {
            case Dra2JniLib.CB_DRA_CONNECT:
                device.connecting = false;
                // Status 0 and a punch-through or UDP proxy connection all count as a successful
                // connect.
                if (status == 0 || status == Dra2JniLib.DRA_REASON_P2P_PS_PUNCHTHROUGH_CONNECTED
                        || status == Dra2JniLib.DRA_REASON_P2P_PS_UDPPROXY_CONNECTED) {
                    // Camera count and connect type are read from the newly connected instance;
                    // getDayRecords sizes its result by cameraCount.
                    device.cameraCount = Dra2JniLib.draNumCam(handle);
                    device.connectType = Dra2JniLib.draGetConnectType(handle);
                    device.liveConnected = true;

                    device.reasonCode = 0;
                    device.reasonText = null;

                    device.validateSort();

                    message.what = CONNECT_LIVE;
                    mainHandler.sendMessage(message);
                } else {
                    if (DebugMode.debugMode) {
                        Log.e(TAG, "Failed to connect live: " + device.name);
                    }
                    // A failed live connect becomes a disconnect request: with liveRequested
                    // cleared and liveDisconnectRequested set, MESSAGE_CONNECT_ERROR leads to
                    // onConnectFailed and then disconnectDevice.
                    device.liveConnected = false;
                    device.liveRequested = false;
                    device.liveDisconnectRequested = true;
                    device.liveShown = false;

                    // logReason stores the library's reason code and text in the device.
                    logReason(device, handle);

                    message.what = MESSAGE_CONNECT_ERROR;
                    mainHandler.sendMessage(message);
                }
                break;
            case Dra2JniLib.CB_DRA_EXIT:
                // disconnecting is not set, so this disconnect was not requested: connect and
                // disconnect requests are reset so the main thread stops the connect sequence.
                if (!device.disconnecting) {
                    if (DebugMode.debugMode) {
                        Log.w(TAG, "Disconnect live without disconnecting flag: " + device.name);
                        logReason(device, handle);
                    }
                    device.connecting = false;
                    device.liveRequested = false;
                    device.liveDisconnectRequested = true;
                }

                // Whether requested or not, the exit leaves live not connected and passes the
                // status in arg1. MainHandlerCallback hands a nonzero status to dispatchDisconnect
                // as the drop reason, or to onDeviceDropped when no disconnect is pending.
                device.disconnecting = false;
                device.liveConnected = false;
                message.what = DISCONNECT_LIVE;
                message.arg1 = status;
                mainHandler.sendMessage(message);
                break;
            // Backup start and stop are sent as MESSAGE_REFRESH_RECORDING with arg1 set to 1 or 0,
            // which MainHandlerCallback turns into onRecordingChanged(true or false).
            case Dra2JniLib.CB_LIVE_BACKUP_START:
                message.what = MESSAGE_REFRESH_RECORDING;
                message.arg1 = 1;
                mainHandler.sendMessage(message);
                break;
            case Dra2JniLib.CB_LIVE_BACKUP_STOP:
                message.what = MESSAGE_REFRESH_RECORDING;
                message.arg1 = 0;
                mainHandler.sendMessage(message);
                break;
            // The name is read here on the callback's thread, and the main handler then reports it
            // as onDeviceNameLoaded.
            case Dra2JniLib.CB_LIVE_DVR_NAME:
                loadDeviceName(device);
                message.what = MESSAGE_REFRESH_NAME;
                mainHandler.sendMessage(message);
                break;
            default:
                break;
        }
    }

    /**
     * Shows live video with the given flags after hiding any current view, and does nothing unless
     * live is connected. Audio, frame skipping and decode mode are reapplied each time before the
     * display call.
     */
    public void showLive(DeviceInfo device, int highResFlag, int splitResFlag) {
        if (device == null) return;
        if (!device.liveConnected) return;

        // stopStreams changes audioChannel through toggleAudio, so it is saved first and
        // restored afterwards.
        int audioChannel = device.audioChannel;
        stopStreams(device);

        // liveShown is set before the native calls, so toggleAudio, setSkipping and showStream
        // address live from now on.
        device.liveShown = true;
        device.audioChannel = audioChannel;

        // Without highRes1Div the first window is merged into the second and the first passed as
        // 0, e.g. highResFlag=2, splitResFlag=4 gives highResFlag=0, splitResFlag=6.
        if (!device.highRes1Div && highResFlag > 0) {
            splitResFlag |= highResFlag;
            highResFlag = 0;
        }

        Dra2JniLib.draLiveAudio(device.liveHandle, device.audioChannel);
        // iframeOnly is sent as 1 or 0, the same value that setSkipping sends later.
        Dra2JniLib.draLiveSetSkipp(device.liveHandle, -1, device.iframeOnly ? 1 : 0);
        Dra2JniLib.draLiveSetDecMode(device.liveHandle, 0);
        Dra2JniLib.draLiveShowEx(device.liveHandle, highResFlag, splitResFlag, 0);
    }

    /**
     * Starts playback at a time of day on the date currently chosen in search. It needs search and
     * play connected and recordsLoaded set, which searchCallback does on CB_SEARCH_REI_END after
     * loadRecord.
     */
    public void showPlay(DeviceInfo device, int highResFlag, int splitResFlag, int[] time, double speed) {
        if (device == null) return;
        if (!device.searchConnected || !device.playConnected) return;
        if (!device.recordsLoaded) {
            return;
        }

        // time must hold at least six entries, with hour, minute and second at indexes 3 to 5, and
        // they are turned into seconds. Example: 13, 5 and 30 give 13*3600 + 5*60 + 30 = 47130.
        double position = time[3] * 3600 + time[4] * 60 + time[5];

        int audioChannel = device.audioChannel;
        stopStreams(device);

        device.playShown = true;
        device.audioChannel = audioChannel;

        if (!device.highRes1Div && highResFlag > 0) {
            splitResFlag |= highResFlag;
            highResFlag = 0;
        }

        // The date id comes from the search instance through a one-element out array; on a nonzero
        // result no play call is made.
        int[] id = new int[1];
        int result = Dra2JniLib.draSearchGetDateId(device.searchHandle, id);
        if (result == 0) {
            Dra2JniLib.draPlayAudio(device.playHandle, device.audioChannel);
            Dra2JniLib.draPlaySetSkipp(device.playHandle, -1, device.iframeOnly ? 1 : 0);
            Dra2JniLib.draPlaySetSkipMode(device.playHandle, device.advancedSearch ? 1 : 0);
            Dra2JniLib.draPlaySetDecMode(device.playHandle, 0);
            Dra2JniLib.draPlayShowEx(device.playHandle, highResFlag, splitResFlag);
            Dra2JniLib.draPlaySetDate(device.playHandle, id[0]);
            Dra2JniLib.draPlayRate(device.playHandle, speed);
            Dra2JniLib.draPlayPos(device.playHandle, position);
        }
    }

    /**
     * Works as a toggle: the same index again turns audio off with -1, and any other index
     * switches to that index. Example: audioChannel 2 with index 2 gives -1, and audioChannel -1
     * with index 3 gives 3. The new value goes to live if shown, otherwise to play if shown,
     * otherwise only the field changes.
     */
    public void toggleAudio(DeviceInfo device, int index) {
        if (device == null) return;
        if (device.audioChannel == index) {
            device.audioChannel = -1;
        } else {
            device.audioChannel = index;
        }
        if (device.liveShown && device.liveConnected) {
            Dra2JniLib.draLiveAudio(device.liveHandle, device.audioChannel);
        } else if (device.playShown && device.playConnected) {
            Dra2JniLib.draPlayAudio(device.playHandle, device.audioChannel);
        }
    }

    /**
     * Turns hour, minute and second at indexes 3 to 5 into seconds as showPlay does, and moves
     * play there only while it is shown.
     */
    public void seekPlay(DeviceInfo device, int[] time) {
        if (device == null) return;
        double position = time[3] * 3600 + time[4] * 60 + time[5];
        if (device.playShown && device.playConnected) {
            Dra2JniLib.draPlayPos(device.playHandle, position);
        }
    }

    /**
     * The flag is stored even when nothing is shown, so the next showLive or showPlay applies it.
     */
    public void setSkipping(DeviceInfo device, boolean skip) {
        if (device == null) return;
        device.iframeOnly = skip;
        if (device.liveShown && device.liveConnected) {
            Dra2JniLib.draLiveSetSkipp(device.liveHandle, -1, skip ? 1 : 0);
        } else if (device.playShown && device.playConnected) {
            Dra2JniLib.draPlaySetSkipp(device.playHandle, -1, skip ? 1 : 0);
        }
    }

    /**
     * Sends the rate only while play is shown, and the rate is not stored in the device.
     */
    public void setPlayRate(DeviceInfo device, double rate) {
        if (device == null) return;
        if (device.playShown) {
            Dra2JniLib.draPlayRate(device.playHandle, rate);
        }
    }

    /**
     * Fills result with the month data for the given year and month from search. A negative index
     * from draSearchMonthIndex skips the read and leaves result unchanged.
     */
    public void loadMonth(DeviceInfo device, int year, int month, int[] result) {
        if (device == null) return;
        if (device.searchConnected) {
            int[] from = new int[1];
            int[] to = new int[1];
            int index = Dra2JniLib.draSearchMonthIndex(device.searchHandle, year, month);
            if (index > -1) {
                Dra2JniLib.draSearchGetMonth(device.searchHandle, index, from, to, result);
            }
        }
    }

    /**
     * Native callback for the search instance, following the pattern of liveCallback, with
     * CONNECT_SEARCH on success and two load-finished events.
     */
    @Override
    public void searchCallback(long handle, int type, int status) {
        DeviceInfo device = GlobalVars.findSearchDevice(handle);
        if (device == null) return;

        Message message = Message.obtain();
        message.obj = device;

        switch (type) {
            case Dra2JniLib.CB_DRA_CONNECT:
                device.connecting = false;
                if (status == 0 || status == Dra2JniLib.DRA_REASON_P2P_PS_PUNCHTHROUGH_CONNECTED
                        || status == Dra2JniLib.DRA_REASON_P2P_PS_UDPPROXY_CONNECTED) {
                    device.searchConnected = true;

                    device.reasonCode = 0;
                    device.reasonText = null;

                    message.what = CONNECT_SEARCH;
                    mainHandler.sendMessage(message);
                } else {
                    if (DebugMode.debugMode) {
                        Log.e(TAG, "Failed to connect search: " + device.name);
                    }
                    // A failed search connect marks play and search for disconnect, as
                    // liveCallback does for live.
                    device.searchConnected = false;
                    device.playbackRequested = false;
                    device.playbackDisconnectRequested = true;

                    device.recordsLoaded = false;
                    device.playShown = false;

                    logReason(device, handle);

                    message.what = MESSAGE_CONNECT_ERROR;
                    mainHandler.sendMessage(message);
                }
                break;
            case Dra2JniLib.CB_DRA_EXIT:
                if (!device.disconnecting) {
                    if (DebugMode.debugMode) {
                        Log.w(TAG, "Disconnect search without disconnecting flag: " + device.name);
                        logReason(device, handle);
                    }
                    device.connecting = false;
                    device.playbackRequested = false;
                    device.playbackDisconnectRequested = true;
                }

                device.disconnecting = false;
                device.searchConnected = false;
                message.what = DISCONNECT_SEARCH;
                message.arg1 = status;
                mainHandler.sendMessage(message);
                break;
            // Only a 0 status is reported: the data info load started by loadSearchData ends here
            // and becomes onSearchDataLoaded.
            case Dra2JniLib.CB_SEARCH_DI_END:
                if (status == 0) {
                    message.what = MESSAGE_SEARCH_FINISHED;
                    mainHandler.sendMessage(message);
                }
                break;
            // The record load started by loadRecord ends here; recordsLoaded lets showPlay run,
            // and the main handler reports onRecordsLoaded.
            case Dra2JniLib.CB_SEARCH_REI_END:
                if (status == 0) {
                    device.recordsLoaded = true;
                    message.what = MESSAGE_MONTH_LOADED;
                    mainHandler.sendMessage(message);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Starts loading the records for one hour of one day; completion arrives as CB_SEARCH_REI_END
     * in searchCallback.
     */
    public void loadRecord(DeviceInfo device, int year, int month, int day, int hour) {
        if (device == null) return;
        if (device.searchConnected) {
            Dra2JniLib.draSearchLoadRei(device.searchHandle, year, month, day, hour);
        }
    }

    /**
     * Sends a PTZ command only when it differs from the last successful one. The last values are
     * stored only on a 0 return, so a failed command is sent again next time. Example: repeating
     * command 3 on channel 1 at speed 5 after it succeeded sends nothing.
     */
    public void setPtz(DeviceInfo device, int channel, int command, int speed) {
        if (device == null) return;
        if (!device.liveConnected) return;
        if (command == device.ptzCommand &&
                channel == device.ptzChannel &&
                speed == device.ptzSpeed) {
            return;
        }
        int result = Dra2JniLib.draLivePtz(device.liveHandle, command, channel, speed);
        if (result == 0) {
            device.ptzCommand = command;
            device.ptzChannel = channel;
            device.ptzSpeed = speed;
        }
    }

    /**
     * Sends the alarm state as 1 or 0 with a fixed first argument of 1; ignored when live is not
     * connected.
     */
    public void setAlarm(DeviceInfo device, boolean on) {
        if (device != null) {
            if (device.liveConnected) {
                Dra2JniLib.draLiveAlarm(device.liveHandle, 1, on ? 1 : 0);
            }
        }
    }

    /**
     * Changes the display flags of whichever view is shown, checking live first, and applies the
     * same highRes1Div merge as showLive.
     */
    public void showStream(DeviceInfo device, int highResFlag, int splitResFlag) {
        if (device == null) return;
        if (!device.highRes1Div && highResFlag > 0) {
            splitResFlag |= highResFlag;
            highResFlag = 0;
        }
        if (device.liveShown && device.liveConnected) {
            Dra2JniLib.draLiveShowEx(device.liveHandle, highResFlag, splitResFlag, 0);
        } else if (device.playShown && device.playConnected) {
            Dra2JniLib.draPlayShowEx(device.playHandle, highResFlag, splitResFlag);
        }
    }

    /**
     * Sets the backup file path and then starts the backup; returns true only when both native
     * calls return 0.
     */
    public boolean startBackup(DeviceInfo device, String path) {
        if (device == null) return false;
        if (!device.liveConnected) return false;

        int result = Dra2JniLib.draLiveSetBackupName(device.liveHandle, null, path);
        if (result != 0) {
            return false;
        }
        result = Dra2JniLib.draLiveStartBackup(device.liveHandle, 1);
        return result == 0;
    }

    /**
     * Passes data and size straight to the live instance; ignored when live is not connected.
     */
    public void sendTalkData(DeviceInfo device, int channel, byte[] data, int size) {
        if (device == null) return;
        if (!device.liveConnected) return;
        Dra2JniLib.draLiveRequestDVRTALKProtocol(device.liveHandle, channel, data, size);
    }

    /**
     * Returns null when live is not connected, otherwise the camera name converted from the native
     * bytes.
     */
    public String getCameraName(DeviceInfo device, int camera) {
        if (device == null || !device.liveConnected) return null;
        byte[] arr = Dra2JniLib.draGetCamName(device.liveHandle, camera);
        return Dra2JniLib.byteArrToString(arr);
    }

    /**
     * Fills reasonCode and reasonText from the library for the given handle and logs them. A code
     * of 0 is replaced with -1 and Unknown, so after a call with a nonzero handle a failure is
     * never left with the 0 that the success paths store.
     */
    private void logReason(DeviceInfo device, long handle) {
        if (device == null || handle == 0) return;
        StringBuffer sb = new StringBuffer(512);
        device.reasonCode = Dra2JniLib.draGetReason(handle, sb, 512);
        device.reasonText = sb.toString();
        Log.w(TAG, "DRA reason: (" + device.reasonCode + ") " + device.reasonText);
        if (device.reasonCode == 0) {
            device.reasonCode = -1;
            device.reasonText = "Unknown";
        }
    }

    /**
     * Native callback for the play instance. Connect and exit follow the live pattern, no-data
     * goes straight to onVideoLoss, and end of file becomes onPlaybackFinished on the main
     * handler.
     */
    @Override
    public void playCallback(long handle, int type, int status) {
        DeviceInfo device = GlobalVars.findPlayDevice(handle);
        if (device == null) return;

        Message message = Message.obtain();
        message.obj = device;

        switch (type) {
            case Dra2JniLib.CB_DRA_CONNECT:
                device.connecting = false;
                if (status == 0 || status == Dra2JniLib.DRA_REASON_P2P_PS_PUNCHTHROUGH_CONNECTED
                        || status == Dra2JniLib.DRA_REASON_P2P_PS_UDPPROXY_CONNECTED) {
                    device.playConnected = true;

                    device.reasonCode = 0;
                    device.reasonText = null;

                    message.what = CONNECT_PLAY;
                    mainHandler.sendMessage(message);
                } else {
                    if (DebugMode.debugMode) {
                        Log.e(TAG, "Failed to connect play: " + device.name);
                        logReason(device, handle);
                    }
                    device.playbackRequested = false;
                    device.playbackDisconnectRequested = true;

                    device.playConnected = false;
                    device.recordsLoaded = false;
                    device.playShown = false;

                    logReason(device, handle);

                    message.what = MESSAGE_CONNECT_ERROR;
                    mainHandler.sendMessage(message);
                }
                break;
            case Dra2JniLib.CB_DRA_EXIT:
                if (!device.disconnecting) {
                    if (DebugMode.debugMode) {
                        Log.w(TAG, "Disconnect play without disconnect flag: " + device.name);
                        logReason(device, handle);
                    }
                    device.connecting = false;
                    device.playbackRequested = false;
                    device.playbackDisconnectRequested = true;
                }

                device.disconnecting = false;
                device.playConnected = false;
                message.what = DISCONNECT_PLAY;
                message.arg1 = status;
                mainHandler.sendMessage(message);
                break;
            // Reported directly rather than through mainHandler, so here the listener runs on the
            // callback's thread.
            case Dra2JniLib.CB_PLAY_NODATA:
                if (listener != null) {
                    listener.onVideoLoss(device, status);
                }
                break;
            case Dra2JniLib.CB_PLAY_EOF:
                message.what = MESSAGE_PLAY_FINISHED;
                mainHandler.sendMessage(message);
                break;
            default:
                break;
        }
    }

    /**
     * Play events: only text input is reported, straight to onPosTextReceived with false to mark
     * it as not live; other types are ignored.
     */
    @Override
    public void playEvent(long handle, int type, int status, String description) {
        DeviceInfo device = GlobalVars.findPlayDevice(handle);
        if (device == null) return;
        switch (type) {
            case Dra2JniLib.DRA_PET_TEXTIN:
                if (listener != null) {
                    listener.onPosTextReceived(device, false, status, description);
                }
                break;
        }
    }

    /**
     * Live events are reported to the listener directly from the callback's thread, except the
     * alarm, which goes through mainHandler.
     */
    @Override
    public void liveEvent(long handle, int type, int status, String description) {
        DeviceInfo device = GlobalVars.findLiveDevice(handle);
        if (device == null) return;

        switch (type) {
            case Dra2JniLib.DRA_LET_SENSOR:
                if (listener != null) {
                    listener.onSensorDetected(device, status);
                }
                break;
            case Dra2JniLib.DRA_LET_MOTION:
                if (listener != null) {
                    listener.onMotionDetected(device, status);
                }
                break;
            case Dra2JniLib.DRA_LET_VLOSS:
            case Dra2JniLib.DRA_LET_CAMOFF:
            case Dra2JniLib.DRA_LET_COVERT:
                if (listener != null) {
                    // status is turned into a bit mask, for example status 3 gives 1 << 3 = 8.
                    listener.onVideoLoss(device, (1 << status));
                }
                break;
            case Dra2JniLib.DRA_LET_TEXTIN:
                if (listener != null) {
                    listener.onPosTextReceived(device, true, status, description);
                }
                break;
            case Dra2JniLib.DRA_LET_SENSOR_N_MOTION:
                if (listener != null) {
                    listener.onSensorDetected(device, status);
                    listener.onMotionDetected(device, status);
                }
                break;
            case Dra2JniLib.DRA_LET_ALARM:
                // Status 31 is skipped without changing alarmOn.
                if (status == 31) {
                    break;
                }
                // Any description other than the string 0 turns the alarm on; a null description
                // would throw here.
                device.alarmOn = !description.equals("0");
                Message message = Message.obtain();
                message.what = MESSAGE_RECORDING_STATE;
                message.obj = device;
                mainHandler.sendMessage(message);
                break;
            default:
                break;
        }
    }

    /**
     * Runs on mainHandler's thread and turns callback results into listener reports or into the
     * next connect or disconnect step. Returning false hands the message on to the Handler's own
     * handleMessage.
     */
    private class MainHandlerCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            // Each message here is expected to carry its device; one without a device is logged
            // and dropped.
            DeviceInfo device = (DeviceInfo) msg.obj;
            if (device == null) {
                Log.w(TAG, "No device info: " + msg.what);
                return false;
            }
            switch (msg.what) {
                case MESSAGE_REFRESH_NAME:
                    // Name and recording updates are passed on only while no live disconnect is
                    // requested; play and search events only while playbackDisconnectRequested is
                    // clear.
                    if (listener != null && !device.liveDisconnectRequested) {
                        listener.onDeviceNameLoaded(device);
                    }
                    break;
                case MESSAGE_RECORDING_STATE:
                    if (listener != null && !device.liveDisconnectRequested) {
                        listener.onAlarmChanged(device);
                    }
                    break;
                case MESSAGE_PLAY_FINISHED:
                    if (listener != null && !device.playbackDisconnectRequested) {
                        listener.onPlaybackFinished(device);
                    }
                    break;
                case MESSAGE_SEARCH_FINISHED:
                    if (listener != null && !device.playbackDisconnectRequested) {
                        listener.onSearchDataLoaded(device);
                    }
                    break;
                case MESSAGE_MONTH_LOADED:
                    if (listener != null && !device.playbackDisconnectRequested) {
                        listener.onRecordsLoaded(device);
                    }
                    break;
                case CONNECT_SEARCH:
                    // Search is up, so its data info load starts before the next step is chosen.
                    loadSearchData(device);
                    // fall through
                case CONNECT_LIVE:
                case CONNECT_PLAY:
                    // Cleared requests mean a disconnect was asked for while this connect was in
                    // flight; the sequence continues only if a disconnect flag is set.
                    if (!device.liveRequested && !device.playbackRequested) {
                        if (device.liveDisconnectRequested || device.playbackDisconnectRequested) {
                            dispatchDisconnect(device, 0);
                        }
                    } else {
                        dispatchConnectStep(device);
                    }
                    break;
                // Any failed connect reports onConnectFailed and then tears down the whole device,
                // including the parts already connected.
                case MESSAGE_CONNECT_ERROR:
                    if (listener != null) {
                        listener.onConnectFailed(device);
                    }
                    disconnectDevice(device);
                    break;
                case DISCONNECT_LIVE:
                case DISCONNECT_PLAY:
                case DISCONNECT_SEARCH:
                    // While requests are still set, a finished stop or delete lets the connect
                    // sequence continue. Otherwise, with no disconnect flag left the exit was
                    // final and is reported directly, a nonzero status as a drop; with a flag set,
                    // the disconnect sequence continues and carries the status as the drop reason.
                    if (!device.liveRequested && !device.playbackRequested) {
                        if (!device.liveDisconnectRequested && !device.playbackDisconnectRequested) {
                            if (listener != null) {
                                if (msg.arg1 != 0) {
                                    listener.onDeviceDropped(device, msg.arg1);
                                    break;
                                }
                                listener.onDeviceDisconnected(device);
                            }
                            break;
                        }
                        dispatchDisconnect(device, msg.arg1);
                        break;
                    }
                    dispatchConnectStep(device);
                    break;
                case MESSAGE_REFRESH_RECORDING:
                    if (listener != null && !device.playbackDisconnectRequested) {
                        listener.onRecordingChanged(device, msg.arg1 == 1);
                    }
                    break;
                // Posted by connectLive or connectSearch when no login user is available.
                case MESSAGE_API_ERROR:
                    if (listener != null) {
                        listener.onLoginRequired(device);
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    }

    /**
     * Runs each posted step on the worker thread, one at a time in posting order; each step method
     * returns at once on a null device.
     */
    private class WorkerHandlerCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            DeviceInfo device = (DeviceInfo) msg.obj;
            switch (msg.what) {
                case CONNECT_LIVE:
                    connectLive(device);
                    break;
                case CONNECT_PLAY:
                    connectPlay(device);
                    break;
                case CONNECT_SEARCH:
                    connectSearch(device);
                    break;

                case DISCONNECT_LIVE:
                    disconnectLive(device);
                    break;
                case DISCONNECT_PLAY:
                    disconnectPlay(device);
                    break;
                case DISCONNECT_SEARCH:
                    disconnectSearch(device);
                    break;

                case DELETE_LIVE:
                    deleteLive(device);
                    break;
                case DELETE_PLAY:
                    deletePlay(device);
                    break;
                case DELETE_SEARCH:
                    deleteSearch(device);
                    break;
                default:
                    break;
            }
            return false;
        }
    }
}
