/*
 * Holds a cost confirmation dialog and a price confirmation dialog, both built once with the same
 * context and mnt value and with this runner as their owner. Each run method stores the database
 * connection on the runner and then passes its values to one dialog's loadArticle. disposeAll
 * releases both dialogs.
 */
package app.sales;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.sql.Connection;

/**
 * Abre los diálogos de confirmación de coste y de precio de un artículo.
 */
public class ArticleFormRunner {
private ArticleCostConfirmDialog directRunner;
private ArticlePriceConfirmDialog asyncRunner;

  public ArticleFormRunner(

      AppContext ctx,
      String mnt) {
    this.directRunner = new ArticleCostConfirmDialog(this,
      ctx, mnt
        );
    this.asyncRunner =
        new ArticlePriceConfirmDialog(this,
            ctx, mnt);
  }

/**
 * Stores the connection first, then forwards every other argument unchanged to the cost dialog.
 */
public void runSaveMain(
    Connection conn,
        String id,
   String name,
   BigDecimal costPrice,
   BigDecimal pvp,
   BigDecimal pvp2,
   int rateiva,
   boolean actcost,
   boolean actpvp,
   BigDecimal[] precios2,
   BigDecimal[] cdtos,
   BigDecimal gg,
   BigDecimal bb,
   BigDecimal ob,
   BigDecimal ubgratis,
   boolean createPlantillafrom
  ) throws InterruptedException, InvocationTargetException {
  this.connection = conn;
  directRunner.loadArticle(id, name,
    costPrice, pvp, pvp2, rateiva,
    actcost, actpvp, precios2, cdtos, gg,
    bb, ob, ubgratis, createPlantillafrom);
}

  /**
   * Follows the same pattern as runSaveMain, but sends the values to the price dialog.
   */
  public void runSaveSecondary(
       Connection conn,
      String mnt,
   String fpago,
   String agente,
    BigDecimal pvf,
    BigDecimal cdto,
    int ivaserF,
    boolean actcost,
    BigDecimal imp,
    BigDecimal recargoeq,
    BigDecimal igicser,
    BigDecimal ggcial,
    BigDecimal wg,
    boolean createPlantillafrom
  ) throws InterruptedException, InvocationTargetException {
    this.connection = conn;
    this.asyncRunner.loadArticle(mnt, fpago, agente,
      pvf, cdto, ivaserF, actcost, imp, recargoeq,
      igicser, ggcial, wg, createPlantillafrom);
  }

	/**
	 * Returns the cancelled flag; the field is package-visible, so other classes in the package
	 * can set it.
	 */
	public boolean isCancelled() {
	  return cancelled;
	}
  boolean cancelled;
  Connection connection;


  /**
   * Disposes both dialogs created in the constructor.
   */
  public void disposeAll() {
    directRunner.dispose();
    asyncRunner.dispose();
  }

}
