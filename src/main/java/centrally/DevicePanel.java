/*
 * A Swing tile for one storage device: it shows the model name and IP above a status icon, and
 * rebuilds that icon with a custom painted tooltip each time setErrInfo receives an error map. The
 * constructor runs jbInit and then setText, which load the error images, build the grid layout and
 * create the event pane before the label text and device-info lines are filled in. The error map
 * and device-info list are shared by reference with the tooltip, which paints one image and one
 * line per recognised error code. Clicking the icon opens a popup whose view-event item starts a
 * background fetch thread that feeds the event pane. The event counters curEvtIdx, firstEvtIdx,
 * newEvtCnt and gotEvtIdx are read and written both by setErrInfo and by that thread.
 */
package centrally;

import autoraidclass.AgentException;
import autoraidclass.DeviceEntry;
import autoraidclass.event.Event;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolTip;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.plaf.metal.MetalToolTipUI;

public class DevicePanel extends JPanel implements MouseListener, SetTextCall
{
	MainFrame	mFrame = null;
	DeviceEntry	device = null;
	RootAgentHandler handler = null;
	
	/**
	 * Overwritten by setStatus, which setErrInfo calls; the icon that setErrInfo builds is chosen
	 * from this value after all its checks.
	 */
	int    status   = RootAgentHandler.STATUS_READY;
	/**
	 * Rows kept for the event pane; clearViewLog reads the first element of each row as a Vector
	 * holding the event index.
	 */
	LinkedList	evtList	= new LinkedList();
	/**
	 * Filled only by the fetch thread with the valid events of its current run, and emptied when a
	 * run starts.
	 */
	LinkedList	newEvtList	= new LinkedList();
	
	Image m_errIcons[];
	Image m_errImages[];
	
	/**
	 * Image names looked up through mFrame.getImageIcon. The order matters: the tooltip picks
	 * images by position, so code 201 uses index 0, 210 uses index 8 and 212 uses index 9.
	 */
	String[] m_errs =
	{
			"icon_channel",
			"icon_disk",
			"icon_ld",
			"icon_fan",
			"icon_power",
			"icon_temperature",
			"icon_voltage",
			"icon_redundant",
			"icon_battery",
			"icon_event"
	};
	
	JPopupMenu pmnu	= new JPopupMenu();
	
	/**
	 * myIconLabel is the label placed in the grid. setOffline and setErrInfo replace it with a new
	 * object, so its mouse listener and tooltip have to be attached again each time.
	 */
	JLabel myIcon  = null;
	JLabel myIconLabel = null;
	JLabel myLabel   = null;
	
	EvtPane	 evtPane = null;
	
	GridBagLayout blayThis 	 	      = new GridBagLayout();
	JPanel  panComponent      = new JPanel();
	FlowLayout flayComponent	  = new FlowLayout(FlowLayout.LEFT,5,5);
	/**
	 * strLabel holds the model name and IP as HTML for the text label; shortStrLabel holds only
	 * the model name and becomes the icon's tooltip text.
	 */
	String   strLabel 	      = "";
	String   shortStrLabel 	  = "";
	/**
	 * Replaced by setErrInfo; the icon's tooltip reads this field when it is created, so it always
	 * shows the latest map.
	 */
	public HashMap errInforMap = new HashMap();
	/**
	 * Text lines drawn at the top of the tooltip; setText rebuilds them.
	 */
	ArrayList   devInfor = new ArrayList();
	
	/**
	 * Set while a fetch thread runs; setErrInfo polls it to wait until the thread finishes before
	 * it resets gotEvtIdx.
	 */
	volatile boolean evtGetting = false;
	/**
	 * A value of -1 means no baseline yet; the first index update sets it to the log's first
	 * index, and new events are counted from it.
	 */
	int curEvtIdx  = -1;
	int firstEvtIdx = 0;
	int newEvtCnt   = 0;
	/**
	 * Index of the last valid event fetched; an inband fetch resumes after it, and it returns to
	 * -1 once the log is found empty.
	 */
	long gotEvtIdx = -1;
	
	/**
	 * Any exception from the setup below is printed, which leaves the panel only partly built.
	 */
	DevicePanel(MainFrame mainFrame, DeviceEntry _device, RootAgentHandler _handler)
	{
		this.mFrame = mainFrame;
		this.device = _device;
		this.handler = _handler;
		
		try
		{
			// jbInit must run before setText, because setText sets the icon on myIcon and the text
			// on myLabel, and both are created in jbInit.
			initValues();
			jbInit();
			setText();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
	}
	private void initValues()
	{
	}

	/**
	 * Loads every name in m_errs twice, into two parallel arrays. The MediaTracker IDs are 100+i
	 * and 200+i, and waitForAll blocks the constructor until all images are loaded. An interrupt
	 * is printed and loading goes on.
	 */
	private void getAllImages()
	{
		m_errIcons = new Image[m_errs.length];
		m_errImages = new Image[m_errs.length];
		MediaTracker mt = new MediaTracker(this);
		for (int i=0; i<m_errs.length; i++)
		{
			m_errIcons[i] = mFrame.getImageIcon(m_errs[i]).getImage();
			m_errImages[i] = mFrame.getImageIcon(m_errs[i]).getImage();
			mt.addImage(m_errIcons[i], 100+i);
			mt.addImage(m_errImages[i], 200+i);
		}
		try
		{
			mt.waitForAll();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}
	
    /**
     * A tooltip whose painting and sizing are fully replaced by ImageToolTipUI; the map and list
     * are kept by reference, so later changes to them show.
     */
    public class ImageToolTip extends JToolTip 
    {   
        public ImageToolTip(HashMap errInfo, ArrayList deviceInfo) 
        {   
        	this.setUI(new ImageToolTipUI(errInfo, deviceInfo));           
        }   
    }   
 
    public class ImageToolTipUI extends MetalToolTipUI 
    {   
    	String evt = "";
        private Image m_image;   
        private HashMap errInfo;   
        private ArrayList devInfo;   
        
        public ImageToolTipUI(HashMap errInfo, ArrayList devInfo) 
        {   
        	this.errInfo = errInfo;   
        	this.devInfo = devInfo;
        }   
      
        /**
         * Draws the device lines first, every 15 px from y=15, then one row for each recognised
         * code, 30 px apart, with the image at x=0 and the text at x=35, 17 px below the image
         * top. Example: with 3 device lines the first image is at y=49 and its text at y=66; the
         * second row is at 79 and 96.
         */
        public void paint(Graphics g, JComponent c) 
        {   
        	int gap = 4;
        	int dev_x = 3;
        	int dev_y = 15;
        	int devIncrement = 15;
        	int increment = 30;
        	int img_x = 0;
        	int img_y = gap + devIncrement * devInfo.size();
        	int str_x = 35;
        	int str_y = gap + 17 + devIncrement * devInfo.size();

            g.setColor(c.getForeground());   
            
            for(int i=0; i<devInfo.size(); i++)
            {
            	g.drawString(devInfo.get(i).toString(), dev_x, dev_y);  
            	dev_y += devIncrement;
            }
            
            // Rows come in HashMap iteration order, not in code order.
            Iterator itt = errInfo.keySet().iterator();   
            while(itt.hasNext())
            {   
                Object key = itt.next();   
                // Keys and values must be Integer; the casts throw ClassCastException for anything
                // else.
                int errType = (Integer) key;   
                int errCount = (Integer) errInfo.get(key);   
                
                switch(errType)   
                {   
                    case 201 :
                    	g.drawImage(m_errImages[0], img_x, img_y, c);   
                    	g.drawString(errCount + " channels has error", str_x, str_y);   
                    	img_y += increment;
                    	str_y += increment;
                    	break;
                    case 202 :
                    	g.drawImage(m_errImages[1], img_x, img_y, c);   
                    	g.drawString(errCount + " disks has error", str_x, str_y);   
                    	img_y += increment;
                    	str_y += increment;
                    	break;
                    case 203:
                        g.drawImage(m_errImages[2], img_x, img_y, c);   
                        g.drawString(errCount + " LDs has error", str_x, str_y);   
                        img_y += increment;
                    	str_y += increment;
                        break;   
                    case 204 :
                    	g.drawImage(m_errImages[3], img_x, img_y, c);   
                    	g.drawString(errCount + " fans has error", str_x, str_y);   
                    	img_y += increment;
                    	str_y += increment;
                    	break;   
                    case 205 :
                        g.drawImage(m_errImages[4], img_x, img_y, c);   
                        g.drawString(errCount + " powers has error", str_x, str_y);   
                        img_y += increment;
                    	str_y += increment;
                        break;   
                    case 206 :
                        g.drawImage(m_errImages[5], img_x, img_y, c);   
                        g.drawString(errCount + " temperature-sensors has error/exceed limitation", str_x, str_y);   
                        img_y += increment;
                    	str_y += increment;
                        break;   
                    case 207:
                    	g.drawImage(m_errImages[6], img_x, img_y, c);   
                        g.drawString(errCount + " voltage-sensors has error/exceed limitation", str_x, str_y);   
                        img_y += increment;
                    	str_y += increment;
                    	break;   
                    case 208 :
                        g.drawImage(m_errImages[7], img_x, img_y, c);   
                        g.drawString("Redundant had failed", str_x, str_y);   
                        img_y += increment;
                    	str_y += increment;
                        break;   
                    case 210 :
                        g.drawImage(m_errImages[8], img_x, img_y, c); 
                        g.drawString("BBU had failed", str_x, str_y);   
                        img_y += increment;
                    	str_y += increment;
                        break;
                    // Reads the outer newEvtCnt at paint time, so the new-event row appears only
                    // while that count is nonzero, whatever value the map holds under 212.
                    case 212 :
                    {
                    	if(newEvtCnt != 0) 
                    	{
                    		evt = "Has " +  newEvtCnt + " new events";
	                    	g.drawImage(m_errImages[9], img_x, img_y, c);   
	                        g.drawString(evt, str_x, str_y);  
	                        img_y += increment;
	                    	str_y += increment;
                    	}
                    	break;
                    }
                    // Unlisted keys, such as 209, 211, 213 and 214, draw nothing and do not move
                    // the row positions.
                    default :
                        break;   
                }   
            }   
        }   
      
        /**
         * Width comes from the recognised error line with the most characters, or from the longest
         * device line when none matches. It is measured in pixels, plus 50 when the map has
         * entries (room for the image) and 20 otherwise. Height is 8 + 32 per map entry + 13 per
         * device line, so every key counts. Example: 2 entries and 3 lines give 8+64+39 = 111.
         */
        public Dimension getPreferredSize(JComponent c) 
        {   
        	int gap = 8;
           FontMetrics metrics = c.getFontMetrics(c.getFont());   
           String maxTipText = "";   
           
           String tmpStr = "";   
           Iterator itt = errInfo.keySet().iterator();   
           while(itt.hasNext()) 
           {   
               Object key = itt.next();   
               int errType = (Integer) key;   
               int errCount = (Integer) errInfo.get(key);   
               
               switch(errType)   
               {   
                   case 201:
                   	   tmpStr = errCount + " Channels has error";   
                       if(tmpStr.length() > maxTipText.length())
                           maxTipText = tmpStr;   
                       break;   
                   case 202 :
                	   tmpStr = errCount + " Disks has error";   
                       if(tmpStr.length() > maxTipText.length())
                           maxTipText = tmpStr;   
                       break;   
                   case 203:
                	   tmpStr = errCount + " LDs has error";   
                       if(tmpStr.length() > maxTipText.length())
                           maxTipText = tmpStr;   
                       break;   
                   case 204 :
                	   tmpStr = errCount + " Fans has error";   
                       if(tmpStr.length() > maxTipText.length())
                           maxTipText = tmpStr;   
                       break;   
                   case 205 :
                	   tmpStr = errCount + " Powers has error";   
                       if(tmpStr.length() > maxTipText.length())
                           maxTipText = tmpStr;   
                       break;   
                   case 206 :
                	   tmpStr = errCount + " Temperature-Sensors has error/exceed limitation";   
                       if(tmpStr.length() > maxTipText.length())
                           maxTipText = tmpStr;   
                       break;   
                   case 207 :
                	   tmpStr = errCount + " Voltage-Sensors has error/exceed limitation";   
                       if(tmpStr.length() > maxTipText.length())
                           maxTipText = tmpStr;   
                       break;   
                   case 208 :
                	   tmpStr =  "Redundant had failed";   
                       if(tmpStr.length() > maxTipText.length())
                           maxTipText = tmpStr;
                       break;   
                   case 210 :
                	   tmpStr =  "BBU had failed";   
                       if(tmpStr.length() > maxTipText.length())
                           maxTipText = tmpStr;
                       break;
                   default :
                        break;   
               }   
          }   
          

          // Code 212 has no case above, so a map holding only event keys falls back to the device
          // lines for width.
          if(maxTipText.length() == 0) 
          {
        	  maxTipText = "";
        	  for(int j = 0; j < devInfo.size(); j++)
        	  {
        		  if(devInfo.get(j).toString().length() > maxTipText.length())
            			maxTipText = devInfo.get(j).toString();
        	  }
          }
          
          int width = 0; 
          if (errInfo.size() != 0)
          	width = SwingUtilities.computeStringWidth(
                      metrics, maxTipText) + 50;
          else
          	width = SwingUtilities.computeStringWidth(
                      metrics, maxTipText) + 20;
          
          int height = gap + 32 * errInfo.size() + 13 * devInfo.size();
      
          return new Dimension(width, height);   
        } 
    }
    
	/**
	 * Only one fetch thread runs at a time: a second call while evtGetting is true returns at once
	 * and does not queue its start index. The flag is set here, before the thread starts, so two
	 * calls in quick succession cannot both pass this check.
	 */
	private synchronized void getEvents(final  int sIndex)
	{
		if(evtGetting) return;
		evtGetting = true;
		
		// Fetches batches in a loop. Each request starts at index, plus 1 for inband devices.
		// Valid events are kept and their index recorded, the whole batch is passed to the event
		// pane, and the thread sleeps 500 ms. The index then moves on by 6 for inband and 7
		// otherwise, and the loop ends on an empty batch. Example: inband with sIndex 10 requests
		// 11, then 17, then 23.
		Thread thd = new Thread()
		{
			public void run()
			{
				int index = sIndex;
				try
				{			
					newEvtList.clear();
					Event evt;
					LinkedList	evtGet		= new LinkedList();	
					do
					{	
						evtGet.clear();
						handler.getEvents(device.uid, device.inband?index+1:index, evtGet);
						
						for(int i=0; i< evtGet.size(); i++)
						{
							evt = (Event) evtGet.get(i);
							if(evt.isValid())
							{
								newEvtList.add(evt);
								gotEvtIdx = evt.index;
							}
						}
						if(evtPane != null)
						{
							evtPane.setDevice(device);
							evtPane.notify(evtGet);
						}
						
						try
						{
							Thread.sleep(500);
						}catch(InterruptedException ex)
						{
							// An interrupt during the pause ends the fetch after the batch already
							// delivered.
							break;
						}
						
						if(device.inband)
							index += 6;
						else
							index += 7;
					}while(evtGet.size() > 0);
				}catch(AgentException agE)
				{
					agE.printStackTrace();
				}
				// Cleared only after the loop ends, normally or through AgentException, so another
				// getEvents call can start a new thread.
				evtGetting = false;
			}
		};
		thd.start();
	}
	
	/**
	 * Loads the images first, because tooltip painting reads m_errImages. It fixes the tile at
	 * 107x63, puts the text label in grid row 0 above the icon in row 1, and gives the new event
	 * pane the shared evtList.
	 */
	private void jbInit() throws Exception
	{
		getAllImages();
		
		myIconLabel = new JLabel(mFrame.getImageIcon("devicePanel_ctlrGood"));
		myIconLabel.setHorizontalTextPosition(SwingConstants.CENTER);
		myIconLabel.setVerticalTextPosition(SwingConstants.TOP);
		// The negative gap pulls any label text 7 px into the icon area.
		myIconLabel.setIconTextGap(-7);
		
		setLayout(blayThis);
		
		setBackground( MainFrame.mainForeground );
		setDebugGraphicsOptions(0);
		setMaximumSize(new Dimension(107, 63));
		setMinimumSize(new Dimension(107, 63));
		setPreferredSize(new Dimension(107, 63));
		myIcon = new JLabel();
		myLabel = new JLabel("");
		
		myLabel.setMaximumSize(new Dimension(106, 40));
		myLabel.setMinimumSize(new Dimension(106, 40));
		myLabel.setPreferredSize(new Dimension(106, 40));
		
		myIconLabel.addMouseListener(this);
		
		panComponent.setLayout(flayComponent);
		panComponent.setBackground(MainFrame.buttonColor);
		flayComponent.setAlignment(FlowLayout.LEFT);

		add(myLabel,  new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, 
				 		GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		add(myIconLabel,  new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, 
					 GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		
		evtPane = new EvtPane(mFrame);
		evtPane.notify(evtList);
	}
	
	/**
	 * The labels are HTML so that the model name and IP can sit on two lines; with an empty model
	 * name only the IP is shown. The device lines are Name, UID and IP when a controller name
	 * exists, otherwise UID and IP. The UID is upper-case hex, e.g. uid 255 gives "UID:FF".
	 */
	public void setText()
	{
		strLabel += "<html>";
		if(device.modelName.equals(""))
			strLabel += device.ip;
		else
			strLabel += (device.modelName + "<br>" + device.ip);
		strLabel += "</html>";
		
		shortStrLabel += ("<html>" + device.modelName + "</html>");
		
		// Applies the current status icon again now that the labels exist.
		setStatus(status);
		myLabel.setText(strLabel);
		
		devInfor.clear();
		
		if(!device.ctlrName.equals(""))
		{
			devInfor.add("Name:" + device.ctlrName);
			devInfor.add("UID:" + Integer.toHexString(device.uid).toUpperCase());
			devInfor.add("IP:" + device.ip);
		}
		else
		{
			devInfor.add("UID:" + Integer.toHexString(device.uid).toUpperCase());
			devInfor.add("IP:" + device.ip);
		}

	}

	/**
	 * Only offline, ready and device error change the icon. Any other value is stored but leaves
	 * the icon as it was.
	 */
	public void setStatus(int _status)
	{
		status = _status;
		switch(status)
		{
			case RootAgentHandler.STATUS_OFFLINE:
				myIcon.setIcon(mFrame.getImageIcon("devicePanel_ctlrOffline"));
				break;
			case RootAgentHandler.STATUS_READY:
				myIcon.setIcon(mFrame.getImageIcon("devicePanel_ctlrGood"));
				break;
			case RootAgentHandler.STATUS_DEVICE_ERROR:
				myIcon.setIcon(mFrame.getImageIcon("devicePanel_ctlrErr"));		
				break;
		}
	}
	
	public void setDevInfo()
	{
		myIconLabel.setToolTipText(strLabel);
	}
	
	/**
	 * Swaps in an offline icon label with the model name as plain tooltip; the status field itself
	 * is not changed here.
	 */
	public void setOffline()
	{
		ImageIcon img = mFrame.getImageIcon("devicePanel_ctlrOffline");
		remove(myIconLabel);
		myIconLabel = new JLabel(img);
		myIconLabel.setHorizontalTextPosition(SwingConstants.CENTER);
		myIconLabel.setVerticalTextPosition(SwingConstants.TOP);
		myIconLabel.setIconTextGap(-7);
		myIconLabel.setToolTipText(shortStrLabel);
		
		// Adding a component that is already in this container first removes it, so myLabel stays
		// single at grid row 0.
		add(myLabel,  new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, 
		 		GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		
		add(myIconLabel,  new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, 
					 GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		
		myIconLabel.addMouseListener(this);
		
		this.revalidate();
		this.repaint();
	}
	
	/**
	 * This rebuilds the icon and tooltip from an error map keyed by integer codes. 201 to 208 and
	 * 210 are counted faults. 212 and 213 carry the current and first event index, 214 a first
	 * index after a log clear, and 209 and 211 also take part. The status starts at device error
	 * and is set back to ready only when the map is empty, or when it holds nothing beyond
	 * event-index keys and no new events are counted.
	 */
	public void setErrInfo(DeviceEntry dev, HashMap errInfo)
	{
		// Kept by reference; the tooltip created for the icon label reads this field.
		errInforMap = errInfo;
		
		
		ImageIcon img = null;
		
		setStatus(RootAgentHandler.STATUS_DEVICE_ERROR);
		if (errInfo.size() == 0)
		{
			setStatus(RootAgentHandler.STATUS_READY);
		}
		else
		{
			// The inband flag is copied from dev only when the map has entries, and the branches
			// below depend on it.
			device.inband = dev.inband;
			
			if(errInfo.get(new Integer(212)) != null || 
			errInfo.get(new Integer(214)) != null ||
			errInfo.get(new Integer(213)) != null ||
			errInfo.get(new Integer(209)) != null ||
			errInfo.get(new Integer(211)) != null)
			{
				// These stay -1 when 212 is absent, so the zero checks in the 214 and 209 branches
				// are then false.
				int newCurEvtIndex = -1;
				int newFirstEvtIndex = -1;
			
				if(errInfo.get(new Integer(212)) != null)
				{
					newCurEvtIndex = (Integer)errInfo.get(new Integer(212));
					// A map holding 212 must also hold 213: the cast value is unboxed, and a
					// missing entry throws NullPointerException.
					newFirstEvtIndex = (Integer)errInfo.get(new Integer(213));
					
					if(device.inband)
					{
						if(curEvtIdx == -1) curEvtIdx = newFirstEvtIndex;
												
						// Both indexes at zero are treated as an empty log. The count is cleared,
						// the calling thread polls every 500 ms until any fetch ends, and
						// gotEvtIdx is then reset so that the next inband view starts from the
						// beginning.
						if(newCurEvtIndex == 0 && newFirstEvtIndex == 0)
						{
							newEvtCnt = 0;
							firstEvtIdx = newFirstEvtIndex;
							try
							{
								while(evtGetting) 
								{
									Thread.sleep(500);
								}
							}
							catch(Exception ex)
							{
								ex.printStackTrace();
							}
							gotEvtIdx = -1;
						}
						else
						{
							// Counts from the baseline, e.g. curEvtIdx 40 and a new current index
							// of 45 give 5 new events.
							newEvtCnt = newCurEvtIndex - curEvtIdx;
							if(newFirstEvtIndex != firstEvtIdx) 
							{
								firstEvtIdx = newFirstEvtIndex;
							}		
						}
						
						// Size 2 means only 212 and 213 are present; with no new events the device
						// counts as ready. An inband map may hold one more key.
						if(errInforMap.size() == 2 && newEvtCnt == 0) setStatus(RootAgentHandler.STATUS_READY);
						if (device.inband && errInforMap.size() == 3 && newEvtCnt == 0) setStatus(RootAgentHandler.STATUS_READY);
						
					}
					else
					{
						// The count changes only when the current index moves. Example: curEvtIdx
						// -1, first index 10 and current index 13 set the baseline to 10 and the
						// count to 3.
						if(newCurEvtIndex != curEvtIdx)	
						{
							if(curEvtIdx == -1) curEvtIdx = newFirstEvtIndex;	
							newEvtCnt = newCurEvtIndex - curEvtIdx;
						}
						if(newFirstEvtIndex != firstEvtIdx) 
						{
							firstEvtIdx = newFirstEvtIndex;
						}		
						
					}
					
					if(errInforMap.size() == 2 && newEvtCnt == 0) setStatus(RootAgentHandler.STATUS_READY);
					if(device.inband && errInforMap.size() == 3 && newEvtCnt == 0) setStatus(RootAgentHandler.STATUS_READY);
				}
				
				if(errInfo.get(new Integer(214)) != null)
				{
					int curFirstIndex = (Integer)errInfo.get(new Integer(214));
					
					if(device.inband)
					{
						// Zero indexes reset every counter, and curEvtIdx goes back to -1 so that
						// the next 212 update sets a new baseline.
						if(newCurEvtIndex == 0 && newFirstEvtIndex == 0)
						{
							firstEvtIdx = 0;
							newEvtCnt = 0;
							curEvtIdx = -1;
						}
						else
						{
							// Trims the pane's rows below the new first index; a first index of 0
							// also waits for any fetch to end and resets gotEvtIdx.
							evtPane.clearViewLog(curFirstIndex);
							if(curFirstIndex == 0)
							{
								try
								{
									while(evtGetting) 
									{
										Thread.sleep(500);
									}
								}
								catch(Exception ex)
								{
									ex.printStackTrace();
								}
								gotEvtIdx = -1;
							}
							firstEvtIdx = curFirstIndex;
						}
						evtPane.clearViewLog(firstEvtIdx);
					}
					else
					{
						// A changed first index trims the view and is adopted; an unchanged one
						// clears the new-event count. The same applies next for the baseline
						// compared with curEvtIdx.
						if(curFirstIndex != firstEvtIdx)
						{
							evtPane.clearViewLog(curFirstIndex);
							firstEvtIdx = curFirstIndex;
						}
						else
						{
							newEvtCnt = 0;
						}
						
						evtPane.clearViewLog(firstEvtIdx);
						
						if(curFirstIndex != curEvtIdx)
						{
							curEvtIdx = curFirstIndex;
						}
						else
						{
							newEvtCnt = 0;
						}
					}
					
					// When 214 is the only key and matches the stored first index, nothing is
					// outstanding.
					if(errInforMap.size() == 1 && curFirstIndex == firstEvtIdx) setStatus(RootAgentHandler.STATUS_READY);
					if (device.inband && errInforMap.size() == 3 && newEvtCnt == 0) setStatus(RootAgentHandler.STATUS_READY);
				}
				
				if(errInfo.get(new Integer(209)) != null)
				{
					// Key 212 may be absent with 209; the count is then kept as it was.
					Integer newEvtIndex = (Integer)errInfo.get(new Integer(212));
					
					if(device.inband)
					{
						if(newCurEvtIndex == 0 && newFirstEvtIndex == 0)
						{
							newEvtCnt = 0;
							try
							{
								while(evtGetting) 
								{
									Thread.sleep(500);
								}
							}
							catch(Exception ex)
							{
								ex.printStackTrace();
							}
							gotEvtIdx = -1;
						}
						else if(newEvtIndex != null)
						{
							newEvtCnt = newEvtIndex.intValue() - curEvtIdx;
						}
					}
					// Size 1 here means 209 is the only key.
					if(errInforMap.size() == 1) setStatus(RootAgentHandler.STATUS_READY);
				}
				
				// Three-key combinations of event keys are ready only when no new events are
				// counted, except 209, 213 and 211 together, which are ready regardless of the
				// count.
				if(errInforMap.size() == 3 &&
				   (errInfo.get(new Integer(212)) != null) &&
				   (errInfo.get(new Integer(213)) != null) && 
				   (errInfo.get(new Integer(209)) != null)
				  )
				{
					if((errInfo.get(new Integer(212)) != null) &&
						(errInfo.get(new Integer(213)) != null) && 
						(errInfo.get(new Integer(209)) != null) && newEvtCnt == 0)
					{
						setStatus(RootAgentHandler.STATUS_READY);
					}
				}
				else if(errInforMap.size() == 3 &&
						(errInfo.get(new Integer(212)) != null) &&
						(errInfo.get(new Integer(213)) != null) && 
						(errInfo.get(new Integer(211)) != null)
						)
				{
						if((errInfo.get(new Integer(212)) != null) &&
							(errInfo.get(new Integer(213)) != null) && 
							(errInfo.get(new Integer(211)) != null) && newEvtCnt == 0)
						{
							setStatus(RootAgentHandler.STATUS_READY);
						}
				}
				else if(errInforMap.size() == 3 &&
						(errInfo.get(new Integer(209)) != null) &&
						(errInfo.get(new Integer(213)) != null) && 
						(errInfo.get(new Integer(211)) != null)
					  )
				{
					setStatus(RootAgentHandler.STATUS_READY);
				}
				
				if(errInforMap.size() == 4 &&
						(errInfo.get(new Integer(212)) != null) &&
						(errInfo.get(new Integer(213)) != null) && 
						(errInfo.get(new Integer(209)) != null) &&
						(errInfo.get(new Integer(211)) != null) &&
						(errInfo.get(new Integer(212)) != null) &&
						(errInfo.get(new Integer(213)) != null) && 
						(errInfo.get(new Integer(209)) != null) &&
						(errInfo.get(new Integer(211)) != null)
						&& newEvtCnt == 0
					  )
				{
					setStatus(RootAgentHandler.STATUS_READY);
				}
			}
		}
		
		
		panComponent.removeAll();
		
		// Status values other than these three leave img null, and the label then shows no icon.
		switch(status)
		{
			case RootAgentHandler.STATUS_OFFLINE:
				img = mFrame.getImageIcon("devicePanel_ctlrOffline");
			break;
			
			case RootAgentHandler.STATUS_READY:
				img = mFrame.getImageIcon("devicePanel_ctlrGood");
			break;
		
			case RootAgentHandler.STATUS_DEVICE_ERROR:
				img = mFrame.getImageIcon("devicePanel_ctlrErr");
			break;
		}
		
		remove(myIconLabel);
		// The anonymous subclass returns the painted tooltip instead of the default one; it reads
		// errInforMap and devInfor when the tooltip is shown.
		myIconLabel = new JLabel(img)
		{
			public JToolTip createToolTip()
			{
				return new ImageToolTip(errInforMap, devInfor);	
			}
		};
		
		// Changes the shared ToolTipManager, so the 10-second dismiss delay applies to every
		// tooltip in the application.
		ToolTipManager.sharedInstance().setDismissDelay(10000);
		myIconLabel.setHorizontalTextPosition(SwingConstants.CENTER);
		myIconLabel.setVerticalTextPosition(SwingConstants.TOP);
		myIconLabel.setIconTextGap(-7);
		// Swing shows a tooltip only when its text is non-null; ImageToolTipUI never paints this
		// text, it only draws the map and device lines.
		myIconLabel.setToolTipText(shortStrLabel);
		
		add(myLabel,  new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, 
		 		GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		add(myIconLabel,  new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, 
					 GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		myIconLabel.addMouseListener(this);
		
		this.revalidate();
		this.repaint();
		
	}
	
	/**
	 * Sets the tip on the text label, on myIcon and on the panel, but not on myIconLabel, whose
	 * tooltip is managed by setErrInfo and setOffline.
	 */
	public void setToolTip(String tip)
	{
		myLabel.setToolTipText(tip);
		myIcon.setToolTipText(tip);
		setToolTipText(tip);
	}



	/**
	 * A popup that is already open is left alone; otherwise the items are rebuilt each time, with
	 * labels read from the frame's properties.
	 */
	private void showPopMenu(MouseEvent e)
	{
		if(pmnu.isVisible()) return;
			
		pmnu.removeAll();
		
		JMenuItem mnuConnect = new JMenuItem();
		mnuConnect.setText(mFrame.getProperty("devicePanel_menuConnect"));
		pmnu.add(mnuConnect);
		mnuConnect.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				actionPerformed_MnuConnect(e);
			}
		});
		
		JMenuItem mnuViewEvent = new JMenuItem();
		mnuViewEvent.setText(mFrame.getProperty("devicePanel_menuViewEvent"));
		pmnu.add(mnuViewEvent);
		mnuViewEvent.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				actionPerformed_MnuViewEvent(e);
			}
		});
		
		pmnu.show(e.getComponent(), e.getX(), e.getY());
	}
	
	void actionPerformed_MnuConnect(ActionEvent e)
	{
		new ConnectDialog(mFrame, device);
	}
	
	/**
	 * Inband fetches resume after the last fetched event: gotEvtIdx 20 gives sIndex 21, and the
	 * thread asks for 22. Others start at the baseline. The fetch runs in the background while the
	 * pane opens. The baseline then moves to the current 212 value and the count is cleared, so
	 * later updates count only newer events.
	 */
	void actionPerformed_MnuViewEvent(ActionEvent e)
	{
		
		if(device.inband)
			getEvents((int)gotEvtIdx+1);
		else
			getEvents(curEvtIdx);
		
		evtPane.show();
		if(errInforMap.get(new Integer(212)) != null)
		{
			curEvtIdx = (Integer)errInforMap.get(new Integer(212));
		}
		
		newEvtCnt = 0;
	}
	
	/**
	 * Any button click on the icon opens the popup.
	 */
	public void mouseClicked(MouseEvent e)
	{
		showPopMenu(e);
	}
	
	public void mouseEntered(MouseEvent e)
	{ 
		// Highlights the text label while the pointer is over the icon; mouseExited sets it back
		// to black.
		myLabel.setForeground( MainFrame.listSelectedForeground );
	}
		
	public void mouseExited(MouseEvent e)
	{
		myLabel.setForeground( Color.BLACK );
	}


	public void mousePressed(MouseEvent e)
	{
	}

	public void mouseReleased(MouseEvent e)
	{
	}
	/**
	 * An index of 0 empties the list. Otherwise rows are dropped from the front until the first
	 * row whose index is at least i, which assumes the rows are in ascending order. Example: rows
	 * 5, 6, 7 with i=7 keep only 7. A copy of the list is then pushed to the pane's table model.
	 */
	private void clearViewLog(long i)
	{
		if (i == 0)
		{
			evtList.clear();
		}
		
		synchronized(evtList)
		{
			Vector evt;
			Iterator i1 = evtList.iterator();
			while(i1.hasNext())
			{
				evt = (Vector) i1.next();
				if(Long.parseLong(evt.get(0).toString()) >= i) break;
				i1.remove();
			}
		}

		evtPane.evtTableModel.setDataVector(new Vector(evtList));
		evtPane.evtTableModel.fireTableDataChanged();
	}
}
