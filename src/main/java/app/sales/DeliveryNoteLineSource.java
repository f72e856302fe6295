package app.sales;

import data.jdbc.RowSource;

/**
 * Supplies rows for delivery-note lines from the default seeder.
 */
public class DeliveryNoteLineSource extends RowSourceProvider {

    @Override
    protected RowSource createRowSource() {
        return new DefaultDataSeeder();
    }
}
