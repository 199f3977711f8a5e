/*
 * Integration tests for the Apache side of the packaged tool, each run in a separate JVM through
 * ToolHome with real command-line options. After each run the test checks the printed text and
 * what is left on disk: numbered proxy folders under config/wsproxy, the Include line added to the
 * web server's conf file, and the entries in wsproxy.properties. JUnit builds a new instance for
 * each test method, so each test gets an empty home and proxy numbering starts at 1 every time.
 */
package coldfusion.tagext.net.websocket.server.proxy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/** The command-line jobs for Apache, run through the built jar. */
public class CommandLineIT
{
	/**
	 * Created in the constructor rather than shared, so no test sees another test's folders, conf
	 * files or properties.
	 */
	private final ToolHome tool;

	public CommandLineIT() throws Exception
	{
		tool = new ToolHome();
	}

	@Test
	public void usagePrintsTheOptions() throws Exception
	{
		String out = tool.run("-usage");
		assertTrue(out, out.contains("-ws <IIS|Apache> -dir <path> | -site <site>"));
		assertTrue(out, out.contains("-removeall"));
		// Printing the usage must not create even the config/wsproxy folder.
		assertFalse(Files.exists(tool.proxyFiles));
	}

	@Test
	public void configuresApache() throws Exception
	{
		String conf = tool.confDir("conf", "httpd.conf");
		// The pool size reaches only config.ini; the properties entry checked below holds just
		// server, directory, host and port.
		String out = tool.run("-ws", "apache", "-dir", conf, "-host", "h", "-port", "9000", "-connectionpoolsize", "5");
		assertTrue(out, out.contains("The WebSocket proxy is configured. Restart Apache"));

		Path folder = tool.proxyFiles.resolve("1");
		assertTrue(Files.isRegularFile(folder.resolve("mod_wsproxy.so")));
		assertTrue(Files.isRegularFile(folder.resolve("mod_websocket.so")));
		String modConf = tool.read("config/wsproxy/1/mod_wsproxy.conf");
		// Module paths are absolute and quoted, which matters because the home folder's name
		// contains a space.
		assertTrue(modConf, modConf.contains("LoadModule websocket_module \"" + folder.resolve("mod_websocket.so") + "\""));
		assertTrue(modConf, modConf.contains("<Location /cfws>"));
		assertTrue(modConf, modConf.contains("WebSocketHandler \"" + folder.resolve("mod_wsproxy.so") + "\" proxy_init"));
		String ini = tool.read("config/wsproxy/1/config.ini");
		assertTrue(ini, ini.contains("Host=h\n") && ini.contains("Port=9000\n") && ini.contains("ConnectionPoolSize=5\n"));
		// Exact content: the original line keeps its newline, then a blank line and the Include
		// line follow, with no newline after Include.
		assertEquals("ServerName localhost\n\n" + ToolHome.include(folder), tool.read("conf/httpd.conf"));
		// Entry format is index=server,directory,host,port, so here it is 1=Apache,<dir>,h,9000.
		assertTrue(tool.properties().contains("1=Apache," + conf + ",h,9000\n"));
	}

	@Test
	public void removesApache() throws Exception
	{
		// apache2.conf is accepted as the conf file name as well as httpd.conf.
		String conf = tool.confDir("conf", "apache2.conf");
		tool.run("-ws", "Apache", "-dir", conf);
		String out = tool.run("-r", "-ws", "Apache", "-dir", conf);
		assertTrue(out, out.contains("The WebSocket proxy is removed."));
		assertFalse(Files.exists(tool.proxyFiles.resolve("1")));
		// Removal takes out only the Include line, so the blank line added before it remains.
		assertEquals("ServerName localhost\n\n", tool.read("conf/apache2.conf"));
		assertFalse(tool.properties().contains("Apache"));
	}

	@Test
	public void removingOneProxyLeavesTheOthers() throws Exception
	{
		// The directory removed holds the other one's name at its start.
		String a = tool.confDir("ab", "httpd.conf");
		// Configured second, this directory gets folder 2 and the default host and port,
		// localhost:8581.
		String b = tool.confDir("a", "httpd.conf");
		tool.run("-ws", "Apache", "-dir", a);
		tool.run("-ws", "Apache", "-dir", b);
		tool.run("-r", "-ws", "Apache", "-dir", a);

		assertFalse(Files.exists(tool.proxyFiles.resolve("1")));
		assertFalse(tool.read("ab/httpd.conf").contains("Include"));
		// The remaining proxy keeps folder 2; removing folder 1 does not renumber it.
		assertTrue(Files.exists(tool.proxyFiles.resolve("2/mod_wsproxy.conf")));
		assertTrue(tool.read("a/httpd.conf").contains(ToolHome.include(tool.proxyFiles.resolve("2"))));
		assertFalse(tool.properties().contains("1=Apache"));
		assertTrue(tool.properties().contains("2=Apache," + b + ",localhost,8581"));

		// The directory is matched ignoring case, as when it was configured.
		assertTrue(tool.run("-r", "-ws", "Apache", "-dir", b.toUpperCase()).contains("The WebSocket proxy is removed."));
		assertFalse(tool.properties().contains("2=Apache"));
	}

	@Test
	public void removeAllRemovesEveryProxy() throws Exception
	{
		String a = tool.confDir("a", "httpd.conf");
		String b = tool.confDir("b", "apache2.conf");
		tool.run("-ws", "Apache", "-dir", a);
		tool.run("-ws", "Apache", "-dir", b);
		// -removeall needs no -ws or -dir; it works from the saved entries.
		String out = tool.run("-removeall");
		assertTrue(out, out.contains("All WebSocket proxy configurations are removed."));
		assertFalse(Files.exists(tool.proxyFiles.resolve("1")));
		assertFalse(Files.exists(tool.proxyFiles.resolve("2")));
		assertFalse(tool.read("a/httpd.conf").contains("Include"));
		assertFalse(tool.read("b/apache2.conf").contains("Include"));
		assertFalse(tool.properties().contains("Apache"));
	}

	@Test
	public void badOptionsAreRejected() throws Exception
	{
		String conf = tool.confDir("conf", "httpd.conf");
		// Each rejection is the whole output, one line with a trailing newline, and a missing -ws
		// is reported before a missing -dir.
		assertEquals("Invalid command line: The -ws option is required.\n", tool.run("-dir", conf));
		assertEquals("Invalid command line: The -dir option is required for Apache.\n", tool.run("-ws", "Apache"));
		assertEquals("Invalid command line: The -ws option takes IIS or Apache.\n", tool.run("-ws", "nginx", "-dir", conf));
		assertEquals("Invalid command line: Unknown option. Run with -usage to see the options.\n",
				tool.run("-ws", "Apache", "-dir", conf, "-verbose"));
		// None of the rejected command lines created the proxy folder or changed the conf file.
		assertFalse(Files.exists(tool.proxyFiles));
		assertEquals("ServerName localhost\n", tool.read("conf/httpd.conf"));
	}

	@Test
	public void configurationErrorsChangeNothing() throws Exception
	{
		// With nothing saved, -removeall reports an error, under the same prefix used for
		// configuration failures.
		assertTrue(tool.run("-removeall").contains("Could not configure the WebSocket proxy: No WebSocket proxy is configured."));

		String conf = tool.confDir("conf", "httpd.conf");
		assertTrue(tool.run("-r", "-ws", "Apache", "-dir", conf).contains("No WebSocket proxy is configured for this directory or site."));

		tool.run("-ws", "Apache", "-dir", conf);
		// The duplicate check ignores case in both the -ws value and the directory.
		String again = tool.run("-ws", "APACHE", "-dir", conf.toUpperCase());
		assertTrue(again, again.contains("The WebSocket proxy is already configured for this Apache directory."));
		// A second Include line would have been added if the duplicate had not been caught.
		assertEquals(1, ToolHome.count(tool.read("conf/httpd.conf"), "Include"));

		// A directory that holds no conf file is rejected.
		Path empty = Files.createDirectories(tool.home.resolve("empty"));
		String out = tool.run("-ws", "Apache", "-dir", empty.toString());
		assertTrue(out, out.contains("The Apache configuration directory is not valid"));
		assertFalse(tool.properties().contains(empty.toString()));
		// Only the entry from the first successful configuration exists.
		assertEquals(1, ToolHome.count(tool.properties(), "=Apache,"));

		// A conf file moved away keeps its Include line, so the files it names stay too.
		Files.move(tool.home.resolve("conf/httpd.conf"), tool.home.resolve("httpd.conf"));
		assertTrue(tool.run("-r", "-ws", "Apache", "-dir", conf).contains("Could not configure the WebSocket proxy: "));
		assertTrue(Files.exists(tool.proxyFiles.resolve("1/mod_wsproxy.conf")));
		assertTrue(tool.properties().contains("1=Apache," + conf + ","));
	}
}
