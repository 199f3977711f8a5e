/*
 * Helpers for the proxy configuration tool: they run external commands, copy entries out of the
 * jar that holds these classes, and build or wipe folders under the install's config directory.
 * extractExe picks the 32- or 64-bit ExecuteAppCmd.exe by os.arch, makes a temp folder for it, and
 * calls extractProxy. extractProxy finds the jar through ProxyInstaller's code source and hands
 * the copy to JarUtils. getWSProxyFilePath resolves a subfolder of getProxyFilesPath and can clear
 * it with deleteDirectory.
 */
package coldfusion.tagext.net.websocket.server.proxy.ui;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;

public class ProxyUtils {
  private static final String JAR_FILENAME  = "wsproxyconfig.jar";
  private static final String JNI_EXE_PATH_64 = "IIS/intel-win64/";
  private static final String JNI_EXE_PATH    = "IIS/intel-win/";
  static final String         JNI_APPCMD_EXE    = "ExecuteAppCmd.exe";
  private static final String CONFIG          = "config";
  static final String         BASENAME        = "wsproxy";
  public static void makeExecutable(String filePath){
    char separator = File.separatorChar;

    // Only a '/' separator is taken as Unix-like; on Windows nothing is run and the file's
    // permissions are left as they are.
    if (separator == '/') {
      // running under *nix, so set the current permissions to executable
      exec("chmod +x " + filePath);
    }
  }
  
  public static void makeExecutableAndWritable(String filePath){
    char separator = File.separatorChar;

    if (separator == '/') {
      // running under *nix, so make the file readable, writable and executable for everyone
      exec("chmod 777 " + filePath);
    }
  }
  
  /**
   * Returns the child's exit code, or -1 if the command could not start or the wait was
   * interrupted.
   */
  public static int exec(String cmdString) {
    int errorCode = -1;
    try {
      Process p = Runtime.getRuntime().exec(cmdString);
      try {
        p.waitFor();
        errorCode = p.exitValue();
      } catch(InterruptedException ignore) {

      }
    } catch(IOException ignore) {

    }

    return errorCode;

  }
  
  private static void consumeStreams(Process process) {
    //consume STDOUT and display as standard output
    InputStream input = process.getInputStream();
    consumeStream(input, false);

    //consume STDERR and display as standard output
    InputStream error = process.getErrorStream();
    consumeStream(error, true);
  } 
  
  /**
   * Each stream is drained on its own thread, so the child does not stall on a full pipe while
   * executeCommand waits. Bytes are decoded in chunks of up to 512 with the platform charset, so
   * one line of output may be printed in pieces.
   */
  private static void consumeStream(final InputStream in, final boolean error) {
    Thread t = new Thread(new Runnable() {
      public void run() {
        final byte[] buffer = new byte[512];
        int count;
        try {
          while ((count = in.read(buffer)) != -1) {
            String data = new String(buffer, 0, count);
            System.out.println(data);
          }
        } catch(IOException ignore) {
          //ignore
        } finally {
          try {
            in.close();
          } catch(IOException ignore) {
          }
        }
      }
    });
    t.start();
  }
  
  public static int executeCommand(String[] commands) throws IOException {
    final Process proc = Runtime.getRuntime().exec(commands);
    consumeStreams(proc);
    try {
      proc.waitFor();
    } catch(InterruptedException ie) {
      //Ignore
    }
    // A nonzero exit prints a hint about administrator rights and returns -1; destroy is called
    // only on the zero-exit path.
    if (proc.exitValue() != 0) {
      System.out.println("Error while configuring proxy for IIS. Make sure you have administrator privileges");
      return -1;
    } else {
      proc.destroy();
      return 0;
    }
  }
  
  private static String getJarDir() {
    ProtectionDomain pd = ProxyInstaller.class.getProtectionDomain();
    CodeSource cs = pd.getCodeSource();
    URL url = cs.getLocation();
    // The URL path is decoded, so %20 in the URL becomes a space in the path.
    return URI.create(url.toString()).getPath();
  }
  
  /**
   * Windows code-source paths look like "/C:/dir/wsproxyconfig.jar", so the leading slash is
   * dropped to give "C:/dir/wsproxyconfig.jar". A missing entry surfaces as the
   * FileNotFoundException thrown by JarUtils, so a true result means the file was written.
   */
  static boolean extractProxy(String jarEntry, String destFile, boolean bLogOut) throws IOException {
    String jarDir = getJarDir();

    char separator = File.separatorChar;

    if ((separator != '/') && jarDir.startsWith("/")) {
      jarDir = jarDir.substring(1);
    }
    JarUtils jarUtils = new JarUtils(jarDir);
    jarUtils.extractToFile(jarEntry, destFile);
    makeExecutable(destFile);
    return true;
  }

  static String extractExe() throws IOException {
    String arch = System.getProperty("os.arch");
    boolean is64bit = false;
    String exeFile = "";
    String exePath = "";
    // Any os.arch containing "64", such as "amd64", selects the 64-bit build, and "x86" selects
    // the other. Both branches write to the same temp path, so each call overwrites the copy
    // already there.
    if (arch.indexOf("64") != -1) {
      is64bit = true;
    }
    if (is64bit) {
      exeFile = JNI_EXE_PATH_64 + JNI_APPCMD_EXE;
      exePath = System.getProperty("java.io.tmpdir") + File.separator + "ExecuteAppCmd"
          + File.separator + JNI_APPCMD_EXE;
    } else {
      exeFile = JNI_EXE_PATH + JNI_APPCMD_EXE;
      exePath = System.getProperty("java.io.tmpdir") + File.separator + "ExecuteAppCmd"
          + File.separator + JNI_APPCMD_EXE;
    }
    File directory = new File(System.getProperty("java.io.tmpdir") + File.separator
        + "ExecuteAppCmd");

    // mkdir creates only the last folder level. On failure this returns null, and the caller then
    // keeps a null appcmd path.
    if (directory.exists() == false) {
      if (directory.mkdir() == false) {
        return null;
      }
    }
    ProxyUtils.extractProxy(exeFile, exePath, true);
    return exePath;
  }

static String getProxyFilesPath() {
    String jarPath;
    char separator = File.separatorChar;
    ProtectionDomain pd = WSProxyConfigParser.class.getProtectionDomain();
    CodeSource cs = pd.getCodeSource();
    URL url = cs.getLocation();
    jarPath = URI.create(url.toString()).getPath();
    if ((separator != '/') && jarPath.startsWith("/")) {
      jarPath = jarPath.substring(1);
    }
    File file = new File(jarPath);

    // Climbs three levels from the jar file: for /a/b/c/wsproxyconfig.jar the parents are /a/b/c,
    // /a/b and /a, giving /a/config/wsproxy.
    String proxyFolder = file.getParentFile().getParentFile().getParentFile() + File.separator + CONFIG
        + File.separator + BASENAME;
    return proxyFolder;
  }
  
  /**
   * Deletes children depth-first before the folder itself. It returns false for a missing path or
   * a plain file, and otherwise reports only whether the top-level delete succeeded.
   */
  static boolean deleteDirectory(String path) {
    File folder = new File(path);

    if (!folder.exists() || !folder.isDirectory()) {
      return false;
    }
    String[] files = folder.list();
    int count = files.length;
    for (int j = 0; j < count; j++) {
      File file = new File(folder, files[j]);
      if (file.isDirectory()) {
        deleteDirectory(file.getAbsolutePath());
      } else {
        file.delete();
      }
    }
    return folder.delete();
  
  }

  /**
   * With cleanDirIfAny false, the path is returned without touching the disk. With true, an
   * existing folder is wiped and recreated, and a missing one is created. Null comes back if any
   * step fails, so callers get either an empty folder or null.
   */
  static String getWSProxyFilePath(String base, boolean cleanDirIfAny) {
    String wsProxyFolder = getProxyFilesPath();

    File wsProxyFile = new File(wsProxyFolder + File.separator + base);
    String filePath = null;
    if (cleanDirIfAny == false) {
      filePath = wsProxyFile.getAbsolutePath();
    } else {
      if (wsProxyFile.exists()) {
        if (!deleteDirectory(wsProxyFile.getAbsolutePath()) || !wsProxyFile.mkdirs()) {
          return null;
        }
        filePath = wsProxyFile.getAbsolutePath();
      } else {
        if (!wsProxyFile.mkdirs()) {
          return null;
        } else {
          filePath = wsProxyFile.getAbsolutePath();
        }
      }
    }
    return filePath;
  
  }

}
