/*
 * Builds the filter dialog for the amortization list. Type, method, acquisition dates and
 * situation select the data. Title, print date, first page, margin and destination shape the
 * output. Each field is registered under the parameter name that AmortizationReport reads, and the
 * title follows the selected situation through a bound value source.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import lib.util.MutableValueHolder;
import lib.util.XDate;

class AmortizationReportOptions extends FilterDialog {
	private TextField title = new TextField(40);
	private DateField printDate = new DateField();
	private NumberField startPage = new NumberField(5);
	private NumberField leftMargin = new NumberField(3);
	private TextField typeField = new NumberField(2);
	private TextField typeName = new TextField(40);
	private TextField method = new NumberField(1);
	private TextField methodName = new TextField(40);
	private DateField startDate = new DateField();
	private DateField endDate = new DateField();
	/**
	 * Package-private because AmortizationReportTitleSource reads its value to choose the title.
	 */
	ChoiceField situation = new ChoiceField("Situación");
	final AmortizationReport owner;
	/**
	 * Created during field initialization with this dialog as owner. It only stores the owner and
	 * reads situation later, when asked for a value.
	 */
	private MutableValueHolder titleSource = new AmortizationReportTitleSource(this);
	AmortizationReportOptions(AmortizationReport owner) {
		super(owner);
		this.owner = owner;
		situation.addOption("En curso", "FECHAFIN=NULL AND FECHABAJ=NULL");
		situation.addOption("Finalizadas", "FECHAFIN<>NULL AND FECHABAJ=NULL");
		situation.addOption("Bajas en activo", "FECHABAJ<>NULL");
		// The default title depends on the selected situation
		situation.addChangeListener(e->{
			resetField(title);
		});
		FieldMap parm = createParams();
		parm.put("TIPO", typeField);
		parm.put("METODO", method);
		parm.put("FECHAINI", startDate);
		parm.put("FECHAFIN", endDate);
		parm.put("SITUACION", situation);
		parm.put("TITULO", title);
		parm.put("FECHAINF", printDate);
		parm.put("PAGINI", startPage);
		parm.put("MARGENIZQ", leftMargin);
		
		addLookup(typeField, typeName, "AMORTIP", "Tipo de amortización");
		addLookup(method, methodName, "AMORMET", "Método de amortización");
		// Binding the title to titleSource makes its value depend on the current situation rather
		// than on a fixed text.
		bindValue(title, titleSource);
		
		// The print date defaults to today, the first page to 1 and the left margin to the
		// session's default margin.
		setDefault(printDate, XDate.CURRENT);
		setDefault(startPage, 1);
		setDefault(leftMargin, owner.context.getDefaultMargin());
		
		FormPanel2 p1 = new FormPanel2();
		p1.setBorder(new FormBorder());
		p1.addPair("Tipo:", typeField, typeName);
		p1.addPair("Método:", method, methodName);
		
		FormPanel2 p2 = new FormPanel2();
		p2.setBorder(new FormBorder("Fecha de adquisición"));
		p2.addGap(2);
		p2.addLabeledShort("Inicio:", startDate);
		p2.addLabeledShort(" Fin:", endDate);
		
		JPanel p = new JPanel(new BorderLayout());
		p.add(p2, BorderLayout.WEST);
		p.add(situation, BorderLayout.CENTER);
		
		FormPanel2 p3 = new FormPanel2();
		p3.setBorder(new FormBorder("Opciones de página"));
		p3.addLabeled("Título:", title);
		p3.addPairWithSuffix("Fecha:", printDate, "  Página inicio:");
		p3.append(startPage);
		p3.addPairWithSuffix("Margen:", leftMargin, "milímetros a la izquierda");
		p3.addGap(2);
		p3.addLabeled("Destino:", owner.createDestinationField(true));
		
		// The selection filters go at the top and centre, and the page options at the bottom.
		JPanel sel = new JPanel(new BorderLayout());
		sel.add(p1, BorderLayout.NORTH);
		sel.add(p, BorderLayout.CENTER);
		sel.add(p3, BorderLayout.SOUTH);
		getContentPane().add(sel);
	}
}
