package app.sales;

/*
 * Clase de relleno.
 */

class PlaceholderTwo5 {
}
