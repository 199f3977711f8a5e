/*
 * Installs and removes the WebSocket proxy for an Apache web server. Installation extracts two
 * modules into the per-key proxy directory and probes the Apache binary through ApacheWSManager.
 * It then writes mod_wsproxy.conf there and appends an Include line for it to httpd.conf or
 * apache2.conf. Removal stops Apache when a dialog is shown, strips that Include line, deletes the
 * proxy directory and starts Apache again. The wsManager field is shared state: installProxyModule
 * and removeProxy each replace it, and createProxyConfig reads it, so it must be set before a
 * config is written.
 */
package coldfusion.tagext.net.websocket.server.proxy.ui;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

import javax.swing.JOptionPane;

public class ApacheProxyInstaller extends ProxyInstaller
{
	private static final String APACHE_PROXY_MODULE = "mod_wsproxy.so";

	private static final String PROXY_LOG_FILE = "log4cplusU.dll";

	private static final String APACHE_WEBSOCKET_MODULE = "mod_websocket.so";

	private static final String CONFIG_INI = "config.ini";

	private static final String WEB_CONFIG = "web.config";

	private static final String WS_CONFIG = "mod_wsproxy.conf";

	/**
	 * Appended with no separator to the web server directory, which therefore names the folder
	 * holding the config: /etc/httpd/conf gives /etc/httpd/conf/httpd.conf. The apache2.conf name
	 * is tried only when this file does not exist.
	 */
	private static final String APACHE_CONF_FILE = "/httpd.conf";

	private static final String APACHE2_CONF_FILE = "/apache2.conf";

	private static ApacheProxyInstaller instance = new ApacheProxyInstaller();

	private ApacheWSManager wsManager;

	private ApacheProxyInstaller()
	{
	}

	public static ApacheProxyInstaller getInstance()
	{
		return instance;
	}

	/**
	 * Extracts the proxy and websocket modules into the proxy directory.
	 * For Apache 2.4 the modules are taken from the 2.4 subdirectory of the
	 * resource path.
	 */
	@Override
	void extractProxy(WSProxyInfo server) throws Exception, IOException
	{
		String filePath = ProxyUtils.getWSProxyFilePath(server.getKey(), false);
		String src = server.getResourcePath();
		int majorVer = server.getWSMajorVersion();
		int minorVer = server.getWSMinorVersion();
		// The version fields are set when ApacheWSManager parses the -V output for this server.
		// With resource path res and version 2.4, the modules come from res/2.4/mod_wsproxy.so and
		// res/2.4/mod_websocket.so.
		if (majorVer >= 2 && minorVer >= 4)
			src = src + "/2.4";
		ProxyUtils.extractProxy(src + "/" + APACHE_PROXY_MODULE, filePath + File.separator
				+ APACHE_PROXY_MODULE, true);
		ProxyUtils.extractProxy(src + "/" + APACHE_WEBSOCKET_MODULE, filePath + File.separator
				+ APACHE_WEBSOCKET_MODULE, true);
	}

	@Override
	boolean installProxyModule(WSProxyInfo server) throws Exception
	{
		// This check sits outside the try, so its exception reaches the caller without the
		// rewrapping done below.
		if (WSProxyConfigurationFrame.isSiteConfigured(server))
			throw new Exception(WSProxyConfigurationFrame.message_bundle.getString("ApacheProxyInstaller.eror_configured"));
		try
		{
			wsManager = new ApacheWSManager(server);
			// if platform is win 64 bit, it is still possible that httpd has been compiled as 32 bit
			// lets try to detect that
			String apacheArch = wsManager.getApacheArch();
			if ((apacheArch != null) && apacheArch.equals("32"))
			{
				// Only a detected 32 changes the bitness; an empty or 64 result keeps what the
				// server already holds.
				server.setBitness("bitness32");
			}
			
			String mpm = wsManager.getMPMType();
			// the prefork MPM is not supported on unix
			if ((File.separatorChar == '/') && (mpm.equals("prefork")))
			{
				throw new Exception(WSProxyConfigurationFrame.message_bundle.getString("ApacheProxyInstaller.worker_mpm"));
			}

			runConfigureCommand(server, true);
			// Without a dialog nothing is added to configs and no restart prompt is shown, but the
			// Include line is already written.
			if (WSProxyConfigurationFrame.dialog != null)
			{
				WSProxyConfigurationFrame.configs.add(server);
				JOptionPane.showMessageDialog(WSProxyConfigurationFrame.dialog,
						WSProxyConfigurationFrame.message_bundle.getString("ApacheProxyInstaller.restart_apache"));
			}
			return true;
		}
		catch (Exception e)
		{
			// Every exception from the try, including the prefork refusal, is rethrown carrying
			// only its message; a null or empty message becomes the permission error text.
			if ((e.getMessage() == null) || (e.getMessage().equals("")))
			{
				throw new Exception(WSProxyConfigurationFrame.message_bundle.getString("ApacheProxyInstaller.perm_error"));
			}

			throw new Exception(e.getMessage());
		}
	}

	private void runConfigureCommand(WSProxyInfo server, boolean isCheckWritePermissionRequired) throws Exception
	{
		String filePath = ProxyUtils.getWSProxyFilePath(server.getKey(), isCheckWritePermissionRequired);
		String modFilePath = filePath + File.separator + WS_CONFIG;
		FileWriter writer = null;
		try
		{
			// The module config is written before the Apache config is located, so if neither
			// config file exists, mod_wsproxy.conf stays in the proxy directory with no Include
			// naming it.
			createProxyConfig(modFilePath, server);
			File file = new File(server.getWebServerDir() + APACHE_CONF_FILE);
			if (!file.exists())
			{
				file = new File(server.getWebServerDir() + APACHE2_CONF_FILE);
			}
			if (!file.isFile())
			{
				throw new Exception(WSProxyConfigurationFrame.message_bundle.getString("ApacheProxyInstaller.invalid_conf_dir"));
			}
			// Append mode keeps the existing config; the leading newline puts the Include on its
			// own line even when the file lacks a trailing newline. runUnConfigureCommand later
			// matches this line by the proxy path.
			writer = new FileWriter(file, true);
			writer.append("\n");
			writer.append("Include \"" + modFilePath + "\"");
		}
		finally
		{
			if (writer != null)
			{
				writer.flush();
				writer.close();
			}
		}
	}

	/**
	 * Creates the mod_wsproxy.conf file at the given path.
	 * 
	 * @param filePath
	 * @param server
	 * @throws IOException
	 */
	private void createProxyConfig(String filePath, WSProxyInfo server) throws IOException
	{		
		// A reinstall replaces the old file; if createNewFile still fails, nothing is written and
		// the caller goes on to add the Include.
		File modFile = new File(filePath);
		if (modFile.exists())
		{
			modFile.delete();
		}

		if (!modFile.createNewFile())
		{
			return;
		}

		String wsprocinitName = "proxy_init";
		// wsManager must already be set, as installProxyModule does before calling
		// runConfigureCommand.
		if ((File.separator.equals("\\")) && (wsManager.getApacheArch().equals("32")))
		{
			wsprocinitName = "_proxy_init@0";
		}
		
		String moduleFile = modFile.getParent() + File.separator + APACHE_WEBSOCKET_MODULE;
		String proxyFile = modFile.getParent() + File.separator + APACHE_PROXY_MODULE;
		
		PrintWriter writer = new PrintWriter(modFile);
		// The handler is bound to /cfws, the same path the IIS web.config registers.
		writer.println("LoadModule websocket_module \"" + moduleFile + "\"");
		writer.println("<IfModule mod_websocket.c>");
		writer.println("<Location /cfws>");
		writer.println("SetHandler websocket-handler");
		writer.println("WebSocketHandler \"" + proxyFile + "\" " + wsprocinitName);
		writer.println("</Location>");
		writer.println("</IfModule>");
		writer.flush();
		writer.close();
	}

	@Override
	boolean removeProxy(WSProxyInfo server) throws Exception
	{
		wsManager = new ApacheWSManager(server);
		// With no dialog, Apache is neither stopped nor restarted; otherwise the stop must succeed
		// first. executeApacheCmd reports only whether the command ran, not its exit status.
		if (((WSProxyConfigurationFrame.dialog == null) || (wsManager.executeApacheCmd("stop"))))
		{
			String filePath = ProxyUtils.getWSProxyFilePath(server.getKey(), false);
			try
			{
				if (filePath == null)
				{
					return false;
				}
				// The Include line goes first, so a config that cannot be edited keeps the files it
				// names.
				runUnConfigureCommand(server, filePath);
				ProxyUtils.deleteDirectory(filePath);
			}
			catch (Exception e)
			{
				// Any failure while editing the config or deleting files is reported with this one
				// bundle message followed by the cause's own message.
				throw new Exception(WSProxyConfigurationFrame.message_bundle.getString("ApacheProxyInstaller.stop_iis_error") + " " + e.getMessage());
			}
			if (WSProxyConfigurationFrame.dialog != null)
			{
				WSProxyConfigurationFrame.configs.remove(server);
			}
			// By now the files are deleted and the configs entry removed, so a failed start still
			// leaves the proxy uninstalled.
			if ((WSProxyConfigurationFrame.dialog == null) || (wsManager.executeApacheCmd("start")))
			{
				return true;
			}
			throw new Exception(WSProxyConfigurationFrame.message_bundle.getString("ApacheProxyInstaller.start_apache_error"));
		}

		throw new Exception(WSProxyConfigurationFrame.message_bundle.getString("ApacheProxyInstaller.stop_error"));
	}

	private void runUnConfigureCommand(WSProxyInfo server, String filePath) throws Exception
	{
		File file = new File(server.getWebServerDir() + APACHE_CONF_FILE);
		if (!file.exists())
		{
			file = new File(server.getWebServerDir() + APACHE2_CONF_FILE);
		}
		if (!file.isFile())
		{
			throw new Exception(WSProxyConfigurationFrame.message_bundle.getString("ApacheProxyInstaller.invalid_conf_dir"));
		}

		// A line is dropped only when it both contains the proxy path and begins with include in
		// any case. So Include "/opt/proxy/k1/mod_wsproxy.conf" goes for /opt/proxy/k1, while an
		// indented Include or a # comment naming the path stays.
		FileReader fr = new FileReader(file);
		BufferedReader reader = new BufferedReader(fr);

		String line = reader.readLine();
		Vector<String> lines = new Vector<String>();
		while (line != null)
		{
			if ((!line.contains(filePath)) || (!line.toLowerCase().startsWith("include")))
			{
				lines.add(line);
			}
			line = reader.readLine();
		}
		reader.close();
		fr.close();
		// The file is fully read before this reopens it, since PrintWriter truncates it; lines are
		// written back with the platform line separator.
		PrintWriter writer = new PrintWriter(file);
		for (int i = 0; i < lines.size(); i++)
		{
			writer.println(lines.get(i));
		}
		writer.flush();
		writer.close();
	}
}
