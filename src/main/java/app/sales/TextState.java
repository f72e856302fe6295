package app.sales;

//*****************************
/** Analizador de un fragmento de texto HTML. */
abstract class TextState {

   //<editor-fold defaultstate="collapsed" desc="Datos">

   // Documento al que pertenece este analizador.
   final HtmlWriter owner;

   // Contenido HTML del fragmento.
   protected StringBuilder html;

   // Buffer de etiquetas.
   protected StringBuilder buffer;

   //</editor-fold>

   //<editor-fold defaultstate="collapsed" desc="Creación">

   TextState(HtmlWriter owner) {
      this.owner = owner;
      this.html = new StringBuilder();
      this.buffer = new StringBuilder();
   }

   //</editor-fold>

   //<editor-fold defaultstate="collapsed" desc="Métodos">

   /**
    * Procesa el texto dado.
    */
   protected abstract void write(CharSequence text);

   /**
    * Concluye el fragmento actual.
    */
   protected abstract void finish();

   /**
    * Método que procesa un carácter.
    */
   protected abstract CharHandler handle(char c);

   /**
    * Concatena el carácter al contenido HTML.
    *
    * @param next Valor a devolver como resultado del manejador.
    * @param ch carácter a ser agregado al contenido de la etiqueta.
    * @return El argumento next.
    */
   protected CharHandler passThrough(CharHandler next, char ch) {
      // The end marker is never copied into the fragment.
      if(ch != '\0')
         this.html.append(ch);

      return next;
   }

   protected CharHandler transition(String text, String tag) {
      return this.transition(text, tag, '\0');
   }

   protected CharHandler transition(String text, String tag, char ch) {
      // Buffered tag text is thrown away, not flushed.
      this.buffer.setLength(0);
      this.owner.appendAll(text);
      // Outer text is written before finish and the tag after, so the fragment appears between
      // them.
      this.finish();
      this.owner.appendAll(tag);

      // A non-zero character is handled again under the new state; '\0' returns null.
      return ch == '\0' ? null : this.handle(ch);
   }

   /**
    * Concatena el contenido del buffer de etiquetas
    * al contenido de HTML.
    */
   protected void flushBuffer() {
      this.html.append(this.buffer);
      this.buffer.setLength(0);
   }

   // The parsers were written against the writer's helpers; these hand their calls on to it.
   void output(CharSequence text) { this.owner.appendAll(text); }
   void output(char ch) { this.owner.appendChar(ch); }
   void outputEscaped(char ch) { this.owner.appendCollapsed(ch); }
   boolean isEscaped(CharSequence text) { return this.owner.endsWithEscape(text); }
   boolean isBoundary(char ch) { return this.owner.isBlankChar(ch); }
   boolean isBlank(CharSequence text) { return this.owner.isBlank(text); }
   boolean endsWith(CharSequence text, char ch) { return this.owner.endsWith(text, ch); }
   String trailingWhitespace(StringBuilder text) { return this.owner.trailingSpaces(text); }
   int nestedListLevel(CharSequence text) { return this.owner.leadingSpaces(text); }
   boolean canAppendLinebreak(CharSequence text) { return this.owner.startsWithNewline(text); }

   //</editor-fold>
}
