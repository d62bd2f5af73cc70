/*
 * Forwards every action event it receives, unchanged, to the MainFrame's
 * jMenuHelpAbout_actionPerformed, so that handler does the work.
 */
package centrally;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class Frame1_jMenuHelpAbout_ActionAdapter
    implements ActionListener {
  MainFrame adaptee;

  Frame1_jMenuHelpAbout_ActionAdapter(MainFrame adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.jMenuHelpAbout_actionPerformed(e);
  }
}
