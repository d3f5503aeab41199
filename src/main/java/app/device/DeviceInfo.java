package app.device;

import com.lanvolio.standalone.dra.Dra2JniLib;

/**
 * A stored recorder profile and the state of its connection. The stored part goes to DeviceTable;
 * the rest is the session that DraManager and the player keep (the native handles of the live,
 * play and search instances among it).
 */
public class DeviceInfo
{
    public static final int MAX_CHANNELS = 32;

    public int deviceIndex;
    public String name;
    public boolean magicIp;
    public String address;
    public int port;
    public String userId;
    public String password;
    public boolean eventOnly;
    public boolean advancedSearch;
    public boolean highRes1Div;
    /** Auto login: a new profile keeps the login that it is given (a QR code's or an imported file's). */
    public boolean autoLogin = true;
    public int deviceSort;
    public boolean encrypted;
    public int[] channelOrder = new int[MAX_CHANNELS];

    // session
    public String loginUser;
    public String loginCode;
    public long searchHandle;
    public long playHandle;
    public long liveHandle;
    public boolean liveRequested, playbackRequested, liveDisconnectRequested,
            playbackDisconnectRequested, connecting, disconnecting;
    public boolean liveConnected, searchConnected, playConnected, recordsLoaded, liveShown, playShown;
    public boolean alarmOn, panicRecord, iframeOnly;
    public int cameraCount;
    public int connectType;
    public int reasonCode;
    public String reasonText;
    public int audioChannel = -1;
    public int ptzCommand, ptzChannel, ptzSpeed;
    /** The reason of an unrequested disconnect, until its last step. */
    public int dropReason;

    public DeviceInfo()
    {
        resetSortOrder();
    }

    /** Copies the stored part of another profile. */
    public void copyFrom(DeviceInfo src)
    {
        deviceIndex = src.deviceIndex;
        name = src.name;
        magicIp = src.magicIp;
        address = src.address;
        port = src.port;
        userId = src.userId;
        password = src.password;
        eventOnly = src.eventOnly;
        advancedSearch = src.advancedSearch;
        highRes1Div = src.highRes1Div;
        autoLogin = src.autoLogin;
        deviceSort = src.deviceSort;
        encrypted = src.encrypted;
        channelOrder = src.channelOrder.clone();
    }

    public void fillEmptyFields()
    {
        if (name == null) name = "";
        if (address == null) address = "";
        if (userId == null) userId = "";
        if (password == null) password = "";
        if (channelOrder == null || channelOrder.length != MAX_CHANNELS) resetSortOrder();
    }

    /** The login id as the user typed it; an encrypted profile keeps it ciphered. */
    public String getUserId()
    {
        if (encrypted && userId != null && !userId.isEmpty())
        {
            return Dra2JniLib.decryptString(userId);
        }
        return userId;
    }

    public void encryptUserId()
    {
        userId = encrypt(userId);
    }

    public void encryptPassword()
    {
        password = encrypt(password);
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
