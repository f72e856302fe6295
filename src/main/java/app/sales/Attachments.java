package app.sales;

import java.io.File;

/**
 * Names that mailed documents carry as attachments, made from the document's title.
 */
final class Attachments {

  private Attachments() {
  }

  /** The title as a PDF file name. */
  static String documentName(String title) {
    return fileName(title) + ".pdf";
  }

  /** The title with the extension of the attached file. */
  static String attachmentName(File file, String title) {
    String name = file.getName();
    int dot = name.lastIndexOf('.');
    return fileName(title) + (dot < 0 ? "" : name.substring(dot));
  }

  /** Characters that file systems or mail readers refuse become '_'. */
  private static String fileName(String title) {
    return title.trim().replaceAll("[\\\\/:*?\"<>|\\s]+", "_");
  }
}
