/*
 * Declares an empty public class that adds no fields or methods to Object.
 */
package app.sales;

public class FormRecord
{
}
