/*
 * Lays out one DevicePanel per supported controller of a root agent in a left-aligned grid,
 * keeping separate maps for online panels and for panels whose device has vanished. setControllers
 * stores the handler's shared controller map and calls refresh, which reconciles both maps with it
 * and redraws through drawCtlrPanels. setDevicesStatus pushes error info into the online panels.
 * Panels are keyed by DeviceEntry, so reusing a panel depends on that class's equality.
 */
package centrally;

import autoraidclass.DeviceEntry;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JPanel;

//展示所有contrller的面板
public class RootAgentPanel
    extends JPanel implements SetTextCall  {
  RootAgentHandler handler;
  MainFrame mFrame;
  /**
   * Holds the handler's own ctlrList object and stays null until setControllers is called.
   */
  private ConcurrentHashMap ctlrs; //设备的 list
  /**
   * Public because the handler counts it for the ready status text.
   */
  public ConcurrentHashMap ctlrPanels = new ConcurrentHashMap(); //在线的 ctlr
  private ConcurrentHashMap gcCtlrPanels = new ConcurrentHashMap(); //gc 的 ctlr
  BorderLayout borderThis = new BorderLayout();
  FlowLayout flayThis = new FlowLayout();
  GridBagLayout gblayThis = new GridBagLayout();
  GridBagConstraints c = new GridBagConstraints();
  JPanel mainPanel1 = new JPanel();
  JPanel mainPanel2 = new JPanel();
  Dimension mainFrameSize = null;

  /**
   * 
   * @param mFrame MainFrame
   * @param handler RootAgentHandler
   */
  public RootAgentPanel(MainFrame mFrame, RootAgentHandler handler) {
    this.mFrame = mFrame;
    this.handler = handler;
    try {
      initValues();
      jbInit();
      setText();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * ctlrs is the handler's map, so clearing it here also empties the handler's controller list.
   * The super call then detaches mainPanel1 from this panel.
   */
  public void removeAll() {
    ctlrs.clear();
    ctlrPanels.clear();
    gcCtlrPanels.clear();
    super.removeAll();
  }

  private void initValues() {
  }

  private void jbInit() throws Exception {
    // The screen size serves as the starting width; drawCtlrPanels replaces it with whatever size
    // it is given.
    mainFrameSize = Toolkit.getDefaultToolkit().getScreenSize();
    flayThis.setAlignment(FlowLayout.LEFT);
    this.setLayout(borderThis);
    this.add(mainPanel1, BorderLayout.NORTH);
    mainPanel1.setLayout(flayThis);
    flayThis.setAlignment(FlowLayout.LEFT);
    // mainPanel2 sits inside a flow panel at the top of the border layout, so the grid keeps its
    // preferred size at the top left.
    mainPanel1.add(mainPanel2, 0);

    mainPanel2.setLayout(gblayThis);
    mainPanel2.setSize(mainFrameSize);
    mainPanel1.setBackground(MainFrame.mainBackground);
    mainPanel2.setBackground(MainFrame.mainBackground);
    this.setBackground(MainFrame.mainBackground);

  }

  public void setText() {
  }

  /**
   * 
   * @param ctlrs ConcurrentHashMap
   */
  public void setControllers(ConcurrentHashMap ctlrs) {
    this.ctlrs = ctlrs;
    refresh();
  }

  /**
   * Keeps each DevicePanel across refreshes: a device that disappears is moved to gcCtlrPanels and
   * drawn offline, and moved back when it reappears, so its panel is reused rather than rebuilt.
   * The query thread and query() both call it, so it runs on one thread at a time.
   */
  public synchronized void refresh() {
    try {
      Iterator it = this.ctlrs.keySet().iterator();
      DevicePanel dPanel;
      while (it.hasNext()) {
        DeviceEntry device = (DeviceEntry) it.next();
        dPanel = null;
        if (!ctlrPanels.containsKey(device) &&
            !gcCtlrPanels.containsKey(device)) { //init
          // A panel is created only for a nonzero uid whose model name, with spaces turned to
          // underscores, is supported; other devices are skipped and retried on
          // each refresh.
          if (device.uid != 0 && mFrame.MODEL_SUPPORT == mFrame.getModelSupport(
              device.modelName.replaceAll(" ", "_"))) {
            dPanel = new DevicePanel(mFrame, device, handler);
            ctlrPanels.put(device, dPanel);
          }
        }
        else if (!ctlrPanels.containsKey(device) && gcCtlrPanels.containsKey(device)) {
          dPanel = (DevicePanel) gcCtlrPanels.get(device);
          ctlrPanels.put(device, dPanel);
          gcCtlrPanels.remove(device);
        }
      }

      // Second pass: an online panel whose device is no longer in ctlrs moves to gcCtlrPanels and
      // is drawn offline.
      it = ctlrPanels.keySet().iterator();
      while (it.hasNext()) {
        try {
          DeviceEntry device = (DeviceEntry) it.next();
          if (!this.ctlrs.containsKey(device)) {
            dPanel = (DevicePanel) ctlrPanels.get(device);
            gcCtlrPanels.put(device, dPanel);
            ctlrPanels.remove(device);
          }
        }
        catch (ConcurrentModificationException ex) {
        }
      }
      drawCtlrPanels(mainFrameSize);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * 
   * @param frameSize Dimension
   */
  synchronized void drawCtlrPanels(Dimension frameSize) {
    // Stored so that later refresh() calls lay out with the same size.
    mainFrameSize = frameSize;
    int frameWidth = (int) mainFrameSize.getWidth();
    int gridx = 0, gridy = 0;
    //每行放置的 panel 数目
    final int colCount = (frameWidth / 108 <= 1 ? 1 : frameWidth / 108);

    mainPanel2.removeAll();
    Iterator it = ctlrPanels.keySet().iterator();
    while (it.hasNext()) {
      DeviceEntry device = (DeviceEntry) it.next();
      DevicePanel dPanel = (DevicePanel) ctlrPanels.get(device);
        c.gridx = GridBagConstraints.RELATIVE;
        c.gridy = GridBagConstraints.RELATIVE;
        // The panel whose running index hits the last column gets REMAINDER, which ends the row.
        // With 3 columns, the 3rd, 6th and later panels close rows. gridx carries into the offline
        // loop, so offline panels continue the same rows.
        if (gridx % colCount == colCount - 1) {
          c.gridwidth = GridBagConstraints.REMAINDER;
        }
        else {
          c.gridwidth = 1;
        }
        gridx++;
        c.insets = new Insets(2, 0, 8, 10);
        mainPanel2.add(dPanel, c);
    }
    it = gcCtlrPanels.keySet().iterator();
    while (it.hasNext()) {
      DeviceEntry device = (DeviceEntry) it.next();
      DevicePanel dPanel = (DevicePanel) gcCtlrPanels.get(device);
        c.gridx = GridBagConstraints.RELATIVE;
        c.gridy = GridBagConstraints.RELATIVE;
        if (gridx % colCount == colCount - 1) {
          c.gridwidth = GridBagConstraints.REMAINDER;
        }
        else {
          c.gridwidth = 1;
        }
        gridx++;
        c.insets = new Insets(2, 0, 8, 10);
        // Offline panels are marked offline again on every redraw.
        dPanel.setStatus(RootAgentHandler.STATUS_OFFLINE);
        dPanel.setOffline();
        mainPanel2.add(dPanel, c);
    }
    mainPanel2.setSize(mainFrameSize);
  }

  /**
   * 
   * @param device DeviceEntry
   * @param errInfo HashMap
   */
  public void setDevicesStatus(DeviceEntry device, HashMap errInfo) {
    // Matches by ip and uid rather than by equality, and copies inband onto the stored entry.
    // Every non-matching panel gets setDevInfo, once for each device the handler forwards.
    Iterator it = ctlrPanels.keySet().iterator();
    while (it.hasNext()) {
      DeviceEntry myDev = (DeviceEntry) it.next();
      DevicePanel dPanel = (DevicePanel) ctlrPanels.get(myDev);
      if (myDev.ip.equals(device.ip) && myDev.uid == device.uid) {
        myDev.inband = device.inband;
        dPanel.setErrInfo(device, errInfo);
      }
      else {
        dPanel.setDevInfo();
      }
    }
  }

}
