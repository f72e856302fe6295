/*
 * Writes text character by character through outputEscaped, dropping lone backslashes and turning
 * a newline that follows two or more spaces into "<br>". spacePending persists across calls and
 * suppresses the spaces that begin the line after such a break.
 */
package app.sales;

class EscapeParser extends TextState {
  private boolean spacePending = true;

  EscapeParser(HtmlWriter owner) {
    super(owner);
  } // constructor


  @Override
  protected void write(CharSequence markdown) {
    html.setLength(0);
    int length = markdown.length();
    CharHandler handler = this::handle;
    for (int i = 0; i < length; ++i) {
      char ch = markdown.charAt(i);
      // A backslash is skipped unless the previous character is also one, so "\*" yields just '*'
      // and "\\" yields one backslash.
      if (ch != '\\' || i > 0 && markdown.charAt(i - 1) == '\\') {
        handler = handler.run(ch);
      }
    }
    handler.run('\0');
    finish();
  } // write


  @Override
  protected void finish() {
    html.setLength(0);
  } // finish


  @Override
  protected CharHandler handle(char ch) {
    if (ch == ' ') {
      if (spacePending) {
        output(' ');
      }
      return this::afterSpace;
    } else {
      spacePending = true;
      outputEscaped(ch);
      return this::handle;
    }
  } // handle


  private CharHandler afterSpace(char ch) {
    if (ch == ' ') {
      if (spacePending) {
        output(' ');
      }
      return this::afterDoubleSpace;
    } else {
      spacePending = true;
      outputEscaped(ch);
      return this::handle;
    }
  } // afterSpace


  private CharHandler afterDoubleSpace(char ch) {
    if (ch == ' ') {
      if (spacePending) {
        output(' ');
      }
      return this::afterDoubleSpace;
    } else if (ch == '\n') {
      spacePending = false;
      output("<br>");
      return this::handle;
    } else {
      spacePending = true;
      outputEscaped(ch);
      return this::handle;
    }
  } // afterDoubleSpace
} // class EscapeParser
