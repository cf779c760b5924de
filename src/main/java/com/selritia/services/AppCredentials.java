/*
 * Holds an application name and key and hands them to the SOAP serializer as two ordered
 * properties, AppName then AppKey. The envelope writer asks getPropertyCount, then getPropertyInfo
 * and getProperty for each index, to build the child elements in that order.
 */
package com.selritia.services;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

/**
 * The complex type AppCredentials that the service methods receive as "Credentials".
 */
public class AppCredentials implements KvmSerializable {
    private String AppName;
    private String AppKey;

    public AppCredentials() {
    }

    public AppCredentials(String appName, String appKey) {
        this.AppName = appName;
        this.AppKey = appKey;
    }

    public void setAppName(String appName) {
        this.AppName = appName;
    }

    public void setAppKey(String appKey) {
        this.AppKey = appKey;
    }

    @Override
    public Object getProperty(int index) {
        // Any index other than 0 yields AppKey, so only 0 and 1 are meaningful.
        return index == 0 ? AppName : AppKey;
    }

    @Override
    public int getPropertyCount() {
        return 2;
    }

    @Override
    public void getPropertyInfo(int index, PropertyInfo info) {
        info.setName(index == 0 ? "AppName" : "AppKey");
    }
}
