/*
 * Builds the About dialog from the main frame's texts: the title and button label come from
 * getProperty, and the product name and about text come from getSets. Every text is looked up
 * through parent, so parent must be stored before jbInit runs. The dialog closes with dispose()
 * when button1 is clicked or gets Enter.
 */
package centrally;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Help | About: the product name and the about text of default.sets; button1 closes it, by a
 * click or by Enter.
 */
public class AboutBox extends JDialog implements ActionListener {

  MainFrame parent;
  JLabel labProduct = new JLabel();
  JTextArea txtAbout = new JTextArea();
  JPanel panButton = new JPanel();
  JButton button1 = new JButton();

  public AboutBox(MainFrame parent) {
    super(parent);
    // Set before jbInit, because every text in jbInit is read through parent.
    this.parent = parent;
    try {
      jbInit();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void jbInit() throws Exception {
    setTitle(parent.getProperty("menuAbout"));
    labProduct.setText(parent.getSets("productName"));
    labProduct.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
    txtAbout.setText(parent.getSets("aboutText"));
    // Read-only, transparent and unfocusable, so the text area looks like a label and focus cannot
    // move off button1, where the key listener is added.
    txtAbout.setEditable(false);
    txtAbout.setOpaque(false);
    txtAbout.setFocusable(false);
    txtAbout.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    button1.setText(parent.getProperty("ButOk"));
    button1.addActionListener(this);
    button1.addKeyListener(new Frame1_AboutBox_button1_keyAdapter(this));
    panButton.setLayout(new FlowLayout());
    panButton.add(button1, null);
    getContentPane().add(labProduct, BorderLayout.NORTH);
    getContentPane().add(txtAbout, BorderLayout.CENTER);
    getContentPane().add(panButton, BorderLayout.SOUTH);
    setResizable(false);
  }

  public void actionPerformed(ActionEvent e) {
    // The source check keeps dispose() tied to button1 alone.
    if (e.getSource() == button1) {
      dispose();
    }
  }

  /**
   * Only Enter closes the dialog; other keys pressed on button1 do nothing.
   */
  void button1_keyPressed(KeyEvent e) {
    if (e.getKeyCode() == KeyEvent.VK_ENTER) {
      dispose();
    }
  }
}
