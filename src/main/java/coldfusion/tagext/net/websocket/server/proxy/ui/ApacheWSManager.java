/*
 * Finds the Apache binary for a server and learns about it by running it. The constructor picks a
 * binary with setBinPath, whose -V runs fill the architecture and MPM fields through
 * parseApacheProperties. It then runs -V again in getApacheWSVersion to store the major and minor
 * version on the shared WSProxyInfo. executeApacheCmd reuses the chosen path for -k commands.
 * Probe failures are printed, not thrown, so an empty field means nothing was detected.
 */
package coldfusion.tagext.net.websocket.server.proxy.ui;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public class ApacheWSManager
{
	private static final String[] ntBinPaths = { "apache.exe", "bin/apache.exe",
			"bin/httpd.exe" };

	/**
	 * Absolute entries are used as they stand; relative ones are resolved against the server root,
	 * the parent of the web server directory.
	 */
	private static final String[] unixBinPaths = {
			"bin/httpd",
			"/usr/sbin/httpd",
			"/usr/local/apache/bin/httpd",
			"/usr/apache/bin/httpd",
			"/usr/sbin/apache2",
			"/usr/sbin/apache2ctl" };

	private static final String[] unixScriptPaths = { "bin/apachectl",
			"/usr/sbin/apachectl", "/etc/init.d/httpd", "/etc/init.d/apache",
			"/etc/rc.d/init.d/httpd", "/etc/rc.d/init.d/apache",
			"/sbin/init.d/apache", "/sbin/init.d/httpd",
			"/usr/local/apache/bin/apachectl", "/usr/apache/bin/apachectl",
			"/etc/init.d/apache2", };

	private String binPath;

	private String apacheArch;

	private String mpm;

	private WSProxyInfo proxyInfo;

	private File serverRoot;

	private static final String LD_LIBRARY_PATH = "LD_LIBRARY_PATH";

	public ApacheWSManager(WSProxyInfo server)
	{
		binPath = "";
		apacheArch = "";
		mpm = "";
		serverRoot = null;
		proxyInfo = server;
		// setBinPath runs -V once per candidate until an architecture is read, so mpm and
		// apacheArch come from the last binary that was tried.
		setBinPath();
		try
		{
			// If no candidate file existed, binPath is still empty, building the library path from
			// it throws, and only the message below is printed.
			getApacheWSVersion();
		}
		catch (Exception e)
		{
			System.out.println("Failed finding out the apache version");
		}
	}

	public boolean executeApacheCmd(String cmd)
	{
		Runtime runtime = Runtime.getRuntime();
		Process process = null;
		if (binPath == null)
			return false;
		try
		{
			// Runs, for example, httpd -k stop and blocks until it exits; true means only that it
			// ran, whatever its exit code.
			process = runtime.exec(new String[] { binPath, "-k", cmd });
			process.waitFor();
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
		catch (InterruptedException e)
		{
			return false;
		}
	}

	private void setApacheProperties()
	{
		try
		{
			Runtime runtime = Runtime.getRuntime();
			Process process = runtime.exec(new String[] { binPath, "-V" });
			InputStream stream = process.getInputStream();
			parseApacheProperties(stream);
			process.waitFor();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void parseApacheProperties(InputStream stream)
	{
		try
		{
			InputStreamReader streamReader = new InputStreamReader(stream);
			BufferedReader lineReader = new BufferedReader(streamReader);
			String line;
			while ((line = lineReader.readLine()) != null)
			{
				// Reading stops as soon as both values are found.
				if (!apacheArch.equals("") && !mpm.equals(""))
				{
					break;
				}
				// 32 is tested first, so an Architecture line holding both numbers counts as 32;
				// "Architecture:   64-bit" gives 64.
				if (line.indexOf("Architecture:") != -1
						&& line.indexOf("32") != -1)
				{
					apacheArch = "32";
				}
				else if (line.indexOf("Architecture:") != -1
						&& line.indexOf("64") != -1)
				{
					apacheArch = "64";
				}
				// Matched case-insensitively, so "Server MPM:     worker" gives worker; an MPM
				// other than these three leaves the field empty.
				if (line.toLowerCase().indexOf("mpm:") != -1)
				{
					if (line.toLowerCase().indexOf("winnt") != -1)
					{
						mpm = "winnt";
					}
					else if (line.toLowerCase().indexOf("worker") != -1)
					{
						mpm = "worker";
					}
					else if (line.toLowerCase().indexOf("prefork") != -1)
					{
						mpm = "prefork";
					}
				}
			}

		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	private File getServerRoot()
	{
		if (serverRoot == null)
		{
			// Cached on first use: /usr/local/apache/conf as the web server directory gives
			// /usr/local/apache.
			serverRoot = new File(proxyInfo.getWebServerDir()).getParentFile();
		}
		return serverRoot;
	}

	private void setBinPath()
	{
		String elements[];
		if (File.separatorChar == '\\')
		{
			elements = ntBinPaths;
		}
		else
		{
			elements = unixBinPaths;
		}
		for (int i = 0; i < elements.length; i++)
		{
			File f;
			if (elements[i].charAt(0) == File.separatorChar)
			{
				f = new File(elements[i]);
			}
			else
			{
				f = new File(getServerRoot(), elements[i]);
			}
			// An existing file whose -V reports no architecture still becomes binPath and the
			// search goes on, so without a match the last existing candidate is kept.
			if (f.isFile())
			{
				binPath = f.getPath();
				setApacheProperties();
				if (apacheArch.equalsIgnoreCase("32")
						|| apacheArch.equalsIgnoreCase("64"))
				{
					return;
				}
			}
		}
	}

	void setApacheArch(String arch)
	{
		apacheArch = arch;
	}

	/**
	 * Returns the architecture of the apache binary, "32" or "64", or an
	 * empty string if it could not be detected.
	 */
	public String getApacheArch()
	{
		return apacheArch;
	}

	String getMPMType()
	{
		return mpm;
	}

	/**
	 * @param s
	 *            Parse version string and set major/minor version numbers
	 * @return always false
	 */
	private boolean parseVersionStr(String s)
	{
		if (s == null)
		{
			return false;
		}
		String delim = ". ";
		StringTokenizer st = new StringTokenizer(s, delim);
		if (st.countTokens() >= 3)
		{
			proxyInfo.setWSMajorVersion(Integer.parseInt(st.nextToken()));
			proxyInfo.setWSMinorVersion(Integer.parseInt(st.nextToken()));
		}
		return false;
	}

	/**
	 * Run -V to get the version
	 * 
	 * @throws IOException
	 * @throws InterruptedException
	 */
	void getApacheWSVersion() throws IOException, InterruptedException
	{
		String envp[] = new String[1];
		// The child process gets only this one variable, the lib folder beside the binary's
		// folder: /usr/local/apache/bin/httpd gives LD_LIBRARY_PATH=/usr/local/apache/lib.
		envp[0] = LD_LIBRARY_PATH
				+ '='
				+ new File(new File(binPath).getParent()).getParent()
						+ File.separatorChar + "lib";
		Process p = Runtime.getRuntime().exec(new String[] { binPath, "-V" },
				envp);
		BufferedReader es = new BufferedReader(new InputStreamReader(
				p.getErrorStream()));
		String line = null;

		// Standard error is read to its end and echoed before standard output is read.
		while ((line = es.readLine()) != null)
		{
			System.out.println(line);
		}

		BufferedReader is = new BufferedReader(new InputStreamReader(
				p.getInputStream()));
		int offset;

		while ((line = is.readLine()) != null)
		{
			if ((offset = line.indexOf("Server version:")) < 0)
				continue;

			if ((offset = line.indexOf("Apache", offset)) < 0)
				continue;

			if ((offset = line.indexOf("/", offset)) < 0)
				continue;

			// For "Server version: Apache/2.4.41 (Unix)", the text after the slash splits on dots
			// and spaces into 2, 4, 41 and (Unix). That gives four tokens, so major 2 and minor 4
			// are stored.
			parseVersionStr(line.substring(offset + 1));
			break;
		}
		p.waitFor();
	}
}
