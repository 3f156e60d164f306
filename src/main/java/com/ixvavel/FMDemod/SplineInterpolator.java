package com.ixvavel.FMDemod;

public class SplineInterpolator {
    /**
     * Natural cubic spline through the knots; knotX must be strictly increasing.
     */
    public SplineCoefficients fit(double[] knotX, double[] knotY) {
        // Commons Math throws for fewer than three knots, unequal lengths or knotX that is not
        // strictly increasing.
        return new SplineCoefficients(
                new org.apache.commons.math3.analysis.interpolation.SplineInterpolator().interpolate(knotX, knotY));
    }

    /**
     * Value of the spline at x, which must lie between the first and the last knot.
     */
    public double evaluate(SplineCoefficients coefficients, double x) {
        // Commons Math throws OutOfRangeException outside the knots.
        return coefficients.spline.value(x);
    }
}
