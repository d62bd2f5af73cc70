/*
 * Stand-in root agent: a small server in place of the real root agent, which commands the storage
 * controllers. It listens on port 58699 at the loopback address given on the command line and
 * answers the autoraidclass stand-in's requests from a plain text file that it reads again at each
 * request, so an edit shows at the next poll:
 *
 *   java -cp target/classes rootagent.StandInRootAgent 127.0.0.1 agent.txt
 *
 * Lines of the file, fields separated by ';' ('#' starts a comment):
 *   controller; uid; ip; port; device id; inband (yes/no); managed (yes/no); model; name
 *   fault; uid; code; count
 *   event; uid; index; severity (1 info, 2 warning, 3 critical); type; yyyy-MM-dd HH:mm:ss; text
 */
package rootagent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StandInRootAgent implements Runnable {
  public static final int PORT = 58699;
  /** Refusal code of an Add Controller request for no unmanaged controller. */
  public static final int ERR_NOT_FOUND = 3;
  private static final int EVENTS_PER_ANSWER = 7;
  private static final int EVENTS_PER_ANSWER_INBAND = 6;

  private final File data;
  private final ServerSocket server = new ServerSocket();
  /** "ip;port" of the controllers that Add Controller made managed. */
  private final Set<String> added = Collections.synchronizedSet(new HashSet<String>());
  private final Set<Socket> clients = Collections.synchronizedSet(new HashSet<Socket>());

  public StandInRootAgent(String address, File data) throws IOException {
    this.data = data;
    server.setReuseAddress(true);
    server.bind(new InetSocketAddress(address, PORT));
    new Thread(this, "StandInRootAgent-" + address).start();
  }

  public static void main(String[] args) throws IOException {
    new StandInRootAgent(args[0], new File(args[1]));
    System.out.println("Stand-in root agent on " + args[0] + ":" + PORT + ", data " + args[1]);
  }

  /** Stops listening and drops every open link. */
  public void close() throws IOException {
    server.close();
    synchronized (clients) {
      for (Socket s : clients) {
        s.close();
      }
    }
  }

  public void run() {
    try {
      while (true) {
        final Socket s = server.accept();
        clients.add(s);
        new Thread() {
          public void run() {
            serve(s);
          }
        }.start();
      }
    }
    catch (IOException ex) {
      // closed
    }
  }

  private void serve(Socket s) {
    try {
      BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
      Writer out = new OutputStreamWriter(s.getOutputStream(), "UTF-8");
      String line;
      while ((line = in.readLine()) != null) {
        try {
          List<String> rows = answer(line.split("\t"));
          out.write("OK\n");
          for (String row : rows) {
            out.write(row + "\n");
          }
          out.write("END\n");
        }
        catch (Refusal r) {
          out.write("ERR\t" + r.code + "\n");
        }
        out.flush();
      }
    }
    catch (Exception ex) {
      // link gone
    }
    finally {
      clients.remove(s);
      try {
        s.close();
      }
      catch (IOException ex) {
      }
    }
  }

  private List<String> answer(String[] req) throws Exception {
    List<String[]> lines = read();
    List<String> rows = new ArrayList<String>();
    String cmd = req[0];
    for (String[] c : lines) {
      if (!c[0].equals("controller")) {
        continue;
      }
      boolean managed = c[6].equals("yes") || added.contains(c[2] + ";" + c[3]);
      boolean inband = c[5].equals("yes");
      List<String[]> events = rowsOf(lines, "event", c[1]);
      if (cmd.equals("DEVICES") && managed) {
        rows.add(device(c));
      }
      else if (cmd.equals("ERRINFO") && managed) {
        String row = device(c);
        for (String[] f : rowsOf(lines, "fault", c[1])) {
          row += "\t" + f[2] + "=" + f[3];
        }
        if (!events.isEmpty()) {
          row += "\t212=" + (Long.parseLong(events.get(events.size() - 1)[2]) + 1)
              + "\t213=" + events.get(0)[2];
        }
        rows.add(row);
      }
      else if (cmd.equals("EVENTS") && c[1].equals(req[3])) {
        // an inband controller's start counts from 1
        long start = Long.parseLong(req[1]) - (inband ? 1 : 0);
        int max = Math.min(Integer.parseInt(req[2]),
                           inband ? EVENTS_PER_ANSWER_INBAND : EVENTS_PER_ANSWER);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (String[] e : events) {
          if (Long.parseLong(e[2]) >= start && rows.size() < max) {
            rows.add(e[2] + "\t" + e[3] + "\t" + e[4] + "\t" + sdf.parse(e[5]).getTime() + "\t" + e[6]);
          }
        }
      }
      else if (cmd.equals("INDEX") && c[4].equals(req[1])) {
        rows.add(events.isEmpty() ? "0\t0" : events.get(0)[2] + "\t"
            + (Long.parseLong(events.get(events.size() - 1)[2]) + 1));
      }
      else if (cmd.equals("ADD") && !managed && c[2].equals(req[1]) && c[3].equals(req[2])) {
        added.add(c[2] + ";" + c[3]);
        return rows;
      }
    }
    if (cmd.equals("ADD") || (cmd.equals("INDEX") && rows.isEmpty())) {
      throw new Refusal(ERR_NOT_FOUND);
    }
    return rows;
  }

  /** uid, ip, port, device id, inband, model, name */
  private static String device(String[] c) {
    return c[1] + "\t" + c[2] + "\t" + c[3] + "\t" + c[4] + "\t" + c[5].equals("yes") + "\t"
        + c[7] + "\t" + c[8];
  }

  private static List<String[]> rowsOf(List<String[]> lines, String kind, String uid) {
    List<String[]> rows = new ArrayList<String[]>();
    for (String[] l : lines) {
      if (l[0].equals(kind) && l[1].equals(uid)) {
        rows.add(l);
      }
    }
    return rows;
  }

  private List<String[]> read() throws IOException {
    List<String[]> lines = new ArrayList<String[]>();
    BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(data), "UTF-8"));
    try {
      String line;
      while ((line = in.readLine()) != null) {
        line = line.trim();
        if (line.length() > 0 && !line.startsWith("#")) {
          lines.add(line.split("\\s*;\\s*", -1));
        }
      }
    }
    finally {
      in.close();
    }
    return lines;
  }

  private static class Refusal extends Exception {
    final int code;

    Refusal(int code) {
      this.code = code;
    }
  }
}
