/*
 * Implements MathLib over Num values backed by BigDecimal. Add, subtract, multiply, divide, pow,
 * abs and construction from a string or double round to Config.instance.getMathContext(), which is
 * read on each call, so a precision change applies to the next operation. exp, sqrt and root are
 * built on pow. sin, cos, tan, their inverses, atan2 and ln convert to BigDecimal, call BigMath
 * with the same context and wrap the result back into Num.
 */
package soltevan.calculator.math;

import java.math.BigDecimal;
import java.util.Objects;

import soltevan.calculator.util.Config;

public class FractionMathLib implements MathLib<Num> {

    /**
     * Shared constants: zero(), one() and ten() return these same instances on every call.
     */
    private final Num zero = new Num(BigDecimal.ZERO);
    private final Num one = new Num(BigDecimal.ONE);
    private final Num ten = new Num(BigDecimal.TEN);

    @Override
    public Num zero() {
        return zero;
    }

    @Override
    public Num one() {
        return one;
    }

    @Override
    public Num ten() {
        return ten;
    }

    // Initialization //////////////////////////////////////////////////////////////
    @Override
    public Num createNumber(double x) {
        // new BigDecimal(double, MathContext) starts from the exact binary value of x and then
        // rounds, so 0.1 is not exactly one tenth, while integral doubles such as 2 or 100 stay
        // exact.
        return new Num(new BigDecimal(x, Config.instance.getMathContext()));
    }

    @Override
    public Num createNumber(String numStr) {
        return new Num(new BigDecimal(numStr, Config.instance.getMathContext()));
    }

    @Override
    public Num createNumber(BigDecimal bigDecimal) {
        // Wraps the value as given, with no rounding to the configured context.
        return new Num(bigDecimal);
    }

    // Basic ///////////////////////////////////////////////////////////////////////
    @Override
    public Num add(Num x, Num y) {
        return x.add(y, Config.instance.getMathContext());
    }

    @Override
    public Num subtract(Num x, Num y) {
        return x.subtract(y, Config.instance.getMathContext());
    }

    @Override
    public Num multiply(Num x, Num y) {
        return x.multiply(y, Config.instance.getMathContext());
    }

    @Override
    public Num divide(Num x, Num y) {
        return x.divide(y, Config.instance.getMathContext());
    }

    // Power Roots /////////////////////////////////////////////////////////////////
    @Override
    public Num pow(Num x, Num n) {
        return x.pow(n, Config.instance.getMathContext());
    }

    @Override
    public Num exp(Num x) {
        // e raised to x through pow; a null x is replaced by one, giving e itself.
        return pow(new Num(BigMath.E), Objects.requireNonNullElse(x, Num.ONE));
    }

    @Override
    public Num sqrt(Num x) {
        return pow(x, divide(new Num(BigMath.ONE), new Num(BigMath.TWO)));
    }

    @Override
    public Num root(Num x, Num n) {
        // Root as a fractional power: root(8, 3) computes 8^(1/3) with 1/3 first rounded to the
        // context precision, so the result is close to 2 rather than guaranteed exact.
        return pow(x, divide(new Num(BigMath.ONE), n));
    }

    // Trigonometric ///////////////////////////////////////////////////////////////
    @Override
    public Num sin(Num x) {
        // The argument is in radians; Evaluator converts from the configured unit before calling.
        return createNumber(BigMath.sin(x.toBigDecimal(), Config.instance.getMathContext()));
    }

    @Override
    public Num cos(Num x) {
        return createNumber(BigMath.cos(x.toBigDecimal(), Config.instance.getMathContext()));
    }

    @Override
    public Num tan(Num x) {
        return createNumber(BigMath.tan(x.toBigDecimal(), Config.instance.getMathContext()));
    }

    // Hyperbolic Trigonometric ////////////////////////////////////////////////////
    @Override
    public Num sinh(Num x) {
        return Num.ZERO;
    }

    @Override
    public Num cosh(Num x) {
        return Num.ZERO;
    }

    @Override
    public Num tanh(Num x) {
        return Num.ZERO;
    }

    // Inverse Trigonometric ///////////////////////////////////////////////////////
    @Override
    public Num asin(Num x) {
        return createNumber(BigMath.arcSin(x.toBigDecimal(), Config.instance.getMathContext()));
    }

    @Override
    public Num acos(Num x) {
        return createNumber(BigMath.arcCos(x.toBigDecimal(), Config.instance.getMathContext()));
    }

    @Override
    public Num atan(Num x) {
        return createNumber(BigMath.arcTan(x.toBigDecimal(), Config.instance.getMathContext()));
    }

    @Override
    public Num atan2(Num x, Num y) {
        return createNumber(BigMath.arcTan2(x.toBigDecimal(), y.toBigDecimal(), Config.instance.getMathContext()));
    }

    // Logarithm ///////////////////////////////////////////////////////////////////

    @Override
    public Num log(Num x) {
        return createNumber(BigMath.ln(x.toBigDecimal(), Config.instance.getMathContext()));
    }

    @Override
    public Num log(Num x, Num base) {
        return Num.ZERO;
    }

    // Comparison //////////////////////////////////////////////////////////////////
    @Override
    public Num min(Num x, Num y) {
        // On a tie y is returned; compareTo ignores scale, so 2.0 and 2.00 count as equal.
        if (x.toBigDecimal().compareTo(y.toBigDecimal()) < 0)
            return x;
        return y;
    }

    @Override
    public Num max(Num x, Num y) {
        if (x.toBigDecimal().compareTo(y.toBigDecimal()) > 0)
            return x;
        return y;
    }

    // Absolute and Signing ////////////////////////////////////////////////////////
    @Override
    public Num abs(Num x) {
        return x.abs(Config.instance.getMathContext());
    }

    @Override
    public Num neg(Num x) {
        // Negation is a multiplication by -1, so the result is rounded to the context like any
        // product.
        return multiply(x, createNumber("-1"));
    }

    // Rounding ////////////////////////////////////////////////////////////////////
    @Override
    public Num ceiling(Num x) {
        return x;
    }

    @Override
    public Num floor(Num x) {
        return x;
    }

    @Override
    public Num integer(Num x) {
        // toBigInteger truncates toward zero: 2.7 gives 2 and -2.7 gives -2.
        return new Num(new BigDecimal(x.toBigDecimal().toBigInteger()));
    }

    @Override
    public Num round(Num x) {
        return x;
    }

    @Override
    public Num signum(Num x) {
        // Yields -1, 0 or 1 as an exact BigDecimal.
        return new Num(new BigDecimal(x.toBigDecimal().signum()));
    }

    @Override
    public Num random() {
        // Math.random gives a double in [0, 1); valueOf converts it through its shortest decimal
        // string, with no context rounding.
        return new Num(BigDecimal.valueOf(Math.random()));
    }

    // Constants ///////////////////////////////////////////////////////////////////
    @Override
    public Num pi() {
        return createNumber(BigMath.PI);
    }

    // Comparison //////////////////////////////////////////////////////////////////
    @Override
    public int compare(Num x, Num y) {
        // Because compareTo ignores scale, Evaluator's 1/n exponent check also matches values that
        // differ only in trailing zeros.
        return x.toBigDecimal().compareTo(y.toBigDecimal());
    }

    @Override
    public String toString(Number result) {
        return result.toString();
    }

    // Base Conversion /////////////////////////////////////////////////////////////
    @Override
    public Num toRadix(Number x, int radix) {
        return (Num) x;
    }

    // Misc ////////////////////////////////////////////////////////////////////////
    @Override
    public Num factorial(Num x) {
        return new Num(BigMath.factorial(x.intValue(), Config.instance.getMathContext()));
    }
}
