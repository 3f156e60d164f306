package com.ixvavel.FMDemod;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Sorts index arrays by the Double values they point at, leaving the values list untouched.
 */
public class IndexComparator
        implements Comparator {
    private final ArrayList values;

    public IndexComparator( ArrayList v ) {
        values = v;
    }

    /**
     * fill array with indices from 0 to n-1.
     *
     * @return index array to sort
     */
    public Integer[] indices() {
        Integer[] result = new Integer[values.size()];
        for ( int i = 0; i < values.size(); i++ ) {
            result[ i ] = i;
        }
        return result;
    }

    /**
     * Compare two objects in our array
     *
     * @param lhs Index of 1st element to compare
     * @param rhs Index of 2nd element to compare
     * @return Value as required by Comparator interface
     * @see java.util.Comparator#compare
     */
    public int compareValues( Integer lhs, Integer rhs ) {
        // Every element must be a Double, else ClassCastException; the list is held by reference,
        // so changes to it affect later comparisons.
        return ( ( Double ) values.get( lhs ) ).compareTo( ( Double ) values.get( rhs ) );
    }

    @Override
    public int compare(Object lhs,Object rhs){
        return compareValues( ( Integer ) lhs, ( Integer ) rhs );
    }
}
