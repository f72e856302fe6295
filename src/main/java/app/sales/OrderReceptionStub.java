/*
 * Empty package-private class with no members.
 */
package app.sales;

class OrderReceptionStub
{

}
