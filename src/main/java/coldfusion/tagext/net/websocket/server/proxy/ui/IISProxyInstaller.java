/*
 * Installs and removes the WebSocket proxy for IIS sites. Installation checks the registry for the
 * IIS WebSockets feature and runs the helper executable from ProxyUtils.extractExe with
 * -configureApplication. That runs for the site, or for each unconfigured site when the target is
 * the all-sites entry. It then writes web.config and NLog.config into the per-key proxy directory,
 * whose bin folder extractProxy fills with two DLLs. Removal deletes that directory, runs
 * -removeApplication and reworks the other entries when an all-sites configuration exists. Both
 * paths update the shared WSProxyConfigurationFrame.configs list.
 */
package coldfusion.tagext.net.websocket.server.proxy.ui;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;

final class IISProxyInstaller extends ProxyInstaller
{
	private static final String IIS_PROXY_MODULE = "CFWebSocketProxy.dll";

	private static final String PROXY_LOG_FILE = "NLog.dll";

	private static final String CONFIG_INI = "config.ini";

	private static final String WEB_CONFIG = "web.config";

	private static final String NLOG_CONFIG = "NLog.config";

	private static IISProxyInstaller instance = new IISProxyInstaller();

	private IISProxyInstaller()
	{
	}

	public static IISProxyInstaller getInstance()
	{
		return instance;
	}

	@Override
	void extractProxy(WSProxyInfo server) throws Exception, IOException
	{
		String filePath = ProxyUtils.getWSProxyFilePath(server.getKey(), false);
		// The proxy DLL comes from the server's resource path and the log DLL from the shared
		// resource path; both land in bin under the proxy directory.
		String proxyResPath = server.getResourcePath();
		ProxyUtils.extractProxy(proxyResPath + "/" + IIS_PROXY_MODULE, filePath
				+ "/bin/" + IIS_PROXY_MODULE, true);
		ProxyUtils.extractProxy(server.getSharedResourcePath() + "/"
				+ PROXY_LOG_FILE, filePath + "/bin/" + PROXY_LOG_FILE, true);
	}

	@Override
	boolean installProxyModule(WSProxyInfo server) throws Exception
	{
		try
		{
			// Only IOException is translated below; this and the site_configured_error exception
			// reach the caller as thrown.
			if (!isWebSocketFeatureInstalled())
			{
				throw new Exception(
						WSProxyConfigurationFrame.message_bundle
								.getString("IISProxyInstaller.enable_options"));
			}
			else
			{
				// When an all-sites configuration exists, this site's application is removed first
				// and then configured again.
				if (IISSiteManager.isAllSiteConfigured())
				{
					runUnConfigureCommand(server);
					runConfigureCommand(server, false);
				}
				else if (!server.getWebServerDir().equals(IISWebsite.All)
						|| (WSProxyConfigurationFrame.configs.size() == 0))
				{
					runConfigureCommand(server, false);
				}
				else
				{
					// Reached only for the all-sites target while configs is not empty. Each
					// unconfigured site gets its own application through a copy of the server with
					// that site's name and the same key, host, port and bitness. The original
					// server, not the copy, is added to configs per site and once more below.
					ArrayList<IISWebsite> unConfiguredSites = IISSiteManager
							.getUnConfiguredSites();
					if (unConfiguredSites.size() == 0)
					{
						throw new Exception(
								WSProxyConfigurationFrame.message_bundle
										.getString("IISProxyInstaller.site_configured_error"));
					}
					for (int i = 0; i < unConfiguredSites.size(); i++)
					{
						runConfigureCommand(
								new WSProxyInfo(server.getKey(), server
										.getWebServer(), unConfiguredSites
										.get(i).getSiteName(), server.getHost(),
										server.getServerConnectport(), server
												.getBitness()), false);
						WSProxyConfigurationFrame.configs.add(server);
					}
				}
				// Both files go in the key's proxy directory, whichever branch ran.
				createWebConfig(server);
				createNLogConfig(server);
				WSProxyConfigurationFrame.configs.add(server);
				return true;
			}
		}
		catch (IOException io)
		{
			throw new Exception(
					WSProxyConfigurationFrame.message_bundle.getString("IISProxyInstaller.configured_error"));
		}
	}

	private boolean isWebSocketFeatureInstalled() throws IOException
	{
		Runtime rn = Runtime.getRuntime();
		Process process;
		String line;
		BufferedReader reader;

		process = rn
				.exec("reg query HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\InetStp\\Components /v WebSockets");

		reader = new BufferedReader(new InputStreamReader(
				process.getInputStream()));
		line = null;

		while ((line = reader.readLine()) != null)
		{
			// A line such as "    WebSockets    REG_DWORD    0x1" counts; any other value, a
			// missing key or no output gives false.
			if (line.trim().toLowerCase().startsWith("websockets")
					&& line.endsWith("0x1"))
			{
				return true;
			}
		}
		reader.close();
		return false;
	}

	private void createNLogConfig(WSProxyInfo server) throws IOException
	{
		String filePath = ProxyUtils.getWSProxyFilePath(server.getKey(), false);
		File f = new File(filePath);
		// The directory is created if absent and an existing NLog.config is replaced; if
		// createNewFile fails, nothing is written.
		if (!f.exists())
		{
			f.mkdirs();
		}
		File configFile = new File(f.getAbsolutePath() + File.separator
				+ NLOG_CONFIG);
		if (configFile.exists())
		{
			configFile.delete();
		}
		if (!configFile.createNewFile())
		{
			return;
		}
		PrintWriter writer = new PrintWriter(configFile);
		writer.println("<?xml version=\"1.0\"?>");
		writer.println("<nlog xmlns=\"http://www.nlog-project.org/schemas/NLog.xsd\"");
		writer.println("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
		writer.println("<targets>");
		writer.println("<target name=\"file\" xsi:type=\"File\"");
		writer.println("layout=\"${longdate} ${logger} ${message}\"");
		writer.println("fileName=\"${basedir}/logs/wsproxy.log\"");
		writer.println("archiveFileName=\"${basedir}/logs/wsproxy.{#####}.log\"");
		writer.println("archiveAboveSize=\"10240000\"");
		writer.println("archiveNumbering=\"Sequence\"");
		writer.println("maxArchiveFiles=\"10\"");
		writer.println("concurrentWrites=\"true\"");
		writer.println("keepFileOpen=\"false\"");
		writer.println("encoding=\"iso-8859-2\" />");
		writer.println("</targets>");
		writer.println("<rules>");
		writer.println("<logger name=\"*\" minlevel=\"Debug\" writeTo=\"file\" />");
		writer.println("</rules>");
		writer.println("</nlog>");
		writer.flush();
		writer.close();
	}

	private void createWebConfig(WSProxyInfo server) throws IOException
	{
		String filePath = ProxyUtils.getWSProxyFilePath(server.getKey(), false);
		File f = new File(filePath);
		if (!f.exists())
		{
			f.mkdirs();
		}
		File configFile = new File(f.getAbsolutePath() + File.separator
				+ WEB_CONFIG);
		if (configFile.exists())
		{
			configFile.delete();
		}
		if (!configFile.createNewFile())
		{
			return;
		}
		PrintWriter writer = new PrintWriter(configFile);
		writer.println("<?xml version=\"1.0\"?>");
		writer.println("<configuration>");
		writer.println("\t<system.web>");
		writer.println("\t\t<compilation targetFramework=\"4.5\" />");
		writer.println("\t\t<httpRuntime targetFramework=\"4.5\" />");
		writer.println("\t\t</system.web>");
		writer.println("\t\t<system.webServer>");
		writer.println("\t\t  <handlers>");
		// Requests to cfws go to the WebSocketHandler type, the same path the Apache config maps
		// to its handler.
		writer.println("\t\t    <add name=\"CFWSHandler\" verb=\"*\" path=\"cfws\" type=\"WebSocketHandler\" resourceType=\"Unspecified\" />");
		writer.println("\t\t  </handlers>");
		writer.println("\t</system.webServer>");
		writer.println("</configuration>");
		writer.flush();
		writer.close();
	}

	private void runConfigureCommand(WSProxyInfo server, boolean check)
			throws IOException
	{
		String exePath = ProxyUtils.extractExe();
		// The check flag goes straight to getWSProxyFilePath. A null result stops before the
		// executable runs, and installProxyModule turns that IOException into its configured_error
		// message.
		String filePath = ProxyUtils.getWSProxyFilePath(server.getKey(), check);
		if (filePath == null)
		{
			throw new IOException(
					"Failed to create directory for proxy files.");
		}
		// The literal string null fills the positions this call does not use, keeping eight
		// arguments after the executable.
		ProxyUtils.executeCommand(new String[] { exePath,
				"-configureApplication", server.getWebServerDir(), "null",
				filePath, "null", "null", "null", "null" });
	}

	@Override
	boolean removeProxy(WSProxyInfo server) throws Exception
	{
		String filePath = ProxyUtils.getWSProxyFilePath(server.getKey(), false);
		try
		{
			if (filePath == null)
			{
				return false;
			}
			// The directory is deleted before the application is removed, so a failing remove
			// finds the files already gone. Every exception here becomes the same configured_error
			// message.
			ProxyUtils.deleteDirectory(filePath);		
			runUnConfigureCommand(server);		
			if (IISSiteManager.isAllSiteConfigured())
			{
				ArrayList<WSProxyInfo> configureSites = WSProxyConfigurationFrame.configs;
				// Removing the all-sites entry: configs is copied and cleared, and each remaining
				// IIS per-site entry is installed again from the copy.
				if (server.getWebServerDir().equals(IISWebsite.All))
				{
					ArrayList<WSProxyInfo> sites = new ArrayList<WSProxyInfo>();
					for (int i = 0; i < configureSites.size(); i++)
					{
						sites.add(configureSites.get(i));
					}
					configureSites.clear();
					for (int i = 0; i < sites.size(); i++)
					{
						if ((sites.get(i).getWebServer().equals("IIS"))
								&& (!sites.get(i).getWebServerDir()
										.equals(IISWebsite.All)))
						{
							installProxy(sites.get(i));
						}
					}
				}
				else
				{
					// Removing one site while all sites are configured: its directory is
					// configured again with the all-sites entry's key, host and port and this
					// server's bitness.
					configureSites.remove(server);
					WSProxyInfo webSite = IISSiteManager
							.getAllSiteConfiguration();				
					runConfigureCommand(new WSProxyInfo(webSite.getKey(),webSite.getWebServer(), server
							.getWebServerDir(),webSite.getHost(), webSite.getServerConnectport(), server.getBitness()),
							false);
				}
			}
			// Runs on every successful path, after either branch above.
			WSProxyConfigurationFrame.configs.remove(server);
			return true;
		}
		catch (Exception e)
		{
			throw new Exception(
					WSProxyConfigurationFrame.message_bundle.getString("IISProxyInstaller.configured_error"));
		}
	}

	private void runUnConfigureCommand(WSProxyInfo server) throws IOException
	{
		String exePath = ProxyUtils.extractExe();
		ProxyUtils
				.executeCommand(new String[] { exePath, "-removeApplication",
						server.getWebServerDir(), "null", "null", "null",
						"null", "null", "null" });
	}
}
