/*
 * Lists three row kinds: CAJA, VENDEDOR and LINEAS.
 */
package app.sales;

enum RowKind {

  CAJA, VENDEDOR, LINEAS

}
