/*
 * Edits an EventFilter in a modal dialog. setEventFilter copies the filter's severity, type and
 * column bit masks into three rows of check boxes and its two-element Date array into two text
 * fields, then blocks in setVisible(true) until OK or Cancel hides the dialog. OK parses both
 * times first. If either fails, it shows an error and keeps the dialog open with the filter
 * untouched. Only then does it write all four values back and call applyView. Cancel only hides
 * the dialog, so the filter keeps its old values.
 */
package centrally;

import com.borland.jbcl.layout.VerticalFlowLayout;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Filter options of an event log: the severities, event types, shown columns and time range of
 * an EventFilter. Each check box stands for one bit of the filter; an empty time field is no
 * limit.
 */
public class EventOption extends JDialog {

  MainFrame parent;
  EvtPane evtPane;
  EventFilter filter;
  /**
   * Used both to show and to parse the times, so a time shown here, such as 2026-12-05 03:15:00,
   * parses back to the same instant; text that does not match throws ParseException.
   */
  SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  /**
   * Box i of each array stands for bit 1 << i of its mask; with severity boxes 0 and 2 checked,
   * the mask is 0b101 = 5.
   */
  JCheckBox[] chkSeverity;
  JCheckBox[] chkType;
  JCheckBox[] chkColumn;
  JTextField txtFrom = new JTextField(16);
  JTextField txtTo = new JTextField(16);
  JButton butOk = new JButton();
  JButton butCancel = new JButton();

  /**
   * Modal (the last argument), so setVisible(true) in setEventFilter does not return until OK or
   * Cancel hides the dialog.
   */
  public EventOption(MainFrame parent, EvtPane evtPane) {
    super(parent, parent.getProperty("EvtPaneMnuFilterOpt"), true);
    this.parent = parent;
    this.evtPane = evtPane;
    try {
      jbInit();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void jbInit() throws Exception {
    // Rows stack top to bottom in the order they are added: severity, type, column, time, buttons.
    getContentPane().setLayout(new VerticalFlowLayout());
    chkSeverity = addGroup("EvtOptSeverity", new String[] {
        parent.getProperty("EvtOptSeverityNotification"),
        parent.getProperty("EvtOptSeverityWarning"),
        parent.getProperty("EvtOptSeverityCritical")});
    // Unlike the other groups, these labels are fixed text and are not looked up through
    // getProperty.
    chkType = addGroup("EvtOptType", new String[] {
        "Controller Event", "Drive Event", "Channel Event", "Logical Drive Event", "System Event"});
    chkColumn = addGroup("EvtOptColumn", new String[] {
        parent.getProperty("EvtPaneColumnIndex"), parent.getProperty("EvtPaneColumnSeverity"),
        parent.getProperty("EvtPaneColumnType"), parent.getProperty("EvtPaneColumnTime")});
    JPanel panTime = new JPanel(new FlowLayout(FlowLayout.LEFT));
    panTime.setBorder(BorderFactory.createTitledBorder(parent.getProperty("Time")));
    panTime.add(new JLabel(parent.getProperty("EvtOptTimeFrom")));
    panTime.add(txtFrom);
    panTime.add(new JLabel(parent.getProperty("EvtOptTimeTo")));
    panTime.add(txtTo);
    getContentPane().add(panTime);
    butOk.setText(parent.getProperty("ButOk"));
    butOk.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        butOk_actionPerformed(e);
      }
    });
    butCancel.setText(parent.getProperty("ButCancel"));
    butCancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        setVisible(false);
      }
    });
    JPanel panButton = new JPanel();
    panButton.add(butOk);
    panButton.add(butCancel);
    getContentPane().add(panButton);
    // Runs after every row is added, so the dialog is sized to fit all of them.
    pack();
  }

  /** One titled row of check boxes; box i stands for bit 1 << i. */
  private JCheckBox[] addGroup(String title, String[] labels) {
    JPanel pan = new JPanel(new FlowLayout(FlowLayout.LEFT));
    pan.setBorder(BorderFactory.createTitledBorder(parent.getProperty(title)));
    JCheckBox[] boxes = new JCheckBox[labels.length];
    for (int i = 0; i < labels.length; i++) {
      boxes[i] = new JCheckBox(labels[i]);
      pan.add(boxes[i]);
    }
    getContentPane().add(pan);
    return boxes;
  }

  /**
   * Box i is checked when bit i is set; bits at or above boxes.length are ignored, so with three
   * boxes the mask 0b1010 checks only box 1.
   */
  private static void setBits(JCheckBox[] boxes, int bits) {
    for (int i = 0; i < boxes.length; i++) {
      boxes[i].setSelected((bits & (1 << i)) != 0);
    }
  }

  /**
   * The inverse of setBits over the boxes' range: unchecking box 0 of a shown mask 0b011 gives
   * 0b010.
   */
  private static int getBits(JCheckBox[] boxes) {
    int bits = 0;
    for (int i = 0; i < boxes.length; i++) {
      if (boxes[i].isSelected()) {
        bits |= 1 << i;
      }
    }
    return bits;
  }

  /** Shows the filter's current values and waits for OK or Cancel. */
  public void setEventFilter(EventFilter filter) {
    // Kept so that OK writes back into the same filter object that was shown.
    this.filter = filter;
    setBits(chkSeverity, filter.getSeverityFilter());
    setBits(chkType, filter.getTypeFilter());
    setBits(chkColumn, filter.getColumnFilter());
    Date[] time = filter.getTimeFilter();
    // A null end of the range shows as an empty field, which parseTime turns back into null.
    txtFrom.setText(time[0] == null ? "" : sdf.format(time[0]));
    txtTo.setText(time[1] == null ? "" : sdf.format(time[1]));
    setLocationRelativeTo(evtPane);
    setVisible(true);
  }

  /** An empty field is no limit. */
  private Date parseTime(JTextField field) throws ParseException {
    String text = field.getText().trim();
    // Trimmed first, so a field holding only spaces also counts as no limit.
    return text.length() == 0 ? null : sdf.parse(text);
  }

  void butOk_actionPerformed(ActionEvent e) {
    // Both times are parsed before anything is written, so one bad field leaves all four filter
    // values as they were.
    Date[] time = new Date[2];
    try {
      time[0] = parseTime(txtFrom);
      time[1] = parseTime(txtTo);
    }
    catch (ParseException ex) {
      JOptionPane.showMessageDialog(this, parent.getProperty("EvtOptTimeErr"),
                                    parent.getProperty("MessageTitleError"),
                                    JOptionPane.ERROR_MESSAGE);
      // The dialog stays open so the user can correct the field.
      return;
    }
    filter.setSeverityFilter(getBits(chkSeverity));
    filter.setTypeFilter(getBits(chkType));
    filter.setColumnFilter(getBits(chkColumn));
    filter.setTimeFilter(time);
    // Hiding first lets the blocked setVisible(true) in setEventFilter return; applyView is then
    // called with all four new values in place.
    setVisible(false);
    filter.applyView();
  }
}
