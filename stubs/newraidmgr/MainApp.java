/*
 * Stand-in for the manager program, a separate host program that is not here: it prints the
 * arguments that ConnectDialog starts it with, one a line, and exits. The build puts it into
 * run/newRAIDMgr111.jar, where ConnectDialog looks for it.
 */
package newraidmgr;

public class MainApp {
  static final String[] NAMES = {"uid", "ip", "deviceID", "port", "useSSL", "userLevel", "password"};

  public static void main(String[] args) {
    for (int i = 0; i < args.length; i++) {
      System.out.println((i < NAMES.length ? NAMES[i] : "arg" + i) + "=" + args[i]);
    }
  }
}
