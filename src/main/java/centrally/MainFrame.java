/*
 * Builds the main management window and keeps a set of root agents under periodic polling.
 * Construction first loads the settings, language and model files, optionally redirects console
 * output to a log file, and reads the agent and user-controller lists from text files in the
 * working directory. It then creates one RootAgentHandler per agent, with one tab per handler, and
 * starts a background thread. That thread connects offline agents and queries ready ones every
 * pollingTime ms. agentList (IPEntry order, saved to proxy.txt) and agentHandlerList (IPEntry to
 * handler) are shared by the Swing event thread, the polling thread and Refresh threads; tabs are
 * matched to agents by their title, which is the agent's IP string.
 */
package centrally;

import autoraidclass.IPEntry;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import tool.UnicodeProperties;

/**
 * 管理程序的主界面
 */
public class MainFrame extends JFrame implements SetTextCall, Runnable {

	/**
	 * 设定文件（用于grobal的设定信息）
	 */
	public Properties cfg = new Properties();

	/**
	 * Active settings read through getSets; after initProperty it refers to the same Properties
	 * object as setsDef, so customized keys land in that one object.
	 */
	public Properties sets = new Properties();

	/**
	 * Defaults loaded from the classpath resource default.sets, used as the fallback in getSets,
	 * getCfg and the icon lookup.
	 */
	public Properties setsDef = new Properties();
	
	/**
	 *设定文件(用于记录装置有效／无效) 
	 */
	public Properties setsModels = new Properties();

	/**
	 * 语言文件(实际要显示在画面上的资源)
	 */
	public UnicodeProperties lang = new UnicodeProperties();

	/**
	 * 语言文件(default资源)
	 * <p>
	 * <i>Note:当语言文件里找不到要用的内容的时候,则使用这里的内容</i>
	 */
	public UnicodeProperties langDef = new UnicodeProperties();

	/**
	 * Icon cache filled by getImageIcon, keyed by the path that finally produced the icon;
	 * synchronized because several threads request icons.
	 */
	private Map imageMap = Collections.synchronizedMap(new HashMap());

	/**
	 * Index into the language array; the chosen code replaces #LANG# in the LangFile setting when
	 * the language file is loaded.
	 */
	final static int LANG_ENGLISH = 0;

	final static int LANG_JAPAN = 1;

	final static int LANG_DEUTSCH = 2;

	/**
	 * Only read once, in initProperty, so changing it later does not reload the language file.
	 */
	int langType = LANG_ENGLISH;

	String[] language = { "en", "jp", "de" };

	/**
	 * White placeholder used until initProperty replaces each shared color from the R, G and B
	 * settings.
	 */
	private static Color defaultColor = new Color(255, 255, 255);

	public static Color mainBackground = defaultColor;

	public static Color secondBackground = defaultColor;

	public static Color mainForeground = defaultColor;

	public static Color buttonColor = defaultColor;

	/**
	 * Fixed pink error color that the settings never override.
	 */
	public static Color errColor = new Color(0xf5, 0x98, 0xa7);

	public static Color tableHeaderBackground = defaultColor;

	public static Color tableHeaderForeground = defaultColor;

	public static Color tableRowBackground = defaultColor;

	public static Color tableRowForeground = defaultColor;

	public static Color listSelectedForeground = defaultColor;

	public static Color selectedBackground = defaultColor;

	public static Color selectedForeground = defaultColor;

	public static Color titleBackground = defaultColor;

	public static Color titleForeground = defaultColor;

	public static Color frontViewBackground = defaultColor;
	
	/**
	 * 管理系下の装置を参照するRoot AgentのIPAddress LIST檔
	 */
	public static final String agentListFile = "proxy.txt";

	/**
	 * 管理下のRoot Agent的IpAddrss LIST(List of IPEntry)
	 */
	private List agentList = Collections.synchronizedList(new ArrayList());

	/**
	 * Root Agentと接続するControllers visit向け的处理器CLASSES(RootAgentHandler)(key:IPEntry
	 * value:RootAgentHandler)
	 */
	public Map agentHandlerList = Collections.synchronizedMap(new HashMap());

	/**
	 * 用户登录用Controller一覧檔
	 */
	public static final String userCtlrListFile = "cm_ctlrs.txt";

	/**
	 * 用户登录用Controller一覧
	 */
	private List userCtlrList = Collections.synchronizedList(new ArrayList());

	/**
	 * Log uniform Output
	 */
	PrintStream log;

	/**
	 * 进行状态采集的读取间隔(ms)
	 */
	private int pollingTime = 10000;

	/**
	 * 进行状态采集的执行控制THREAD
	 */
	private Thread pollingThread = new Thread(this);

	/**
	 * Started first in initValue, before any file is read, and runs for the life of the process.
	 */
	private MemoryMonitorThread memThread = new MemoryMonitorThread();

	//***************************************************
	// UI Components
	//***************************************************
	/**
	 * <code>JPanel</code> 应用程序的主窗口
	 */
	JPanel contentPane;

	BorderLayout blayThis = new BorderLayout();

	JScrollPane panRootList = new JScrollPane();

	JPanel panStatus = new JPanel();

	BorderLayout blayList = new BorderLayout();

	/**
	 * Holds one tab per root agent, titled with the agent's IP string; popup handling and status
	 * updates find agents through these titles.
	 */
	JTabbedPane tpanRootList = new JTabbedPane(JTabbedPane.TOP,
			JTabbedPane.WRAP_TAB_LAYOUT);

	/**
	 * <code>JMenuBar</code> 功能一覧
	 */
	JMenuBar menubar = new JMenuBar();

	JMenu menuSys = new JMenu();

	JMenu menuHelp = new JMenu();

	JMenuItem mitmAddRoot = new JMenuItem();

	JMenuItem mitmRefresh = new JMenuItem();

	JMenuItem mitmExit = new JMenuItem();

	JMenuItem mItemAbout = new JMenuItem();

	/**
	 * Rebuilt on every right click on a tab, and hidden whenever a tab's status display changes.
	 */
	JPopupMenu mnuPopup = new JPopupMenu();

	/**
	 * Status Bar
	 */
	public JLabel labStatus = new JLabel();

	FlowLayout flayStatus = new FlowLayout();

	//***************************************************
	// Constants
	//***************************************************
	public int MODEL_NOT_SUPPORT = 0;

	/**
	 * getModelSupport returns only this value or MODEL_NOT_SUPPORT; the other two constants are
	 * not produced there.
	 */
	public int MODEL_SUPPORT = 1;
	
	public int MODEL_NEEDS_CONFIRM = 2;
	
	public int MODEL_LIST_NOT_EXISTS = 3;
	
	/**
	 * Cleared by initProperty when modellist.sets cannot be read.
	 */
	boolean gotModelList = true;
	

	//***************************************************
	// UI Events
	//***************************************************
	/**
	 * 建構子
	 */
	public MainFrame() {
		// Window events must be enabled for processWindowEvent to see WINDOW_CLOSING and shut the
		// program down.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		try {
			// initValue must run before jbInit, because jbInit builds one tab per handler that
			// initValue put in agentHandlerList, and both read settings loaded here; any exception
			// skips the remaining steps and only prints a stack trace.
			initValue();
			jbInit();
			/* set text per language */
			setText();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//Help | About action performed
	public void jMenuHelpAbout_actionPerformed(ActionEvent e) {
		// Centers the dialog over the frame: for a 400x300 frame at (100,50) and a 200x100 dialog,
		// the location is ((400-200)/2+100, (300-100)/2+50) = (200,150); setModal(true) makes show
		// block until the dialog closes.
		AboutBox dlg = new AboutBox(this);
		Dimension dlgSize = dlg.getPreferredSize();
		Dimension frmSize = getSize();
		Point loc = getLocation();
		dlg.setLocation(
				(frmSize.width - dlgSize.width) / 2 + loc.x,
				(frmSize.height - dlgSize.height) / 2 + loc.y);
		dlg.setModal(true);
		dlg.pack();
		dlg.show();
	}

	/**
	 * Local Data 初始化
	 */
	private void initValue() {
		/* 記憶体监视THREAD起動 */
		memThread.start();
		/* Property档読み込み */
		initProperty();
		/* 初始化LOG */
		initLog();
		/* 用户登录向け的Controller読み込み */
		initUserCtlrList();
		/* Root Agent的LIST读取 */
		initRootAgentList();
		// Handlers are made for the agents read from proxy.txt; agents added later through the
		// menu get theirs from the polling thread.
		for (int i = 0; i < agentList.size(); i++) {
			IPEntry ip = (IPEntry) agentList.get(i);
			RootAgentHandler agentHandler = new RootAgentHandler(this, ip);
			/* Ip 和Root Agent处理器放到 Map */
			agentHandlerList.put(ip, agentHandler);
		}
	}

	/**
	 * 初始化构築画面
	 * 
	 * @throws Exception
	 */
	private void jbInit() throws Exception {
		// 主窗口最大化
		setExtendedState(JFrame.MAXIMIZED_BOTH);
		// The frame is maximized first, so the 400x300 size below only applies when the window is
		// restored.
		contentPane = (JPanel) this.getContentPane();
		contentPane.setBackground(mainBackground);
		contentPane.setLayout(blayThis);
		this.setSize(new Dimension(400, 300));
		panStatus.setBorder(BorderFactory.createEtchedBorder());
		panStatus.setDebugGraphicsOptions(0);
		panStatus.setDoubleBuffered(true);
		panStatus.setLayout(flayStatus);
		mitmExit.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				mitmExit_actionPerformed(e);
			}
		});
		mitmAddRoot.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				mitmAddRoot_actionPerformed(e);
			}
		});
		mitmRefresh.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				mitmRefresh_actionPerformed(e);
			}
		});
		//設定JTABBEDPANE Mouse聽者
		tpanRootList.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				tpanRootList_mouseClicked(e);
			}
		});
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				Dimension frameSize = ((JFrame) e.getSource()).getSize();
				// A copy of the keys, taken under the map's lock, so the polling thread may add
				// a handler meanwhile.
				for (Iterator i = new ArrayList(agentHandlerList.keySet()).iterator(); i
						.hasNext();) {
					IPEntry ip = (IPEntry) i.next();
					RootAgentHandler handler = (RootAgentHandler) agentHandlerList
							.get(ip);
					// Each agent panel lays out its controller panels for the new frame size.
					handler.agentPanel.drawCtlrPanels(frameSize);
				}
			}
		});

		/************** Help | About ************************/
		mItemAbout.addActionListener(new Frame1_jMenuHelpAbout_ActionAdapter(
				this));
		labStatus.setText(" ");
		flayStatus.setAlignment(FlowLayout.LEFT);
		flayStatus.setHgap(0);
		flayStatus.setVgap(0);
		panRootList.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		contentPane.add(panRootList, BorderLayout.CENTER);
		panRootList.getViewport().add(tpanRootList);
		contentPane.add(panStatus, BorderLayout.SOUTH);
		panStatus.add(labStatus, null);
		setJMenuBar(menubar);
		menubar.add(menuSys);
		menubar.add(menuHelp);
		menuSys.add(mitmAddRoot);
		menuSys.add(mitmRefresh);
		menuSys.add(mitmExit);
		menuHelp.add(mItemAbout);

		// Every tab starts with the connecting icon; setJTabbedPaneInfo replaces it once the
		// handler reports a status.
		ImageIcon icon = getImageIcon("icon_connecting");
		/* 每个标签都插入到最前面 */
		int j = 0;
		// j stays 0, so each panel is inserted at the front and the calls below address the tab
		// just added; earlier tabs move right, giving the reverse of the map's iteration order.
		for (Iterator i = agentHandlerList.keySet().iterator(); i.hasNext();) {
			IPEntry ip = (IPEntry) i.next();
			RootAgentHandler handler = (RootAgentHandler) agentHandlerList.get(ip);
			/* 把RootAgent的表示场所推出去 */
			tpanRootList.add(handler.agentPanel, j);
			/* 对Root Agent的标签设定初始表示 */
			tpanRootList.setIconAt(j, icon);
			/* 画面标题 */
			tpanRootList.setTitleAt(j, ip.ip);
			/* 背景色 */
			tpanRootList.setBackgroundAt(j, mainBackground);
		}
		

		// Polling starts only after the tabs exist, because a new handler's tab is looked up and
		// added through the tab pane.
		pollingThread.setName("Main-Polling");
		pollingThread.start();
	}

	/**
	 * set text per language
	 */
	public void setText() {
		// Colors come from initProperty and all menu texts from the language file, so this can be
		// called again to re-apply them after those change.
		setBackground(mainBackground);
		tpanRootList.setBackground(mainBackground);
		panRootList.getViewport().setBackground(mainBackground);
		/* WINDOW TITLE ICON & TITLE */
		setIconImage(getImageIcon("icon_title").getImage());
		// The window title is a setting, not a language entry, so it is not translated.
		setTitle(getSets("productName"));
		menuSys.setText(getProperty("menuSystem"));
		menuHelp.setText(getProperty("menuHelp"));
		mitmAddRoot.setText(getProperty("menuAddRootAgent"));
		mitmRefresh.setText(getProperty("menuRefresh"));
		mitmExit.setText(getProperty("menuSysExit"));
		mItemAbout.setText(getProperty("menuAbout"));
		this.validate();
		this.repaint();
	}

	/**
	 * User login给予画面用Controller位置资讯档 "cm_ctlrs.txt"
	 */
	private void initUserCtlrList() {
		getListEntry(userCtlrListFile, userCtlrList);
	}

	/**
	 * 把Root Agent的IPAddress读到agentList
	 */
	private void initRootAgentList() {
		getListEntry(agentListFile, agentList);
	}

	/**
	 * Fills the given list with one IPEntry per usable line of the file.
	 */
	private void getListEntry(String fileName, List list) {
		// Cleared first, so an unreadable or missing file leaves the list empty rather than
		// keeping old entries.
		list.clear();
		try {
			BufferedReader in = new BufferedReader(new FileReader(fileName));
			String line;
			while ((line = in.readLine()) != null) {
				// Blank lines and lines starting with // after trimming are skipped.
				line = line.trim();
				if (line.startsWith("//") || line.length() == 0) {
					// 以 // beginning是注释
					continue;
				}
				// Only the first whitespace-separated token is kept, so a line "hostA  rack note"
				// yields the entry "hostA".
				StringTokenizer token = new StringTokenizer(line);
				String ip = token.nextToken().trim();
				list.add(new IPEntry(ip));
			}
			in.close();
		} catch (IOException e) {
			// A missing file raises FileNotFoundException, an IOException, so it only prints this
			// message.
			System.err.println("Cannot read the " + fileName);
		}
	}

	/**
	 * Rewrites proxy.txt from agentList, one IP string per line, in list order; comment lines from
	 * the original file are not kept.
	 */
	public void saveAgentList() {
		if (!new File(agentListFile).exists()) {
			try {
				new File(agentListFile).createNewFile();
			} catch (IOException exIo) {
				exIo.printStackTrace();
			}
		}
		try {
			// FileWriter truncates the file, so entries removed from agentList disappear from
			// disk.
			BufferedWriter out = new BufferedWriter(new FileWriter(
					agentListFile));
			for (Iterator i = agentList.iterator(); i.hasNext();) {
				IPEntry ipEntry = (IPEntry) i.next();
				out.write(ipEntry.ip + "\n");
			}
			out.close();
		} catch (Exception ex) {
			// Any write failure is reported in a dialog titled like the add-agent prompt, and the
			// in-memory list is kept as it is.
			JOptionPane.showMessageDialog(this, getProperty("msgRootSaveFail"),
					getProperty("titleRequestRootIp"),
					JOptionPane.OK_OPTION);
		}
	}

	/**
	 * 初始化Property档
	 */
	private void initProperty() {
		try {
			// A missing default.sets or language file only prints a stack trace, leaving the
			// Properties empty so every lookup falls back to "not-defined".
			setsDef.load(MainFrame.class
					.getResourceAsStream("default.sets"));
			// sets and cfg now refer to the same object as setsDef, so the loads below add their
			// keys into the defaults and override them.
			sets = setsDef;
			cfg = setsDef;
			// The language file name comes from the LangFile setting with #LANG# replaced, for
			// example "en" for LANG_ENGLISH, and is read with the UTF-16 charset name.
			langDef.load(MainFrame.class
					.getResourceAsStream(getSets("LangFile").replaceAll(
							"#LANG#", language[langType])), "UTF-16");
			// lang and langDef are one object here, so getProperty's two-level lookup acts as a
			// single lookup.
			lang = langDef;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Optional overrides from cm_customize.sets in the working directory; absence is not an
		// error.
		try {
			FileInputStream in = new FileInputStream(new File("cm_customize.sets"));
			sets.load(in);
			in.close();
			System.out.println("customized-set file found.");
		} catch (Exception ex) {
			sets = setsDef;
		}
		// Optional overrides from cm_cfg.sets; since cfg is the same object as sets, its keys are
		// visible to getSets too.
		try {
			FileInputStream in = new FileInputStream(new File("cm_cfg.sets"));
			cfg.load(in);
			in.close();
			System.out.println("customized-cfg file found.");
		} catch (Exception ex) {
			cfg = setsDef;
		}
		// Per-model flags read by getModelSupport; if the file is absent every model reads as not
		// supported.
		try {
			FileInputStream in = new FileInputStream(new File("modellist.sets"));
			setsModels.load(in);
			in.close();
			System.out.println("modellist-set file found.");
		} catch (Exception ex) {
			System.out.println("modellist-set file not found");
			gotModelList = false;
		}		
		
		// Each color is built from three integer settings; a missing component yields
		// "not-defined", parseInt throws, and the exception ends initValue so the constructor
		// skips building the window.
		mainBackground = new Color(Integer.parseInt(getSets("mainBackgroundColor_R")),Integer.parseInt(getSets("mainBackgroundColor_G")),Integer.parseInt(getSets("mainBackgroundColor_B")));
		secondBackground = new Color(Integer.parseInt(getSets("secondBackgroundColor_R")),Integer.parseInt(getSets("secondBackgroundColor_G")),Integer.parseInt(getSets("secondBackgroundColor_B")));
		mainForeground = new Color(Integer.parseInt(getSets("mainForegroundColor_R")),Integer.parseInt(getSets("mainForegroundColor_G")),Integer.parseInt(getSets("mainForegroundColor_B")));
		buttonColor = new Color(Integer.parseInt(getSets("buttonColor_R")),Integer.parseInt(getSets("buttonColor_G")),Integer.parseInt(getSets("buttonColor_B")));
		selectedBackground = new Color(Integer.parseInt(getSets("SelectedBackgroundColor_R")),Integer.parseInt(getSets("SelectedBackgroundColor_G")),Integer.parseInt(getSets("SelectedBackgroundColor_B")));
		selectedForeground = new Color(Integer.parseInt(getSets("SelectedForegroundColor_R")),Integer.parseInt(getSets("SelectedForegroundColor_G")),Integer.parseInt(getSets("SelectedForegroundColor_B")));		
		listSelectedForeground = new Color(Integer.parseInt(getSets("listSelectedForegroundColor_R")),Integer.parseInt(getSets("listSelectedForegroundColor_G")),Integer.parseInt(getSets("listSelectedForegroundColor_B")));		
		tableHeaderBackground = new Color(Integer.parseInt(getSets("tableHeaderBackgroundColor_R")),Integer.parseInt(getSets("tableHeaderBackgroundColor_G")),Integer.parseInt(getSets("tableHeaderBackgroundColor_B")));
		tableHeaderForeground = new Color(Integer.parseInt(getSets("tableHeaderForegroundColor_R")),Integer.parseInt(getSets("tableHeaderForegroundColor_G")),Integer.parseInt(getSets("tableHeaderForegroundColor_B")));
		tableRowBackground = new Color(Integer.parseInt(getSets("tableRowBackgroundColor_R")),Integer.parseInt(getSets("tableRowBackgroundColor_G")),Integer.parseInt(getSets("tableRowBackgroundColor_B")));
		tableRowForeground = new Color(Integer.parseInt(getSets("tableRowForegroundColor_R")),Integer.parseInt(getSets("tableRowForegroundColor_G")),Integer.parseInt(getSets("tableRowForegroundColor_B")));
		titleBackground = new Color(Integer.parseInt(getSets("titleBackgroundColor_R")),Integer.parseInt(getSets("titleBackgroundColor_G")),Integer.parseInt(getSets("titleBackgroundColor_B")));
		titleForeground = new Color(Integer.parseInt(getSets("titleForegroundColor_R")),Integer.parseInt(getSets("titleForegroundColor_G")),Integer.parseInt(getSets("titleForegroundColor_B")));
		frontViewBackground = new Color(Integer.parseInt(getSets("frontViewBackgroundColor_R")),Integer.parseInt(getSets("frontViewBackgroundColor_G")),Integer.parseInt(getSets("frontViewBackgroundColor_B")));
	}

	/**
	 * 初始化LOG
	 */
	private void initLog() {
		// Called after initProperty because the log flag is a setting, and before the list files
		// are read so their error messages go to the log.
		if (getSets("log").equals("true")) {
			try {
				log = new PrintStream(new FileOutputStream("cm_log.txt"));
				// Both System.out and System.err go to cm_log.txt, so later console messages,
				// including stack traces, are written there; mitmExit closes this stream.
				System.setOut(log);
				System.setErr(log);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Looks in lang, then langDef, then falls back to the text "not-defined", so the result is
	 * never null.
	 */
	public String getProperty(String propName) {
		return lang.getProperty(propName, langDef.getProperty(propName,
				"not-defined"));
	}

	/**
	 * Markup in setting values is expanded: "a#P#b#BR#c" becomes "a", a blank line, "b", a
	 * newline, "c"; missing keys give "not-defined", never null.
	 */
	public String getSets(String propName) {
		return sets.getProperty(propName, setsDef.getProperty(propName,
				"not-defined")).replaceAll("#P#", "\n\n")
				.replaceAll("#BR#", "\n");
	}
	
	/**
	 * Case-insensitive "yes" or "check" (spaces trimmed) gives MODEL_SUPPORT; anything else,
	 * including a missing key, gives MODEL_NOT_SUPPORT.
	 */
	public int getModelSupport(String propName) {
		int rc = MODEL_NOT_SUPPORT;
		String strSupport = setsModels.getProperty(propName, "not-defined");
		if (strSupport.trim().equalsIgnoreCase("yes") || strSupport.trim().equalsIgnoreCase("check")) {
			rc = MODEL_SUPPORT;
		}
		return rc;
	}

	/**
	 * Same lookup and markup expansion as getSets, but reading cfg.
	 */
	public String getCfg(String propName) {
		return cfg.getProperty(propName, setsDef.getProperty(propName,
				"not-defined")).replaceAll("#P#", "\n\n").replaceAll("#BR#",
				"\n");
	}

	/**
	 * Resolves the icon file name from the setting named propName.
	 */
	public ImageIcon getImageIcon(String propName) {
		return getImageIcon(propName, null);
	}

	/**
	 * Loads an icon by setting name or by explicit path; an explicit path wins and skips the
	 * settings lookup.
	 */
	public ImageIcon getImageIcon(String propName, String iconPath) {
		ImageIcon icon = null;
		// getSets never returns null, so after this step iconPath is non-null whenever propName
		// was given.
		if (iconPath == null) {
			iconPath = getSets(propName);
		}
		if (iconPath != null) {
			// Only cache hits under the requested path are reused; a fallback icon is stored under
			// its fallback path.
			if (imageMap.containsKey(iconPath)) {
				icon = (ImageIcon) imageMap.get(iconPath);
			} else {
				try {
					// A file on disk with this path takes precedence over the bundled images/
					// resource of the same name.
					if (new File(iconPath).isFile()) {
						icon = new ImageIcon(iconPath);
					} else {
						icon = new ImageIcon(MainFrame.class
								.getResource("images/" + iconPath));
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					if (propName != null) {
						System.err.println("icon (" + propName
								+ ") not found: " + iconPath);
					} else {
						System.err.println("icon not found: " + iconPath);
					}
				}
				// A failed or zero-width image triggers a second try: the default setting's file
				// name under images/, or images/ plus the path when no setting name was given.
				if (icon == null || icon.getIconWidth() <= 0) {
					if (propName != null) {
						// setsDef is the same object as sets after initProperty, so this usually
						// yields the same file name as the first try.
						iconPath = "images/" + setsDef.getProperty(propName);
					} else {
						iconPath = "images/" + iconPath;
					}
					try {
						icon = new ImageIcon(MainFrame.class
								.getResource(iconPath));
					} catch (Exception ex) {
						if (propName != null) {
							System.err.println("icon (" + propName
									+ ") not found in default sets: "
									+ iconPath);
						} else {
							System.err.println("icon not found in default sets: "
									+ iconPath);
						}
					}
				}
				// Failed lookups are not cached, so a missing icon is retried on every call and
				// may return null.
				if (icon != null) {
					imageMap.put(iconPath, icon);
				}
			}
		}
		return icon;
	}

	/**
	 * 設定对象IP的JTABBEDPANE的表示
	 * 
	 * @param ip
	 * @param status
	 */
	public void setJTabbedPaneInfo(IPEntry ip, int status) {
		// Any open tab popup is closed, since its items may no longer match the new status.
		mnuPopup.setVisible(false);
		// The tab is found by its title being exactly the IP string; only the first match is
		// updated, and nothing happens if no tab has that title yet.
		for (int i = 0; i < tpanRootList.getTabCount(); i++) {
			if (!ip.ip.equals(tpanRootList.getTitleAt(i))) {
				continue;
			}
			ImageIcon icon = null;
			String tip = "";
			// Other status values clear the icon and tip.
			switch (status) {
			case RootAgentHandler.STATUS_OFFLINE:
				icon = getImageIcon("icon_offline");
				tip = getProperty("agentOffline").replaceAll("#IP#", ip.ip);
				break;
			case RootAgentHandler.STATUS_CONNECTING:
				icon = getImageIcon("icon_connecting");
				tip = getProperty("agentConnecting").replaceAll("#IP#", ip.ip);
				break;
			case RootAgentHandler.STATUS_READY:
				icon = getImageIcon("icon_ready");
				tip = getProperty("agentReady").replaceAll("#IP#", ip.ip);
				break;
			case RootAgentHandler.STATUS_QUERYING:
				icon = getImageIcon("icon_querying");
				tip = getProperty("agentQuerying").replaceAll("#IP#", ip.ip);
				break;
			case RootAgentHandler.STATUS_DEVICE_ERROR:
				icon = getImageIcon("icon_error");
				tip = getProperty("agentDeviceError").replaceAll("#IP#", ip.ip);
				break;
			case RootAgentHandler.STATUS_NOT_SUPPORT:
				icon = getImageIcon("icon_offline");
				tip = getProperty("agentNotSupport").replaceAll("#IP#", ip.ip);
				break;
			default:
			}
			// An unrecognized status leaves icon null and tip empty, clearing both on the tab.
			tpanRootList.setIconAt(i, icon);
			tpanRootList.setToolTipTextAt(i, tip);
			break;
		}
	}

	/**
	 * 覆写以便在窗口关闭时结束程序
	 * 
	 * @param e
	 *            WindowEvent
	 */
	protected void processWindowEvent(WindowEvent e) {
		// The superclass runs first so normal window handling happens, then closing the window
		// takes the same path as the Exit menu.
		super.processWindowEvent(e);
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			mitmExit_actionPerformed(null);
		}
	}

	/**
	 * FileEXITMenu処理
	 * 
	 * @param e
	 *            ActionEvent
	 */
	void mitmExit_actionPerformed(ActionEvent e) {
		// Only agents still in agentList are disconnected; a missing handler is skipped.
		for (int i = 0; i < agentList.size(); i++) {
			IPEntry ip = (IPEntry) agentList.get(i);
			RootAgentHandler agentHandler = (RootAgentHandler) agentHandlerList
					.get(ip);
			if (agentHandler != null) {
				agentHandler.disconnect();
			}
		}
		System.out.println("Application closed!!");
		// The flag is read again because log is only opened when it was "true" at startup.
		if (this.getSets("log").equals("true")) {
			log.flush();
			log.close();
		}
		// Ends the JVM, which also stops the polling and memory threads.
		System.exit(0);
	}

	/**
	 * Prompts repeatedly until a resolvable, not yet listed address is entered or the dialog is
	 * cancelled.
	 */
	void mitmAddRoot_actionPerformed(ActionEvent e) {
		boolean pass = true;
		String ip = null;
		do {
			pass = true;
			ip = JOptionPane.showInputDialog(this, getProperty("msgRequestRootIp"),
					getProperty("titleRequestRootIp"), JOptionPane.QUESTION_MESSAGE);
			if (ip == null) {
				return;
			}
			try {
				// Resolves the text as a host name or literal address; failure marks the entry
				// invalid but the duplicate check below still runs, so two warnings can follow.
				InetAddress.getByName(ip);
			} catch (UnknownHostException e1) {
				JOptionPane.showMessageDialog(this, getProperty("msgRootIpInvalid"),
						getProperty("titleRequestRootIp"), JOptionPane.WARNING_MESSAGE);
				pass = false;
			}
			// Duplicates are found by exact string comparison, so the same host written two ways
			// counts as two agents.
			Iterator i = agentList.iterator();
			while (i.hasNext()) {
				IPEntry entry = (IPEntry) i.next();
				if (entry != null && entry.ip.equals(ip)) {
					JOptionPane.showMessageDialog(this, getProperty("msgRootIpExists"),
							getProperty("titleRequestRootIp"), JOptionPane.WARNING_MESSAGE);
					pass = false;
				}
			}
			// The agent is only listed and saved here; its handler and tab appear when the polling
			// thread next walks agentList, up to pollingTime later.
			if (pass) {
				agentList.add(new IPEntry(ip));
				this.saveAgentList();
			}
		} while (!pass);
	}
	
	/**
	 * FileRefreshMenu处理
	 * 
	 * @param e
	 *            ActionEvent
	 */
	void mitmRefresh_actionPerformed(ActionEvent e) {
		// One polling pass over the known handlers, on a thread of its own so that a slow agent
		// does not hold the window.
		new Thread() {
			// Handlers are looked up by position in agentList; agents without a handler yet are
			// skipped here and left to the polling thread.
			public void run() {
				for (int i = 0; i < agentList.size(); i++) {
					RootAgentHandler handler = (RootAgentHandler) agentHandlerList.get(agentList.get(i));
					if (handler != null) {
						pollAgent(handler);
					}
				}
			}
		}.start();
	}

	private void mitmShowAgentLog_ActionPerformed(ActionEvent e) {
	}

	/**
	 * root agent 管理移除(加传入参数)
	 * 
	 * @param e
	 */
	private void mitmRemoveAgent_ActionPerformed(ActionEvent e, String ip) {
		// Closing the dialog returns a value other than YES or NO, which falls into the empty else
		// and changes nothing.
		int ret_type = JOptionPane.showConfirmDialog(this, getProperty("menuRemoveRootAgent_msg").replaceAll("#IP#", ip) + " ?", getProperty("MessageTitleQuestion"), JOptionPane.YES_NO_OPTION);
		
		if (JOptionPane.NO_OPTION == ret_type) {
			return;
		} else if (JOptionPane.YES_OPTION == ret_type) {
			if (ip == null) {
				return;
			}
			// entry is null if the IP is no longer listed; the map lookup then finds no handler
			// and the removals below change nothing.
			IPEntry entry = getRootAgent(ip);
			RootAgentHandler handler = (RootAgentHandler) agentHandlerList.get(entry);
			if (handler != null) {
				handler.remove();
			}
			agentList.remove(entry);
			agentHandlerList.remove(entry);
			saveAgentList();
		} else {
			// do nothing
		}
	}

	/**
	 * 管理controller追加(附加传入参数)
	 * 
	 * @param e
	 *            ActionEvent
	 * @param ip
	 *            String
	 */
	private void mitmAddController_ActionPerformed(ActionEvent e, String ip) {
		// The handler is passed to the dialog as looked up by IP, without a null check.
		if (ip == null) {
			return;
		}
		IPEntry entry = getRootAgent(ip);
		RootAgentHandler handler = (RootAgentHandler) agentHandlerList
				.get(entry);
		new AddControllerDialog(this, handler);
	}

	/**
	 * agent list 中取得指定ip之对象
	 * 
	 * @param ip
	 *            String
	 * @return IPEntry
	 */
	private IPEntry getRootAgent(String ip) {
		// Linear search by exact IP string; returns the first match or null.
		for (Iterator i = agentList.iterator(); i.hasNext();) {
			IPEntry entry = (IPEntry) i.next();

			if (entry.ip.equals(ip)) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * 定期对各Root Agent进行状态采集
	 */
	public void run() {
		// Loop body runs forever: walk agentList, make missing handlers and tabs, poll each
		// handler, then sleep pollingTime ms (10000 by default).
		System.out.println("Polling Thread(" + Thread.currentThread()
				+ ") Start");
		try {
			// An exception inside one pass, including one from invokeAndWait, is printed and the
			// loop continues with the next pass.
			while (true) {
				try {
					for (int i = 0; i < agentList.size(); i++) {
						IPEntry ip = (IPEntry) agentList.get(i);
						RootAgentHandler handler = (RootAgentHandler) agentHandlerList
								.get(ip);
						// Agents added through the menu have no handler yet; the handler is made
						// here, and its tab is built on the Swing event thread.
						if (handler == null) {
							/* 尚未开DEVICE的IP从RootAgentHandler新建设定 */
							handler = new RootAgentHandler(this, ip);
							/* 参照用MAP追加(key:IPEntry) */
							agentHandlerList.put(ip, handler);
							final RootAgentHandler added = handler;
							// invokeAndWait blocks this thread until the tab exists, so the tab
							// pane is only changed on the Swing event thread and before this agent
							// is polled.
							SwingUtilities.invokeAndWait(new Runnable() {
								public void run() {
									/* 用于取得新的IP分的索引 */
									int j = tpanRootList.getTabCount();
									/* 把RootAgent的画面推出去表示之中 */
									tpanRootList.add(added.agentPanel, j);
									/* 对Root Agent的STATUS表示方式（JTABBEDPANE标签）的设定 */
									setJTabbedPaneInfo(added.ip, added.getStatus());
									/* 画面标签 */
									tpanRootList.setTitleAt(j, ip.ip);
									/* 背景色 */
									tpanRootList.setBackgroundAt(j, mainBackground);
								}
							});
						}
						// Runs on the polling thread, so a slow connect or query delays only the
						// agents after it in this pass.
						pollAgent(handler);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// Only an interrupt during this sleep reaches the outer catch, which replaces the
				// thread.
				Thread.sleep(pollingTime);
			}
		} catch (InterruptedException ex) {
			ex.printStackTrace();
			System.err.println("Polling Thread(" + Thread.currentThread()
					+ ") has Exception, new Polling Thread restarting");
			// A new thread on the same Runnable takes over polling, and the interrupted one
			// returns.
			pollingThread = new Thread(this);
			pollingThread.start();
			System.out.println("Polling Thread(" + Thread.currentThread()
					+ ") Stop");
			return;
		}
	}

	/** One polling step of a root agent, for the polling pass and for Refresh. */
	void pollAgent(RootAgentHandler handler) {
		/* 如果STATUS是OFFLINE的情况，要CALL到CONNECT */
		if (handler.getStatus() == RootAgentHandler.STATUS_OFFLINE) {
			// After connect the status is read again, so an agent that becomes ready is queried in
			// the same step.
			handler.connect();
		}
		/* 如果STATUS是READY的情况，要CALL到QUERY */
		if (handler.getStatus() == RootAgentHandler.STATUS_READY) {
			handler.query();
		}
	}

	/**
	 * 各Root Agent's Tab Classes -- tpanRootList
	 * 
	 * @param e
	 *            MouseEvent
	 */
	void tpanRootList_mouseClicked(MouseEvent e) {
		// indexAtLocation returns -1 when the press is not on a tab, which skips the menu.
		int tabIdx = tpanRootList.indexAtLocation(e.getX(), e.getY());
		if (tabIdx >= 0) {
			// Called from mousePressed; the popup-trigger check covers platforms that open menus
			// on press, and the button check covers right-clicks elsewhere.
			if (e.isPopupTrigger() || e.getButton() == MouseEvent.BUTTON3) {
				String tabIp = tpanRootList.getTitleAt(tabIdx);
				IPEntry ip = getRootAgent(tabIp);
				if (ip == null) {
					return;
				}
				RootAgentHandler handler = (RootAgentHandler) agentHandlerList
						.get(ip);
				final String strIp = ip.ip;
				// Items are rebuilt for the clicked tab each time; strIp is captured as a final
				// copy so the listeners act on this agent.
				mnuPopup.removeAll();
				if (handler.getStatus() == RootAgentHandler.STATUS_READY) {
					JMenuItem mnuItem = new JMenuItem(
							getProperty("menuShowAgentEventLog"));
					mnuItem.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							mitmShowAgentLog_ActionPerformed(e);
						}
					});
				}
				// The remove item's label shows the tab's IP in place of #IP#.
				JMenuItem mnuItem = new JMenuItem(getProperty(
						"menuRemoveRootAgent").replaceAll("#IP#", tabIp));
				mnuItem.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						mitmRemoveAgent_ActionPerformed(e, strIp);
					}
				});
				mnuPopup.add(mnuItem);
				mnuItem = new JMenuItem(getProperty("menuAddController"));
				mnuItem.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						mitmAddController_ActionPerformed(e, strIp);
					}
				});
				mnuPopup.add(mnuItem);
				// Shown at the click point in tab-pane coordinates.
				mnuPopup.show(tpanRootList, e.getX(), e.getY());
			}
		}
	}

	/**
	 * 记忆体监视用THREAD
	 * <p>
	 * 空闲记忆体不足十分之一(1/10)、并且距离上一次GC执行时超过10秒以上的场合执行GC(垃圾记忆体回收器)
	 */
	class MemoryMonitorThread extends Thread {
		/**
		 * Time of the last forced collection in ms; 0 lets the first low-memory check collect at
		 * once.
		 */
		long lastGcTime = 0;

		/**
		 * Every 5 seconds compares free to total heap; with 15 MB free of 200 MB the ratio 0.075
		 * is below 0.1, so it collects if more than 10 seconds have passed since the last
		 * collection.
		 */
		public void run() {
			double maxMem = 0;
			double totalMem = 0;
			double freeMem = 0;
			try {
				while (true) {
					maxMem = Runtime.getRuntime().maxMemory();
					freeMem = Runtime.getRuntime().freeMemory();
					totalMem = Runtime.getRuntime().totalMemory();
					long current = (new Date()).getTime();
					if (freeMem / totalMem < 0.1
							&& (current - lastGcTime) > 10 * 1000) {
						System.runFinalization();
						System.gc();
						lastGcTime = current;
						freeMem = Runtime.getRuntime().freeMemory();
						// Prints the free heap in MB after the collection.
						System.out.println("GC: F=" + freeMem / (1024 * 1024));
					}
					Thread.sleep(5 * 1000);
				}
			} catch (Exception ex) {
				// Any exception, including an interrupt during the sleep, ends the monitor without
				// a restart.
				return;
			}
		}
	}
}
