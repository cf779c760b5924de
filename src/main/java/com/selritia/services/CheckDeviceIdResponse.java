/*
 * Pairs the status summary of a checkDeviceId reply with the vehicle id found for the device.
 */
package com.selritia.services;

public class CheckDeviceIdResponse {
    private ResponseSummary responseSummary;
    /**
     * Holds the vehicle id behind getVehicleId; Call.checkDeviceId passes an empty string when no
     * vehicle is returned.
     */
    private String result;

    public CheckDeviceIdResponse(ResponseSummary responseSummary, String vehicleId) {
        this.responseSummary = responseSummary;
        this.result = vehicleId;
    }

    public ResponseSummary getResponseSummary() {
        return responseSummary;
    }

    public void setResponseSummary(ResponseSummary responseSummary) {
        this.responseSummary = responseSummary;
    }

    public String getVehicleId() {
        return result;
    }

    public void setVehicleId(String id) {
        this.result = id;
    }
}
