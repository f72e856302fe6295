/*
 * A procedure that creates a work order from one header map, with optional material and labor
 * lines nested in it under TRABAMAT and TRABAMOB. The header is filled, dated, given its ANYO and
 * defaults, and saved first. Each line then copies ANYO, DEPARTAMENTO and NUMERO from the saved
 * header row, so the header must be handled before any line. Columns that the code itself derives
 * must be NULL in the input or the call fails. The result row is filled from the header row and
 * returned once by nextRow.
 */
package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;

/**
 * Procedimiento almacenado para la creación de trabajos de servicio.
 * <p>
 * 
 * Arg0: la cabecera del trabajo en un XMap, con las líneas opcionales:
 * 
 * <pre>
 * - TRABAMAT: líneas de material; hay que indicar ARTICULO o NOMBRE (uno de los dos).
 * - TRABAMOB: líneas de mano de obra.
 * </pre>
 *                    
 * Si TRABAJOS.FECHA es NULL se usa la fecha actual.<br>
 * ANYO, DEPARTAMENTO y NUMERO de las líneas se toman de la cabecera.<br>
 * TRABAMAT.CLIENTE y TRABAMAT.FECHA se toman de la cabecera.<br>     
 * TRABAJOS.FORMAPAGO == NULL, se asigna 1.<br>                                    
 *                    
 * @see app.sales.WorkHeaderTable
 * @see app.sales.WorkMaterialTable
 * @see app.sales.WorkLaborTable
 */
public class WorkOrderCreator extends TypedConnection {

	/**
	 * Set at the end of run and cleared by nextRow, so the result is handed out only once.
	 */
	private boolean ready;
	/**
	 * The static initialiser has already defined the four result columns before any instance
	 * builds this row.
	 */
	private final SQLRow resultRow = newRowOf(resultRowType);
	private static final SQLRowType resultRowType = new SQLRowType();
	static {
		resultRowType.add("ANYO",Types.INTEGER);
		resultRowType.add("NUMERO",Types.INTEGER);
		resultRowType.add("FECHA",Types.DATE);
		resultRowType.add("SITUACION",Types.CHAR);
	}

	private NumberSequencer yearSequence;
	private WorkHeaderTable workHeaderTable;
	private WorkMaterialTable materialLineTable;
	private WorkLaborTable laborLineTable;

	@Override
	public void run(XArray args) throws SQLException {
		if (args.size() != 1) {
			throw new SQLException("XNEW_TRABAJO sólo admite un parámetro de tipo 'Map' con los datos del nuevo trabajo.");
		}
		XMap mapa = (XMap) args.get(0);
		fillHeader(mapa);
		// The line lists are read from the header map itself, and a missing list is skipped.
		XArray materiales = mapa.getArray("TRABAMAT");
		XArray manoObra = mapa.getArray("TRABAMOB");
		if (materiales != null) {
			for (XMap m : (Iterable<XMap>) materiales)
				addMaterialLine(m);
		}
		if (manoObra != null) {
			for (XMap m : (Iterable<XMap>) manoObra)
				addLaborLine(m);
		}
		// Filled from the header row only after all lines are inserted.
		resultRow.set(workHeaderTable.getRow());
		ready=true;
	}
	
	private void fillHeader(XMap mapa) throws SQLException {
		// These columns are derived, so any value in the input throws an SQLException naming the
		// column.
		checkEmpty(mapa,"ANYO");
		checkEmpty(mapa,"NUMERO");
		checkEmpty(mapa,"TOTALMAT");
		checkEmpty(mapa,"TOTALMOB");
		checkEmpty(mapa,"PREFACTURA");
		checkEmpty(mapa,"PREFACMAT");
		checkEmpty(mapa,"PREFACMOB");
		// force upper case
		toUpperField(mapa,"DEPARTAMENTO");
		if (workHeaderTable==null) {
			workHeaderTable=new WorkHeaderTable();
			workHeaderTable.attach(this);
		}
		XDate fecha = mapa.getDate("FECHA");
		if (fecha==null) fecha=new XDate(); // if it is null, use current date
		// setupKeys is called before the row is filled from the map.
		workHeaderTable.setupKeys();
		SQLRow h = workHeaderTable.getRow(); 
		h.set(mapa);
		// FECHA and ANYO are set after copying the map, so they replace the map's values.
		h.set("FECHA", fecha);
		h.set("ANYO", nextYear(fecha));
		// defaults
		setIfNull(h,"SITUACION","0");
		setIfNull(h,"FORMAPAGO",Integer.valueOf(1));
		setIfNull(h,"DTOCOM",Numbers.ZERO);
		setIfNull(h,"DTOESP",Numbers.ZERO);
		setIfNull(h,"DTOPPAG",Numbers.ZERO);
		setIfNull(h,"CAMBIO",Numbers.ONE);
		setIfNull(h,"TOTALMAT",Numbers.ZERO);
		setIfNull(h,"TOTALMOB",Numbers.ZERO);
		setIfNull(h,"COMISION",Numbers.ZERO);
		setIfNull(h,"COMISIONJ",Numbers.ZERO);
		// The header is saved here, before any line refers to its keys.
		workHeaderTable.onSave();
	}
	
	private void addMaterialLine(XMap mapa) throws SQLException {
		checkEmpty(mapa,"ANYO");
		checkEmpty(mapa,"DEPARTAMENTO");
		checkEmpty(mapa,"NUMERO");
		checkEmpty(mapa,"LINEA");
		// CLIENTE and FECHA must also be null here, so the setIfNull calls below always take them
		// from the header.
		checkEmpty(mapa,"CLIENTE");
		checkEmpty(mapa,"FECHA");
		// force upper
		toUpperField(mapa,"ARTICULO");
		if (materialLineTable==null) {
			materialLineTable= new WorkMaterialTable();
			materialLineTable.attach(this);
		}
		materialLineTable.loadMaterialLines();
		SQLRow h = workHeaderTable.getRow();
		SQLRow r = materialLineTable.getRow();
		r.set(mapa);
		// setup keys
		r.set("ANYO",h);
		r.set("DEPARTAMENTO",h);
		r.set("NUMERO",h);
		// defaults
		setIfNull(r,"CLIENTE",h.get("CLIENTE"));
		setIfNull(r,"FECHA",h.get("FECHA"));
		setIfNull(r,"ALMACEN",Integer.valueOf(1));
		setIfNull(r,"UNIDADES",Numbers.ZERO);
		setIfNull(r,"CAJAS",Integer.valueOf(0));
		setIfNull(r,"PRECIO",Numbers.ZERO);
		setIfNull(r,"DESCUENTO",Numbers.ZERO);
		setIfNull(r,"INVISIBLE",Boolean.valueOf(false));
		// Fails when both are null or both are set; ARTICULO "A1" with a null NOMBRE passes.
		if ((r.isNull("ARTICULO")!=r.isNull("NOMBRE"))==false) {
			throw new SQLException("Hay que indicar ARTICULO o NOMBRE (uno de los dos).");
		}
		materialLineTable.insert();
	}
	
	private void addLaborLine(XMap mapa) throws SQLException {
		checkEmpty(mapa,"ANYO");
		checkEmpty(mapa,"DEPARTAMENTO");
		checkEmpty(mapa,"NUMERO");
		checkEmpty(mapa,"LINEA");
		if (laborLineTable==null) {
			laborLineTable= new WorkLaborTable();
			laborLineTable.attach(this);
		}
		laborLineTable.open();
		SQLRow h = workHeaderTable.getRow();
		SQLRow r = laborLineTable.getRow();
		r.set(mapa);
		// setup keys
		r.set("ANYO",h);
		r.set("DEPARTAMENTO",h);
		r.set("NUMERO",h);
		// defaults
		setIfNull(r,"FECHA",h.get("FECHA"));
		setIfNull(r,"FESTIVO",Boolean.valueOf(false));
		setIfNull(r,"HORAS",Numbers.ZERO);
		setIfNull(r,"PRECIO",Numbers.ZERO);
		setIfNull(r,"DESCUENTO",Numbers.ZERO);
		setIfNull(r,"PCOSTE",Numbers.ZERO);
		laborLineTable.insert();
	}

	private Integer nextYear(XDate fecha) throws SQLException {
		if (yearSequence==null) {
			yearSequence= new NumberSequencer();
			yearSequence.copyFrom(this);
		}
		return yearSequence.yearOf(fecha);
	}

	private void checkEmpty(XMap m, String key) throws SQLException {
		// Any non-null value fails, even one equal to what the code would compute.
		if (m.get(key)!=null) {
			throw new SQLException("La columna "+key+" debe ser NULL.");
		}
	}

	private void toUpperField(XMap m, String key) {
		String s = m.getString(key);
		// Uses the default-locale toUpperCase, and null values are left alone.
		if (s!=null) m.put(key,s.toUpperCase());
	}

	private void setIfNull(SQLRow r, String field, Object value) {
		if (r.isNull(field)) r.set(field,value); 
	}
	@Override
	public SQLRow nextRow() {
		boolean r = ready;
		ready = false;
		return r?resultRow:null;
	}

	@Override
	public void close() throws SQLException {
		closeResource(yearSequence);
		closeResource(workHeaderTable);
		closeResource(materialLineTable);
		closeResource(laborLineTable);
	}
}
