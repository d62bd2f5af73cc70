package tool;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class WaitDialog extends Thread {
    JDialog wait;
    JOptionPane pane;
    SwingWorker worker;
    WaitFlag flag;
    String op[]={"Cancel"};
public WaitDialog(String message,SwingWorker worker,Component parentComp,WaitFlag flag) {
    this.worker=worker;this.flag=flag;
  Icon rolling=new ImageIcon(WaitDialog.class.getResource("rolling.gif"));
  pane=new JOptionPane(message,JOptionPane.INFORMATION_MESSAGE,JOptionPane.OK_CANCEL_OPTION,rolling,op);

  wait=pane.createDialog(parentComp,"Please Wait");
  // Non-modal, so show() in run() returns and the polling loop can run.
  wait.setModal(false);
  
}
/**
 * Starts the dialog on its own thread so the caller returns at once while the worker keeps
 * running.
 */
public static void init(String message,SwingWorker worker,Component parentComp,WaitFlag flag) {
  WaitDialog wd=new WaitDialog(message,worker,parentComp,flag);
  wd.start();
} 
  public void run() {
    wait.show();
    Object res="";
    
    // poll until the user presses Cancel or closes the dialog, or the worker signals completion
    while (res!=null&&!res.toString().equalsIgnoreCase("cancel")&&!flag.close) {
    
      // Holds the pressed option's text, "Cancel", once the user presses it, and null once the
      // dialog is closed; before that it is neither, so polling continues.
      res=pane.getValue();
      
      try {
        Thread.sleep(1000); // let the worker work a second
      } catch (Exception e) {} 
    }
    
    if (!flag.close) { // user cancelled
      
      // Reached only when Cancel or closing ended the loop, not the flag.
      worker.interrupt(); 
        }
    wait.dispose();
  }
  
}
