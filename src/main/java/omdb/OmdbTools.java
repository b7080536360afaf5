package omdb;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.Normalizer;
import java.util.Locale;

public class OmdbTools {
  
  // /////////////////////
  // static methods for downloading and reading XML data from URLs
  // /////////////////////
  
  static InputStream loadFile(String xmlUrl) throws IOException {
    URL u = new URL(xmlUrl);
    URLConnection con = u.openConnection();
    // Accept language in "accept-language" http-header,
    // e.g. "de-CH" for Swiss German, "en-US" for US English:
    con.setRequestProperty("accept-language", Omdb.GERMAN_LNG);
    return con.getInputStream();
  }
  
  
  static void pipeStreams(InputStream from, OutputStream to) throws IOException {
    // Copies in 10 KB chunks until read returns -1. Neither stream is closed here.
    byte[] buffer = new byte[10 * 1024];
    int len;
    while ((len = from.read(buffer)) != -1) {
      to.write(buffer, 0, len);
    }
  }
  
  
  /**
   * The caller keeps ownership of the input stream. The copy goes to a ".part" file beside the
   * target and replaces the target only when it is complete and closed, so a failed copy leaves
   * the target as it was. The output is closed even if copying throws, and close errors after a
   * failed copy are ignored.
   */
  static void saveStream(InputStream stream, File targetFile) throws IOException {
    File partFile = new File(targetFile.getPath() + ".part");
    BufferedOutputStream out = null;
    try {
      out = new BufferedOutputStream(new FileOutputStream(partFile), 16 * 1024);
      pipeStreams(stream, out);
      out.close();
      Files.move(partFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    
    finally {
      try {
        // clean up streams
        if (out != null) {
          out.close();
        }
      } catch (IOException ignore) {
      }
      partFile.delete();
    }
  }
  
  static int DateStringToInt(String date) {
    // "\N" (backslash N) marks a missing value and maps to 0. Otherwise dashes are dropped, so
    // "YYYY-MM-DD" becomes the integer YYYYMMDD.
    if ((date == null) || date.equals("\\N")) {
      return 0;
    }
    return Integer.parseInt(date.replaceAll("-", ""));
  }
  
  static int DateStringToYear(String date) {
    if ((date == null) || date.equals("\\N")) {
      return 0;
    }
    // Input shorter than 4 characters throws StringIndexOutOfBoundsException.
    return Integer.parseInt(date.substring(0, 4));
  }
  
  /**
   * Builds a key for loose title matching. Accents are removed via NFD decomposition, the text is
   * lowercased, listed punctuation and spaces are dropped, and ß becomes "ss". For example,
   * "Amélie!" becomes "amelie".
   */
  public static String normalize(String str) {
    if (str == null) {
      return "";
    }
    if (str.length() == 0) {
      return str;
    }
    String newStr = str;
    if (!Normalizer.isNormalized(newStr, Normalizer.Form.NFD)) {
      newStr = Normalizer.normalize(newStr, Normalizer.Form.NFD);
    }
    newStr = newStr.replaceAll("[\\p{M}]", "");
    newStr = newStr.toLowerCase(Locale.ENGLISH);
    int length = newStr.length();
    StringBuilder builder = new StringBuilder(length + 4);
    for (int i = 0; i < length; i++) {
      char c = newStr.charAt(i);
      switch (c) {
        case ' ':
        case '\'':
        case '´':
        case '’':
        case 'ʼ':
        case '-':
        case '–':
        case '‐':
        case '.':
        case '!':
        case '?':
        case '(':
        case ')':
        case ',':
        case '¡':
        case '¿':
        case '`':
        case '…':
        case '"':
        case ':':
        case 'ˈ':
          break;
        case 'ß':
          builder.append("ss");
          break;
        default:
          builder.append(c);
      }
    }
    // If every character was dropped, the lowercased string is returned instead, so non-empty
    // input never gives an empty key.
    if (builder.length() == 0) {
      return newStr;
    }
    return builder.toString();
  }
  
  public static void deleteFilesOlderThanNDays(long days, final String[] exclusions,
                                               File directory, final String suffix) {
    File[] files = directory.listFiles(new FileFilter() {
      public boolean accept(File pathname) {
        // The suffix is compared with the lowercased name, so it must be given in lowercase.
        return pathname.getName().toLowerCase().endsWith(suffix);
      }
    });
    if (files == null) {
      return;
    }
    // days * 86,400,000 ms; for example, 7 days is 604,800,000 ms.
    long cutOff = System.currentTimeMillis() - days * 24 * 60 * 60 * 1000;
    fileLoop:
    for (File f : files) {
      if (f.isFile()) {
        if (exclusions != null) {
          for (int n = 0; n < exclusions.length; n++) {
            // Exclusions are exact, case-sensitive file names.
            if (f.getName().equals(exclusions[n])) {
              continue fileLoop;
            }
          }
        }
        if (f.lastModified() < cutOff) {
          // Each old file is deleted with 90% chance, so some expired files survive a pass.
          if ((Math.random() < 0.9)) {
            f.delete();
          }
        }
      }
    }
  }
}
