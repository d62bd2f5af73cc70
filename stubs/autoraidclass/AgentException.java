/*
 * Stand-in for the autoraidclass client library (not served): a failed request, with the root
 * agent's refusal code, or 900 (no link) and 902 (link lost).
 */
package autoraidclass;

public class AgentException extends Exception {
  public int status;

  public AgentException(int status) {
    super("root agent error " + status);
    this.status = status;
  }
}
