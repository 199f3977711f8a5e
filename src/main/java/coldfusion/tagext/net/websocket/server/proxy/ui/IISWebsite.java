package coldfusion.tagext.net.websocket.server.proxy.ui;

public class IISWebsite {
  private String                 siteName;
  private String                 sitePort;

  /**
   * Marker value compared against WSProxyInfo.getWebServerDir to mean a configuration that covers
   * all sites.
   */
  static protected final Object All = "All";
 
  /**
   * constructor
   * 
   * @param siteName - name of the website
   * @param sitePort - binding information of the website
   */
  public IISWebsite(String siteName, String sitePort) {
    this.siteName = siteName;
    this.sitePort = sitePort;
  }


  
  /**
   * gets the website name
   * 
   * @return the website name
   */
  public String getSiteName() {
    return siteName;
  }


}// class
