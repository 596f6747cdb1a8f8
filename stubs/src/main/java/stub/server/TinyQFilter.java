/*
 * STAND-IN: part of the stand-in for the REST server that the client library talks to. It
 * evaluates the TinyQ filters that TinyQBuilder.build() writes.
 */
package stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.novell.sentinel.client.tinyq.Operator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Parses a TinyQ filter into a test on an object's fields. Operators are written as '.' and their
 * character; an operand's ".." stands for a plain '.'. NOT binds closest, then AND and OR by
 * Operator.getPrecedence, and groups override both.
 */
final class TinyQFilter {

    private final List<Object> tokens = new ArrayList<Object>();

    private int position;

    private TinyQFilter(String text) {
        StringBuilder operand = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            char next = (i + 1 < text.length()) ? text.charAt(i + 1) : '\0';
            if (c == Operator.OPERATOR_PREFIX && next == Operator.OPERATOR_PREFIX) {
                operand.append(c);
                i++;
            } else if (c == Operator.OPERATOR_PREFIX && Operator.mapToOperator(next) != Operator.NOT_AN_OPERATOR) {
                if (operand.length() > 0)
                    tokens.add(operand.toString());
                operand.setLength(0);
                tokens.add(Operator.mapToOperator(next));
                i++;
            } else {
                operand.append(c);
            }
        }
        if (operand.length() > 0)
            tokens.add(operand.toString());
    }

    /**
     * @throws IllegalArgumentException when the text is not a whole TinyQ expression
     */
    static Predicate<JsonObject> parse(String text) {
        TinyQFilter filter = new TinyQFilter(text);
        Predicate<JsonObject> test = filter.expression(Integer.MIN_VALUE);
        if (filter.position != filter.tokens.size())
            throw new IllegalArgumentException("Unexpected " + filter.tokens.get(filter.position) + " in filter.");
        return test;
    }

    private Object next() {
        if (position >= tokens.size())
            throw new IllegalArgumentException("The filter ends too early.");
        return tokens.get(position++);
    }

    private Predicate<JsonObject> expression(int minimumPrecedence) {
        Predicate<JsonObject> left = unary();
        while (position < tokens.size()
                && (tokens.get(position) == Operator.AND || tokens.get(position) == Operator.OR)
                && ((Operator) tokens.get(position)).getPrecedence() >= minimumPrecedence) {
            Operator operator = (Operator) next();
            Predicate<JsonObject> right = expression(operator.getPrecedence() + 1);
            left = (operator == Operator.AND) ? left.and(right) : left.or(right);
        }
        return left;
    }

    private Predicate<JsonObject> unary() {
        Object token = next();
        if (token == Operator.NOT)
            return unary().negate();
        if (token == Operator.GROUP_LEFT) {
            Predicate<JsonObject> group = expression(Integer.MIN_VALUE);
            if (next() != Operator.GROUP_RIGHT)
                throw new IllegalArgumentException("A group is not closed.");
            return group;
        }
        Object operator = next();
        Object operand = next();
        if (! (token instanceof String) || ! (operand instanceof String) || ! isComparison(operator))
            throw new IllegalArgumentException("Expected a comparison at " + token + ".");
        return comparison((String) token, (Operator) operator, (String) operand);
    }

    private static boolean isComparison(Object operator) {
        return operator instanceof Operator && ((Operator) operator).isBinary()
                && operator != Operator.AND && operator != Operator.OR
                && operator != Operator.GROUP_LEFT && operator != Operator.GROUP_RIGHT;
    }

    private static Predicate<JsonObject> comparison(final String field, final Operator operator, final String operand) {
        final Pattern like = Pattern.compile(Arrays.stream(operand.split("\\*", -1)).map(Pattern::quote).collect(Collectors.joining(".*")));
        return object -> {
            JsonElement element = object.get(field);
            if (element == null || element.isJsonNull())
                return operator == Operator.NOT_EQUAL;
            String value = element.isJsonPrimitive() ? element.getAsString() : element.toString();
            if (operator == Operator.LIKE)
                return like.matcher(value).matches();
            int order;
            try {
                order = new BigDecimal(value).compareTo(new BigDecimal(operand));
            } catch (NumberFormatException e) {
                order = value.compareTo(operand);
            }
            switch (operator) {
                case EQUAL: return order == 0;
                case NOT_EQUAL: return order != 0;
                case LESS_THAN: return order < 0;
                case LESS_THAN_OR_EQUAL: return order <= 0;
                case GREATER_THAN: return order > 0;
                default: return order >= 0;
            }
        };
    }
}
