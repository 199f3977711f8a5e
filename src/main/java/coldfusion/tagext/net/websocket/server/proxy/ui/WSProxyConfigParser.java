/*
 * Holds, as a singleton created at class load, the proxy configurations read from
 * wsproxy.properties in the proxy files directory, creating that directory and an empty file when
 * they are missing. Each entry maps a numeric key to a comma-separated WSProxyInfo text. Callers
 * walk the entries with nextFullEntry and parse each one with getWSProxyInfo, and they change the
 * in-memory properties with updateKey, addElement and removeElement. Changes reach the disk only
 * through writePropertyFile.
 */
package coldfusion.tagext.net.websocket.server.proxy.ui;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

public final class WSProxyConfigParser
{
	private static final String PROPERTY_FILE_HEADER = "ColdFusion WebServer Proxy Configuration File";
	private Properties properties;
	/**
	 * A single-pass enumeration of the keys; nothing shown here resets it, so once it is used up
	 * nextFullEntry keeps returning null.
	 */
	private Enumeration keyEntries;
	private static WSProxyConfigParser instance = new WSProxyConfigParser();

	private WSProxyConfigParser()
	{
		properties = new Properties();
		// Starts as an enumeration of the still-empty properties, so nextFullEntry returns null if
		// loading fails.
		keyEntries = properties.propertyNames();
		File propertyFile = new File(getPropertyFile());
		try
		{
			if (propertyFile.exists() == false)
			{
				File proxyfilesDir = new File(ProxyUtils.getProxyFilesPath());
				if (proxyfilesDir.exists() == false)
				{
					// Only on systems whose separator is '/', the directory path is made
					// executable and writable before mkdirs runs.
					if (File.separatorChar == '/')
					{
						ProxyUtils.makeExecutableAndWritable(proxyfilesDir.getAbsolutePath()); 
					}
					if (false == proxyfilesDir.mkdirs())
					{
						//if dir was not created new property file cannot be created so throw exception.
						throw new Exception(WSProxyConfigurationFrame.message_bundle.getString("WSProxyCOnfigParser.error_dir"));
					}
				}

				try
				{
					propertyFile.createNewFile();
				}
				catch (IOException ioe)
				{
					System.out.println(WSProxyConfigurationFrame.message_bundle.getString("WSProxyCOnfigParser.error_create_propFile")
							+ propertyFile.getAbsolutePath());
					// If the file cannot be created, the key enumeration stays empty, so nextFullEntry
					// returns no entry.
					return;
				}
			}
			FileInputStream inputStream = new FileInputStream(propertyFile);
			properties.load(inputStream);
			inputStream.close();
			// The key enumeration is a snapshot taken at load time; nextFullEntry looks up the
			// value of each key it returns.
			keyEntries = properties.propertyNames();
		}
		catch (Exception exception)
		{
			System.out.println(WSProxyConfigurationFrame.message_bundle.getString("WSProxyCOnfigParser.error_create_propFile")
					+ propertyFile.getAbsolutePath());
		}
	}

	public static WSProxyConfigParser getInstance()
	{
		return instance;
	}

	public void writePropertyFile() throws IOException
	{
		FileOutputStream out = new FileOutputStream(getPropertyFile());
		properties.store(out, PROPERTY_FILE_HEADER);
		out.close();
	}

	private String getPropertyFile()
	{
		String wsProxyPath = ProxyUtils.getProxyFilesPath();
		return wsProxyPath + File.separator
				+ "wsproxy.properties";
	}

	/**
	 * Returns one "key=value" entry per call and null once all keys have been returned.
	 */
	public String nextFullEntry()
	{
		if (keyEntries.hasMoreElements())
		{
			String key = (String) keyEntries.nextElement();
			return key + "=" + properties.getProperty(key);
		}
		return null;
	}

	/**
	 * Splits at the first '='. A string without '=' makes the key substring throw. Empty tokens
	 * are skipped, so "a,,b" counts as two. For example, "2=a,b,c,d" gives key "2" and four
	 * tokens, which selects the five-argument constructor. Any count other than 4 or 5 gives null.
	 */
	public WSProxyInfo getWSProxyInfo(String confStr)
	{
		String value = (confStr.substring(confStr.indexOf("=") + 1) );
		String key = (confStr.substring(0, confStr.indexOf("=")));
		StringTokenizer st = new StringTokenizer(value, ",");

		if (st.countTokens() == 5)
		{                                                
	
			return new WSProxyInfo(key, st.nextToken(), st
					.nextToken(), st.nextToken(), st.nextToken(), st.nextToken());
		}
		else if (st.countTokens() == 4)                            
		{
			return new WSProxyInfo(key, st.nextToken(), st
					.nextToken(), st.nextToken(), st.nextToken());
		}
		return null;
	}

	/**
	 * Finds the entry whose stored text equals confInfo.toString(). On a match it removes the key
	 * and returns the absolute path of a file named after that key in the proxy files directory,
	 * without saving. The file is written only when nothing matched, and then null is returned.
	 */
	public String removeElement(WSProxyInfo confInfo) throws IOException
	{
		Enumeration oldEntries = properties.propertyNames();
		while (oldEntries.hasMoreElements())
		{
			String key = (String)oldEntries.nextElement();
			if (properties.get(key).equals(confInfo.toString()))
			{
				properties.remove(key);
				return new File(ProxyUtils.getProxyFilesPath()
						+ File.separator + key).getAbsolutePath();
			}
		}
		writePropertyFile();
		return null;
	}

	/**
	 * Picks the smallest positive integer not yet used as a key; for example, keys 1, 2 and 4 give
	 * 3. It stores the entry and sets that key on confInfo, but does not write the file.
	 */
	public void updateKey(WSProxyInfo confInfo)
	{
		int index = 1; 
		while (properties.containsKey(String.valueOf(index)))
		{                                  
			index++;
		}

		properties.put(String.valueOf(index), confInfo.toString());
		confInfo.setKey(String.valueOf(index));
	}

	/**
	 * Replaces any existing value stored under the same key, in memory only.
	 */
	public void addElement(WSProxyInfo confInfo, String key)
	{
		properties.put(key, confInfo.toString());
	}
}
