package app.sales;

import java.awt.Component;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.swing.JComponent;

import lib.util.MutableValueHolder;
import lombok.SneakyThrows;

/**
 * Coste de los artículos.
 */
@SuppressWarnings("javadoc")
public class ArticleCostList extends BaseWindow
{
	public ArticleCostList(AppContext r, ManagementParams r1) 
	{
		this(r, r1, true);
	}

	protected ArticleCostList(AppContext r, ManagementParams r1,
		boolean fBuild) 
	{
		super(r);
		parent = r1;
		if (fBuild) initialize();
	}
	
	protected void initialize()
	{
		// Both panels are created before dataPanel.createPanels, which may use the lines panel.
		dataPanel = createDataPanel();
		linesPanel = createLinesPanel();
		dataPanel.createPanels();
		setResizable(true);
	}

	/**
	 * Crea el panel de datos del artículo.
	 * @return Tipo {@linkplain ArticleBreakdownForm} o descendientes.
	 * Nunca devuelve un valor nulo.
	 */
	protected ArticleBreakdownForm createDataPanel()
	{
		return new ArticleBreakdownForm(this); 
	}

	protected ArticleBreakdownPanel createLinesPanel()
	{
		return new ArticleBreakdownPanel(this);
	}
	
	/** The main frame, whose desktop shows the breakdown tree. */
	BaseFrame2 getMainFrame() { return (BaseFrame2) getAppContext(); }

	/** The fields the focus goes through, in order. */
	void registerFields(JComponent[] fields) { registerFocusFields(fields); }

	/** Brings the window forward with that panel, its only one, shown. */
	void showPanel(Component panel) {
		toFront();
		panel.setVisible(true);
	}

	/** Shows the window on the article of the key (CODIGO). */
	void openPanel(FieldMap keys) {
		runTask(() -> {
			setVisible(true);
			dataPanel.locate(keys);
		});
	}

	ArticleBreakdownForm dataPanel;
	ArticleBreakdownPanel linesPanel;
	protected TextField code = new TextField(15);
	protected TextField description = new TextField(45);
	protected TextField quantity = new DecimalField(6, false);
	protected TextField cost = new DecimalField(6, false);
	MutableValueHolder dateFrom = new MutableValueHolder();
	MutableValueHolder dateTo = new MutableValueHolder();
	ManagementParams parent;
	BreakdownTreeFrame costDialog;

	/**
	 * SQL errors are rethrown unchecked, so callers need not declare SQLException.
	 */
	@SneakyThrows
	final void fetchCost()
	{
		// The procedure is called in SELECT mode for the article code; only the first row is read,
		// as C.PCOSTE.
		try (PreparedStatement ps = getDbConnection().prepareStatement(
			"CALL ARTICDESGL_CALCULAR ('SELECT',?)"))
		{
			ps.setObject(1, code.getObject());
			ResultSet rs = ps.executeQuery();
			cost.setObject(rs.next() ? rs.getBigDecimal("C.PCOSTE") : null);
		}
	}

	void showCostDialog(String article, String desc) 
		throws ValidationException, EOFException, FileNotFoundException, 
			InterruptedIOException, UnsupportedEncodingException, SocketException 
	{
		// A single dialog is created once, reused and reloaded on each call.
		if (costDialog == null)
			costDialog = new BreakdownTreeFrame(this);
		costDialog.loadBreakdown(article, desc);
		if (!costDialog.isVisible())
			costDialog.setVisible(true);
	}
}
