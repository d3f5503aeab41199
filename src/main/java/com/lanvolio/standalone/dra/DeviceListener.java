package com.lanvolio.standalone.dra;

import app.device.DeviceInfo;

/**
 * Callbacks about one device; each passes the affected DeviceInfo, some with an index, flag,
 * percent or string resource id.
 */
public interface DeviceListener
{
    void onDeviceAdded(DeviceInfo deviceInfo);
    void onDeviceIndexChanged(DeviceInfo deviceInfo, int index);
    void onDeviceSelectedChanged(DeviceInfo deviceInfo, boolean selected);
    void onDeviceResult(DeviceInfo deviceInfo, boolean success, int resId, String text);
    void onDeviceRemoved(DeviceInfo deviceInfo);
    void onDeviceMoved(DeviceInfo deviceInfo, int newPosition);
    void onDeviceUpdated(DeviceInfo deviceInfo);
    void onDeviceProgress(DeviceInfo deviceInfo, int percent);
    void onDeviceStarted(DeviceInfo deviceInfo);
    void onDeviceDisconnecting(DeviceInfo deviceInfo);
    void onDeviceSaved(DeviceInfo deviceInfo);

    void onDeviceLoaded(DeviceInfo deviceInfo);
    void onDeviceConnected(DeviceInfo deviceInfo);
    void onDeviceDisconnected(DeviceInfo deviceInfo);
    void onDeviceError(DeviceInfo deviceInfo, int reason);
    void onDeviceTimeout(DeviceInfo deviceInfo);
    void onDeviceCancelled(DeviceInfo deviceInfo);
}
