/*
 * Implements the MathLib operations on Java doubles, mostly by delegating to java.lang.Math.
 * Powers and roots of negative bases are checked before Math.pow, so that non-real results raise
 * ArithmeticException instead of producing NaN. Trigonometric and hyperbolic results with a
 * magnitude below 1e-15 are snapped to zero; for example, sin(pi), about 1.2e-16, becomes 0.
 */
package soltevan.calculator.math;

import java.math.BigDecimal;

import soltevan.calculator.util.Config;

public class DoubleMathLib implements MathLib<Double> {
    
    @Override
    public Double zero() {
        return 0d;
    }
    
    @Override
    public Double one() {
        return 1d;
    }
    
    @Override
    public Double ten() {
        return 10d;
    }
    
    @Override
    public Double createNumber(double x) {
        return x;
    }
    
    @Override
    public Double createNumber(String numStr) {
        return Double.parseDouble(numStr);
    }
    
    @Override
    public Double createNumber(BigDecimal bigdecimal) {
        return bigdecimal.doubleValue();
    }
    
    @Override
    public Double add(Double x, Double y) {
        return x + y;
    }
    
    @Override
    public Double subtract(Double x, Double y) {
        return x - y;
    }
    
    @Override
    public Double multiply(Double x, Double y) {
        return x * y;
    }
    
    @Override
    public Double divide(Double x, Double y) {
        return x / y;
    }
    
    @Override
    public Double pow(Double x, Double n) {
        // Any non-integer exponent on a negative base is rejected, so pow(-8, 1/3) throws while
        // pow(-2, 3) returns -8.
        if (x<0d && n%1d!=0d) {
            throw new ArithmeticException("Cannot take even root of a negative number.");
        }
        return Math.pow(x, n);
    }
    
    @Override
    public Double exp(Double x) {
        // A null argument yields e itself, the same value as exp(1).
        return x==null? Math.E : Math.exp(x);
    }
    
    @Override
    public Double sqrt(Double x) {
        if (x<0d) {
            throw new ArithmeticException("Cannot take even root of a negative number.");
        } else {
            return Math.sqrt(x);
        }
    }
    
    @Override
    public Double root(Double x, Double n) {
        // Degree zero would make the exponent 1/n infinite, so it is reported as NAResultException
        // instead.
        if (n==0d) {
            throw new NAResultException();
        }
        if (x<0d) {
            // Only odd integer degrees keep the sign: root(-8, 3) = -(8^(1/3)) = -2 and
            // root(-8, -3) = -0.5, while root(-8, 2) and root(-8, 2.5) throw.
            if (Math.abs(n%2d)!=1d) {
                throw new ArithmeticException("Cannot take even root of a negative number.");
            } else {
                return -Math.pow(-x, 1d/n);
            }
        } else {
            // A negative degree gives a reciprocal, e.g. root(4, -2) = 4^(-0.5) = 0.5.
            return Math.pow(x, 1d/n);
        }
    }
    
    @Override
    public Double sin(Double x) {
        return roundToZero(Math.sin(x));
    }
    
    @Override
    public Double cos(Double x) {
        return roundToZero(Math.cos(x));
    }
    
    @Override
    public Double tan(Double x) {
        return roundToZero(Math.tan(x));
    }
    
    @Override
    public Double sinh(Double x) {
        return roundToZero(Math.sinh(x));
    }
    
    @Override
    public Double cosh(Double x) {
        return roundToZero(Math.cosh(x));
    }
    
    @Override
    public Double tanh(Double x) {
        return roundToZero(Math.tanh(x));
    }
    
    @Override
    public Double asin(Double x) {
        return roundToZero(Math.asin(x));
    }
    
    @Override
    public Double acos(Double x) {
        return roundToZero(Math.acos(x));
    }
    
    @Override
    public Double atan(Double x) {
        return roundToZero(Math.atan(x));
    }
    
    @Override
    public Double atan2(Double x, Double y) {
        // As with Apfloat, x is passed as the first argument of Math.atan2, so atan2(1, 0) gives pi/2.
        return roundToZero(Math.atan2(x,y));
    }
    
    @Override
    public Double log(Double x) {
        return Math.log(x);
    }
    
    @Override
    public Double log(Double x, Double base) {
        // Base 10 goes straight to Math.log10, because the change-of-base quotient gives
        // 2.9999999999999996 for log(1000, 10) where log10 gives 3. Other bases use ln x / ln
        // base.
        return base.equals(10d) ? Math.log10(x) : Math.log(x) / Math.log(base);
    }
    
    @Override
    public Double min(Double x, Double y) {
        return Math.min(x, y);
    }
    
    @Override
    public Double max(Double x, Double y) {
        return Math.max(x, y);
    }
    
    @Override
    public Double abs(Double x) {
        return Math.abs(x);
    }
    
    @Override
    public Double neg(Double x) {
        return -x;
    }
    
    @Override
    public Double ceiling(Double x) {
        return Math.ceil(x);
    }
    
    @Override
    public Double floor(Double x) {
        return Math.floor(x);
    }
    
    @Override
    public Double integer(Double x) {
        // Truncates toward zero through an int conversion, so -2.7 gives -2.0. By Java's narrowing
        // rules, values beyond the int range become Integer.MIN_VALUE or MAX_VALUE, and NaN
        // becomes 0.
        return x.intValue() * 1d;
    }
    
    @Override
    public Double round(Double x) {
        // Math.round rounds halves upward, so 2.5 gives 3.0 and -2.5 gives -2.0.
        return (double) Math.round(x);
    }
    
    @Override
    public Double signum(Double x) {
        return Math.signum(x);
    }
    
    @Override
    public Double random() {
        return Math.random();
    }
    
    @Override
    public Double pi() {
        return Math.PI;
    }
    
    @Override
    public int compare(Double x, Double y) {
        // Double.compareTo orders -0.0 below 0.0 and NaN above every other value, unlike the <
        // operator.
        return x.compareTo(y);
    }
    
    @Override
    public String toString(Number result) {
        return result.toString();
    }
    
    @Override
    public Double toRadix(Number x, int radix) {
        // The radix is not used; only the value converted to a double is returned.
        return x.doubleValue();
    }
    
    @Override
    public Double factorial(Double x) {
        // The argument is truncated to int first, so 5.9 is treated as 5.
        return BigMath.factorial(x.intValue(), Config.instance.getMathContext()).doubleValue();
    }
    
    /**
     * The threshold is absolute, so genuinely tiny results such as sinh(1e-16) also become 0.
     */
    private double roundToZero(double x) {
        if (Math.abs(x) < 1.0E-15) {
            return 0d;
        }
        return x;
    }
    
}
