/*
 * Stand-in for the autoraidclass client library's map (not served): hands on to
 * java.util.concurrent.ConcurrentHashMap.
 */
package autoraidclass.concurrent;

import java.util.Map;

public class ConcurrentHashMap extends java.util.concurrent.ConcurrentHashMap {

  public ConcurrentHashMap() {
  }

  public ConcurrentHashMap(Map map) {
    super(map);
  }
}
