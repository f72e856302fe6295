package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What a procedure writes in a quote (its new client, its lines) shown and kept; a supplier's types listed; a line saved under another key; Buscar by a key typed in part. */
class FormSaveReloadTest
{
	@TempDir
	static Path dir;

	/** DocumentCopyTest's database, with quotes Q1/1 (Taladro, an article with a unit canon, and Martillo) and Q1/2 (no client), supplier 2 of type EXT. */
	@BeforeAll
	static void open() throws Exception
	{
		DocumentCopyTest.dir = dir;
		DocumentCopyTest.open();
		try (Statement s = DocumentCopyTest.db.createStatement())
		{
			s.executeUpdate("INSERT INTO PRESUPSERIES (CODIGO,NOMBRE) VALUES ('Q1','Presupuestos')");
			s.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,TIPOIVA,COSTEBRUTO,COSTEFIJO,ESCALAC,PVENTA1) VALUES ('4','Taladro',1,0,0,4,30),('5','Ecotasa',1,0,0,4,1.5),('3','Martillo',1,0,0,4,12)");
			s.executeUpdate("INSERT INTO CANONES (ARTICULO,CANON,FACTOR,TIPO,COMPRA,VENTA,INVISIBLE,VALVENTA) VALUES ('4','5',1,'U',TRUE,TRUE,FALSE,TRUE)");
			s.executeUpdate("INSERT INTO PRESUPUESTOS (ANYO,SERIE,NUMERO,CLIENTE,NOMBREF,DNICIF,CODPAIS,POBLACION,FECHA,FORMAPAGO,MONEDA,CAMBIO,TOTAL,TOTALMOB,DTOCOM,DTOESP,DTOPPAG,TIPONIF,SITUACION) VALUES "
				+ "(2026,'Q1',1,1,NULL,NULL,NULL,NULL,DATE '2026-03-01',1,1,1,72,0,0,0,0,1,'0'),(2026,'Q1',2,NULL,'Obras Nuevas SL','B11223344','ES','Zaragoza',DATE '2026-03-02',1,1,1,0,0,0,0,0,1,'0')");
			s.executeUpdate("INSERT INTO PRESUPLIN (ANYO,SERIE,NUMERO,LINEA,ARTICULO,NOMBRE,UNIDADES,CAJAS,PRECIO,DESCUENTO,DTO1,DTO2,DTO3,TIPOIVA,INVISIBLE) VALUES "
				+ "(2026,'Q1',1,1,'4','Taladro',2,0,30,0,0,0,0,1,FALSE),(2026,'Q1',1,2,'3','Martillo',1,0,12,0,0,0,0,1,FALSE)");
			s.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,CODPAIS) VALUES ('P',2,'Ferreteria Sur SL','ES')");
			s.executeUpdate("INSERT INTO PROVEEDORES (CODIGO,TIPO,FORMAPAGO,MONEDA) VALUES (2,'P',1,1)");
			s.executeUpdate("INSERT INTO TIPOSPRO (CODIGO,NOMBRE) VALUES ('EXT','Extranjero')");
			s.executeUpdate("INSERT INTO PROTIPOS (PROVEEDOR,TIPO) VALUES (2,'EXT')");
		}
		DocumentCopyTest.db.commit();
	}

	@AfterAll
	static void close() throws Exception
	{
		DocumentCopyTest.close();
	}

	/** Presupuestos > Menú > Alta de cliente, Tipo 1, on a quote without client: the quote keeps the new client and shows it (CustomerCreateDialog.accept). */
	@Test
	void anAltaDeClienteLeavesTheQuoteWithItsNewClient() throws Exception
	{
		QuoteBasePanel window = new QuoteBasePanel(DocumentCopyTest.context, DocumentCopyTest.params);
		window.showInitialValues();
		assertEquals(List.of(), FormStatesTest.shown(() -> {
			window.budgetForm.find(2026, "Q1", 2);
			CustomerCreateDialog dialog = new CustomerCreateDialog(window);
			dialog.getFields().put("CODIGO", (Object) 1);
			dialog.accept();
		}));
		assertEquals("2|null", DocumentCopyTest.row("SELECT CLIENTE,NOMBREF FROM PRESUPUESTOS WHERE NUMERO=2"));
		assertEquals(2, window.budgetForm.client.getObject());
	}

	/**
	 * Presupuestos, tab Líneas, Menú: Líneas > Recalcular cánones (BudgetLinesForm.runMenuAction): the canon line the procedure
	 * puts after Taladro's shows at once with the quote's total, and Martillo's row, now line 3, changed is saved as line 3
	 * and stays marked.
	 */
	@Test
	void recalcularCanonesShowsTheNewLinesAndTotal() throws Exception
	{
		QuoteBasePanel window = new QuoteBasePanel(DocumentCopyTest.context, DocumentCopyTest.params);
		window.showInitialValues();
		ColumnSet grid = window.linesForm.formSupport.grid;
		assertEquals(List.of(), FormStatesTest.shown(() -> {
			window.budgetForm.find(2026, "Q1", 1);
			window.linesForm.runMenuAction("Recalcular cánones");
			assertEquals("3 Martillo 75.00", grid.model.getRowCount() + " " + grid.model.getValueAt(2, 2) + " " + window.budgetForm.total.getDecimal());
			grid.grid.setRowSelectionInterval(2, 2);
			window.linesForm.getFieldMap().put("UNIDADES", (Object) new BigDecimal(2));
			DocumentWindowsTest.click(window.recordBar, "Guardar: Líneas");
			// The line saved stays the marked row of the grid, as the form shows it.
			assertEquals(2, grid.grid.getSelectedRow());
		}));
		assertEquals("87.00|1 4 2.00, 2 5 2.00, 3 3 2.00", DocumentCopyTest.row("SELECT TOTAL,(SELECT LISTAGG(L,', ') FROM (SELECT LINEA||' '||ARTICULO||' '||UNIDADES FROM PRESUPLIN WHERE NUMERO=1 ORDER BY LINEA) X(L)) FROM PRESUPUESTOS WHERE NUMERO=1"));
	}

	/**
	 * Almacén > Artículos > Tipos de series, type 2, Tallas L, M, S (sorted by code): L's row clicked, changed to XS, Guardar: Tallas
	 * marks XS, now the last row, and the form shows it; Borrar: Tallas then deletes XS, not M, now at L's place.
	 */
	@Test
	void aLineSavedWithAKeyThatSortsElsewhereStaysTheLineShown() throws Exception
	{
		try (Statement s = DocumentCopyTest.db.createStatement())
		{
			s.executeUpdate("INSERT INTO ARTSERTIP (CODIGO,NOMBRE) VALUES (2,'Ropa')");
			s.executeUpdate("INSERT INTO ARTTALLAS (SERTIP,CODIGO) VALUES (2,'S'),(2,'L'),(2,'M')");
		}
		DocumentCopyTest.db.commit();
		SeriesTypeWindow window = new SeriesTypeWindow(DocumentCopyTest.context);
		window.addNotify();
		window.sizesForm.setConfirmDelete(false);
		ColumnSet grid = window.sizesForm.formSupport.grid;
		String[] saved = { null };
		assertEquals(List.of(), FormStatesTest.shown(() -> {
			window.typesForm.find(2);
			grid.grid.setRowSelectionInterval(0, 0);
			window.sizesForm.getFieldMap().put("CODIGO", (Object) "XS");
			DocumentWindowsTest.click(window.recordBar, "Guardar: Tallas");
			saved[0] = grid.grid.getSelectedRow() + " " + window.sizesForm.getFieldMap().get("CODIGO");
			DocumentWindowsTest.click(window.recordBar, "Borrar: Tallas");
		}));
		assertEquals("2 XS", saved[0]);
		assertEquals("M, S|2", DocumentCopyTest.row("SELECT LISTAGG(CODIGO,', ') WITHIN GROUP (ORDER BY CODIGO),COUNT(*) FROM ARTTALLAS WHERE SERTIP=2"));
	}

	/** Presupuestos opened afresh (Año empty until Nuevo), S Q1 and Nº 2 typed, Buscar: Q1/2 shown; Año emptied, Nº 9, Buscar: none, and Q1/2 stays. */
	@Test
	void buscarWithTheKeyTypedInPartShowsTheRecordOfThoseValues() throws Exception
	{
		QuoteBasePanel window = new QuoteBasePanel(DocumentCopyTest.context, DocumentCopyTest.params);
		window.showInitialValues();
		FieldMap m = window.budgetForm.getFieldMap();
		assertEquals(List.of("Error: No existe el registro."), FormStatesTest.shown(() -> {
			m.put("SERIE", (Object) "Q1");
			m.put("NUMERO", (Object) 2);
			DocumentWindowsTest.click(window.recordBar, "Buscar");
			m.put("ANYO", (Object) null);
			m.put("NUMERO", (Object) 9);
			DocumentWindowsTest.click(window.recordBar, "Buscar");
		}));
		assertEquals("2026 Q1 2 Obras Nuevas SL", window.budgetForm.getSavedRecord().get("ANYO") + " " + window.budgetForm.getSavedRecord().get("SERIE") + " "
			+ window.budgetForm.getSavedRecord().get("NUMERO") + " " + window.budgetForm.getSavedRecord().get("NOMBREF"));
	}

	/** Personal > Proveedores > Consulta, supplier 2 of type EXT: the record shows and its Clasificación tab lists the type (ClassificationTypes). */
	@Test
	void aSuppliersConsultaListsItsTypes() throws Exception
	{
		SupplierDetailWindow window = new SupplierDetailWindow(DocumentCopyTest.context, DocumentCopyTest.params);
		ColumnSet grid = window.contactsPage.formSupport.grid;
		assertEquals(List.of(), FormStatesTest.shown(() -> window.list.find("P", 2)));
		assertEquals("1 EXT", grid.model.getRowCount() + " " + grid.model.getValueAt(0, 0));
	}
}
