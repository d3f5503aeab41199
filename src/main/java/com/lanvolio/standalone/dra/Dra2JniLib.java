/*
 * Bridges Java to the native "dra" libraries through JNI. The static block loads the native code
 * once, when the class is initialized. The constants copy the native event, authority,
 * error-reason and callback-type codes. The native methods fall into global calls and live,
 * playback and search session calls, each taking a long handle as its first argument. Native code
 * reports back by calling the private static on* methods, which forward to one process-wide
 * DraStreamListener and one DraEventListener. Callbacks that arrive before a listener is set, or
 * after it is set to null, are dropped.
 */
package com.lanvolio.standalone.dra;

import android.graphics.Bitmap;

import androidx.annotation.Keep;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@Keep
public class Dra2JniLib {

  static {
    // Both loads share one try, so if "dra" fails to load, "dra2jni" is never attempted.
    try
    {
        System.loadLibrary("dra");
        System.loadLibrary("dra2jni");
    }
    catch (UnsatisfiedLinkError e)
    {
        // A load failure is only printed, so class initialization still succeeds; the first native
        // call afterwards throws UnsatisfiedLinkError at the call site instead.
        e.printStackTrace();
    }
}

  /**
   * Event type codes: 0 to 8, then 10 to 12, then the channel variants 20 to 22. The values 9 and
   * 13 to 19 are not used here.
   */
  public static final int DRA_LET_NONE = 0;
  public static final int DRA_LET_SENSOR = 1;
  public static final int DRA_LET_MOTION = 2;
  public static final int DRA_LET_TEXTIN = 3;
  public static final int DRA_LET_VLOSS = 4;
  public static final int DRA_LET_RECORD = 5;
  public static final int DRA_LET_CAMOFF = 6;
  public static final int DRA_LET_COVERT = 7;
  public static final int DRA_LET_ALARM = 8;
  public static final int DRA_LET_SYSTEM = 10;
  public static final int DRA_LET_TAMPER = 11;
  public static final int DRA_LET_SENSOR_N_MOTION = 12;
  public static final int DRA_LET_SENSOR_CHANNEL = 20;
  public static final int DRA_LET_MOTION_CHANNEL = 21;
  public static final int DRA_LET_TEXTIN_CHANNEL = 22;

  /**
   * Only two codes exist in this group: 0 and 1.
   */
  public static final int DRA_PET_TEXTIN = 1;
  public static final int DRA_PET_NONE = 0;

  /**
   * Each authority flag is a single bit, so flags combine with | and are tested with &, for
   * example (auth & DRA_AUTH_PTZ) != 0.
   */
  public static final int DRA_AUTH_SETUP = 0x0001;
  public static final int DRA_AUTH_SEARCH = 0x0002;
  public static final int DRA_AUTH_BACKUP = 0x0004;
  public static final int DRA_AUTH_PTZ = 0x0008;
  public static final int DRA_AUTH_NETWORK = 0x0010;
  /**
   * All five bits set: 0x01|0x02|0x04|0x08|0x10 = 0x1F (31), so auth == DRA_AUTH_FULL holds only
   * when every flag is present.
   */
  public static final int DRA_AUTH_FULL = (DRA_AUTH_SETUP | DRA_AUTH_SEARCH | DRA_AUTH_BACKUP | DRA_AUTH_PTZ |
      DRA_AUTH_NETWORK);

  /**
   * Reason codes: 0 means success and every other value names a failure cause.
   */
  public static final int DRA_REASON_SUCCESS = 0;
  public static final int DRA_REASON_ERROR = 1;
  public static final int DRA_REASON_STRING = 2;
  public static final int DRA_REASON_SOCKET_FAIL = 3;
  public static final int DRA_REASON_GET_HOST_BY_NAME_FAIL = 4;
  public static final int DRA_REASON_WSA_NOTINITIALISED = 5;
  public static final int DRA_REASON_WSA_ENETDOWN = 6;
  public static final int DRA_REASON_WSA_HOST_NOT_FOUND = 7;
  public static final int DRA_REASON_WSA_TRY_AGAIN = 8;
  public static final int DRA_REASON_WSA_NO_RECOVERY = 9;
  public static final int DRA_REASON_WSA_NO_DATA = 10;
  public static final int DRA_REASON_WSA_EINPROGRESS = 11;
  public static final int DRA_REASON_WSA_EFAULT = 12;
  public static final int DRA_REASON_WSA_EINTR = 13;
  public static final int DRA_REASON_WSA_ERROR = 14;
  public static final int DRA_REASON_INVALID_IP_PORT = 15;
  public static final int DRA_REASON_NETWORK_SEND_ERROR = 16;
  public static final int DRA_REASON_NETWORK_SEND_RETRY_ERROR = 17;
  public static final int DRA_REASON_NETWORK_RECV_ERROR = 18;
  public static final int DRA_REASON_NETWORK_RECV_SYNC_ERROR = 19;
  public static final int DRA_REASON_NETWORK_MALLOC_FAIL = 20;
  public static final int DRA_REASON_SOCKET_READ_FAIL = 21;
  public static final int DRA_REASON_INVALID_MODEL = 22;
  public static final int DRA_REASON_TOO_OLD_VERSION = 23;
  public static final int DRA_REASON_LOGIN_FAIL = 24;
  public static final int DRA_REASON_INVALID_ID = 25;
  public static final int DRA_REASON_INVALID_PASSWORD = 26;
  public static final int DRA_REASON_NO_AUTHORITY = 27;
  public static final int DRA_REASON_SOCKET_TIMEOUT = 28;
  public static final int DRA_REASON_FILE_OPEN_FAIL = 29;
  /**
   * Derived value: 29 + 1 = 30.
   */
  public static final int DRA_REASON_DVR_FILE_OPEN_FAIL = DRA_REASON_FILE_OPEN_FAIL + 1;

  /**
   * 29 + 2 = 31, so the literal codes carry on at 32 on the next line.
   */
  public static final int DRA_REASON_PROGRESS_CALLBACK_FAIL = DRA_REASON_FILE_OPEN_FAIL + 2;

  public static final int DRA_REASON_DVR_FILE_GET_INFO_FAIL = 32;
  public static final int DRA_REASON_EXCESSIVE_NUMBER_OF_CONNECTION = 33;
  public static final int DRA_REASON_KILL = 34;
  public static final int DRA_REASON_NET_ERR_NODB = 35;
  public static final int DRA_REASON_NET_ERR_INVALID_PORT = 36;
  public static final int DRA_REASON_NET_ERR_INVALID_PARAM = 37;
  public static final int DRA_REASON_INVALID_PARAM = 38;
  public static final int DRA_REASON_INVALID_BACKUP_RANGE = 39;
  public static final int DRA_REASON_NO_CAMERA_SELECT = 40;
  public static final int DRA_REASON_UNZIP_BACKUP_ERROR = 41;
  public static final int DRA_REASON_NO_BACKUP_DATA = 42;
  public static final int DRA_REASON_STOP_BY_USER = 43;
  public static final int DRA_REASON_STOP_BY_DVR = 44;
  public static final int DRA_REASON_BACKUP_RANGE_ERROR = 45;
  public static final int DRA_REASON_ESTIMATE_NOT_SUPPORT = 46;
  public static final int DRA_REASON_NET_ERROR = 47;
  public static final int DRA_REASON_BACKUP_ESTIMATE_START_ERROR = 48;
  public static final int DRA_REASON_NODB = 49;
  public static final int DRA_REASON_DB_VERSION_MISMATCH = 50;
  public static final int DRA_REASON_DB_STRUCT_INFO_SIZE_MISMATCH = 51;
  public static final int DRA_REASON_DB_STRUCT_DAY_SIZE_MISMATCH = 52;
  public static final int DRA_REASON_DB_STRUCT_ITEM_SIZE_MISMATCH = 53;
  public static final int DRA_REASON_EXIT = 54;
  public static final int DRA_REASON_NO_DATA = 55;
  public static final int DRA_REASON_STOP_BY_DVR_FILE_CHANGE = 56;
  public static final int DRA_REASON_RA_NEW_FAIL = 57;
  public static final int DRA_REASON_DISCONNECTED = 58;
  public static final int DRA_REASON_ONLY_SUPPORT_AVI_OR_AUTO = 59;
  public static final int DRA_REASON_ONLY_SUPPORT_EXE_OR_AUTO = 60;
  public static final int DRA_REASON_ERROR_FIRMWARE_VERSION = 61;
  public static final int DRA_REASON_CB_DRA_CONNECT_ERROR = 62;
  public static final int DRA_REASON_NO_BACKUP_AUTHORITY = 63;
  public static final int DRA_REASON_DB_VERSION_NOT_SUPPORT = 64;
  public static final int DRA_REASON_FILE_NOT_EXIST = 65;
  public static final int DRA_REASON_INVALID_FILE_NAME = 66;
  public static final int DRA_REASON_UPGRADE_START_ALREADY = 67;
  public static final int DRA_REASON_FIRMWARE_FILE_ERROR = 68;
  public static final int DRA_REASON_FIRMWARE_CHECKSUM_ERROR = 69;
  public static final int DRA_REASON_NOTIFY_CB_DRA_CONNECT_FAIL = 70;
  public static final int DRA_REASON_NOT_SUPPORTED_MODEL = 71;
  public static final int DRA_REASON_H264_DECODER_OPEN_FAIL = 72;
  public static final int DRA_REASON_NONL = 73;
  public static final int DRA_REASON_INVALID_PORT = 74;
  public static final int DRA_REASON_DNPC_WATCH_START_FAIL = 75;
  public static final int DRA_REASON_BACKUPBUSY = 76;
  public static final int DRA_REASON_MPEG4_DECODER_OPEN_FAIL = 77;
  public static final int DRA_REASON_NO_PLAY_AUTHORITY = 78;
  public static final int DRA_REASON_NOMEM = 79;
  public static final int DRA_REASON_OPEN_FAILED = 80;
  public static final int DRA_REASON_NO_SEARCH_AUTHORITY = 81;
  public static final int DRA_REASON_WINDOW_HANDLE_NULL = 82;
  public static final int DRA_REASON_DNPC_RS_CAPS_PACKET_ERROR = 83;
  public static final int DRA_REASON_DNPC_RS_CAPS_FILTER_ERROR = 84;
  public static final int DRA_REASON_DNPC_RS_CAPS_PARSE_ERROR = 85;

  public static final int DRA_REASON_DNPC_RS_START_FAIL = 86;
  public static final int DRA_REASON_LOAD_LIBRARY_FAIL = 87;
  public static final int DRA_REASON_NEW_IN_NOT_FOUND = 88;

  public static final int DRA_REASON_DELETE_IN_NOT_FOUND = 89;

  public static final int DRA_REASON_SETLOGIN_IN_NOT_FOUND = 90;

  public static final int DRA_REASON_SETCFG2_IN_NOT_FOUND = 91;

  public static final int DRA_REASON_DOMODEL_IN_NOT_FOUND = 92;

  public static final int DRA_REASON_EXIT_IN_NOT_FOUND = 93;

  public static final int DRA_REASON_INIT_IN_NOT_FOUND = 94;

  public static final int DRA_REASON_NEW_IN_FAIL = 95;

  public static final int DRA_REASON_SETCFG_IN_NOT_FOUND = 96;

  public static final int DRA_REASON_SETLANG_IN_NOT_FOUND = 97;

  public static final int DRA_REASON_DLL_PATH_NOT_INITIALIZE = 98;

  public static final int DRA_REASON_FILE_NOT_FOUND = 99;
  public static final int DRA_REASON_CREATE_IN_FAIL = 100;
  public static final int DRA_REASON_NO_SETUP_AUTHORITY = 101;
  public static final int DRA_REASON_GET_UBOX_INFO_FAIL = 102;
  public static final int DRA_REASON_TOO_MANY_USERS = 103;
  /**
   * The P2P codes are not declared in numeric order. Read each literal rather than its position
   * when adding a code to this block.
   */
  public static final int DRA_REASON_P2P_MS = 110;
  public static final int DRA_REASON_P2P_MS_JOIN = 112;
  public static final int DRA_REASON_P2P_MS_NOTFOUND = 113;
  public static final int DRA_REASON_P2P_MS_PSNOTFOUND = 115;
  public static final int DRA_REASON_P2P_MS_NOTCONN = 114;
  public static final int DRA_REASON_P2P_MS_TIMEOUT = 111;
  public static final int DRA_REASON_P2P_MS_INITFAIL = 116;
  public static final int DRA_REASON_P2P_MS_HTTP_ERROR = 117;
  public static final int DRA_REASON_P2P_MS_HTTP_404 = 118;
  public static final int DRA_REASON_P2P_MS_HTTP_500 = 119;
  public static final int DRA_REASON_P2P_MS_UNKNOWN = 120;
  public static final int DRA_REASON_P2P_MS_INVALID_VALUE = 121;
  public static final int DRA_REASON_P2P_MS_NOT_EXISTANCE_SERVER_VER = 122;
  public static final int DRA_REASON_P2P_MS_INVALID_DVR_NAME = 123;
  public static final int DRA_REASON_P2P_MS_SUCCESS_LEGACY_DVR_NAME = 124;
  public static final int DRA_REASON_P2P_PS = 120;
  public static final int DRA_REASON_P2P_PS_JOIN = 122;
  public static final int DRA_REASON_P2P_PS_DISCONNECTED = 123;
  public static final int DRA_REASON_P2P_PS_TIMEOUT = 121;
  public static final int DRA_REASON_P2P_PS_PGUPDATE = 124;
  public static final int DRA_REASON_P2P_PS_INITFAIL = 125;
  public static final int DRA_REASON_P2P_PS_NOTCONN = 137;
  public static final int DRA_REASON_P2P_TIMEOUT = 130;
  public static final int DRA_REASON_P2P_PS_PUNCHTHROUGH_CONNECTED = 138;
  public static final int DRA_REASON_P2P_PS_UDPPROXY_CONNECTED = 139;

  // connect type
  public static final int DRA_CONNECT_AUTO = 0;
  public static final int DRA_CONNECT_P2P = 1;
  public static final int DRA_CONNECT_RELAY = 2;

  // dra session callbacks
  public static final int CB_DRA_BASE = 0x00010000;
  public static final int CB_DRA_CONNECT = (CB_DRA_BASE + 1);
  public static final int CB_DRA_EXIT = (CB_DRA_BASE + 2);

  // live session callbacks
  public static final int CB_LIVE_BASE = 0x00070000;
  public static final int CB_LIVE_PORT_SEARCH = (CB_LIVE_BASE + 1);
  public static final int CB_LIVE_PORT_SETUP = (CB_LIVE_BASE + 2);
  public static final int CB_LIVE_PORT_WEB = (CB_LIVE_BASE + 3);
  /**
   * Live offsets are clustered by their upper nibble: 0x1x, 0x2x, 0x3x, 0x40 and 0x6x. For
   * example, CB_LIVE_BACKUP_PROG = 0x70000 + 0x32 = 0x70032.
   */
  public static final int CB_LIVE_SD_INFO = (CB_LIVE_BASE + 0x00000010);
  public static final int CB_LIVE_HEALTH_INFO = (CB_LIVE_BASE + 0x00000011);
  public static final int CB_LIVE_DVRTIME = (CB_LIVE_BASE + 0x00000012);
  public static final int CB_LIVE_COLOR = (CB_LIVE_BASE + 0x00000020);
  public static final int CB_LIVE_PANIC_RECORD = (CB_LIVE_BASE + 0x00000028);
  /**
   * Declared after 0x28 but numerically smaller at 0x22. Check the literal, not the order, when
   * adding a live code.
   */
  public static final int CB_LIVE_SENCAM = (CB_LIVE_BASE + 0x00000022);
  public static final int CB_LIVE_BACKUP_START = (CB_LIVE_BASE + 0x00000030);
  public static final int CB_LIVE_BACKUP_STOP = (CB_LIVE_BASE + 0x00000031);
  public static final int CB_LIVE_BACKUP_PROG = (CB_LIVE_BASE + 0x00000032);
  public static final int CB_LIVE_DOWNLOAD_BACKUP_PLAYER = (CB_LIVE_BASE + 0x00000033);
  public static final int CB_LIVE_ALARM_NAME = (CB_LIVE_BASE + 0x00000034);
  public static final int CB_LIVE_DVR_NAME = (CB_LIVE_BASE + 0x00000035);
  public static final int CB_LIVE_LOG = (CB_LIVE_BASE + 0x00000040);
  public static final int CB_LIVE_SG_GET_MODE = (CB_LIVE_BASE + 0x00000060);
  public static final int CB_LIVE_SG_SET_MODE = (CB_LIVE_BASE + 0x00000061);

  // search session callbacks
  public static final int CB_SEARCH_BASE = 0x00020000;
  /**
   * The search codes use two runs: offsets 1 to 3, then 0x11 to 0x14.
   */
  public static final int CB_SEARCH_DI_START = (CB_SEARCH_BASE + 1);
  public static final int CB_SEARCH_DI_RUNNING = (CB_SEARCH_BASE + 2);
  public static final int CB_SEARCH_DI_END = (CB_SEARCH_BASE + 3);
  public static final int CB_SEARCH_REI_START = (CB_SEARCH_BASE + 0x00000011);
  public static final int CB_SEARCH_REI_RUNNING = (CB_SEARCH_BASE + 0x00000012);
  public static final int CB_SEARCH_REI_END = (CB_SEARCH_BASE + 0x00000013);
  public static final int CB_SEARCH_REI_MIN = (CB_SEARCH_BASE + 0x00000014);

  // playback callbacks
  public static final int CB_PLAY_BASE = 0x00030000;
  /**
   * Playback offsets run consecutively from 1 to 6.
   */
  public static final int CB_PLAY_RATE = (CB_PLAY_BASE + 1);
  public static final int CB_PLAY_TIME = (CB_PLAY_BASE + 2);
  public static final int CB_PLAY_NODATA = (CB_PLAY_BASE + 3);
  public static final int CB_PLAY_EOF = (CB_PLAY_BASE + 4);
  public static final int CB_PLAY_BACKUP_START = (CB_PLAY_BASE + 5);
  public static final int CB_PLAY_BACKUP_STOP = (CB_PLAY_BASE + 6);

  public static native int draGetVersion(String sVersion, int ret);

  /**
   * The byte[] getters return raw bytes from native code. byteArrToString decodes them as UTF-8
   * and returns null when the array is null.
   */
  public static native byte[] draGetModel(long nIn);

  public static native void draInit();

  public static native void draExit();

  /**
   * The draNum* counts are read from the session identified by nIn.
   */
  public static native int draNumSensor(long nIn);

  public static native int draNumAlarm(long nIn);

  public static native int draNumCam(long nIn);

  public static native int draNumTextin(long nIn);

  public static native int draNumAudio(long nIn);

  public static native byte[] draGetCamName(long nIn, int nCam);

  public static native byte[] draGetOem(long nIn);

  public static native int draGetAuthority(long nIn);

  public static native int draSetOem(long nIn, String sOem);

  public static native byte[] draGetPtzDriver(long nIn, int nCam);

  public static native byte[] draGetDvrName(long nIn);

  /**
   * StringBuffer is mutable, so native code can write the reason text into vText. nTextSize is
   * passed alongside it as the size for that text.
   */
  public static native int draGetReason(long nIn, StringBuffer vText, int nTextSize);

  public static native int draClientId(long nIn);

  /**
   * This method and draEncryptString write into the caller-allocated sOut, limited by nOutLen. The
   * encryptString and decryptString helpers below supply a 512-byte buffer and a NUL-terminated
   * input.
   */
  public static native int draDecryptString(int nOut, byte[] sIn, int nLen, byte[] sOut, int nOutLen);

  public static native int draEncryptString(int nOut, byte[] sIn, int nLen, byte[] sOut, int nOutLen);

  /**
   * Java cannot return several ints, so nData is passed by reference. Native code can fill it for
   * a get, and the caller fills it for a set.
   */
  public static native int draGetData(long nIn, String sTag, int[] nData);

  public static native int draSetData(long nIn, String sTag, int[] nData);

  public static native int draLiveSetBuffering(long nIn, int nSecond);

  public static native int draLiveSetMaxFps(long nIn, int nFps);

  /**
   * Returns a long handle of the same kind that every draLive* call takes as nIn. draLiveDelete
   * takes that handle back.
   */
  public static native long draLiveNew(int nIndex, int nClientId);

  public static native void draLiveDelete(long nIn);

  public static native int draLiveNetworkBroken(long nIn, int nTime);

  public static native int draLiveSetAvCb(long nIn);

  public static native int draLiveSetEventCb(long nIn);

  public static native int draLiveSetBlind(long nIn, int nCam, int nBlind);

  public static native int draLiveGetBlind(long nIn, int nCam);

  public static native int draLiveSetBlindType(long nIn, int nCam, int nBlindType);

  public static native int draLiveShow(long nIn, int nCam);

  public static native int draLiveShowEx(long nIn, int nCam, int nSc, int nAvOnly);

  public static native int draLivePtz(long nIn, int nCmd, int nCam, int nSpeed);

  public static native int draLiveStart(long nIn);

  public static native int draLiveStop(long nIn);

  /**
   * As with the other array parameters, vAlarm is allocated by the caller and sized by the caller;
   * native code writes into it.
   */
  public static native int draLiveGetAlarmStatus(long nIn, int[] vAlarm);

  public static native int draLiveAlarm(long nIn, int nAlarm, int nType);

  public static native int draLiveAudio(long nIn, int nAudio);

  public static native int draLiveAudioEx(long nIn, int nCam, int nOnOff);

  public static native int draLiveAudioLink(long nIn, int nOnOff);

  public static native int draLiveMultiView(long nIn, int nMode, int nView);

  public static native int draLiveCheckSdInfo(long nIn);

  public static native int draLiveCheckHealth(long nIn);

  public static native byte[] draLiveGetAlarmName(long nIn, int nAlarm);

  public static native int draLiveCheckAlarmName(long nIn);

  public static native int draLiveCheckColor(long nIn);

  public static native int draLiveGetColor(long nIn, int nCam, int[] vValue);

  public static native int draLiveGetSetupType(long nIn);

  public static native int draLiveSetColor(long nIn, int nCam, int[] vValue);

  public static native int draLiveApplyColor(long nIn, int nOnOff);

  public static native int draLiveRequestSenCam(long nIn);

  public static native byte[] draLiveGetSenCamValue(long nIn, int nSensor);

  public static native int draLiveSetSkipp(long nIn, int nIgnore, int nInterval);

  /**
   * nSize is passed together with vData. The caller keeps nSize within vData's length, because the
   * JNI array carries its own length separately.
   */
  public static native int draLiveSendSound(long nIn, int nCam, int nFileType, int nSize, byte[] vData);

  public static native int draLivePanicRecord(long nIn, int nOnOff);

  /**
   * Three separate output arrays return the size, the disk size and the time from one call.
   */
  public static native int draLiveGetBackupInfo(long nIn, double[] vSize, int[] vDiskSize, int[] vTime);

  public static native int draLiveStartBackup(long nIn, int nCam);

  public static native int draLiveStopBackup(long nIn);

  public static native int draLiveSetBackupName(long nIn, String sPathName, String sBackupName);

  public static native int draLiveDownloadBackupPlayer(long nIn, String sPathName);

  public static native void draLiveDecodeInstance(long nIn, int nInst, int nFlag);

  public static native void draLiveRequestDVRTALKProtocol(long nIn, int nCmd, byte[] vArg, int nLen);

  public static native int draLiveSetDvrName(long nIn, String sName);

  public static native int draLiveSgSetMode(long nIn, int nMode, String sId);

  public static native int draLiveSgGetMode(long nIn);

  public static native  int draLiveSetDecMode(long nIn, int nMode);

  public static native int draLiveRebootDvr(long nIn);

  /**
   * Unlike draLiveNew, a playback session is created from the client id only, with no index.
   */
  public static native long draPlayNew(int nClientId);

  public static native void draPlayDelete(long nIn);

  /**
   * The time here is a long, matching the iTime argument of draPlayStart.
   */
  public static native void draPlayBufferingTime(long nIn, long iTime);

  public static native int draPlayNetworkBroken(long nIn, int nBroken);

  public static native int draPlaySetAvCb(long nIn);

  public static native int draPlaySetEventCb(long nIn);

  public static native int draPlaySetBlind(long nIn, int nCam, int nBlind);

  public static native int draPlayGetBlind(long nIn, int nCam);

  /**
   * The argument order differs from draLiveSetBlindType: here the blind value comes before the
   * camera.
   */
  public static native int draPlaySetBlindType(long nIn, int nBlind, int nCam);

  public static native int draPlayShow(long nIn, int nCam);

  /**
   * The argument order differs from draLiveShowEx: nAvOnly comes before nCam, and there is no nSc.
   */
  public static native int draPlayShowEx(long nIn, int nAvOnly, int nCam);

  /**
   * vTime is an output array filled by the native side.
   */
  public static native int draPlayGetTime(long nIn, int[] vTime);

  public static native int draPlayPos(long nIn, double dPos);

  public static native int draPlayRate(long nIn, double dRate);

  /**
   * The rate is returned through a one-element-or-larger double array, because the method's return
   * value is the status int.
   */
  public static native int draPlayGetRate(long nIn, double[] vRate);

  public static native int draPlayStart(long nIn, long iTime);

  public static native int draPlayStop(long nIn);

  public static native int draPlaySetDate(long nIn, int nDate);

  public static native int draPlayGetNodata(long nIn, int[] vNoData);

  public static native int draPlayStartBackup(long nIn, int nCam);

  public static native int draPlayStopBackup(long nIn);

  public static native int draPlaySetBackupName(long nIn, String sDir, String sPrefix);

  public static native int draPlayStep(long nIn, int nStep);

  public static native int draPlayAudio(long nIn, int nCam);

  public static native int draPlaySetErecOnly(long nIn, int nOnOff);

  public static native int draPlaySetSkipp(long nIn, int nIgnore, int nInterval);

  public static native int draPlaySetDecMode(long nIn, int nMode);

  public static native int draPlaySetSkipMode(long nIn, int nMode);

  public static native int draPlaySetFramePerSpeed(long nIn, double fSpeed);

  public static native void draPlayMemoryManagement(long nIn, int nSet);

  /**
   * Search sessions are created here and then driven through draSearchConnect and
   * draSearchDisconnect, using the returned handle as nIn.
   */
  public static native long draSearchNew(int nClientId);

  public static native void draSearchDelete(long nIn);

  public static native int draSearchConnect(long nIn);

  public static native int draSearchSetMode(long nIn, int nMode);

  /**
   * Each filter category is its own int argument, so the six values must be given in this exact
   * order.
   */
  public static native int draSearchSetFilterType(long nIn, int nUserDefined, int nSensor, int nMotion, int nTextin,
                                                  int nOther, int nVlossRecord);

  public static native int draSearchSetFilterRei(long nIn, int nFilter);

  public static native int draSearchSetRange(long nIn, int nFrom, int nTo);

  public static native int draSearchDisconnect(long nIn);

  public static native int draSearchGetDateId(long nIn, int[] vDay);

  public static native int draSearchMonthIndex(long nIn, int nYear, int nMonth);

  public static native int draSearchNumMonth(long nIn);

  /**
   * The year, month and day come back in three parallel arrays supplied by the caller.
   */
  public static native int draSearchGetMonth(long nIn, int nYear, int[] vYear, int[] vMonth, int[] vDay);

  public static native int draSearchLoadReiMin(long nIn, int nHour, int nDay);

  public static native int draSearchLoadDataInfo(long nIn);

  /**
   * vMin and vTime are Java char arrays, so each element is 16 bits wide, unlike the byte[] used
   * by draSearchGetList.
   */
  public static native int draSearchGetReiMin(long nIn, int nHour, int nDay, int nMax, char[] vMin, char[] vTime);

  public static native int draSearchLoadRei(long nIn, int nCam, int nDay, int nMonth, int nYear);

  public static native int draSearchNumList(long nIn);

  public static native int draSearchGetReiHour(long nIn, int nDay, int nMax, char[] vHour, char[] vTime);

  public static native int draSearchGetLastDate(long nIn, int[] vYear, int[] vMonth, int[] vDay);

  /**
   * vList is a caller-allocated byte buffer that the native side fills.
   */
  public static native int draSearchGetList(long nIn, int nCam, int nDay, byte[] vList);

  public static native int draSearchShow(long nIn, int nNum);

  public static native int draConnected(long nIn);

  public static native int draGetConnectType(long nIn);

  public static native int draDelCb(long hCaller);

  public static native int draSetCb(long hCaller, int nProp);

  /**
   * Takes the code and password as Java strings. draSetLoginCrypted below takes them as raw byte
   * arrays instead.
   */
  public static native int draSetLogin(long hCaller, String sId, int nPort, String sCode, String sPwd, int nConf);

  public static native int draSetLoginCrypted(long hCaller, String sId, int nPort, byte[] sCode, byte[] sPwd, int nConf);

  public static native int draCamValid(long h, int nCam);

  public static native void resetTexture(int nId);

  public static native void draSetP2PMaster(long hCaller, String sAddr, int nPort, String sUID);

  public static native void draSetP2PConnectType(long hCaller, int nType);

  public static native void draPlayDecodeInstance(long pNew, int nIndex);

  /**
   * Returns a float array from the native side. nImg is an int array passed in with the instance,
   * camera and texture ids.
   */
  public static native float[] updateTexture(int nInst, int nCam, int nId, int[] nImg);

  /**
   * Passes an android.graphics.Bitmap to native code together with an instance number.
   */
  public static native void captureFrame(Bitmap bitmap, int inst);

  /**
   * Converts native byte[] results to a Java String.
   */
  public static String byteArrToString(byte[] byteArr) {
    String value = null;

    // A null input skips decoding, so the method returns null and callers and listeners can
    // receive null text.
    if (byteArr != null){
      try{
        // Decodes as UTF-8. With this constructor, malformed byte sequences become replacement
        // characters instead of throwing an exception.
        value = new String(byteArr , StandardCharsets.UTF_8);
      }catch (Exception e){
          e.printStackTrace();
      }
    }

    return value;
  }

  /**
   * Produces a C-style string for native calls: the string's bytes followed by one zero byte.
   */
  public static byte[] stringToByteArr(String str) {
    // Uses the platform default charset. A null str throws NullPointerException here.
    byte[] data = str.getBytes();
    // Arrays.copyOf pads the extra slot with 0. For example, "abc" becomes 4 bytes, the last of
    // which is 0.
    byte[] newData = Arrays.copyOf(data, data.length + 1);
    return newData;
  }

  /**
   * Encrypts through draEncryptString and returns the output bytes as a String.
   */
  public static String encryptString(int nSize, String str) {
    byte[] byteArr = stringToByteArr(str);
    // Passes the string's char count as the input length, which excludes the trailing zero byte
    // added above.
    int nLen = str.length();
    int maxOutputCount = 512;
    // The output is capped at 512 bytes, and that cap is passed to native code as maxOutputCount.
    byte[] output = new byte[512];
    // The returned size is used as the number of valid output bytes.
    int size = draEncryptString(nSize, byteArr, nLen, output, maxOutputCount);
    // Decodes with the default charset. A size below 0 or above 512 makes this constructor throw
    // IndexOutOfBoundsException.
    return new String(output, 0, size);
  }

  /**
   * Mirrors encryptString, but always passes 0 as the first native argument instead of a
   * caller-chosen value.
   */
  public static String decryptString(String str) {
    byte[] byteArr = stringToByteArr(str);
    int nLen = str.length();
    int maxOutputCount = 512;
    byte[] output = new byte[512];
    int size = draDecryptString(0, byteArr, nLen, output, maxOutputCount);
    return new String(output, 0, size);
  }

  /**
   * Static, so one listener of each kind serves every live, play and search instance. The instance
   * handle in each callback tells them apart.
   */
  private static DraStreamListener streamListener = null;
  private static DraEventListener eventListener = null;

  /**
   * Replaces any previous stream listener. Passing null stops frame callbacks from being
   * forwarded.
   */
  public static void setStreamListener(DraStreamListener listener) {
    streamListener = listener;
  }

  /**
   * Replaces any previous event listener. Passing null makes every event callback below a no-op.
   */
  public static void setEventListener(DraEventListener listener) {eventListener = listener;}


  /**
   * Reached from the native side through JNI. Forwards the frame metadata unchanged, or drops it
   * when no stream listener is set.
   */
  private static void onLiveAv(long instance, int ch, int atv, int bmp_length , int codec , int width, int height , int sampleRate ,int bitRate , int bitSize, int data_len,  boolean keyframe) {
      if(streamListener != null) streamListener.liveAv(instance, ch, atv, bmp_length, codec, width, height, sampleRate, bitRate, bitSize, data_len, keyframe);
  }

  /**
   * The playback twin of onLiveAv, with the same arguments and the same null-listener drop.
   */
  private static void onPlayAv(long instance, int ch, int atv, int bmp_length , int codec , int width, int height , int sampleRate ,int bitRate , int bitSize, int data_len,  boolean keyframe) {
      if(streamListener != null) streamListener.playAv(instance, ch, atv, bmp_length, codec, width, height, sampleRate, bitRate, bitSize, data_len, keyframe);

  }

  /**
   * Forwards a playback callback code, such as a CB_PLAY_* type, together with its status.
   */
  private static void onCbPlay(long instance, int type, int status) {
      if(eventListener != null) eventListener.playCallback(instance, type, status);
  }

  /**
   * The payload is decoded only when a listener exists, so no String is built for dropped events.
   */
  private static void onLiveEvent(long instance, int type, int status, byte[] data) {
      if(eventListener != null) {
          String value = byteArrToString(data);
          eventListener.liveEvent(instance, type, status, value);
      }

  }

  /**
   * Same decoding path as onLiveEvent, but delivered to playEvent.
   */
  private static void onPlayEvent(long instance, int type, int status, byte[] data) {
      if(eventListener != null) {
          String value = byteArrToString(data);
          eventListener.playEvent(instance, type, status, value);
      }
  }

  /**
   * Forwards a live callback code, such as a CB_LIVE_* type, together with its status.
   */
  private static void onCbLive(long instance, int type, int status) {
      if(eventListener != null) eventListener.liveCallback(instance, type, status);
  }

  /**
   * Forwards a search callback code, such as a CB_SEARCH_* type, together with its status.
   */
  private static void onCbSearch(long instance, int type, int status) {
      if(eventListener != null) eventListener.searchCallback(instance, type, status);
  }

}
