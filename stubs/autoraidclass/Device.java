/*
 * Stand-in for the autoraidclass client library (not served): a device reached through the
 * Agent of its root agent.
 */
package autoraidclass;

public class Device {
  private Agent agent;

  public Device(Agent agent) {
    this.agent = agent;
  }

  public Agent getAgent() {
    return agent;
  }
}
