package app.sales;

import java.awt.Graphics;

/**
 * Check box that paints nothing; it only takes up its place in the form.
 */
class FamilyPlaceholderField extends CheckBox {

final TouchFamiliesPanel owner;

FamilyPlaceholderField(TouchFamiliesPanel owner, String text)
{
	super(text);
	this.owner = owner;
}

/**
 * Nothing is painted, so only the reserved space remains.
 */
@Override
public void paintComponent(Graphics g)
{
}

}
