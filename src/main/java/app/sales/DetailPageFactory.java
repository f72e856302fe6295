/*
 * Creates client sheet pages: it keeps the list page it was built from and passes itself, the page
 * size, connection and parameters to each ClientSheetPage it creates.
 */
package app.sales;

import java.awt.Rectangle;
import java.sql.Connection;

class DetailPageFactory extends BaseDocument2 {
    final FichaPosibleCliente listPage;


    DetailPageFactory(FichaPosibleCliente listPage, FieldMap parameters) {
        super(listPage, parameters);
        this.listPage = listPage;
    }



    @Override
    public PageSource createPage(Rectangle size,
                                 Connection connection, FieldMap parameters) {
        return new ClientSheetPage(this, size, connection, parameters);
    }



} //fin de la clase DetailPageFactory
