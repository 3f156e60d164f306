/*
 * Checks two helpers. IndexComparator, used with Arrays.sort, orders indices by their values. Each
 * Preconditions check passes its value through, or throws IllegalArgumentException with the given
 * message.
 */
package com.ixvavel.FMDemod;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;

public class HelpersTest {

    @Test
    public void indexComparatorSortsIndicesByTheirValues() {
        ArrayList<Double> values = new ArrayList<Double>(Arrays.asList(3.0, -1.0, 2.0));
        IndexComparator comparator = new IndexComparator(values);
        Integer[] order = comparator.indices();
        Arrays.sort(order, comparator);
        // Values 3, -1 and 2 in ascending order sit at indices 1, 2 and 0.
        assertArrayEquals(new Integer[]{1, 2, 0}, order);
    }

    @Test
    public void preconditionsThrowWithTheGivenMessage() {
        assertEquals("x", Preconditions.checkNotNull("x", "unused"));
        Preconditions.checkArgument(true, "unused");
        Preconditions.checkNotTrue(false, "unused");
        // All three checks must throw IllegalArgumentException, checkNotNull included.
        for (Runnable check : new Runnable[]{
                () -> Preconditions.checkNotNull(null, "missing"),
                () -> Preconditions.checkArgument(false, "missing"),
                () -> Preconditions.checkNotTrue(true, "missing")}) {
            try {
                check.run();
                // The AssertionError from fail is not caught by the IllegalArgumentException
                // handler, so a check that does not throw fails the test.
                fail();
            } catch (IllegalArgumentException e) {
                assertEquals("missing", e.getMessage());
            }
        }
    }
}
