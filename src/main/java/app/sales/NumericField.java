/*
 * Text field for digits whose model is a NumericDocument. When fixed is set, a validator left-pads
 * any non-empty value with zeros to the column count.
 */
package app.sales;

import java.util.function.Function;

import javax.swing.text.Document;

public class NumericField extends TextField
{
	public NumericField(int columns, boolean fixed) 
	{
		super(columns);
		
		// Pads the entered value with leading zeros up to the column count
		if (fixed) addValidator((Function<Boolean, Boolean>) b ->
			{  String text = getText().trim();
				// Example: 5 columns and "42" become "00042" and the field is marked modified;
				// empty text is left as is, and the validator always accepts.
				int len = text.length(), width = getColumns();
				if (len > 0)
				{  if (len < width)
					{  StringBuilder buf = new StringBuilder(text);
						for (int i=len; i<width; i++) buf.insert(0, '0');
						setText(buf.toString());
						setModified(true);
					}
				}
				return true;
			});
	}

	public NumericField(int columns) { this(columns, false); }
	
	/**
	 * Installs the digit filter as the field's model.
	 */
	@Override protected Document createDefaultModel() { return new NumericDocument(this); }
}
