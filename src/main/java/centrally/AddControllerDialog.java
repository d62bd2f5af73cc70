/*
 * Shows a modal dialog that asks for a controller's IP address or host name and its port, then
 * hands them to RootAgentHandler.addController. The OK handler checks the address, parses the port
 * and calls addController inside a SwingWorker, and reports each failure in its own error box
 * owned by the main frame. Because jbInit shows the modal dialog, the constructor returns only
 * after OK or Cancel has disposed it.
 */
package centrally;

import com.borland.jbcl.layout.VerticalFlowLayout;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import tool.SwingWorker;

public class AddControllerDialog
    extends JDialog {


  MainFrame parent;
  RootAgentHandler handler;

  JPanel panIp = new JPanel();
  VerticalFlowLayout vlayThis = new VerticalFlowLayout();
  JPanel panPort = new JPanel();
  FlowLayout flayIp = new FlowLayout();
  FlowLayout flayPort = new FlowLayout();
  JPanel panButton = new JPanel();
  FlowLayout flayButton = new FlowLayout();
  JLabel labIp = new JLabel();
  JTextField txtIp = new JTextField();
  JLabel labPort = new JLabel();
  JTextField txtPort = new JTextField();
  JButton butCancel = new JButton();
  JButton butOk = new JButton();

  public AddControllerDialog(MainFrame parent,RootAgentHandler handler) {
      // The title comes from the frame's property table, as every visible string in this dialog
      // does.
      super(parent,parent.getProperty("dlgAddCtlrIpTitle"),true);
      this.parent = parent;
      this.handler = handler;
    try {
      jbInit();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private void jbInit() throws Exception {
    this.getContentPane().setLayout(vlayThis);
    panIp.setLayout(flayIp);
    panPort.setLayout(flayPort);
    panButton.setDebugGraphicsOptions(0);
    panButton.setLayout(flayButton);
    flayIp.setAlignment(FlowLayout.LEFT);
    flayPort.setAlignment(FlowLayout.LEFT);
    labIp.setPreferredSize(new Dimension(25, 17));
    labIp.setText(parent.getProperty("dlgAddCtlrIpLabel"));
    labPort.setPreferredSize(new Dimension(25, 17));
    labPort.setText(parent.getProperty("dlgAddCtlrPortLabel"));
    // The port field starts with 58632, so pressing OK with only an address filled in uses that
    // port.
    txtPort.setText("58632");
    butCancel.setText(parent.getProperty("ButCancel"));
    butCancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        butCancel_actionPerformed(e);
      }
    });
    butOk.setText(parent.getProperty("ButOk"));
    butOk.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        butOk_actionPerformed(e);
      }
    });
    txtIp.setPreferredSize(new Dimension(200, 22));
    txtPort.setPreferredSize(new Dimension(200, 22));
    this.getContentPane().add(panIp, null);
    panIp.add(labIp, null);
    panIp.add(txtIp, null);
    this.getContentPane().add(panPort, null);
    panPort.add(labPort, null);
    panPort.add(txtPort, null);
    this.getContentPane().add(panButton, null);
    panButton.add(butOk, null);
    panButton.add(butCancel, null);
    pack();
    // pack() computes the layout first, then the dialog is forced to a fixed 270x175 size, which
    // the centering below relies on.
    this.setSize(new Dimension(270, 175));
    Dimension parentSize = parent.getSize();
    Dimension mySize = this.getSize();
    // Centers the dialog over the parent frame; for a parent at x=100 and 800 wide, x = 100 + (800
    // - 270) / 2 = 365.
    this.setLocation(parent.getX() + ( (parentSize.width - mySize.width) / 2),
                     parent.getY() + ( (parentSize.height - mySize.height) / 2)
                     );

    // show() on a modal dialog blocks here until dispose() is called, so jbInit and the
    // constructor wait for the user.
    this.show();

  }

  /**
   * Validation and the add call run in the worker's construct(); the dialog is disposed right
   * after start(), so every error box uses the main frame as its owner.
   */
  void butOk_actionPerformed(ActionEvent e) {
    SwingWorker worker = new SwingWorker() {
      public Object construct() {
        String ip = txtIp.getText();
        String port = txtPort.getText();
        int pt;
        try {
          // An empty field is rejected before the lookup, and it shows the same IP error as an
          // address that cannot be resolved.
          if (ip.equals(""))
            throw new Exception();
          // Only run for the exception it may throw: getByName accepts a literal address or a host
          // name, and an unresolvable name lands in the catch below.
          InetAddress.getByName(ip);
          pt = 58632;
        }
        catch (Exception ee) {
          ee.printStackTrace();
          JOptionPane.showMessageDialog(parent,
                                        parent.getProperty("dlgAddCtlrErr_ip"),
                                        parent.getProperty("MessageTitleError"),
                                        JOptionPane.ERROR_MESSAGE);
          // The return value is not used, since finished() does nothing; returning early just
          // stops before addController.
          return this;
        }
        try {
          // Text that is not an integer, such as "58a", throws NumberFormatException and shows the
          // port error.
          pt = Integer.parseInt(port);
        }
        catch (Exception ex) {
          ex.printStackTrace();
          JOptionPane.showMessageDialog(parent,
                                        parent.getProperty("dlgAddCtlrErr_port"),
                                        parent.getProperty("MessageTitleError"),
                                        JOptionPane.ERROR_MESSAGE);
          return this;
        }

        try {
          handler.addController(ip, pt);
        }
        catch (Exception ex1) {
          // The failure text has its #IP# placeholder replaced with the address the user typed.
          JOptionPane.showMessageDialog(parent,
                                        parent.getProperty("dlgAddCtlrErr_addFail").
                                        replaceAll("#IP#", ip),
                                        parent.getProperty("MessageTitleError"),
                                        JOptionPane.ERROR_MESSAGE);
        }
        return this;
      }

      public void finished() {

      }
    };
    worker.start();
    AddControllerDialog.this.dispose();

  }

  void butCancel_actionPerformed(ActionEvent e) {
      AddControllerDialog.this.dispose();

  }


}
