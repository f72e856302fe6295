/*
 * Provides the program's shared icons as static constants, each built when the class is first
 * initialized by calling blank() once per field, in declaration order. blank() makes a new 16 by
 * 16 image every time, so no two fields share an ImageIcon or its pixels. Code that compares icons
 * by identity therefore finds every field different from every other, including pairs such as
 * DELETE and deleteIcon.
 */
package app.sales;

import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * The program's icons. The art is missing, so each is a blank 16 x 16 placeholder.
 */
public final class AppIcons {

  /**
   * Each image is TYPE_INT_ARGB with every pixel zero, so alpha is zero and the icon draws
   * nothing, whatever the background. It still takes up 16 by 16 pixels in any button or label
   * that shows it.
   */
  public static final ImageIcon ACCEPT = blank();
  public static final ImageIcon ACTION = blank();
  public static final ImageIcon ARTICLES = blank();
  public static final ImageIcon BANK_CARDS = blank();
  public static final ImageIcon BLANK = blank();
  public static final ImageIcon CALENDAR = blank();
  public static final ImageIcon CORNER = blank();
  public static final ImageIcon CURRENCY = blank();
  public static final ImageIcon DELETE = blank();
  public static final ImageIcon DETAILS = blank();
  public static final ImageIcon EDIT = blank();
  public static final ImageIcon END = blank();
  public static final ImageIcon EXECUTE = blank();
  public static final ImageIcon EXIT = blank();
  public static final ImageIcon EXTRA_ACTION = blank();
  public static final ImageIcon FIELD_ICON = blank();
  public static final ImageIcon FILLER = blank();
  public static final ImageIcon FINISH = blank();
  public static final ImageIcon FIRST = blank();
  public static final ImageIcon FORM = blank();
  public static final ImageIcon FRAME = blank();
  public static final ImageIcon FULL_SCREEN = blank();
  public static final ImageIcon HEADER = blank();
  public static final ImageIcon HELP = blank();
  public static final ImageIcon HINT = blank();
  public static final ImageIcon ICON = blank();
  public static final ImageIcon IMPORT = blank();
  public static final ImageIcon INFO = blank();
  public static final ImageIcon LAST = blank();
  public static final ImageIcon LAST_FIELD = blank();
  public static final ImageIcon LETTER = blank();
  public static final ImageIcon LIST = blank();
  public static final ImageIcon LOCK = blank();
  public static final ImageIcon LOCKED = blank();
  public static final ImageIcon LOOKUP = blank();
  public static final ImageIcon MARK = blank();
  public static final ImageIcon NEXT = blank();
  public static final ImageIcon ORDERS = blank();
  public static final ImageIcon PREVIOUS = blank();
  public static final ImageIcon QUERY = blank();
  public static final ImageIcon REMOVE = blank();
  public static final ImageIcon REQUIRED = blank();
  public static final ImageIcon RESTRICTED = blank();
  public static final ImageIcon ROW_END = blank();
  public static final ImageIcon ROW_ICON = blank();
  public static final ImageIcon RUN = blank();
  public static final ImageIcon SALES = blank();
  public static final ImageIcon SAVE = blank();
  public static final ImageIcon SEARCH = blank();
  public static final ImageIcon SEPARATOR = blank();
  public static final ImageIcon SPACER = blank();
  public static final ImageIcon SPLIT = blank();
  public static final ImageIcon START = blank();
  public static final ImageIcon TYPES = blank();
  public static final ImageIcon UNITS = blank();
  public static final ImageIcon USER = blank();
  public static final ImageIcon USERS = blank();
  public static final ImageIcon VOLUME = blank();
  /**
   * The lower-case fields are built the same way as the upper-case ones above; the only difference
   * between the two groups is their names.
   */
  public static final ImageIcon about = blank();
  public static final ImageIcon backspace = blank();
  public static final ImageIcon barcode = blank();
  public static final ImageIcon cashIcon = blank();
  public static final ImageIcon clearIcon = blank();
  public static final ImageIcon config = blank();
  public static final ImageIcon deleteIcon = blank();
  public static final ImageIcon enter = blank();
  public static final ImageIcon findAgainIcon = blank();
  public static final ImageIcon findIcon = blank();
  public static final ImageIcon firstIcon = blank();
  public static final ImageIcon formatIcon = blank();
  public static final ImageIcon helpIcon = blank();
  public static final ImageIcon keyIcon = blank();
  public static final ImageIcon lastIcon = blank();
  public static final ImageIcon mandatory = blank();
  public static final ImageIcon manualIcon = blank();
  public static final ImageIcon menuIcon = blank();
  public static final ImageIcon nextIcon = blank();
  public static final ImageIcon openFormIcon = blank();
  public static final ImageIcon previousIcon = blank();
  public static final ImageIcon print = blank();
  public static final ImageIcon printIcon = blank();
  public static final ImageIcon recover = blank();
  public static final ImageIcon refreshIcon = blank();
  public static final ImageIcon saveIcon = blank();
  public static final ImageIcon t = blank();
  public static final ImageIcon ticketIcon = blank();
  public static final ImageIcon undoIcon = blank();

  /**
   * The private constructor stops instances from being made, so the icons are reached only through
   * the static fields.
   */
  private AppIcons() {
  }

  /**
   * blank() is package-private, so other classes in app.sales can get a fresh transparent icon
   * from it that is not shared with any field here.
   */
  static ImageIcon blank() {
    // A new BufferedImage is made on each call rather than reusing one. Drawing into the image
    // behind one icon therefore never shows up in another.
    return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
  }
}
