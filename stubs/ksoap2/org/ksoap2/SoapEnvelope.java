/*
 * Stand-in for ksoap2-android (org.ksoap2), which no registry reachable here serves: only the
 * members that com.selritia.services uses, written from those callers; the README names it.
 */
package org.ksoap2;

public class SoapEnvelope {
    /** SOAP 1.1, the only version this stand-in writes and reads. */
    public static final int VER11 = 110;

    /** Namespace of the SOAP 1.1 Envelope, Body and Fault elements. */
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public SoapEnvelope(int version) {
        if (version != VER11) {
            throw new IllegalArgumentException("Only SOAP 1.1 is supported: " + version);
        }
    }
}
