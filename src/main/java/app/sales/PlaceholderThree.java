package app.sales;

/*
 * Clase de relleno.
 */

class PlaceholderThree {
}
