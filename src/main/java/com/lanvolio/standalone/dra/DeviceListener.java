/*
 * Declares the callbacks through which a device's connection steps, recorder events and loaded
 * data are reported, each one taking the DeviceInfo it concerns as its first argument.
 * Implementers receive only these calls and need not track which device a call belongs to
 * themselves.
 */
package com.lanvolio.standalone.dra;

import app.device.DeviceInfo;

/**
 * What DraManager tells about one device: the steps of its connection, and the events and data
 * that its recorder sends.
 */
public interface DeviceListener
{
    void onDeviceNameLoaded(DeviceInfo deviceInfo);
    void onSensorDetected(DeviceInfo deviceInfo, int sensor);
    void onRecordingChanged(DeviceInfo deviceInfo, boolean recording);
    void onPosTextReceived(DeviceInfo deviceInfo, boolean live, int channel, String text);
    void onPlaybackFinished(DeviceInfo deviceInfo);
    void onMotionDetected(DeviceInfo deviceInfo, int channel);
    void onLoginRequired(DeviceInfo deviceInfo);
    void onVideoLoss(DeviceInfo deviceInfo, int channelFlags);
    void onAlarmChanged(DeviceInfo deviceInfo);
    void onDeviceDisconnecting(DeviceInfo deviceInfo);
    void onDeviceDisconnected(DeviceInfo deviceInfo);

    /**
     * Connection steps and the loaded search data and records are reported here; the callbacks
     * above carry recorder events such as recording, motion, video loss and login.
     */
    void onDeviceConnected(DeviceInfo deviceInfo);
    void onDeviceConnecting(DeviceInfo deviceInfo);
    void onConnectFailed(DeviceInfo deviceInfo);
    void onDeviceDropped(DeviceInfo deviceInfo, int reason);
    void onSearchDataLoaded(DeviceInfo deviceInfo);
    void onRecordsLoaded(DeviceInfo deviceInfo);
}
