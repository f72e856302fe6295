/*
 * Package-private class that declares no members.
 */
package app.sales;

class TbaiUtil {
}
