/*
 * Static BigDecimal routines for factorial, nth root, powers, trigonometric functions and natural
 * logarithm, each working to a caller-supplied MathContext. Fractional powers are built from the
 * integer power routine and root. The inverse trigonometric functions rest on arcTan and root, and
 * cos, tan and arcSin rest on sin and arcCos. The loops in root, the power routines and the series
 * call checkThread, so interrupting the computing thread ends the work with CancelException.
 * Factorials and ln(10) sit in static caches shared by every caller.
 */
package soltevan.calculator.math;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.ArrayList;

public class BigMath {

	public static final BigDecimal E = new BigDecimal("2.718281828459045235360287471352662497757247093699959574966967627724076630353547594571382178525166427427466391932003059921817413596629043572900334295260595630738132328627943490763233829880753195251019011573834187930702154089149934884167509244761460668082264800168477411853742345442437107539077744992069551702761838606261331384583000752044933826560297606737113200709328709127443747047230696977209310141692836819025515108657463772111252389784425056953696770785449969967946864454905987931636889230098793127736178215424999229576351482208269895193668033182528869398496465105820939239829488793320362509443117301238197068416140397019837679320683282376464804295311802328782509819455815301756717361332069811250996181881593041690351598888519345807273866738589422879228499892086805825749279610484198444363463244968487560233624827041978623209002160990235304369941849146314093431738143640546253152096183690888707016768396424378140592714563549061303107208510383750510115747704171898610687396965521267154688957035035");

	/**
	 * Fixed-digit constant; sin, cos, tan, arcCos, arcSin and arcTan2 take their π from it, so
	 * requesting more digits than it stores cannot make them more accurate.
	 */
	public static final BigDecimal PI = new BigDecimal("3.141592653589793238462643383279502884197169399375105820974944592307816406286208998628034825342117067982148086513282306647093844609550582231725359408128481117450284102701938521105559644622948954930381964428810975665933446128475648233786783165271201909145648566923460348610454326648213393607260249141273724587006606315588174881520920962829254091715364367892590360011330530548820466521384146951941511609433057270365759591953092186117381932611793105118548074462379962749567351885752724891227938183011949129833673362440656643086021394946395224737190702179860943702770539217176293176752384674818467669405132000568127145263560827785771342757789609173637178721468440901224953430146549585371050792279689258923542019956112129021960864034418159813629774771309960518707211349999998372978049951059731732816096318595024459455346908302642522308253344685035261931188171010003137838752886587533208381420617177669147303598253490428755468731159562863882353787593751957781857780532171226806613001927876611195909216420199");

	public static final BigDecimal THREE = new BigDecimal("3");

	public static BigDecimal factorial(int n, MathContext mc) throws NAResultException {
		int i;
		if (n < 0) throw new NAResultException();
		BigDecimal val;
		// The products are exact, because multiply is called without a context; mc only decides
		// whether the cache is rebuilt. The first call, or a call asking for more precision than
		// the stored context, restarts at 1 and overwrites entries from index 2 up. Otherwise an n
		// inside the cache is a lookup, and a larger n resumes from the last entry.
		if (factorials.isEmpty() || factorialMathContext == null || factorialMathContext.getPrecision() < mc.getPrecision()) {
			i = 1;
			factorialMathContext = mc;
		}
		else if (factorials.size() > n) {
			return factorials.get(n);
		}
		else {
			i = factorials.size()-1;
		}
		if (i == 1) val = BigDecimal.ONE;
		else val = factorials.get(i);
		// First call with n = 4: val starts at 1, and i = 2, 3, 4 append 2, 6 and 24 at those
		// indexes. A later n = 3 returns index 3, which is 6, and n = 6 resumes from 24 to append
		// 120 and 720. An n of 0 or 1 on a rebuild returns 1 without looping.
		for (++i; i<=n; i++) {
			val = val.multiply(new BigDecimal(i));
			if (i<factorials.size()) {
				factorials.set(i, val);
			}
			else {
				factorials.add(val);
			}
		}
        return val;
   	}

    /**
     * Index k holds k!; the static block seeds 0! and 1!, and entries are only appended or
     * replaced afterwards.
     */
    private static final ArrayList<BigDecimal> factorials = new ArrayList<BigDecimal>();

    /**
     * Context of the last rebuild; null until the first factorial call.
     */
    private static MathContext factorialMathContext = null;

    /**
     * Cached ln(10), filled by lnOf10 and replaced when more digits are needed.
     */
    private static BigDecimal LN_10;

    static {
        factorials.add(BigDecimal.ONE);
        factorials.add(BigDecimal.ONE);
    }


    /**
     * Newton's method for the real n-th root. A zero n fails with NAResultException and a zero num
     * gives zero. A negative n gives the reciprocal of the |n|-th root. A negative num is accepted
     * only for odd |n|, and its root is negated.
     */
    public static BigDecimal root(BigInteger n, BigDecimal num, MathContext mathContext) throws NAResultException {
        if (n.compareTo(BigInteger.ZERO) == 0) throw new NAResultException();
        if (num.compareTo(BigDecimal.ZERO) == 0) return BigDecimal.ZERO;

        boolean negativeRoot = false;
        if (n.compareTo(BigInteger.ZERO) < 0) {
            negativeRoot = true;
            n = n.abs();
        }

        boolean negativeNum = false;
        if (num.compareTo(BigDecimal.ZERO) < 0) {
            negativeNum = true;
            num = num.abs();
            if (n.remainder(new BigInteger("2")).compareTo(BigInteger.ZERO) == 0)
                throw new ArithmeticException("Cannot take even root of a negative number.");
        }

        final BigDecimal nn = new BigDecimal(n);
        final BigInteger n_1 = n.subtract(BigInteger.ONE);
        final BigDecimal nn_1 = new BigDecimal(n_1);
        BigDecimal max;
        BigDecimal min;
        final int MAX_TRY_LOOP;
        // The starting bracket [min, max] is chosen from the decimal text of num. Without an
        // exponent marker, eStr holds the digit count before the point less one, while e is the
        // whole string length less one; with a marker, both are the printed exponent.
        final String numStr = num.toString();
        int eIndex = numStr.indexOf('E');
        BigInteger e;
        String eStr;
        if (eIndex == -1) {
            final int dot = numStr.indexOf('.');
            if (dot == -1) {
                eStr = String.valueOf(numStr.length()-1);
            }
            else {
                eStr = String.valueOf(dot-1);
            }
            e = new BigInteger(String.valueOf(numStr.length()-1));
        }
        else {
            eStr = numStr.substring(eIndex+1);
            if (eStr.startsWith("+")) eStr = eStr.substring(1);
            e = new BigInteger(eStr);
        }
        min = BigDecimal.ZERO;
        max = null;

        // Example: for 1E+6 and n = 2, newE is 3, and "10E3" sets max to 10000, above the root of
        // 1000.
        if (e.compareTo(n) >= 0) {
            BigInteger newE = e.divide(n);
            max = new BigDecimal("10E" + newE, mathContext);
            MAX_TRY_LOOP = 20;
        }
        else {
            int eLen = eStr.length();
            if (eStr.charAt(0) == '-') eLen--;

            int n_e_diff;
            char firstDigit;
            if (e.compareTo(BigInteger.ZERO) >= 0) {
                n_e_diff = n.toString().length() - 1 - eLen - 2;
                firstDigit = '1';
                // For 4 and n = 2: e = 0 and eLen = 1, so n_e_diff = 1 - 1 - 1 - 2 = -3, giving
                // the bracket [0, 10].
                if (n_e_diff <= 0) max = BigDecimal.TEN;
                MAX_TRY_LOOP = 25;
            }
            else {
                // A negative printed exponent narrows both ends: for 1E-10 and n = 2, n_e_diff = 5
                // - 1 = 4, the prefix is 0.0000, min is 0 and max is 0.00001, which is exactly the
                // root.
                n_e_diff = Math.abs(e.divide(n).intValue()) - 1;
                firstDigit = '0';
                if (n_e_diff == -1) max = BigDecimal.ONE;
                MAX_TRY_LOOP = 15;
            }
            if (max == null) {
                char[] c = new char[2 + n_e_diff];
                c[0] = firstDigit;
                c[1] = '.';
                for (int i=2; i<n_e_diff+2; i++) {
                    c[i] = '0';
                }
                final String prefix = new String(c);
                min = new BigDecimal(prefix + "00", mathContext);
                max = new BigDecimal(prefix + "10", mathContext);
            }
        }

        // bisection to get a starting value
        BigDecimal v = min.add(max, mathContext).divide(TWO, mathContext);
        // Equal bounds make the bracket a single point, which is returned as is.
        if (min.compareTo(max) == 0) return v;
        int comparePow;
        // At most MAX_TRY_LOOP halvings (20, 25 or 15, by branch) compare v^n with num to move one
        // bound; an exact hit stops early. For 4 and n = 2 in [0, 10]: v = 5 is too big, then 2.5
        // is too big, then 1.25 is too small, and so on.
        for (int i=0; i<MAX_TRY_LOOP && min.compareTo(max) != 0; i++) {
            checkThread();
            comparePow = pow(v, n, mathContext).compareTo(num);
            if (comparePow == 0) break;
            else if (comparePow < 0) {
                min = v;
            }
            else {
                max = v;
            }
            v = min.add(max, mathContext).divide(TWO, mathContext);
        }

        // newton raphson
        BigDecimal xk1 = v;
        BigDecimal xk;
        // Each step applies x = ((n-1)·x + num / x^(n-1)) / n, the Newton update for x^n = num. It
        // stops once successive values differ by at most ten units in the last place of the new
        // one.
        do {
            checkThread();
            xk = xk1;
            final BigDecimal pow = pow(xk, n_1, mathContext);
            final BigDecimal divide = num.divide(pow, mathContext);
            final BigDecimal multiply = nn_1.multiply(xk, mathContext);
            final BigDecimal add = multiply.add(divide, mathContext);
            xk1 = add.divide(nn, mathContext);
        } while (xk1.subtract(xk, mathContext).abs(mathContext).compareTo(xk1.ulp().multiply(BigDecimal.TEN)) > 0);

        // Example: n = -3 and num = -8 give the root 2, then its reciprocal 0.5, then -0.5.
        if (negativeRoot) xk1 = BigDecimal.ONE.divide(xk1, mathContext);
        if (negativeNum) xk1 = xk1.negate();
        return xk1;
    }

    public static void checkThread() {
        // isInterrupted does not clear the flag, so every later check in the same calculation
        // throws as well.
        if (Thread.currentThread().isInterrupted()) throw new CancelException();
    }

    public static BigDecimal pow(BigDecimal num, BigDecimal pow, MathContext mathContext) throws NAResultException {
        // A zero base gives zero for any exponent, including zero and negative ones.
        if (num.compareTo(BigDecimal.ZERO) == 0) return BigDecimal.ZERO;
        // Any fractional exponent of a negative base is rejected, as it has no real result here;
        // an integer written with zeros after the point, such as 2.0, is not fractional.
        pow = pow.stripTrailingZeros();
        if (num.compareTo(BigDecimal.ZERO) < 0 && pow.scale() > 0) {
            throw new ArithmeticException("Cannot raise negative number to power of fraction.");
        }
        final int powSign = pow.signum();
        // A negative exponent is made positive here and inverted after the power is formed.
        if (powSign == -1) pow = pow.abs();
        final String s = pow.toPlainString();
        final int indexOfDot = s.indexOf(".");
        // Intermediate steps run at twice the requested digits and are rounded back by plus at the
        // end.
        MathContext highMathContext = new MathContext(mathContext.getPrecision() * 2, mathContext.getRoundingMode());
        final BigDecimal p1 = pow(num, pow.toBigInteger(), highMathContext);

        if (indexOfDot == -1) {
            num = p1;
        }
        else {
            // fractional part f/10^k is applied as the k-th power of ten root raised to f
            final String fStr = s.substring(indexOfDot + 1);
            // Example 2^1.5: p1 = 2 and fStr = "5", so p2 is the tenth root of 2 and p3 = p2^5,
            // about 1.414; the product is about 2.828. Each further fraction digit multiplies the
            // root degree by ten.
            final int fStrLen = fStr.length();
            final BigInteger rootN = BigInteger.TEN.pow(fStrLen);
            final BigDecimal p2 = root(rootN, num, highMathContext);
            final BigInteger f = new BigInteger(fStr);
            final BigDecimal p3 = pow(p2, f, highMathContext);
            num = p1.multiply(p3, highMathContext);
        }
        if (powSign == -1 && num.compareTo(BigDecimal.ZERO) != 0) {
            num = BigDecimal.ONE.divide(num, mathContext);
        }
        num = num.plus(mathContext);
        return num;
    }

    public static BigDecimal pow(final BigDecimal base, final BigInteger exp, MathContext mc) {
        // the exponent is processed in chunks of 8 decimal digits
        String expStr = exp.toString();
        int len = expStr.length();
        // The leading chunk takes the leftover len % 8 digits, or 8 when there is none, so every
        // later chunk has exactly 8 digits and fits BigDecimal.pow's int argument.
        final int remainder = len % 8;
        int next;
        if (remainder == 0) next = 8;
        else next = remainder;
        String nextStr = expStr.substring(0, next);
        BigDecimal result = base.pow(Integer.parseInt(nextStr), mc);
        for (next+=8; next<=len; next+=8) {
            checkThread();
            nextStr = expStr.substring(next-8, next);
            // Horner form in base 10^8. For exponent 123456789012 the first chunk gives base^1234,
            // and the next step raises that to 10^8 and multiplies by base^56789012. An exponent
            // of 0 gives base^0 = 1.
            result = result.pow(100000000, mc).multiply(base.pow(Integer.parseInt(nextStr), mc), mc);
        }
        return result;
    }

    public static final BigDecimal ZERO = BigDecimal.ZERO;
    public static final BigDecimal ONE = BigDecimal.ONE;
    public static final BigDecimal TWO = new BigDecimal(2);
    public static final BigDecimal FOUR = new BigDecimal(4);
    public static final BigDecimal FIVE = new BigDecimal(5);


    /**The sine function
     * @param x The measurement in radians
     * @return The sine of <b>x</b>*/
    public static BigDecimal sin(BigDecimal x, final MathContext mathContext) {

        final BigDecimal twoPI = PI.multiply(TWO, mathContext);
        // remainder keeps the sign of x, so x lies strictly between -2π and 2π before the shifts
        // below.
        x = x.remainder(twoPI, mathContext);
        if (x.abs().compareTo(twoPI.ulp()) < 0) return ZERO; // sin(0) = 0. also sin(pi), cos(+-pi)
        int compareToPI = x.compareTo(PI.plus(mathContext));
        int compareToNegPI = x.compareTo(PI.negate(mathContext));
        if (compareToPI == 0 || compareToNegPI == 0) return ZERO;

        // Subtract (or add) 2PI so that -PI <= x <= PI
        if (compareToPI > 0) x = x.subtract(twoPI, mathContext);
        else if (compareToNegPI < 0)  x = x.add(twoPI, mathContext);
        boolean negateResult = false;
        // Sine is odd, so a negative x is flipped and the sign is restored at the end. Above π/2,
        // sin x = sin(π - x) folds x into [0, π/2].
        if (x.compareTo(ZERO) < 0) {
            x = x.negate();
            negateResult = true;
        }
        final BigDecimal pi_div_2 = PI.divide(TWO, mathContext);
        if (x.compareTo(pi_div_2) > 0) x = PI.subtract(x, mathContext);

        // Seven guard digits for the series.
        MathContext mc = new MathContext(mathContext.getPrecision() + 7, mathContext.getRoundingMode());
        final BigDecimal x2 = x.multiply(x, mc);
        BigDecimal upper = x2.multiply(x, mc);
        BigDecimal lower = TWO.multiply(THREE, mc);
        BigDecimal add = upper.divide(lower, mc);
        BigDecimal oldResult = x;
        BigDecimal result = x.subtract(add);
        BigDecimal n = FOUR;
        boolean neg = false;
        // Taylor series x - x³/3! + x⁵/5! - …: lower grows by n(n+1) per term (3! to 5! to 7!),
        // and neg alternates the sign, starting with +x⁵/5!. The loop ends when adding a term no
        // longer changes the sum at the working precision.
        while (result.compareTo(oldResult) != 0) {
            checkThread();
            upper = upper.multiply(x2, mc);
            lower = lower.multiply(n, mc);
            n = n.add(ONE, mc); // n+1
            lower = lower.multiply(n, mc);
            n = n.add(ONE, mc);

            add = upper.divide(lower, mc);
            if (neg) add = add.negate();

            oldResult = result;
            result = result.add(add, mc);
            neg = !neg;
        }
        // setScale(precision - 1) fixes the digits after the point; since |sin| ≤ 1, this keeps at
        // most precision significant digits.
        result = result.plus(mathContext).setScale(mathContext.getPrecision() - 1, mathContext.getRoundingMode());
        if (negateResult) result = result.negate();
        return result;
    }


    public static BigDecimal cos(BigDecimal x, final MathContext mathContext) {
        // cos x = sin(x + π/2), using the rounded π/2.
        return sin(x.add(PI.divide(TWO, mathContext), mathContext), mathContext);
    }

    public static BigDecimal tan(BigDecimal x, final MathContext mathContext) {
        BigDecimal sinx, cosx;
        sinx = sin(x, mathContext);
        cosx = cos(x, mathContext);
        // A cosine of exactly zero makes this BigDecimal division throw ArithmeticException.
        return sinx.divide(cosx, mathContext);
    }

    public static BigDecimal arcSin(BigDecimal x, final MathContext mathContext) throws NAResultException {
        // arcsin x = π/2 - arccos x, so its failures come from arcCos.
        return PI.divide(TWO, mathContext).subtract(arcCos(x, mathContext), mathContext);
    }

    public static BigDecimal arcCos(BigDecimal x, final MathContext mathContext) throws NAResultException {
        MathContext mc1 = new MathContext(mathContext.getPrecision() + 1, mathContext.getRoundingMode()); // – higher accuracy for sub calculation
        // Uses acos x = 2·atan(√(1-x²)/(1+x)); x = -1 would make the divisor zero, its angle is π.
        if (x.compareTo(ONE.negate()) == 0) return PI.round(mathContext);
        // For |x| > 1, 1 - x² is negative and the square root throws ArithmeticException; x = 1
        // gives a zero root, an arctangent of 0 and so 0.
        return arcTan(root(new BigInteger("2"), ONE.subtract(x.multiply(x, mc1)), mc1).divide(x.add(ONE), mc1), mc1).multiply(TWO, mathContext);
    }

    public static BigDecimal arcTan(BigDecimal x, final MathContext mathContext) throws NAResultException {
        // Above 0.9 in size the series converges slowly or not at all, so the argument is halved
        // in angle until it is small enough.
        if (x.abs().compareTo(new BigDecimal("0.9")) > 0) { // tan-1(x) = 2 tan-1((sqrt(1+x^2)-1)/x)
            MathContext mc1 = new MathContext(mathContext.getPrecision() + 1, mathContext.getRoundingMode()); // – higher accuracy for sub calculation
            // Example: x = 1 becomes sqrt(2) - 1, about 0.414, and the result is twice its
            // arctangent.
            BigDecimal sqrt = root(new BigInteger("2"), ONE.add(x.multiply(x, mc1)), mc1);
            BigDecimal arcTan = arcTan(sqrt.subtract(ONE).divide(x, mc1), mc1);
            return arcTan.multiply(TWO, mathContext);
        }
        else {
            MathContext mc = new MathContext(mathContext.getPrecision() + 6, mathContext.getRoundingMode());
            final BigDecimal x2 = x.multiply(x, mc);
            BigDecimal upper = x2.multiply(x, mc);
            BigDecimal lower = THREE;
            BigDecimal add = upper.divide(lower, mc);
            BigDecimal oldResult = x;
            BigDecimal result = x.subtract(add);
            BigDecimal n = FIVE;
            boolean neg = false;
            // Series x - x³/3 + x⁵/5 - …, with lower set straight to the next odd number. The sums
            // are compared after rounding to mc, so the loop stops once a term no longer changes
            // the rounded sum; x = 0 stops at once with 0.
            while (result.plus(mc).compareTo(oldResult.plus(mc)) != 0) {
                checkThread();
                upper = upper.multiply(x2, mc);
                lower = n;
                n = n.add(TWO, mc); // n+2
                add = upper.divide(lower, mc);
                if (neg) add = add.negate();

                oldResult = result;
                result = result.add(add, mc);
                neg = !neg;
            }
            return result.plus(mathContext).setScale(mathContext.getPrecision() - 1, mathContext.getRoundingMode());
        }
    }

    public static BigDecimal arcTan2(BigDecimal up, BigDecimal down, MathContext mc) throws NAResultException {
        // When down is zero, the sign of up picks ±π/2; the origin has no angle and fails with
        // NAResultException.
        if (down.compareTo(ZERO) == 0) {
            if (up.compareTo(ZERO) > 0) return PI.divide(TWO, mc);
            else if (up.compareTo(ZERO) < 0) return PI.divide(TWO, mc).negate();
            else throw new NAResultException();
        }
        BigDecimal arcTan = arcTan(up.divide(down, mc), mc);
        // Quadrant fix for a negative down. up = 1 and down = -1 give arcTan(-1) = -π/4, plus π,
        // which is 3π/4. up = -1 and down = -1 give π/4 - π, which is -3π/4.
        if (down.compareTo(ZERO) > 0) return arcTan;
        else if (up.compareTo(ZERO) >= 0) return PI.add(arcTan, mc);
        else return PI.negate().add(arcTan, mc);
    }

    public static BigDecimal ln(BigDecimal x, final MathContext mathContext) {
        if (x.signum() <= 0) throw new ArithmeticException("Cannot take logarithm of zero or a negative number.");
        // exponent counts the digits before the point. 250 (unscaled 250, scale 0) gives 3, so the
        // result is ln(0.250) + 3·ln 10. 0.05 (unscaled 5, scale 2) gives -1, so the result is
        // ln(0.5) - ln 10. Any value from 0.1 to below 1 gives 0.
        int exponent = x.unscaledValue().toString().length() - x.scale(); // unscaledValue() returns bigint
        if (x.equals(BigDecimal.TEN) || exponent == 0) {
            MathContext mc = new MathContext(mathContext.getPrecision() + 6, mathContext.getRoundingMode());
            // Series ln x = 2·atanh((x-1)/(x+1)), used once x is from 0.1 to below one (or exactly
            // ten, to break the recursion through lnOf10).
            x = x.subtract(ONE).divide(x.add(ONE), mc);
            final BigDecimal x2 = x.multiply(x, mc);
            BigDecimal upper = x2.multiply(x, mc);
            BigDecimal lower = THREE;
            BigDecimal add = TWO.multiply(upper.divide(lower, mc), mc);
            BigDecimal oldResult = TWO.multiply(x, mc);
            BigDecimal result = oldResult.add(add);
            // x now holds (x-1)/(x+1), which is 9/11 for ten. Each pass adds 2·x^k/k for odd k =
            // 3, 5, …, until the sum stops changing at the working precision.
            while (result.compareTo(oldResult) != 0) {
                checkThread();
                upper = upper.multiply(x2, mc);
                lower = lower.add(TWO, mc);
                add = TWO.multiply(upper.divide(lower, mc), mc);
                oldResult = result;
                result = result.add(add, mc);
            }
            result = result.plus(mathContext).setScale(mathContext.getPrecision() - 1, mathContext.getRoundingMode());
            return result;
        }
        else {
            // ln(m * 10^k) = ln(m) + k * ln(10)
            return ln(x.scaleByPowerOfTen(-exponent), mathContext)
                    .add(new BigDecimal(exponent).multiply(lnOf10(mathContext), mathContext), mathContext);
        }
    }

    private static BigDecimal lnOf10(final MathContext mc) {
        // Recomputed only when the cached value has fewer digits than requested, so a
        // lower-precision call reuses a more precise value.
        if (LN_10 == null || LN_10.precision() < mc.getPrecision()) {
            LN_10 = ln(BigDecimal.TEN, mc);
        }
        return LN_10;
    }
}
