/*
 * Stand-in for the autoraidclass client library (not served): the root agent's error info, a map
 * of DeviceEntry to a HashMap of Integer code to Integer value.
 */
package autoraidclass.data;

import java.util.HashMap;

public class ProxyErrInfo {
  private HashMap errInfo = new HashMap();

  public HashMap getErrInfo() {
    return errInfo;
  }
}
