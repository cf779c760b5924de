/*
 * Carries device, driver, vehicle and system-time strings to the SOAP serializer as four
 * properties, in the fixed order of NAMES. The switch in getProperty must follow the same order,
 * since the writer pairs the name from getPropertyInfo(i) with the value from getProperty(i).
 */
package com.selritia.services;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

/**
 * The complex type UserData that the service methods receive as "User".
 */
public class UserData implements KvmSerializable {
    private static final String[] NAMES = {"DeviceId", "DriverId", "VehicleId", "SysDateTime"};

    private String DeviceId;
    private String DriverId;
    private String VehicleId;
    private String SysDateTime;

    /**
     * The time comes first here but is serialized last, as index 3.
     */
    public UserData(String sysDateTime, String deviceId, String driverId, String vehicleId) {
        this.SysDateTime = sysDateTime;
        this.DeviceId = deviceId;
        this.DriverId = driverId;
        this.VehicleId = vehicleId;
    }

    @Override
    public Object getProperty(int index) {
        switch (index) {
            case 0: return DeviceId;
            case 1: return DriverId;
            case 2: return VehicleId;
            default: return SysDateTime;
        }
    }

    @Override
    public int getPropertyCount() {
        return NAMES.length;
    }

    @Override
    public void getPropertyInfo(int index, PropertyInfo info) {
        info.setName(NAMES[index]);
    }
}
