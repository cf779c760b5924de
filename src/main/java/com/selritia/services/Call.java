/*
 * Wraps six SOAP operations of a remote web service as static methods. Each method builds a
 * request, sends it over HTTP and turns the reply into a plain response object. Every method
 * follows the same order: fill a SoapObject with properties, register any complex types on the
 * envelope, set the envelope output, call the transport, then read reply fields by position.
 * Credentials and user data travel as AppCredentials and UserData objects under the shared
 * NAMESPACE, and the status part of each reply becomes a ResponseSummary. No state is kept between
 * calls apart from constants.
 */
package com.selritia.services;

import android.util.Log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class Call {

    private static String TAG = "Call";

    /**
     * Default endpoint, used only when services.url is not set.
     */
    private static final String URL_WS_SpeedCHECK = "http://203.0.113.10/msp/services/mdtservices.asmx";

    /**
     * XML namespace of the request elements and of the registered complex types; it is also the
     * prefix of each SOAPAction, which is this value plus the operation name.
     */
    private static final String NAMESPACE = "http://www.vendor.example/";

    // The JVM system property services.url, read on each call, replaces the default address.
    private static String serviceUrl() {
        return System.getProperty("services.url", URL_WS_SpeedCHECK);
    }

    /**
     * Sent as AppName by every operation, either directly or inside AppCredentials.
     */
    private static final String appName_SpeedCHECK = "SpeedCHECK";

    /**
     * Asks the service for an application key for this vehicle, driver and device. The reply's
     * first property is a nested status object whose children are the status code at index 0 and
     * the fault reason at index 1. An optional second property holds the key, so a reply without
     * it yields an empty key.
     */
    public static GetCredentialsResponse getCredentials(String vehicle, String driver, String imei) throws IOException, XmlPullParserException, Exception {

        SoapObject request = new SoapObject(NAMESPACE,"getCredentials" );

        // Current time in xs:dateTime format
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US);
        // SimpleDateFormat formats in the device's default time zone, and the pattern appends that
        // zone's offset to the timestamp.
        String xsdTimeNow = sdf.format(new Date());

        request.addProperty("AppName", appName_SpeedCHECK);
        // User (DeviceId,DriverId,VehicleId,SysDateTime)
        PropertyInfo piUser = new PropertyInfo();
        UserData appUser = new UserData(xsdTimeNow, imei, driver, vehicle);
        piUser.setName("User");
        piUser.setValue(appUser);
        piUser.setType(appUser.getClass());
        request.addProperty(piUser);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // Registers UserData under the namespace so ksoap2 can serialize the User property as a
        // complex type with that element type name.
        envelope.addMapping(NAMESPACE, "UserData", appUser.getClass());
        // Makes ksoap2 format the envelope the way .NET web services expect.
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        HttpTransportSE androidHttpTransport = new HttpTransportSE(serviceUrl());
        // Blocks until the reply arrives, so it cannot run on Android's main thread; network or
        // parse failures surface as IOException or XmlPullParserException.
        androidHttpTransport.call(NAMESPACE + "getCredentials", envelope);

        KvmSerializable result = (KvmSerializable)envelope.getResponse();

        ResponseSummary rs = new ResponseSummary();
        String key = "";

        SoapObject soRs = (SoapObject) result.getProperty(0);
        // ResponseStatusCode.fromString throws IllegalArgumentException for any text other than
        // the four known codes, and that exception reaches the caller.
        rs.setStatusCode(ResponseStatusCode.fromString(soRs.getProperty(0).toString()));
        rs.setFaultReason(soRs.getProperty(1).toString());

        if (result.getPropertyCount()>1)
            key = result.getProperty(1).toString();
        return new GetCredentialsResponse(rs, key);
    }

    /**
     * Fetches the application settings, authenticating with appKey inside AppCredentials. The
     * reply holds the nested status at index 0 and a settings object at index 1. The settings
     * object's children are the vehicle id, the version and, when present, a list of predefined
     * messages.
     */
    public static SyncAppSettingsResponse getAppSettings(String vehicle, String driver, String imei, String appKey) throws IOException, XmlPullParserException, Exception {

        final String methodName = "syncAppSettings";

        SoapObject request = new SoapObject(NAMESPACE,methodName );

        // Current time in xs:dateTime format
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US);
        String xsdTimeNow = sdf.format(new Date());

        // Filled through setters in the branch that has messages; the other branch replaces it
        // with a new instance.
        AppSettings as = new AppSettings();
        ResponseSummary rs = new ResponseSummary();

        // Credentials (AppName,AppKey)
        PropertyInfo piCred = new PropertyInfo();
        AppCredentials appCred = new AppCredentials(appName_SpeedCHECK, appKey);
        piCred.setName("Credentials");
        piCred.setValue(appCred);
        piCred.setType(appCred.getClass());
        request.addProperty(piCred);

        // User (DeviceId,DriverId,VehicleId,SysDateTime)
        PropertyInfo piUser = new PropertyInfo();
        UserData appUser = new UserData(xsdTimeNow, imei, driver, vehicle);
        piUser.setName("User");
        piUser.setValue(appUser);
        piUser.setType(appUser.getClass());
        request.addProperty(piUser);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // Both complex types need mappings here because both are sent in this request.
        envelope.addMapping(NAMESPACE, "AppCredentials", appCred.getClass());
        envelope.addMapping(NAMESPACE, "UserData", appUser.getClass());

        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        HttpTransportSE androidHttpTransport = new HttpTransportSE(serviceUrl());

        androidHttpTransport.call(NAMESPACE + methodName, envelope);

        KvmSerializable result = (KvmSerializable)envelope.getResponse();

        SoapObject soRs = (SoapObject) result.getProperty(0);
        rs.setStatusCode(ResponseStatusCode.fromString(soRs.getProperty(0).toString()));
        rs.setFaultReason(soRs.getProperty(1).toString());

        SoapObject soAs = (SoapObject) result.getProperty(1);

        // Double.parseDouble throws NumberFormatException if the version text is not numeric, for
        // example when it prints as anyType{}.
        double dVersion = Double.parseDouble(soAs.getProperty(1).toString());
        String sVehicleId = soAs.getProperty(0).toString();
        // ksoap2 prints an empty element as the text anyType{}, which is turned into an empty
        // vehicle id here.
        if(sVehicleId.equals("anyType{}")){
            sVehicleId = "";
        }

        // Two or fewer children means no message list was sent, and the settings then carry a null
        // message array.
        if(soAs.getPropertyCount() <= 2){
            Log.w(TAG, "No hay datos en el body");
            as = new AppSettings(sVehicleId,dVersion, null);
        } else {
            SoapObject soPredefMsgs = (SoapObject) (soAs.getProperty(2));

            // Each child of the list has a string at index 0 and an integer at index 1, passed in
            // that order to the MessageType constructor. A list of three children gives an array
            // of length 3 in the reply's order. Integer.parseInt throws NumberFormatException on a
            // non-integer value.
            MessageType [] mArray = new MessageType [soPredefMsgs.getPropertyCount()];
            for(int i=0; i<soPredefMsgs.getPropertyCount(); i++){
                SoapObject somti = (SoapObject)soPredefMsgs.getProperty(i);
                MessageType mt = new MessageType(somti.getProperty(0).toString(),Integer.parseInt(somti.getProperty(1).toString()));
                mArray[i] = mt;
            }
            as.setVehicleId(sVehicleId);
            as.setAppVersion(dVersion);
            as.setPredefinedMessages(mArray);
        }

        return new SyncAppSettingsResponse(rs,as);
    }

    /**
     * Asks which vehicle the device identified by imei belongs to. Only plain string properties
     * are sent, so no type mappings are registered. The vehicle id comes from an optional second
     * property and is empty when that property is absent or prints as anyType{}.
     */
    public static CheckDeviceIdResponse checkDeviceId(String imei) throws IOException, XmlPullParserException, Exception {

        SoapObject request = new SoapObject(NAMESPACE,"checkDeviceId" );

        request.addProperty("AppName", appName_SpeedCHECK);
        request.addProperty("DeviceId", imei);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        HttpTransportSE androidHttpTransport = new HttpTransportSE(serviceUrl());
        androidHttpTransport.call(NAMESPACE + "checkDeviceId", envelope);

        KvmSerializable result = (KvmSerializable)envelope.getResponse();

        ResponseSummary rs = new ResponseSummary();
        String vehicle = "";

        SoapObject soRs = (SoapObject) result.getProperty(0);
        rs.setStatusCode(ResponseStatusCode.fromString(soRs.getProperty(0).toString()));
        rs.setFaultReason(soRs.getProperty(1).toString());

        if (result.getPropertyCount()>1) {
            vehicle = result.getProperty(1).toString();

            if (vehicle.equals("anyType{}"))
                vehicle = "";
        }


        return new CheckDeviceIdResponse(rs,vehicle);
    }

    /**
     * Sends a free-text message for this vehicle and driver. This reply carries the status code
     * and fault reason directly at indexes 0 and 1 of the result rather than in a nested object,
     * so it is read differently from getCredentials and checkDeviceId. Only a ResponseSummary is
     * returned.
     */
    public static ResponseSummary sendMessage(String vehicle, String driver, String imei, String appKey, String message) throws IOException, XmlPullParserException, Exception {

        final String methodName = "setMessage";

        SoapObject request = new SoapObject(NAMESPACE,methodName );

        // Current time in xs:dateTime format
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US);
        String xsdTimeNow = sdf.format(new Date());

        // Credentials (AppName,AppKey)
        PropertyInfo piCred = new PropertyInfo();
        // Filled through setters here, while getAppSettings and checkDeviceInstallation pass the
        // same two values to the constructor.
        AppCredentials appCred = new AppCredentials();
        appCred.setAppName(appName_SpeedCHECK);
        appCred.setAppKey(appKey);
        piCred.setName("Credentials");
        piCred.setValue(appCred);
        piCred.setType(appCred.getClass());
        request.addProperty(piCred);

        // User (DeviceId,DriverId,VehicleId,SysDateTime)
        PropertyInfo piUser = new PropertyInfo();
        UserData appUser = new UserData(xsdTimeNow, imei, driver, vehicle);
        piUser.setName("User");
        piUser.setValue(appUser);
        piUser.setType(appUser.getClass());
        request.addProperty(piUser);

        // Added after Credentials and User, so the properties appear in that order in the request.
        request.addProperty("Message", message);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.addMapping(NAMESPACE, "AppCredentials", appCred.getClass());
        envelope.addMapping(NAMESPACE, "UserData", appUser.getClass());

        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        HttpTransportSE androidHttpTransport = new HttpTransportSE(serviceUrl());

        androidHttpTransport.call(NAMESPACE + methodName, envelope);

        KvmSerializable result = (KvmSerializable)envelope.getResponse();

        ResponseSummary  rs = new ResponseSummary();

        rs.setStatusCode(ResponseStatusCode.fromString(result.getProperty(0).toString()));
        rs.setFaultReason(result.getProperty(1).toString());
        return rs;
    }

    /**
     * Uploads a photo string for the device identified by imei, authenticating with appKey; the
     * reply is read in the same flat layout as in sendMessage.
     */
    public static ResponseSummary setVehicleInstallationPhoto(String appKey, String imei, String photo) throws IOException, XmlPullParserException, Exception {

        final String methodName = "setVehicleInstallationPhoto";

        SoapObject request = new SoapObject(NAMESPACE,methodName );

        // Credentials (AppName,AppKey)
        PropertyInfo piCred = new PropertyInfo();
        AppCredentials appCred = new AppCredentials();
        appCred.setAppName(appName_SpeedCHECK);
        appCred.setAppKey(appKey);
        piCred.setName("Credentials");
        piCred.setValue(appCred);
        piCred.setType(appCred.getClass());
        request.addProperty(piCred);

        request.addProperty("DeviceId", imei);
        request.addProperty("Photo", photo);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.addMapping(NAMESPACE, "AppCredentials", appCred.getClass());

        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        HttpTransportSE androidHttpTransport = new HttpTransportSE(serviceUrl());

        androidHttpTransport.call(NAMESPACE + methodName, envelope);

        KvmSerializable result = (KvmSerializable)envelope.getResponse();

        ResponseSummary  rs = new ResponseSummary();

        rs.setStatusCode(ResponseStatusCode.fromString(result.getProperty(0).toString()));
        rs.setFaultReason(result.getProperty(1).toString());
        return rs;
    }

    /**
     * Fetches the installation checklist for the device. The reply has the nested status at index
     * 0 and the checklist object at index 1.
     */
    public static CheckDeviceInstallationResponse checkDeviceInstallation(String appKey, String imei) throws IOException, XmlPullParserException, Exception {

        final String methodName = "checkDeviceInstallation";

        SoapObject request = new SoapObject(NAMESPACE,methodName);

        // Credentials (AppName,AppKey)
        PropertyInfo piCred = new PropertyInfo();
        AppCredentials appCred = new AppCredentials(appName_SpeedCHECK, appKey);
        piCred.setName("Credentials");
        piCred.setValue(appCred);
        piCred.setType(appCred.getClass());
        request.addProperty(piCred);

        request.addProperty("DeviceId", imei);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.addMapping(NAMESPACE, "AppCredentials", appCred.getClass());

        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        HttpTransportSE androidHttpTransport = new HttpTransportSE(serviceUrl());
        androidHttpTransport.call(NAMESPACE + methodName, envelope);

        KvmSerializable result = (KvmSerializable)envelope.getResponse();

        SoapObject soRs = (SoapObject) result.getProperty(0);
        ResponseSummary rs = new ResponseSummary(
                ResponseStatusCode.fromString(soRs.getProperty(0).toString()),
                soRs.getProperty(1).toString());

        SoapObject soChecklist = (SoapObject) result.getProperty(1);

        // Children 0 to 6 are passed by position in the constructor's order, ConnectionChecked
        // through CanbusChecked. Boolean.parseBoolean yields true only for the text true in any
        // letter case, so an empty element printed as anyType{} reads as false.
        InstallationChecklist installationChecklist = new InstallationChecklist(
        Boolean.parseBoolean(soChecklist.getProperty(0).toString()),
        Boolean.parseBoolean(soChecklist.getProperty(1).toString()),
        Boolean.parseBoolean(soChecklist.getProperty(2).toString()),
        Boolean.parseBoolean(soChecklist.getProperty(3).toString()),
        Boolean.parseBoolean(soChecklist.getProperty(4).toString()),
        Boolean.parseBoolean(soChecklist.getProperty(5).toString()),
        Boolean.parseBoolean(soChecklist.getProperty(6).toString()));

        return new CheckDeviceInstallationResponse(rs,installationChecklist);
    }

}
