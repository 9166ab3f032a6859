package org.peltara.math11;

/**
 * Math used by the formula evaluator beyond java.lang.Math.
 */
class FormulaMath {

    /**
     * x!: the exact product for a whole x, else Gamma(x + 1), e.g. fac(0.5) = 0.886226925...
     */
    static double fac(double x) {
        if (x == Math.floor(x)) {
            double product = 1;
            for (double i = 2; i <= x && product < Double.POSITIVE_INFINITY; i++) {
                product *= i;
            }
            return product;
        }
        // Gamma(z) = Gamma(z + n) / (z (z + 1) ... (z + n - 1)), with z + n at least 10 so that
        // Stirling's series for ln Gamma is accurate.
        double z = x + 1;
        double divisor = 1;
        while (z < 10) {
            divisor *= z;
            z++;
        }
        double lnGamma = (z - 0.5) * Math.log(z) - z + 0.5 * Math.log(2 * Math.PI)
            + 1 / (12 * z) - 1 / (360 * z * z * z) + 1 / (1260 * Math.pow(z, 5))
            - 1 / (1680 * Math.pow(z, 7));
        return Math.exp(lnGamma) / divisor;
    }
}
