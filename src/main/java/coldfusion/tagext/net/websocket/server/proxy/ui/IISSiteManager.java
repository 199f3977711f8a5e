package coldfusion.tagext.net.websocket.server.proxy.ui;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds static caches that are filled once per JVM and never refreshed; later IIS changes are not
 * seen until restart.
 */
public class IISSiteManager {
  static String                appCmdPath;
  static ArrayList<IISWebsite> iisWebSites;

  static ArrayList<IISWebsite> unconfiguredList;

  static {
    // here we try to extract the appcmd.exe so that we can use it later
    try {
      // Runs once when the class loads; if extraction fails, appCmdPath stays null and getWebSites
      // later tries to exec a null command.
      appCmdPath = ProxyUtils.extractExe();
    } catch (IOException e) {
      System.out.println(WSProxyConfigurationFrame.message_bundle.getString("IISSiteManager.error_extract"));
    }
  }

  /**
   * This returns the list of websites from IIS by running the appcmd executable and reading the
   * resulting site list.
   * 
   * @return Array of sites configured on system
   * @throws Exception if the appcmd executable could not be run
   */
  public static ArrayList getWebSites() throws Exception {
    // A cached list is returned as is, so the command runs at most once after it succeeds.
    if (iisWebSites != null) {
      return iisWebSites;
    }
    Runtime rt = Runtime.getRuntime();
    String[] cmd = { appCmdPath, "-list" };
    Process p = null;
    int errorCode;

    try {
      p = rt.exec(cmd);
      // Blocks until the command exits; any nonzero exit code is reported as a site list error and
      // yields null without caching.
      errorCode = p.waitFor();
      if (errorCode != 0) {
        System.out.println(WSProxyConfigurationFrame.message_bundle.getString("IISSiteManager.site_list_error"));
        return null;
      }

      // The site list is read from a temp file, not from the process output, so this relies on the
      // command having written that file.
      iisWebSites = readIISSites();
      if (iisWebSites == null) {
        return null;
      }
      return iisWebSites;
    } catch (IOException e1) {
      throw new Exception(WSProxyConfigurationFrame.message_bundle.getString("IISSiteManager.site_list_error"));
    } catch (InterruptedException e) {
      return null;
    }
  }


  static ArrayList readIISSites() {

    // we store the output of the IIS commands in a output file so that we can read the site
    // information from that it is stored in a temp file and retrieved each time we need to make
    // a call to the appcmd.

    String rfile = System.getProperty("java.io.tmpdir");
    // Fixed file name in the temp directory, shared by every run; a missing file yields an empty
    // list rather than an error.
    rfile += File.separator + "IISSites";
    File newFile = new File(rfile);
    BufferedInputStream websitestream = null;

    String line; // If no line matches then this remains null, Else it gets the value of line
    FileInputStream fin;
    DataInputStream in;
    String iisSite = null;
    String iisBinding = null;
    String iisSiteId = null;
    ArrayList<IISWebsite> informationList = new ArrayList<IISWebsite>();

    try {
      fin = new FileInputStream(newFile);
      websitestream = new BufferedInputStream(fin);
      in = new DataInputStream(websitestream);
      // we read the input line by line from a text file
      while (in.available() != 0) {
        // readLine on DataInputStream converts bytes to chars without a charset, so non-ASCII site
        // names may not survive.
        line = in.readLine();
        if (line == null) {
          continue;
        }

        int linelen = line.length(); // 'line' won't be null here
        String token;
        // This pattern matches tokens with optional double-quote or single-quote marks. The
        // quote marks are matched
        // only if they're present at the beginning and end of the token : They're not matched if
        // they are present in
        // the middle of the token. The surrounding quote marks are stripped from group(1)
        // afterwards.
        Pattern p = Pattern.compile("((\"[^\"]+?\")|('[^']+?')|([^\\s]+?))\\s++");
        Matcher m = p.matcher(line);
        // Scans every start offset; after a match, i jumps past the token and its trailing
        // whitespace so the next pass starts at the next token.
        for (int i = 0; i < linelen; i++) {
          m.region(i, linelen);
          // If this is the token starting at position 5, save it as the site name.
          if (m.lookingAt() == true) {
            // A token is only matched when whitespace follows it, so a token at the very end of
            // the line is never matched.
            token = m.group(1);

            // Strip surrounding double-quote or single-quote marks from a token. The
            // beginning and ending quote marks are not stripped if they're not present.
            if (!(token.startsWith("\"") && token.endsWith("\""))
                && !(token.startsWith("'") && token.endsWith("'"))) {
              // The token doesn't begin and end with matching double-quote or single-quote
              // marks. Nothing to do.
            } else {
              // Strip off the beginning and ending matching double-quote or
              // single-quote marks.
              token = token.substring(1, token.length() - 1);
            }

            // Only a token that begins exactly at offset 5 is taken as the site name; if no token
            // starts there, the name from the previous line is kept.
            if (i == 5) {
              iisSite = token;
            }
            i += m.group(0).length() - 1;
          }
        }
        // If the line has no "(", indexOf gives -1 and this returns the whole line.
        String siteInformation = line.substring(line.indexOf("(") + 1);
        if (siteInformation != null && siteInformation.indexOf("id:") != -1) {
          String[] information = siteInformation.split(",");
          if (information == null || information.length == 0) {
            continue;
          }

          for (int j = 0; j < information.length; j++) {
            String keyval = information[j];
            // Any piece containing "id:" is taken as the id, and its first three characters are
            // dropped, so a leading space before "id:" would shift the cut.
            if (keyval != null && keyval.indexOf("id:") != -1) {
              iisSiteId = keyval.substring(3);

            } else if (keyval != null && keyval.indexOf("bindings:") != -1) {
              iisBinding = keyval.substring(keyval.indexOf(":") + 1);
            }
          }
        }
        // Site name and binding carry over from earlier lines when the current line lacks them, so
        // one entry is added for every line read.
        IISWebsite website = new IISWebsite(iisSite, iisBinding);
        informationList.add(website);
      }// end of websites loop
      in.close();

    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return informationList;
  }

  /**
   * This method checks for the sites that have the proxy module configured.
   * 
   * @return True if configured or False otherwise
   */
  public static boolean isSiteConfigured() {
    String rfile = System.getProperty("java.io.tmpdir");
    // Reads a different temp file name ("ISSite") than readIISSites does ("IISSites").
    rfile += File.separator + "ISSite";
    String pattern = "jakarta";
    File file = new File(rfile);
    BufferedReader reader = null;
    String line;
    try {
      reader = new BufferedReader(new FileReader(file));

      // repeat until all lines are read
      while ((line = reader.readLine()) != null) {
        // Any line containing "jakarta" counts as configured, regardless of which site it belongs
        // to.
        if (line.contains(pattern)) {
          return true;
        }
      }
      return false;
    } catch (FileNotFoundException e) {
      return false;
    } catch (IOException e) {
      return false;
    } finally {
      try {
        if (reader != null) {
          reader.close();
        }
      } catch (IOException e) {
      }
    }

  }

  /**
   * True when any stored configuration targets every site, not one named site.
   */
  public static boolean isAllSiteConfigured() {
    for (int i = 0; i < WSProxyConfigurationFrame.configs.size(); i++) {
      WSProxyInfo info = WSProxyConfigurationFrame.configs.get(i);
      if (info.getWebServerDir().equals(IISWebsite.All)) {
        return true;
      }
    }
    return false;
  }


  /*
   * This method returns the websites that does not have the proxy module configured. @return List
   * of sites that don't have the module configured
   */
  public static ArrayList<IISWebsite> getUnConfiguredSites() {
    // The result is cached even when empty or when listing failed, so a failed first lookup is
    // never retried.
    if (unconfiguredList != null) {
      return unconfiguredList;
    }
    unconfiguredList = new ArrayList<IISWebsite>();

    ArrayList<IISWebsite> webSites = null;
    try {
      webSites = getWebSites();
    } catch (Exception e) {
      return unconfiguredList;
    }
    if (webSites == null) {
      return unconfiguredList;
    }
    for (int i = 0; i < webSites.size(); i++) {
      boolean found = false;
      ArrayList<WSProxyInfo> con = WSProxyConfigurationFrame.configs;
      for (int j = 0; j < con.size(); j++) {
        // A site counts as configured when a stored configuration's web server directory equals
        // its site name exactly.
        if (con.get(j).getWebServerDir().equals(webSites.get(i).getSiteName())) {
          found = true;
          break;
        }
      }
      if (!found) {
        unconfiguredList.add(webSites.get(i));
      }
    }
    return unconfiguredList;
  }

  // short test
  public static void main(String[] args) {
    IISSiteManager.readIISSites();
  }

  public static WSProxyInfo getAllSiteConfiguration() {
    for (int i = 0; i < WSProxyConfigurationFrame.configs.size(); i++) {
      WSProxyInfo info = WSProxyConfigurationFrame.configs.get(i);
      if (info.getWebServerDir().equals(IISWebsite.All)) {
        return info;
      }
    }
    return null;
  }
}
