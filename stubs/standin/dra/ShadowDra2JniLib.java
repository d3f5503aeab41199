/*
 * Routes Dra2JniLib's natives to the shared RecorderStandIn that get() returns, which holds all
 * session and recorder state. Handles come from newSession (0 for live, 1 for search) or newPlay,
 * and later calls pass them back for login, connect, stop and the search and playback queries,
 * often dropping arguments such as avOnly, the years and months arrays, or the buffer size. Many
 * setters do nothing and return 0. Show calls with a nonzero high or split also call sendEvents.
 * Encrypted logins and the encrypt and decrypt calls pass input through untilNul first, and copy
 * writes at most the smallest of the data length, outLength and out.length, returning that count.
 */
package standin.dra;

import android.graphics.Bitmap;

import com.lanvolio.standalone.dra.Dra2JniLib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the recorder's native library (libdra, libdra2jni): a Robolectric shadow of
 * Dra2JniLib's natives that the app calls, answered by {@link RecorderStandIn}. GL texture upload
 * has no GL here: updateTexture uploads nothing and reports the whole texture used.
 */
@Implements(value = Dra2JniLib.class, isInAndroidSdk = false)
public class ShadowDra2JniLib
{
    private static RecorderStandIn net()
    {
        return RecorderStandIn.get();
    }

    @Implementation protected static void draInit() { net(); }
    @Implementation protected static void draExit() { }

    @Implementation protected static long draLiveNew(int index, int clientId) { return net().newSession(0); }
    @Implementation protected static long draSearchNew(int clientId) { return net().newSession(1); }
    @Implementation protected static int draClientId(long h) { return net().clientId(h); }
    @Implementation protected static long draPlayNew(int clientId) { return net().newPlay(clientId); }
    @Implementation protected static void draLiveDelete(long h) { net().delete(h); }
    @Implementation protected static void draSearchDelete(long h) { net().delete(h); }
    @Implementation protected static void draPlayDelete(long h) { net().delete(h); }

    @Implementation
    protected static int draSetLogin(long h, String address, int port, String user, String password, int conf)
    {
        net().setLogin(h, address, port, user, password);
        return 0;
    }

    @Implementation
    protected static int draSetLoginCrypted(long h, String address, int port, byte[] user, byte[] password, int conf)
    {
        net().setLogin(h, address, port, plain(user), plain(password));
        return 0;
    }

    private static String plain(byte[] cipher)
    {
        return new String(RecorderStandIn.decrypt(RecorderStandIn.untilNul(cipher)), StandardCharsets.UTF_8);
    }

    @Implementation protected static void draSetP2PMaster(long h, String address, int port, String path) { }
    @Implementation protected static int draSetCb(long h, int kind) { return 0; }

    @Implementation protected static int draLiveStart(long h) { return net().connect(h); }
    @Implementation protected static int draSearchConnect(long h) { return net().connect(h); }
    @Implementation protected static int draPlayStart(long h, long searchHandle) { return net().connect(h); }
    @Implementation protected static int draLiveStop(long h) { return net().stop(h); }
    @Implementation protected static int draSearchDisconnect(long h) { return net().stop(h); }
    @Implementation protected static int draPlayStop(long h) { return net().stop(h); }

    @Implementation
    protected static int draNumCam(long h)
    {
        RecorderStandIn.Recorder r = net().recorderOf(h);
        return r == null ? 0 : r.cameras.length;
    }

    @Implementation
    protected static int draGetConnectType(long h)
    {
        RecorderStandIn.Recorder r = net().recorderOf(h);
        RecorderStandIn.Session s = net().session(h);
        return r != null && s != null && s.port == 0 ? 1 : 0;
    }

    @Implementation
    protected static byte[] draGetCamName(long h, int cam)
    {
        RecorderStandIn.Recorder r = net().recorderOf(h);
        return r == null || cam < 0 || cam >= r.cameras.length ? null : r.cameras[cam].getBytes(StandardCharsets.UTF_8);
    }

    @Implementation
    protected static byte[] draGetDvrName(long h)
    {
        RecorderStandIn.Recorder r = net().recorderOf(h);
        return r == null ? null : r.name.getBytes(StandardCharsets.UTF_8);
    }

    @Implementation
    protected static int draGetReason(long h, StringBuffer text, int size)
    {
        return net().reason(h, text);
    }

    @Implementation
    protected static int draLiveShowEx(long h, int high, int split, int avOnly)
    {
        net().show(h, high | split);
        if ((high | split) != 0) net().sendEvents(h);
        return 0;
    }

    @Implementation
    protected static int draPlayShowEx(long h, int high, int split)
    {
        net().show(h, high | split);
        if ((high | split) != 0) net().sendEvents(h);
        return 0;
    }

    @Implementation protected static int draSearchLoadDataInfo(long h) { net().loadDataInfo(h); return 0; }

    @Implementation
    protected static int draSearchLoadRei(long h, int year, int month, int day, int recordIndex)
    {
        net().loadRei(h, year, month, day);
        return 0;
    }

    @Implementation
    protected static int draSearchGetReiHour(long h, int hour, int channel, char[] records, char[] events)
    {
        net().reiHour(h, hour, channel, records, events);
        return 0;
    }

    @Implementation protected static int draSearchMonthIndex(long h, int year, int month) { return net().monthIndex(h, year, month); }

    @Implementation
    protected static int draSearchGetMonth(long h, int index, int[] years, int[] months, int[] dayCounts)
    {
        net().month(h, index, dayCounts);
        return 0;
    }

    @Implementation protected static int draSearchGetDateId(long h, int[] id) { return net().dateId(h, id); }
    @Implementation protected static int draPlaySetDate(long h, int dateId) { net().setPlay(h, dateId, null, null); return 0; }
    @Implementation protected static int draPlayPos(long h, double seconds) { net().setPlay(h, null, seconds, null); return 0; }
    @Implementation protected static int draPlayRate(long h, double rate) { net().setPlay(h, null, null, rate); return 0; }

    @Implementation
    protected static int draLivePtz(long h, int cmd, int channel, int speed)
    {
        net().lastPtzCommand = cmd;
        net().lastPtzChannel = channel;
        net().lastPtzSpeed = speed;
        return 0;
    }

    @Implementation protected static int draLiveSetBackupName(long h, String path, String dir) { net().setBackupDir(h, dir); return 0; }
    @Implementation protected static int draLiveStartBackup(long h, int cam) { return net().startBackup(h); }
    @Implementation protected static int draLiveStopBackup(long h) { return net().stopBackup(h); }
    @Implementation protected static int draLiveAlarm(long h, int alarm, int on) { return net().alarm(h, on); }
    @Implementation protected static int draLivePanicRecord(long h, int on) { net().panic = on != 0; return 0; }

    @Implementation
    protected static void draLiveRequestDVRTALKProtocol(long h, int channel, byte[] data, int length)
    {
        net().talkBytes += length;
    }

    @Implementation protected static void draLiveDecodeInstance(long h, int inst, int flag) { }
    @Implementation protected static void draPlayDecodeInstance(long h, int index) { }
    @Implementation protected static int draLiveSetAvCb(long h) { return 0; }
    @Implementation protected static int draLiveSetEventCb(long h) { return 0; }
    @Implementation protected static int draPlaySetAvCb(long h) { return 0; }
    @Implementation protected static int draPlaySetEventCb(long h) { return 0; }
    @Implementation protected static int draLiveSetDecMode(long h, int mode) { return 0; }
    @Implementation protected static int draPlaySetDecMode(long h, int mode) { return 0; }
    @Implementation protected static int draPlaySetErecOnly(long h, int on) { return 0; }
    @Implementation protected static int draSearchSetFilterRei(long h, int filter) { return 0; }
    @Implementation protected static int draLiveAudio(long h, int channel) { return 0; }
    @Implementation protected static int draPlayAudio(long h, int channel) { return 0; }
    @Implementation protected static int draLiveSetSkipp(long h, int ignore, int interval) { return 0; }
    @Implementation protected static int draPlaySetSkipp(long h, int ignore, int interval) { return 0; }
    @Implementation protected static int draPlaySetSkipMode(long h, int mode) { return 0; }
    @Implementation protected static int draLiveNetworkBroken(long h, int state) { return 0; }
    @Implementation protected static int draPlayNetworkBroken(long h, int state) { return 0; }
    @Implementation protected static int draLiveRebootDvr(long h) { return net().reboot(h); }

    @Implementation
    protected static float[] updateTexture(int channel, int npot, int maxSize, int[] textures)
    {
        return new float[] {1f, 1f};
    }

    @Implementation protected static void resetTexture(int channel) { }

    @Implementation protected static void captureFrame(Bitmap bitmap, int channel) { net().capture(bitmap, channel); }

    @Implementation
    protected static int draEncryptString(int n, byte[] in, int length, byte[] out, int outLength)
    {
        return copy(RecorderStandIn.encrypt(RecorderStandIn.untilNul(in)), out, outLength);
    }

    @Implementation
    protected static int draDecryptString(int n, byte[] in, int length, byte[] out, int outLength)
    {
        return copy(RecorderStandIn.decrypt(RecorderStandIn.untilNul(in)), out, outLength);
    }

    private static int copy(byte[] data, byte[] out, int max)
    {
        int n = Math.min(data.length, Math.min(max, out.length));
        System.arraycopy(data, 0, out, 0, n);
        return n;
    }
}
