/*
 * Integration tests for the IIS side, run the same way through ToolHome. Each test copies the
 * registry and sites data from the folder named by the wsproxy.stubs property into its own home,
 * points IIS_STUB_DATA at that copy and puts stubs/bin first on PATH. The jar's IIS calls then act
 * on that copy. An applications file, with one line per site giving the site name and its proxy
 * folder, is read back alongside wsproxy.properties.
 */
package coldfusion.tagext.net.websocket.server.proxy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * The command-line jobs for IIS, run through the built jar on the stand-ins in stubs/: reg on the
 * PATH, the packed ExecuteAppCmd.exe, and a copy of the sample IIS data.
 */
public class IISCommandLineIT
{
	private final ToolHome tool;
	/**
	 * Per-test copy of the IIS data; tests also edit it to force error cases.
	 */
	private final Path data;

	public IISCommandLineIT() throws Exception
	{
		tool = new ToolHome();
		// The build must set wsproxy.stubs; without it Paths.get receives null and the constructor
		// fails.
		Path stubs = Paths.get(System.getProperty("wsproxy.stubs"));
		data = Files.createDirectories(tool.home.resolve("iis"));
		for (String file : new String[] { "registry", "sites" })
		{
			Files.copy(stubs.resolve("iis").resolve(file), data.resolve(file));
		}
		// These entries are added to the child JVM's environment by ToolHome.
		tool.env.put("IIS_STUB_DATA", data.toString());
		// Placed first so these commands are found before any others on the PATH.
		tool.env.put("PATH", stubs.resolve("bin") + File.pathSeparator + System.getenv("PATH"));
	}

	private String applications() throws Exception
	{
		// Throws if nothing has written the file yet, so the error test checks that the file
		// exists instead of reading it.
		return new String(Files.readAllBytes(data.resolve("applications")));
	}

	@Test
	public void configuresASite() throws Exception
	{
		String out = tool.run("-ws", "IIS", "-site", "Default Web Site", "-host", "h", "-port", "9000");
		assertTrue(out, out.contains("The WebSocket proxy is configured."));

		Path folder = tool.proxyFiles.resolve("1");
		assertTrue(tool.read("config/wsproxy/1/web.config").contains("path=\"cfws\" type=\"WebSocketHandler\""));
		assertTrue(Files.isRegularFile(folder.resolve("NLog.config")));
		assertTrue(Files.isRegularFile(folder.resolve("bin/CFWebSocketProxy.dll")));
		assertTrue(Files.isRegularFile(folder.resolve("bin/NLog.dll")));
		String ini = tool.read("config/wsproxy/1/bin/config.ini");
		assertTrue(ini, ini.contains("Host=h\n") && ini.contains("Port=9000\n"));
		// IIS entries add a bitness field after the port.
		assertTrue(tool.properties().contains("1=IIS,Default Web Site,h,9000,bitness64\n"));
		// One line per site: site name, a tab, then the proxy folder.
		assertEquals("Default Web Site\t" + folder + "\n", applications());
	}

	@Test
	public void allConfiguresTheOtherSites() throws Exception
	{
		tool.run("-ws", "IIS", "-site", "Default Web Site");
		// All covers the sites without their own proxy: Default Web Site keeps folder 1 and Shop
		// gets folder 2.
		String out = tool.run("-ws", "IIS", "-site", "All");
		assertTrue(out, out.contains("The WebSocket proxy is configured."));
		assertEquals("Default Web Site\t" + tool.proxyFiles.resolve("1") + "\nShop\t" + tool.proxyFiles.resolve("2") + "\n",
				applications());
		// The entry keeps All as its site name and uses the defaults localhost:8581.
		assertTrue(tool.properties().contains("2=IIS,All,localhost,8581,bitness64\n"));
	}

	@Test
	public void removesASite() throws Exception
	{
		tool.run("-ws", "IIS", "-site", "Shop");
		String out = tool.run("-r", "-ws", "IIS", "-site", "Shop");
		assertTrue(out, out.contains("The WebSocket proxy is removed."));
		assertFalse(Files.exists(tool.proxyFiles.resolve("1")));
		// The applications file remains but is empty once the only site is removed.
		assertEquals("", applications());
		assertFalse(tool.properties().contains("IIS"));
	}

	@Test
	public void removingASiteLeavesItUnderAll() throws Exception
	{
		tool.run("-ws", "IIS", "-site", "Shop");
		tool.run("-ws", "IIS", "-site", "All");
		tool.run("-r", "-ws", "IIS", "-site", "Shop");
		assertFalse(Files.exists(tool.proxyFiles.resolve("1")));
		Path all = tool.proxyFiles.resolve("2");
		// Shop was in folder 1; after its removal it points to All's folder 2, as Default Web Site
		// already did.
		assertEquals("Default Web Site\t" + all + "\nShop\t" + all + "\n", applications());
		assertTrue(tool.properties().contains("2=IIS,All,"));
		assertFalse(tool.properties().contains("1=IIS"));
	}

	@Test
	public void iisErrors() throws Exception
	{
		assertEquals("Invalid command line: The -site option is required for IIS.\n", tool.run("-ws", "IIS"));

		String registry = new String(Files.readAllBytes(data.resolve("registry")));
		// Changing the registry value from 0x1 to 0x0 makes the tool report the WebSocket Protocol
		// feature as missing.
		Files.write(data.resolve("registry"), registry.replace("0x1", "0x0").getBytes());
		String out = tool.run("-ws", "IIS", "-site", "Shop");
		assertTrue(out, out.contains("The IIS WebSocket Protocol feature is not installed."));
		assertFalse(tool.properties().contains("IIS"));
		// The check fails before any site is registered, so the applications file is never
		// created.
		assertFalse(Files.exists(data.resolve("applications")));
	}
}
