/*
 * Holds the settings that Call.getAppSettings reads from the service: a vehicle id, a version
 * number and an array of predefined message types. Call fills it either through the no-argument
 * constructor and setters or through the three-argument constructor.
 */
package com.selritia.services;

public class AppSettings {
    private String VehicleId;
    private double AppVersion;
    /**
     * Null when the settings reply carried no message list, so callers must check before
     * iterating.
     */
    private MessageType[] PredefinedMessages;

    public AppSettings()
    {
    }

    public AppSettings(String vehicleId, double appVersion, MessageType[] predefinedMessages) {
        this.VehicleId = vehicleId;
        this.AppVersion = appVersion;
        this.PredefinedMessages = predefinedMessages;
    }

    public String getVehicleId() {
        return VehicleId;
    }

    public void setVehicleId(String vehicleId) {
        this.VehicleId = vehicleId;
    }

    public double getAppVersion() {
        return AppVersion;
    }

    public void setAppVersion(double appVersion) {
        this.AppVersion = appVersion;
    }

    public MessageType[] getPredefinedMessages() {
        return PredefinedMessages;
    }

    public void setPredefinedMessages(MessageType[] predefinedMessages) {
        this.PredefinedMessages = predefinedMessages;
    }
}
