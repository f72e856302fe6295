package app.sales;

import java.util.LinkedHashMap;

/**
 * A box of labelled fields, one a row, such as the delivery and payment details at the foot of a
 * delivery note. Once laid out it makes the FieldSet that a page shows and fills with values.
 */
public class FieldSource extends LayoutBox {

   private final FontStyle style;

   // Field names in order, with their printed labels.
   private final LinkedHashMap<String, String> labels = new LinkedHashMap<>();

   public FieldSource() { this(FontStyle.NORMAL); }

   public FieldSource(FontStyle style) { this.style = style; }

   public void addField(String name, String label) { labels.put(name, label); }

   public void add(String name, String label) { addField(name, label); }

   /** A new set of the fields at this box's place, with no values yet. */
   public FieldSet createFieldSet() {
      return new FieldSet(getBounds(), style, labels);
   }

   public FieldSet fields() { return createFieldSet(); }

   public FieldSet createFields() { return createFieldSet(); }

   public FieldSet newFieldSet() { return createFieldSet(); }

   public FieldSet instantiate() { return createFieldSet(); }

   /** The box draws nothing by itself: its fields go on each page through createFieldSet. */
   @Override
   public DrawItem build() { return null; }
}
