/*
 * Options dialog with no input fields: a single padded panel shows a heading, the start icon and a
 * prompt label.
 */
package app.sales;

import javax.swing.border.EmptyBorder;

class PriceCheckOptions extends FilterDialog {

final PriceCheckReport report;

PriceCheckOptions (PriceCheckReport report) {
    super (report);
    this.report = report;
    
    FormPanel2 p = new FormPanel2();
    p.setBorder (new EmptyBorder (5, 5, 5, 5));
    p.addHeading ("Pulse");
    p.addIcon (AppIcons.START);
    p.addLabel ("para comenzar el listado de comprobación . . .");
        
    getContentPane().add (p);
    }

} // class PriceCheckOptions
