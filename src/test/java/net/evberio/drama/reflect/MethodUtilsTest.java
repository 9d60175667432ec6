/*
 * Tests MethodUtils' static matching of argument values against constructor and method parameter
 * types, in order. A boxed value matches its own primitive type, and a subtype matches its
 * supertype. A primitive is never widened. Parameter and argument counts must be equal, and a null
 * parameter array gives no match.
 */
package net.evberio.drama.reflect;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Constructor and method matching, boxing-aware and without widening.
 */
public class MethodUtilsTest {
    public static class Target {
        public Target(int number, CharSequence text) {
        }

        public void take(long number) {
        }
    }

    @Test
    public void constructorMatchesBoxedAndSubtypeArgumentsInOrder() {
        // Integer 1 matches int and String matches CharSequence; swapping the arguments breaks
        // both matches.
        assertNotNull(MethodUtils.findMatchingConstructor(Target.class, 1, "one"));
        assertNull(MethodUtils.findMatchingConstructor(Target.class, "one", 1));
    }

    @Test
    public void methodMatchesByNameAndArgumentsWithoutWidening() {
        assertNotNull(MethodUtils.findMatchingMethod(Target.class, "take", 1L));
        // Integer 1 does not match a long parameter, because no widening is done.
        assertNull(MethodUtils.findMatchingMethod(Target.class, "take", 1));
        assertNull(MethodUtils.findMatchingMethod(Target.class, "give", 1L));
    }

    @Test
    public void parametersMatchNeedsEqualCounts() {
        assertTrue(MethodUtils.parametersMatch(new Class<?>[0], new Object[0]));
        assertFalse(MethodUtils.parametersMatch(new Class<?>[]{int.class}, new Object[0]));
        // A null parameter array gives false rather than an exception.
        assertFalse(MethodUtils.parametersMatch(null, new Object[0]));
    }
}
