/*
 * Stand-in for the autoraidclass client library (not served): one event of a controller's log.
 * A positive severity (1 info, 2 warning, 3 critical) marks it unread.
 */
package autoraidclass.event;

import java.util.Vector;

public class Event {
  public long index;
  public int severity;
  public int type;
  public long time;
  public String description;

  public boolean isValid() {
    return index >= 0 && severity != 0;
  }

  public Vector toTableVector2() {
    Vector row = new Vector();
    row.add(new Long(index));
    row.add(new Integer(severity));
    row.add(new Integer(type));
    row.add(new Long(time));
    row.add(description);
    return row;
  }
}
