/*
 * Keeps one root agent connection per IP address, polls its controller list on a background
 * thread, and feeds the results into a RootAgentPanel and the main frame's tab and status label.
 * connect() opens the Agent and calls query(), which resumes the paused QueryThread. Each poll
 * fetches all devices and their error info, passes them through setControllers and
 * setControllersErrInfo, and then pauses the thread until the next query(). ctlrList is shared by
 * the thread, query() and the panel, which holds the same map object. Status moves from offline to
 * connecting, querying and ready, and agent errors 900, 901 and 902, or notify code 902, return it
 * to offline.
 */
package centrally;

import autoraidclass.Agent;
import autoraidclass.AgentException;
import autoraidclass.Device;
import autoraidclass.DeviceEntry;
import autoraidclass.IPEntry;
import autoraidclass.NotifyHandler;
import autoraidclass.data.ProxyErrInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import tool.IftThread;

//根代理程式
public class RootAgentHandler
    implements NotifyHandler  {
  public static final int PROXY_PORT = 58699;
  MainFrame mFrame;
  IPEntry ip;
  public static final int STATUS_OFFLINE = 0;
  public static final int STATUS_CONNECTING = 1;
  public static final int STATUS_READY = 2;
  public static final int STATUS_QUERYING = 3;
  public static final int STATUS_DEVICE_ERROR = 4;
  public static final int STATUS_NOT_SUPPORT = 5;
  /**
   * Assigned only through setStatus, so the tab and label always follow it; connect() uses it to
   * ignore calls unless offline.
   */
  private int myStatus = STATUS_OFFLINE; //0=not connect,1=connecting,2=ready,3=querying
  private Agent rootAgent = null;
  private QueryThread queryThread = null;
  /**
   * Keys are DeviceEntry objects. The value is 1 when the key came from a poll and 0 after query()
   * resets it while offline. agentPanel stores this very map, so changes made here reach the
   * panel.
   */
  public ConcurrentHashMap ctlrList = new ConcurrentHashMap(new HashMap());
  ProxyErrInfo proxyInfo;

  public RootAgentPanel agentPanel; //根节点的设备树

  public RootAgentHandler(MainFrame mFrame, IPEntry ip) {
    this.mFrame = mFrame;
    this.ip = ip;
    // Built before the thread starts, because setStatus(STATUS_READY) reads agentPanel.ctlrPanels.
    agentPanel = new RootAgentPanel(mFrame, this);
    queryThread = new QueryThread(this);
    queryThread.setName("RootAgentHandler-" + ip);
    // Started before any connection exists; each poll is driven by query() calling setContinue.
    queryThread.start();
  }

  //-----------内部类----------
  class QueryThread extends IftThread {
    RootAgentHandler handler;
    public QueryThread(RootAgentHandler owner) {
      handler = owner;
    }

    /**
     * Synchronized so that wait() can run on this thread's monitor. Each loop checks for pause,
     * stop and run, and a finished poll pauses itself so the next loop blocks.
     */
    public synchronized void run() {
      System.out.println("query thread start " + this.hashCode());
      try {
        while (true) {
          if (status == IftThread.STATUS_PAUSE) {
            wait();
          }
          if (status == IftThread.STATUS_STOP) {
            return;
          }
          if (status == IftThread.STATUS_RUN) {
            CopyOnWriteArrayList list = new CopyOnWriteArrayList();
            try {
              RootAgentHandler.this.setStatus(STATUS_QUERYING); //显示目前在 query 控制器
              // Needs rootAgent to be set; query() resumes the thread only when not offline, which
              // after connect() means the Agent exists.
              ArrayList ctlrs = handler.rootAgent.getAllDevices(0);

              // Copied into the list type that setControllers takes.
              list.addAll(ctlrs);
              RootAgentHandler.this.setControllers(list);
              RootAgentHandler.this.setControllersErrInfo(handler.rootAgent.getDeviceErrInfo(0, 0, 0));
              RootAgentHandler.this.setStatus(STATUS_READY); //显示已query完毕
            }
            catch (AgentException ex) {
              ex.printStackTrace();
              // These three codes are treated as a lost link. The agent is closed and the status
              // goes offline, so a later connect() builds a new Agent. Other agent errors leave
              // the status ready with the previous list.
              if (ex.status == 901 ||
                  ex.status == 902 ||
                  ex.status == 900) {
                handler.rootAgent.close();
                System.out.println("agent off line " + RootAgentHandler.this.ip);
                RootAgentHandler.this.setStatus(RootAgentHandler.STATUS_OFFLINE);
              }
              else {
                RootAgentHandler.this.setStatus(STATUS_READY);
              }
            }
            catch (Exception ex) {
              ex.printStackTrace();
              RootAgentHandler.this.setStatus(STATUS_READY);
            }
            // Runs after success and after failure alike, so one resume gives exactly one poll.
            setPause();
          }
        } //while
      }
      catch (InterruptedException ex) {}
    }
  }

  /**
   * The tab is updated for every status, but statuses 4 and 5 leave the label unchanged. For
   * ready, #NUM# counts agentPanel.ctlrPanels, the supported online panels, and not ctlrList.
   */
  public void setStatus(int status) {
    myStatus = status;
    mFrame.setJTabbedPaneInfo(ip, myStatus);
    switch (status) {
      case STATUS_OFFLINE:
        mFrame.labStatus.setText(mFrame.getProperty("statusConnectFail").replaceAll(
            "#IP#", ip.ip));
        break;
      case STATUS_CONNECTING:
        mFrame.labStatus.setText(mFrame.getProperty("statusConnecting").replaceAll(
            "#IP#", ip.ip));
        break;
      case STATUS_READY:
        mFrame.labStatus.setText(mFrame.getProperty("statusQueried").replaceAll("#IP#",
            ip.ip).replaceAll("#NUM#", String.valueOf(agentPanel.ctlrPanels.size())));
        break;
      case STATUS_QUERYING:
        mFrame.labStatus.setText(mFrame.getProperty("statusQuerying").replaceAll("#IP#",
            ip.ip));
        break;
    }
  }

  public int getStatus() {
    return myStatus;
  }

  /**
   * Goes through the given device's own agent, not rootAgent.
   */
  public long[] getEventIndex(Device device, int deviceID) throws AgentException {
    return device.getAgent().getEventIndex(deviceID);
  }

  public void getEvents(int uid, int startIdx, List evts) throws AgentException {
    // Always reads through rootAgent, whichever device the uid names.
    rootAgent.getEvent(startIdx, 1024, evts, uid);
  }

  public void connect() {
    if (myStatus == STATUS_OFFLINE) {
      try {
        System.out.println("connecting " + ip);
        setStatus(STATUS_CONNECTING);
        // If this constructor throws IOException, the catch below resets the status to offline;
        // the timeout and notify handler are set before the first query.
        rootAgent = new Agent(ip.ip, PROXY_PORT, (byte) 4, false);
        rootAgent.setIOTimeout(3);
        rootAgent.setNotifyHandler(this);
        System.out.println("connecting ok " + ip);
        query();
      }
      catch (IOException ex) {
        setStatus(STATUS_OFFLINE);
      }

    }
  }

  public void disconnect() {
    // Calling it while already offline does nothing. rootAgent is closed but the reference is
    // kept.
    if (myStatus != STATUS_OFFLINE) {
      setStatus(STATUS_OFFLINE);
      // Because the panel shares this map, its next refresh moves every online panel into the
      // offline set.
      ctlrList.clear();
      agentPanel.mainPanel2.removeAll();
      if (rootAgent != null) {
        rootAgent.close();
      }
      System.out.println("disconnect " + ip);
    }
  }

  public void remove() {
    disconnect();
    mFrame.tpanRootList.remove(agentPanel);
  }

  @SuppressWarnings("unchecked")
  public void query() {
    Iterator i;
    DeviceEntry ctlr;
    // While connected, this only wakes the thread, and the panel is updated when the poll
    // finishes. Otherwise every known controller is re-put with value 0; removing and putting
    // while iterating a ConcurrentHashMap key set is allowed.
    if (queryThread != null && myStatus != STATUS_OFFLINE) {
      queryThread.setContinue();
    }
    else {
      i = ctlrList.keySet().iterator();
      while (i.hasNext()) {
        ctlr = (DeviceEntry) i.next();
        ctlrList.remove(ctlr);
        ctlrList.put(ctlr, new Integer(0));
      }
    }
    // Redraws at once from the current map in both branches.
    agentPanel.setControllers(ctlrList);
  }

  /**
   * Merges a fresh poll into ctlrList: new entries get value 1, existing ones keep their value,
   * and entries missing from the poll are dropped. Example: map {A, B} and poll [B, C] end as {B,
   * C}.
   */
  public void setControllers(CopyOnWriteArrayList ctlrs) {
    try {
      DeviceEntry ctlr;
      int i = 0;
      for (i = 0; i < ctlrs.size(); i++) {
        ctlr = (DeviceEntry) ctlrs.get(i);
        if (!ctlrList.containsKey(ctlr)) {
          ctlrList.put(ctlr, new Integer(1));
        }
      }
      // The keys are snapshotted so that removing entries does not disturb this loop.
      CopyOnWriteArrayList oldCtlrs = new CopyOnWriteArrayList(ctlrList.keySet());
      for (i = 0; i < oldCtlrs.size(); i++) {
        ctlr = (DeviceEntry) oldCtlrs.get(i);
        if (!ctlrs.contains(ctlr)) {
          System.err.println("remove ctlr " + ctlr.ip);
          ctlrList.remove(ctlr);
        }
      }
      agentPanel.setControllers(ctlrList);
    }
    catch (Exception ex) {
      // On any exception the panel is not refreshed for this poll.
      ex.printStackTrace();
    }

  }

  /**
   * proxyInfo must not be null. Each device in its error map is forwarded to the panel, and the
   * whole object is kept in the field.
   */
  public void setControllersErrInfo(ProxyErrInfo proxyInfo) {
    this.proxyInfo = proxyInfo;
    Iterator it = proxyInfo.getErrInfo().keySet().iterator();
    while (it.hasNext()) {
      DeviceEntry entry = (DeviceEntry) it.next();
      @SuppressWarnings("unchecked")
      HashMap errInfo = (HashMap) proxyInfo.getErrInfo().get(entry);
      agentPanel.setDevicesStatus(entry, errInfo);
    }

  }

  public void notifyCall(int notifyCode, int notifyType, int deviceUID, int i2, int i3,
                         long notifyTime, int notifyArg6, int notifyArg7) {
  }

  /**
   * 
   * @param notifyCode int
   * @param notifyType int
   * @param deviceUID int
   * @param notifyArg int
   */
  public void notifyCall(int notifyCode, int notifyType, int deviceUID,
                         int notifyArg) {
    System.err.println("get a notify: Code=" + notifyCode + ", Tyte=" + notifyType + ", Uid=" + deviceUID);

    // Only code 902 acts, and it disconnects, matching the poll's offline handling of error 902.
    switch (notifyCode) {
      case 902:
        disconnect();
        break;
    }
  }
  /**
   * 
   * @param ip String
   * @param port int
   * @throws AgentException
   */
  public void addController(String ip, int port) throws AgentException {
    // Requires connect() to have created rootAgent.
    rootAgent.addPrimaryIP(ip, port);
  }
}
