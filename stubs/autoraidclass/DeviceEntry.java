/*
 * Stand-in for the autoraidclass client library (not served): a controller as the root agent
 * reports it. Two entries are the same controller when their IP and UID are.
 */
package autoraidclass;

public class DeviceEntry {
  public int uid;
  public String ip = "";
  public int port;
  public int deviceID;
  public boolean useSSL;
  public boolean inband;
  public String modelName = "";
  public String ctlrName = "";

  public boolean equals(Object o) {
    return o instanceof DeviceEntry && ((DeviceEntry) o).uid == uid
        && ((DeviceEntry) o).ip.equals(ip);
  }

  public int hashCode() {
    return ip.hashCode() * 31 + uid;
  }

  public String toString() {
    return modelName + " " + ip + " (UID " + Integer.toHexString(uid).toUpperCase() + ")";
  }
}
