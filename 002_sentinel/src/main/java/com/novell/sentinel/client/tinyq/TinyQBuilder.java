/*
 * Builds a TinyQ query string one part at a time through chained calls, and rejects any part that
 * cannot follow the one before it. Each fluent method creates an ExpressionPart. addPart then asks
 * that part to check the last part added, or null when the list is empty, before appending it, so
 * a part that fails its check is never stored. Parts keep two forms: toString joins the display
 * forms, such as "a == b", and build joins the query forms, such as "a.eb", where each operator is
 * written as the prefix '.' plus its char. The group parts share a counter of how many ( are still
 * unmatched.
 */
package com.novell.sentinel.client.tinyq;

import java.util.ArrayList;
import java.util.List;

/**
 * A small utility for building TinyQ expressions. Each part is checked against
 * the part before it as it is added:
 *
 * <p>1. A right group delimiter needs a matching left group delimiter
 * <p>2. Must start with NOT, ( or <expr>
 * <p>3. Binary boolean operators (OR, AND) need a part on their left
 * <p>4. Unary operators (NOT) only appear first or after another boolean operator
 * <p>5. Expressions consist of an operand, a comparative binary operator, and another operand
 */
public class TinyQBuilder {
    /**
     * Parts in the order they were added; the last entry is the left neighbour that the next part
     * is checked against.
     */
    private List<ExpressionPart> expression;
    /**
     * Number of ( minus number of ) created so far. LGroup and RGroup change it in their
     * constructors, and RGroup's check rolls back its own decrement when the count goes below
     * zero.
     */
    private int leftGroupCount = 0;
    public TinyQBuilder() {
        expression = new ArrayList<ExpressionPart>();
    }

    /**
     * Clears both the parts and the group count; clearing only the list would leave a stale count
     * that skews the next ) check.
     */
    public void reset() {
        expression.clear();
        leftGroupCount = 0;
    }

    @Override
    public String toString() {
        // Operands keep their escaping here, so an operand "file.name" is shown as "file..name"
        // between the spaced operator symbols.
        StringBuilder sb = new StringBuilder();
        for (ExpressionPart part : expression) {
            sb.append(part);
        }
        return sb.toString();
    }

    /**
     * Builds the expression, with operator sequences inside operands escaped
     * in a grammar-compatible fashion.
     *
     * @return query in grammar-compliant format
     */
    public String build() {
        // Example: not().equal("x", 5) gives ".t" for NOT, then "x" + ".e" + "5", so the result is
        // ".tx.e5".
        StringBuilder sb = new StringBuilder();
        for (ExpressionPart part : expression) {
            sb.append(part.toQueryString());
        }
        return sb.toString();
    }

    /**
     * Checks before adding, so if checkLeft throws the list is left unchanged.
     */
    private void addPart(ExpressionPart newPart) throws InvalidExpressionTypeException {
        newPart.checkLeft(expression.isEmpty() ? null : expression.get(expression.size() - 1));
        expression.add(newPart);
    }

    /**
     * The LGroup constructor raises the group count, and LGroup accepts any left neighbour, so
     * this call never throws.
     */
    public TinyQBuilder lparen() throws InvalidExpressionTypeException {
        ExpressionPart newPart = new LGroup();
        addPart(newPart);
        return this;
    }

    /**
     * The RGroup constructor lowers the count before the check runs. With no unmatched (, the
     * count drops to -1, and the check restores it to 0 and throws.
     */
    public TinyQBuilder rparen() throws InvalidExpressionTypeException {
        ExpressionPart newPart = new RGroup();
        addPart(newPart);
        return this;
    }

    /**
     * Operands are checked and escaped in the constructor, so an empty operand throws
     * InvalidOperandException before the ordering check runs.
     */
    public TinyQBuilder like(String lhs, Object rhs)
            throws InvalidOperandException, InvalidExpressionTypeException {
        ExpressionPart newPart = new BinaryComparisonExpression(lhs, Operator.LIKE, rhs);
        addPart(newPart);
        return this;
    }

    /**
     * The right side is turned into text with toString, so equal("n", 5) adds "n.e5" to the query.
     */
    public TinyQBuilder equal(String lhs, Object rhs)
            throws InvalidOperandException, InvalidExpressionTypeException {
        ExpressionPart newPart = new BinaryComparisonExpression(lhs, Operator.EQUAL, rhs);
        addPart(newPart);
        return this;
    }

    public TinyQBuilder notEqual(String lhs, Object rhs)
            throws InvalidOperandException, InvalidExpressionTypeException {
        ExpressionPart newPart = new BinaryComparisonExpression(lhs, Operator.NOT_EQUAL, rhs);
        addPart(newPart);
        return this;
    }

    public TinyQBuilder less(String lhs, Object rhs)
            throws InvalidOperandException, InvalidExpressionTypeException {
        ExpressionPart newPart = new BinaryComparisonExpression(lhs, Operator.LESS_THAN, rhs);
        addPart(newPart);
        return this;
    }

    public TinyQBuilder lessOrEqual(String lhs, Object rhs)
            throws InvalidOperandException, InvalidExpressionTypeException {
        ExpressionPart newPart = new BinaryComparisonExpression(lhs, Operator.LESS_THAN_OR_EQUAL, rhs);
        addPart(newPart);
        return this;
    }

    public TinyQBuilder greater(String lhs, Object rhs)
            throws InvalidOperandException, InvalidExpressionTypeException {
        ExpressionPart newPart = new BinaryComparisonExpression(lhs, Operator.GREATER_THAN, rhs);
        addPart(newPart);
        return this;
    }

    public TinyQBuilder greaterOrEqual(String lhs, Object rhs)
            throws InvalidOperandException, InvalidExpressionTypeException {
        ExpressionPart newPart = new BinaryComparisonExpression(lhs, Operator.GREATER_THAN_OR_EQUAL, rhs);
        addPart(newPart);
        return this;
    }

    /**
     * Needs a comparison or ) on its left: equal(...).and() is accepted, while and() as the first
     * call throws.
     */
    public TinyQBuilder and() throws InvalidExpressionTypeException {
        ExpressionPart newPart = new BinaryBooleanOperator(Operator.AND);
        addPart(newPart);
        return this;
    }

    public TinyQBuilder or() throws InvalidExpressionTypeException {
        ExpressionPart newPart = new BinaryBooleanOperator(Operator.OR);
        addPart(newPart);
        return this;
    }

    /**
     * Accepted only first or right after AND, OR or NOT. After ( or after a comparison it throws,
     * because LGroup is not a BooleanOperator.
     */
    public TinyQBuilder not() throws InvalidExpressionTypeException {
        ExpressionPart newPart = new UnaryBooleanOperator(Operator.NOT);
        addPart(newPart);
        return this;
    }

    /**
     * Doubles the prefix wherever an operator lexChar, another prefix or the operand's end follows
     * it: "file.name" becomes "file..name" because 'n' is NOT_EQUAL's char, while "a.b" is unchanged.
     */
    private static String escapeOperand(String operand) {
        // The extra 2 is only an initial capacity; the builder grows if more prefixes are doubled.
        StringBuilder sb = new StringBuilder(operand.length() + 2);
        for (int i = 0; i < operand.length(); i++) {
            char c = operand.charAt(i);
            // Past the last char the lookahead is the prefix of the operator that may follow, so a
            // trailing prefix is doubled too.
            char lookahead = (i < operand.length() - 1) ? operand.charAt(i + 1) : Operator.OPERATOR_PREFIX;
            // Example: in "x." the last char is the prefix and the lookahead is the prefix too, so
            // the result is "x..". In "a..b" only the first '.' is followed by a prefix, so the
            // result is "a...b".
            if (c == Operator.OPERATOR_PREFIX && (lookahead == Operator.OPERATOR_PREFIX ||
                    Operator.mapToOperator(lookahead) != Operator.NOT_AN_OPERATOR)) {
                sb.append(Operator.OPERATOR_PREFIX);
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Rejects null or empty before escaping; escapeOperand calls length() on its argument and
     * would fail on null.
     */
    private static String normalizeLHS(String lhs) throws InvalidOperandException {
        if (lhs == null || lhs.length() == 0)
            throw new InvalidOperandException("Left-side operand must not be null or empty.");
        return escapeOperand(lhs);
    }

    /**
     * Any object is allowed and is converted with toString, so numbers become text. A value whose
     * toString is empty is rejected the same way as null.
     */
    private String normalizeRHS(Object rhs) throws InvalidOperandException {
        if (rhs == null || rhs.toString().length() == 0)
            throw new InvalidOperandException("Right-side operand must not be null or empty.");
        return escapeOperand(rhs.toString());
    }

    /**
     * Contract for every part: a display form, a query form, and a check of the part on its left
     * that throws to stop the add.
     */
    private interface ExpressionPart {
        String toString();
        String toQueryString();
        void checkLeft(ExpressionPart left) throws InvalidExpressionTypeException;
    }

    /**
     * Stores both operands already escaped, so the display form and the query form both use the
     * escaped text.
     */
    private class BinaryComparisonExpression
            implements ExpressionPart {
        private final Operator operator;
        private final String lhs;
        private final String rhs;

        /**
         * lhs operator rhs
         *
         * @param _lhs  left-hand side
         * @param _operator comparator
         * @param _rhs right-hand side
         */
        BinaryComparisonExpression(String _lhs, Operator _operator, Object _rhs)
                throws InvalidOperandException {
            this.lhs = normalizeLHS(_lhs);
            this.operator = _operator;
            this.rhs = normalizeRHS(_rhs);
        }

        @Override
        public String toString() {
            return lhs + operator + rhs;
        }

        @Override
        public void checkLeft(ExpressionPart left) throws InvalidExpressionTypeException {
            // Accepts first position, after AND, OR or NOT, or after (. A comparison right after
            // another comparison or after ) throws.
            if (left != null && !(left instanceof BooleanOperator) && !(left instanceof LGroup)) {
                throw new InvalidExpressionTypeException(
                        "A comparison expression may only appear after a boolean operator, " +
                                "or as the left-most sub-expression.");
            }
        }

        @Override
        public String toQueryString() {
            return lhs + operator.toQueryString() + rhs;
        }
    }

    /**
     * Holds the display and query forms shared by AND, OR and NOT. Each subclass supplies its own
     * left check, and the other parts can recognise any boolean operator with one instanceof test.
     */
    private abstract class BooleanOperator
            implements ExpressionPart {
        protected final Operator operator;

        BooleanOperator(Operator _operator) {
            this.operator = _operator;
        }

        @Override
        public String toString() {
            return operator.toString();
        }

        @Override
        public String toQueryString() {
            return operator.toQueryString();
        }
    }

    private class UnaryBooleanOperator
            extends BooleanOperator {

        UnaryBooleanOperator(Operator _operator) {
            super(_operator);
        }

        @Override
        public void checkLeft(ExpressionPart left) throws InvalidExpressionTypeException {
            if (left != null && !(left instanceof BooleanOperator)) {
                throw new InvalidExpressionTypeException(
                        "Unary boolean operator can only appear after another boolean operator or as the left-most operator.");
            }
        }
    }

    /**
     * Used for AND and OR.
     */
    private class BinaryBooleanOperator
            extends BooleanOperator {
        BinaryBooleanOperator(Operator _operator) {
            super(_operator);
        }

        @Override
        public void checkLeft(ExpressionPart left)  throws InvalidExpressionTypeException {
            // Rejects AND/OR as the first part, and directly after a boolean operator or (.
            if (left == null || left instanceof BooleanOperator || left instanceof LGroup) {
                throw new InvalidExpressionTypeException("Missing left-hand operand for binary boolean operator");
            }
        }
    }

    private class LGroup
            implements ExpressionPart {
        /**
         * Counts in the constructor rather than on add. This stays consistent because LGroup's
         * check never throws, so every LGroup that is constructed is also added.
         */
        LGroup() { leftGroupCount++; }

        @Override
        public String toString() {
            return Operator.GROUP_LEFT.toString();
        }

        @Override
        public void checkLeft(ExpressionPart left) throws InvalidExpressionTypeException {}

        @Override
        public String toQueryString() {
            return Operator.GROUP_LEFT.toQueryString();
        }
    }

    private class RGroup
            implements ExpressionPart {
        /**
         * Decrements first so the check can see whether this ) outnumbers the ( added so far.
         * After lparen().rparen() the count is 0; a second rparen() takes it to -1 and throws.
         */
        RGroup() { leftGroupCount--; }

        @Override
        public String toString() {
            return Operator.GROUP_RIGHT.toString();
        }

        @Override
        public void checkLeft(ExpressionPart left) throws InvalidExpressionTypeException {
            // A negative count means more ) than ( so far. This part is not added, so its count is
            // undone.
            if (leftGroupCount < 0) {
                leftGroupCount++;
                throw new InvalidExpressionTypeException(
                        "Missing a matching left group delimiter for this right group delimiter.");
            }
        }

        @Override
        public String toQueryString() {
            return Operator.GROUP_RIGHT.toQueryString();
        }
    }

    /**
     * Common base that lets callers handle both operand errors and ordering errors with one catch.
     * The constructors are package-private, so only code in this package creates these exceptions.
     */
    public static class BuilderException
            extends Exception {

        BuilderException(String msg) {
            super(msg);
        }
    }

    /**
     * Thrown for a null or empty operand, before any ordering check.
     */
    public static class InvalidOperandException
            extends BuilderException {

        InvalidOperandException(String msg) {
            super(msg);
        }
    }

    /**
     * Thrown when a part cannot follow the part before it, or when a ) has no matching (.
     */
    public static class InvalidExpressionTypeException
            extends BuilderException {

        InvalidExpressionTypeException(String msg) {
            super(msg);
        }
    }
}
