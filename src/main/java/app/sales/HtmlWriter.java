package app.sales;

import java.util.LinkedList;

//****************************
/** Conversor de texto con marcas a HTML. */
public class HtmlWriter {

   //<editor-fold defaultstate="collapsed" desc="Datos">

   // Contenido HTML.
   StringBuilder output = new StringBuilder();

   // Pila de elementos <li> anidados.
   LinkedList<Integer> listStack = new LinkedList<>();

   // Analizador principal
   private BlockParser textState;

   /**
    * These parsers are not read in this class.
    */
   InlineParser strongState;

   InlineParser emphasisState;

   EscapeParser imageState;

   //</editor-fold>

   //<editor-fold defaultstate="collapsed" desc="Creación">

   public HtmlWriter() {
      this.textState = new BlockParser(this);
      this.strongState = new InlineParser(this);
      this.emphasisState = new InlineParser(this);
      this.imageState = new EscapeParser(this);
   }

   //</editor-fold>

   //<editor-fold defaultstate="collapsed" desc="Métodos">

   private void writeChar(char c) {
      // Tabs are treated as single spaces.
      if(c == '\t')
         c = ' ';

      this.textState.feed(c);
   }

   /**
    * Cierra los elementos <li> anidados.
    */
   private void closeLists() {
      while(!this.listStack.isEmpty()) {
         this.listStack.pop();
         this.output.append("</li></ul>");
      }
   }

   /**
    * @param text Texto a ser medido
    * @return El número de espacios iniciales de la primera
    *  línea que no está vacía.
    */
   int leadingSpaces(CharSequence text) {
      int offset = 0;
      int nc = text.length();

      for(int ic = 0; ic < nc; ic++) {
         char ch = text.charAt(ic);

         // Blank lines start the count again, so only the first non-blank line is measured.
         if(ch == '\n') {
            // Inicio de línea.
            offset = ic + 1;
         }
         else if(ch != ' ')
            return ic - offset;
      }

      // Text made only of spaces and newlines gives 0.
      return 0;
   }

   /**
    * @param text Texto a examinar
    * @return Los espacios finales del texto.
    */
   String trailingSpaces(StringBuilder text) {
      for(int ic = text.length() - 1; ic >= 0; ic--) {
         if(text.charAt(ic) != ' ')
            return text.substring(ic + 1);
      }

      // Línea vacía.
      return "";
   }

   /**
    * Agrega un texto al contenido HTML.
    */
   void appendAll(CharSequence text) {
      int nc = text.length();

      for(int ic = 0; ic < nc; ic++)
         this.appendChar(text.charAt(ic));
   }

   /** Agrega un caracter al contenido HTML.
    *
    * @param ch carácter a ser enviado al contenido HTML.
    */
   void appendChar(char ch) {
      // '\0' marks the end of input and is never output.
      if(ch == '\0')
         return; // Ignorar EOF.

      this.output.append(ch);
   }

   /**
    * Agrega un carácter al contenido HTML,
    * suprimiendo los espacios redundantes.
    *
    * @param ch carácter a agregar al contenido HTML.
    */
   void appendCollapsed(char ch) {
      if(ch == '\0')
         return; // Ignorar EOF.

      if(Character.isWhitespace(ch)) {
         // A run of whitespace collapses to a single space.
         if(!this.endsWith(this.output, ' '))
            this.output.append(' ');
      }
      else
         HtmlEscaper.escape
            (ch, c -> this.output.append(c));
   }

   boolean startsWithNewline(CharSequence text) {
      int nc = text.length();

      for(int ic = 0; ic < nc; ic++) {
         char ch = text.charAt(ic);

         if(ch == '\n')
            return true;
         else if(!Character.isWhitespace(ch))
            return false;
      }

      return false;
   }

   /**
    * @param ch caracter a detectar
    * @return Indica si el texto finaliza con el carácter dado
    */
   final boolean endsWith(CharSequence text, char ch) {
      int nc = text.length();

      return nc > 0 && text.charAt(nc - 1) == ch;
   }

   /**
    * Determina si la secuencia de caracteres finaliza
    * con una sola barra invertida.
    *
    * @param text Secuencia a ser analizada
    * @return Indica si la secuencia finaliza en una sola
    *  barra invertida.
    */
   boolean endsWithEscape(CharSequence text) {
      int nc = text.length();
      // "a\\" counts as escaped; "a\\\\" does not, because the backslash itself is escaped.
      return nc > 0 && text.charAt(nc - 1) == '\\' &&
             (nc < 2 || text.charAt(nc - 2) != '\\');
   }

   /**
    * @return 'true' if the text has no
    *  non-whitespace characters
    */
   final boolean isBlank(CharSequence text) {
      int nc = text.length();

      for(int ic = 0; ic < nc; ic++) {
         if(!Character.isWhitespace(text.charAt(ic)))
            return false;
      }

      return true;
   }

   /**
    * @param ch caracter a ser examinado
    * @return Indica si el carácter es el EOF
    *  o un espacio vacío.
    */
   boolean isBlankChar(char ch) {
      return ch == '\0' || Character.isWhitespace(ch);
   }

   @Override public String toString() {
      // Two end markers are fed to flush state in the parser; toString changes the content, so
      // calling it a second time adds more end markers.
      this.writeChar('\0');
      this.writeChar('\0');
      this.closeLists();

      return this.output.toString();
   }

   //</editor-fold>

   //<editor-fold defaultstate="collapsed" desc="Métodos Estáticos">

   public static String toHtml(String text) {
      if(text == null)
         return null;
      else if(text.startsWith("<html>") && text.endsWith("</html>"))
         return text.substring(6, text.length() - 7);

      final HtmlWriter w = new HtmlWriter();
      int nc = text.length();

      for(int ic = 0; ic < nc; ic++)
         w.writeChar(text.charAt(ic));

      // A final newline is added so the last line is complete.
      if(text.isEmpty() || text.charAt(text.length() - 1) != '\n')
         w.writeChar('\n');

      return w.toString();
   }

   //</editor-fold>
}
