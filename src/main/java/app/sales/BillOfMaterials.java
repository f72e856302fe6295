package app.sales;

import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import lib.util.RingDeque;
import lib.util.XArray;

/**
 * Lists bill-of-materials components per root article. With test mode (stack set) it descends
 * recursively up to six levels, buffers lines in rowQueue and, when stopCode is given, emits a
 * root's lines only if that raw material appears anywhere in its tree.
 */
public class BillOfMaterials extends TypedConnection
{
	// Estados
	private SQLQuery		articleQuery, componentQuery;
	private	String			stopCode;
	private boolean		withCost, expanded;
	private int			codeParamIndex, matParamIndex;
	private String			currentCode, currentName;
	private int			currentScale;
	private boolean		matchedStop;
	private RingDeque		stack;
	private RingDeque		rowQueue = new RingDeque();
	private ArticleCostRecalc	costHelper;
	private XArray			pathBuffer = new XArray();
	private StringBuilder	indentBuffer = new StringBuilder();

	// Datos constantes
	private static final SQLRowType rowType;
	static
	{
		rowType = new SQLRowType();
		rowType.add ("ARTICULO", Types.CHAR);
		rowType.add ("ESCALAC", Types.INTEGER);
		rowType.add ("MATPRIMA", Types.CHAR);
		rowType.add ("UNIDADES", Types.DECIMAL);
		rowType.add ("NOMBRE", Types.CHAR);
		rowType.add ("PCOSTE", Types.DECIMAL);
		rowType.add ("MNOMBRE", Types.CHAR);
		rowType.add ("MPCOSTE", Types.DECIMAL);
	}

    public BillOfMaterials()
	{
		// Crear tipo de fila
		setRowType(rowType);
	}

    @Override
    public void run(XArray params) throws SQLException
   {
	   String	code, family, stopCode;
	   boolean filterTestComps, filterCost;
	   Boolean	filterTestCode;
	   XArray	filterTypes;

	   // Obtener parámetros
	   Iterator iterator = params.iterator();
	   code				= (String) iterator.next();
	   // A single parameter means a plain, non-expanded listing of one code; otherwise exactly
	   // seven parameters follow.
	   if (!iterator.hasNext())
	   {
		   expanded = false;
		   openBom(code, null, null, true, false, null, null);
	   }
	   else
	   {
		   family			= (String) iterator.next();
		   stopCode			= (String) iterator.next();
		   filterTestComps	= (Boolean) iterator.next();
		   filterCost		= (Boolean) iterator.next();
		   filterTestCode	= (Boolean) iterator.next();
		   filterTypes		= (XArray) iterator.next();
		   assert !iterator.hasNext();

		   // Abrir BOM
		   expanded = true;
		   openBom(code, family, stopCode,  filterTestComps, filterCost, filterTestCode, filterTypes);
	   }
	}

    public void openBom (String code, String family, String stopCode,
										boolean filterTestComps, boolean filterCost,
										Boolean filterTestCode, XArray filterTypes)
		throws SQLException
	{
		// Preparar datos internos
		this.stopCode = stopCode;
		this.withCost = filterCost;
		// Recursive descent and cost filling are mutually exclusive.
		assert !filterTestComps || !filterCost;

		// Liberar recursos antiguos
		close();

		// Create stack
		if (filterTestComps)
			stack = new RingDeque();

		// Abrir nivel superior
		buildArticleQuery(code, family, filterTestCode, filterTypes);

		// Construir consulta inferior
		buildComponentQuery();
    }

    private void buildArticleQuery (String code,  String family, Boolean filterTestCode, XArray filterTypes)
	{
		String			sql;
		StringBuilder	buf;

		// Obtener artículos para BOM
		buf = new StringBuilder();
		buf.append("SELECT CODIGO,NOMBRE,ESCALAC FROM ARTICULOS");
		if (filterTypes != null)
			buf.append(",TIPOS_COMPROBAR ('ARTTIPOS','ARTICULO',CODIGO,?,?)");

		// Filtrar
		if (filterTypes != null)
			buf.append(" WHERE TIPOS_COMPROBAR");
		if (family != null)
		{
			buf.append(" ORDER BY FAMILIA,CODIGO");
			buf.append(" INDEX FAMILIA=?");
			if (code != null)
				buf.append(",CODIGO=?");
		}
		else if (code != null)
			buf.append(" ORDER BY CODIGO INDEX CODIGO=?");

		// Ejecutar
		sql = buf.toString();
		articleQuery = newQuery(sql);
		int param = 1;
		if (filterTypes != null)
		{
			articleQuery.set (param++, filterTestCode);
			articleQuery.set (param++, filterTypes);
		}
		if (family != null)
			articleQuery.set (param++, family);
		if (code != null)
			articleQuery.set (param++, code);
		articleQuery.run();
	}

   private void buildComponentQuery() throws SQLException
	{
		String		sql;
		StringBuilder	buf;

		// Ejecutar consulta principal
		buf = new StringBuilder();
		buf.append("SELECT ARTICULO,MATPRIMA,UNIDADES,");
		buf.append("A.COSTEBRUTO,A.COSTEFIJO,M.NOMBRE ");
		buf.append("FROM ARTICDESGL,ARTICULOS A,ARTICULOS M ");
		buf.append("WHERE ARTICULO=A.CODIGO AND MATPRIMA=M.CODIGO ");
		buf.append("ORDER BY ARTICULO,MATPRIMA ");
		buf.append("INDEX ARTICULO=?,MATPRIMA>?");
		sql = buf.toString();
		componentQuery = newQuery(sql);

		// Do not prefetch in recursive mode
		componentQuery.setFetchSize (stack == null ? 0 : 1);

		// Índices de los parámetros
		codeParamIndex = 1;
		matParamIndex = 2;
	}

	// Escribir coste
   private void fillCosts (SQLRow row) throws SQLException
	{
		BigDecimal costRaw, costFixed;

		// ¿Sin costes?
		if (!withCost)
		{
			row.setNull("PCOSTE");
			row.setNull("MPCOSTE");
			return;
		}

		// Escribir
		costRaw		= componentQuery.getBigDecimal("A.COSTEBRUTO");
		costFixed	= componentQuery.getBigDecimal("A.COSTEFIJO");
		// A null COSTEBRUTO throws here; both cost columns must be non-null when costs are
		// requested.
		row.set("PCOSTE", costRaw.add(costFixed));
		if (costHelper == null)
		{
			costHelper = new ArticleCostRecalc();
			costHelper.copyFrom(this);
		}
		pathBuffer.clear();
		pathBuffer.add("SELECT");
		pathBuffer.add(componentQuery.getString("MATPRIMA"));
		costHelper.run(pathBuffer);
		row.set("MPCOSTE", costHelper.nextRow().get("C.PCOSTE"));
	}

	// Indica si se está en el nivel más alto
   private boolean isAtTopLevel()
	{
		return stack == null || stack.isEmpty();
	}

	// Añadir al stack
   private void push(String code, String family)
	{
		String[] array;

		// Añadir al árbol
		array = new String[2];
		array[0]	= code;
		array[1]	= family;
		stack.addFirst(array);

		// Ejecutar subnivel
		componentQuery.set(codeParamIndex, family);
		componentQuery.set(matParamIndex, null);
		componentQuery.run();
	}

	// Eliminar de la pila actual
   private void pop()
	{
		String[] elements;

		// Extraer valores actuales
		elements = (String[]) stack.removeFirst();
		assert elements.length == 2;

		// Ejecutar subnivel
		componentQuery.set(codeParamIndex, elements[0]);
		componentQuery.set(matParamIndex, elements[1] == null ? null : elements[1]+" ");
		componentQuery.run();
	}

	// Indentar el código del artículo en la columna
   private String indent(String code)
	{
		// Prefijo indentado
		indentBuffer.setLength(0);
		// Indent starts at depth 2; a first-level component (stack size 1) gets no prefix, each
		// deeper level adds four spaces.
		for (int i = 1; i < stack.size(); i++)
			indentBuffer.append("    ");
		indentBuffer.append(code);
		return indentBuffer.toString();
	}

	// Obtener línea
    @Override
    public SQLRow nextRow() throws SQLException
	{
		SQLRow		row;
		String			matChain;

		// Si ya hay datos disponibles, los devuelve de forma diferida
		while (true)
		{
			// ¿Hay datos pendientes de liberar?
			if (!rowQueue.isEmpty() && !componentQuery.hasNext() && isAtTopLevel())
			{
				// Liberar todas las líneas o desechar todas
				if (matchedStop)
				{
					row = (SQLRow) rowQueue.removeFirst();
					return row;
				}
				rowQueue.clear();
			}

			// Intentar obtener un nuevo resultado del nivel actual
			if (componentQuery.hasNext())
			{
				String currentArticle, currentMat;

				// Recuperar fila de nivel
				currentArticle	= componentQuery.getString("ARTICULO");
				currentMat		= componentQuery.getString("MATPRIMA");
				matChain		= currentMat;

				// Escribir primera parte de la línea
				row = newRow();
				row.set("MNOMBRE", componentQuery, "M.NOMBRE");
				if (expanded)
				{
					row.set("UNIDADES", componentQuery);
					fillCosts(row);

					// Terminar en esta materia prima
					if (currentMat.equals(stopCode))
						matchedStop	= true;
				}

				// Probar descendentes
				if (stack != null)
				{
					// Beyond depth 6 the component is skipped entirely, which also keeps cyclic
					// bills from recursing forever.
					if (stack.size() < 6)
						push(currentArticle, currentMat);
					else
					{
						componentQuery.next();
						continue;
					}
					if (expanded)
						matChain = indent(matChain);
				}
				else
					componentQuery.next();

				// Escribir número del artículo
				if (expanded)
				{
					// Incluir número, nombre y escalado del articulo de nivel superior
					row.set("ARTICULO", currentCode);
					row.set("NOMBRE", currentName);
					row.set("ESCALAC", currentScale);
				}
				else
					row.set("ARTICULO", currentArticle);
				row.set("MATPRIMA", matChain);

				// Añadir a la cola
				rowQueue.add(row);
				continue;
			}

			// Avanzar por el árbol (bajar o subir de nivel)
			if (!isAtTopLevel())
			{
				pop();
				continue;
			}

			// Avanzar al siguiente articulo raiz
			if (articleQuery.hasNext())
			{
				// Ejecutar nuevo árbol
				matchedStop = stopCode == null;
				currentCode = articleQuery.getString("CODIGO");
				currentName = articleQuery.getString("NOMBRE");
				currentScale = articleQuery.getInt("ESCALAC");
				componentQuery.set(codeParamIndex, currentCode);
				componentQuery.set(matParamIndex, null);
				componentQuery.run();
				articleQuery.next();
				continue;
			}

			// Completado
			assert rowQueue.isEmpty();
			break;
		}
		return null;
	}

    @Override
    public void close() throws SQLException
	{
		// Liberar consultas
		matParamIndex = 0;
		codeParamIndex = 0;
		stack = null;
		rowQueue.clear();
		closeResource(articleQuery);
		articleQuery = null;
		closeResource(componentQuery);
		componentQuery = null;
		closeResource(costHelper);
	}
}
