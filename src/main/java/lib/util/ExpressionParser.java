package lib.util;

import java.util.ArrayList;

/**
 * Parser de una expresión aritmética.
 *
 * <p>
 * Convierte las expresiones INORDEN a POSTORDEN.
 * </p>
 */
class ExpressionParser {


  private ExpressionLexer lexer;
  private String current;
  /**
   * Output in postfix order: "2*(3+4)" becomes 2 3 4 + *.
   */
  private ArrayList tokens = new ArrayList<>();


  ExpressionParser(String text) {

    this.lexer = new ExpressionLexer(text);
    // The parser always looks one token ahead; null means the end of the input.
    this.current = this.lexer.nextToken();
  }

  final String[] parse() {

    this.parseSum();
    // Leftover tokens, such as an extra ")", are an error rather than being ignored.
    if (this.current != null) {
      this.expect("fin de la expresión");
    }

    return (String[])this.tokens.toArray(new String[this.tokens.size()]);
  }

  private void parseSum() {

    // signo al inicio de la expresión o después de un paréntesis
    if (this.isAdditiveOp()) {

      // si el signo es negativo se agrega "-1" después del primer término
      String c = this.consume();
      this.parseProduct();
      // A leading minus is written as multiplication by -1 without emitting "*": "-3" becomes 3
      // -1.
      if ("-".equals(c)) {
        this.addToken("-1");
      }
      this.parseSumTail();
    } else {
      this.parseProduct();
      this.parseSumTail();
    }
  }

  private void parseProduct() {
    this.parseAtom();
    this.parseProductTail();
  }

  private void parseSumTail() {

      // cada suma o resta agrega su operador después del término que le sigue
      if (this.isAdditiveOp()) {
        String c = this.consume();
        this.parseProduct();
        // The operator is added after the right operand, and the tail recursion keeps it
        // left-associative: "1-2-3" becomes 1 2 - 3 -.
        this.addToken(c);
        this.parseSumTail();
      }

  }

  private void parseAtom() {
    // un átomo es una unidad básica: un valor o una expresión entre paréntesis

    // paréntesis de apertura
    if (this.isOpenParen()) {

      // reiniciando el algoritmo con la nueva expresión
      this.consume();
      this.parseSum();

      // debe cerrar el paréntesis antes de continuar
      if (!this.isCloseParen()) {
        // expect always throws, so the consume below only runs on ")".
        this.expect(")");
      }

      this.consume();
    }

    // valor o constante
    else {
      // Rejects end of input and operators where an operand is required, as in "2*".
      if (!this.isValue()) {
        this.expect("valor o constante");
      }
      String c = this.consume();
      this.addToken(c);
    }

  }

  private void parseProductTail() {
    // encolamos si y solo si leemos el operador, caso contrario
    // permitimos que el algoritmo continúe
    if (this.isMultiplicativeOp()) {
      String s = this.consume();
      // The operand is an atom, so multiplication binds tighter than + and -.
      this.parseAtom();
      this.addToken(s);
      this.parseProductTail();
    }

  }


  private String consume() {
    String c = this.current;
    this.current = this.lexer.nextToken();
    return c;
  }

  private boolean isAdditiveOp() {
    return "+".equals(this.current) || "-".equals(this.current);
  }

  private boolean isMultiplicativeOp() {
    return "*".equals(this.current) || "/".equals(this.current);
  }

  private boolean isOpenParen() {
    return "(".equals(this.current);
  }

  private boolean isCloseParen() {
    return ")".equals(this.current);
  }

  private boolean isValue() {
    return (
      this.current != null
      && !this.isAdditiveOp()
      && !this.isMultiplicativeOp()
      && !this.isOpenParen()
      && !this.isCloseParen()
    );
  }

  private void addToken(String token) {
    this.tokens.add(token);
  }

  private void expect(String str) {

    if (this.current == null) {
      // The reported position is the lexer's, which is already past the lookahead token.
      throw new RuntimeException("Error sintáctico en la posición " + this.lexer.position + ": se esperaba '" + str + "'");
    } else {
      throw new RuntimeException("Error sintáctico en la posición " + this.lexer.position + ": se esperaba '" + str + "' en lugar de '" + this.current + "'");
    }
  }

}
