/*
 * Stand-in for the autoraidclass client library (not served): the link to one root agent over
 * TCP, one request at a time. A request is a tab-separated line; the answer is "OK", its rows
 * and "END", or "ERR" and the agent's refusal code (see stubs/rootagent/StandInRootAgent).
 */
package autoraidclass;

import autoraidclass.data.ProxyErrInfo;
import autoraidclass.event.Event;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

public class Agent {
  private static final int CONNECT_TIMEOUT = 5000;
  private volatile Socket socket;
  private BufferedReader in;
  private Writer out;
  private NotifyHandler handler;

  public Agent(String ip, int port, byte version, boolean ssl) throws IOException {
    socket = (ssl ? SSLSocketFactory.getDefault() : SocketFactory.getDefault()).createSocket();
    try {
      socket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT);
      in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
      out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
    }
    catch (IOException ex) {
      close();
      throw ex;
    }
  }

  /** The read timeout of a request, in seconds. */
  public void setIOTimeout(int seconds) throws SocketException {
    socket.setSoTimeout(seconds * 1000);
  }

  public void setNotifyHandler(NotifyHandler handler) {
    this.handler = handler;
  }

  public ArrayList getAllDevices(int type) throws AgentException {
    ArrayList devices = new ArrayList();
    for (String[] row : request("DEVICES")) {
      devices.add(device(row));
    }
    return devices;
  }

  /** Each row is a device followed by its code=value pairs. */
  public ProxyErrInfo getDeviceErrInfo(int type, int uid, int arg) throws AgentException {
    ProxyErrInfo info = new ProxyErrInfo();
    for (String[] row : request("ERRINFO")) {
      HashMap codes = new HashMap();
      for (int i = 7; i < row.length; i++) {
        String[] pair = row[i].split("=");
        codes.put(new Integer(pair[0]), new Integer(pair[1]));
      }
      info.getErrInfo().put(device(row), codes);
    }
    return info;
  }

  /** Adds the events from start on, as many as the agent gives in one answer, to list. */
  public void getEvent(int start, int count, List list, int uid) throws AgentException {
    for (String[] row : request("EVENTS\t" + start + "\t" + count + "\t" + uid)) {
      Event evt = new Event();
      evt.index = Long.parseLong(row[0]);
      evt.severity = Integer.parseInt(row[1]);
      evt.type = Integer.parseInt(row[2]);
      evt.time = Long.parseLong(row[3]);
      evt.description = row[4];
      list.add(evt);
    }
  }

  /** The first and the current event index of the device. */
  public long[] getEventIndex(int deviceID) throws AgentException {
    String[] row = request("INDEX\t" + deviceID).get(0);
    return new long[] {Long.parseLong(row[0]), Long.parseLong(row[1])};
  }

  public void addPrimaryIP(String ip, int port) throws AgentException {
    request("ADD\t" + ip + "\t" + port);
  }

  public void close() {
    Socket s = socket;
    socket = null;
    try {
      if (s != null) {
        s.close();
      }
    }
    catch (IOException ex) {
    }
  }

  private synchronized List<String[]> request(String line) throws AgentException {
    if (socket == null) {
      throw new AgentException(900);
    }
    List<String[]> rows = new ArrayList<String[]>();
    try {
      out.write(line + "\n");
      out.flush();
      String reply = readLine();
      if (reply.startsWith("ERR\t")) {
        throw new AgentException(Integer.parseInt(reply.substring(4)));
      }
      while (!(reply = readLine()).equals("END")) {
        rows.add(reply.split("\t", -1));
      }
    }
    catch (IOException ex) {
      close();
      if (handler != null) {
        handler.notifyCall(902, 0, 0, 0);
      }
      throw new AgentException(902);
    }
    return rows;
  }

  private String readLine() throws IOException {
    String line = in.readLine();
    if (line == null) {
      throw new EOFException();
    }
    return line;
  }

  private static DeviceEntry device(String[] row) {
    DeviceEntry device = new DeviceEntry();
    device.uid = Integer.parseInt(row[0]);
    device.ip = row[1];
    device.port = Integer.parseInt(row[2]);
    device.deviceID = Integer.parseInt(row[3]);
    device.inband = Boolean.parseBoolean(row[4]);
    device.modelName = row[5];
    device.ctlrName = row[6];
    return device;
  }
}
