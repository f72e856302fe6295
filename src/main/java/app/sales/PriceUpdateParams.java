/*
 * Input dialog for runUpdate: an increase percentage that defaults to zero and a date, bound as
 * INCREMENTO and FECHA; PriceUpdateDialog reads both fields once the dialog is accepted.
 */
package app.sales;

class PriceUpdateParams extends BaseDialog {
    
    DecimalField increase = new DecimalField(5, 2);
    DateField date = new DateField();
    final PriceUpdateDialog owner;

    PriceUpdateParams(PriceUpdateDialog owner) {
        super(owner, "Actualización de tarifas");
        this.owner = owner;
        FormPanel2 form = new FormPanel2();
        form.setBorder(new FormBorder());
        form.addRowWithUnit("Incremento de precios:", increase, "%");
        form.addLabeledRow("Fecha:", date);
        getContentPane().add(form);
        setDefaultValue(increase, Numbers.ZERO);

        FieldMap map = getFields();
        map.bind("INCREMENTO", increase);
        map.bind("FECHA", date);
    }
}
