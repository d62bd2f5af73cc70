/*
 * Stand-in for the autoraidclass client library (not served): the address of a root agent.
 */
package autoraidclass;

public class IPEntry {
  public String ip;

  public IPEntry(String ip) {
    this.ip = ip;
  }

  public String toString() {
    return ip;
  }
}
