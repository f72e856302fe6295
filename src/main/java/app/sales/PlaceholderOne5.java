package app.sales;

/*
 * Clase de relleno.
 */

class PlaceholderOne5 {
}
