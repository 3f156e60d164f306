/*
 * Static argument checks that throw IllegalArgumentException with the given message when a value
 * is null, a condition is false, or a condition is true.
 */
package com.ixvavel.FMDemod;

public class Preconditions {
    public static Object checkNotNull( Object x, String msg ) {
        if ( x == null ) {
            throw new IllegalArgumentException( msg );
        }
        return x;
    }

    public static void checkArgument( boolean b, String msg ) {
        if ( !b ) {
            throw new IllegalArgumentException( msg );
        }
    }
    public static void checkNotTrue(boolean b, String msg ) {
        if ( b ) {
            throw new IllegalArgumentException( msg );
        }
    }
}
