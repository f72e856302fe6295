package app.sales;

import javax.swing.JPanel;

/** The panel of a list window where its filters go. */
@SuppressWarnings("serial")
public class FilterPanel extends JPanel {

    public FilterPanel(Object window) { }
}
