// Stand-in for the Phidget22 Java library (com.phidget22), which no Maven registry serves.
// No libphidget22 here: open() never attaches a device, so no attach/value events ever fire.

package com.phidget22;

public abstract class Phidget {

    private int channel;
    private int hubPort;
    private boolean hubPortDevice;
    private boolean remote;

    public void open() throws PhidgetException {
    }

    public void close() throws PhidgetException {
    }

    public boolean getAttached() throws PhidgetException {
        return false;
    }

    public int getChannel() throws PhidgetException {
        return channel;
    }

    public void setChannel(int channel) throws PhidgetException {
        this.channel = channel;
    }

    public int getHubPort() throws PhidgetException {
        return hubPort;
    }

    public void setHubPort(int hubPort) throws PhidgetException {
        this.hubPort = hubPort;
    }

    public boolean getIsHubPortDevice() throws PhidgetException {
        return hubPortDevice;
    }

    public void setIsHubPortDevice(boolean hubPortDevice) throws PhidgetException {
        this.hubPortDevice = hubPortDevice;
    }

    public boolean getIsChannel() throws PhidgetException {
        return true;
    }

    public boolean getIsRemote() throws PhidgetException {
        return remote;
    }

    public void setIsRemote(boolean remote) throws PhidgetException {
        this.remote = remote;
    }

    public void setIsLocal(boolean local) throws PhidgetException {
        this.remote = !local;
    }

    public ChannelClass getChannelClass() throws PhidgetException {
        return ChannelClass.NOTHING;
    }

    public String getChannelClassName() throws PhidgetException {
        return getClass().getSimpleName();
    }

    public ChannelSubclass getChannelSubclass() throws PhidgetException {
        return ChannelSubclass.NOTHING;
    }

    /**
     * From here to getServerUniqueName the getters return fixed empty values here, whereas the
     * library reads them from the attached device or server.
     */
    public DeviceClass getDeviceClass() throws PhidgetException {
        return DeviceClass.NOTHING;
    }

    public DeviceID getDeviceID() throws PhidgetException {
        return DeviceID.NOTHING;
    }

    public String getDeviceName() throws PhidgetException {
        return "";
    }

    public int getDeviceSerialNumber() throws PhidgetException {
        return 0;
    }

    public String getPhidgetIDString() throws PhidgetException {
        return "";
    }

    public String getServerHostname() throws PhidgetException {
        return "";
    }

    public String getServerName() throws PhidgetException {
        return "";
    }

    public String getServerPeerName() throws PhidgetException {
        return "";
    }

    public String getServerUniqueName() throws PhidgetException {
        return "";
    }

    /**
     * Listeners are not stored here, so removing one does nothing either, whereas the library
     * keeps them and calls them on attach, detach and error.
     */
    public void addAttachListener(AttachListener l) {
    }

    public void removeAttachListener(AttachListener l) {
    }

    public void addDetachListener(DetachListener l) {
    }

    public void removeDetachListener(DetachListener l) {
    }

    public void addErrorListener(ErrorListener l) {
    }

    public void removeErrorListener(ErrorListener l) {
    }
}
