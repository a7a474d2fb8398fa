/*
 * Declares no onStatusChanged method and no Reconnecting status, unlike the SDK interface.
 */
package com.amazonaws.mobileconnectors.iot;

/**
 * Stand-in for the AWS IoT SDK's status callback type, which no registry serves: only the status
 * values that the app uses. The app speaks MQTT through Paho instead of the SDK.
 */
public interface AWSIotMqttClientStatusCallback {

    enum AWSIotMqttClientStatus {
        Connecting, Connected, ConnectionLost
    }
}
