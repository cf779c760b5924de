/*
 * Pairs the status summary of a syncAppSettings reply with the parsed settings.
 * Call.getAppSettings always supplies a non-null AppSettings, though its predefined message array
 * may be null.
 */
package com.selritia.services;

public class SyncAppSettingsResponse {
    private ResponseSummary responseSummary;
    private AppSettings appSettings;

    public SyncAppSettingsResponse() {
    }

    public SyncAppSettingsResponse(ResponseSummary responseSummary, AppSettings appSettings) {
        this.responseSummary = responseSummary;
        this.appSettings = appSettings;
    }

    public ResponseSummary getResponseSummary() {
        return responseSummary;
    }

    public void setResponseSummary(ResponseSummary responseSummary) {
        this.responseSummary = responseSummary;
    }

    public AppSettings getAppSettings() {
        return appSettings;
    }

    public void setAppSettings(AppSettings results) {
        this.appSettings = results;
    }
}
