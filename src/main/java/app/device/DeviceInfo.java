package app.device;

import com.lanvolio.standalone.dra.Dra2JniLib;

/**
 * A stored recorder profile and the state of its connection. The stored part goes to DeviceTable
 * (channelCount is its index there, host its name, username the address or P2P id, autoConnect the
 * P2P flag, password and pin the login id and password); the rest is the session that DraManager
 * and the player keep (native handles in startTime, lastUpdate and timeoutMs).
 */
public class DeviceInfo
{
    public static final int MAX_CHANNELS = 32;

    public int channelCount;
    public String host;
    public boolean autoConnect;
    public String username;
    public int port;
    public String password;
    public String pin;
    public boolean secure;
    public boolean enabled;
    public boolean notifications;
    /** Auto login: a new profile keeps the login that it is given (a QR code's or an imported file's). */
    public boolean autoSave = true;
    public int deviceType;
    public boolean encrypted;
    public int[] channelOrder = new int[MAX_CHANNELS];

    // session
    public String loginUser;
    public String loginCode;
    public long startTime;
    public long lastUpdate;
    public long timeoutMs;
    public boolean ready, connected, loggedIn, dirty, locked, online;
    public boolean ptzEnabled, fullScreen, muted, hidden, showDate, showTime;
    public boolean recording, panicRecord, motionDetect;
    public int splitIndex;
    public int orderVersion;
    public int streamType;
    public String serialNumber;
    public int selectedChannel = -1;
    public int selectedWindow, brightness, windowMode;
    /** The reason of an unrequested disconnect, until its last step. */
    public int dropReason;

    public DeviceInfo()
    {
        resetSortOrder();
    }

    /** Copies the stored part of another profile. */
    public void copyFrom(DeviceInfo src)
    {
        channelCount = src.channelCount;
        host = src.host;
        autoConnect = src.autoConnect;
        username = src.username;
        port = src.port;
        password = src.password;
        pin = src.pin;
        secure = src.secure;
        enabled = src.enabled;
        notifications = src.notifications;
        autoSave = src.autoSave;
        deviceType = src.deviceType;
        encrypted = src.encrypted;
        channelOrder = src.channelOrder.clone();
    }

    public void fillEmptyFields()
    {
        if (host == null) host = "";
        if (username == null) username = "";
        if (password == null) password = "";
        if (pin == null) pin = "";
        if (channelOrder == null || channelOrder.length != MAX_CHANNELS) resetSortOrder();
    }

    /** The login id as the user typed it; an encrypted profile keeps it ciphered. */
    public String getPassword()
    {
        if (encrypted && password != null && !password.isEmpty())
        {
            return Dra2JniLib.decryptString(password);
        }
        return password;
    }

    public void encryptPassword()
    {
        password = encrypt(password);
    }

    public void encryptPin()
    {
        pin = encrypt(pin);
    }

    public void encryptLogin()
    {
        loginUser = encrypt(loginUser);
        loginCode = encrypt(loginCode);
    }

    private static String encrypt(String text)
    {
        if (text == null || text.isEmpty())
        {
            return text;
        }
        return Dra2JniLib.encryptString(0, text);
    }

    /**
     * Developer mode retries a failed login with another code; a profile keeps no other code, so
     * there is none to go on to.
     */
    public boolean advanceLoginCode()
    {
        return false;
    }

    public void resetSortOrder()
    {
        for (int i = 0; i < MAX_CHANNELS; i++)
        {
            channelOrder[i] = i;
        }
    }

    /** Resets the channel order unless it holds each channel exactly once. */
    public void validateSort()
    {
        boolean[] seen = new boolean[MAX_CHANNELS];
        for (int ch : channelOrder)
        {
            if (ch < 0 || ch >= MAX_CHANNELS || seen[ch])
            {
                resetSortOrder();
                return;
            }
            seen[ch] = true;
        }
    }

    public String sortOrderToString()
    {
        StringBuilder sb = new StringBuilder();
        for (int ch : channelOrder)
        {
            if (sb.length() > 0) sb.append(',');
            sb.append(ch);
        }
        return sb.toString();
    }

    public void loadSortOrder(String text)
    {
        resetSortOrder();
        if (text == null || text.isEmpty())
        {
            return;
        }
        String[] parts = text.split(",");
        for (int i = 0; i < parts.length && i < MAX_CHANNELS; i++)
        {
            try
            {
                channelOrder[i] = Integer.parseInt(parts[i].trim());
            }
            catch (NumberFormatException e)
            {
                resetSortOrder();
                return;
            }
        }
        validateSort();
    }
}
