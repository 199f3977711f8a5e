/*
 * Shows a dialog that collects an application-server host and port, a web server, and that
 * server's target, which is either a configuration directory or an IIS site. On OK it fills a
 * WSProxyInfo, hands it to the matching proxy installer and, if the install reports success,
 * passes it to the owning configuration frame. The constructor stacks three panels (app server,
 * web server, buttons) and only then wires the listeners, because getWebServerPanel creates
 * webServerCombo, which the listeners need. The web-server choice switches which inputs are
 * enabled: the directory field and browse button for non-IIS servers, or the site combo and
 * bitness checkbox for IIS. All the listeners share one wsInfo instance.
 */
package coldfusion.tagext.net.websocket.server.proxy.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

public class WSProxyAddConfigDialog extends JDialog
{
	/**
	 * Text prefilled in portFld; the user can overwrite it before pressing OK.
	 */
	private static final String DEFAULT_CONNECT_PORT = "8583";
	private static final String WEBSERVER_PANEL_TITLE = WSProxyConfigurationFrame.message_bundle.getString("WSProxyAddConfigDialog.ws_panel_title");
	private static final String WEB_SERVER_PROMPT = WSProxyConfigurationFrame.message_bundle.getString("WSProxyAddConfigDialog.ws_prompt");
	private static final String WEBSERVER_LABEL = WSProxyConfigurationFrame.message_bundle.getString("WSProxyAddConfigDialog.ws_name");
	private static final String IIS_PROMPT = WSProxyConfigurationFrame.message_bundle.getString("WSProxyAddConfigDialog.ws_choose_iis");
	private static final String WEBSITE_LABEL = WSProxyConfigurationFrame.message_bundle.getString("WSProxyAddConfigDialog.ws_iis");
	private static final String WEBSERVER_DIR_LABEL = WSProxyConfigurationFrame.message_bundle.getString("WSProxyAddConfigDialog.ws_config_dir");
	/**
	 * Literal button text for the directory browser; unlike the other labels it does not come from
	 * the message bundle.
	 */
	private static final String CHOOSE_DIR_BUTTON = "...";
	private static final String AP_WEBSITE_LABEL = WSProxyConfigurationFrame.message_bundle.getString("WSProxyAddConfigDialog.ws_apache_site");
	private static final String W64_LABEL = WSProxyConfigurationFrame.message_bundle.getString("WSProxyAddConfigDialog.ws_32");
	private static final String CONNECTIONPOOL_LABEL = WSProxyConfigurationFrame.message_bundle.getString("WSProxyAddConfigDialog.ws_pool");
	private static final String OK_BUTTON = WSProxyConfigurationFrame.message_bundle.getString("WSProxyAddConfigDialog.ws_ok");
	private static final String CANCEL_BUTTON = WSProxyConfigurationFrame.message_bundle.getString("WSProxyAddConfigDialog.ws_cancel");

	private static final String APPSERVER_HOST_LABEL = WSProxyConfigurationFrame.message_bundle.getString("WSProxyAddConfigDialog.ws_host");
	private static final String CONNECT_PORT_LABEL = WSProxyConfigurationFrame.message_bundle.getString("WSProxyAddConfigDialog.ws_port");

	private WSProxyConfigurationFrame frameInstance;
	private TitledBorder webServerBorder;
	/**
	 * Filled over the dialog's lifetime: the bitness checkbox writes into it whenever it is
	 * toggled, and OK writes the remaining fields. It also supplies the list of supported web
	 * servers and the platform string.
	 */
	private WSProxyInfo wsInfo;
	/**
	 * Created in getWebServerPanel rather than here, so it is null until that method has run.
	 */
	private JComboBox webServerCombo;
	private JLabel webServerLbl = new JLabel(WEBSERVER_LABEL);
	private JLabel webSiteLbl = new JLabel(WEBSITE_LABEL);
	private JLabel webServerDirLbl = new JLabel(WEBSERVER_DIR_LABEL);
	private JTextField webServerDirFld = new JTextField(25);
	private JButton chooseDirButton = new JButton(CHOOSE_DIR_BUTTON);

	private JLabel apacheWebSiteLbl = new JLabel(AP_WEBSITE_LABEL);
	/**
	 * Created only when IIS is a supported web server and otherwise stays null, which is why the
	 * code checks it for null before use.
	 */
	private JComboBox webSiteCombo;
	private JCheckBox w64CheckBox = new JCheckBox(W64_LABEL);

	private JLabel appServerHostLbl = new JLabel(APPSERVER_HOST_LABEL);
	private JTextField appServerHostFld = new JTextField("localhost", 20);
	private JLabel portLbl = new JLabel(CONNECT_PORT_LABEL);
	private JTextField portFld = new JTextField(DEFAULT_CONNECT_PORT, 10);
	private JPanel webServerPanel;
	private JButton okButton = new JButton(OK_BUTTON);
	private JButton cancelButton = new JButton(CANCEL_BUTTON);
	private JPanel buttonsPanel;
	private JPanel appServerPanel;
	/**
	 * Opens at the file-system root. One chooser is reused for every click of the browse button.
	 */
	private JFileChooser chooser = new JFileChooser("/");

	public WSProxyAddConfigDialog(WSProxyConfigurationFrame frameInstance)
	{
		// Must exist before getWebServerPanel runs, because that method asks it for the supported
		// web servers and the platform.
		wsInfo = new WSProxyInfo();
		this.frameInstance = frameInstance;

		Container contentPane = getContentPane();

		GridBagLayout gridBagLayout = new GridBagLayout();
		contentPane.setLayout(gridBagLayout);
		GridBagConstraints gridBagConstraints = new GridBagConstraints();

		// These constraints are shared by all three rows: each row fills its cell with 10 pixels
		// of extra vertical padding, and only gridy changes between rows.
		gridBagConstraints.fill = GridBagConstraints.BOTH;

		gridBagConstraints.ipady = 10;
		gridBagConstraints.ipadx = 0;

		appServerPanel = getAppServerPanel();
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagLayout.setConstraints(appServerPanel, gridBagConstraints);
		contentPane.add(appServerPanel);


		webServerPanel = getWebServerPanel();
		gridBagConstraints.gridy = 2;
		gridBagLayout.setConstraints(webServerPanel, gridBagConstraints);
		contentPane.add(webServerPanel);

		buttonsPanel = getButtonsPanel();
		gridBagConstraints.gridy = 3;
		gridBagLayout.setConstraints(buttonsPanel, gridBagConstraints);
		contentPane.add(buttonsPanel);

		pack();
		// Must come after getWebServerPanel, because it attaches a listener to webServerCombo,
		// which would otherwise still be null.
		addActionListeners();
	}

	private void addActionListeners()
	{
		cancelButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent event)
			{
				dispose();
			}
		});

		okButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// IIS targets a site, so the directory is read from the site combo; every other
				// server uses the typed or browsed directory path.
				String webServer = wsInfo.getSelectedWebServer(webServerCombo.getSelectedItem());
				String webServerDir = null;
				if (webServer.equals("IIS"))
				{
					webServerDir = (String)webSiteCombo.getSelectedItem();
				}
				else
				{
					webServerDir = webServerDirFld.getText();
				}
				String appServerHost = appServerHostFld.getText();
				String connPort = portFld.getText();

				// If any value is null, nothing is installed and the dialog simply closes. Empty
				// strings still pass this check.
				if (webServer != null && webServerDir != null
						&& appServerHost != null && connPort != null)
				{
					try
					{
						wsInfo.setWebserver(webServer);
						wsInfo.setHost(appServerHost);
						wsInfo.setServerConnectport(connPort);
						wsInfo.setWebServerDirectory(webServerDir);

						ProxyInstaller instance = null;

						// The installer is chosen by name alone: "IIS" gets the IIS installer, and
						// any other web server gets the Apache one.
						if(webServer.equals("IIS")) {
							instance = IISProxyInstaller.getInstance();
						}else {
							instance = ApacheProxyInstaller.getInstance();

						}
						// A false result is turned into an exception so that it is reported
						// through the same error path as a thrown failure.
						if (instance.installProxy(wsInfo))
						{
							frameInstance.addConfigEntry(wsInfo);
						}
						else
						{
							throw new Exception(WSProxyConfigurationFrame.message_bundle.getString("WSProxyAddConfigDialog.failed_config"));
						}
						
					}
					catch (Exception exc)
					{
						String msg = WSProxyConfigurationFrame.message_bundle.getString("WSProxyAddConfigDialog.failed_config");
						// The exception's own message is preferred, and the generic failure text
						// is kept only when that message is null or empty.
						if (exc.getMessage() != null && !exc.getMessage().equals(""))
						{
							msg = exc.getMessage();
						}
						// The frame's static dialog field decides whether the error appears in a
						// message box or is printed to the console.
						if (WSProxyConfigurationFrame.dialog != null)
						{
							JOptionPane optionPane = new JOptionPane(msg,
									JOptionPane.ERROR_MESSAGE);
							JDialog dialog = optionPane
									.createDialog(WSProxyConfigurationFrame.message_bundle
										.getString("WSProxyConfigurationFrame.error_label"));
							dialog.setAlwaysOnTop(true); 
							dialog.setVisible(true);
						}
						else
						{
							System.out
									.println(WSProxyConfigurationFrame.message_bundle
										.getString("WSProxyConfigurationFrame.error_label")
											+ ":" + msg);
						}
					}
				}
				// Runs on success, on failure and when input was skipped, so the dialog closes in
				// every case.
				dispose();
			}
		});

		// A selected box means 32-bit, and clearing it means 64-bit. If the box is never toggled,
		// wsInfo keeps whatever bitness its constructor set.
		w64CheckBox.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if (w64CheckBox.isSelected())
				{
					wsInfo.setBitness("bitness32");
				}
				else
				{
					wsInfo.setBitness("bitness64");
				}
			}
		});

		// Repeats setWebServer's enable switching for every new selection, but does not update
		// tooltips or write the server into wsInfo; OK reads the server from the combo again.
		webServerCombo.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				String webServer = wsInfo.getSelectedWebServer(webServerCombo.getSelectedItem());
				boolean isIIS = false;
				if (webServer.equals("IIS"))
				{
					isIIS = true;
				}
				webServerDirLbl.setEnabled(!isIIS);
				setTextEnable(webServerDirFld,!isIIS);
				chooseDirButton.setEnabled(!isIIS);
				if (webSiteCombo != null)
				{
					webSiteLbl.setEnabled(isIIS);
					webSiteCombo.setEnabled(isIIS);
					w64CheckBox.setEnabled(isIIS);
				}
			}
		});

		chooseDirButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent ae)
			{
				// The mode and title are set again on each click before the chooser is shown.
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				chooser.setDialogTitle(WSProxyConfigurationFrame.message_bundle.getString("WSProxyAddConfigDialog.dialog_title"));
				int returnVal = chooser.showDialog(webServerPanel,WSProxyConfigurationFrame.message_bundle.getString("WSProxyAddConfigDialog.select"));
				if (returnVal == JFileChooser.APPROVE_OPTION)
				{
					File f = chooser.getSelectedFile();
					// Only a directory that actually exists is copied into the field; otherwise
					// the field keeps its old text.
					if (f.isDirectory())
					{
						webServerDirFld.setText(f.getAbsolutePath());
					}
				}

			}
		});
	}

	/**
	 * Builds two label/field rows, host and port, with right-aligned labels in column 1 and
	 * left-aligned fields in column 2.
	 */
	private JPanel getAppServerPanel()
	{
		JPanel panel = new JPanel();
		SetTitledBorder(panel,WSProxyConfigurationFrame.message_bundle.getString("WSProxyAddConfigDialog.cf_label"));

		appServerHostLbl.setToolTipText(WSProxyConfigurationFrame.message_bundle.getString("WSProxyAddConfigDialog.host_prompt"));

		panel.setLayout(new GridBagLayout());

		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.NONE;
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(10, 10, 10, 10);
		panel.add(appServerHostLbl, gridBagConstraints);
		gridBagConstraints.gridx = 2;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(10, 0, 10, 10);
		panel.add(appServerHostFld, gridBagConstraints);

		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(10, 10, 10, 10);
		panel.add(portLbl, gridBagConstraints);
		gridBagConstraints.gridx = 2;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(10, 0, 10, 10);
		panel.add(portFld, gridBagConstraints);
		return panel;
	}

	private JPanel getButtonsPanel()
	{
		JPanel panel = new JPanel();
		panel.add(okButton);
		panel.add(cancelButton);
		return panel;
	}

	/**
	 * One colour is used for both the border line and the title text of every titled panel.
	 */
	static Color getLightColor()
	{
		return new Color(80, 100, 90);
	}

	/**
	 * Pads the title with three spaces on each side and uses the panel's current font, made bold
	 * and 2 points larger. It returns the border so that the caller can adjust it further.
	 */
	static TitledBorder SetTitledBorder(JPanel p, String s)
	{
		Border lineBorder = new LineBorder(WSProxyAddConfigDialog.getLightColor());
		TitledBorder titledBorder = new TitledBorder(lineBorder, "   " + s
				+ "   ", TitledBorder.LEFT,
				TitledBorder.TOP);
		titledBorder.setTitleColor(WSProxyAddConfigDialog.getLightColor());
		Font font = p.getFont();
		titledBorder.setTitleFont(font.deriveFont(Font.BOLD,
				font.getSize() + 2));
		p.setBorder(titledBorder);
		return titledBorder;
	}

	/**
	 * Text components also change background, to the system control colour when disabled and to
	 * white when enabled. Other components are only enabled or disabled.
	 */
	static void setTextEnable(Component c, boolean enabled)
	{
		c.setEnabled(enabled);
		if (c instanceof JTextComponent
				&& enabled == false)
		{
			c.setBackground(SystemColor.control);
		}
		else if (c instanceof JTextComponent)
		{
			c.setBackground(Color.white);
		}
	}

	/**
	 * Called once while the panel is built, with the first server selected. It writes that server
	 * into wsInfo and sets tooltips. At that moment webSiteCombo is still null, so only the
	 * directory controls are switched.
	 */
	private void setWebServer() throws Exception
	{
		String webServer = wsInfo.getSelectedWebServer(webServerCombo.getSelectedItem());
		wsInfo.setWebserver(webServer);
		webServerLbl.setToolTipText(WEB_SERVER_PROMPT);
		boolean isIIS = false;
		if (webServer.equals("IIS"))
		{
			webSiteLbl.setToolTipText(IIS_PROMPT);
			isIIS = true;
		}
		else if (webServer.equals("Apache"))
		{
			String toolTipText= WSProxyConfigurationFrame.message_bundle.getString("WSProxyAddConfigDialog.apache_conf_label");
			webServerDirLbl.setToolTipText(toolTipText);
			webServerDirFld.setToolTipText(toolTipText);
			chooseDirButton.setToolTipText(toolTipText);
			apacheWebSiteLbl.setToolTipText(toolTipText);
		}
		webServerDirLbl.setEnabled(!isIIS);
		setTextEnable(webServerDirFld,!isIIS);
		chooseDirButton.setEnabled(!isIIS);
		if (webSiteCombo != null)
		{
			webSiteLbl.setEnabled(isIIS);
			webSiteCombo.setEnabled(isIIS);
			w64CheckBox.setEnabled(isIIS);
		}
	}

	/**
	 * Compares the site name, ignoring case, with each saved configuration's web server directory,
	 * because IIS entries store the site name there. An empty list gives false.
	 */
	private boolean isConfiguredSites(ArrayList<WSProxyInfo> configurations,String site)
	{
		for (int i = 0; i < configurations.size(); i++)
		{
			WSProxyInfo wsInfo = configurations.get(i);
			if (wsInfo.getWebServerDir().equalsIgnoreCase(site))
			{
				return true;
			}
		}
		return false;
	}

	private JPanel getWebServerPanel()
	{
		JPanel panel = new JPanel(true);
		webServerBorder = SetTitledBorder(panel,WEBSERVER_PANEL_TITLE);
		webServerBorder.setTitleColor(getLightColor());
		panel.setLayout(new GridBagLayout());
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		// Lists the supported servers; the first one is preselected when the list is not empty.
		webServerCombo = new JComboBox(wsInfo.getSupportedWebServers());
		if (webServerCombo.getItemCount() > 0)
		{
			webServerCombo.setSelectedIndex(0);
		}
		try
		{
			setWebServer();
		}
		catch (Exception exc)
		{
			// nothing right now
		}
		if (wsInfo.isSupportedWebServer("IIS"))
		{
			webSiteCombo = new JComboBox();
			try
			{
				// "All" is offered only when at least one site exists and IISSiteManager does not
				// report every site as configured. After that, each site not already configured is
				// added. For example, with sites A and B where A is configured, the items are
				// "All" (when allowed) and B.
				ArrayList<IISWebsite> sites = IISSiteManager.getWebSites();
				if (sites.size() > 0)
				{
					if (!IISSiteManager.isAllSiteConfigured())
					{
						webSiteCombo.addItem("All");
					}
				}
				ArrayList<WSProxyInfo> configurations = frameInstance
						.getConfigurations();
				for (int i = 0; i < sites.size(); i++)
				{
					if (!isConfiguredSites(configurations, sites
							.get(i).getSiteName()))
					{
						webSiteCombo.addItem(sites.get(i)
								.getSiteName());
					}
				}
			}
			catch (Exception exc)
			{
				// On failure the combo is disabled but keeps any items already added.
				webSiteCombo.setEnabled(false);
			}
			// An empty combo gets a disabled "None" placeholder; because the combo is disabled,
			// that value cannot be changed before OK reads it.
			if (webSiteCombo.getItemCount() > 0)
			{
				webSiteCombo.setSelectedIndex(0);
			}
			else
			{
				webSiteCombo.addItem("None");
				webSiteCombo.setEnabled(false);

			}
		}
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.fill = GridBagConstraints.NONE;
		gridBagConstraints.insets = new Insets(10, 10, 10, 10);
		panel.add(webServerLbl, gridBagConstraints);

		gridBagConstraints.gridx = 2;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(10, 0, 10, 0);

		panel.add(webServerCombo, gridBagConstraints);

		gridBagConstraints.gridx = 1;
		// Rows follow in order: server, then directory with the browse button in column 3, then an
		// optional site row, then an optional checkbox row spanning two columns.
		gridBagConstraints.gridy++;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(0, 10, 10, 10);
		panel.add(webServerDirLbl, gridBagConstraints);

		gridBagConstraints.gridx = 2;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0, 0, 10, 0);
		panel.add(webServerDirFld, gridBagConstraints);

		chooseDirButton.setMargin(new Insets(0, 0, 0, 0));
		gridBagConstraints.gridx = 3;
		gridBagConstraints.anchor = GridBagConstraints.CENTER;
		gridBagConstraints.insets = new Insets(0, 5, 10, 10);
		panel.add(chooseDirButton, gridBagConstraints);

		if (webSiteCombo != null)
		{
			gridBagConstraints.gridx = 1;
			gridBagConstraints.gridy++;
			gridBagConstraints.anchor = GridBagConstraints.EAST;
			gridBagConstraints.insets = new Insets(0, 10, 10, 10);
			panel.add(webSiteLbl, gridBagConstraints);

			gridBagConstraints.gridx = 2;
			gridBagConstraints.anchor = GridBagConstraints.WEST;
			gridBagConstraints.insets = new Insets(0, 0, 10, 0);
			panel.add(webSiteCombo, gridBagConstraints);
		}

		// The bitness checkbox is placed only on these two platform strings; on other platforms it
		// is never added.
		if (wsInfo.getPlatform().equals("intel-win64")
				|| wsInfo.getPlatform().equals("sparc-solaris64"))
		{
			gridBagConstraints.gridx = 1;
			gridBagConstraints.gridy++;
			gridBagConstraints.gridwidth = 2;
			gridBagConstraints.anchor = GridBagConstraints.CENTER;
			gridBagConstraints.insets = new Insets(0,10,10,10);
			panel.add(w64CheckBox,gridBagConstraints);
		}

		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy++;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(0, 10, 10, 10);
		return panel;
	}
}
