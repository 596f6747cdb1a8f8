package com.novell.sentinel.client.tinyq;

import java.util.HashMap;
import java.util.Map;

public enum Operator {
    NOT         ( 't', 1,    "NOT",false),
    LESS_THAN   ( 'l', 2,    "<"),
    LESS_THAN_OR_EQUAL('m',2,"<="),
    GREATER_THAN('g', 2,     ">"),
    GREATER_THAN_OR_EQUAL('h',2,">="),
    EQUAL       ( 'e', 3,    "=="),
    NOT_EQUAL ('n',3,"!="),
    LIKE        ( 'k', 3,    "LIKE"),
    OR          ( 'o', 4,    "OR"),
    AND         ( 'a', 5,    "AND"),
    GROUP_LEFT  ( 's', 6,    "("),
    GROUP_RIGHT ( 'f', 6,    ")"),
    /**
     * Fallback for unmapped characters; stored precedence -Integer.MAX_VALUE is the lowest, and
     * negating MAX_VALUE cannot overflow.
     */
    NOT_AN_OPERATOR ('\0',Integer.MAX_VALUE, "");


    public static final char OPERATOR_PREFIX = '.';

    /**
     * Maps a character to an Operator.
     */
    private static Map<Character, Operator> map = new HashMap<Character, Operator>();

    static {
        for (Operator op : values()) {
            // lexChar values must be distinct, or a later constant overwrites an earlier one here.
            map.put(op.lexChar, op);
        }
        // Only real operators stay keyed; mapToOperator still returns NOT_AN_OPERATOR for '\0'
        // through its fallback.
        map.remove(NOT_AN_OPERATOR.lexChar);
    }

    /**
     * The character used to flag an operator in a query string
     */
    private final char lexChar;

    /**
     * Negated precedence level of this operator.
     */
    private final int precedence;

    /**
     * The string representation of this operator intended for end-user display
     */
    private final String humanString;

    /**
     * True if this operator is binary (as opposed to unary), false otherwise.
     */
    private final boolean binary;

    /**
     * Constructs a binary operator.
     */
    private Operator(char _lexChar,  int _precedence, String _humanString) {
        this.lexChar = _lexChar;
        // Stored negated: NOT (1) becomes -1 and AND (5) becomes -5, so comparing getPrecedence()
        // ranks NOT highest and AND below OR.
        this.precedence = -_precedence;
        this.humanString = _humanString;
        this.binary = true;
    }

    /**
     * Constructs an operator with the given binary-ness.
     */
    private Operator(char _lexChar,  int _precedence, String _humanString, boolean _isBinary) {
        this.lexChar = _lexChar;
        this.precedence = -_precedence;
        this.humanString = _humanString;
        this.binary = _isBinary;
    }

    public int getPrecedence() { return precedence; }

    public boolean isBinary()  { return binary;     }

    /**
     * Padded for display, so AND prints as " AND ".
     */
    public String toString()   { return ' ' + humanString + ' '; }

    public String toQueryString() {
        // Prefix then lexChar, so AND becomes ".a".
        return new String(new char[] { OPERATOR_PREFIX, lexChar }); 
    }

    public static Operator mapToOperator(char c) {
        Operator operator = map.get(c);
        if (operator != null) return operator;
        return NOT_AN_OPERATOR;
    }
}
