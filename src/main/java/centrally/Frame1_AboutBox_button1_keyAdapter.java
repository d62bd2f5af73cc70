/*
 * Forwards key presses on the About box button to AboutBox.button1_keyPressed.
 */
package centrally;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class Frame1_AboutBox_button1_keyAdapter
    extends KeyAdapter {
  AboutBox adaptee;

  Frame1_AboutBox_button1_keyAdapter(AboutBox adaptee) {
    this.adaptee = adaptee;
  }

  public void keyPressed(KeyEvent e) {
    adaptee.button1_keyPressed(e);
  }
}
