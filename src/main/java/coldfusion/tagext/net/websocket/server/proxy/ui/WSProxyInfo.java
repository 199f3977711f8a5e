/*
 * Holds the settings for one web-server proxy setup (web server code, directory, host, connect
 * port, key, bitness, pool size, version numbers and remove flags) and maps the running JVM's
 * operating system to a platform string. A static initializer computes the shared platform once
 * per class load. Constructors then seed bitness from it, and getResourcePath and
 * getSharedResourcePath combine web server, platform and bitness into relative paths.
 * getSupportedWebServers lists the display names offered on this platform, while
 * getWebServerDisplay and getSelectedWebServer translate between those names and the short
 * IIS/Apache codes.
 */
package coldfusion.tagext.net.websocket.server.proxy.ui;

import java.io.File;
import java.util.Vector;

class WSProxyInfo {
    private static final String WS_IIS_DISPLAY = "Internet Information Server (IIS)";
    private static final String WS_APACHE_DISPLAY = "Apache";
    static final String WS_IIS = "IIS";
    static final String WS_APACHE = "Apache";
    private static final String UNKNOWN_VALUE = "Unknown";
    /**
     * These system properties are read once at class load and shared by every instance, so they
     * reflect the JVM running the code, not the target web server host.
     */
    private static String osArch = System.getProperty("os.arch");
    private static String osName = System.getProperty("os.name");
    private static String osVersion = System.getProperty("os.version");
    /**
     * Stays "Unknown" when no branch below matches, which also makes getSupportedWebServers return
     * an empty vector.
     */
    static String platform;
    private String webserver;
    private String host;
    private String serverConnectport;
    private String webServerDir;
    private String connectionPoolSize;
    private String bitnessValue;
    private String key;
    private boolean isRemove;
    private boolean isRemoveAll;
    private int majorVersion;
    private int minorVersion;

    // Derives the connector platform name from the JVM's os.arch and os.name
    static {
        platform = UNKNOWN_VALUE;
        if (platform.equalsIgnoreCase(UNKNOWN_VALUE)) {
            // "64" is tested before "86", so an arch such as "x86_64" or "amd64" maps to a 64-bit
            // name, e.g. Linux gives "intel-linux64". Windows is detected by the backslash file
            // separator rather than by os.name.
            if (-1 != osArch.indexOf("64")) {
                if (File.separatorChar == '\\') {
                    platform = "intel-win64";
                } else if (osName.equalsIgnoreCase("Linux")) {
                    platform = "intel-linux64";
                } else if (osName.equalsIgnoreCase("Mac OS X")) {
                    platform = "intel-macosx64";
                }
            } else if (osArch.indexOf("86") != -1) {
                if (File.separatorChar == '\\') {
                    platform = "intel-win";
                } else if (osName.equalsIgnoreCase("Linux")) {
                    platform = "intel-linux";
                } else if (osName.equalsIgnoreCase("Mac OS X")) {
                    platform = "intel-macosx";
                }
            } else if (osArch.equals("sparc")) {
                if (osName.equalsIgnoreCase("Solaris") || osName.equalsIgnoreCase("SunOS")) {
                    platform = "sparc-solaris";
                }
            } else if (osArch.equals("sparcv9")) {
                if (osName.equalsIgnoreCase("Solaris") || osName.equalsIgnoreCase("SunOS")) {
                    platform = "sparc-solaris64";
                }
            } else if (!osArch.toUpperCase().startsWith("PA-RISC") && !osArch.toUpperCase().startsWith("PA_RISC")) {
                if (osArch.equals("alpha")) {
                    platform = "alpha-osf1";
                } else if (osName.equalsIgnoreCase("aix")) {
                    platform = "ppc-aix";
                } else if (osName.equalsIgnoreCase("Mac OS X")) {
                    platform = "ppc-macosx";
                }
            } else if (osName.equalsIgnoreCase("HP-UX")) {
                platform = "pa_risc-hpux";
            }
        }
    }

    /**
     * Leaves webserver null, so toString and getResourcePath need setWebserver called first.
     */
    WSProxyInfo() {
        this.setDefaultBitness();
    }

    WSProxyInfo(String key, String webserver, String webServerDir, String host, String serverConnectport, String bitness) {
        this(key, webserver, webServerDir, host, serverConnectport);
        this.setBitness(bitness);
    }

    /**
     * Starts with the platform's default bitness, which the six-argument constructor or
     * setBitness can replace.
     */
    WSProxyInfo(String key, String webserver, String webServerDir, String host, String serverConnectport) {
        this.setDefaultBitness();
        this.setWebserver(webserver);
        // A null directory is skipped, leaving the field null in a new object.
        if (webServerDir != null) {
            this.setWebServerDirectory(webServerDir);
        }

        this.setHost(host);
        this.setServerConnectport(serverConnectport);
        this.setKey(key);
    }

    /**
     * Only 32-bit Windows defaults to "bitness32"; every other platform, including "Unknown",
     * defaults to "bitness64".
     */
    private void setDefaultBitness() {
        if (platform.equals("intel-win64")) {
            this.bitnessValue = "bitness64";
        } else if (platform.equals("intel-win")) {
            this.bitnessValue = "bitness32";
        } else {
            this.bitnessValue = "bitness64";
        }

    }

    void setWebServerDirectory(String webServerDir) {
        this.webServerDir = webServerDir;
    }

    void setWebserver(String webserver) {
        this.webserver = webserver;
    }

    String getWebServer() {
        return this.webserver;
    }

    void setHost(String host) {
        this.host = host;
    }

    String getHost() {
        return this.host;
    }

    void setBitness(String bitnessValue) {
        this.bitnessValue = bitnessValue;
    }

    String getBitness() {
        return this.bitnessValue;
    }

    void setServerConnectport(String serverConnectport) {
        this.serverConnectport = serverConnectport;
    }

    void setKey(String key) {
        this.key = key;
    }

    String getServerConnectport() {
        return this.serverConnectport;
    }

    public String toString() {
        // Apache lines omit bitness: webserver "Apache" gives "Apache,dir,host,port", while "IIS"
        // gives "IIS,dir,host,port,bitness64". The match ignores case.
        return this.webserver.equalsIgnoreCase(WS_APACHE) ? this.webserver + "," + this.webServerDir + "," + this.host + "," + this.serverConnectport : this.webserver + "," + this.webServerDir + "," + this.host + "," + this.serverConnectport + "," + this.bitnessValue;
    }

    String getWebServerDir() {
        return this.webServerDir;
    }

    /**
     * Returns lowercase "unknown" for unrecognised codes, a value never in the supported list, so
     * isSupportedWebServer then reports false.
     */
    String getWebServerDisplay(String webServer) {
        return webServer.equalsIgnoreCase(WS_IIS) ? WS_IIS_DISPLAY : (webServer.equalsIgnoreCase(WS_APACHE) ? WS_APACHE_DISPLAY : "unknown");
    }

    String formatWebServerDir() {
        return this.webServerDir;
    }

    /**
     * Accepts NT, 2000 and XP exactly, or any name starting "Windows " except "Windows 9":
     * "Windows 10" gives true, "Windows 98" gives false.
     */
    boolean isWindows() {
        boolean isWindows = false;
        if (!osName.equals("Windows NT") && !osName.equals("Windows 2000") && !osName.equals("Windows XP")) {
            if (osName.startsWith("Windows ") && !osName.startsWith("Windows 9")) {
                isWindows = true;
            }
        } else {
            isWindows = true;
        }

        return isWindows;
    }

    /**
     * IIS is offered only on a Windows platform whose os.name passes isWindows, and is listed
     * before Apache. Linux, SPARC Solaris and Intel Mac platforms get Apache alone; other
     * platforms get an empty vector.
     */
    Vector getSupportedWebServers() {
        Vector vector = new Vector();
        if (!platform.equals("intel-win") && !platform.equals("intel-win64")) {
            if (!platform.equals("intel-linux") && !platform.equals("intel-linux64")) {
                if (platform.equals("sparc-solaris")) {
                    vector.addElement(WS_APACHE_DISPLAY);
                } else if (platform.equals("sparc-solaris64")) {
                    vector.addElement(WS_APACHE_DISPLAY);
                } else if (platform.equals("intel-macosx") || platform.equals("intel-macosx64")) {
                    vector.addElement(WS_APACHE_DISPLAY);
                }
            } else {
                vector.addElement(WS_APACHE_DISPLAY);
            }
        } else if (this.isWindows()) {
            vector.addElement(WS_IIS_DISPLAY);
            vector.addElement(WS_APACHE_DISPLAY);
        }

        return vector;
    }

    /**
     * Uses case-sensitive equals, so the argument must be one of the exact display strings, such
     * as an entry from getSupportedWebServers; anything else yields "Unknown", and null throws
     * NullPointerException.
     */
    String getSelectedWebServer(Object selected) {
        return selected.equals(WS_IIS_DISPLAY) ? WS_IIS : (selected.equals(WS_APACHE_DISPLAY) ? WS_APACHE : UNKNOWN_VALUE);
    }

    String getResourcePath() throws Exception {
        String resourcePath = null;
        // A 32-bit install on 64-bit Windows uses the 32-bit directory: webserver "IIS" with
        // "bitness32" gives "IIS/intel-win", with "bitness64" gives "IIS/intel-win64". Bitness
        // must be non-null here.
        if (platform.equals("intel-win64") && this.bitnessValue.equals("bitness32")) {
            resourcePath = this.webserver + "/" + "intel-win";
        } else {
            resourcePath = this.webserver + "/" + platform;
        }

        return resourcePath;
    }

    String getSharedResourcePath() {
        String resourcePath = null;
        // Applies the same 32-bit-on-64-bit-Windows rule under "common/", e.g. "common/intel-win".
        if (platform.equals("intel-win64") && this.bitnessValue.equals("bitness32")) {
            resourcePath = "common/" + "intel-win";
        } else {
            resourcePath = "common/" + platform;
        }

        return resourcePath;
    }

    /**
     * Converting the code to its display name first lets "iis" or "APACHE" match regardless of
     * case.
     */
    boolean isSupportedWebServer(String webServer) {
        String webServerDisplay = this.getWebServerDisplay(webServer);
        return this.getSupportedWebServers().contains(webServerDisplay);
    }

    String getPlatform() {
        return platform;
    }

    String getKey() {
        return this.key;
    }

    /**
     * Both remove flags start false until set.
     */
    void setIsRemove(boolean isRemove) {
        this.isRemove = isRemove;
    }

    boolean isRemove() {
        return this.isRemove;
    }

    void setRemoveAll(boolean isRemoveAll) {
        this.isRemoveAll = isRemoveAll;
    }

    boolean isRemoveAll() {
        return this.isRemoveAll;
    }

    public void setConnectionPoolSize(String connectionPoolSize) {
        this.connectionPoolSize = connectionPoolSize;
    }

    public String getConnectionPoolSize() {
        // Falls back to the default pool size when none was set.
        return this.connectionPoolSize != null ? this.connectionPoolSize : ProxyInstaller.DEFAULT_CONNECTION_POOL_SIZE;
    }

    /**
     * Version numbers are 0 until set.
     */
    public int getWSMajorVersion() {
        return this.majorVersion;
    }

    public int getWSMinorVersion() {
        return this.minorVersion;
    }

    public void setWSMajorVersion(int majorVersion) {
        this.majorVersion = majorVersion;
    }

    public void setWSMinorVersion(int minorVersion) {
        this.minorVersion = minorVersion;
    }

}
