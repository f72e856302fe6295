package app.sales;

import java.awt.BorderLayout;

/**
 * The record of a direct debit of payments (DOMPAGOS) in its window: number, date, bank and
 * total, the columns of the window's list.
 */
public class DetailPanel2 extends BaseForm
{
	final NumberField code = new NumberField(6);
	final DateField date = new DateField();
	final TextField bank;
	final TextField bankName = new TextField(30);
	final DecimalField total = new DecimalField(9, 2);

	DetailPanel2(DirectDebitWindow window)
	{
		super(window, "DOMPAGOS", "Domiciliaciones de pagos");
		bank = new NumberField(window.context.getBankCodeLength());
		FieldMap fields = getFieldMap();
		fields.add("CODIGO", code);
		fields.add("FECHA", date);
		fields.add("BANCO", bank);
		fields.add("TOTAL", total);
		setKeyFields("CODIGO");
		bindLookup(bank, bankName, "BANCOS", "Banco");

		FormPanel2 panel = new FormPanel2();
		panel.setBorder(new FormBorder());
		panel.add("Nº:", code, " Fecha:", date);
		panel.add("Banco:", bank, bankName);
		panel.add("Total:", total);
		add(panel, BorderLayout.NORTH);
	}
}
