/*
 * Registers sixteen names, each paired with its implementing form or procedure class, through the
 * inherited register method.
 */
package app.sales;

public class WebTableRegistry extends ProcedureBase
{
   /**
    * Each call binds one name to one class; the web entries share the WEB_ prefix, while the form
    * and settings entries use other names.
    */
   public static void registerClasses()
   {
      register("FRM_WCATEGORIAS", WebCategoryForm2.class);
      register("PARWEB", WebSettings.class);
      register("SELECT_PARWEB", WebStartupLoader.class);
      register("WEB_ARTICULO", ArticleExistenceChecker.class);
      register("WEB_CARRITO", CartQuery.class);
      register("WEB_CATEGORIA", CategoryFilter.class);
      register("WEB_DOCUMENTO", ArticleFileQuery.class);
      register("WEB_FICHAR", ClockRecorder.class);
      register("WEB_FINALIZAR_COMPRA", WebOrderService.class);
      register("WEB_PEDIDO", OrderRows.class);
      register("WEB_PRECIO", ArticlePrice.class);
      register("WEB_SELECT", QueryProvider.class);
      register("WEB_STOCK", StockCheck.class);
      register("WEB_TARJETA_FIN", PaymentSignature.class);
      register("WEB_TARJETA_INI", RedsysPaymentHandler.class);
      register("WEB_USER", WebAccess.class);
   }
}
