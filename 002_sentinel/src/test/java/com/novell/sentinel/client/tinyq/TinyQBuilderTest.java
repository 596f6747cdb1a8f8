/*
 * Tests TinyQBuilder: the encoded and display forms of an expression, reuse after reset, and the
 * exceptions for parts out of order and for null or empty operands.
 */
package com.novell.sentinel.client.tinyq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.novell.sentinel.client.tinyq.TinyQBuilder.BuilderException;
import com.novell.sentinel.client.tinyq.TinyQBuilder.InvalidExpressionTypeException;
import com.novell.sentinel.client.tinyq.TinyQBuilder.InvalidOperandException;

import org.junit.Test;

public class TinyQBuilderTest {

    private interface Step {
        void run(TinyQBuilder builder) throws BuilderException;
    }

    @Test
    public void buildsQueryAndDisplayForms() throws BuilderException {
        // Each part encodes as a dot and a letter (s and f for the parentheses, e, g and k for
        // equal, greater and like, a, o and t for and, or and not), and dots inside operands are
        // doubled.
        TinyQBuilder builder = new TinyQBuilder().lparen().equal("name", "bob").and().not().greater("size", 3)
            .rparen().or().like("file.name", "*.txt.");
        assertEquals(".sname.ebob.a.tsize.g3.f.ofile..name.k*..txt..", builder.build());
        assertEquals(" ( name == bob AND  NOT size > 3 )  OR file..name LIKE *..txt..", builder.toString());

        builder.reset();
        assertEquals("a.b.ec...ab....e.ed", builder.equal("a.b", "c.").and().equal("b..e", "d").build());
    }

    @Test
    public void rejectsPartsOutOfOrder() {
        // Refused in turn: a comparison right after a comparison, a leading and, not right after
        // lparen, and rparen after a lone comparison.
        reject(InvalidExpressionTypeException.class, b -> b.equal("a", 1).equal("b", 2));
        reject(InvalidExpressionTypeException.class, b -> b.and());
        reject(InvalidExpressionTypeException.class, b -> b.lparen().not());
        reject(InvalidExpressionTypeException.class, b -> b.equal("a", 1).rparen());
    }

    @Test
    public void rejectsNullOrEmptyOperands() throws BuilderException {
        reject(InvalidOperandException.class, b -> b.equal(null, "x"));
        reject(InvalidOperandException.class, b -> b.less("", "x"));
        reject(InvalidOperandException.class, b -> b.notEqual("a", null));
        reject(InvalidOperandException.class, b -> b.greaterOrEqual("a", ""));
        // Zero is an accepted operand, and lessOrEqual encodes as .m.
        assertEquals("a.m0", new TinyQBuilder().lessOrEqual("a", 0).build());
    }

    /**
     * Each step runs on a new builder and must throw exactly the expected class; if it throws
     * nothing, the AssertionError from fail is not caught here.
     */
    private static void reject(Class<? extends BuilderException> expected, Step step) {
        try {
            step.run(new TinyQBuilder());
            fail("Expected " + expected.getSimpleName());
        } catch (BuilderException e) {
            assertEquals(expected, e.getClass());
        }
    }
}
