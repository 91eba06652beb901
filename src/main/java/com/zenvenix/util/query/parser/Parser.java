/*
 * Builds a QPT node tree from a query expression or index path by recursive descent, scanning one
 * token at a time from the string. parse() stores the QPT and primes the first token, then
 * descends through expression(), conditional(), binary() by precedence level, unary(), cast() and
 * postfix() to primary(). Each level consumes its tokens and returns the node it built. The
 * scanner fields always describe the current token, and they are the only state the methods share.
 * cast() and arrayType() backtrack by resetting end to a saved token start and scanning again.
 */
package com.zenvenix.util.query.parser;

import com.zenvenix.FatalInternalException;
import com.zenvenix.util.query.QPT;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
   A <TT>Parser</TT> reads a query expression or an index path and builds
   its tree of <TT>QPT</TT> nodes. The language is a subset of Java
   expressions plus the pattern match operator <TT>~~</TT>. From the lowest
   precedence to the highest, all binary operators left-associative:
   <PRE>
   ||   &amp;&amp;   |   ^   &amp;   == != ~~   &lt; &gt; &lt;= &gt;= instanceof
   &lt;&lt; &gt;&gt; &gt;&gt;&gt;   + -   * / %   unary - + ! ~ and casts
   </PRE>
   Primaries are literals, <TT>this</TT>, <TT>super.</TT><I>member</I>,
   parenthesized expressions and dotted names with an optional argument
   list, each followed by any number of <TT>.</TT><I>member</I> selections.
   A dotted name is collected whole and resolved by <TT>QPT.Name</TT>, which
   finds free variables, fields of the element, classes and static members.
   <P>
   The node constructors check types as the tree is built. Every error goes
   through the QPT, so a query gets a <TT>QueryParseException</TT> and an
   index path an <TT>IndexException</TT>. A position is the 1-based column
   of a token in the expression, and the end of the expression is at its
   length + 1. A string literal takes the column after its opening quote, so
   that an offset into a pattern lands on the offending character.
 */
public class Parser {
     // Token kinds. Operators, separators and reserved words are OPERATORs
     // and KEYWORDs, matched by their image.
  private static final int EOF = 0;
  private static final int IDENTIFIER = 1;
  private static final int LITERAL = 2;
  private static final int OPERATOR = 3;
  private static final int KEYWORD = 4;
     // Longest first, so that the first match is the longest.
  private static final String[] OPERATORS = {
    ">>>=", "<<=", ">>=", ">>>", "~~", "&&", "||", "==", "!=", "<=", ">=", "<<", ">>", "++", "--",
    "+=", "-=", "*=", "/=", "%=", "&=", "|=", "^=",
    "(", ")", "[", "]", "{", "}", ",", ".", ";", "?", ":", "=", "<", ">", "!", "~", "+", "-",
    "*", "/", "%", "&", "|", "^"};
  /**
   * Assignment operators are scanned as single tokens so that expression() can reject them by name
   * instead of failing on a stray '='.
   */
  private static final List ASSIGNMENTS = Arrays.asList(new String[] {
    "=", "+=", "-=", "*=", "/=", "%=", "&=", "|=", "^=", "<<=", ">>=", ">>>="});
     // The binary operators by precedence, lowest first. && and || are
     // handled apart because they build one node for a whole chain.
  private static final String[][] BINARY_LEVELS = {
    {"|"}, {"^"}, {"&"}, {"==", "!=", "~~"}, {"<", ">", "<=", ">=", "instanceof"},
    {"<<", ">>", ">>>"}, {"+", "-"}, {"*", "/", "%"}};
     // All Java reserved words except the literals true, false and null.
  private static final List KEYWORDS = Arrays.asList(new String[] {
    "abstract", "assert", "boolean", "break", "byte", "case", "catch", "char", "class", "const",
    "continue", "default", "do", "double", "else", "enum", "extends", "final", "finally",
    "float", "for", "goto", "if", "implements", "import", "instanceof", "int", "interface",
    "long", "native", "new", "package", "private", "protected", "public", "return", "short",
    "static", "strictfp", "super", "switch", "synchronized", "this", "throw", "throws",
    "transient", "try", "void", "volatile", "while"});
  /**
   * Parallel to PRIMITIVE_TYPES: primitiveType() finds a name's index here and reads the class at
   * the same index there, so both lists must keep one order.
   */
  private static final List PRIMITIVE_NAMES = Arrays.asList(new String[] {
    "boolean", "byte", "char", "short", "int", "long", "float", "double"});
  private static final Class[] PRIMITIVE_TYPES = {
    boolean.class, byte.class, char.class, short.class, int.class, long.class, float.class,
    double.class};

  private final String expression;
  /**
   * Set by each call to parse and used for every node and error.
   */
  private QPT qpt;
     // The current token: its kind, its text, and for a literal its value.
  private int kind;
  private String image;
  /**
   * Null both for non-literal tokens and for the null literal; kind tells them apart.
   */
  private Object value;
     // True for 2147483648 and 9223372036854775808L, which are legal only
     // after a unary minus. value then holds the MIN_VALUE they negate to.
  private boolean minValueOnly;
     // Offsets of the current token's first character and of the
     // character after it.
  private int start;
  /**
   * next() starts scanning at end, so moving end is all that reset() needs to rescan.
   */
  private int end;

  public Parser(String expression) {
    this.expression = expression;
  }
  /**
   * Parses the whole expression for qpt and returns the root of the tree. The tree is neither
   * folded nor normalised; the QPT does both.
   */
  public QPT.Expr parse(QPT qpt) {
    this.qpt = qpt;
    // Starting from offset 0 lets one Parser parse its expression again.
    end = 0;
    next();
    QPT.Expr result = expression();
    // Leftovers such as the "b" in "a b" are reported at their own column.
    if (kind != EOF) {
      throw unexpected();
    }
    return result;
  }

  //--- Expressions ---------------------------------------------------

  private QPT.Expr expression() {
    QPT.Expr result = conditional("||");
    // Assignment and ?: can only turn up here, after a complete || chain, and are reported at the
    // operator's column.
    if (kind == OPERATOR && ASSIGNMENTS.contains(image)) {
      qpt.operatorNotSupported(tokenPos(), "assignment", image);
    }
    if (is("?")) {
      qpt.operatorNotSupported(tokenPos(), "conditional", "?:");
    }
    return result;
  }
     // A chain of || (or of &&) becomes one node with all its operands,
     // placed at the first operator.
  private QPT.Expr conditional(String operator) {
    // The || level takes && chains as operands, and the && level takes binary(0) expressions. For
    // example, "a || b && c || d" gives one OR node over [a, AND(b, c), d], placed at the first
    // ||.
    boolean or = operator.equals("||");
    QPT.Expr first = or ? conditional("&&") : binary(0);
    if (!is(operator)) {
      return first;
    }
    int pos = tokenPos();
    Vector operands = new Vector();
    operands.addElement(first);
    while (is(operator)) {
      next();
      operands.addElement(or ? conditional("&&") : binary(0));
    }
    return qpt.new ConditionalAndOr(pos, or ? QPT.OR : QPT.AND, operands);
  }
     // Parses the operators of BINARY_LEVELS[level] and above.
  private QPT.Expr binary(int level) {
    // Past the last level, the operands are unary expressions.
    if (level == BINARY_LEVELS.length) {
      return unary();
    }
    // Taking the left operand first and looping makes each level left-associative. For example, "a
    // - b - c" builds SUB(SUB(a, b), c).
    QPT.Expr result = binary(level + 1);
    while (kind == OPERATOR || kind == KEYWORD) {
      String operator = image;
      // An operator of another level ends this loop; a caller at a lower level then picks it up.
      if (!Arrays.asList(BINARY_LEVELS[level]).contains(operator)) {
        break;
      }
      int pos = tokenPos();
      next();
      if (operator.equals("instanceof")) {
        // The right side of instanceof is a type, not an expression, so it is read by type().
        result = qpt.new InstanceOf(pos, result, type());
      }
      else {
        result = binaryNode(pos, operator, result, binary(level + 1));
      }
    }
    return result;
  }
  private QPT.Expr binaryNode(int pos, String operator, QPT.Expr left, QPT.Expr right) {
    switch (operator) {
      case "|" :  return qpt.new Bitwise(pos, QPT.OR, left, right);
      case "^" :  return qpt.new Bitwise(pos, QPT.XOR, left, right);
      case "&" :  return qpt.new Bitwise(pos, QPT.AND, left, right);
      case "==" : return qpt.new Equality(pos, QPT.EQ, left, right);
      case "!=" : return qpt.new Equality(pos, QPT.NE, left, right);
      case "~~" : return qpt.new PatternMatch(pos, left, right);
      case "<" :  return qpt.new Relational(pos, QPT.LT, left, right);
      case ">" :  return qpt.new Relational(pos, QPT.GT, left, right);
      case "<=" : return qpt.new Relational(pos, QPT.LE, left, right);
      case ">=" : return qpt.new Relational(pos, QPT.GE, left, right);
      case "<<" : return qpt.new Shift(pos, QPT.LEFT_SHIFT, left, right);
      case ">>" : return qpt.new Shift(pos, QPT.RIGHT_SHIFT, left, right);
      case ">>>" : return qpt.new Shift(pos, QPT.RIGHT_UNSIGNED_SHIFT, left, right);
      case "+" :  return qpt.new Arithmetic(pos, QPT.ADD, left, right);
      case "-" :  return qpt.new Arithmetic(pos, QPT.SUB, left, right);
      case "*" :  return qpt.new Arithmetic(pos, QPT.MUL, left, right);
      case "/" :  return qpt.new Arithmetic(pos, QPT.DIV, left, right);
      // Only '%' reaches the default, because instanceof is built in binary() and every other
      // operator has its own case.
      default :   return qpt.new Arithmetic(pos, QPT.REM, left, right);
    }
  }
  private QPT.Expr unary() {
    // Taken before the operator is consumed, so every unary node sits at its operator's column.
    int pos = tokenPos();
    if (is("-")) {
      next();
      // A literal too big for its type without the minus is folded here into a Literal holding
      // MIN_VALUE. For example, "-2147483648" yields Integer.MIN_VALUE, placed at the minus.
      if (kind == LITERAL && minValueOnly) {
        QPT.Expr result = qpt.new Literal(pos, value);
        next();
        return result;
      }
      // The operand is itself unary, so "- -x" nests. Written "--x", it scans as one decrement
      // token and is rejected below.
      return qpt.new Unary(pos, QPT.UNARY_MINUS, unary());
    }
    if (is("+")) {
      // Unary plus builds no node of its own, only the promotion of a byte, short or char.
      next();
      QPT.Expr operand = unary();
      Class type = operand.getResultType();
      // qpt.error throws (see fail), so a non-numeric operand ends the parse here.
      if (!qpt.isNumericType(type)) {
        qpt.error(new int[] {pos, operand.pos}, "Illegal operand for operator");
      }
      // Gives +c the int result Java's unary promotion would. For example, a char operand becomes
      // Cast(int, c).
      if (type == byte.class || type == short.class || type == char.class) {
        return qpt.new Cast(pos, int.class, operand);
      }
      return operand;
    }
    if (is("++") || is("--")) {
      qpt.operatorNotSupported(pos, is("++") ? "increment" : "decrement", image);
    }
    if (is("!")) {
      next();
      return qpt.new Unary(pos, QPT.LOGICAL_COMPLEMENT, unary());
    }
    if (is("~")) {
      next();
      return qpt.new Unary(pos, QPT.BITWISE_COMPLEMENT, unary());
    }
    // The scanner makes "~~" one token, so "~~x" is split back into two complements here. The
    // inner one is placed at pos + 1, the column of the second tilde.
    if (is("~~")) {
      // In prefix position ~~ is two bitwise complements.
      next();
      QPT.Expr inner = qpt.new Unary(pos + 1, QPT.BITWISE_COMPLEMENT, unary());
      return qpt.new Unary(pos, QPT.BITWISE_COMPLEMENT, inner);
    }
    if (is("(")) {
      // A null return means the '(' opens a parenthesized expression, which postfix() then reads
      // through primary().
      QPT.Expr cast = cast();
      if (cast != null) {
        return cast;
      }
    }
    return postfix();
  }
     // At a '(', returns the cast it starts, or null with the current token
     // unchanged when it opens a parenthesized expression. A parenthesized
     // name is a cast only if an operand follows that cannot continue an
     // expression, so "(a) - b" is a subtraction.
  private QPT.Expr cast() {
    // mark is the offset of the '(' itself, so reset(mark) brings it back as the current token.
    int pos = tokenPos(), mark = start;
    next();
    Class type = primitiveType();
    // A primitive type in parentheses is always a cast, because it cannot be an expression. So
    // "(int) -1" casts where "(a) -1" subtracts.
    if (type != null) {
      next();
      // Rejects "(int[])" as an unsupported array type before the ')' is checked.
      arrayType();
      if (is(")")) {
        next();
        return qpt.new Cast(pos, type, unary());
      }
    }
    else if (kind == IDENTIFIER) {
      QPT.Name name = qpt.new Name(tokenPos(), image);
      next();
      while (is(".")) {
        next();
        if (kind != IDENTIFIER) {
          // A dot followed by a non-identifier stops the name; since no ')' can be current then,
          // the '(' is rescanned below.
          break;
        }
        name.select(image);
        next();
      }
      arrayType();
      if (is(")")) {
        next();
        // Only a token that can start an operand but cannot continue an expression makes a cast.
        // For example, "(String) s" and "(T) (x)" are casts, while "(a) + b" and "(a) instanceof
        // B" are not, since 'instanceof' is excluded from the KEYWORD test.
        if (kind == IDENTIFIER || kind == LITERAL || kind == KEYWORD && !is("instanceof") ||
            is("(") || is("!") || is("~")) {
          return qpt.new Cast(pos, name.resolveToType(), unary());
        }
      }
    }
    // The Name built above is dropped unresolved; the tokens are parsed again as an expression.
    reset(mark);
    return null;
  }
  private QPT.Expr postfix() {
    QPT.Expr result = primary();
    while (true) {
      // The position of the '.' or '[', used when that construct is rejected.
      int pos = tokenPos();
      if (is(".")) {
        next();
        int memberPos = tokenPos();
        String member = identifier();
        // Only an Lvalue can be selected from. For example, the member after a literal or a method
        // result gets an error at the member's column.
        if (!(result instanceof QPT.Lvalue)) {
          qpt.error(memberPos, "Illegal member access: " + result.getResultType() + "." + member);
        }
        // A method of super would need invokespecial from the generated class, which the
        // verifier refuses. A field of super is read like any other field.
        if (result instanceof QPT.SuperRef && is("(")) {
          notSupported("methods invoked on super", pos);
        }
        // A Name based on the current result collects the rest of the dotted chain and resolves it
        // as a field or a method.
        result = members(qpt.new Name((QPT.Lvalue)result, member));
      }
      else if (is("[")) {
        notSupported("array access", pos);
      }
      else {
        break;
      }
    }
    if (is("++") || is("--")) {
      qpt.operatorNotSupported(tokenPos(), is("++") ? "increment" : "decrement", image);
    }
    return result;
  }
  private QPT.Expr primary() {
    int pos = tokenPos();
    if (kind == LITERAL) {
      // A minValueOnly literal reaching here had no minus directly before it. For example, both
      // "2147483648" and "-(2147483648)" end up here and are out of range.
      if (minValueOnly) {
        qpt.error(pos, "Integer literal out of range");
      }
      QPT.Expr result = qpt.new Literal(image.startsWith("\"") ? pos + 1 : pos, value);
      next();
      return result;
    }
    if (kind == IDENTIFIER) {
      // members() gathers the remaining dotted identifiers so that QPT.Name can resolve the whole
      // name at once.
      return members(qpt.new Name(pos, identifier()));
    }
    if (is("(")) {
      next();
      QPT.Expr result = expression();
      expect(")");
      return result;
    }
    if (is("this")) {
      next();
      return qpt.new ThisRef(pos);
    }
    if (is("super")) {
      next();
      // super is accepted only as the start of a member selection, which the postfix loop then
      // reads.
      if (!is(".")) {
        throw unexpected();
      }
      return qpt.new SuperRef(pos);
    }
    if (is("new")) {
      notSupported("object creation", pos);
    }
    // After a primitive keyword, only "int.class" gets its own message. reset then brings the
    // keyword back, so the syntax error names it rather than the token after it.
    if (primitiveType() != null) {
      int mark = start;
      next();
      if (is(".")) {
        next();
        if (is("class")) {
          notSupported("class literals", pos);
        }
      }
      reset(mark);
    }
    throw unexpected();
  }
     // Reads the rest of a dotted name and resolves it: as a method if an
     // argument list follows its last identifier, otherwise as a field.
  private QPT.Expr members(QPT.Name name) {
    while (is(".")) {
      int pos = tokenPos();
      next();
      // "a.this" and "a.class" are rejected before identifier() would report them as plain syntax
      // errors.
      if (is("this")) {
        notSupported("qualified this", pos);
      }
      if (is("class")) {
        notSupported("class literals", pos);
      }
      name.select(identifier());
    }
    if (is("(")) {
      // The arguments are parsed before resolution, so the method can be chosen by their types.
      return name.resolveToMethod(arguments());
    }
    return name.resolveToField();
  }
  private Vector arguments() {
    Vector args = new Vector();
    expect("(");
    // An empty list "f()" gives an empty Vector; each argument is a full expression, so "f(a, b ||
    // c)" has two arguments.
    if (!is(")")) {
      args.addElement(expression());
      while (is(",")) {
        next();
        args.addElement(expression());
      }
    }
    expect(")");
    return args;
  }
     // The type operand of instanceof.
  private Class type() {
    Class result = primitiveType();
    if (result != null) {
      next();
    }
    else {
      // A class name may be qualified, as in "x instanceof java.lang.String", and is resolved only
      // once it is complete.
      QPT.Name name = qpt.new Name(tokenPos(), identifier());
      while (is(".")) {
        next();
        name.select(identifier());
      }
      result = name.resolveToType();
    }
    // Rejects "x instanceof String[]" in the same way as a cast to an array type.
    arrayType();
    return result;
  }
     // Rejects the brackets of an array type.
  private void arrayType() {
    if (is("[")) {
      int pos = tokenPos(), mark = start;
      next();
      // '[' followed by ']' is an array type. A lone '[' is reset to be reported by the caller,
      // for example as array access in postfix().
      if (is("]")) {
        notSupported("array types", pos);
      }
      reset(mark);
    }
  }

  //--- Tokens --------------------------------------------------------

  private boolean is(String operator) {
    // Only OPERATOR and KEYWORD tokens can match, so an identifier or a literal never equals a
    // punctuation or keyword image.
    return (kind == OPERATOR || kind == KEYWORD) && image.equals(operator);
  }
  private void expect(String operator) {
    if (!is(operator)) {
      // Reported at the token found in place of the expected one.
      throw fail(tokenPos(), "Syntax error: '" + operator + "' expected");
    }
    next();
  }
  private String identifier() {
    if (kind != IDENTIFIER) {
      throw unexpected();
    }
    String result = image;
    next();
    return result;
  }
     // Returns the primitive type the current token names, or null.
  private Class primitiveType() {
    // Only a KEYWORD token can name a primitive type; the token is not consumed.
    int i = kind == KEYWORD ? PRIMITIVE_NAMES.indexOf(image) : -1;
    return i == -1 ? null : PRIMITIVE_TYPES[i];
  }
  private int tokenPos() {
    // start is 0-based, so this gives the 1-based column; at the end of input start equals the
    // length.
    return start + 1;
  }
     // Goes back to the token that starts at offset mark.
  private void reset(int mark) {
    // Rescanning from the token's own start recomputes kind, image, value and all other scanner
    // fields, because the scanner keeps no other state.
    end = mark;
    next();
  }
  private RuntimeException unexpected() {
    return fail(tokenPos(), kind == EOF ? "Syntax error: unexpected end of expression" :
                                          "Syntax error: unexpected '" + image + "'");
  }
     // qpt.error always throws. The exception returned here only lets
     // callers write "throw fail(...)".
  private RuntimeException fail(int pos, String message) {
    qpt.error(pos, message);
    // Never reached while qpt.error throws, but it satisfies the compiler in "throw fail(...)".
    return new FatalInternalException("QPT.error returned: " + message);
  }
  private void notSupported(String construct, int pos) {
    // The construct's name is followed on the next line by the expression with pos highlighted.
    qpt.notSupported(construct + '\n' + qpt.highlightedQueryExpression(pos));
  }
     // Scans the token after the current one.
  private void next() {
    int length = expression.length();
    // Skips spaces, tabs, line feeds, carriage returns and form feeds; any other character starts
    // a token.
    while (end < length && " \t\n\r\f".indexOf(expression.charAt(end)) != -1) {
      end++;
    }
    start = end;
    // Cleared for each token, so a literal's value or MIN_VALUE flag never carries over to the
    // next token.
    value = null;
    minValueOnly = false;
    if (end == length) {
      kind = EOF;
      // An empty image at the end lets messages and comparisons use image without a null check.
      image = "";
      return;
    }
    char c = expression.charAt(end);
    // Uses Java's identifier rules, so names like "$x" or ones with non-ASCII letters are
    // accepted.
    if (Character.isJavaIdentifierStart(c)) {
      do {
        end++;
      } while (end < length && Character.isJavaIdentifierPart(expression.charAt(end)));
      image = expression.substring(start, end);
      // These three words become literals before the keyword check; null gets a null value, and
      // the other two get Booleans.
      if (image.equals("true") || image.equals("false") || image.equals("null")) {
        kind = LITERAL;
        value = image.equals("null") ? null : Boolean.valueOf(image);
      }
      else {
        kind = KEYWORDS.contains(image) ? KEYWORD : IDENTIFIER;
      }
      return;
    }
    // A '.' starts a number only when a digit follows, so ".5" is a number while the dot in "a.b"
    // is an operator.
    if (isDigit(c, 10) || c == '.' && end + 1 < length && isDigit(expression.charAt(end + 1), 10)) {
      kind = LITERAL;
      number();
    }
    else if (c == '"' || c == '\'') {
      kind = LITERAL;
      quoted(c);
    }
    else {
      // The loop stops at the first match because end then differs from start. For example,
      // "a>>>b" scans ">>>" rather than ">>" and ">".
      for (int i = 0; i < OPERATORS.length && end == start; i++) {
        if (expression.startsWith(OPERATORS[i], start)) {
          kind = OPERATOR;
          end += OPERATORS[i].length();
        }
      }
      if (end == start) {
        // Reached for a character that starts no token, such as '#' or '@'.
        throw fail(tokenPos(), "Illegal character '" + c + "'");
      }
    }
    // For literals the image keeps quotes and suffixes; primary() relies on a leading '"' to shift
    // a string's position.
    image = expression.substring(start, end);
  }
  private static boolean isDigit(char c, int radix) {
    // The c < 128 test keeps out non-ASCII digits that Character.digit accepts, such as
    // Arabic-Indic digits.
    return c < 128 && Character.digit(c, radix) != -1;
  }
  private boolean at(String chars) {
    // Returns false at the end of input, so lookahead never indexes past the string.
    return end < expression.length() && chars.indexOf(expression.charAt(end)) != -1;
  }
  private void skipDigits(int radix) {
    while (end < expression.length() && isDigit(expression.charAt(end), radix)) {
      end++;
    }
  }
     // Scans a number: an int or long literal (decimal, hex, or octal with
     // a leading 0), or a float or double literal.
  private void number() {
    // The digits follow the "0x" prefix. For example, "0x1F" passes "1F" with radix 16, while a
    // bare "0x" passes no digits and is malformed.
    if (expression.startsWith("0x", start) || expression.startsWith("0X", start)) {
      end += 2;
      skipDigits(16);
      integer(start + 2, 16);
      return;
    }
    skipDigits(10);
    boolean floating = false;
    // A fraction may be empty, so "1." reads as the double 1.0.
    if (at(".")) {
      floating = true;
      end++;
      skipDigits(10);
    }
    if (at("eE")) {
      floating = true;
      end++;
      if (at("+-")) {
        end++;
      }
      int digits = end;
      skipDigits(10);
      // An exponent needs at least one digit. For example, "1e" and "1e+" are malformed.
      if (end == digits) {
        throw fail(tokenPos(), "Malformed floating-point literal");
      }
    }
    // A suffix alone makes the literal floating, so "1f" is a Float and "2d" a Double.
    if (at("fFdD")) {
      floating = true;
      end++;
    }
    if (floating) {
      floatingPoint(expression.substring(start, end));
    }
    else {
      // A leading 0 means octal. For example, "017" is 15, "0" is 0, and "08" is malformed because
      // 8 is not an octal digit.
      integer(start, expression.charAt(start) == '0' ? 8 : 10);
    }
  }
     // Converts the digits from offset first to end, followed by an optional
     // l or L. Hex and octal literals may fill all 32 or 64 bits.
  private void integer(int first, int radix) {
    String digits = expression.substring(first, end);
    // The l or L suffix is consumed after the digits, so it is never part of digits.
    boolean isLong = at("lL");
    if (isLong) {
      end++;
    }
    if (digits.length() == 0 || radix == 8 && !digits.matches("[0-7]+")) {
      throw fail(tokenPos(), "Malformed integer literal");
    }
    long bits;
    try {
      // Unsigned parsing accepts all 64 bits, so 0xFFFFFFFFFFFFFFFFL gives -1L. More than 64 bits
      // throws and is reported as out of range.
      bits = Long.parseUnsignedLong(digits, radix);
    } catch (NumberFormatException ex) {
      throw fail(tokenPos(), "Integer literal out of range");
    }
    boolean inRange;
    if (isLong) {
      // A decimal long must fit a signed long, except 9223372036854775808L. That value parses to
      // exactly Long.MIN_VALUE's bits and is flagged for use after a minus only.
      inRange = radix != 10 || bits >= 0 || bits == Long.MIN_VALUE;
      minValueOnly = radix == 10 && bits == Long.MIN_VALUE;
      value = Long.valueOf(bits);
    }
    else {
      // A hex or octal int may use all 32 bits, so 0xFFFFFFFF is -1. A decimal int may reach
      // 2147483648; compareUnsigned keeps huge values, which look negative as signed longs, out of
      // range.
      inRange = radix != 10 ? bits >>> 32 == 0 : Long.compareUnsigned(bits, 1L << 31) <= 0;
      minValueOnly = radix == 10 && bits == 1L << 31;
      // The cast turns 2147483648 into Integer.MIN_VALUE, the value unary() uses after the minus.
      value = Integer.valueOf((int)bits);
    }
    if (!inRange) {
      throw fail(tokenPos(), "Integer literal out of range");
    }
  }
     // A suffix f or F makes a Float, d, D or none a Double.
  private void floatingPoint(String text) {
    boolean isFloat = text.endsWith("f") || text.endsWith("F");
    // A float is parsed as a float and widened, so "1e39f" overflows to infinity and is rejected.
    // Underflow to zero passes without error. Both parse methods accept the f, F, d or D suffix.
    double d = isFloat ? Float.parseFloat(text) : Double.parseDouble(text);
    if (Double.isInfinite(d)) {
      throw fail(tokenPos(), "Floating-point literal out of range");
    }
    value = isFloat ? (Object)Float.valueOf((float)d) : (Object)Double.valueOf(d);
  }
     // Scans a string or char literal and converts its escapes.
  private void quoted(char quote) {
    StringBuffer text = new StringBuffer();
    // Skips the opening quote; any error below is reported at the quote's column.
    end++;
    while (true) {
      // A raw line break or the end of input before the closing quote ends the literal with an
      // error.
      if (end == expression.length() || at("\r\n")) {
        throw fail(tokenPos(), quote == '"' ? "Unterminated string literal" :
                                              "Unterminated character literal");
      }
      char c = expression.charAt(end++);
      if (c == quote) {
        break;
      }
      // Escapes are converted as they are read, so the character-count check below counts
      // converted characters.
      text.append(c == '\\' ? escape() : c);
    }
    if (quote == '"') {
      value = text.toString();
    }
    else if (text.length() == 1) {
      value = Character.valueOf(text.charAt(0));
    }
    else {
      throw fail(tokenPos(), "A character literal must hold exactly one character");
    }
  }
     // Converts the escape sequence after a backslash.
  private char escape() {
    int pos = end;    // the column of the backslash
    // The two strings are parallel, so the escape letter's index picks the character. For example,
    // 'n' at index 2 gives a line feed.
    int i = end < expression.length() ? "btnfr\"'\\".indexOf(expression.charAt(end)) : -1;
    if (i != -1) {
      end++;
      return "\b\t\n\f\r\"'\\".charAt(i);
    }
    if (at("01234567")) {
      // Up to three octal digits, the first of three no more than 3, so at most \377.
      int maxEnd = end + (at("0123") ? 3 : 2), result = 0;
      while (end < maxEnd && at("01234567")) {
        result = result * 8 + expression.charAt(end++) - '0';
      }
      return (char)result;
    }
    if (at("u")) {
      while (at("u")) {
        end++;
      }
      int first = end;
      skipDigits(16);
      if (end - first >= 4) {
        end = first + 4;
        return (char)Integer.parseInt(expression.substring(first, end), 16);
      }
    }
    // Reached for an unknown escape letter, a backslash at the end of input, or fewer than four
    // hex digits after u.
    throw fail(pos, "Invalid escape sequence");
  }
}
