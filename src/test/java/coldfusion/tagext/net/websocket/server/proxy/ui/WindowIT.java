/*
 * Tests for the Swing window, each launching WindowDriver in a separate JVM through
 * ToolHome.runWindow. They parse its "dialog:" and "row:" output lines and then check the conf
 * files and wsproxy.properties as the command-line tests do. Some tests first save proxies through
 * the command line, so the window must load them from the saved entries when it starts.
 */
package coldfusion.tagext.net.websocket.server.proxy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/** The window's jobs, driven through the real frame and dialog by WindowDriver (needs a display). */
public class WindowIT
{
	private final ToolHome tool;

	public WindowIT() throws Exception
	{
		tool = new ToolHome();
	}

	@Test
	public void listsTheSavedProxies() throws Exception
	{
		String a = tool.confDir("a", "httpd.conf");
		String b = tool.confDir("b", "httpd.conf");
		tool.run("-ws", "Apache", "-dir", a, "-host", "h", "-port", "9000");
		tool.run("-ws", "Apache", "-dir", b);
		String out = tool.runWindow();
		// Rows read "[ host:port ] Apache : dir", built from the saved entry.
		assertTrue(out, out.contains("row: [ h:9000 ] Apache : " + a + "\n"));
		assertTrue(out, out.contains("row: [ localhost:8581 ] Apache : " + b + "\n"));
	}

	@Test
	public void addInstallsAnApacheProxy() throws Exception
	{
		String conf = tool.confDir("conf", "httpd.conf");
		String out = tool.runWindow("add", conf);
		assertTrue(out, out.contains("dialog: The WebSocket proxy is configured. Restart Apache"));
		// A proxy added through the window defaults to port 8583, not the 8581 used by the command
		// line.
		assertTrue(out, out.contains("row: [ localhost:8583 ] Apache : " + conf + "\n"));
		Path folder = tool.proxyFiles.resolve("1");
		assertTrue(Files.isRegularFile(folder.resolve("mod_wsproxy.so")));
		assertTrue(tool.read("conf/httpd.conf").contains(ToolHome.include(folder)));
		assertTrue(tool.properties().contains("1=Apache," + conf + ",localhost,8583\n"));
	}

	@Test
	public void addWithAnEmptyOrWrongDirectoryShowsTheError() throws Exception
	{
		Path wrong = Files.createDirectories(tool.home.resolve("wrong"));
		// The empty string is typed into the directory field as is, and each attempt gets its own
		// error dialog.
		String out = tool.runWindow("add", "", "add", wrong.toString());
		assertEquals(out, 2, ToolHome.count(out, "dialog: The Apache configuration directory is not valid"));
		assertFalse(out, out.contains("row: "));
		assertFalse(tool.properties().contains("Apache"));
	}

	@Test
	public void removeRemovesTheSelectedProxy() throws Exception
	{
		String a = tool.confDir("a", "httpd.conf");
		String b = tool.confDir("b", "httpd.conf");
		tool.run("-ws", "Apache", "-dir", a);
		tool.run("-ws", "Apache", "-dir", b);
		String out = tool.runWindow("remove", "0");
		// Row order is not assumed: if a's row is still listed, row 0 must have been b.
		String removed = out.contains("row: [ localhost:8581 ] Apache : " + a) ? "b" : "a";
		String kept = removed.equals("a") ? "b" : "a";
		// The confirmation names the directory; the driver answers it with Yes.
		assertTrue(out, out.contains("dialog: Remove the WebSocket proxy configured for " + tool.home.resolve(removed) + "?"));
		assertEquals(out, 1, ToolHome.count(out, "row: "));
		assertFalse(tool.read(removed + "/httpd.conf").contains("Include"));
		assertTrue(tool.read(kept + "/httpd.conf").contains("Include"));
		assertFalse(tool.properties().contains(tool.home.resolve(removed) + ","));
		assertTrue(tool.properties().contains(tool.home.resolve(kept) + ","));
	}

	@Test
	public void closeEndsTheProgram() throws Exception
	{
		// After clicking Close, the driver waits 20 seconds and then exits with status 3. Exit
		// code 0 with no "still running" line means Close ended the JVM before that.
		String out = tool.runWindow("close");
		assertFalse(out, out.contains("still running"));
		assertEquals(out, 0, tool.exitCode);
	}
}
