/*
 * Fits a least-squares line y = slope·x + intercept to paired float samples and keeps fit
 * statistics, of which only toString exposes R². A first pass takes the means, a second the
 * centered sums of squares and cross products, and a third the residual and regression sums from
 * the fitted line.
 */
package com.gardatix.chocolate.nm.libs.tindercard;

final class LinearRegression {

    final double slope;
    final double intercept;
    /**
     * Fixed at 2, so only x[0], x[1], y[0] and y[1] are read. Arrays shorter than two throw
     * ArrayIndexOutOfBoundsException, and any extra entries are ignored.
     */
    private final int N = 2;               // number of data points
    private final double rSquared;         // coefficient of determination
    private final double residualVariance; // error variance
    private final double slopeVariance;
    private final double interceptVariance;

    public LinearRegression(float[] x, float[] y) {
        double sumx = 0.0;
        double sumy = 0.0;

        for (int i = 0; i < N; i++) {
            sumx += x[i];
        }
        for (int i = 0; i < N; i++) {
            sumy += y[i];
        }
        // calculate means
        double xbar = sumx / N;
        double ybar = sumy / N;

        // second pass: compute summary statistics
        double xxbar = 0.0, yybar = 0.0, xybar = 0.0;
        for (int i = 0; i < N; i++) {
            xxbar += (x[i] - xbar) * (x[i] - xbar);
            yybar += (y[i] - ybar) * (y[i] - ybar);
            xybar += (x[i] - xbar) * (y[i] - ybar);
        }
        // Example: x = {0, 2} and y = {1, 5} give means 1 and 3, xxbar 2 and xybar 4. That makes
        // the slope 2 and the intercept 3 − 2·1 = 1. Equal x values make xxbar zero, which gives
        // an infinite or NaN slope.
        slope = xybar / xxbar;
        intercept = ybar - slope * xbar;

        // more statistical analysis
        double rss = 0.0;      // residual sum of squares
        double ssr = 0.0;      // regression sum of squares
        for (int i = 0; i < N; i++) {
            double fit = slope * x[i] + intercept;
            rss += (fit - y[i]) * (fit - y[i]);
            ssr += (fit - ybar) * (fit - ybar);
        }

        rSquared = ssr / yybar;
        residualVariance = rss / (N - 2);
        slopeVariance = residualVariance / xxbar;
        interceptVariance = residualVariance / N + xbar * xbar * slopeVariance;
    }

    @Override
    public final String toString() {
        String s = "";
        s += String.format("%.2f N + %.2f", slope, intercept);
        // print the R^2
        s += "  (R^2 = " + String.format("%.3f", rSquared) + ")";
        return s;
    }
}
