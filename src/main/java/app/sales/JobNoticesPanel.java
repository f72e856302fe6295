/*
 * Read-only list of notices and jobs linked to a contract, usable under either of the owner's two
 * sessions, contracts or contacts. That choice decides the master, the key order and the sort.
 * Each row refers to a notice by year and number or to a job by year, department and number. The
 * query joins both tables and each side's responsible contact, and computed columns show whichever
 * side is present. Opening a row opens the referenced notice or job at that record.
 */
package app.sales;

/**
 * Partes avisos/trabajos del contrato.
 * 
 * Tabla: CTOSPARTES
 */
class JobNoticesPanel extends BaseAccessPanel {

	final ContractForm owner;

	/**
	 * mode must be the very object held in owner.contracts or owner.contacts; any other value ends
	 * in an AssertionError from setupFields before the query is built.
	 */
	JobNoticesPanel(ContractForm owner, AppSession mode) {
		super(owner, "CTOSPARTES", "Partes avisos/trabajos");
		this.owner = owner;
		setCanInsert(false);
		setCanEdit(false);
		setCanDelete(false);
		setCanOpen(true);
		setupFields(mode);
		setupQuery(mode);
	}

	private void setupFields(AppSession mode) {
		FieldMap fields = getFields();
		fields.addField("CONTRATO");
		fields.addField("LINEA");
		fields.addField("FECHA");
		fields.addField("AANYO");
		fields.addField("ANUMERO");
		fields.addField("TANYO");
		fields.addField("TDPTO");
		fields.addField("TNUMERO");
		// This is an identity comparison, not equals. With contracts as master the key runs
		// contract, date, line, and with contacts it runs contract, line, date; the sort string
		// below mirrors the same order.
		if (mode == owner.contracts)
			setKey("CONTRATO,FECHA,LINEA");
		else if (mode == owner.contacts)
			setKey("CONTRATO,LINEA,FECHA");
		else
			throw new AssertionError();
		setMaster(mode);
	}

	private void setupQuery(AppSession mode) {
		ColumnSet query = getColumns();
		String query2;
		if (mode == owner.contracts)
			query2 = "CONTRATO DESC,FECHA DESC,LINEA DESC";
		else if (mode == owner.contacts)
			query2 = "CONTRATO DESC,LINEA DESC,FECHA DESC";
		else
			throw new AssertionError();
		query.addDateSorted("FECHA", "Fecha", query2);
		query.addNumber("AANYO", " Año A. ", 4);
		query.addNumber("ANUMERO", " Nº aviso ", 6);
		query.addJoin("AANYO,ANUMERO", "ANYO,NUMERO", "AVISOS A");
		query.addHidden("A.OPERARIO");
		query.addHidden("A.SITUACION");
		// The literal 'O' fixes the contact type, so only a contact of type O whose code equals
		// the notice operator joins as AC. The job responsible joins the same way as TC.
		query.addJoin("'O',A.OPERARIO", "TIPO,CODIGO", "CONTACTOS AC");
		query.addHidden("AC.NOMBREF");
		query.addNumber("TANYO", " Año T. ", 4);
		query.addText("TDPTO", "D", 2);
		query.addNumber("TNUMERO", " Nº trabajo ", 6);
		query.addJoin("TANYO,TDPTO,TNUMERO", "ANYO,DEPARTAMENTO,NUMERO", "TRABAJOS T");
		query.addHidden("T.RESPONSABLE");
		query.addHidden("T.SITUACION");
		query.addJoin("'O',T.RESPONSABLE", "TIPO,CODIGO", "CONTACTOS TC");
		query.addHidden("TC.NOMBREF");
		// This is an unlabelled code column. It shows the notice operator and falls back to the
		// job responsible when that is null, so a job-only row shows T.RESPONSABLE.
		query.addComputedNumber("", owner.company.getOperatorLength(), (row) -> {
			Object x = row.getValue("A.OPERARIO");
			if (x == null)
				x = row.getValue("T.RESPONSABLE");
			return x;
		});
		query.addComputedLongText("Operario", 30, (row) -> {
			Object x = row.getValue("AC.NOMBREF");
			if (x == null)
				x = row.getValue("TC.NOMBREF");
			return x;
		});
		// Status codes mean different things per source: for notices 1 is Leído and 3 Finalizado,
		// while for jobs 1 is En curso and 3 Anulado. The notice branch applies whenever
		// A.SITUACION is non-null; otherwise the job status is decoded, and any other code, null
		// included, gives "?".
		query.addComputedText("Situación", 10, (row) -> {
			String x = row.getString("A.SITUACION");
			if (x != null) {
				if ("0".equals(x))
					return "Pendiente";
				if ("1".equals(x))
					return "Leído";
				if ("2".equals(x))
					return "En curso";
				if ("3".equals(x))
					return "Finalizado";
				else
					return "?";
			} else {
				x = row.getString("T.SITUACION");
				if ("0".equals(x))
					return "Pendiente";
				if ("1".equals(x))
					return "En curso";
				if ("2".equals(x))
					return "Finalizado";
				if ("3".equals(x))
					return "Anulado";
				else
					return "?";
			}
		});
	}

	@Override
	public void openRecord() {
		// With no current record there is nothing to open.
		if (isRecordEmpty())
			return;
		FieldMap m2 = getFields();
		Integer aviso_anyo = m2.getInteger("AANYO");
		Integer aviso_numero = m2.getInteger("ANUMERO");
		Integer trabajo_anyo = m2.getInteger("TANYO");
		String trabajo_departamento = m2.getString("TDPTO");
		Integer trabajo_numero = m2.getInteger("TNUMERO");
		FieldMap m;
		// A non-null notice year selects the notice branch; the asserts, when enabled, only check
		// that exactly one of the two references is filled. Otherwise all three job fields form
		// the TRABAJOS key.
		if (aviso_anyo != null) {
			assert aviso_numero != null;
			assert trabajo_anyo == null && trabajo_departamento == null && trabajo_numero == null;
			m = new FieldMap("ANYO", "NUMERO");
			m.setValue("ANYO", aviso_anyo);
			m.setValue("NUMERO", aviso_numero);
			getApp().openTable("AVISOS", m);
		} else {
			assert aviso_anyo == null && aviso_numero == null;
			assert trabajo_anyo != null && trabajo_departamento != null && trabajo_numero != null;
			m = new FieldMap("ANYO", "DEPARTAMENTO", "NUMERO");
			m.setValue("ANYO", trabajo_anyo);
			m.setValue("DEPARTAMENTO", trabajo_departamento);
			m.setValue("NUMERO", trabajo_numero);
			getApp().openTable("TRABAJOS", m);
		}
	}
}
