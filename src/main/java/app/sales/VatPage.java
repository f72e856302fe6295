/*
 * Lists the VAT register entries (IVASOP) of the contact selected in CreditorsWindow's
 * ContactEditor and computes each invoice total. masterKeyValues turns the editor's tipo and
 * codigo into CONTIP and CONCOD. openFromRecord opens the chosen entry in the IVASOP form by year,
 * series and number.
 */
package app.sales;

import java.math.BigDecimal;
import java.util.function.Function;

class VatPage extends BaseAccessPanel {
final CreditorsWindow owner;

VatPage(CreditorsWindow window) {
super(window, "IVASOP", "IVA");
 this.owner = window;
n(false);
l(false);
m(false);
o(false);

q(true);

setupFields();
}

private void setupFields() {
FieldMap fields = getFieldMap();
fields.add("CONTIP");
fields.add("CONCOD");
fields.add("FECHAREG");
fields.add("ANYO");
fields.add("SERIE");
fields.add("NUMERO");

setKeyFields("CONTIP,CONCOD,FECHAREG,ANYO,SERIE,NUMERO");

setMaster(owner.list);

setupColumns();
}

private void setupColumns() {
// The setting is read once when the columns are built; when surcharge is not enabled, the RECBIM
// columns are also loaded and added to the total.
boolean exento = !owner.source.getGeneralParams().getSettings().isSurchargeEnabled();

ColumnSet columns = getGrid();
columns.d(2);
columns.addJoinOrColumn("FECHAREG", "Fecha registro", "CONTIP DESC,CONCOD DESC,FECHAREG DESC,ANYO DESC,SERIE DESC,NUMERO DESC");
columns.addColumn("SERIE", " Serie ", 2);
columns.addColumn("NUMERO", " Número ", 6);
columns.addColumn("DOCUMENTO", " Documento ", 30);
columns.addDate("FECHADOC", " Fecha documento ");
columns.addField("BASEEX");
columns.addField("GASTOSF");
for (int i = 1; i <= 4; i++) {
columns.addField("IVABIM" + i);
columns.addField("IVAIMP" + i);
columns.addField("RECIMP" + i);
if (exento) {
columns.addField("RECBIM" + i);
}
}

columns.addComputedDecimalColumn(" Total factura ", 8, 2, (Function<FieldMap, Object>) (FieldMap row) -> {
// The total is BASEEX plus GASTOSF plus IVABIM, IVAIMP and RECIMP for each of the four rates, plus
// RECBIM when exento. For example, GASTOSF 5 with one rate having base 100, VAT 21 and surcharge
// 5.2 gives 131.2.
BigDecimal total = row.getDecimal("BASEEX").add(row.getDecimal("GASTOSF"));
for (int i = 1; i <= 4; i++) {
total = total.add(row.getDecimal("IVABIM" + i)).add(row.getDecimal("IVAIMP" + i)).add(row.getDecimal("RECIMP" + i));
if (exento) {
total = total.add(row.getDecimal("RECBIM" + i));
}
}
return total;
});
}

@Override
public FieldMap masterKeyValues() {
// Only the two master parts of the key are filled; the other four columns are named but left
// unset.
FieldMap m = new FieldMap("CONTIP", "CONCOD", "FECHAREG", "ANYO", "SERIE", "NUMERO");
m.put("CONTIP", owner.list.tipo.getObject());
m.put("CONCOD", owner.list.codigo.getObject());

return m;
}

@Override
public void openFromRecord() {
FieldMap m = new FieldMap("ANYO", "SERIE", "NUMERO");

m.copyFrom(getFieldMap());

getContext().openForm("IVASOP", m);
}
}
