package com.ixvavel.FMDemod;

import org.apache.commons.math3.analysis.polynomials.PolynomialSplineFunction;

/**
 * The fitted cubic spline: its knots and the cubic of each interval.
 */
public class SplineCoefficients {
    /**
     * Package-private, so only this package reads the spline.
     */
    final PolynomialSplineFunction spline;

    SplineCoefficients(PolynomialSplineFunction spline) {
        this.spline = spline;
    }
}
