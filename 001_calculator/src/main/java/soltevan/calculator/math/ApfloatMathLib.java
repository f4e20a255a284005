/*
 * Implements MathLib over Apfloat numbers. Arithmetic and most functions go through one
 * FixedPrecisionApfloatHelper, so each result is rounded to the configured precision plus five
 * digits. Numbers it creates carry Config's input radix. The constants π, 2π and exp(1) are
 * computed on first use, converted to that radix and then reused. Factorials are cached per
 * instance, so n! after a larger one was computed is a list lookup.
 */
package soltevan.calculator.math;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

import org.apfloat.Apfloat;
import org.apfloat.ApfloatMath;
import org.apfloat.FixedPrecisionApfloatHelper;

import soltevan.calculator.util.Config;

public class ApfloatMathLib implements MathLib<Apfloat> {

    /**
     * Guard digits used by every created number and every helper operation; Config is read once
     * here, so a later precision change does not reach an existing instance.
     */
    private final int precisionPlus = Config.instance.getPrecision() + 5;

    /**
     * Grown only by factorial and never trimmed, so it always spans the largest n asked so far.
     */
    private final ArrayList<Apfloat> factorials = new ArrayList<>();
    private final FixedPrecisionApfloatHelper helper;

    private final Apfloat zero;
    private final Apfloat one;
    private final Apfloat ten;
    /**
     * Each of pi, twoPi and e stays null until first requested, then is computed once at
     * precisionPlus and shared.
     */
    private Apfloat pi = null;
    private Apfloat twoPi = null;
    private Apfloat e = null;

    public ApfloatMathLib() {
        helper = new FixedPrecisionApfloatHelper(precisionPlus);
        zero = createNumber(0);
        one = createNumber(1);
        ten = createNumber(10);
    }


    public Apfloat zero() { return zero; }

    public Apfloat one() { return one; }

    public Apfloat ten() { return ten; }

    /**
     * Config's input base is read on every call, not at construction.
     */
    public Apfloat createNumber(double a) {
        return new Apfloat(a, precisionPlus, Config.instance.getInputBase());
    }

    public Apfloat createNumber(String numStr) {
        return new Apfloat(numStr, precisionPlus, Config.instance.getInputBase());
    }

    public Apfloat createNumber(BigDecimal value) {
        return new Apfloat(value, precisionPlus).toRadix(Config.instance.getInputBase());
    }

    public Apfloat add(Apfloat a, Apfloat b) {
        return helper.add(a, b);
    }

    public Apfloat subtract(Apfloat a, Apfloat b) {
        return helper.subtract(a, b);
    }

    public Apfloat multiply(Apfloat a, Apfloat b) {
        return helper.multiply(a, b);
    }

    public Apfloat divide(Apfloat a, Apfloat b) {
        return helper.divide(a, b);
    }

    public Apfloat pow(Apfloat a, Apfloat n) {
        // Apfloat.longValue gives Long.MIN_VALUE or Long.MAX_VALUE for an exponent too large for a
        // long, so those two values are kept off the long path. Example: an exponent of 3 uses
        // pow(a, 3L), while 2.5 uses the Apfloat-exponent overload.
        long longValue = n.longValue();
        if (n.frac().compareTo(Apfloat.ZERO) == 0 && longValue != Long.MIN_VALUE && longValue != Long.MAX_VALUE)
            return helper.pow(a, longValue);
        else
            return helper.pow(a, n);
    }

    public Apfloat exp(Apfloat a) {
        // A null argument asks for the constant exp(1), cached after first use; any other argument
        // is computed afresh.
        if (a == null) {
            if (e == null) e = helper.exp(one).toRadix(Config.instance.getInputBase());
            return e;
        }
        else
            return helper.exp(a);
    }

    public Apfloat sqrt(Apfloat a) {
        return helper.sqrt(a);
    }

    /**
     * Nth root; an integral n takes the root directly, so an odd root of a negative number keeps
     * its sign as in DoubleMathLib, otherwise a to the power 1/n. n of zero fails.
     */
    public Apfloat root(Apfloat a, Apfloat n) {
        // Example: an n of 3 or 3.0 uses helper.root(a, 3), while an n of 0.5 becomes a^(1/0.5) =
        // a^2 through pow.
        if (n.frac().signum() == 0)
            return helper.root(a, n.longValue());
        return pow(a, helper.divide(one, n));
    }

    public Apfloat sin(Apfloat a) {
        // The argument is reduced modulo the cached 2π before the sine is taken; cos and tan pass
        // theirs unchanged.
        return helper.sin(helper.mod(a, getTwoPi()));
    }

    public Apfloat cos(Apfloat a) {
        return helper.cos(a);
    }

    public Apfloat tan(Apfloat a) {
        return helper.tan(a);
    }

    public Apfloat sinh(Apfloat a) {
        return helper.sinh(a);
    }

    public Apfloat cosh(Apfloat a) {
        return helper.cosh(a);
    }

    public Apfloat tanh(Apfloat a) {
        return helper.tanh(a);
    }

    public Apfloat asin(Apfloat a) {
        return helper.asin(a);
    }

    public Apfloat acos(Apfloat a) {
        return helper.acos(a);
    }

    public Apfloat atan(Apfloat a) {
        return helper.atan(a);
    }

    public Apfloat atan2(Apfloat a, Apfloat b) {
        return helper.atan2(a, b);
    }

    public Apfloat log(Apfloat a) {
        return helper.log(a);
    }

    public Apfloat log(Apfloat a, Apfloat base) {
        return helper.log(a, base);
    }

    public Apfloat min(Apfloat a, Apfloat b) {
        // On equal values both min and max return a.
        return a.compareTo(b) > 0 ? b : a;
    }

    public Apfloat max(Apfloat a, Apfloat b) {
        return a.compareTo(b) < 0 ? b : a;
    }

    public Apfloat abs(Apfloat a) {
        return helper.abs(a);
    }

    public Apfloat neg(Apfloat a) {
        return a.negate();
    }

    public Apfloat integer(Apfloat a) {
        return a.truncate();
    }

    public Apfloat round(Apfloat a) {
        // Apfloat's scale is the count of integer digits in the radix, so rounding to scale
        // significant digits HALF_UP keeps the integer part: 123.45 has scale 3 and gives 123.
        // Scale 0 covers magnitudes in [1/radix, 1), which go through a double and Math.round, so
        // 0.7 gives 1. A negative scale means a smaller magnitude, which rounds to zero.
        if (a.scale() > 0) {
            return ApfloatMath.roundToPrecision(a, a.scale(), RoundingMode.HALF_UP);
        }
        else if (a.scale() == 0) {
            return createNumber("" + Math.round(a.doubleValue()));
        }
        else {
            return zero;
        }
    }

    public Apfloat signum(Apfloat a) {
        return createNumber(a.signum());
    }

    public Apfloat random() {
        // Math.random lies in [0, 1) and is converted through the double overload.
        return createNumber(Math.random());
    }

    public Apfloat ceiling(Apfloat a) {
        return a.ceil();
    }

    public Apfloat floor(Apfloat a) {
        return a.floor();
    }

    public Apfloat pi() {
        if (pi == null) pi = helper.pi().toRadix(Config.instance.getInputBase());
        return pi;
    }

    private Apfloat getTwoPi() {
        if (twoPi == null) twoPi = helper.multiply(pi(), createNumber(2));
        return twoPi;
    }

    public int compare(Apfloat a, Apfloat b) {
        return a.compareTo(b);
    }

    public String toString(Number result) {
        // toString(true) asks Apfloat for its fixed-point rather than exponential form.
        return ((Apfloat)result).toString(true);
    }

    public Apfloat toRadix(Number a, int radix) {
        return ((Apfloat)a).toRadix(radix);
    }

    public Apfloat factorial(Apfloat a) {
        // intValue drops any fraction, so 3.7 is treated as 3.
        int i, n = a.intValue();
        if (n < 0) throw new NAResultException();
        // 0! is not kept in the cache, which holds (k+1)! at index k
        if (n == 0) return one;
        Apfloat val;
        // The first call seeds index 0 with 1! and starts from it. A later n within the cache is a
        // direct lookup at n-1. A larger n resumes from the last cached entry.
        if (factorials.isEmpty()) {
            i = 0;
            factorials.add(one);
        }
        else if (factorials.size() >= n) {
            return factorials.get(n-1);
        }
        else {
            i = factorials.size()-1;
            factorials.ensureCapacity(n);
        }
        val = factorials.get(i);
        // Trace from an empty cache with n = 3: index 0 holds 1, then i = 1 gives 2 and i = 2
        // gives 6, both appended, and 6 is returned. A later n = 5 resumes from index 2 and
        // appends 24 and 120.
        for (i++; i<n; i++) {
            val = multiply(val, createNumber(i+1));
            if (i<factorials.size()) {
                factorials.set(i, val);
            }
            else {
                factorials.add(val);
            }
        }
        return val;
    }
}
