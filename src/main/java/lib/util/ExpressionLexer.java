package lib.util;

/**
 * Separa las constantes, operadores y valores de una expresión matemática (INORDEN).
 *
 */
class ExpressionLexer {
	
	/**
	 * Expresión a parsear
	 */
	private String text;
	
	/**
	 * Posición actual de lectura en el texto.
	 */
	int position;
	
	
	/**
	 * Start of the current token; reset past skipped spaces so they are not included.
	 */
	private int tokenStart;
	
	/**
	 * State machine (máquina de estados) en la que la lógica deseada debe
	 * establecerse utilizando la clase Runnable.
	 *
	 * <p>
	 * cada vez que un caracter es consumido/leído, el siguiente estado es definido
	 * y ejecutado con el método {@code run()}, esto con el fin de crear una máquina
	 * de estados en la que cada tipo de token tendrá su propio método/función lo
	 * que permite dividir mejor la lógica.
	 * </p>
	 */
	private Runnable state;


	// MÉTODOS
	
	ExpressionLexer(String text) {
		this.text = text;
	}
	
	/**
	 * Lee el siguiente token.
	 * 
	 * @return Valor del siguiente token, o {@code null} si no quedan tokens.
	 */
	final String nextToken() {

		// resetea el estado
		this.state = this::scanToken;
		// A call made at the end of the text returns null because the start equals the position.
		this.tokenStart = this.position;

		int l = this.text.length();

		// lee el siguiente token
		while (this.state != null && this.position < l) {
			// Each state consumes at most one character or sets state to null; the length check
			// keeps the last token from reading past the end.
			this.state.run();
		}
		
		// retorna el token leído
		return this.tokenStart == this.position ? null : this.text.substring(tokenStart, this.position);

	}

	
	/**
	 * Lee el siguiente token.
	 * <p>
	 * Ignora los espacios, identifica el tipo del siguiente caracter
	 * y selecciona el filtro adecuado para procesar los siguientes
	 * caracteres.
	 * </p>
	 */
	private void scanToken() {

		// Safe to read here because nextToken only runs a state while position is below the
		// length.
		char c = this.peekChar();

		// ignorar pausas o espacios
		if (Character.isSpaceChar(c)) {
			this.skipSpace();
		}
		// si es un operador
		else if (this.isOperator(c)) {
			// Operators are always one character long, so "--" yields two separate tokens.
			this.advance(this::finishOperator);
		}
		// si es una letra
		else if (Character.isLetter(c)) {
			this.advance(this::scanWord);
		}
		// si es un número
		else if (Character.isDigit(c)) {
			// A number may end in letters: "2x" yields "2" and then "x".
			this.advance(this::scanNumber);
		}
		// caracter no permitido
		else {
			this.reportInvalid(c);
		}
	}
	
	/**
	 * Lee un token de tipo operador {@code + - * / ( )}
	 * 
	 * <p>
	 * en realidad este token solo está conformado por un caracter
	 * y dado que este método solo es llamado luego de la validación
	 * de que el primer caracter del siguiente token es un operador
	 * entonces pausamos la lectura y retornamos lo leído.
	 * </p>
	 */
	private void finishOperator() {
		this.stop();
	}

	/**
	 * Lee el resto del token de tipo palabra.
	 * <p>
	 * Continuamos leyendo el resto del token hasta encontrar
	 * un caracter que no sea una letra o un número y en ese caso
	 * pausamos la lectura del token y retornamos lo leído.
	 * </p>
	 */
	private void scanWord() {
		// Words may contain digits after the first letter, so "x1" is one token.
		if (Character.isLetterOrDigit(this.peekChar())) {
			this.advance(this::scanWord);
		} 
		// si llegamos aquí es porque leímos un espacio en blanco/pausa o un símbolo distinto a letra o número
		// por lo tanto detenemos la lectura del token y retornamos lo leído
		else {
			this.stop();
		}
	}

	/**
	 * Lee el resto del token de tipo número.
	 * <p>
	 * Continuamos leyendo el resto del token hasta encontrar
	 * un caracter que no sea un número, coma o punto. No se valida
	 * cuántos puntos o comas contiene el token.
	 * </p>
	 */
	private void scanNumber() {
		char c = this.text.charAt(this.position);
		// Any mix is accepted, so "1,2.3" is a single number token.
		if (Character.isDigit(c) || c == ',' || c == '.') {
			this.advance(this::scanNumber);
		} 
		// cualquier otro carácter indica el fin del token, detenemos la lectura y devolvemos lo hallado
		else {
			this.stop();
		}
	}

	private char peekChar() {
		return this.text.charAt(this.position);
	}

	private boolean isOperator(char c) {
		return c == '+' || c == '-' || c == '*' || c == '/' || c == '(' || c == ')';
	}

	/**
	 * A run of spaces is skipped one character per loop iteration, each time moving the start
	 * forward.
	 */
	private void skipSpace() {
		// definimos lo que será nuestro siguiente token (la siguiente acción)
		this.advance(this::scanToken);
		// reiniciamos el registro de la posición de inicio del token
		this.tokenStart = this.position;
	}
	
	/**
	 * Aumentamos el contador de la posición en el texto y
	 * definimos lo que será el siguiente token a leer.
	 * 
	 * @param next Método que contiene la lógica que debe ser aplicada para leer
	 *             tokens del mismo tipo que el actual.
	 */
	private void advance(Runnable next) {
		this.position++;
		this.state = next;
	}

	/**
	 * Paramos la lectura en la posición actual, lo que marca el fin del token.
	 */
	private void stop() {
		this.state = null;
	}
	
	private void reportInvalid(char c) {
		// Reports the zero-based index of the offending character.
		throw new RuntimeException("Carácter no permitido en " + this.position + ": " + c);
	}

}
