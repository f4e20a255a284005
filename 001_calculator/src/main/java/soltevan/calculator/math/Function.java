/*
 * Connects an EquationPanel to an optional parsed expression: result text is read from and written
 * to the expression when one is set, and to the panel otherwise.
 */
package soltevan.calculator.math;

import soltevan.calculator.gui.EquationPanel;

public class Function {
    
    public final EquationPanel eqPanel;
    protected MathExpression<? extends Number> equation;
    
    public Function(EquationPanel eqPanel) {
        this.eqPanel = eqPanel;
    }
    
    public MathExpression<? extends Number> getEquation(int index) {
        return equation;
    }
    
    public void clearEquation(int index) {
        this.equation = null; 
    }
    
    public void setEquation(MathExpression<? extends Number> mathExpression) {
        this.equation = mathExpression;
    }
    
    public String getResultStr() {
        String toolTipText;
        // A non-empty tooltip on the panel takes priority over both stored results.
        if ( !(toolTipText = eqPanel.getEqTextTooltipCurrent()).isEmpty()) {
            return toolTipText;
        } else if (equation == null) {
            return eqPanel.getEqResultText();
        } else {
            return equation.resultStr;
        }
    }
    
    public void setResultStr(String result) {
        if (equation == null) {
            eqPanel.setEqResult(result);
        } else {
            equation.resultStr = result;
        }
    }
    
    public boolean isUsingPreviousEquation() {
        // False whenever no expression is set.
        return equation != null && equation.isUsingPreviousEquation;
    }
    
    public boolean isEvaluate() {
        return eqPanel.isEqCheck();
    }
}
