package app.sales;

import lombok.SneakyThrows;

/**
 * Window for the direct debits of payments.
 */
public class DirectDebitWindow extends BaseWindow {

  /* Variables */

  /** The session of this window. */
  Session context;
  
  /** The detail panel of this window. */
  DetailPanel2 formPanel;
  
  /** The filter panel of this window. */
  FilterPanel filterPanel;

  /* Constructor */

  /**
   * Creates a new {@code DirectDebitWindow} object.
   * 
   * @param appcontext
   *          the {@link AppContext} object of the application.
   * @param context
   *          the session of this window.
   */
  @SneakyThrows
  public DirectDebitWindow(AppContext appcontext, Session context) {
    // The session is stored as context; the detail panel is refreshed only after both panels
    // exist, so the first load can see the filter panel.
    super(appcontext);
    setResizable(true);
    this.context = context;
    formPanel = new DetailPanel2(this);
    filterPanel = new FilterPanel(this);
    formPanel.refresh();
  }

  /* Methods */

  /**
   * Creates the {@link FormDescriptor} that lists the direct debits of payments.
   * 
   * @param appcontext
   *          the {@link AppContext} object of the application.
   * @param context
   *          the session used for the bank code length.
   * 
   * @return the {@link FormDescriptor} of the direct debits.
   *         
   */
  public static FormDescriptor createTable(AppContext appcontext, Session context) {
	// The listing reads DOMPAGOS keyed by CODIGO; each ordered column carries the sort order it
	// applies.
	FormDescriptor headerFormDescriptor = new FormDescriptor(appcontext, "Domiciliaciones de pagos", "DOMPAGOS", "CODIGO");    
	headerFormDescriptor.addOrderedColumn("CODIGO", "Nº", 6, "CODIGO");
	headerFormDescriptor.addDateColumn("FECHA", "Fecha");
	// The bank column width follows the session's bank code length, and ties in sort order are
	// broken by CODIGO.
	headerFormDescriptor.addOrderedColumn("BANCO", "", context.getBankCodeLength(), "BANCO,CODIGO");
    // The bank name comes through two joins, first to BANCOS as B on the bank code, then to
    // CONTACTOS as X on B's type and code.
    headerFormDescriptor.addJoin("BANCO", "CODIGO", "BANCOS B");
	headerFormDescriptor.addJoin("B.TIPO,BANCO", "TIPO,CODIGO", "CONTACTOS X");
	headerFormDescriptor.addTextColumn("X.NOMBREF", "Bancos", 30);
	headerFormDescriptor.addDecimalColumn("TOTAL", "Total", 9, 2);
    // B.TIPO is hidden but must stay in the descriptor, because the list filter below names it.
    headerFormDescriptor.addHiddenColumn("B.TIPO");
    // The filter fills B.TIPO, BANCO and X.NOMBREF together from the TIPO, CODIGO and NOMBREF of a
    // picked bank, with no extra arguments.
    headerFormDescriptor.addFilter("B.TIPO,BANCO,X.NOMBREF", "TIPO,CODIGO,NOMBREF", appcontext.getString("BancosRiesgos"), new Object[0]);
	return headerFormDescriptor;
  }
}
