/*
 * Lets a user add and remove WebSocket proxy entries for IIS or Apache, either in a Swing window
 * or through command-line options. main picks the mode: with no arguments it opens the window.
 * Otherwise parseCmdLineArgs builds a WSProxyInfo, populateConfigs loads the saved entries into
 * the static configs list, and an installer chosen by web server installs or removes the module
 * before WSProxyConfigParser writes the property file. In the window, getConfigList fills the
 * display list and the parallel configElements list from the same saved entries, and the Remove
 * handler keeps both lists and the saved file in step. populateConfigs has to run before
 * isSiteConfigured, getProxyConfiguration or handleRemoveAllConfig, because they read configs.
 */
package coldfusion.tagext.net.websocket.server.proxy.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class WSProxyConfigurationFrame extends JFrame {

	/**
	 * Used as the window title only on the no-argument path of main.
	 */
	private static final String TITLE = "WebSocket Proxy Configuration";

	private final JPanel contentPanel = new JPanel();

	/**
	 * Holds one display string per entry; row i describes the WSProxyInfo at index i of
	 * configElements, because addConfigEntry appends to both together and Remove deletes the same
	 * index from both.
	 */
	private DefaultListModel listModel = new DefaultListModel();

	private DefaultListSelectionModel listSelectionModel = new DefaultListSelectionModel();

	private JList proxyList = new JList(listModel);

	private JButton addButton;

	private JButton close;

	private JButton removeButton;

	/**
	 * Static handle to the window opened by main; the Close handler disposes it and the Remove
	 * confirmation uses it as parent.
	 */
	static WSProxyConfigurationFrame dialog;

	/**
	 * Raw list of WSProxyInfo kept parallel to listModel, so a selected row index can be turned
	 * back into its entry.
	 */
	private ArrayList configElements = new ArrayList();

	/**
	 * Assigned by populateConfigs; the Remove handler uses it to drop and save entries.
	 */
	private static WSProxyConfigParser propEditor;

	static ResourceBundle message_bundle = ResourceBundle.getBundle("coldfusion.tagext.net.websocket.server.proxy.ui.Messages");

	/**
	 * Used when no port option is given.
	 */
	private static String DEFAULT_PROXY_PORT = "8581";

	/**
	 * Replaced with a fresh list on each populateConfigs call.
	 */
	static ArrayList<WSProxyInfo> configs;

	public static void main(String[] args) {
		try {
			// The constructor already packs and shows the window, so the title is set after it is
			// visible.
			if (args.length == 0) {
				dialog = new WSProxyConfigurationFrame();
				dialog.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				dialog.setVisible(true);
				dialog.setTitle(TITLE);
				return;
			}
			WSProxyInfo proxyInfo = null;
			try {
				proxyInfo = parseCmdLineArgs(args);

				// A null result means the usage text was printed, so nothing further is done.
				if (proxyInfo == null) {
					return;
				}
			} catch (Exception e) {
				System.out.println(message_bundle.getString("WSProxyConfigurationFrame.parse_error") + e.getLocalizedMessage());

				return;
			}
			// Loads saved entries before any lookup against them below.
			populateConfigs();

			
			// configure proxy using command line option 
			
			WSProxyConfigParser proxyEditor = WSProxyConfigParser.getInstance();
			if (proxyInfo.isRemoveAll()) {
				handleRemoveAllConfig(proxyEditor);
				return;
			}

			ProxyInstaller proxyInstaller;
			// Any casing of IIS selects the IIS installer; every other value falls to Apache.
			// parseCmdLineArgs has already reduced the value to "IIS" or "Apache".
			if (proxyInfo.getWebServer().equalsIgnoreCase("IIS")) {
				proxyInstaller = IISProxyInstaller.getInstance();
			} else {
				proxyInstaller = ApacheProxyInstaller.getInstance();
			}

			if (!proxyInfo.isRemove()) {
				// configure site
				if (isSiteConfigured(proxyInfo)) {
					if (proxyInfo.getWebServer() == "IIS")
						System.out.println(message_bundle.getString("WSProxyConfigurationFrame.site_error1"));
					else
						System.out.println(message_bundle.getString("WSProxyConfigurationFrame.site_error2"));
					return;
				}
				// A false result becomes an exception that the outer catch prints with the
				// error-reason prefix.
				if (!proxyInstaller.installProxy(proxyInfo)) {
					throw new Exception(message_bundle.getString("WSProxyConfigurationFrame.config_error"));
				}

				if (proxyInfo.getWebServer().equalsIgnoreCase("Apache")) {
					System.out.println(message_bundle.getString("WSProxyConfigurationFrame.config_apache_succ"));
				} else {
					System.out.println(message_bundle.getString("WSProxyConfigurationFrame.config_succ"));
				}
			} else {

				// The lookup matches the saved entry whose directory or site equals the requested
				// one, ignoring case, as isSiteConfigured does.
				WSProxyInfo info = getProxyConfiguration(proxyInfo.getWebServerDir());
				if (info == null) {
					System.out.println(message_bundle.getString("WSProxyConfigurationFrame.no_config"));
					return;
				}
				// The entry is dropped from the parser before the module is removed; when removal
				// fails, the thrown exception skips the save below.
				proxyEditor.removeElement(info);
				if (!proxyInstaller.removeProxy(info)) {
					throw new Exception(message_bundle.getString("WSProxyConfigurationFrame.remove_error"));
				}
				if (info.getWebServer().equalsIgnoreCase("Apache")) {
					System.out.println(message_bundle.getString("WSProxyConfigurationFrame.remove_apache_succ"));
				} else {
					System.out.println(message_bundle.getString("WSProxyConfigurationFrame.remove_succ"));
				}
			}

			// Reached only after a successful install or remove; the remove-all path saves on its
			// own and returns earlier.
			proxyEditor.writePropertyFile();

			return;
		} catch (Exception e) {
			// A HeadlessException is matched by class name and not printed; any other failure is
			// reported with its message.
			if (!e.getClass().getName().equals("java.awt.HeadlessException")) {
				System.out.println(message_bundle.getString("WSProxyConfigurationFrame.config_error_reason") + e.getLocalizedMessage());
			}
		}
	}

	/**
	 * Removes every saved proxy, picking the installer per entry from its web server, then saves
	 * once. With no entries it throws before anything is written; an entry whose module is not
	 * removed stays saved, and then no success is reported.
	 */
	private static void handleRemoveAllConfig(WSProxyConfigParser proxyEditor) throws Exception, IOException {
		ArrayList<WSProxyInfo> infos = new ArrayList<WSProxyInfo>(configs);
		if (infos.size() == 0) {
			throw new Exception(message_bundle.getString("WSProxyConfigurationFrame.no_proxy_config"));
		}
		boolean removed = true;
		for (int i = 0; i < infos.size(); i++) {
			WSProxyInfo proxyInfo = infos.get(i);
			ProxyInstaller proxyInstaller;
			if (proxyInfo.getWebServer().equalsIgnoreCase("IIS")) {
				proxyInstaller = IISProxyInstaller.getInstance();
			} else {
				proxyInstaller = ApacheProxyInstaller.getInstance();
			}
			if (proxyInstaller.removeProxy(proxyInfo)) {
				proxyEditor.removeElement(proxyInfo);
			} else {
				removed = false;
			}
		}
		proxyEditor.writePropertyFile();
		if (!removed) {
			throw new Exception(message_bundle.getString("WSProxyConfigurationFrame.remove_error"));
		}
		System.out.println(message_bundle.getString("WSProxyConfigurationFrame.remove_all_proxy"));
	}

	/**
	 * Case-insensitive match on directory or site, so "C:\Apache\conf" and "c:\apache\conf" count
	 * as the same place.
	 */
	static boolean isSiteConfigured(WSProxyInfo proxyInfo) {
		for (int i = 0; i < configs.size(); i++) {
			if (configs.get(i).getWebServerDir().equalsIgnoreCase(proxyInfo.getWebServerDir()))

			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the first saved entry whose directory or site matches ignoring case, or null when
	 * none does.
	 */
	private static WSProxyInfo getProxyConfiguration(String config) {
		for (int i = 0; i < configs.size(); i++) {
			if (config.equalsIgnoreCase(configs.get(i).getWebServerDir())) {
				return configs.get(i);
			}
		}

		return null;
	}

	/**
	 * Each token is lower-cased and checked against the accepted names, each allowed with or
	 * without a leading dash. Flag options take no value; the rest consume the following argument
	 * and are stored under the name without its dash. For example "-PORT 9000" and "port 9000"
	 * both end as port=9000, and a repeated option keeps its last value. removeall overrides
	 * everything else and skips validation.
	 */
	private static WSProxyInfo parseCmdLineArgs(String[] args) throws Exception {
		boolean isRemove = false;
		boolean isRemoveAll = false;
		boolean is32BitProxy = false;

		List<String> validCmdLineOptions = new ArrayList<String>();
		validCmdLineOptions.add("host");
		validCmdLineOptions.add("-host");
		validCmdLineOptions.add("port");
		validCmdLineOptions.add("-port");
		validCmdLineOptions.add("ws");
		validCmdLineOptions.add("-ws");
		validCmdLineOptions.add("dir");
		validCmdLineOptions.add("-dir");
		validCmdLineOptions.add("site");
		validCmdLineOptions.add("-site");
		validCmdLineOptions.add("connectionpoolsize");
		validCmdLineOptions.add("-connectionpoolsize");
		validCmdLineOptions.add("r");
		validCmdLineOptions.add("-r");
		validCmdLineOptions.add("remove");
		validCmdLineOptions.add("-remove");
		validCmdLineOptions.add("removeall");
		validCmdLineOptions.add("-removeall");
		validCmdLineOptions.add("ws32");
		validCmdLineOptions.add("-ws32");
		validCmdLineOptions.add("usage");
		validCmdLineOptions.add("-usage");

		Properties cmdLineOptions = new Properties();
		for (int i = 0; i < args.length; i++) {
			String optionName = args[i].toLowerCase();
			if (optionName == null) {
				break;
			}
			if (!validCmdLineOptions.contains(optionName)) {
				throw new Exception(message_bundle.getString("WSProxyConfigurationFrame.invalid_option"));
			}
			// Usage stops parsing at once, whatever options came before it.
			if (optionName.equalsIgnoreCase("-usage") || optionName.equalsIgnoreCase("usage")) {
				System.out.println("\nUsage: \nTo use GUI:\n       java -jar {CF-Home}/cfusion/lib/wsproxyconfig.jar\nTo use command line to specify options:\n        java -jar {CF-Home}/cfusion/lib/wsproxyconfig.jar [options]\n\nOptions\nTo configure websocket proxy module:\n        -ws <IIS|Apache> -dir <path> | -site <site> \n        [-host <hostname>] (default=localhost)\n        [-port <port number>] (default=8581)\n        [-connectionpoolsize <number of connections in connection pool>] connection pool size (default=10)\n\nTo remove websocket proxy module:\n        -r|-remove -ws <IIS|Apache> -dir <path> | -site <site>\n        -removeall \n\nTo get this usage: \n        -usage\n\nDescriptions\n        -ws <IIS|Apache>        Web Server\n        -dir <path>             Apache conf directory\n        -site <site>            IIS web site name\n        -host <hostname>        ColdFusion server address\n        -port <port number>     Port on which ColdFusion listening for Websocket connection\n        -connectionpoolsize      <connection pool size>  Mumber of connections in connection pool\n        -ws32                   Used to configure 32 bit webserver on 64 bit windows");
				return null;
			}
			if (optionName.equalsIgnoreCase("-r") || optionName.equalsIgnoreCase("r") || optionName.equalsIgnoreCase("-remove")
					|| optionName.equalsIgnoreCase("remove")) {
				isRemove = true;
			} else if (optionName.equalsIgnoreCase("-removeall") || optionName.equalsIgnoreCase("removeall")) {

				isRemoveAll = true;

			} else if (optionName.equalsIgnoreCase("-ws32") || optionName.equalsIgnoreCase("ws32")) {

				is32BitProxy = true;

			} else {
				// Value-taking options step past their value so the next loop pass reads the
				// following option name.
				i++;
				String optionValue = args[i];
				if (optionValue == null) {
					break;
				}
				if ((optionName.equals("-ws")) || (optionName.equals("ws"))) {

					// The web server value is checked ignoring case and then stored in its
					// canonical spelling, so "apache" is kept as "Apache".
					if ((!optionValue.equalsIgnoreCase("IIS")) && (!optionValue.equalsIgnoreCase("Apache"))) {
						throw new Exception(message_bundle.getString("WSProxyConfigurationFrame.invalid_ws"));
					}
					if (optionValue.equalsIgnoreCase("IIS")) {
						optionValue = "IIS";
					} else if (optionValue.equalsIgnoreCase("Apache")) {
						optionValue = "Apache";
					}
				}

				if (optionName.startsWith("-")) {
					optionName = optionName.substring(1);
				}

				cmdLineOptions.put(optionName, optionValue);
			}
		}

		if (isRemoveAll) {
			WSProxyInfo proxyInfo = new WSProxyInfo();
			proxyInfo.setRemoveAll(true);
			return proxyInfo;
		}
		validateProxyConfiguration(cmdLineOptions);

		WSProxyInfo wsProxyInfoObj = new WSProxyInfo();
		wsProxyInfoObj.setWebserver(cmdLineOptions.getProperty("ws"));
		// When both dir and site are given, dir is the one stored.
		if (cmdLineOptions.getProperty("dir") != null) {
			wsProxyInfoObj.setWebServerDirectory(cmdLineOptions.getProperty("dir"));
		} else if (cmdLineOptions.getProperty("site") != null) {
			wsProxyInfoObj.setWebServerDirectory(cmdLineOptions.getProperty("site"));
		}

		// Missing host defaults to localhost.
		String host = cmdLineOptions.getProperty("host");
		if (host != null) {
			wsProxyInfoObj.setHost(host);
		} else {
			wsProxyInfoObj.setHost("localhost");
		}

		String port = cmdLineOptions.getProperty("port");
		if (port != null) {
			wsProxyInfoObj.setServerConnectport(port);
		} else {
			wsProxyInfoObj.setServerConnectport(DEFAULT_PROXY_PORT);
		}
		String poolSize = cmdLineOptions.getProperty("connectionpoolsize");
		if (poolSize != null) {
			wsProxyInfoObj.setConnectionPoolSize(poolSize);
		} else {
			// Missing pool size takes the installer's default constant.
			wsProxyInfoObj.setConnectionPoolSize(ProxyInstaller.DEFAULT_CONNECTION_POOL_SIZE);
		}
		wsProxyInfoObj.setIsRemove(isRemove);
		if (is32BitProxy) {
			// Only the ws32 flag sets bitness; otherwise it is left as WSProxyInfo starts it.
			wsProxyInfoObj.setBitness("bitness32");
		}

		return wsProxyInfoObj;
	}

	/**
	 * ws is always required; IIS then requires site and any other server requires dir. For example
	 * "-ws Apache -site Default" fails for want of dir.
	 */
	private static void validateProxyConfiguration(Properties cmdLineOptions) throws Exception {
		if (cmdLineOptions.get("ws") == null) {
			throw new Exception(message_bundle.getString("WSProxyConfigurationFrame.no_ws_option"));
		}
		if (cmdLineOptions.get("ws").toString().equalsIgnoreCase("IIS")) {
			if (cmdLineOptions.get("site") == null) {
				throw new Exception(message_bundle.getString("WSProxyConfigurationFrame.no_site_option"));
			}
		} else if (cmdLineOptions.get("dir") == null) {
			throw new Exception(message_bundle.getString("WSProxyConfigurationFrame.no_config_option"));
		}
	}

	/**
	 * Builds the list panel, then the button panel, which also loads saved entries into the list;
	 * a failure there shows an error dialog, and listeners are still attached and the window
	 * shown.
	 */
	public WSProxyConfigurationFrame() {


		try {
			{
				// Initial size, before pack resizes the window to its content.
				setSize(443, 174);
				this.setAlwaysOnTop(true);
			}
			this.setLocationRelativeTo(this.rootPane);
			Container container = getContentPane();
			Font font = new Font("Serif", Font.BOLD, 13);
			{
				createAListPanel(container, font);
				createButtonPanel(container, font);
			}
		}

		catch (Exception exp) {
			JOptionPane message = new JOptionPane(exp.getMessage(), JOptionPane.ERROR_MESSAGE);
			JDialog dialog = message.createDialog("Error");
			dialog.setAlwaysOnTop(true);

			dialog.setVisible(true);
		}

		// Listeners are attached only after the buttons exist.
		addListeners();
		pack();
		setVisible(true);
	}

	// GUI event listeners

	private void addListeners() {
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Clears the selection before the add dialog opens, which also fires a selection
				// event.
				listSelectionModel.clearSelection();
				WSProxyAddConfigDialog dialog = new WSProxyAddConfigDialog(WSProxyConfigurationFrame.this);
				dialog.setLocationRelativeTo(WSProxyConfigurationFrame.this);
				dialog.setAlwaysOnTop(true);

				dialog.setTitle(message_bundle.getString("WSProxyConfigurationFrame.add_title"));
				dialog.setVisible(true);
			}
		});

		removeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int selectedRows[] = proxyList.getSelectedIndices();
				// walk backwards so removals do not shift the indices still to be handled
				for (int i = selectedRows.length - 1; i >= 0; i--) {
					// The row index maps straight into configElements because both lists share
					// order.
					WSProxyInfo proxyInfo = (WSProxyInfo) configElements.get(selectedRows[i]);

					try {
						ProxyInstaller proxyInstaller = null;
						// Exact-case comparison here; any other value uses the Apache installer.
						if (proxyInfo.getWebServer().equals("IIS")) {
							proxyInstaller = IISProxyInstaller.getInstance();
						} else {
							proxyInstaller = ApacheProxyInstaller.getInstance();
						}
						// One confirmation per selected entry, so selecting three rows gives three
						// prompts; No or closing the prompt leaves that entry.
						int result = JOptionPane.showConfirmDialog(dialog,
								message_bundle.getString("WSProxyConfigurationFrame.remove_confirm_part1") + proxyInfo.getWebServerDir()
										+ message_bundle.getString("WSProxyConfigurationFrame.remove_confirm_part2"),
								message_bundle.getString("WSProxyConfigurationFrame.remove_confirm_part3"), JOptionPane.YES_NO_OPTION);

						switch (result) {
						// On Yes, the row and stored entry are removed and the file is saved
						// only when the installer reports success; otherwise the list keeps the
						// row.
						case JOptionPane.YES_OPTION:
							if (proxyInstaller.removeProxy(proxyInfo)) {
								configElements.remove(selectedRows[i]);
								propEditor.removeElement(proxyInfo);
								propEditor.writePropertyFile();
								listModel.remove(selectedRows[i]);
							}
							break;
						}
					} catch (Exception ex) {

						// A failure on one entry shows an error and the loop goes on with the next
						// selected row.
						JOptionPane message = new JOptionPane(ex.getMessage(), JOptionPane.ERROR_MESSAGE);

						JDialog dialog = message.createDialog("Error");
						dialog.setAlwaysOnTop(true);
						dialog.setVisible(true);
					}

				}
			}
		});

		close.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Closing the window ends the whole process.
				dialog.dispose();
				System.exit(0);
			}
		});

		proxyList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Any selection change enables Remove; only getConfigList disables it.
				removeButton.setEnabled(true);
			}
		});
	}

	/**
	 * @param container
	 * @param font
	 *            This method creates the button panel destined at the bottom of the container
	 */
	private void createButtonPanel(Container container, Font font) throws Exception {
		JPanel buttonPanel = new JPanel();

		addButton = new JButton();
		addButton.setText(message_bundle.getString("WSProxyConfigurationFrame.add_label"));
		buttonPanel.add(addButton);

		removeButton = new JButton();
		removeButton.setText(message_bundle.getString("WSProxyConfigurationFrame.remove_label"));
		buttonPanel.add(removeButton);

		close = new JButton();
		close.setText(message_bundle.getString("WSProxyConfigurationFrame.close_label"));
		buttonPanel.add(close);

		// Must follow creation of removeButton, since getConfigList disables that button first.
		proxyList = getConfigList();
		proxyList.setVisibleRowCount(4);
		proxyList.setFont(font);
		container.add(buttonPanel, BorderLayout.SOUTH);
	}

	/**
	 * @param container
	 * @param font
	 *            This method creates a list panel with a scroll bar
	 */
	private void createAListPanel(Container container, Font font) {
		JScrollPane listScrollPane = new JScrollPane(proxyList);

		JPanel listPanel = new JPanel();
		listPanel.setBackground(Color.white);
		// Titled border around the list, taken from the message bundle.
		listPanel.setBorder(BorderFactory.createTitledBorder(message_bundle.getString("WSProxyConfigurationFrame.dialog_title")));
		listPanel.add(listScrollPane);

		container.add(listPanel, BorderLayout.CENTER);

		JLabel label = new JLabel("Last Selection:");
		label.setFont(font);
	}

	/**
	 * @param proxyInfo
	 *            This method is used to add an entry in the config dialog's scroll pane.
	 */
	void addConfigEntry(WSProxyInfo proxyInfo) throws Exception {
		// Builds text of the form "[ host:port ] server : dir"; with a null host and port 8581 it
		// starts "[ :8581 ]". An entry whose text is already listed is skipped and not added to
		// configElements, so the two lists stay aligned.
		String displayText = proxyInfo.formatWebServerDir();
		String host = proxyInfo.getHost();
		if (proxyInfo.getHost() == null) {
			host = "";
		}
		String configEntry = "[ " + host + ":" + proxyInfo.getServerConnectport() + " ] "
				+ proxyInfo.getWebServerDisplay(proxyInfo.getWebServer()) + " : " + displayText;
		if (listModel.contains(configEntry)) {
			return;
		}
		listModel.addElement(configEntry);
		configElements.add(proxyInfo);
		// Re-packs so the window grows to fit the new row.
		this.pack();
	}

	/**
	 * @return javax.swing.JList This method returns the list panel with all the web server configuration entries(if any)
	 */
	private JList getConfigList() throws Exception {
		// Remove stays disabled until the user selects a row.
		removeButton.setEnabled(false);
		populateConfigs();
		if (configs.size() != 0) {
			for (int i = 0; i < configs.size(); i++) {
				WSProxyInfo proxyInfo = configs.get(i);
				try {
					addConfigEntry(proxyInfo);
				} catch (Exception e) {
					// Any failure adding an entry is replaced by one load error, which the
					// constructor shows in a dialog.
					throw new Exception(message_bundle.getString("WSProxyConfigurationFrame.config_load_error"));
				}
			}
		}
		// Allows several separate rows to be selected, which the Remove handler processes from the
		// last index back.
		listSelectionModel.setSelectionMode(DefaultListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		proxyList.setSelectionModel(listSelectionModel);
		proxyList.setBorder(new EtchedBorder());
		return proxyList;
	}

	/**
	 * This method loads the configuration entries. The configuration entries are loaded from properties file.
	 */
	private static void populateConfigs() {
		// Rebuilds configs from scratch, reading full entries until the parser returns null and
		// skipping entries it cannot turn into a WSProxyInfo.
		configs = new ArrayList();

		propEditor = WSProxyConfigParser.getInstance();

		String fullEntry = null;
		while ((fullEntry = propEditor.nextFullEntry()) != null) {
			WSProxyInfo proxyInfo = propEditor.getWSProxyInfo(fullEntry);
			if (proxyInfo != null)
				configs.add(proxyInfo);
		}
	}

	/**
	 * Returns the shared static list itself, so callers see later reloads.
	 */
	public ArrayList<WSProxyInfo> getConfigurations() {

		return configs;
	}

}
