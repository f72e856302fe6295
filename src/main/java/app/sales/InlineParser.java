/*
 * Renders inline markdown in passes. strongState handles the first '*' or '_' it meets,
 * emphasisState scans again for the other marker, and imageState receives whatever is left. As in
 * the block parser, each handler returns the next handler. finish hands the plain text collected
 * in html to the next pass and clears it; it runs before every construct, so html then holds only
 * that construct. Links, images and raw tags are written directly with output, while emphasis and
 * autolinks go through transition.
 */
package app.sales;

class InlineParser extends TextState {
  /**
   * '\0' until strongState meets its first '*' or '_', after which it stays fixed; emphasisState's
   * value is set in write to the other character.
   */
  private char marker;

  InlineParser(HtmlWriter owner) {
    super(owner);
  } // constructor


  @Override
  protected void write(CharSequence markdown) {
    // emphasisState is written only from strongState.finish once strongState has a marker, so the
    // AssertionError branch signals a broken call order.
    if (this == owner.emphasisState) {
      if (owner.strongState.marker == '*') {
        marker = '_';
      } else if (owner.strongState.marker == '_') {
        marker = '*';
      } else {
        throw new AssertionError();
      }
    }
    html.setLength(0);
    int length = markdown.length();
    CharHandler handler = this::handle;
    for (int i = 0; i < length; ++i) {
      handler = handler.run(markdown.charAt(i));
    }
    handler.run('\0');
    finish();
  } // write


  @Override
  protected void finish() {
    // strongState passes its text on to emphasisState only after it has a marker; every other case
    // goes straight to imageState.
    if (owner.strongState == this && owner.strongState.marker != '\0') {
      owner.emphasisState.write(html);
    } else {
      owner.imageState.write(html);
    }
    html.setLength(0);
  } // finish


  /**
   * Rebuilds unmatched markers as literal text; for example, 2 with marker '_' gives "__".
   */
  private String repeatMarker(int count) {
    StringBuilder sb = new StringBuilder(count);
    for (int i = 0; i < count; ++i) {
      sb.append(marker);
    }
    return sb.toString();
  } // repeatMarker


  @Override
  protected CharHandler handle(char ch) {
    if (ch == '\0') {
      return null;
    } else if (isEscaped(html)) {
      return passThrough(this::handle, ch);
    } else if (ch == marker || marker == '\0' && (ch == '*' || ch == '_')) {
      marker = ch;
      finish();
      return this::afterMarker;
    } else if (ch == 'h') {
      finish();
      return passThrough(this::autoLinkScheme1, ch);
    } else if (ch == '[') {
      finish();
      return passThrough(this::linkText, ch);
    } else if (ch == '!') {
      finish();
      return passThrough(this::imageStart, ch);
    } else if (ch == '<') {
      finish();
      return passThrough(this::htmlStart, ch);
    } else {
      return passThrough(this::handle, ch);
    }
  } // handle


  /**
   * A marker followed by a boundary is not emphasis, so it is given to transition as a literal
   * opener with an empty closer.
   */
  private CharHandler afterMarker(char ch) {
    if (ch == marker) {
      return this::strongStart;
    } else if (isBoundary(ch)) {
      return transition(repeatMarker(1), "", ch);
    } else {
      return passThrough(this::emphasisText, ch);
    }
  } // afterMarker


  /**
   * A closing marker counts only directly after a non-whitespace character, because after
   * whitespace emphasisSpace copies a marker as text. Reaching '\0' while still open puts the
   * single marker back as a literal.
   */
  private CharHandler emphasisText(char ch) {
    if (ch == marker) {
      return this::emphasisEnd;
    } else if (ch == '\0') {
      return transition(repeatMarker(1), "");
    } else if (Character.isWhitespace(ch)) {
      return passThrough(this::emphasisSpace, ch);
    } else {
      return passThrough(this::emphasisText, ch);
    }
  } // emphasisText


  private CharHandler emphasisSpace(char ch) {
    if (Character.isWhitespace(ch)) {
      return passThrough(this::emphasisSpace, ch);
    } else if (ch == '\0') {
      return transition(repeatMarker(1), "");
    } else {
      return passThrough(this::emphasisText, ch);
    }
  } // emphasisSpace


  private CharHandler emphasisEnd(char ch) {
    return transition("<em>", "</em>", ch);
  } // emphasisEnd


  private CharHandler strongStart(char ch) {
    if (isBoundary(ch)) {
      return transition(repeatMarker(2), "", ch);
    } else if (ch == marker) {
      return this::tripleStart;
    } else {
      return passThrough(this::strongText, ch);
    }
  } // strongStart


  private CharHandler strongText(char ch) {
    if (ch == marker) {
      return this::strongCheck;
    } else if (ch == '\0') {
      return transition(repeatMarker(2), "");
    } else if (Character.isWhitespace(ch)) {
      return passThrough(this::strongSpace, ch);
    } else {
      return passThrough(this::strongText, ch);
    }
  } // strongText


  private CharHandler strongSpace(char ch) {
    if (Character.isWhitespace(ch)) {
      return passThrough(this::strongSpace, ch);
    } else if (ch == '\0') {
      return transition(repeatMarker(2), "");
    } else {
      return passThrough(this::strongText, ch);
    }
  } // strongSpace


  /**
   * One closing marker after two opening ones yields em, with one opening marker kept as text:
   * "**ab*c" closes "ab" with opener "<em>*" and closer "</em>".
   */
  private CharHandler strongCheck(char ch) {
    if (ch == marker) {
      return this::strongEnd;
    } else {
      return transition("<em>" + marker, "</em>", ch);
    }
  } // strongCheck


  private CharHandler strongEnd(char ch) {
    return transition("<strong>", "</strong>", ch);
  } // strongEnd


  /**
   * Three opening markers can be closed by one, two or three. tripleCheck, tripleCheckEnd and
   * tripleEnd then choose em with two literal markers, strong with one, or strong plus em.
   */
  private CharHandler tripleStart(char ch) {
    if (isBoundary(ch)) {
      return transition(repeatMarker(3), "", ch);
    } else {
      return passThrough(this::tripleText, ch);
    }
  } // tripleStart


  private CharHandler tripleText(char ch) {
    if (ch == marker) {
      return this::tripleCheck;
    } else if (ch == '\0') {
      return transition(repeatMarker(3), "");
    } else if (Character.isWhitespace(ch)) {
      return passThrough(this::tripleSpace, ch);
    } else {
      return passThrough(this::tripleText, ch);
    }
  } // tripleText


  /**
   * Unlike emphasisSpace and strongSpace, this state still accepts a marker after whitespace as a
   * closing candidate.
   */
  private CharHandler tripleSpace(char ch) {
    if (ch == marker) {
      return this::tripleCheck;
    } else if (isBoundary(ch)) {
      return transition("<strong>" + marker, "</strong>", ch);
    } else {
      return passThrough(this::tripleText, ch);
    }
  } // tripleSpace


  private CharHandler tripleCheck(char ch) {
    if (ch == marker) {
      return this::tripleCheckEnd;
    } else {
      return transition("<em>" + repeatMarker(2), "</em>", ch);
    }
  } // tripleCheck


  private CharHandler tripleCheckEnd(char ch) {
    if (ch == marker) {
      return this::tripleEnd;
    } else {
      return transition("<strong>" + marker, "</strong>", ch);
    }
  } // tripleCheckEnd


  private CharHandler tripleEnd(char ch) {
    return transition("<strong><em>", "</em></strong>", ch);
  } // tripleEnd


  /**
   * Matches "http" one letter per state, then ':' either directly or after 's'. Any mismatch
   * continues as ordinary text, keeping the letters already copied.
   */
  private CharHandler autoLinkScheme1(char ch) {
    if (ch == 't') {
      return passThrough(this::autoLinkScheme2, ch);
    } else {
      return passThrough(this::handle, ch);
    }
  } // autoLinkScheme1


  private CharHandler autoLinkScheme2(char ch) {
    if (ch == 't') {
      return passThrough(this::autoLinkScheme3, ch);
    } else {
      return passThrough(this::handle, ch);
    }
  } // autoLinkScheme2


  private CharHandler autoLinkScheme3(char ch) {
    if (ch == 'p') {
      return passThrough(this::autoLinkScheme4, ch);
    } else {
      return passThrough(this::handle, ch);
    }
  } // autoLinkScheme3


  private CharHandler autoLinkScheme4(char ch) {
    if (ch == 's') {
      return passThrough(this::autoLinkScheme5, ch);
    } else if (ch == ':') {
      return passThrough(this::autoLinkUrl, ch);
    } else {
      return passThrough(this::handle, ch);
    }
  } // autoLinkScheme4


  private CharHandler autoLinkScheme5(char ch) {
    if (ch == ':') {
      return passThrough(this::autoLinkUrl, ch);
    } else {
      return passThrough(this::handle, ch);
    }
  } // autoLinkScheme5


  /**
   * The URL runs until whitespace or the end of input, and the whole of html, scheme included,
   * goes into the href.
   */
  private CharHandler autoLinkUrl(char ch) {
    if (Character.isWhitespace(ch)) {
      return transition(
          "<a target='_blank' href='" + html + "'>", "</a>", ch);
    } else if (ch == '\0') {
      return transition(
          "<a target='_blank' href='" + html + "'>", "</a>");
    } else {
      return passThrough(this::autoLinkUrl, ch);
    }
  } // autoLinkUrl


  /**
   * A newline or the end of input inside the brackets or parentheses abandons the link, leaving
   * the text literal.
   */
  private CharHandler linkText(char ch) {
    if (ch == ']') {
      return passThrough(this::linkTextEnd, ch);
    } else if (ch == '\n' || ch == '\0') {
      return passThrough(this::handle, ch);
    } else {
      return passThrough(this::linkText, ch);
    }
  } // linkText


  private CharHandler linkTextEnd(char ch) {
    if (ch == '(') {
      return passThrough(this::linkUrl, ch);
    } else {
      return passThrough(this::handle, ch);
    }
  } // linkTextEnd


  private CharHandler linkUrl(char ch) {
    if (ch == ')') {
      return passThrough(this::finishLink, ch);
    } else if (ch == '\n' || ch == '\0') {
      return passThrough(this::handle, ch);
    } else {
      return passThrough(this::linkUrl, ch);
    }
  } // linkUrl


  /**
   * Runs on the character after ')', when html holds "[label](url)". The label ends at the first
   * ']' and the url at the first ')' after '('. "[Docs](file/a.pdf)" gives <a href='file/a.pdf'
   * target='_blank'>Docs</a>, while "/page" gets no target.
   */
  private CharHandler finishLink(char ch) {
    assert html.charAt(0) == '[';
    int labelEnd = html.indexOf("]", 1);
    assert labelEnd >= 1;
    String label = html.substring(1, labelEnd).trim();
    ++labelEnd;
    assert html.charAt(labelEnd) == '(';
    int urlEnd = html.indexOf(")", labelEnd);
    assert urlEnd > labelEnd;
    String url = html.substring(labelEnd + 1, urlEnd).trim();
    output("<a href='" + url + "'");

    // Configure the target.
    final String urlPrefix = "http";
    final String attribute = " target='_blank'";
    if (url.startsWith(urlPrefix) || url.startsWith("file/")) {
      output(attribute);
    }

    output(">" + label + "</a>");
    html.setLength(0);
    // The next character is passed through rather than re-dispatched, unlike in finishHtml.
    return passThrough(this::handle, ch);
  } // finishLink


  private CharHandler imageStart(char ch) {
    if (ch == '[') {
      return passThrough(this::imageAlt, ch);
    } else {
      return passThrough(this::handle, ch);
    }
  } // imageStart


  private CharHandler imageAlt(char ch) {
    if (ch == ']') {
      return passThrough(this::imageAltEnd, ch);
    } else if (ch == '\n' || ch == '\0') {
      return passThrough(this::handle, ch);
    } else {
      return passThrough(this::imageAlt, ch);
    }
  } // imageAlt


  private CharHandler imageAltEnd(char ch) {
    if (ch == '(') {
      return passThrough(this::imageUrl, ch);
    } else {
      return passThrough(this::handle, ch);
    }
  } // imageAltEnd


  private CharHandler imageUrl(char ch) {
    if (ch == ')') {
      return passThrough(this::finishImage, ch);
    } else if (ch == '\n' || ch == '\0') {
      return passThrough(this::handle, ch);
    } else {
      return passThrough(this::imageUrl, ch);
    }
  } // imageUrl


  /**
   * Uses the same extraction as finishLink, shifted by the leading '!': "![Logo](img/l.png)" gives
   * an img with src img/l.png, alt Logo and a max-width of 100%.
   */
  private CharHandler finishImage(char ch) {
    assert html.charAt(0) == '!' && html.charAt(1) == '[';
    int altEnd = html.indexOf("]", 2);
    assert altEnd >= 2;
    String alt = html.substring(2, altEnd).trim();
    ++altEnd;
    assert html.charAt(altEnd) == '(';
    int urlEnd = html.indexOf(")", altEnd);
    assert urlEnd > altEnd;
    String url = html.substring(altEnd + 1, urlEnd).trim();
    output("<img src='" + url + "' alt='" + alt + "' ");
    output("style='max-width:100%' />");
    html.setLength(0);
    return passThrough(this::handle, ch);
  } // finishImage


  /**
   * '<' starts a tag only when a letter or '/' follows; otherwise it is flushed to the next pass
   * as ordinary text.
   */
  private CharHandler htmlStart(char ch) {
    if (Character.isLetter(ch) || ch == '/') {
      return passThrough(this::htmlTag, ch);
    } else {
      finish();
      return passThrough(this::handle, ch);
    }
  } // htmlStart


  private CharHandler htmlTag(char ch) {
    if (ch == '>') {
      return passThrough(this::finishHtml, ch);
    } else if (ch == '\n' || ch == '\0') {
      finish();
      return passThrough(this::handle, ch);
    } else {
      return passThrough(this::htmlTag, ch);
    }
  } // htmlTag


  /**
   * The tag is written raw with output, so later passes never see it, and the character after '>'
   * goes back through handle so it can start another construct.
   */
  private CharHandler finishHtml(char ch) {
    output(html);
    html.setLength(0);
    return handle(ch);
  } // finishHtml
} // class InlineParser
