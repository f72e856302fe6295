package app.sales;

import java.io.File;
import java.net.URI;

/** Locates the .jar file from which this class was loaded.
 */
public class JarInfo {
  /** Returns the name of the executable .jar file without the ".jar" suffix,
   * or {@code null} if it cannot be found.
   */
  public static String getJarName() { return jarName; } private static String jarName;

  /** Returns the directory containing the executable .jar file, with a
   * trailing path separator, or the empty string if there is no such file.
   */
  public static String getJarDir() { return jarDir; } private static String jarDir = "";

  /** Returns the .jar file's last-modified time, or 0 if the program isn't
   * running from a .jar file. */
  public static long getLastModified() { return lastModified; } private static long lastModified;


  static {
    try {
      Class<?> clazz = JarInfo.class;
      final String prefix = "jar:";
      final String rsrc = '/' + clazz.getName().replace('.', '/') + ".class";
      String url = clazz.getResource(rsrc).toString();
      final String suffix = '!' + rsrc;
      if (url.startsWith(prefix)  &&  url.endsWith(suffix)) {
        url = url.substring(prefix.length());
        String fnm = url.substring(0, url.length() - suffix.length());
        File file = new File(new URI(fnm));
        String name = file.getName();
        String dir = file.getParent();
        if (!dir.endsWith(File.separator)) dir = dir + File.separator;
        final String jarExt = ".jar";
        assert name.toLowerCase().endsWith(jarExt);
        jarName = name.substring(0, name.length() - jarExt.length());
        jarDir = dir;
        lastModified = file.lastModified();
      } // if
    } catch (Exception e) {
      jarName = null;
      jarDir = "";
    }
  } // static{}


  private JarInfo() { }

} // class JarInfo
