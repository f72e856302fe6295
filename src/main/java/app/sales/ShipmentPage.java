/*
 * Produces package label pages for a label print job. Each page is a grid of slots, and each slot
 * draws one label with the sender, an optional station, the destination, the package count and the
 * contents. The record comes either from cacheData or from a query read row by row. packageIndex
 * counts the labels already drawn for that record, so a note with 3 packages yields labels 1 / 3
 * to 3 / 3. pageAt keeps no per-index state beyond these counters, so each call continues where
 * the previous call stopped.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Color;
import java.awt.Rectangle;
import java.sql.Connection;

class ShipmentPage extends PageSource {
	private FieldMap record;
	private SQLQuery query;
	private int packageIndex;
	final LabelPrintJob owner;
	
	ShipmentPage(LabelPrintJob owner, Rectangle paperSize, Connection conexion, FieldMap cacheData) {
		super(paperSize);
		this.owner = owner;
		record = owner.owner.newRecordTemplate();
		packageIndex = 0;
		// Mode 3 streams records from a query; any other mode prints the single record carried in
		// cacheData. The options of LabelSetupPanel (format, agency, start) carry no delivery note
		// data of their own: that is mode 3.
		if (!cacheData.has("NOMBREF")) {
			query = owner.owner.runQuery(conexion, cacheData);
		} else
			owner.owner.fillFromRecord(record, cacheData, owner.dateFormat, owner.numberFormat);
	}

	// Loads the current query row into the record and restarts the package count
	private void advance() {
		packageIndex = 0;
		owner.owner.fillRecord(record, query, owner.dateFormat, owner.numberFormat);
		owner.owner.recordPending(record);
		// The cursor moves on only after the row has been copied and passed to recordPending.
		query.next();
	}
	
	private void addLabel(PageSection section, Rectangle rec, int tam, String label) {
		// The label key is looked up in params and shown with a trailing colon; left empty, nothing.
		label = owner.params.isNull(label) ? "" : owner.params.getString(label) + ":";
		TextBlock block = new TextBlock(
				rec.x + 10, rec.y, 80, tam, label, FontStyle.LABEL);
		block.setAlignment(Alignment.LEFT);
		section.add(block);
	}
		
	private TextBox addTextField(PageSection section, Rectangle areRec) {
		// Value text starts 100 units in, to the right of the 80-wide label that starts at 10.
		TextBox r = new TextBox(
				areRec.x + 100, areRec.y + 1,
				areRec.width - 100, areRec.height, FontStyle.VALUE);
		section.add(r);
		return r;
	}
	
	private void addLabeledValue(PageSection section, Rectangle rec, int offset, String label, String value) {
		// The label takes a 60-wide right-aligned cell at x+10, and the value starts at x+75. Each
		// pair is a third of the box height tall, and a null value leaves the label alone.
		TextBlock block = new TextBlock(
				rec.x + 10, rec.y + offset, 60, rec.height / 3,
				label == null ? "" : label + ":", FontStyle.LABEL);
		block.setAlignment(Alignment.RIGHT);
		section.add(block);
		if (value != null) {
			block = new TextBlock(
					rec.x + 75, rec.y + offset, rec.width - 80, rec.height / 3,
					value, FontStyle.VALUE);
			block.setAlignment(Alignment.LEFT);
			section.add(block);
		}
	}
	
	private String bultosText() {
		// This runs once per drawn label and increments first, so the first of 3 packages reads "1
		// /  3". With one package or none, only the count is shown.
		this.packageIndex++;
		int nopes = record.getInt("BULTOS");
		return (nopes > 1 ? this.packageIndex + "  /  " + nopes :
				Integer.toString(nopes));
	}
	
	private void setTextIfPresent(TextBox cell, String value) {
		// Null or empty values add no line, so missing address parts leave no gap.
		if (value != null && value.length() > 0)
			cell.addLine((Object) value);
	}
	
	private void addSender(PageSection section) {
		section.add(new BarShape(
				owner.mainRect, null, Color.black));
		this.addLabel(section, owner.mainRect, 24, "REMITE");
		TextBox block = this.addTextField(section, owner.mainRect);
		FieldMap remitente = owner.owner.buildRecipient(owner.params, record);
		this.setTextIfPresent(block, remitente.getString("NOMBREF"));
		this.setTextIfPresent(block, remitente.getString("NOMBREC"));
		this.setTextIfPresent(block, remitente.getString("DOMICILIO"));
		this.setTextIfPresent(block, remitente.getString("DOMICILIO2"));
		this.setTextIfPresent(block, remitente.getString("POBLACION"));
		this.setTextIfPresent(block, remitente.getString("PROVINCIA"));
		this.setTextIfPresent(block, remitente.getString("PAIS"));
	}
	
	private void addStation(PageSection section) {
		// The station strip appears only when the job defines extraRect, and it shows the record's
		// town.
		if (owner.extraRect == null) return;
		section.add(new BarShape(owner.extraRect, Fonts.shading(), Color.black));
		this.addLabel(section, owner.extraRect, owner.extraRect.height, "ESTACION");
		if (!record.isEmpty("POBLACION")) {
			TextBlock block = new TextBlock(
					owner.extraRect.x + 100, owner.extraRect.y,
					owner.extraRect.width - 100, owner.extraRect.height,
					record.getString("POBLACION"), FontStyle.VALUE);
			block.setAlignment(Alignment.LEFT);
			section.add(block);
		}
	}
	
	private void addDestination(PageSection section) {
		section.add(new BarShape(
				owner.headerRect, null, Color.black));
		this.addLabel(section, owner.headerRect, 24, "DESTINO");
		TextBox block = addTextField(section, owner.headerRect);
		this.setTextIfPresent(block, record.getString("NOMBREF"));
		this.setTextIfPresent(block, record.getString("NOMBREC"));
		this.setTextIfPresent(block, record.getString("DOMICILIO"));
		this.setTextIfPresent(block, record.getString("DOMICILIO2"));
		// Postal code and town share one line, separated by three spaces. When both are empty,
		// setTextIfPresent skips the line.
		StringBuilder txt = new StringBuilder();
		if (!record.isEmpty("CPOSTAL"))
			txt.append(record.getString("CPOSTAL") + "   ");
		if (!record.isEmpty("POBLACION"))
			txt.append(record.getString("POBLACION"));
		this.setTextIfPresent(block, txt.toString());
		this.setTextIfPresent(block, record.getString("PROVINCIA"));
		this.setTextIfPresent(block, record.getString("PAIS"));
	}
	
	private void buildPage(PageBox pageBox, int slot) {
		PageSection section = new PageSection(
				pageBox.getArea(), owner.pageSize,
				owner.rows, owner.columns,
				owner.horizontalGap, owner.verticalGap, slot);
		pageBox.add(section);
		this.addSender(section);
		this.addStation(section);
		this.addDestination(section);
		this.addPackageInfo(section);
		this.addContentInfo(section);
	}
	
	private void addPackageInfo(PageSection section) {
		int tamEspacio, tamBloqueUnit;
		// Three rows share the box height minus 7, e.g. a height of 67 leaves 60, giving offsets
		// 0, 20 and 40.
		tamEspacio = owner.leftRect.height - 7;
		tamBloqueUnit = tamEspacio / 3;
		section.add(new BarShape(
				owner.leftRect, null, Color.black));
		this.addLabeledValue(section, owner.leftRect, 0,
				owner.params.getString("BULTOS"), this.bultosText());		
		this.addLabeledValue(section, owner.leftRect, tamBloqueUnit,
				owner.params.getString("PESO"), record.getString("PESO"));
		this.addLabeledValue(section, owner.leftRect, tamEspacio * 2 / 3,
				owner.params.getString("VOLUMEN"), record.getString("VOLUMEN"));		
	}
	
	private void addContentInfo(PageSection section) {
		int tamEspacio, i, nmax;
		tamEspacio = owner.rightRect.height - 7;
		section.add(new BarShape(
				owner.rightRect, null, Color.black));
		this.addLabeledValue(section, owner.rightRect, 0,
				owner.params.getString("CONTENIDO"),
				owner.params.getString("CONTENIDOV"));
		// Rows split the height into nmax parts. With both flags set, nmax is 4, so a height of 87
		// gives offsets 0, 20, 40 and 60. With one flag set, nmax stays 3 and that row lands at
		// 2/3.
		nmax = 3;
		if (owner.params.getBoolean("XREFERENCIA") && owner.params.getBoolean("XAGENCIA")) ++nmax;
		i = 1;
		this.addLabeledValue(section, owner.rightRect, i++ * tamEspacio / nmax,
				owner.params.getString("FECHA"), record.getString("FECHA"));
		if (owner.params.getBoolean("XREFERENCIA"))
			this.addLabeledValue(section, owner.rightRect, i++ * tamEspacio / nmax,
					owner.params.getString("REFERENCIA"), record.getString("REFERENCIA"));
		if (owner.params.getBoolean("XAGENCIA"))
			this.addLabeledValue(section, owner.rightRect, i++ * tamEspacio / nmax,
					owner.params.getString("AGENCIA"), record.getString("AGENCIA"));
	}

	@Override
	public PageBox pageAt(int index) {
		PageBox r = toPageBox();
		int slot = index == 1 ? owner.startIndex : 0;
		int position;
		for (position = slot; position < owner.labelsPerPage; ++position) {
			// Once the current record has no labels left: in single-record mode, stop unless this
			// is the first slot of page 1; in query mode, stop at the last row or load the next
			// one. A page where no slot was filled returns null.
			if (!(this.packageIndex < this.record.getInt("BULTOS"))) {
				if (this.query == null) {
					if (position > slot || index > 1) break;
				} else {
					if (!this.query.hasNext()) break;
					this.advance();
				}
			}
			this.buildPage(r, position);
		}
		return (position == slot ? null : r);
	}

}
