/*
 * Splits markdown into block elements with a character-driven state machine. feed hands each
 * character to the current CharHandler, and that handler returns the handler for the next
 * character, so the parser's position is simply whichever method is stored in handler. Block
 * marker characters (#, =, -, *, +, _) collect in buffer while body text goes into html, and each
 * completed block is closed through transition, which this class extends with ul/li nesting kept
 * on owner.listStack. A '\0' marks the end of input.
 */
package app.sales;

class BlockParser extends TextState {
  /**
   * Starts at handle, the state for the start of a block; it becomes null once handle sees '\0',
   * and from then on feed ignores further characters.
   */
  private CharHandler handler = this::handle;

  BlockParser(HtmlWriter owner) {
    super(owner);
  } // constructor


  void feed(char ch) {
    if (handler != null) {
      handler = handler.run(ch);
    }
  } // feed


  /**
   * Input reaches this parser only one character at a time through feed, so the bulk entry point
   * is rejected.
   */
  @Override
  protected void write(CharSequence markdown) {
    throw new UnsupportedOperationException();
  } // write


  @Override
  protected CharHandler transition(String opener, String closer,
      char pushback) {
    // Nesting compares the level nestedListLevel reports for html with the levels on
    // owner.listStack. With stack [0], an item at level 2 prepends "</li><ul>" and pushes 2; a
    // following item at level 0 finds 2 > 0, prepends "</li></ul>" and pops back to [0].
    int listLevel = nestedListLevel(html);
    // Trailing whitespace is kept out of the text the base transition sees and is appended to html
    // again afterwards.
    String tail = trailingWhitespace(html);
    html.setLength(html.length() - tail.length());
    if (opener.startsWith("<li>")) {
      if (!owner.listStack.isEmpty() && owner.listStack.peek() >= listLevel) {
        if (owner.listStack.peek() > listLevel) {
          opener = "</li></ul>" + opener;
          owner.listStack.pop();
        } else {
          opener = "</li>" + opener;
        }
        if (canAppendLinebreak(html)) {
          opener = opener + "<p>";
          closer = "</p>" + closer;
        }
      } else {
        // A first or deeper item opens a new ul, and its text also gets a p wrapper when the
        // pushback is a newline.
        if (owner.listStack.isEmpty()) {
          opener = "<ul>" + opener;
        } else {
          opener = "</li><ul>" + opener;
        }
        if (pushback == '\n') {
          opener = opener + "<p>";
          closer = "</p>" + closer;
        }
        owner.listStack.push(listLevel);
      }
    } else {
      // A non-list block closes every open list at or above the current level: after items at
      // levels 0 and 2, a paragraph at level 0 prepends two "</li></ul>" pairs.
      while (!owner.listStack.isEmpty() && owner.listStack.peek() >= listLevel) {
        opener = "</li></ul>" + opener;
        owner.listStack.pop();
      }
    }
    CharHandler result = super.transition(opener, closer, pushback);
    html.append(tail);
    return result;
  } // transition


  @Override
  protected void finish() {
    // Process inline syntax.
    StringBuilder blocks = owner.output;
    // owner.output is pointed at a fresh builder while strongState renders the inline syntax, then
    // restored, so the result can be reworked before it reaches the real output.
    owner.output = new StringBuilder();
    owner.strongState.write(html);
    StringBuilder expanded = owner.output;
    owner.output = blocks;

    // Replace runs of spaces with "&nbsp; " sequences; spaces at the very
    // start and at the end are dropped.
    int length = expanded.length();
    int spaceCount = 0;
    // A run of spaces is written only when a non-space follows it and the run did not start at
    // index 0. An odd run gives one plain space first, and each pair after that becomes "&nbsp; ",
    // so three spaces between a and b give "a &nbsp; b".
    for (int i = 0; i < length; ++i) {
      char ch = expanded.charAt(i);
      if (ch == ' ') {
        ++spaceCount;
      } else {
        if (spaceCount < i) {
          if (spaceCount % 2 == 1) {
            owner.output.append(' ');
            --spaceCount;
          }
          for (int j = 0; j < spaceCount; j += 2) {
            owner.output.append("&nbsp; ");
          }
        }
        spaceCount = 0;
        owner.output.append(ch);
      }
    }

    html.setLength(0);
  } // finish


  /**
   * Walks back from the end of html past backUp newlines and returns the index of the last one
   * reached, or 0 if there are fewer. For "ab\ncd\nef", backUp 1 gives 5 and backUp 2 gives 2.
   */
  private int lineStart(int backUp) {
    int start = html.length();
    while (backUp-- > 0) {
      while (start > 0 && html.charAt(--start) != '\n');
    }
    return start;
  } // lineStart


  /**
   * Whatever precedes the last backUp lines is closed as its own paragraph, and those lines stay
   * in html for the block being recognised. buffer is saved and re-appended around that transition
   * so pending marker characters survive it.
   */
  private void flushLines(int backUp) {
    int i = lineStart(backUp);
    String extra = html.substring(i);
    html.setLength(i);
    if (i > 0 && !isBlank(extra)) {
      String saved = buffer.toString();
      transition("<p>", "</p>", '\0');
      buffer.append(saved);
    }
    html.append(extra);
  } // flushLines


  /**
   * Marker characters go to buffer rather than html, so they can be left out when the line proves
   * to be a heading, list item or rule.
   */
  @Override
  protected CharHandler handle(char ch) {
    if (ch == '\0') {
      return null;
    } else if (Character.isWhitespace(ch)) {
      return passThrough(this::handle, ch);
    } else if (isEscaped(html)) {
      return passThrough(this::paragraph, ch);
    } else if (ch == '#') {
      buffer.append(ch);
      return this::afterHash;
    } else if (ch == '-' || ch == '*' || ch == '+') {
      buffer.append(ch);
      return this::listStart;
    } else if (ch == '_') {
      buffer.append(ch);
      return this::ruleUnderscore;
    } else {
      return passThrough(this::paragraph, ch);
    }
  } // handle


  /**
   * Each '#' lengthens buffer, whose length becomes the heading level, so "### Title" gives h3.
   * Spaces after the hashes are swallowed.
   */
  private CharHandler afterHash(char ch) {
    if (ch == '#') {
      buffer.append(ch);
      return this::afterHash;
    } else if (ch == ' ') {
      return this::afterHashSpace;
    } else {
      return passThrough(this::headerBody, ch);
    }
  } // afterHash


  private CharHandler afterHashSpace(char ch) {
    if (ch == ' ') {
      return this::afterHashSpace;
    } else {
      return passThrough(this::headerBody, ch);
    }
  } // afterHashSpace


  /**
   * Trailing spaces and closing hashes are trimmed, so "## Intro ##" leaves "Intro" for the h2.
   */
  private CharHandler headerBody(char ch) {
    if (ch == '\n') {
      int level = buffer.length();
      flushLines(1);
      // Remove trailing whitespace and "#" symbols.
      while (endsWith(html, ' ') || endsWith(html, '#')) {
        html.setLength(html.length() - 1);
      }
      return transition("<h" + level + ">", "</h" + level + '>', ch);
    } else {
      return passThrough(this::headerBody, ch);
    }
  } // headerBody


  private CharHandler paragraph(char ch) {
    if (ch == '\n') {
      return passThrough(this::afterNewline, ch);
    } else if (ch == '\0') {
      return endParagraph(ch);
    } else {
      return passThrough(this::paragraph, ch);
    }
  } // paragraph


  /**
   * A blank line ends the paragraph, and '=' or '-' at the start of a line may underline the line
   * above as a heading.
   */
  private CharHandler afterNewline(char ch) {
    if (ch == '\0') {
      return endParagraph(ch);
    } else if (ch == '\n') {
      return passThrough(this::endParagraph, ch);
    } else if (ch == ' ') {
      // Stay here across leading spaces.
      return passThrough(this::afterNewline, ch);
    } else if (isEscaped(html)) {
      return passThrough(this::paragraph, ch);
    } else if (ch == '#') {
      buffer.append(ch);
      return this::afterHash;
    } else if (ch == '=') {
      buffer.append(ch);
      return this::setextEquals;
    } else if (ch == '-') {
      buffer.append(ch);
      return this::setextDash;
    } else {
      return passThrough(this::paragraph, ch);
    }
  } // afterNewline


  private CharHandler endParagraph(char ch) {
    return transition("<p>", "</p>", ch);
  } // endParagraph


  /**
   * flushLines(2) backs up past the newline that ends the heading line and the one before it, so
   * earlier text becomes a separate paragraph and only the heading line is left in html.
   */
  private CharHandler setextEquals(char ch) {
    if (ch == '=') {
      buffer.append(ch);
      return this::setextEquals;
    } else if (ch == '\n' || ch == '\0') {
      flushLines(2);
      return transition("<h1>", "</h1>", ch);
    } else {
      flushBuffer();
      return passThrough(this::paragraph, ch);
    }
  } // setextEquals


  /**
   * '-' followed by a space is a list item; a line of '-' alone turns the line above into h2.
   */
  private CharHandler setextDash(char ch) {
    if (ch == ' ') {
      flushLines(1);
      return this::listItemText;
    } else if (ch == '-') {
      buffer.append(ch);
      return this::setextDash;
    } else if (ch == '\n' || ch == '\0') {
      flushLines(2);
      return transition("<h2>", "</h2>", ch);
    } else {
      return passThrough(this::paragraph, ch);
    }
  } // setextDash


  private CharHandler listStart(char ch) {
    if (ch == ' ') {
      flushLines(1);
      buffer.append(ch);
      return this::listItemText;
    } else if (ch == '-' || ch == '*') {
      // Might be a horizontal rule.
      flushLines(1);
      buffer.append(ch);
      return this::ruleUnderscore;
    } else {
      flushBuffer();
      return passThrough(this::paragraph, ch);
    }
  } // listStart


  /**
   * Item text goes into both buffer and html, so that at the end of the line a buffer such as "- -
   * -" can still be recognised as a rule. In that case html is dropped and only "<hr />" is
   * emitted.
   */
  private CharHandler listItemText(char ch) {
    if (ch == '\0' || ch == '\n') {
      if (isHorizontalRule()) {
        flushLines(1);
        buffer.setLength(0);
        html.setLength(0);
        return transition("<hr />", "", ch);
      } else {
        buffer.setLength(0);
        return passThrough(this::listIndent, ch);
      }
    } else {
      buffer.append(ch);
      return passThrough(this::listItemText, ch);
    }
  } // listItemText


  /**
   * A blank line or the end of input closes the item. Leading spaces collect in buffer, and an
   * unescaped marker starts a candidate for the next item.
   */
  private CharHandler listIndent(char ch) {
    if (ch == '\0' || ch == '\n') {
      return transition("<li>", "", ch);
    } else if (ch == ' ') {
      buffer.append(ch);
      return this::listIndent;
    } else if (ch == '-' || ch == '*' || ch == '+') {
      if (isEscaped(html)) {
        return passThrough(this::listItemText, ch);
      }
      flushBuffer();
      buffer.append(ch);
      return this::listAfterMarker;
    } else {
      return passThrough(this::listItemText, ch);
    }
  } // listIndent


  /**
   * Marker plus space confirms a new item: the previous one is closed while the buffered marker
   * survives. Without the space the marker is flushed and the line is rescanned from afterNewline.
   */
  private CharHandler listAfterMarker(char ch) {
    if (ch == ' ') {
      String saved = buffer.toString();
      transition("<li>", "", '\0');
      buffer.append(saved);
      buffer.append(ch);
      return this::listItemText;
    } else {
      flushBuffer();
      return passThrough(this::afterNewline, ch);
    }
  } // listAfterMarker


  private CharHandler ruleUnderscore(char ch) {
    if (ch == ' ' || ch == '-' || ch == '*' || ch == '_') {
      buffer.append(ch);
      return this::ruleUnderscore;
    } else if (ch == '\0' || ch == '\n') {
      return ruleEnd(ch);
    } else {
      flushBuffer();
      return passThrough(this::afterNewline, ch);
    }
  } // ruleUnderscore


  private CharHandler ruleEnd(char ch) {
    if (isHorizontalRule()) {
      flushLines(1);
      buffer.setLength(0);
      html.setLength(0);
      return transition("<hr />", "", ch);
    } else {
      flushBuffer();
      return passThrough(this::afterNewline, ch);
    }
  } // ruleEnd


  /**
   * The first '-', '*' or '_' fixes the separator, and after it only that separator and spaces may
   * appear. "* * *" counts three and passes, "--" counts two and fails, and "-*-" fails at the
   * '*'.
   */
  private boolean isHorizontalRule() {
    int length = buffer.length();
    int count = 0;
    char sep = '\0';
    for (int i = 0; i < length; ++i) {
      char ch = buffer.charAt(i);
      if (sep == '\0') {
        if (ch == '-' || ch == '*' || ch == '_') {
          sep = ch;
          ++count;
        } else if (ch == ' ') {
          ++count;
        } else {
          return false;
        }
      } else if (ch == sep) {
        ++count;
      } else if (ch == ' ') {
        // Ignore spaces.
      } else {
        return false;
      }
    } // for
    return count >= 3;
  } // isHorizontalRule
} // class BlockParser
