/*
 * Holds seven flags parsed from a checkDeviceInstallation reply, with a getter and setter for
 * each. The constructor's parameter order matches the order of the checklist children in the
 * reply, which Call reads by position. Reordering the parameters here without changing Call would
 * silently swap flags.
 */
package com.selritia.services;

public class InstallationChecklist {
    private boolean ConnectionChecked;

    private boolean GPSChecked;

    private boolean IgnitionOn;

    private boolean HasTacho;

    private boolean TachoChecked;

    private boolean HasCanbus;

    private boolean CanbusChecked;

    /**
     * All seven parameters are booleans, so the compiler cannot catch arguments passed in the
     * wrong order; Call passes reply children 0 to 6 in turn.
     */
    public InstallationChecklist(boolean ConnectionChecked, boolean GPSChecked, boolean IgnitionOn, boolean HasTacho, boolean TachoChecked, boolean HasCanbus, boolean CanbusChecked) {
        this.ConnectionChecked = ConnectionChecked;
        this.GPSChecked = GPSChecked;
        this.IgnitionOn = IgnitionOn;
        this.HasTacho = HasTacho;
        this.TachoChecked = TachoChecked;
        this.HasCanbus = HasCanbus;
        this.CanbusChecked = CanbusChecked;
    }

    public boolean isConnectionChecked() {
        return ConnectionChecked;
    }

    public void setConnectionChecked(boolean connectionChecked) {
        ConnectionChecked = connectionChecked;
    }

    public boolean isGPSChecked() {
        return GPSChecked;
    }

    /**
     * The parameter has the same name as the field, so this. is required; without it the
     * assignment would change only the parameter.
     */
    public void setGPSChecked(boolean GPSChecked) {
        this.GPSChecked = GPSChecked;
    }

    public boolean isIgnitionOn() {
        return IgnitionOn;
    }

    public void setIgnitionOn(boolean ignitionOn) {
        IgnitionOn = ignitionOn;
    }

    public boolean isHasTacho() {
        return HasTacho;
    }

    public void setHasTacho(boolean hasTacho) {
        HasTacho = hasTacho;
    }

    public boolean isTachoChecked() {
        return TachoChecked;
    }

    public void setTachoChecked(boolean tachoChecked) {
        TachoChecked = tachoChecked;
    }

    public boolean isHasCanbus() {
        return HasCanbus;
    }

    public void setHasCanbus(boolean hasCanbus) {
        HasCanbus = hasCanbus;
    }

    public boolean isCanbusChecked() {
        return CanbusChecked;
    }

    public void setCanbusChecked(boolean canbusChecked) {
        CanbusChecked = canbusChecked;
    }
}
