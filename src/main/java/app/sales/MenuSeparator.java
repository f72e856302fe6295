package app.sales;

import javax.swing.JSeparator;

/**
 * Separator of the styled pop-up menus.
 */
public class MenuSeparator extends JSeparator
{
}
