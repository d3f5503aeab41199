/*
 * Converts device records to and from three exchange formats and renders QR images. toJson writes
 * a version-200 JSON list whose text fields pass through StringCipher, and parseJsonDeviceList
 * reads it back, choosing deviceFromJsonV1 or deviceFromJsonV2 by the major version. toQrString
 * and parseQrCode handle a comma-separated line tagged P2P or DDNS, where Dra2JniLib encryption is
 * used if the record is flagged encrypted. parseCmsExport walks an INI-style export section by
 * section and passes each key/value pair to applyCmsField or applyField, depending on the export
 * file version. Every record these parsers return has had fillEmptyFields called on it, and toJson
 * and toQrString call it on the records passed in.
 */
package com.lanvolio.standalone.utils;

import android.graphics.Bitmap;
import android.util.Log;

import app.qrcode.encoder.QrCodeEncoder;

import app.device.DeviceInfo;
import app.diagnostics.Converter;
import app.diagnostics.DebugMode;
import app.diagnostics.JsonWrapper;
import app.diagnostics.RegexUtils;
import com.google.zxing.WriterException;

import com.lanvolio.standalone.dra.Dra2JniLib;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DeviceShareCodec {
    private static final String TAG = "3R_Share";

    /**
     * Versions are encoded as major*100+minor, and only the major part is compared, so 100 to 299
     * are accepted by parseJsonDeviceList.
     */
    private static final int CURRENT_VERSION = 200;
    private static final int SUPPORT_VERSION_MIN = 100;
    private static final int SUPPORT_VERSION_MAX = 200;
    /**
     * Lists with major version 2 or above are read with the short-key format, and lower majors
     * with the long-key format.
     */
    private static final int VERSION_2_START = 200;

    // CMS export
    private static final int CMS_EXPORT_VERSION = 1;

    /**
     * Builds the JSON by hand, with one device object per line. An empty list gives
     * {"version":200,"device_list":[ followed by two newlines and ]}. Strings are written as
     * StringCipher output, and booleans are written bare.
     */
    public static String toJson(List<DeviceInfo> deviceInfoList) {
        // version 200
        StringBuilder builder = new StringBuilder();
        builder.append("{")
                .append("\"version\":").append(CURRENT_VERSION)
                .append(",")
                .append("\"device_list\":").append("[\n");
        for (int i = 0; i < deviceInfoList.size(); i++) {
            final DeviceInfo deviceInfo = deviceInfoList.get(i);
            // Mutates the caller's record before its fields are read, so defaults filled here also
            // stay on the passed-in object.
            deviceInfo.fillEmptyFields();
            if (i > 0) {
                builder.append(",\n");
            }
            builder.append("{");

            builder.append("\"name\":").append("\"").append(encodeValue(deviceInfo.name)).append("\"")
                    .append(",");
            builder.append("\"addr\":").append("\"").append(encodeValue(deviceInfo.address)).append("\"")
                    .append(",");
            // The port is sent as an enciphered string rather than a number, which is why
            // deviceFromJsonV2 decodes it before parsing.
            builder.append("\"port\":").append("\"").append(encodePort(deviceInfo.port)).append("\"")
                    .append(",");
            builder.append("\"umi\":").append(deviceInfo.magicIp)
                    .append(",");
            builder.append("\"id\":").append("\"").append(encodeValue(deviceInfo.userId)).append("\"")
                    .append(",");
            builder.append("\"pw\":").append("\"").append(encodeValue(deviceInfo.password)).append("\"")
                    .append(",");
            builder.append("\"ero\":").append(deviceInfo.eventOnly)
                    .append(",");
            builder.append("\"ues\":").append(deviceInfo.advancedSearch)
                    .append(",");
            builder.append("\"uh1\":").append(deviceInfo.highRes1Div)
                    .append(",");
            builder.append("\"ual\":").append(deviceInfo.autoLogin)
                    .append(",");
            builder.append("\"enc\":").append(deviceInfo.encrypted);

            builder.append("}");

        }
        builder.append("\n").append("]}");
        return builder.toString();
    }

    /**
     * Fields are joined by bare commas and read back by position in parseQrCode, so P2P lines have
     * one field fewer than DDNS lines because they have no port. For example, an unencrypted DDNS
     * device gives "DDNS,host,8000,admin,secret,Cam,0".
     */
    public static String toQrString(DeviceInfo info) {
        info.fillEmptyFields();

        String address = info.address;
        String port = String.valueOf(info.port);
        String name = info.name;

        // Key 0 is passed to every encryptString call, and parseQrCode's decryptString takes no
        // key.
        if (info.encrypted) {
            // Only address, port and name are encrypted; id and password are always written as
            // is.
            address = Dra2JniLib.encryptString(0, address);
            port = Dra2JniLib.encryptString(0, port);
            name = Dra2JniLib.encryptString(0, name);
        } else {
            try {
                // URLEncoder turns spaces into '+', and the next line turns them back to spaces. A
                // literal '+' is already %2B by then, so only spaces are affected. URLDecoder in
                // parseQrCode maps both forms back.
                address = URLEncoder.encode(address, "utf-8");
                address = address.replaceAll("\\+", " ");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        String result;
        if (info.magicIp) {
            // P2P
            result = "P2P" +
                    "," + address +
                    "," + info.userId +
                    "," + info.password +
                    "," + name +
                    // Code 0: unencrypted
                    // Code 2: all encrypted
                    "," + (info.encrypted ? "2" : "0");
        } else {
            result = "DDNS" +
                    "," + address +
                    "," + port +
                    "," + info.userId +
                    "," + info.password +
                    "," + name +
                    // Code 0: unencrypted
                    // Code 2: all encrypted
                    "," + (info.encrypted ? "2" : "0");
        }
        return result;
    }

    // May return null
    public static DeviceInfo parseQrCode(String qrCode) {
        // Null and empty input both return null, as does every unreadable layout below, so callers
        // must check the result.
        if (qrCode == null || qrCode.isEmpty()) {
            Log.w(TAG, "No QR data");
            return null;
        }

        // "P2P", address, id, password, name, encryption code
        // "DDNS", address, port, id, password, name, encryption code
        String[] values = qrCode.split(",");
        if (values.length < 1) {
            // Format not match
            if (DebugMode.debugMode) {
                Log.w(TAG, "Not support type of QR code: " + qrCode);
            }
            return null;
        }
        String address = null;
        String id = null;
        String password = null;
        String name = null;
        String port = null;
        int encryptionLevel = 0;

        // A leading tag other than P2P or DDNS leaves address null and is rejected below. Missing
        // trailing fields become null, and a missing code means 0.
        if (values[0].equals("P2P")) {
            address = values.length > 1 ? values[1] : null;
            id = values.length > 2 ? values[2] : null;
            password = values.length > 3 ? values[3] : null;
            name = values.length > 4 ? values[4] : null;
            // A code that is not a number falls back to 0, which means the record is treated as
            // unencrypted.
            encryptionLevel = values.length > 5 ? Converter.parseIntOrDefault(values[5], 0) : 0;
        } else if (values[0].equals("DDNS")) {
            address = values.length > 1 ? values[1] : null;
            port = values.length > 2 ? values[2] : null;
            id = values.length > 3 ? values[3] : null;
            password = values.length > 4 ? values[4] : null;
            name = values.length > 5 ? values[5] : null;
            encryptionLevel = values.length > 6 ? Converter.parseIntOrDefault(values[6], 0) : 0;
        }
        if (address == null) {
            // Format not match
            if (DebugMode.debugMode) {
                Log.w(TAG, "Not support type of QR code: " + qrCode);
            }
            return null;
        }
        DeviceInfo deviceInfo = new DeviceInfo();
        // The mode is taken from whether a port field was present, not from the tag. "DDNS,host"
        // has no port, so it is stored as P2P.
        deviceInfo.magicIp = port == null; // DDNS if port exist
        // Code 1 marks the record as encrypted but still decodes it as plain URL text. Only codes
        // above 1 go through decryption.
        deviceInfo.encrypted = encryptionLevel > 0;
        if (encryptionLevel > 1) {
            // All encrypted
            deviceInfo.address = Dra2JniLib.decryptString(address);
            if (port != null) {
                port = Dra2JniLib.decryptString(port);
                // A decrypted port is converted with toInt, while the plain branch uses
                // parseIntOrDefault, which gives 0 for a missing or bad port.
                deviceInfo.port = Converter.toInt(port);
            }
            deviceInfo.name = Dra2JniLib.decryptString(name);
        } else {
            try {
                address = URLDecoder.decode(address, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            deviceInfo.address = address;
            deviceInfo.port = Converter.parseIntOrDefault(port, 0);
            deviceInfo.name = name;
        }
        // The id and password are taken as they appear in the QR text in both branches, matching
        // toQrString, which never encrypts them.
        deviceInfo.userId = id;
        deviceInfo.password = password;
        deviceInfo.fillEmptyFields();
        return deviceInfo;
    }

    public static ArrayList<DeviceInfo> parseJsonDeviceList(String json) {
        JSONTokener jsonTokener = new JSONTokener(json);
        try {
            // A top-level array or any other non-object fails this cast. That is caught below,
            // like any JSON error, and null is returned.
            JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
            JsonWrapper jsonWrapper = new JsonWrapper(jsonObject);
            int version = jsonWrapper.optInt("version");
            // For example, version 150 gives major 1 and minor 50, so it is read with
            // deviceFromJsonV1. Version 250 gives major 2 and is read with V2, and 99 gives major
            // 0 and is rejected.
            int major = version / 100;
            int minor = version % 100;
            if (DebugMode.debugMode) {
                Log.v(TAG, "Device info JSON version " + major + "." + minor);
                Log.v(TAG, "Support json version " +
                        (VERSION_2_START / 100) + "." + (VERSION_2_START % 100));
            }

            if (major < (SUPPORT_VERSION_MIN / 100)
                    || major > (SUPPORT_VERSION_MAX / 100)) {
                Log.w(TAG, "Not support version");
                return null;
            }

            JSONArray deviceInfoJsonArray = jsonWrapper.optJSONArray("device_list");
            // A missing device_list returns null, but an empty array returns an empty list.
            if (deviceInfoJsonArray != null) {
                ArrayList<DeviceInfo> deviceInfoList = new ArrayList<>();
                for (int i = 0; i < deviceInfoJsonArray.length(); i++) {
                    // A non-object element throws here, so one bad entry makes the whole call
                    // return null rather than skipping that entry.
                    JsonWrapper deviceInfoJson = new JsonWrapper(deviceInfoJsonArray.getJSONObject(i));
                    DeviceInfo deviceInfo;
                    if (major < (VERSION_2_START / 100)) {
                        deviceInfo = deviceFromJsonV1(deviceInfoJson);
                    } else {
                        deviceInfo = deviceFromJsonV2(deviceInfoJson);
                    }
                    deviceInfo.fillEmptyFields();
                    deviceInfoList.add(deviceInfo);
                }
                return deviceInfoList;
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Works as a line-by-line state machine. The flags record which section the current line
     * belongs to, and deviceInfo holds the device still being filled. A device is added to the
     * list only when the next section header or the end of input closes it.
     */
    public static ArrayList<DeviceInfo> parseCmsExport(String data) {
        String[] values = data.split("\n");
        ArrayList<DeviceInfo> deviceInfoList = new ArrayList<>();
        boolean hasDeviceInfo = false;
        boolean isExportInfo = false;
        boolean isDeviceInfo = false;
        int exportFileVersion = 0;
        int count = 0;
        DeviceInfo deviceInfo = null;
        for (String l : values) {
            l = l.trim();
            if (l.isEmpty()) {
                continue;
            }
            if (l.startsWith("[")) {
                // Strips every bracket, so "[Device1]" becomes the key "Device1".
                String key = l.replaceAll("[\\[\\]]", "");
                if (key.equals("export")) {
                    isExportInfo = true;
                    isDeviceInfo = false;
                } else if (key.equals("Device%20Information")) {
                    hasDeviceInfo = true;
                    isDeviceInfo = true;
                    isExportInfo = false;
                } else if (key.startsWith("Device")) {
                    // Saves the previous device before starting the next one, whose fields are
                    // read even after another section closed the last device.
                    if (deviceInfo != null) {
                        deviceInfo.fillEmptyFields();
                        deviceInfoList.add(deviceInfo);
                    }
                    deviceInfo = new DeviceInfo();
                    isDeviceInfo = true;
                    isExportInfo = false;
                } else {
                    // Any other section closes the current device, and key/value lines are ignored
                    // until the next export or device header.
                    if (deviceInfo != null) {
                        deviceInfo.fillEmptyFields();
                        deviceInfoList.add(deviceInfo);
                    }
                    deviceInfo = null;
                    isDeviceInfo = false;
                    isExportInfo = false;
                }
            } else if (isDeviceInfo || isExportInfo) {
                String k, v;
                // The limit of 2 keeps any further '=' in the value, so "password=a=b" gives the
                // value "a=b". Lines without '=' are skipped.
                String[] splitIdx = l.split("=", 2);
                if (splitIdx.length >= 2) {
                    k = splitIdx[0].trim().toLowerCase();
                    v = splitIdx[1].trim();
                    if (isExportInfo) {
                        if (k.equals("file%20version")) {
                            exportFileVersion = Converter.toInt(v);
                        }
                    } else {
                        if (deviceInfo == null) {
                            // Only reached while no device is open, which means under the list
                            // header before the first device section.
                            if (k.equals("count")) {
                                count = Converter.toInt(v);
                            }
                        } else {
                            // The export version only applies to devices that come after the
                            // [export] section. Before that it is still 0, and plain values are
                            // assumed.
                            if (exportFileVersion == 0) {
                                applyCmsField(k, v, deviceInfo);
                            } else if (exportFileVersion == CMS_EXPORT_VERSION) {
                                applyField(k, v, deviceInfo);
                            } else {
                                Log.w(TAG, "Not support CMS export version: " + exportFileVersion);
                                // One device with an unknown version discards everything parsed so
                                // far.
                                return null;
                            }
                        }
                    }
                }
            }
        }
        if (deviceInfo != null) {
            deviceInfo.fillEmptyFields();
            deviceInfoList.add(deviceInfo);
        }
        // A count mismatch is only logged, and the parsed list is still returned.
        if (deviceInfoList.size() != count) {
            Log.w(TAG, "Import device list not matched: " + deviceInfoList.size() + " / " + count);
        }
        // Without a [Device%20Information] header, null is returned even if device sections were
        // parsed.
        return hasDeviceInfo ? deviceInfoList : null;
    }

    /**
     * Null and empty input both become "", so callers never get null back.
     */
    private static String unescapeHex(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }

        // The match is greedy, so it takes every hex digit after \x; only the escape's own digits
        // are replaced, e.g. "\x41bc" becomes "Abc".
        final String REGEX_HEX = "(\\\\x[0-9a-fA-F]{2,})";
        String[] hexEscapeCodes = RegexUtils.matchGroups(REGEX_HEX, text, false);
        if (hexEscapeCodes == null) {
            return text;
        }
        for (final String escapedCode : hexEscapeCodes) {
            // Only the first two hex digits decide the escape's length. Values below 128 replace
            // just \x plus those two digits.
            final int hex1 = Integer.parseInt(escapedCode.substring(2, 4), 16);
            String decoded;
            int escapeCodeLen = 4; // \x and hex1
            if (hex1 < 128) {
                // utf8 1 byte
                decoded = String.valueOf((char) hex1);
            } else {
                // more than 1 byte
                escapeCodeLen = 2; // hex1
                // Check "11xxxxxx" length
                // 110xxxxx: 2 byte
                // 1110xxxx: 3 byte
                // 11110xxx: 4 byte
                // 111110xx: 5 byte
                // 1111110x: 6 byte
                for (int i = 7; i > -1; i--) {
                    // Counts the leading 1 bits of the first byte, adding two hex digits for each.
                    // For example, 0xc3 has two leading ones, giving 2+4=6, and 0xff has eight,
                    // giving 18.
                    if ((hex1 & (1 << i)) != 0) {
                        escapeCodeLen += 2; // len hex
                    } else {
                        break;
                    }
                }

                // Raising the length to 6 means a multi-byte escape always needs at least four hex
                // digits. "\xc3" alone is then too short and stays unchanged.
                if (escapeCodeLen < 6) {
                    escapeCodeLen = 6; // Java char: UTF-16
                }
                if (escapedCode.length() < escapeCodeLen) {
                    // Wrong format. Skip this one
                    continue;
                }
                // Decode as a single UTF-16 char
                decoded = String.valueOf((char) Integer.parseInt(escapedCode.substring(2, escapeCodeLen), 16));
            }
            // String.replace changes every occurrence of this escape in the text, not only the
            // matched one.
            text = text.replace(escapedCode.substring(0, escapeCodeLen), decoded);
        }
        return text;
    }

    /**
     * A null cipher result becomes "", so toJson always writes a quoted string for the port.
     */
    private static String encodePort(int port) {
        String portString = String.valueOf(port);
        String result = StringCipher.encrypt(portString);
        if (result == null) {
            result = "";
        }
        return result;
    }

    /**
     * Used only for CMS export version 1, and it goes through Dra2JniLib rather than StringCipher.
     * Null or empty input gives "" without calling the library.
     */
    private static String decryptValue(String value) {
        if (value != null && !value.isEmpty()) {
            return Dra2JniLib.decryptString(value);
        }
        return "";
    }

    /**
     * Null is enciphered as "", and a failed encryption also gives "". The two cases cannot be
     * told apart once written.
     */
    private static String encodeValue(String value) {
        if (value == null) {
            value = "";
        }
        String result = StringCipher.encrypt(value);
        if (result == null) {
            result = "";
        }
        return result;
    }

    /**
     * Counterpart of encodeValue for reading JSON lists. Empty and null both give "", and the
     * library is not called for them.
     */
    private static String decodeText(String value) {
        if (value != null && !value.isEmpty()) {
            return StringCipher.decrypt(value);
        }
        return "";
    }

    /**
     * Field mapping for CMS export version 1. Address, port, id and password are decrypted, the
     * name is only hex-unescaped, and the two flags are plain booleans. Unknown keys are ignored.
     */
    private static void applyField(String key, String value, DeviceInfo deviceInfo) {
        switch (key.toLowerCase()) {
            case "name":
                deviceInfo.name = unescapeHex(value);
                break;
            case "ip":
                deviceInfo.address = decryptValue(value);
                break;
            case "port":
                // A port that is empty or fails to decrypt to a number becomes 0.
                deviceInfo.port = Converter.parseIntOrDefault(decryptValue(value), 0);
                break;
            case "id":
                deviceInfo.userId = decryptValue(value);
                break;
            case "password":
                deviceInfo.password = decryptValue(value);
                break;
            case "encryption":
                deviceInfo.encrypted = Converter.parseBoolean(value);
                break;
            case "p2p":
                deviceInfo.magicIp = Converter.parseBoolean(value);
                break;
            default:
                break;
        }
    }

    /**
     * Field mapping for exports with no version. All values are used as written, and there are no
     * encryption or p2p keys.
     */
    private static void applyCmsField(String key, String value, DeviceInfo deviceInfo) {
        switch (key.toLowerCase()) {
            case "name":
                deviceInfo.name = unescapeHex(value);
                break;
            case "ip":
                deviceInfo.address = value;
                break;
            case "port":
                deviceInfo.port = Converter.parseIntOrDefault(value, 0);
                // The P2P mode is derived from the port, so a port of 0 or one that can't be
                // parsed marks the device as P2P. If there is no port line, the flag keeps
                // whatever value DeviceInfo starts with.
                deviceInfo.magicIp = deviceInfo.port == 0;
                break;
            case "id":
                deviceInfo.userId = value;
                break;
            case "password":
                deviceInfo.password = value;
                break;
            default:
                break;
        }
    }

    /**
     * Reads the long-key layout. Only the password is enciphered there, and everything else is
     * read as stored.
     */
    private static DeviceInfo deviceFromJsonV1(JsonWrapper jsonObject) throws JSONException {
        DeviceInfo deviceInfo = new DeviceInfo();

        deviceInfo.name = jsonObject.optString("name");
        deviceInfo.address = jsonObject.optString("address");
        deviceInfo.port = jsonObject.optInt("port");
        deviceInfo.magicIp = jsonObject.optBoolean("useMagicIp");
        deviceInfo.userId = jsonObject.optString("id");
        deviceInfo.password = decodeText(jsonObject.optString("password"));
        deviceInfo.eventOnly = jsonObject.optBoolean("onlyEventRecords");
        deviceInfo.advancedSearch = jsonObject.optBoolean("useEnhancedSearch");
        deviceInfo.highRes1Div = jsonObject.optBoolean("useHighres1Div");
        deviceInfo.autoLogin = jsonObject.optBoolean("useAutoLogin");
        deviceInfo.encrypted = jsonObject.optBoolean("isEncrypt", false);
        String sortOrder = jsonObject.optString("sortOrder");
        // The sort order is loaded only from this layout. Neither toJson nor deviceFromJsonV2
        // carries it.
        if (sortOrder != null && !sortOrder.isEmpty()) {
            deviceInfo.loadSortOrder(sortOrder);
        }
        return deviceInfo;
    }

    /**
     * Reads the short keys written by toJson. Each string field goes through decodeText, and the
     * flags are read directly.
     */
    private static DeviceInfo deviceFromJsonV2(JsonWrapper jsonObject) throws JSONException {
        // version 200
        DeviceInfo deviceInfo = new DeviceInfo();

        deviceInfo.name = decodeText(jsonObject.optString("name"));
        deviceInfo.address = decodeText(jsonObject.optString("addr"));
        // The port is stored as cipher text, so it is decoded first. A missing port decodes to ""
        // and then becomes 0.
        deviceInfo.port = Converter.parseIntOrDefault(decodeText(jsonObject.optString("port")), 0);

        deviceInfo.magicIp = jsonObject.optBoolean("umi");
        deviceInfo.userId = decodeText(jsonObject.optString("id"));
        deviceInfo.password = decodeText(jsonObject.optString("pw"));
        deviceInfo.eventOnly = jsonObject.optBoolean("ero");
        deviceInfo.advancedSearch = jsonObject.optBoolean("ues");
        deviceInfo.highRes1Div = jsonObject.optBoolean("uh1");
        deviceInfo.autoLogin = jsonObject.optBoolean("ual");
        deviceInfo.encrypted = jsonObject.optBoolean("enc", false);
        return deviceInfo;
    }

    /**
     * Empty data returns null, and so does a failed encoding. The bitmap side is the smaller
     * dimension, so a request of 300 by 400 gives a 300-pixel square.
     */
    public static Bitmap createQrBitmap(String data, int bitmapWidth, int bitmapHeight) {
        if (data.isEmpty()) {
            return null;
        }
        int min = Math.min(bitmapWidth, bitmapHeight); // QR code normally are square
        QrCodeEncoder encoder = new QrCodeEncoder(data, null,
                "TEXT_TYPE", min);
        try {
            return encoder.encodeAsBitmap();
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
    }
}
