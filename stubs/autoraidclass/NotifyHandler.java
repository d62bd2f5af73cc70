/*
 * Stand-in for the autoraidclass client library (not served): receives the notifications of an
 * Agent, such as 902 when its link to the root agent is lost.
 */
package autoraidclass;

public interface NotifyHandler {

  void notifyCall(int notifyCode, int notifyType, int deviceUID, int i2, int i3,
                  long notifyTime, int notifyArg6, int notifyArg7);

  void notifyCall(int notifyCode, int notifyType, int deviceUID, int notifyArg);
}
