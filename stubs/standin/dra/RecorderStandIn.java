/*
 * Simulates recorders without sockets, from a properties file read once per instance, whose
 * entries recorder.1., recorder.2. and so on stop at the first missing name. Each handle maps to a
 * live, search or play session, and connecting matches the session's login against those
 * recorders. It reports results through Dra2JniLib's static callbacks, invoked by reflection after
 * the instance lock is released. Once any session connects, a daemon thread calls pumpOnce every
 * 200 ms to send frames for each shown, not-lost channel of connected live and play sessions. Play
 * time advances over recorded minutes and ends with CB_PLAY_EOF. Each frame carries only its time,
 * number, channel, a fixed 640x360 size and a key flag.
 */
package standin.dra;

import android.graphics.Bitmap;

import com.lanvolio.standalone.dra.Dra2JniLib;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the recorders that the native library (libdra, libdra2jni) talks to: a plain
 * simulation, with no sockets, of the recorders listed in a settings file (stubs/recorders.properties,
 * or the file that the system property standin.recorders names). It keeps the live, search and play
 * sessions by handle and answers the natives that the app calls with the callbacks that the Java
 * side waits for, in its order; a frame pump sends frames of the shown channels.
 */
public final class RecorderStandIn
{
    public static final int CB_CONNECT = 65537, CB_EXIT = 65538, CB_SEARCH_DI_END = 131075,
            CB_SEARCH_REI_END = 131091, CB_PLAY_NODATA = 196611, CB_PLAY_EOF = 196612,
            CB_BACKUP_START = 458800, CB_BACKUP_STOP = 458801, CB_DVR_NAME = 458805;
    public static final int FRAME_WIDTH = 640, FRAME_HEIGHT = 360;

    /** One simulated recorder. */
    public static final class Recorder
    {
        public String address = "", p2pId = "", user = "", password = "", name = "";
        public int port;
        public String[] cameras = new String[0];
        public int lostMask;
        public String pos;
        /** Minutes of the day with records / events, and the record count, by yyyy-MM-dd. */
        public final Map<String, boolean[]> records = new HashMap<>();
        public final Map<String, boolean[]> events = new HashMap<>();
        public final Map<String, Integer> counts = new HashMap<>();
    }

    /** A native instance: live, search or play. */
    static final class Session
    {
        final long handle;
        final int kind; // 0 live, 1 search, 2 play
        String address;
        int port;
        String user, password;
        Recorder recorder;
        boolean connected;
        int showMask;
        int reason;
        String reasonText = "";
        // live
        String backupDir;
        boolean backingUp;
        long frameNo;
        // search
        int reiYear, reiMonth, reiDay;
        // play
        Session search;
        int dateId;
        double position, rate = 1;
        boolean ended;

        Session(long handle, int kind)
        {
            this.handle = handle;
            this.kind = kind;
        }
    }

    private static RecorderStandIn instance;

    public static synchronized RecorderStandIn get()
    {
        if (instance == null)
        {
            instance = new RecorderStandIn();
        }
        return instance;
    }

    /** Drops every session and reads the settings file again (between tests). */
    public static synchronized void reset()
    {
        if (instance != null)
        {
            instance.stopPump();
        }
        instance = null;
    }

    public final List<Recorder> recorders = new ArrayList<>();
    private final Map<Long, Session> sessions = new HashMap<>();
    private long nextHandle = 1;
    private Thread pump;
    private volatile boolean pumping;
    /** Talk data received, in bytes. */
    public volatile int talkBytes;
    public volatile int lastPtzCommand = -1, lastPtzChannel = -1, lastPtzSpeed = -1;
    public volatile boolean panic;

    private RecorderStandIn()
    {
        String path = System.getProperty("standin.recorders", "stubs/recorders.properties");
        Properties props = new Properties();
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))
        {
            props.load(reader);
        }
        catch (IOException e)
        {
            System.err.println("Recorder stand-in: no settings at " + path);
        }
        for (int i = 1; props.getProperty("recorder." + i + ".name") != null; i++)
        {
            recorders.add(parse(props, "recorder." + i + "."));
        }
    }

    private static Recorder parse(Properties props, String prefix)
    {
        Recorder r = new Recorder();
        r.address = props.getProperty(prefix + "address", "");
        r.port = Integer.parseInt(props.getProperty(prefix + "port", "0"));
        r.p2pId = props.getProperty(prefix + "p2p", "");
        r.user = props.getProperty(prefix + "user", "");
        r.password = props.getProperty(prefix + "password", "");
        r.name = props.getProperty(prefix + "name", "");
        r.cameras = props.getProperty(prefix + "cameras", "").split(",");
        r.pos = props.getProperty(prefix + "pos");
        for (String ch : props.getProperty(prefix + "lost", "").split(","))
        {
            if (!ch.trim().isEmpty()) r.lostMask |= 1 << Integer.parseInt(ch.trim());
        }
        for (String key : props.stringPropertyNames())
        {
            if (!key.startsWith(prefix)) continue;
            String rest = key.substring(prefix.length());
            int dot = rest.indexOf('.');
            if (dot < 0) continue;
            String kind = rest.substring(0, dot);
            String day = dayKey(rest.substring(dot + 1));
            String value = props.getProperty(key);
            if (kind.equals("day")) r.records.put(day, minutes(value));
            else if (kind.equals("event")) r.events.put(day, minutes(value));
            else if (kind.equals("count")) r.counts.put(day, Integer.parseInt(value.trim()));
        }
        return r;
    }

    /** "today" and "today-N" name days relative to the present. */
    private static String dayKey(String text)
    {
        if (!text.startsWith("today")) return text;
        Calendar cal = Calendar.getInstance();
        if (text.length() > 5) cal.add(Calendar.DATE, Integer.parseInt(text.substring(5)));
        return day(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE));
    }

    private static boolean[] minutes(String ranges)
    {
        boolean[] result = new boolean[24 * 60];
        for (String range : ranges.split(","))
        {
            String[] ends = range.trim().split("-");
            if (ends.length != 2) continue;
            int from = minuteOf(ends[0]), to = minuteOf(ends[1]);
            for (int m = from; m <= to && m < result.length; m++) result[m] = true;
        }
        return result;
    }

    private static int minuteOf(String hhmm)
    {
        String[] p = hhmm.trim().split(":");
        return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
    }

    static String day(int y, int m, int d)
    {
        return String.format(Locale.US, "%04d-%02d-%02d", y, m, d);
    }

    // ---------------------------------------------------------------- sessions

    synchronized long newSession(int kind)
    {
        long handle = nextHandle++;
        sessions.put(handle, new Session(handle, kind));
        return handle;
    }

    synchronized Session session(long handle)
    {
        return sessions.get(handle);
    }

    synchronized void delete(long handle)
    {
        sessions.remove(handle);
    }

    synchronized void setLogin(long handle, String address, int port, String user, String password)
    {
        Session s = sessions.get(handle);
        if (s == null) return;
        s.address = address;
        s.port = port;
        s.user = user;
        s.password = password;
    }

    /** Finds the recorder that a session's login reaches, or sets the reason why none does. */
    private Recorder reach(Session s)
    {
        if (s.address == null || s.address.isEmpty() || (s.port != 0 && (s.port < 1 || s.port > 65535)))
        {
            fail(s, 15, "Invalid address or port");
            return null;
        }
        for (Recorder r : recorders)
        {
            boolean found = s.port == 0 ? s.address.equals(r.p2pId)
                    : s.address.equals(r.address) && s.port == r.port;
            if (!found) continue;
            if (!r.user.equals(s.user))
            {
                fail(s, 25, "Invalid ID");
                return null;
            }
            if (!r.password.equals(s.password == null ? "" : s.password))
            {
                fail(s, 26, "Invalid password");
                return null;
            }
            return r;
        }
        fail(s, 3, "No recorder answers at " + s.address + (s.port == 0 ? "" : ":" + s.port));
        return null;
    }

    private static void fail(Session s, int reason, String text)
    {
        s.reason = reason;
        s.reasonText = text;
    }

    int connect(long handle)
    {
        Session s;
        int status;
        synchronized (this)
        {
            s = sessions.get(handle);
            if (s == null) return -1;
            if (s.kind == 2)
            {
                s.recorder = s.search == null ? null : s.search.recorder;
                if (s.recorder == null) fail(s, 58, "Search session is not connected");
            }
            else
            {
                s.recorder = reach(s);
            }
            s.connected = s.recorder != null;
            status = s.connected ? 0 : s.reason;
        }
        callback(s.kind, handle, CB_CONNECT, status);
        if (s.connected)
        {
            if (s.kind == 0) callback(0, handle, CB_DVR_NAME, 0);   // the recorder's name, once logged in
            startPump();
        }
        return 0;
    }

    int stop(long handle)
    {
        Session s;
        synchronized (this)
        {
            s = sessions.get(handle);
            if (s == null) return -1;
            s.connected = false;
            s.showMask = 0;
        }
        callback(s.kind, handle, CB_EXIT, 0);
        return 0;
    }

    /** The recorder at this address goes away: its sessions end with a reason. */
    public void drop(String address, int port)
    {
        List<Session> dropped = new ArrayList<>();
        synchronized (this)
        {
            for (Session s : sessions.values())
            {
                if (s.connected && s.recorder != null && s.recorder.address.equals(address) && s.recorder.port == port)
                {
                    s.connected = false;
                    s.showMask = 0;
                    s.backingUp = false;
                    fail(s, 58, "Disconnected by the recorder");
                    dropped.add(s);
                }
            }
        }
        for (Session s : dropped)
        {
            callback(s.kind, s.handle, CB_EXIT, s.reason);
        }
    }

    synchronized int reason(long handle, StringBuffer text)
    {
        Session s = sessions.get(handle);
        if (s == null || s.reason == 0)
        {
            text.append("Unknown");
            return -1;
        }
        text.append(s.reasonText);
        return s.reason;
    }

    synchronized Recorder recorderOf(long handle)
    {
        Session s = sessions.get(handle);
        return s == null ? null : s.recorder;
    }

    /** The channels that a session streams, as bit flags. */
    public synchronized int shownMask(long handle)
    {
        Session s = sessions.get(handle);
        return s == null ? 0 : s.showMask;
    }

    synchronized void show(long handle, int mask)
    {
        Session s = sessions.get(handle);
        if (s == null) return;
        s.showMask = s.connected ? mask : 0;
        if (s.kind == 2) s.ended = false;
    }

    // ---------------------------------------------------------------- search and play

    synchronized int monthIndex(long handle, int year, int month)
    {
        Recorder r = recorderOf(handle);
        if (r == null) return -1;
        String prefix = String.format(Locale.US, "%04d-%02d-", year, month);
        for (String day : r.records.keySet())
        {
            if (day.startsWith(prefix)) return year * 12 + month - 1;
        }
        return -1;
    }

    synchronized void month(long handle, int index, int[] dayCounts)
    {
        Recorder r = recorderOf(handle);
        if (r == null || index < 0) return;
        int year = index / 12, month = index % 12 + 1;
        for (int d = 1; d <= 31 && d < dayCounts.length; d++)
        {
            String day = day(year, month, d);
            if (r.records.containsKey(day))
            {
                Integer count = r.counts.get(day);
                dayCounts[d] = count == null ? 1 : count;
            }
        }
    }

    void loadDataInfo(long handle)
    {
        callback(1, handle, CB_SEARCH_DI_END, 0);
    }

    void loadRei(long handle, int year, int month, int day)
    {
        synchronized (this)
        {
            Session s = sessions.get(handle);
            if (s == null) return;
            s.reiYear = year;
            s.reiMonth = month;
            s.reiDay = day;
        }
        callback(1, handle, CB_SEARCH_REI_END, 0);
    }

    synchronized void reiHour(long handle, int hour, int channel, char[] records, char[] events)
    {
        Session s = sessions.get(handle);
        java.util.Arrays.fill(records, (char) 0);
        java.util.Arrays.fill(events, (char) 0);
        if (s == null || s.recorder == null || channel >= s.recorder.cameras.length) return;
        String day = day(s.reiYear, s.reiMonth, s.reiDay);
        boolean[] rec = s.recorder.records.get(day), evt = s.recorder.events.get(day);
        for (int m = 0; m < 60 && m < records.length; m++)
        {
            if (rec != null && rec[hour * 60 + m]) records[m] = 1;
            if (evt != null && evt[hour * 60 + m]) events[m] = 2;
        }
    }

    synchronized int dateId(long handle, int[] id)
    {
        Session s = sessions.get(handle);
        if (s == null || s.recorder == null || s.reiYear == 0) return -1;
        if (!s.recorder.records.containsKey(day(s.reiYear, s.reiMonth, s.reiDay))) return -1;
        id[0] = s.reiYear * 10000 + s.reiMonth * 100 + s.reiDay;
        return 0;
    }

    synchronized int clientId(long searchHandle)
    {
        return (int) searchHandle;
    }

    synchronized long newPlay(int clientId)
    {
        long handle = newSession(2);
        sessions.get(handle).search = sessions.get((long) clientId);
        return handle;
    }

    synchronized void setPlay(long handle, Integer dateId, Double position, Double rate)
    {
        Session s = sessions.get(handle);
        if (s == null) return;
        if (dateId != null) s.dateId = dateId;
        if (position != null)
        {
            s.position = position;
            s.ended = false;
        }
        if (rate != null) s.rate = rate;
    }

    // ---------------------------------------------------------------- live controls

    synchronized void setBackupDir(long handle, String dir)
    {
        Session s = sessions.get(handle);
        if (s != null) s.backupDir = dir;
    }

    int startBackup(long handle)
    {
        synchronized (this)
        {
            Session s = sessions.get(handle);
            if (s == null || !s.connected) return -1;
            s.backingUp = true;
        }
        callback(0, handle, CB_BACKUP_START, 0);
        return 0;
    }

    /** A recorder reboots: the sessions that reach it end, as when it goes away. */
    int reboot(long handle)
    {
        Recorder r = recorderOf(handle);
        if (r == null) return -1;
        drop(r.address, r.port);
        return 0;
    }

    int stopBackup(long handle)
    {
        String dir;
        String name;
        synchronized (this)
        {
            Session s = sessions.get(handle);
            // Only a backup that runs can be stopped.
            if (s == null || !s.backingUp || s.backupDir == null || s.recorder == null) return -1;
            s.backingUp = false;
            dir = s.backupDir;
            Calendar now = Calendar.getInstance();
            name = String.format(Locale.US, "Live_%04d%02d%02d%02d%02d%02d.mp4", now.get(Calendar.YEAR),
                    now.get(Calendar.MONTH) + 1, now.get(Calendar.DATE), now.get(Calendar.HOUR_OF_DAY),
                    now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
        }
        File folder = new File(dir);
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, name)))
        {
            out.write(("recording of " + handle).getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException e)
        {
            return -1;
        }
        callback(0, handle, CB_BACKUP_STOP, 0);
        return 0;
    }

    int alarm(long handle, int on)
    {
        event(0, handle, Dra2JniLib.DRA_LET_ALARM, 0, on != 0 ? "1" : "0");
        return 0;
    }

    /** Sends the recorder's video loss and POS events to a live or play session. */
    public void sendEvents(long handle)
    {
        Session s = session(handle);
        if (s == null || s.recorder == null) return;
        for (int ch = 0; ch < 32; ch++)
        {
            if ((s.recorder.lostMask & (1 << ch)) != 0)
            {
                if (s.kind == 0) event(0, handle, Dra2JniLib.DRA_LET_VLOSS, ch, "");
                else callback(2, handle, CB_PLAY_NODATA, 1 << ch);
            }
        }
        if (s.recorder.pos != null)
        {
            event(s.kind, handle, s.kind == 0 ? Dra2JniLib.DRA_LET_TEXTIN : Dra2JniLib.DRA_PET_TEXTIN, 0, s.recorder.pos);
        }
    }

    // ---------------------------------------------------------------- frames

    private synchronized void startPump()
    {
        if (pump != null) return;
        pumping = true;
        pump = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                while (pumping)
                {
                    pumpOnce(0.2);
                    try
                    {
                        Thread.sleep(200);
                    }
                    catch (InterruptedException e)
                    {
                        return;
                    }
                }
            }
        }, "RecorderStandIn-frames");
        pump.setDaemon(true);
        pump.start();
    }

    synchronized void stopPump()
    {
        pumping = false;
        if (pump != null) pump.interrupt();
        pump = null;
    }

    /** Sends one frame on every shown channel; play time moves on by seconds times the rate. */
    public void pumpOnce(double seconds)
    {
        List<Object[]> frames = new ArrayList<>();
        List<Long> ended = new ArrayList<>();
        synchronized (this)
        {
            Calendar now = Calendar.getInstance();
            for (Session s : sessions.values())
            {
                if (!s.connected || s.showMask == 0 || s.kind == 1) continue;
                int y, mo, d, sec;
                if (s.kind == 0)
                {
                    y = now.get(Calendar.YEAR);
                    mo = now.get(Calendar.MONTH) + 1;
                    d = now.get(Calendar.DATE);
                    sec = now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND);
                }
                else
                {
                    if (s.ended || s.rate == 0) continue;
                    y = s.dateId / 10000;
                    mo = s.dateId / 100 % 100;
                    d = s.dateId % 100;
                    boolean[] rec = s.recorder.records.get(day(y, mo, d));
                    int next = nextRecorded(rec, s.position, s.rate);
                    if (next < 0)
                    {
                        s.ended = true;
                        ended.add(s.handle);
                        continue;
                    }
                    s.position = next + seconds * s.rate;
                    sec = next;
                }
                boolean key = s.frameNo % 10 == 0;
                for (int ch = 0; ch < s.recorder.cameras.length; ch++)
                {
                    if ((s.showMask & (1 << ch)) == 0 || (s.recorder.lostMask & (1 << ch)) != 0) continue;
                    frames.add(new Object[] {s.kind, s.handle, y, mo, d, sec / 3600, sec / 60 % 60, sec % 60,
                            (int) s.frameNo, ch, key});
                }
                s.frameNo++;
            }
        }
        for (Object[] f : frames)
        {
            String method = (int) f[0] == 0 ? "onLiveAv" : "onPlayAv";
            ReflectionHelpers.callStaticMethod(Dra2JniLib.class, method,
                    ClassParameter.from(long.class, f[1]), ClassParameter.from(int.class, f[2]),
                    ClassParameter.from(int.class, f[3]), ClassParameter.from(int.class, f[4]),
                    ClassParameter.from(int.class, f[5]), ClassParameter.from(int.class, f[6]),
                    ClassParameter.from(int.class, f[7]), ClassParameter.from(int.class, f[8]),
                    ClassParameter.from(int.class, f[9]), ClassParameter.from(int.class, FRAME_WIDTH),
                    ClassParameter.from(int.class, FRAME_HEIGHT), ClassParameter.from(boolean.class, f[10]));
        }
        for (long handle : ended)
        {
            callback(2, handle, CB_PLAY_EOF, 0);
        }
    }

    /** The first recorded second from pos on in the play direction, or -1 past the day's data. */
    private static int nextRecorded(boolean[] rec, double pos, double rate)
    {
        if (rec == null) return -1;
        int sec = (int) pos;
        while (sec >= 0 && sec < 24 * 3600)
        {
            if (rec[sec / 60]) return sec;
            sec += rate < 0 ? -60 : 60 - sec % 60;
        }
        return -1;
    }

    /** The channel's picture for a snapshot: a colour of its own, lighter towards the bottom. */
    void capture(Bitmap bitmap, int channel)
    {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        int r = (channel * 0x3D7) & 0xFF, g = (channel * 0x91 + 0x40) & 0xFF, b = 0x80;
        for (int y = 0; y < h; y++)
        {
            int shade = y * 0x60 / Math.max(h, 1);
            int colour = 0xFF000000 | Math.min(r + shade, 0xFF) << 16 | Math.min(g + shade, 0xFF) << 8 | Math.min(b + shade, 0xFF);
            for (int x = 0; x < w; x++) pixels[y * w + x] = colour;
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    // ---------------------------------------------------------------- callbacks

    void callback(int kind, long handle, int id, int status)
    {
        String method = kind == 0 ? "onCbLive" : kind == 1 ? "onCbSearch" : "onCbPlay";
        ReflectionHelpers.callStaticMethod(Dra2JniLib.class, method, ClassParameter.from(long.class, handle),
                ClassParameter.from(int.class, id), ClassParameter.from(int.class, status));
    }

    void event(int kind, long handle, int type, int channel, String text)
    {
        ReflectionHelpers.callStaticMethod(Dra2JniLib.class, kind == 0 ? "onLiveEvent" : "onPlayEvent",
                ClassParameter.from(long.class, handle), ClassParameter.from(int.class, type),
                ClassParameter.from(int.class, channel),
                ClassParameter.from(byte[].class, text.getBytes(StandardCharsets.UTF_8)));
    }

    // ---------------------------------------------------------------- cipher

    /** The stand-in's own reversible cipher: each UTF-8 byte xor 0x5A, as hex. */
    static byte[] encrypt(byte[] plain)
    {
        StringBuilder sb = new StringBuilder();
        for (byte b : plain) sb.append(String.format(Locale.US, "%02x", (b ^ 0x5A) & 0xFF));
        return sb.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** Text that the cipher did not make decrypts to nothing. */
    static byte[] decrypt(byte[] hex)
    {
        byte[] out = new byte[hex.length / 2];
        try
        {
            for (int i = 0; i < out.length; i++)
            {
                out[i] = (byte) (Integer.parseInt(new String(hex, i * 2, 2, StandardCharsets.US_ASCII), 16) ^ 0x5A);
            }
        }
        catch (NumberFormatException e)
        {
            return new byte[0];
        }
        return out;
    }

    static byte[] untilNul(byte[] data)
    {
        int n = 0;
        while (n < data.length && data[n] != 0) n++;
        return java.util.Arrays.copyOf(data, n);
    }
}
