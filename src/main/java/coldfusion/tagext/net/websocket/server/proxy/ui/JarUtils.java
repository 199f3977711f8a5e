package coldfusion.tagext.net.websocket.server.proxy.ui;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * This is used to extract a resource from a given JAR.
 */
public final class JarUtils
{
  
  private String jarFileName = null;
  
  
  /**
   * Construct using jar file name.
   *
   * @param jarFileName - jar file name.
   */
  public JarUtils( String jarFileName )
  {
    this.jarFileName = jarFileName;
  }


  /**
   * Read given entry in jar file and write to given resultFilename.
   *
   * @param entryName - entry to be found in JAR.
   * @param resultFileName - Name of file to write the contents of found entry.
   */
  public void extractToFile( String entryName, String resultFileName ) throws IOException
  {
    // The jar is closed once the entry is written or found missing.
    JarFile jar = new JarFile( jarFileName );
    Enumeration enumEntries = jar.entries();
    
    byte[] buffer = new byte[ 4096 ];

    while( enumEntries.hasMoreElements() )
    {
      ZipEntry file = (ZipEntry) enumEntries.nextElement();

      // Matches only a file entry whose full path inside the jar equals entryName exactly.
      if( ( file.isDirectory() == false ) &&
          ( file.getName().equals( entryName ) ) )
      {
        File result = new File( resultFileName );
        
        // A missing target file gets its parent directories created first; getParent is null for a
        // bare name, and new File(null) then throws.
        if( ( result != null ) &&
            ( result.exists() == false ) )
        {
          File parent = new File( result.getParent() );
          
          parent.mkdirs();
        }
      
        // An existing file is overwritten. A read or write failure skips both closes.
        FileOutputStream os = new FileOutputStream( resultFileName );
        InputStream is = jar.getInputStream( file );

        int length;
        
        while( (length = is.read( buffer ) ) != -1 )
        {
          os.write( buffer, 0, length );
        }
        
        is.close();
        os.close();
        
        // Keep the modify date of the actual file.
        
        File resultFile = new File( resultFileName );
        
        // Copies the entry's timestamp so the extracted file matches the time stored in the jar.
        resultFile.setLastModified( file.getTime() );
        
        jar.close();
        return;
      }
    }

    // Reached only when no entry matches, so callers can tell a missing entry from an I/O failure.
    jar.close();
    throw new FileNotFoundException( entryName );
  }
}
