package app.sales;

/**
 * The table aliases that prefix the columns of the notice print procedure (INF_AVISOSPRN):
 * client C, format F, logo L, letterhead M, department D and operator T.
 */
public class ColumnPrefixes
{
	public static final String CLIENT = "C.";
	public static final String FORMAT = "F.";
	public static final String LOGO = "L.";
	public static final String LETTERHEAD = "M.";
	public static final String DEPARTMENT = "D.";
	public static final String OPERATOR = "T.";
}
