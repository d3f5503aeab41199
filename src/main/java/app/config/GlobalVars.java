/*
 * Holds process-wide app state in one lazily created instance reached through static accessors:
 * the chosen server index into ServerConfig's parallel host and port arrays, feature flags that
 * loadOptions reads from boolean resources, the device profile list with current and pending
 * selections, and one storage helper. Handle lookups check the current profile before the list,
 * and replacing the list rebinds the current profile by device index.
 */
package app.config;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import app.device.DeviceInfo;
import app.diagnostics.DebugMode;

import com.emw.arnix.R;
import com.lanvolio.standalone.utils.SafStorage;

import java.util.ArrayList;
import java.util.List;

public class GlobalVars {

    private static GlobalVars instance;

    /**
     * Creates the instance on first use; every static accessor below goes through here, so the
     * fields exist before any read.
     */
    public static GlobalVars getInstance() {
        if (instance == null) {
            instance = new GlobalVars();
        }

        return instance;
    }

    //----------------------------------------------
    // Configurations
    //----------------------------------------------

    private int serverIndex = 0;
    public static int getServerIndex() {
        return getInstance().serverIndex;
    }
    /**
     * The index is not range-checked here; it must stay within ServerConfig.hosts and
     * ServerConfig.ports, or getServerHost and getServerPort throw ArrayIndexOutOfBoundsException.
     */
    public static void setServerIndex(int index) {
        getInstance().serverIndex = index;
    }

    /**
     * Host and port share one index into two parallel arrays, so index 0 pairs hosts[0] with
     * ports[0].
     */
    public static String getServerHost() {
        return ServerConfig.hosts[getInstance().serverIndex];
    }

    public static int getServerPort() {
        return ServerConfig.ports[getInstance().serverIndex];
    }

    /**
     * These three flags stay false until loadOptions copies them from resources.
     */
    private boolean cryptoSupported = false;
    public static boolean isCryptoSupported() {
        return getInstance().cryptoSupported;
    }

    private boolean dnsImportSupported = false;
    public static boolean isDnsImportSupported() {
        return getInstance().dnsImportSupported;
    }

    private boolean cryptoAsDefault = false;
    public static boolean isCryptoAsDefault() {
        return getInstance().cryptoAsDefault;
    }

    //----------------------------------------------
    // Profiles
    //----------------------------------------------

    private List<DeviceInfo> profiles = new ArrayList<>();
    public static List<DeviceInfo> getProfiles() {
        return getInstance().profiles;
    }
    public static void setProfiles(List<DeviceInfo> profiles) {
        // Clears and refills the same list object rather than swapping it, so lists already
        // returned by getProfiles see the new contents.
        getProfiles().clear();
        if (profiles != null) {
            getProfiles().addAll(profiles);
        }

        // Rebinds the current profile to the new list entry with the same deviceIndex, or null
        // when none matches.
        if (getInstance().currentProfile != null) {
            getInstance().currentProfile = GlobalVars.findProfile(getInstance().currentProfile.deviceIndex);
        }
    }

    /**
     * Steps backwards with wrap-around, matching by reference rather than equals. With three
     * profiles, the one at index 0 gives index -1, which wraps to 2. A null profile returns the
     * first entry, and a profile not found leaves index at 0, so the first entry is returned.
     */
    public static DeviceInfo previousProfile(DeviceInfo profile) {
        int index = 0;

        if (profile == null) {
            if (!getProfiles().isEmpty()) {
                return getProfiles().get(0);
            } else {
                return null;
            }
        } else {
            for (int i = 0; i < getProfiles().size(); i++) {
                if (getProfiles().get(i) == profile) {
                    index = i - 1;
                    break;
                }
            }
            if (index < 0) {
                index = getProfiles().size() - 1;
            }

            if (index >= 0) {
                return getProfiles().get(index);
            } else {
                return null;
            }
        }
    }

    /**
     * Steps forwards with wrap-around, matching by reference. With three profiles, the one at
     * index 2 gives 3, which resets to 0. A profile not in the list also yields the first entry,
     * and an empty list yields null.
     */
    public static DeviceInfo nextProfile(DeviceInfo profile) {
        int index = 0;

        if (profile == null) {
            if (!getProfiles().isEmpty()) {
                return getProfiles().get(0);
            } else {
                return null;
            }
        } else {
            for (int i = 0; i < getProfiles().size(); i++) {
                if (getProfiles().get(i) == profile) {
                    index = i + 1;
                    break;
                }
            }
            if (index >= getProfiles().size()) index = 0;

            if (index < getProfiles().size()) {
                return getProfiles().get(index);
            } else {
                return null;
            }
        }
    }

    /**
     * Returns the first entry with that device index; duplicates after it are never returned.
     */
    public static DeviceInfo findProfile(int deviceIndex) {
        for (DeviceInfo profile : getProfiles()) {
            if (profile.deviceIndex == deviceIndex) {
                return profile;
            }
        }
        return null;
    }

    /**
     * Held separately from currentProfile; setProfiles rebinds only the current profile, never
     * this one.
     */
    private DeviceInfo pendingProfile = null;

    public static void setPendingProfile(DeviceInfo pendingProfile) {
        getInstance().pendingProfile = pendingProfile;
    }

    public static DeviceInfo getPendingProfile() {
        return getInstance().pendingProfile;
    }

    //----------------------------------------------
    // Current Profile/Preferences/Settings
    //----------------------------------------------

    // Lookups compare only the lower 31 bits of the id
    public static DeviceInfo findSearchDevice(long id) {
        // Masking with (1L << 31) - 1 keeps bits 0 to 30, so 0x80000005 and 5 both match a handle
        // of 5. The current profile is checked first, so it wins over any list entry with the same
        // masked handle.
        id = id & ((1L << 31) - 1);
        DeviceInfo profile = getCurrentProfile();
        if (profile != null && (profile.searchHandle & ((1L << 31) - 1)) == id) {
            return profile;
        }
        for (DeviceInfo entry : getProfiles()) {
            if ((entry.searchHandle & ((1L << 31) - 1)) == id) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Same masked match as findSearchDevice, applied to playHandle.
     */
    public static DeviceInfo findPlayDevice(long id) {
        id = id & ((1L << 31) - 1);
        DeviceInfo profile = getCurrentProfile();
        if (profile != null && (profile.playHandle & ((1L << 31) - 1)) == id) {
            return profile;
        }
        for (DeviceInfo entry : getProfiles()) {
            if ((entry.playHandle & ((1L << 31) - 1)) == id) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Same masked match as findSearchDevice, applied to liveHandle.
     */
    public static DeviceInfo findLiveDevice(long id) {
        id = id & ((1L << 31) - 1);
        DeviceInfo profile = getCurrentProfile();
        if (profile != null && (profile.liveHandle & ((1L << 31) - 1)) == id) {
            return profile;
        }
        for (DeviceInfo entry : getProfiles()) {
            if ((entry.liveHandle & ((1L << 31) - 1)) == id) {
                return entry;
            }
        }
        return null;
    }

    private DeviceInfo currentProfile = null;

    public static void setCurrentProfile(DeviceInfo profile) {
        getInstance().currentProfile = profile;
    }

    public static DeviceInfo getCurrentProfile() {
        return getInstance().currentProfile;
    }

    /**
     * Must run before the isCryptoSupported, isDnsImportSupported and isCryptoAsDefault getters
     * return resource values. setDnsImportSupported can later override the DNS flag.
     */
    public static void loadOptions(Context context) {
        Resources resources = context.getResources();
        getInstance().dnsImportSupported = resources.getBoolean(R.bool.support_dns_import);
        getInstance().cryptoSupported = resources.getBoolean(R.bool.support_crypto);
        getInstance().cryptoAsDefault = resources.getBoolean(R.bool.crypto_as_default);

        if (DebugMode.debugMode) {
            Log.i("App_GlobalVar", "Options for OEM");
            Log.v("App_GlobalVar", "Support DNS import: " + getInstance().dnsImportSupported);
            Log.v("App_GlobalVar", "Support crypto: " + getInstance().cryptoSupported);
            Log.v("App_GlobalVar", "Crypto as default: " + getInstance().cryptoAsDefault);
        }
    }

    private SafStorage helper = null;
    /**
     * Built once from the first context passed in; contexts given on later calls are ignored.
     */
    public static SafStorage getHelper(Context context) {
        if (getInstance().helper == null) {
            getInstance().helper = new SafStorage(context);
        }
        return getInstance().helper;
    }

    public static void setDnsImportSupported(boolean dnsImportSupported) {
        getInstance().dnsImportSupported = dnsImportSupported;
    }
}
