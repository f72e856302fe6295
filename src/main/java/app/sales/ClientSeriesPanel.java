/*
 * Holds each client's settings per sales series: a payment form and commercial, special and
 * prompt-payment discounts. Rows are keyed by CLIENTE and VENSERIE and are detail rows of the
 * owner's grid through its CODIGO. New rows default to the client's own payment form and
 * discounts.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.ObjectHolder;

class ClientSeriesPanel extends BaseAccessPanel {
    private TextField seriesCode;
    private TextField seriesName;
    private TextField paymentFormCode;
    private TextField paymentFormName;
    private DecimalField commercialDiscount;
    private DecimalField specialDiscount;
    private DecimalField promptPaymentDiscount;
    final ClientForm owner;

    ClientSeriesPanel(final ClientForm owner) {
        super(owner, "CLIVENSER", "Series de albaranes");
        this.seriesCode = new TextField(2);
        this.seriesName = new TextField(30);
        this.paymentFormCode = new NumberField(2);
        this.paymentFormName = new TextField(30);
        this.commercialDiscount = new DecimalField(4, 2, false);
        this.specialDiscount = new DecimalField(4, 2, false);
        this.promptPaymentDiscount = new DecimalField(4, 2, false);
        this.owner = owner;
        this.setupColumns();
    }

    private void setupColumns() {
        final FieldMap fm = this.getFieldMap();
        // CLIENTE is an unbound column, the first part of the key, and corresponds to the master's
        // CODIGO.
        fm.addColumn("CLIENTE");
        fm.bind("VENSERIE", this.seriesCode);
        fm.bind("FORMAPAGO", this.paymentFormCode);
        fm.bind("DTOCOM", this.commercialDiscount);
        fm.bind("DTOESP", this.specialDiscount);
        fm.bind("DTOPPAG", this.promptPaymentDiscount);
        this.setKeyFields("CLIENTE,VENSERIE");
        // owner.grid must already exist here, and its CODIGO column is what links each series row
        // to a client.
        this.setMaster(this.owner.grid, "CODIGO");
        this.addGridLookup(this.seriesCode, this.seriesName, "VENSERIES", "Serie de albar\u00e1n");
        this.addGridLookup(this.paymentFormCode, this.paymentFormName, "FORMASPAGO", "Forma de pago");
        final FieldMap fm2 = this.owner.grid.getQueryFields("CLIENTES");
        // The default payment form is the client's own FORMAPAGO field from the CLIENTES query of
        // the grid.
        this.setDefaultValue(this.paymentFormCode, fm2.getField("FORMAPAGO"));
        // The three discount defaults are the grid's own discount fields, passed as holders rather
        // than fixed numbers.
        this.setDefaultValue((ObjectHolder) this.commercialDiscount, (Object) this.owner.grid.commercialDiscount);
        this.setDefaultValue((ObjectHolder) this.specialDiscount, (Object) this.owner.grid.specialDiscount);
        this.setDefaultValue((ObjectHolder) this.promptPaymentDiscount, (Object) this.owner.grid.promptPaymentDiscount);
        final ColumnSet columns = this.getGrid();
        // The code column sorts by client and then series, and the lookup name columns show the
        // series and payment-form names beside the codes.
        columns.addSortedColumn("VENSERIE", "", 2, "CLIENTE,VENSERIE");
        columns.addNameColumn(this.getLookupColumn(this.seriesName), "Serie", 10);
        columns.addNumberColumn("FORMAPAGO", "", 2);
        columns.addNameColumn(this.getLookupColumn(this.paymentFormName), "Forma de pago", 15);
        columns.addDecimalColumn("DTOCOM", " D.com. ", 4, 2);
        columns.addDecimalColumn("DTOESP", " D.esp. ", 4, 2);
        columns.addDecimalColumn("DTOPPAG", " D.p.p ", 4, 2);
    }

    final JComponent buildPanel() {
        final FormPanel2 formPanel2 = new FormPanel2();
        formPanel2.setBorder(new FormBorder());
        formPanel2.addFields("Serie de albar\u00e1n:", this.seriesCode, this.seriesName);
        formPanel2.addFields("Forma de pago:", this.paymentFormCode, this.paymentFormName);
        formPanel2.addField("% dto. comercial:", this.commercialDiscount);
        formPanel2.addLabel(" Especial:");
        formPanel2.append(this.specialDiscount);
        formPanel2.addLabel(" Pronto pago:");
        formPanel2.append(this.promptPaymentDiscount);
        formPanel2.append(AppIcons.FILLER);
        // The prompt-payment discount is the last field placed, so it is what the owner receives.
        this.owner.setLastFields(new JComponent[]{this.promptPaymentDiscount});
        JPanel boxPanel = new JPanel(new BorderLayout());
        boxPanel.add(this.getGrid(), "Center");
        boxPanel.add(formPanel2, "South");
        return boxPanel;
    }
}
