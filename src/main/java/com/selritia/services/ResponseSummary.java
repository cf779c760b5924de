/*
 * Carries the status code and fault reason read from a service reply. Call fills it either through
 * the two-argument constructor or through the no-argument constructor and both setters.
 */
package com.selritia.services;

public class ResponseSummary {
    private ResponseStatusCode statusCode;
    private String faultReason;

    public ResponseSummary() {
    }

    public ResponseSummary(ResponseStatusCode statusCode, String faultReason) {
        this.statusCode = statusCode;
        this.faultReason = faultReason;
    }

    public ResponseStatusCode getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(ResponseStatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public String getFaultReason() {
        return faultReason;
    }

    public void setFaultReason(String faultReason) {
        this.faultReason = faultReason;
    }
}
