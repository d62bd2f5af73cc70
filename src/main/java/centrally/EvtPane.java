/*
 * Shows a device's event log in a modal dialog. Event objects arrive through notify and become
 * five-column row vectors in evtList: index, severity, type, time in milliseconds and description.
 * The inner EvtTableModel displays those rows. applyView narrows the rows by the severity, type
 * and time filters and hides columns by the column mask, while header clicks sort through an index
 * array the model keeps over its stored rows. A positive severity marks an unread event;
 * readedEvent, reached from the mouse-press handlers, negates it, which swaps a blinking icon for
 * a static one. setText must run after jbInit, because it sizes columns that exist only once their
 * names are set on the model.
 */
package centrally;

import autoraidclass.DeviceEntry;
import autoraidclass.event.Event;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.ImageObserver;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Implements EventFilter through the getter and setter pairs below, whose masks applyView reads;
 * the EventOption dialog is handed this object when the filter menu item is chosen.
 */
public class EvtPane
extends JDialog implements EventFilter, SetTextCall {

	JTable evtTable;
	/**
	 * Its viewport holds evtTable and is revalidated after data changes, so the scroll range
	 * follows the row count.
	 */
	JScrollPane panCenter = new JScrollPane();
	public EvtTableModel evtTableModel;
	MainFrame parent;

	/**
	 * Supplies the header lines written by outputAsByteArray, which reads its fields directly, so
	 * setDevice must be called before a log is saved.
	 */
	DeviceEntry device;

//current filter settings (bit masks) and time range
	private int severityFilter;
	private int typeFilter;
	private int columnFilter;
	/**
	 * Holds two elements, start then end; a null element leaves that side of the range open, and
	 * defaultFilter makes both null.
	 */
	private Date[] timeFilter;

	/**
	 * Widths in pixels; applyView gives a visible column one of the first four widths and a hidden
	 * column 0.
	 */
	final int COLUMN_WIDTH_INDEX = 50;
	final int COLUMN_WIDTH_SEVERITY = 70;
	final int COLUMN_WIDTH_TYPE = 70;
	final int COLUMN_WIDTH_TIME = 140;
	final int COLUMN_WIDTH_DESCRIPTION = 600;

	final int severityLv = 1;

	Vector column = new Vector();
	/**
	 * Each element is a row Vector laid out as isShowEvent and outputAsByteArray read it: index,
	 * severity, type code, Long time, description. clearViewLog also uses the list as its lock.
	 */
	Vector evtList = new Vector();

	EvtPane_evtTable_mouseAdapter ada;

	public EvtPane(MainFrame parent) {
		super(parent, "Event Logs", true);
		this.parent = parent;
		try {
			jbInit();
			setText();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Rebuilds the five column titles from the parent's properties, then reapplies widths and
	 * renderers, since replacing the identifiers recreates the table columns.
	 */
	public void setText() {
		column.clear();
		column.add(parent.getProperty("EvtPaneColumnIndex"));
		column.add(parent.getProperty("EvtPaneColumnSeverity"));
		column.add(parent.getProperty("EvtPaneColumnType"));
		column.add(parent.getProperty("EvtPaneColumnTime"));
		column.add(parent.getProperty("EvtPaneColumnDescript"));

		// Setting the identifiers creates the table columns, so the getColumn calls below depend
		// on this line.
		evtTableModel.setColumnIdentifiers(column);

		TableColumn tc = evtTable.getColumnModel().getColumn(0);
		tc.setPreferredWidth(COLUMN_WIDTH_INDEX);
		tc.setMinWidth(COLUMN_WIDTH_INDEX);

		tc = evtTable.getColumnModel().getColumn(1);
		tc.setPreferredWidth(COLUMN_WIDTH_SEVERITY);
		tc.setMinWidth(COLUMN_WIDTH_SEVERITY);
		// Columns 1 to 4 each get their own renderer instance, so an icon or alignment set in one
		// column's cells never carries into another; column 0 keeps the table's default renderer.
		tc.setCellRenderer(new EvtTableCellRender());

		tc = evtTable.getColumnModel().getColumn(2);
		tc.setPreferredWidth(COLUMN_WIDTH_TYPE);
		tc.setMinWidth(COLUMN_WIDTH_TYPE);
		tc.setCellRenderer(new EvtTableCellRender());

		tc = evtTable.getColumnModel().getColumn(3);
		tc.setPreferredWidth(COLUMN_WIDTH_TIME);
		tc.setMinWidth(COLUMN_WIDTH_TIME);
		tc.setCellRenderer(new EvtTableCellRender());

		tc = evtTable.getColumnModel().getColumn(4);
		tc.setCellRenderer(new EvtTableCellRender());
		// The description column gets only a minimum width, and applyView never hides it.
		tc.setMinWidth(COLUMN_WIDTH_DESCRIPTION);

		panCenter.revalidate();
		repaint();
	}

	public int getSeverityFilter(){
		return severityFilter;
	}

	public int getTypeFilter(){
		return typeFilter;
	}

	public int getColumnFilter(){
		return columnFilter;
	}

	/**
	 * Returns the stored array itself, so a caller that changes an element changes the active time
	 * range.
	 */
	public Date[] getTimeFilter(){
		return timeFilter;
	}

	public void setSeverityFilter(int s){
		severityFilter = s;
	}

	public void setTypeFilter(int s){
		typeFilter = s;
	}
	
	public void setColumnFilter(int s){
		columnFilter = s;
	}

	public void setTimeFilter(Date[] time){
		timeFilter = time;
	}

	public void setDevice(DeviceEntry device) {
		this.device = device;
	}

	/**
	 * Drops rows whose first-column index is below the given one, scanning from the front and
	 * stopping at the first row that is not. This assumes evtList is ordered by index. An index of
	 * 0 empties the list instead.
	 */
	public void clearViewLog(long index) {
		if (index == 0)
			evtList.clear();
		synchronized (evtList) {
			Iterator i = evtList.iterator();
			while (i.hasNext()) {
				Vector evt = (Vector) i.next();
				// Example: rows indexed 5, 6 and 7 with index 7 remove 5 and 6, then stop at 7,
				// leaving one row.
				if (Long.parseLong(evt.get(0).toString()) >= index)
					break;
				i.remove();
			}
		}
		// The model shares evtList rather than copying it, so the trimmed list is what the table
		// shows, with the sort map reset.
		evtTableModel.setDataVector(evtList);
		evtTableModel.fireTableDataChanged();
	}

	//appends the new events and scrolls to the last row
	public void notify(List newEvt) {
		Iterator i = newEvt.iterator();
		while (i.hasNext()) {
			Event evt = (Event) i.next();
			// Each Event is converted into the row Vector layout the rest of the class reads.
			evtList.add(evt.toTableVector2());
		}
		// Replacing the model data with the whole evtList drops any applyView filtering and any
		// sort order, since setDataVector resets the index map.
		evtTableModel.setDataVector(evtList);
		evtTableModel.fireTableDataChanged();
		panCenter.revalidate();
		repaint();
		// Scrolls to the last model row so the newest events are in view.
		Rectangle rect = evtTable.getCellRect(evtTableModel.getRowCount() - 1, 0, true);
		panCenter.getViewport().scrollRectToVisible(rect);
		panCenter.revalidate();
		repaint();
	}

	BorderLayout blayThis = new BorderLayout();
	EventOption evtOp = null;

	void jbInit() throws Exception {

		// Created once here and reused each time the filter menu item is chosen.
		evtOp = new EventOption(parent, this);

		this.setVisible(false);

		this.getContentPane().setLayout(blayThis);

		// These titles are cleared and re-added by setText, which is what puts them on the model.
		column.add(parent.getProperty("EvtPaneColumnIndex"));
		column.add(parent.getProperty("EvtPaneColumnSeverity"));
		column.add(parent.getProperty("EvtPaneColumnType"));
		column.add(parent.getProperty("EvtPaneColumnTime"));
		column.add(parent.getProperty("EvtPaneColumnDescript"));

		ada = new EvtPane_evtTable_mouseAdapter(this);

		evtTableModel = new EvtTableModel();
		evtTable = new JTable(evtTableModel);
		evtTable.setRowHeight(25);
		// Removing before adding keeps the adapter registered at most once.
		evtTable.removeMouseListener(ada);
		evtTable.addMouseListener(ada);

		evtTable.getTableHeader().addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// A right click on the header opens the same popup as the table body.
				if (e.isPopupTrigger() || e.getButton() == MouseEvent.BUTTON3) {
					maybeShowPopup(e);
				}
				else if (e.getButton() == MouseEvent.BUTTON1) {
					TableColumnModel columnModel = evtTable.getColumnModel();
					// Maps the click's x position to a view column, then to a model column. A
					// click past the last column yields -1, which the check below ignores.
					int viewColumn = columnModel.getColumnIndexAtX(e.getX());
					int column = evtTable.convertColumnIndexToModel(viewColumn);
					if (e.getClickCount() == 1 && column != -1) {
						((EvtTableModel) evtTable.getModel()).sortByColumn(column);
					}
				}
			}

		});
		// Reordering is disabled because renderers, widths and applyView all address columns by
		// fixed position.
		evtTable.getTableHeader().setReorderingAllowed(false);
		evtTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		JViewport viewport = panCenter.getViewport();
		viewport.setBackground(MainFrame.mainBackground);

		addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseClicked(MouseEvent e) {}

			public void mousePressed(MouseEvent e) {
				this_mousePressed(e);
			}

			public void mouseReleased(MouseEvent e) {
				this_mouseReleased(e);
			}

		});

		// Filters and column mask must be set before any rows are shown, since isShowEvent and
		// applyView read them.
		this.defaultFilter();
		this.defaultColumn();

		this.getContentPane().add(panCenter, BorderLayout.CENTER);
		panCenter.getViewport().add(this.evtTable);
		this.setLocation(parent.getX(), parent.getY());
		this.setSize(1020, 720);
		panCenter.revalidate();
		// With no rows this asks for row -1; it is repeated in notify once data exists.
		Rectangle rect = evtTable.getCellRect(evtTable.getRowCount() - 1, 0, true);
		panCenter.getViewport().scrollRectToVisible(rect);
//set colors for the table from the main frame settings
		evtTable.setSelectionBackground(MainFrame.selectedBackground);
		evtTable.setSelectionForeground(MainFrame.selectedForeground);

		evtTable.setBackground(MainFrame.tableRowBackground);
		evtTable.setForeground(MainFrame.tableRowForeground);

		evtTable.getTableHeader().setBackground(MainFrame.tableHeaderBackground);
		evtTable.getTableHeader().setForeground(MainFrame.tableHeaderForeground);
		// Runs on the empty model here, so the loop does nothing; it mainly fires a data change.
		this.readedEvent();
		repaint();
	}

	/**
	 * Shows or hides the first four columns by the column mask. It then rebuilds the model from
	 * evtList with only the rows isShowEvent accepts and reapplies the saved sort.
	 */
	public void applyView() {
		TableColumn tc = this.evtTable.getColumnModel().getColumn(0);
		int width = 0;
		// Any nonzero result of ANDing the mask with the column's flag keeps the column visible;
		// otherwise min, max, preferred and current width all become 0 so the user cannot drag it
		// open.
		if ((this.columnFilter & COLUMN_INDEX) > 0)
			width = COLUMN_WIDTH_INDEX;
		tc.setMinWidth(width);
		tc.setMaxWidth(width);
		tc.setPreferredWidth(width);
		tc.setWidth(width);

		tc = this.evtTable.getColumnModel().getColumn(1);
		width = 0;
		if ((this.columnFilter & COLUMN_SEVERITY) > 0)
			width = COLUMN_WIDTH_SEVERITY;
		tc.setMinWidth(width);
		tc.setMaxWidth(width);
		tc.setPreferredWidth(width);
		tc.setWidth(width);

		tc = this.evtTable.getColumnModel().getColumn(2);
		width = 0;
		if ((this.columnFilter & COLUMN_TYPE) > 0)
			width = COLUMN_WIDTH_TYPE;
		tc.setMinWidth(width);
		tc.setMaxWidth(width);
		tc.setPreferredWidth(width);
		tc.setWidth(width);

		tc = this.evtTable.getColumnModel().getColumn(3);
		width = 0;
		if ((this.columnFilter & COLUMN_TIME) > 0)
			width = COLUMN_WIDTH_TIME;
		tc.setMinWidth(width);
		tc.setMaxWidth(width);
		tc.setPreferredWidth(width);
		tc.setWidth(width);

//filtering by severity, type and time.
		Vector newData = new Vector();
		for (int i = 0 ; i < this.evtList.size() ; i++) {
			if (this.isShowEvent((Vector)this.evtList.elementAt(i))) {
				// newData holds the same row Vector objects as evtList, so readedEvent's changes
				// to shown rows reach evtList as well.
				newData.add(this.evtList.elementAt(i));
			}
		}
		((EvtTableModel)this.evtTable.getModel()).setDataVector(newData);
//sorting
		if (sortingFilter.size() > 0)
			((EvtTableModel)this.evtTable.getModel()).sort();
		((EvtTableModel)this.evtTable.getModel()).fireTableDataChanged();
		this.panCenter.revalidate();
		this.repaint();
	}

	/**
	 * Resets filters to show every event and clears the saved sort, so applyView leaves rows in
	 * stored order until a header is clicked.
	 */
	public void defaultFilter() {
		//all severities and all event types enabled
		severityFilter = 7;
		typeFilter = 31;
		sortingFilter.clear();
		sortingDescendFilter.clear();
		// Both bounds start null, meaning no time restriction.
		timeFilter = new Date[2];
	}

	public void defaultColumn() {
		//index, severity, type and time columns shown
		columnFilter = 15;
	}

	/**
	 * Maps the row's severity and type codes to filter flags and tests each against its mask. Read
	 * (negative) and unread (positive) severities of the same magnitude share one flag; for
	 * example, -2 and 2 both test the warning flag.
	 */
	private boolean isShowEvent(Vector evt) {
		int chk = 0;
		switch((Integer)evt.get(1)) {
		case -3: chk = SEVERITY_CRITICAL; break;
		case -2: chk = SEVERITY_WARNNING; break;
		case -1: chk = SEVERITY_INFORMATION; break;
		case 1: chk = SEVERITY_INFORMATION; break;
		case 2: chk = SEVERITY_WARNNING; break;
		case 3: chk = SEVERITY_CRITICAL; break;
		}
		if ((chk & severityFilter) == 0)
			return false;
		switch((Integer)evt.get(2)) {
		case 1: chk = EVENT_TYPE_CONTROLLER; break;
		case 17: chk = EVENT_TYPE_DRIVE; break;
		case 18: chk = EVENT_TYPE_HOST; break;
		case 33: chk = EVENT_TYPE_LD; break;
		case 63: chk = EVENT_TYPE_GENERALIZED; break;
		}
		if ((chk & typeFilter) == 0)
			return false;
		// Both time bounds are inclusive. If reading the time throws, the exception is swallowed
		// and the event is shown.
		try {
			if (timeFilter[0] != null &&
				(Long)evt.get(3) < timeFilter[0].getTime())
				return false;
			if (timeFilter[1] != null &&
				(Long)evt.get(3) > timeFilter[1].getTime())
				return false;
		}
		catch(Exception e) {
		}
		return true;
	}

	/**
	 * Created lazily by the first render call and shared by every renderer instance.
	 */
	CellImageObserver cellImg = null;
	class EvtTableCellRender extends DefaultTableCellRenderer {

		public Component getTableCellRendererComponent(JTable table,
													   Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table,
				value, isSelected, hasFocus, row, column);
			ImageIcon iconSeverity = null;
			if (cellImg == null)
				cellImg = new CellImageObserver(null, 0, 0);

			// The shared observer is pointed at the cell being rendered, so a later frame of a
			// blinking icon repaints that cell.
			cellImg.table = table;
			cellImg.col = column;
			cellImg.row = row;

			try {
				switch (column) {
				case 1:
					this.setHorizontalAlignment(SwingConstants.CENTER);
					// Negative codes are read events and get static icons; positive codes are
					// unread and get blinking icons.
					switch (Integer.parseInt(value.toString())) {
					case -3: this.setIcon(parent.getImageIcon("eventErrorIcon"));
						this.setToolTipText(parent.getProperty("EvtOptSeverityCritical"));
						break;
					case -2: this.setIcon(parent.getImageIcon("eventWarningIcon"));
						this.setToolTipText(parent.getProperty("EvtOptSeverityWarning"));
						break;
					case -1: this.setIcon(parent.getImageIcon("eventInfoIcon"));
						this.setToolTipText(parent.getProperty("EvtOptSeverityNotification"));
						break;

					// Attaching the observer lets the animated icon trigger repaints of its cell
					// as frames arrive.
					case 1: iconSeverity = parent.getImageIcon("eventInfoBlinkIcon");
						iconSeverity.setImageObserver(cellImg);
						this.setIcon(iconSeverity);
						this.setToolTipText(parent.getProperty("EvtOptSeverityNotification"));
						break;
					case 2: iconSeverity = parent.getImageIcon("eventWarningBlinkIcon");
						iconSeverity.setImageObserver(cellImg);
						this.setIcon(iconSeverity);
						this.setToolTipText(parent.getProperty("EvtOptSeverityWarning"));
						break;
					case 3: iconSeverity = parent.getImageIcon("eventErrorBlinkIcon");
						iconSeverity.setImageObserver(cellImg);
						this.setIcon(iconSeverity);
						this.setToolTipText(parent.getProperty("EvtOptSeverityCritical"));
						break;
					}
					// Text is cleared so the cell shows only the icon; the meaning moves to the
					// tooltip.
					this.setText("");
					break;
				case 2:
					this.setHorizontalAlignment(SwingConstants.CENTER);
					// An unlisted type code falls to the general icon rather than leaving the
					// previous cell's icon in place.
					switch (Integer.parseInt(value.toString())) {
					case 1:
						this.setIcon(parent.getImageIcon("arrayInfoOverIcon"));
						this.setToolTipText("Controller Event");
						break;
					case 17:
						this.setIcon(parent.getImageIcon("maintainPhyDriveIcon"));
						this.setToolTipText("Drive Event");
						break;
					case 18:
						this.setIcon(parent.getImageIcon("configHostChannelIcon"));
						this.setToolTipText("Channel Event");
						break;
					case 33:
						this.setIcon(parent.getImageIcon("maintainLogicalDriveIcon"));
						this.setToolTipText("Logical Drive Event");
						break;
					case 63:
						this.setIcon(parent.getImageIcon("arraySystemInfoIcon"));
						this.setToolTipText("System Event");
						break;
					default:
						this.setIcon(parent.getImageIcon("arraySystemInfoIcon"));
						this.setToolTipText("General Event");
						break;
					}
					this.setText("");
					break;
				case 3:
					// Column 3 holds epoch milliseconds as a Long and is formatted for display.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					this.setText(sdf.format(new Date((Long) value)));
					break;
				default:
					this.setToolTipText(value.toString());
					this.setText(value.toString());
				}
			}
			catch (Exception ex) {
			}
			return this;
		}

	}

	/**
	 * Builds a two-item menu each time: one hands this dialog to EventOption, the other saves the
	 * log to a text file.
	 */
	private void maybeShowPopup(MouseEvent e) {
		if (e.isPopupTrigger() || e.getButton() == MouseEvent.BUTTON3) {
			JPopupMenu popup = new JPopupMenu();
			JMenuItem output = new JMenuItem(parent.getProperty("EvtPaneMnuFilterOpt"));
			output.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					evtOp.setEventFilter(EvtPane.this);
				}

			});
			popup.add(output);

			output = new JMenuItem(parent.getProperty("EvtPaneMnuEvtToFile"));
			output.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					JFileChooser fc = new JFileChooser(".");
					OutputFileFilter filter = new OutputFileFilter("txt",
						"Text Files");
					fc.setFileFilter(filter);
					int rc = fc.showSaveDialog(parent);
					if (rc == JFileChooser.APPROVE_OPTION) {
						String name = fc.getSelectedFile().toString();
						// Example: "log" becomes "log.txt", while "Log.TXT" is kept as is because
						// the test is case-insensitive.
						if (!name.toLowerCase().endsWith(".txt"))
							name += ".txt";
						File f = new File(name);
						try {
							BufferedOutputStream out = new BufferedOutputStream(new
								FileOutputStream(f));
							try {
								// The file gets the model's stored rows, not the filtered or
								// sorted view.
								out.write(evtTableModel.outputAsByteArray());
							}
							finally {
								// Closing in finally releases the file even when the write throws;
								// the IOException is only printed.
								out.close();
							}
						}
						catch (IOException ee) {
							ee.printStackTrace();
						}
					}
				}
			});
			popup.add(output);

			popup.show(e.getComponent(), e.getX(), e.getY());
		}
	}

	void evtTable_mouseReleased(MouseEvent e) {
	}

	/**
	 * Marks all rows read, then selects the row under the pointer; rowAtPoint returns -1 when the
	 * press is below the last row.
	 */
	void evtTable_mousePressed(MouseEvent e) {
		readedEvent();
		int index = evtTable.rowAtPoint(new Point(e.getX(), e.getY()));
		evtTable.changeSelection(index, 0, false, false);
		if (e.isPopupTrigger() || e.getButton() == MouseEvent.BUTTON3) {
			maybeShowPopup(e);
		}

	}

	void this_mouseReleased(MouseEvent e) {
	}

	void this_mousePressed(MouseEvent e) {
		readedEvent();
		if (e.isPopupTrigger() || e.getButton() == MouseEvent.BUTTON3) {
			maybeShowPopup(e);
		}
	}

	//new events carry a positive severity; negating it marks them as read. Rows are read in stored
	//order, as setValueAt writes them, whatever the sort.
	public void readedEvent() {
		for (int i = 0; i < evtTableModel.getRowCount(); i++) {
			// Reads by stored position, matching setValueAt, which writes straight to dataVector;
			// for example, a stored 2 becomes -2.
			int val = ( (Integer) evtTableModel.getStoredValueAt(i, 1)).intValue();
			if (val > 0)
				evtTableModel.setValueAt(new Integer(0 - val), i, 1);
		}
		evtTableModel.fireTableDataChanged();
		evtTable.repaint();
	}

	/**
	 * Repaints one table cell as an animated image loads new frames.
	 */
	class CellImageObserver
		implements ImageObserver {
		JTable table;
		int row;
		int col;

		CellImageObserver(JTable table, int row, int col) {
			this.table = table;
			this.row = row;
			this.col = col;
		}

		public boolean imageUpdate(Image img, int flags, int x, int y, int w,
								   int h) {
			// Repaints only the target cell's rectangle when a frame or the full image is ready.
			if ( (flags & (FRAMEBITS | ALLBITS)) != 0) {
				Rectangle rect = table.getCellRect(row, col, false);
				table.repaint(rect);
			}
			// Returning false asks for no more updates once the image is complete or loading was
			// aborted.
			return (flags & (ALLBITS | ABORT)) == 0;
		}
	}

	/**
	 * Keeps rows in dataVector in arrival order and shows them through indexes, which maps each
	 * view row to a stored row; sorting only permutes indexes.
	 */
	public class EvtTableModel extends DefaultTableModel {
		/**
		 * indexes[view row] gives the stored row index; its length must equal the row count, which
		 * reallocateIndexes restores after every data change.
		 */
		int[] indexes;
		/**
		 * Order for the next sortByColumn call, flipped after each use, so repeated clicks
		 * alternate between ascending and descending.
		 */
		boolean descending = false;
		public void setDataVector(Vector evtList, Vector column) {
			super.setDataVector(evtList, column);
			reallocateIndexes();
		}
		public void setDataVector(Vector evtList) {
			// Adopts the caller's Vector without copying, so later changes to it show in the table
			// after a data-change event.
			dataVector = evtList;
			reallocateIndexes();
		}
		public Vector getDataVector() {
			return dataVector;
		}
		public boolean isCellEditable(int row, int column) {
			return false;
		}
		/**
		 * Goes through indexes so the sorted order is shown; an out-of-range row returns null
		 * instead of throwing.
		 */
		public Object getValueAt(int row, int column) {
			Object obj = null;
			try {
				Vector rowVector = (Vector) dataVector.elementAt(indexes[row]);
				obj = rowVector.elementAt(column);
			}
			catch(Exception ex) {}
			return obj;
		}
		/**
		 * Bypasses indexes and reads dataVector directly, as compare and readedEvent require.
		 */
		public Object getStoredValueAt(int row, int column) {
			Vector rowVector = (Vector) dataVector.elementAt(row);
			return rowVector.elementAt(column);
		}

		/**
		 * Keeps a single sort level, the clicked column with the current direction, so only one
		 * column decides the order. The saved level is what sort() reapplies later.
		 */
		public void sortByColumn(int byColumn) {
			sortingFilter.clear();
			sortingDescendFilter.clear();
			sortingFilter.add(new Integer(byColumn));
			sortingDescendFilter.add(new Boolean(descending));
			descending = !descending;
			// Sorts starting from the current order of indexes and writes the result back into
			// indexes.
			shuttlesort(indexes.clone(), indexes, 0, indexes.length);
			fireTableDataChanged();
		}
		public void sort() {
			shuttlesort(indexes.clone(), indexes, 0, indexes.length);
		}

		/**
		 * Merge sort over row indexes that swaps the roles of from and to at each level of
		 * recursion, so every merge reads the halves the deeper calls wrote. Ties take the left
		 * element, which keeps the sort stable.
		 */
		public void shuttlesort(int[] from, int[] to, int low, int high) {
			if (high - low < 2) return;
			int middle = (low + high) / 2;
			shuttlesort(to, from, low, middle);
			shuttlesort(to, from, middle, high);

			int p = low;
			int q = middle;

			// For ranges of at least four, if the last left element is not after the first right
			// element, the halves are already in order and are copied unmerged.
			if (high - low >= 4 && compare(from[middle - 1], from[middle]) <= 0) {
				for (int i = low; i < high; i++) {
					to[i] = from[i];
				}
				return;
			}

			for (int i = low; i < high; i++) {
				// Takes from the right half only when the left is used up or its head compares
				// greater; for example, values 3 and 3 keep their left-then-right order.
				if (q < high && (p >= middle || compare(from[p], from[q]) > 0)) {
					to[i] = from[q++];
				}
				else {
					to[i] = from[p++];
				}
			}
		}
		/**
		 * Walks the sort levels in order and returns the first nonzero comparison, negated for a
		 * descending level; 0 means equal on every level.
		 */
		public int compare(int row1, int row2) {
			for (int level = 0; level < sortingFilter.size(); level++) {
				int result = compareRowsByColumn(row1, row2, ( (Integer)
					sortingFilter.get(level)).intValue());
				boolean descend = ((Boolean)sortingDescendFilter.get(level)).booleanValue();
				if (result != 0) {
					return descend ? -result : result;
				}
			}
			return 0;
		}
		public int compareRowsByColumn(int row1, int row2,
									   int column) {
			// Compares stored rows by stored index, the values kept in indexes.
			Object o1 = getStoredValueAt(row1, column);
			Object o2 = getStoredValueAt(row2, column);

			if (o1 == null && o2 == null)
				return 0;
			else if (o1 == null)
				return -1;
			else if (o2 == null)
				return 1;

			long result = 0L;
			if (o1 instanceof Number) {
				long n1 = ( (Number) o1).longValue();
				long n2 = ( (Number) o2).longValue();
				// Example: stored values 5 and 3 give 2, which is reported as 1; a null sorts
				// before any value.
				result = n1 - n2;
			}
			else {
				String s1 = o1.toString();
				String s2 = o2.toString();
				result = s1.compareTo(s2);
			}

			if (result < 0L)
				return -1;
			else if (result > 0L)
				return 1;
			else
				return 0;
		}
		/**
		 * Resets to the identity map, 0 to rowCount - 1, discarding any sort.
		 */
		public void reallocateIndexes() {
			int rowCount = getRowCount();
			indexes = new int[rowCount];
			for (int row = 0; row < rowCount; row++) {
				indexes[row] = row;
			}
		}
		/**
		 * Builds the text export: a header with the current time and the device's model, IP, UID
		 * and controller name, then a title line and one line per stored row.
		 */
		public byte[] outputAsByteArray() {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			PrintWriter out = new PrintWriter(buf);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
//output the header for the event log
			out.write(parent.getProperty("Time") + ": " +
				sdf.format(new Date()) + 
				"\r\n");
			// An empty model or controller name is written as the N/A property.
			out.write(parent.getProperty("EvtPaneLogFileModelName") + ": \t" +
				(device.modelName.compareTo("") == 0?parent.getProperty("N/A"):device.modelName) + "\r\n");
			out.write(parent.getProperty("EvtPaneLogIP") + ": \t\t" + device.ip + "\r\n");
			out.write(parent.getProperty("EvtPaneLogUID") + ": \t"+ device.uid + "\r\n");
			out.write(parent.getProperty("EvtPaneLogFileCtlrName") + ":" +
				(device.ctlrName.compareTo("") == 0?parent.getProperty("N/A"):device.ctlrName) + "\r\n\r\n");
//output the event log
			//write the column header
			out.write(columnIdentifiers.get(0).toString() + "\t");
			out.write(columnIdentifiers.get(1).toString() + "\t");
			out.write(columnIdentifiers.get(3).toString() + "\t\t\t");
			out.write(columnIdentifiers.get(4).toString() + "\r\n");
			// Rows are written in stored order, and the sign of the severity is dropped, so read
			// and unread events print the same label.
			for (int i = 0; i < dataVector.size(); i++) {
				Vector row = (Vector) dataVector.get(i);
				out.write(row.get(0).toString() + "\t");
				if (row.get(1).toString().equals("1"))
					out.write(parent.getProperty("EvtOptSeverityNotification") + "\t");
				else if (row.get(1).toString().equals("-1"))
					out.write(parent.getProperty("EvtOptSeverityNotification") + "\t");
				else if (row.get(1).toString().equals("2"))
					out.write(parent.getProperty("EvtOptSeverityWarning") + "\t");
				else if (row.get(1).toString().equals("-2"))
					out.write(parent.getProperty("EvtOptSeverityWarning") + "\t\t");
				else if (row.get(1).toString().equals("3"))
					out.write(parent.getProperty("EvtOptSeverityCritical") + "\t");
				else if (row.get(1).toString().equals("-3"))
					out.write(parent.getProperty("EvtOptSeverityCritical") + "\t");
				out.write(sdf.format(new Date((Long) row.
					get(3))) + "\t");
				out.write(row.get(4).toString() + "\r\n");
			}
			// PrintWriter buffers its output, so it must be flushed before the byte array is
			// taken.
			out.flush();
			return buf.toByteArray();
		}
	}

}
