/*
 * Stand-in for the autoraidclass client library's list (not served): hands on to
 * java.util.concurrent.CopyOnWriteArrayList.
 */
package autoraidclass.concurrent;

import java.util.Collection;

public class CopyOnWriteArrayList extends java.util.concurrent.CopyOnWriteArrayList {

  public CopyOnWriteArrayList() {
  }

  public CopyOnWriteArrayList(Collection c) {
    super(c);
  }
}
