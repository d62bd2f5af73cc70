/*
 * Shows a modal login dialog for a single DeviceEntry, asking for a user level and a password, and
 * on Connect launches a separate Java process running newraidmgr.MainApp with the device's fields
 * as command-line arguments. On Windows the command goes straight to Runtime.exec; elsewhere each
 * argument is shell-quoted and the whole line runs through /bin/sh -c in nativeCmd. Each launch
 * starts two StreamGobbler threads that copy the child's stdout and stderr to this process's
 * console, and the worker then waits for the child to exit. The dialog disposes itself as soon as
 * the worker starts.
 */
package centrally;

import autoraidclass.DeviceEntry;

import com.borland.jbcl.layout.VerticalFlowLayout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import tool.SwingWorker;

public
class ConnectDialog extends JDialog
{

    MainFrame parent=null;
    DeviceEntry device=null;
       JPanel panCenter = new JPanel();
       BorderLayout blayThis = new BorderLayout();
       JPanel panButton = new JPanel();
       FlowLayout flayButton = new FlowLayout();
       JButton butConnect = new JButton();
       JButton butCancel = new JButton();
       VerticalFlowLayout vlayCenter = new VerticalFlowLayout();
       JPanel panUsrLv = new JPanel();
       JPanel panPassword = new JPanel();
       JLabel labUsrLv = new JLabel();
       FlowLayout flayUserLv = new FlowLayout();
       FlowLayout flayPassword = new FlowLayout();
    JPasswordField txtPassword = new JPasswordField();
       JLabel labPassword = new JLabel();
       JComboBox cbxUsrLv = new JComboBox();


    /**
     * jbInit ends by showing the modal dialog, so the constructor returns only after Connect or
     * Cancel disposes it; setup errors are only printed.
     */
    public ConnectDialog(MainFrame parent,DeviceEntry device){
        super(parent,true);
        try{
            this.parent=parent;
            this.device=device;
            jbInit();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private
    void jbInit()throws Exception
    {
        getContentPane().setLayout(blayThis);
        panButton.setLayout(flayButton);
        butConnect.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                butConnect_actionPerformed(e);
            }
        });
        butCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                butCancel_actionPerformed(e);
            }
        });
        panCenter.setLayout(vlayCenter);
        panUsrLv.setLayout(flayUserLv);
        flayUserLv.setAlignment(FlowLayout.LEFT);
        panPassword.setLayout(flayPassword);
        flayPassword.setAlignment(FlowLayout.LEFT);
        txtPassword.setPreferredSize(new Dimension(140, 24));
        // Closing with the window button disposes the dialog, the same as Cancel.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        getContentPane().add(panCenter, BorderLayout.CENTER);
        getContentPane().add(panButton, BorderLayout.SOUTH);
        panButton.add(butConnect, null);
        panButton.add(butCancel, null);
        panCenter.add(panUsrLv, null);
        panCenter.add(panPassword, null);
        panUsrLv.add(labUsrLv, null);
        panPassword.add(labPassword, null);
        panPassword.add(txtPassword, null);
        panUsrLv.add(cbxUsrLv, null);
        butConnect.setText(parent.getProperty("devicePanel_butConnect"));
        butCancel.setText(parent.getProperty("devicePanel_butCancel"));
        labUsrLv.setText(parent.getProperty("devicePanel_connectUserName")+": ");
        labUsrLv.setPreferredSize(new Dimension(90, 24));
        labPassword.setPreferredSize(new Dimension(90, 24));
        labPassword.setText(parent.getProperty("devicePanel_connectUserPassword") +
                            ": ");
        cbxUsrLv.removeAllItems();
        // The items are added in a fixed order, so the selected index, 0 for configuration, 1 for
        // maintenance and 2 for information, is what gets passed to MainApp as the user-level
        // argument.
        cbxUsrLv.addItem(parent.getProperty(
            "devicePanel_connectConfiguration"));
        cbxUsrLv.addItem(parent.getProperty("devicePanel_connectMaintenance"));
        cbxUsrLv.addItem(parent.getProperty("devicePanel_connectInformation"));
        // The device's toString() gives the dialog title.
        setTitle(device.toString());
        cbxUsrLv.setPreferredSize(new Dimension(140,24));
        pack();
        Dimension screenSize=Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frameSize=getSize();
        // Clamps the size to the screen so the centering offsets cannot go negative; a 300-wide
        // dialog on a 1024-wide screen lands at x = 362.
        if(frameSize.height>screenSize.height)
            frameSize.height=screenSize.height;
        if(frameSize.width>screenSize.width)
            frameSize.width=screenSize.width;
        setLocation((screenSize.width-frameSize.width)/2,(screenSize.height-frameSize.height)/2);
        show();
    }

     void butConnect_actionPerformed(ActionEvent e)
     {
         // The launch work and the wait for the child process happen inside the worker, not in
         // this handler.
         SwingWorker worker=new SwingWorker(){
                public Object construct(){
                    try{
                        // Picks the launch style from the os.name system property; any name
                        // starting with WIN takes the Windows branch.
                        if(System.getProperty("os.name").toUpperCase().startsWith("WIN")){
                            String jvmdir= "\"j2re1.5/bin/javaw\"";
                            // The console line prints **** where the password goes, so the real
                            // password is not echoed.
                            System.out.println(jvmdir+" -Xmx512m  -classpath \"newRAIDMgr.jar;jh.jar;log4j.jar;jfreechart-1.0.5.jar;jcommon-1.0.9.jar\" newraidmgr.MainApp "+
                                                                device.uid+" "+
                                                                device.ip+" "+
                                                                device.deviceID+" "+
                                                                device.port+" "+
                                                                device.useSSL+" "+
                                                                cbxUsrLv.getSelectedIndex()+" "+
                                                                "****"
                                            );
                        // Arguments are, in order, uid, ip, deviceID, port, useSSL, user-level
                        // index and password, joined by single spaces into one string for exec.
                        Process raidwatch=Runtime.getRuntime().exec(jvmdir+" -Xmx512m  -classpath \"newRAIDMgr111.jar;jh.jar;log4j.jar;jfreechart-1.0.5.jar;jcommon-1.0.9.jar;propFiles.jar\" newraidmgr.MainApp "+                                           
                                                                device.uid+" "+
                                                                device.ip+" "+
                                                                device.deviceID+" "+
                                                                device.port+" "+
                                                                device.useSSL+" "+
                                                                cbxUsrLv.getSelectedIndex()+" "+
                                                                txtPassword.getText()
                                            );
                        // any error message?
                        ConnectDialog.StreamGobbler errorGobbler  =
                            new ConnectDialog.StreamGobbler(raidwatch.getErrorStream(),"ERROR");
            
                        // any output?
                        ConnectDialog.StreamGobbler outputGobbler =
                            new ConnectDialog.StreamGobbler(raidwatch.getInputStream(),"OUTPUT");
            
                        // kick them off
                        errorGobbler.start();
                        // Both pipes are drained on their own threads so the child does not stall
                        // on a full output buffer while waitFor blocks.
                        outputGobbler.start();
                        // Blocks the worker until the child process exits; the exit code is only
                        // printed.
                        int exitVal = raidwatch.waitFor();
                        System.out.println("ExitValue: " + exitVal);
                        raidwatch.destroy();
                        System.err.print("connect U="+device.uid+", IP="+device.ip+", ID="+device.deviceID);
                        }
                        else{
                            // Uses the java binary of the running JVM, and the classpath below is
                            // separated with ':' instead of ';'.
                            String jvmdir= "\""+System.getProperty("java.home")+"/bin/java\"";
                            // Every value except the integer combo index is shell-quoted, because
                            // nativeCmd hands the line to /bin/sh -c, which would otherwise split
                            // or expand spaces and special characters.
                            nativeCmd(jvmdir+" -Xmx512m -classpath \"newRAIDMgr111.jar:jh.jar:log4j.jar:jfreechart-1.0.5.jar:jcommon-1.0.9.jar:propFiles.jar\" newraidmgr.MainApp "+
                                                                shellQuote(String.valueOf(device.uid))+" "+
                                                                shellQuote(device.ip)+" "+
                                                                shellQuote(String.valueOf(device.deviceID))+" "+
                                                                shellQuote(String.valueOf(device.port))+" "+
                                                                shellQuote(String.valueOf(device.useSSL))+" "+
                                                                cbxUsrLv.getSelectedIndex()+" "+
                                                                shellQuote(txtPassword.getText())
                                            );
                        }

                    }catch(Exception ex){
                        // Any launch failure, including one thrown out of nativeCmd, ends up here
                        // and is only printed.
                        ex.printStackTrace();
                        this.interrupt();
                    }
                    return this;
                }
                public void finished(){

                }
            };

                    worker.start();
                    // Runs right after start(), so the dialog closes without waiting for the
                    // launch or the child process.
                    ConnectDialog.this.dispose();
            }

     /**
      * Wraps a value in single quotes so /bin/sh passes it as one literal argument.
      */
     private static String shellQuote(String s) {
         // A null value is returned unchanged instead of being quoted.
         if (s == null)
             return s;
         // Each embedded quote closes the quoted run, adds an escaped quote and reopens it:
         // O'Brien becomes 'O'\''Brien'.
         return "'" + s.replace("'", "'\\''") + "'";
     }

        /**
     * 读取依附的子进程的输出
     */

    class StreamGobbler extends Thread
    {
        /**
         * The child stream to drain, and the label put in front of each line it prints.
         */
        InputStream is;
        String type;

        StreamGobbler(InputStream is, String type)
        {
            this.is = is;
            this.type = type;
        }

        public void run()
        {
            try
            {
                // Uses the platform default charset to decode the child's output.
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                String line=null;
                // Runs until the stream reaches end of file, which happens when the child closes
                // it; each line is printed as, for example, ERROR>text.
                while ( (line = br.readLine()) != null)
                    System.out.println(type + ">" + line);
               }
             catch (IOException ioe)
                 {
                    ioe.printStackTrace();
                }
            }

        }


     void butCancel_actionPerformed(ActionEvent e) {
        ConnectDialog.this.dispose();
     }


     /**
      * Starts cmd and waits for it, draining its output the same way as the Windows branch of
      * butConnect; only the listed checked and runtime exceptions are handled here, and any other
      * exception goes back to the caller.
      */
     void nativeCmd(String cmd) {

         String[] shellCmd = new String[] {
                 "/bin/sh","-c", cmd};

         String outputString = null;
         try {
             Process p = null;
             if (System.getProperty("os.name").toUpperCase().startsWith("WIN"))
                 p = Runtime.getRuntime().exec(cmd);
             else {
                 // Goes through /bin/sh -c so the quoting built by shellQuote is interpreted.
                 p = Runtime.getRuntime().exec(shellCmd);
             }

            // any error message?
            ConnectDialog.StreamGobbler errorGobbler  =
               new ConnectDialog.StreamGobbler(p.getErrorStream(),"ERROR");

            // any output?
            ConnectDialog.StreamGobbler outputGobbler =
               new ConnectDialog.StreamGobbler(p.getInputStream(),"OUTPUT");

            // kick them off
            errorGobbler.start();
            outputGobbler.start();
            int exitVal = p.waitFor();
            System.out.println("ExitValue: " + exitVal);
            p.destroy();
            // The process is waited for, destroyed and released before the method returns.
            p = null;
         } catch (IOException e) {
             System.err.println("IOException found");

         } catch (SecurityException e) {
             System.err.println("securityException");
         } catch (InterruptedException e) {
             System.err.println("InterruptedException (" + outputString + ")");
         } catch (NumberFormatException e) {
             System.err.println("NumberFormatException e");

         }

     }

}
