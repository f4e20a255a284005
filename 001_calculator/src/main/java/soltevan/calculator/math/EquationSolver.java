/*
 * Finds values of one variable at which an expression evaluates to zero, by scanning the
 * configured range in fixed steps. For each grid value, the variable is bound in the evaluator's
 * variable table, the expression is evaluated, and the binding is removed again. Exact zeros at
 * grid points are recorded directly, and a sign change between neighbouring points is narrowed by
 * bisection. Each solution is appended to the expression's result text and shown on the panel as
 * it is found, while the main panel's progress bar tracks the scan.
 */
package soltevan.calculator.math;

import java.util.LinkedList;
import java.util.Map;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.gui.MainPanel;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.Util;

public class EquationSolver<T extends Number> {
    
    private final Evaluator<T> evaluator;
    
    public EquationSolver(Evaluator<T> evaluator) {
        this.evaluator = evaluator;
    }
    
    public LinkedList<T> solve(final MathExpression<T> expression,final String varName,final EquationPanel panel) throws NAResultException {
        
        final LinkedList<T> solutions = new LinkedList<>();
        
        final MathLib<T> math = evaluator.math;
        
        final T RIGHT = math.createNumber(Config.instance.getSolveEquationRangeTo());
        final T LEFT = math.createNumber(Config.instance.getSolveEquationRangeFrom());
        final T STEP = math.createNumber(Config.instance.getSolveEquationStepSize());
        final T ZERO = math.zero();
        final T ONE = math.one();
        final T TWO = math.createNumber(2);
        
        T rangeLeft = LEFT;
        T fRangeRight;
        // Grid index: points are computed as LEFT + STEP*i rather than by repeated addition, so
        // rounding does not accumulate; e.g. LEFT -10, STEP 0.5, i 3 gives -8.5.
        T i = ONE;
        
        // advance until the expression can be evaluated at the start of the range
        while (true) {
            try {
                fRangeRight = f(expression, varName, rangeLeft);
                // A root at the first point that can be evaluated is recorded, and the scan starts
                // one step later, so that point is not also bisected.
                if (math.compare(fRangeRight, ZERO)==0) {
                    addSolution(solutions, varName, rangeLeft, panel, expression);
                    rangeLeft = math.add(LEFT, math.multiply(STEP, i));
                    i = math.add(i, ONE);
                    fRangeRight = f(expression, varName, rangeLeft);
                }
                break;
            } catch (Exception e) {
                rangeLeft = math.add(LEFT, math.multiply(STEP, i));
                i = math.add(i, ONE);
                // If no point before RIGHT can be evaluated, the solutions found so far are
                // returned without showing the progress bar.
                if (math.compare(rangeLeft, RIGHT)>=0) {
                    return solutions;
                }
            }
        }
        
        
        // The maximum is the number of grid steps, e.g. 40 for the range -10 to 10 with step 0.5.
        MainPanel.instance.initProgressBar(true,"Solving equation...",math.divide(math.subtract(RIGHT,LEFT),STEP).intValue());
        
        try {
            T rangeRight;
            T fRangeLeft;
            while (math.compare(rangeLeft,RIGHT)<0) {
                MainPanel.instance.progress();
                
                rangeRight = math.add(LEFT,math.multiply(STEP,i));
                i = math.add(i, ONE);
                
                try {
                 
                    // Reuses the value from the previous grid point, so each grid point is
                    // evaluated only once.
                    fRangeLeft = fRangeRight;
                    fRangeRight = f(expression,varName,rangeRight);

                    // An exact zero at a grid point is recorded. The next interval starts on the
                    // root and is not bisected, as a root at its left end is no sign change.
                    if (math.compare(fRangeRight,ZERO)==0) {
                        addSolution(solutions,varName,rangeRight,panel,expression);
                        
                    } else if (math.compare(fRangeLeft,ZERO)!=0 && (math.compare(fRangeLeft,ZERO)<0)!=(math.compare(fRangeRight,ZERO)<0)) {
                        // sign change inside the step: bisect to locate the root
                        T left = rangeLeft;
                        T right = rangeRight;
                        // The loop stops when the bounds become equal, or when the midpoint no
                        // longer differs from the bound it would replace, which for doubles
                        // happens once the interval cannot be split further.
                        while (math.compare(right, left)!=0) {
                            final T midpoint = math.divide(math.add(right, left), TWO);
                            final T fMid = f(expression, varName, midpoint);
                            final T fLeft = f(expression, varName, left);
                            // The sign of fLeft*fMid picks the half to keep. Positive means both
                            // share a sign, so the root lies right of the midpoint; negative means
                            // it lies left of it; zero means the midpoint is itself a root.
                            final int compareTo = math.compare(math.multiply(fLeft, fMid),ZERO);
                            if (compareTo>0) {
                                if (math.compare(left,midpoint)==0) {
                                    break;
                                }
                                left = midpoint;
                            } else if (compareTo<0) {
                                if (math.compare(right,midpoint)==0) {
                                    break;
                                }
                                right = midpoint;
                            } else {
                                addSolution(solutions, varName, midpoint, panel, expression);
                                break;
                            }
                        }
                    }

                } catch (CancelException e) {
                    // Cancellation must propagate so that ComputeThread's run sees it. Any other
                    // failure, such as an ArithmeticException from a negative root, only skips
                    // this interval.
                    throw e;
                    
                } catch (Exception e) {
                }
                // After a failed evaluation fRangeRight still holds the older value, so the next
                // interval compares against the last value that was evaluated successfully.
                rangeLeft = rangeRight;
            }
        } finally {
            // Hides the progress bar even when the scan is cancelled or fails.
            MainPanel.instance.initProgressBar(false,null,0);
        }
        
        final String resultStr = expression.resultStr;
        // Removes a leading "..." line, if present, from the result text once the scan ends.
        if (resultStr.startsWith("...\n")) {
            expression.resultStr = resultStr.substring(4);
        }
        
        return solutions;
    }
    
    private void addSolution(final LinkedList<T> solutions,final String varName,final T result,final EquationPanel panel,final MathExpression<T> expression) {
        // Duplicates are detected with equals, so a root reached both at a grid point and by
        // bisection is listed once; values that differ in the last digit count as distinct.
        if (solutions.contains(result)) return;
        solutions.add(result);
        String txt = varName + " = " + Util.roundCalResult(result);
        final String resultStr = expression.resultStr;
        // Each solution after the first goes on a new indented line, while the first is appended
        // directly when the text is blank.
        if (!resultStr.trim().isEmpty()) {
            txt = "\n " + txt;
        }
        expression.resultStr = resultStr + txt;
        // The panel may be null, in which case only the expression's result text is updated.
        if (panel != null) {
            panel.setEqResult(expression.resultStr);
        }
    }
    
    private T f(final MathExpression<T> expression,final String varName,final T param) throws NAResultException {
        final Map<String,T> varTable = evaluator.varTable;
        try {
            // The binding is removed in finally, so a failed or cancelled evaluation does not
            // leave the variable in the evaluator's shared table.
            varTable.put(varName,param);
            return evaluator.evaluate(expression,false);
        } finally {
            varTable.remove(varName);
        }
    }
    
}
