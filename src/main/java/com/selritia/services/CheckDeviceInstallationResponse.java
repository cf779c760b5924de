/*
 * Pairs the status summary of a checkDeviceInstallation reply with the parsed installation
 * checklist. Call.checkDeviceInstallation builds it only after both parts are parsed, so a reply
 * whose checklist cannot be read raises an exception instead of producing this object.
 */
package com.selritia.services;

public class CheckDeviceInstallationResponse {
    private ResponseSummary responseSummary;
    private InstallationChecklist installationChecklist;

    public CheckDeviceInstallationResponse(ResponseSummary responseSummary, InstallationChecklist installationChecklist) {
        this.responseSummary = responseSummary;
        this.installationChecklist = installationChecklist;
    }

    public ResponseSummary getResponseSummary() {
        return responseSummary;
    }

    public void setResponseSummary(ResponseSummary responseSummary) {
        this.responseSummary = responseSummary;
    }

    public InstallationChecklist getInstallationChecklist() {
        return installationChecklist;
    }

    public void setInstallationChecklist(InstallationChecklist installationChecklist) {
        this.installationChecklist = installationChecklist;
    }
}
