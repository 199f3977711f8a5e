package coldfusion.tagext.net.websocket.server.proxy.ui;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A fresh copy of the built jar in a temp {home}/server/lib/, run as a user runs it; its proxy
 * files land in {home}/config/wsproxy. The home's name holds a space, as install folders often
 * do. The tool's temp folder, where it unpacks the IIS helper, is a folder of its own.
 */
class ToolHome
{
	final Path home;
	final Path proxyFiles;
	final Path tmp;
	final Map<String, String> env = new HashMap<String, String>();
	int exitCode;

	ToolHome() throws IOException
	{
		home = Files.createTempDirectory("wsproxy home");
		proxyFiles = home.resolve("config/wsproxy");
		Files.createDirectories(home.resolve("server/lib"));
		tmp = Files.createTempDirectory("wsproxytmp");
		Files.copy(Paths.get(System.getProperty("wsproxy.jar")), jar());
	}

	Path jar()
	{
		return home.resolve("server/lib/wsproxyconfig.jar");
	}

	/** A folder under home holding the named conf file with one line of its own. */
	String confDir(String name, String confFile) throws IOException
	{
		Path dir = Files.createDirectories(home.resolve(name));
		Files.write(dir.resolve(confFile), "ServerName localhost\n".getBytes());
		return dir.toString();
	}

	/** Runs java -jar with these arguments and returns what it printed. */
	String run(String... args) throws Exception
	{
		return java(Arrays.asList("-jar", jar().toString()), args);
	}

	/** Runs WindowDriver beside the jar's classes with these steps and returns what it printed. */
	String runWindow(String... steps) throws Exception
	{
		String classPath = jar() + File.pathSeparator + System.getProperty("wsproxy.testClasses");
		return java(Arrays.asList("-cp", classPath, WindowDriver.class.getName()), steps);
	}

	private String java(List<String> start, String... args) throws Exception
	{
		List<String> command = new ArrayList<String>();
		command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		// The tool unpacks the IIS helper into this folder rather than the shared system temp
		// folder.
		command.add("-Djava.io.tmpdir=" + tmp);
		command.addAll(start);
		command.addAll(Arrays.asList(args));
		// stderr is merged with stdout, so error messages show up in the returned text and in
		// whole-output assertEquals checks.
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		builder.environment().putAll(env);
		Process process = builder.start();
		// Output is read to the end before waitFor, so a child that fills the pipe cannot block
		// both processes.
		String output = new String(process.getInputStream().readAllBytes());
		// Kept for tests that check how the process ended.
		exitCode = process.waitFor();
		return output;
	}

	String read(String path) throws IOException
	{
		// Throws NoSuchFileException when the file has not been written.
		return new String(Files.readAllBytes(home.resolve(path)));
	}

	/** The line that an install appends to the web server's conf file for this proxy folder. */
	static String include(Path folder)
	{
		return "Include \"" + folder.resolve("mod_wsproxy.conf") + "\"";
	}

	static int count(String text, String part)
	{
		// Pattern.quote makes the part literal. The -1 limit keeps trailing empty strings, so a
		// match at the very end still counts. For example, "a=Apache,b=Apache," split on
		// "=Apache," gives three pieces, so the count is 2. Empty text gives 0.
		return text.split(Pattern.quote(part), -1).length - 1;
	}

	String properties() throws IOException
	{
		return read("config/wsproxy/wsproxy.properties");
	}
}
