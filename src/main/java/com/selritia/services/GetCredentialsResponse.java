/*
 * Pairs the status summary of a getCredentials reply with the returned application key.
 */
package com.selritia.services;

public class GetCredentialsResponse {
    private ResponseSummary responseSummary;
    private String result;

    public GetCredentialsResponse(ResponseSummary responseSummary, String appKey) {
        this.responseSummary = responseSummary;
        // The result field holds the key behind getAppKey; Call.getCredentials passes an empty
        // string when the reply has no key.
        this.result = appKey;
    }

    public ResponseSummary getResponseSummary() {
        return responseSummary;
    }

    public void setResponseSummary(ResponseSummary responseSummary) {
        this.responseSummary = responseSummary;
    }

    public String getAppKey() {
        return result;
    }

    public void setAppKey(String key) {
        this.result = key;
    }
}
