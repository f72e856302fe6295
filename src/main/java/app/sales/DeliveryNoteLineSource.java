package app.sales;

import data.jdbc.ConnectionBase;

/**
 * The creation of a company (GEST_CREAR_EMPRESA), whose first year the default seeder creates.
 */
public class DeliveryNoteLineSource extends RowSourceProvider {

    @Override
    protected ConnectionBase createRowSource() {
        return new DefaultDataSeeder();
    }
}
