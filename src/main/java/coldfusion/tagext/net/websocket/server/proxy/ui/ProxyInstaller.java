package coldfusion.tagext.net.websocket.server.proxy.ui;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

// Base class for Proxy Installer classes

public abstract class ProxyInstaller {
  private static final String IIS_PROXY_MODULE         = "CFWebSocketProxy.dll";
  private static final String PROXY_MODULE             = "WebSocketProxy.dll";
  private static final String CONFIG_INI               = "config.ini";
  static final String         JNI_APPCMD_EXE           = "ExecuteAppCmd.exe";
  private static final String JNI_EXE_PATH_64          = "IIS/intel-win64/ExecuteAppCmd.exe";
  private static final String JNI_EXE_PATH             = "IIS/intel-win/ExecuteAppCmd.exe";
  static final String         BIN                      = "bin";
  static final String         DEFAULT_CONNECTION_POOL_SIZE                      = "10";
  private static final String DEFAULT_PACKET_SIZE      = "8192";
  private static final String DEFAULT_MESSAGEQ_SIZE    = "50000";


  /**
   * This installs the proxy. If the proxy has no key yet, it first generates the key and install
   * location.
   * 
   * @param info - Proxy info that needs to be based in
   * @return true once the proxy is installed
   * @throws Exception
   */
  boolean installProxy(WSProxyInfo info) throws Exception {

    // The key is assigned only for a new proxy; a proxy that already has one keeps its location.
    if (info.getKey() == null) {
      // generate keys and locations that needs to be installed.
      generateProxyConfigLocation(info);
    }
    
    // Order matters: the module is installed, then files are extracted, then config.ini is written
    // into the key folder, and finally the properties are saved.
    installProxyModule(info);
    // Extracts the proxy to the right locations
    extractProxy(info);

    // Create a fresh configuration file
    createConfigurationFile(info);

    // write out the properties file
    WSProxyConfigParser configParser = WSProxyConfigParser.getInstance();

    // save the property file
    configParser.writePropertyFile();

    return true;
  }

  /**
   * This generates configuration file location and keys for the new proxy install.
   * 
   * @throws IOException
   */
  private void generateProxyConfigLocation(WSProxyInfo info) throws IOException {
    WSProxyConfigParser.getInstance().updateKey(info);
  }

  /**
   * This actually creates the config file. If a config file already exists, it automatically delete
   * it create a new one.
   * 
   * @param info - get the proxy info that needs to dumped into the configuration file.
   * @throws IOException
   */
  private static void createConfigurationFile(WSProxyInfo info) throws IOException {
    // get the key location from the proxy object to start copying files from
    String folder = info.getKey();
    // false means the folder is not cleared; the path is only computed here.
    String filePath = ProxyUtils.getWSProxyFilePath(folder, false);

    File configFile = null;
    File configDir = null;
    // the config file goes into the bin subdirectory only for IIS
    if (info.getWebServer().equals("IIS")) {
      // IIS reads its config from the bin subfolder; other web servers read it from the key folder
      // itself.
      configDir = new File(filePath + File.separator + BIN);
    } else {
      configDir = new File(filePath);
    }

    if (!configDir.exists()) {
      configDir.mkdirs();
    }
    configFile = new File(configDir.getAbsolutePath() + File.separator + CONFIG_INI);
    if (configFile.exists()) {
      configFile.delete();
    }
    // Silently skips writing when the file cannot be created, for example if the delete above
    // failed.
    if (!configFile.createNewFile()) {
      return;
    }

    // Get details from the proxy object created

    PrintWriter out = new PrintWriter(configFile);
    // Pool size comes from info, while packet size, queue size and logging are always the fixed
    // defaults.
    out.println("Host=" + info.getHost());
    out.println("Port=" + info.getServerConnectport());
    out.println("ConnectionPoolSize=" + info.getConnectionPoolSize());
    out.println("PacketSize=" + DEFAULT_PACKET_SIZE);
    out.println("EnableLogging=" + "false");
    out.println("MessageQueueSize=" + DEFAULT_MESSAGEQ_SIZE);

    out.flush();
    out.close();
  }

  // utility methods
  abstract void extractProxy(WSProxyInfo info) throws Exception;

  abstract boolean installProxyModule(WSProxyInfo info) throws Exception;

  abstract boolean removeProxy(WSProxyInfo info) throws Exception;

}
