// Stand-in for moka7's S7Client (net.sourceforge.snap7.moka7), which no Maven registry serves.
// It reaches no PLC: ConnectTo always fails with a TCP error code and reads/writes fail to send.

package net.sourceforge.snap7.moka7;

public class S7Client {

    public static final int errTCPConnectionFailed = 0x0001;
    public static final int errTCPDataSend = 0x0002;

    public boolean Connected = false;
    public int RecvTimeout = 2000;

    public int ConnectTo(String address, int rack, int slot) {
        Connected = false;
        return errTCPConnectionFailed;
    }

    public void Disconnect() {
        Connected = false;
    }

    public int ReadArea(int area, int dbNumber, int start, int amount, byte[] data) {
        return errTCPDataSend;
    }

    public int WriteArea(int area, int dbNumber, int start, int amount, byte[] data) {
        return errTCPDataSend;
    }

    /**
     * Only two codes have a text here; moka7's ErrorText also names its other error codes.
     */
    public static String ErrorText(int error) {
        switch (error) {
            case errTCPConnectionFailed:
                return "TCP Connection failed.";
            case errTCPDataSend:
                return "TCP Sending error.";
            default:
                return "Unknown error : 0x" + Integer.toHexString(error);
        }
    }
}
