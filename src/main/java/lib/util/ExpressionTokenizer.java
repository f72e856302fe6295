/*
 * Public entry that converts an infix expression into postfix tokens; invalid input throws
 * RuntimeException.
 */
package lib.util;

public class ExpressionTokenizer {
	
	public static String[] tokenize(String expression) {
		return new ExpressionParser(expression).parse();
	}

}
