/*
 * JPanel subclass with no members, keeping JPanel's default layout.
 */
package app.sales;

public class OptionsPanel extends javax.swing.JPanel
{
}
