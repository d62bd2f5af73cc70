/*
 * Checks the rules behind controller polling and the event view, using a frame from Fixture.start.
 * It covers how DevicePanel.setErrInfo turns a code map into a status and a new-event count, and
 * how RootAgentHandler.setControllers merges a fresh controller list into the known one. It also
 * covers how EvtPane filters, sorts and writes out events. Each test builds its objects directly
 * and calls the methods itself. The helpers device, codes and event make the inputs, and pane
 * loads one shared set of four events.
 */
package centrally;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import autoraidclass.DeviceEntry;
import autoraidclass.IPEntry;
import autoraidclass.event.Event;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on: controller status, controller merging, event filter, sort and text. */
public class RulesTest {
  MainFrame frame;
  /**
   * Parses in the local time zone, so event times and time-filter bounds made with it line up on
   * any machine.
   */
  SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  @Before
  public void start() throws Exception {
    frame = Fixture.start();
  }

  static DeviceEntry device(int uid, boolean inband) {
    DeviceEntry d = new DeviceEntry();
    d.uid = uid;
    d.ip = "127.0.2." + uid;
    d.inband = inband;
    d.modelName = "RAID Model A";
    return d;
  }

  /**
   * Takes alternating code and value arguments, so codes(212, 110, 213, 100) maps 212 to 110 and
   * 213 to 100; an odd count throws on the missing value.
   */
  static HashMap codes(int... pairs) {
    HashMap map = new HashMap();
    for (int i = 0; i < pairs.length; i += 2) {
      map.put(pairs[i], pairs[i + 1]);
    }
    return map;
  }

  @Test
  public void errInfoGivesGoodOrErrorAndCountsNewEventsFromTheIndexes() {
    DevicePanel p = new DevicePanel(frame, device(1, false), Fixture.handler());
    p.setErrInfo(p.device, codes());
    assertEquals(RootAgentHandler.STATUS_READY, p.status);
    p.setErrInfo(p.device, codes(202, 1));
    assertEquals(RootAgentHandler.STATUS_DEVICE_ERROR, p.status);
    // With nothing seen yet, the count is the current index minus the first: 110 - 100 gives 10,
    // and any new event keeps the status at error.
    p.setErrInfo(p.device, codes(212, 110, 213, 100));
    assertEquals(10, p.newEvtCnt);
    assertEquals(RootAgentHandler.STATUS_DEVICE_ERROR, p.status);
    // as View Events leaves it: seen up to the current index
    p.curEvtIdx = 110;
    p.newEvtCnt = 0;
    p.setErrInfo(p.device, codes(212, 110, 213, 100));
    assertEquals(0, p.newEvtCnt);
    assertEquals(RootAgentHandler.STATUS_READY, p.status);
    // Two indexes past the seen one, 112 - 110, count as 2 new events and bring the error status
    // back.
    p.setErrInfo(p.device, codes(212, 112, 213, 100));
    assertEquals(2, p.newEvtCnt);
    assertEquals(RootAgentHandler.STATUS_DEVICE_ERROR, p.status);
  }

  @Test
  public void inbandCountsFromTheFirstIndexAndAnEmptiedLogResets() {
    DevicePanel p = new DevicePanel(frame, device(2, true), Fixture.handler());
    // An inband controller counts from its first index as well: 8 - 0 gives 8.
    p.setErrInfo(p.device, codes(212, 8, 213, 0));
    assertEquals(8, p.newEvtCnt);
    assertEquals(RootAgentHandler.STATUS_DEVICE_ERROR, p.status);
    p.gotEvtIdx = 7;
    // A current index of 0 means an emptied log, which clears the count and sets gotEvtIdx back to
    // -1.
    p.setErrInfo(p.device, codes(212, 0, 213, 0));
    assertEquals(0, p.newEvtCnt);
    assertEquals(-1, p.gotEvtIdx);
    assertEquals(RootAgentHandler.STATUS_READY, p.status);
    // 209 may come without 212: the count stays and the status goes back to good
    p.setErrInfo(p.device, codes(209, 1));
    assertEquals(0, p.newEvtCnt);
    assertEquals(RootAgentHandler.STATUS_READY, p.status);
  }

  @Test
  public void setControllersKeepsKnownEntriesAddsNewOnesAndDropsTheRest() {
    RootAgentHandler h = new RootAgentHandler(frame, new IPEntry("127.0.0.9"));
    DeviceEntry a = device(1, false);
    DeviceEntry b = device(2, false);
    h.setControllers(new CopyOnWriteArrayList(Arrays.asList(a, b)));
    DeviceEntry c = device(3, false);
    // This device(2) is a new object equal to b by IP and UID, so the map must keep b itself,
    // which the loop below checks by identity.
    h.setControllers(new CopyOnWriteArrayList(Arrays.asList(device(2, false), c)));
    assertEquals(2, h.ctlrList.size());
    for (Object key : h.ctlrList.keySet()) {
      assertTrue(key == b || key == c);
    }
    // The newly added entry c is mapped to 1.
    assertEquals(1, h.ctlrList.get(c));
    h.setControllers(new CopyOnWriteArrayList());
    assertTrue(h.ctlrList.isEmpty());
  }

  Event event(long index, int severity, int type, String time, String text) throws Exception {
    Event e = new Event();
    e.index = index;
    e.severity = severity;
    e.type = type;
    e.time = sdf.parse(time).getTime();
    e.description = text;
    return e;
  }

  EvtPane pane() throws Exception {
    EvtPane pane = new EvtPane(frame);
    pane.setDevice(device(7, false));
    // Index 2 has a negative severity and empty text, and index 4 has severity 9, which no filter
    // bit matches.
    pane.notify(Arrays.asList(event(1, 1, 1, "2026-01-01 00:00:01", "b"),
        event(2, -2, 17, "2026-01-01 00:00:02", ""),
        event(3, 3, 18, "2026-01-01 00:00:03", "a"),
        event(4, 9, 1, "2026-01-01 00:00:04", "unknown severity")));
    return pane;
  }

  @Test
  public void filterShowsChosenSeveritiesOfEitherSignTypesAndTimeRange() throws Exception {
    EvtPane pane = pane();
    // The default view drops index 4.
    pane.applyView();
    assertEquals(Arrays.asList(1L, 2L, 3L), Fixture.indexColumn(pane));
    pane.setSeverityFilter(EventFilter.SEVERITY_WARNNING | EventFilter.SEVERITY_CRITICAL);
    pane.applyView();
    // Severity -2 passes the warning bit just as 2 would.
    assertEquals(Arrays.asList(2L, 3L), Fixture.indexColumn(pane));
    pane.setSeverityFilter(7);
    pane.setTypeFilter(EventFilter.EVENT_TYPE_CONTROLLER);
    pane.applyView();
    assertEquals(Arrays.asList(1L), Fixture.indexColumn(pane));
    pane.setTypeFilter(31);
    Date second = sdf.parse("2026-01-01 00:00:02");
    // Equal bounds keep only the event at that second, so both bounds are inclusive.
    pane.setTimeFilter(new Date[] {second, second});
    pane.applyView();
    assertEquals(Arrays.asList(2L), Fixture.indexColumn(pane));
    // A null start leaves the range open below.
    pane.setTimeFilter(new Date[] {null, second});
    pane.applyView();
    assertEquals(Arrays.asList(1L, 2L), Fixture.indexColumn(pane));
  }

  @Test
  public void sortComparesTextAndReversesOnTheSecondCall() throws Exception {
    EvtPane pane = pane();
    // Column 4 is the description, and with no applyView yet all four rows are sorted: the empty
    // text comes first, then "a", "b" and "unknown severity".
    pane.evtTableModel.sortByColumn(4);
    assertEquals(Arrays.asList(2L, 3L, 1L, 4L), Fixture.indexColumn(pane));
    pane.evtTableModel.sortByColumn(4);
    assertEquals(Arrays.asList(4L, 1L, 3L, 2L), Fixture.indexColumn(pane));
  }

  @Test
  public void savedTextNamesEachSeverityAndTheMissingControllerName() throws Exception {
    EvtPane pane = pane();
    String text = new String(pane.evtTableModel.outputAsByteArray());
    // device leaves ctlrName empty, which the header writes as N/A.
    assertTrue(text, text.contains("UID: \t7\r\nController Name:N/A\r\n\r\n"));
    // Warning carries an extra tab, severity -2 is still named Warning, and empty text ends the
    // line right after the time.
    assertTrue(text, text.contains("\r\n1\tInformation\t2026-01-01 00:00:01\tb\r\n"
        + "2\tWarning\t\t2026-01-01 00:00:02\t\r\n3\tCritical\t2026-01-01 00:00:03\ta\r\n"));
  }
}
