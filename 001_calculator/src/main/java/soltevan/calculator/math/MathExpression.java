/*
 * Parses one line of calculator input into a tree of MathNode objects, held in expression and
 * sometimes condition, while reading and updating the shared Evaluator's varTable and funcTable.
 * The public parse() removes quoted comments, rejects '|' and checks brackets. It then uses the
 * first '=' and any ';' to choose between four forms: a plain expression, a variable assignment, a
 * function definition with an optional condition, or an equation rewritten as right side minus
 * left side. Each piece goes to the private parse(String). That method strips signs and outer
 * brackets, inserts implied '*', splits on operators from lowest to highest precedence, and
 * otherwise tries functions, %, !, variables and constants, recursing into every operand. The
 * static code tables and separator characters are shared by all instances, and evaluate() and
 * solve() hand this object to the evaluator and its solver.
 */
package soltevan.calculator.math;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.LibraryDB;
import soltevan.calculator.util.LibraryInfo;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Log;
import soltevan.calculator.util.Util;

/**
 * T is the number type built by evaluator.math.createNumber. A name resolves as a variable or
 * custom function only if the evaluator's tables already hold it when this line is parsed, so
 * results depend on what earlier lines registered.
 */
public class MathExpression<T extends Number> {

    /**
     * Only its first character is compared elsewhere. addSpaceAfterSqrt puts a space after it so
     * that parseFunctions accepts the "√ x" form, and it is the last entry of FUNCTIONS.
     */
    public static final String ROOT = "√";
    /**
     * Code 29 is used for both ',' and ';', so a parameter list gives the same child codes
     * whichever separator is configured. It lies between the operator codes 10 to 22 and the first
     * function code.
     */
    public final static byte COMMA = 29;
    /**
     * Static and not final, so a change affects every instance at once. It decides how parameter
     * lists are split and counted, and findIndexOfSemicolon only has to skip ';' inside brackets
     * when this is ';'.
     */
    public static char PARAMETER_COMMA_CHAR = ',';
    /**
     * addMultiplications uses it to keep 2.5x together as one number before inserting '*', and
     * scientificExponentLength uses it to refuse an exponent such as E2.5.
     */
    public static char DECIMAL_CHAR = '.';
    /**
     * Groups run from lowest to highest precedence. parse(String) tries them in this order and
     * splits on the first group present outside brackets, so the weakest operator becomes the root
     * and binds last. Inside a group the first matching symbol wins, which is why >= and <=
     * precede > and <, and <> precedes <. The spaces around or and and stop them from matching
     * inside names such as color or band.
     */
    public static final String[][] BINARY_OPERATORS = new String[][]{
            {" or "},
            {" and "},
            {">=", ">", "<=", "<>", "<", "="},
            {"+", "-"},
            {"*", "/"},
            {"^"},
    };
    /**
     * Maps built-in names to their codes. parseFunctions picks the longest key that prefixes the
     * text, and notEndWithFunction compares keys against lowercased text.
     */
    public static final Map<String, Byte> FUNCTIONS;
    /**
     * Only functions whose parameter count is not 1 are listed; parseFunctions treats a missing
     * entry as 1, and rand takes none.
     */
    public static final Map<String, Byte> FUNC_PARAM;
    /**
     * parseOperator stores this code with each operand; it names the operator that follows that
     * operand, and the last operand gets 0.
     */
    public static final Map<String, Byte> operatorCodes = new HashMap<>(15);
    private final static byte FUNC_BEGIN = 30;
    /**
     * Filled only on the auto-declare path: bare names missing from varTable, each once, and
     * generated heads such as g(x,y) for unknown calls.
     */
    public final List<String> newExpressionNames = new ArrayList<>(3);
    /**
     * The text as passed in, with quotes and spacing. parse() works on a trimmed local copy, while
     * toString and addToFuncInfo use this field.
     */
    public final String equationStr;
    public String resultStr = "...";
    /**
     * Holds the assigned variable or defined function name; parseEquation sets it to null.
     */
    public String name;
    public boolean isVariable = false;
    public boolean isFunction = false;
    /**
     * Stays null unless this is a function definition. It is filled before the body is parsed, so
     * parse(String) and addMultiplications treat x in f(x)=x(x+1) as a parameter.
     */
    List<String> paramList;
    /**
     * Root of the parsed tree; stays null when the input is blank or "()".
     */
    MathNode<T> expression;
    /**
     * Holds the text after ';' in a definition, such as x<10 in f(x)=x+1; x<10.
     */
    MathNode<T> condition;
    /**
     * True when parseEquation rewrote the input as right minus left, as for 2x=6.
     */
    boolean isEquation = false;
    /**
     * Reset at the start of parse() and set whenever '~' is met, either written directly or
     * produced by the doubled-operator prefix.
     */
    boolean isUsingPreviousEquation;
    /**
     * Names referenced while parsing; bare variable names are added once, and custom function
     * names are added as well.
     */
    private final List<String> usedVariables = new ArrayList<>();
    /**
     * Supplies varTable, funcTable, the number factory evaluator.math, newMathExpression for
     * library definitions, and the solver.
     */
    private final Evaluator<T> evaluator;

    static {
        // Codes run from 10 for '+' to 22 for " or ", following the symbols of each
        // BINARY_OPERATORS group.
        operatorCodes.put("+", (byte) 10);
        operatorCodes.put("-", (byte) 11);
        operatorCodes.put("*", (byte) 12);
        operatorCodes.put("/", (byte) 13);
        operatorCodes.put("^", (byte) 14);
        operatorCodes.put(">=", (byte) 15);
        operatorCodes.put(">", (byte) 16);
        operatorCodes.put("<=", (byte) 17);
        operatorCodes.put("<>", (byte) 18);
        operatorCodes.put("<", (byte) 19);
        operatorCodes.put("=", (byte) 20);
        operatorCodes.put(" and ", (byte) 21);
        operatorCodes.put(" or ", (byte) 22);
        operatorCodes.put(",", COMMA);
        operatorCodes.put(";", COMMA);
        // Codes are given in insertion order starting at FUNC_BEGIN: asin is 30 and rootn 38, ceil
        // is 40 after the skip below, and √ ends at 55.
        byte funcCode = FUNC_BEGIN;
        FUNCTIONS = new HashMap<>(100);
        FUNCTIONS.put("asin", funcCode++);
        FUNCTIONS.put("acos", funcCode++);
        FUNCTIONS.put("atan2", funcCode++);
        FUNCTIONS.put("atan", funcCode++);
        FUNCTIONS.put("exp", funcCode++);
        FUNCTIONS.put("log", funcCode++);
        FUNCTIONS.put("ln", funcCode++);
        FUNCTIONS.put("abs", funcCode++);
        FUNCTIONS.put("rootn", funcCode++);
        // Advances without a put, so no name in FUNCTIONS has code 39.
        funcCode++;
        FUNCTIONS.put("ceil", funcCode++);
        FUNCTIONS.put("floor", funcCode++);
        FUNCTIONS.put("max", funcCode++);
        FUNCTIONS.put("min", funcCode++);
        FUNCTIONS.put("int", funcCode++);
        FUNCTIONS.put("round", funcCode++);
        FUNCTIONS.put("sign", funcCode++);
        FUNCTIONS.put("sinh", funcCode++);
        FUNCTIONS.put("cosh", funcCode++);
        FUNCTIONS.put("tanh", funcCode++);
        FUNCTIONS.put("fraction", funcCode++);  // compute fractional part of the value
        FUNCTIONS.put("rand", funcCode++);
        FUNCTIONS.put("sin", funcCode++);
        FUNCTIONS.put("cos", funcCode++);
        FUNCTIONS.put("tan", funcCode++);
        FUNCTIONS.put(ROOT, funcCode);


        //Number of arguments for functions.
        FUNC_PARAM = new HashMap<>(6);
        FUNC_PARAM.put("atan2", (byte) 2);
        FUNC_PARAM.put("rootn", (byte) 2);
        FUNC_PARAM.put("max", (byte) 2);
        FUNC_PARAM.put("min", (byte) 2);
        FUNC_PARAM.put("rand", (byte) 0);
    }

    /**
     * Stores only the evaluator and the text. Nothing is checked until parse() runs, which returns
     * this so that callers can chain evaluator.newMathExpression(f).parse().
     */
    protected MathExpression(Evaluator<T> evaluator, String equation) {
        this.evaluator = evaluator;
        this.equationStr = equation;
    }

    /**
     * Fills expression, condition, name, paramList and the flags, and throws RuntimeException with
     * a user-facing message on invalid input. For example, f(x)=x+1; x<10 yields paramList [x],
     * body x+1 and condition x<10.
     */
    public MathExpression<T> parse() {
        String equation = equationStr;
        /*Remove text between quotes (only remove the pairs). Allow Comments in the calculations. So the text between quotes is NOT taken into account when evaluating. */
        equation = removeQuotes(equation);
        /*If there is no space after square root sign add space*/ 
        equation = addSpaceAfterSqrt(equation);
        if (equation.indexOf('|') != -1) {
            throw new RuntimeException("The '|' character is invalid.\n"
                    + "Please use abs(x) function instead if you need the absolute value of a number.");
        }
        isUsingPreviousEquation = false;
        // Shadows the field, which keeps the original text for toString and addToFuncInfo.
        String equationStr = equation.trim();
        // Nothing is parsed, so expression stays null.
        if (equationStr.isEmpty() || equationStr.equals("()")) {
            //do nothing
            return this;
        }
        // Unbalanced input fails here with a message quoting the offending group, before any
        // splitting starts.
        checkBrackets(equationStr);
        // Only the first '=' is examined. In a>=b it belongs to >=, eqIndex becomes -1, and the
        // whole line is parsed as a comparison.
        int eqIndex = equationStr.indexOf('=');
        if (eqIndex > 0) {//ignore the equals sign in <= and >= 
            char beforeEq = equationStr.charAt(eqIndex - 1);
            if (beforeEq == '<' || beforeEq == '>') {
                eqIndex = -1;
            }
        }
        int indexOfSemicolon = findIndexOfSemicolon(equationStr);
        // A ';' is accepted only as the separator before a function condition, so it must come
        // after an '='. Both "x+1; x<3" and "x; f(x)=1" fail here.
        if (
            (eqIndex == -1 && indexOfSemicolon != -1) //if semicolon is defined 
            || 
            (indexOfSemicolon != -1 && eqIndex > indexOfSemicolon) //or equal sign is after semicolon
        ) { 
            throw new RuntimeException("The condition symbol ; is only valid when declaring new functions. It must be at the end of declared function and before the condition.");
        }
        if (eqIndex == -1) {
            // With an SMC license, a line that starts with a doubled operator continues from the
            // previous result: ++5 becomes ~+5 and **2 becomes ~*2.
            if (License.isSMC() //if with SMC license
                    && (equationStr.startsWith("++") || equationStr.startsWith("--") 
                    || equationStr.startsWith("**") || equationStr.startsWith("//") 
                    || equationStr.startsWith("^^"))) {
                equationStr = '~' + equationStr.substring(1);
                isUsingPreviousEquation = true;
            }
            expression = parse(equationStr);
        } else {
            String leftSide = equationStr.substring(0, eqIndex).trim();
            String rightSide = equationStr.substring(eqIndex + 1).trim();
            // Both sides must be non-blank, so =5 and x= fail before anything is parsed.
            if (leftSide.isEmpty()) {
                throw new RuntimeException("Missing left side of = operator.");
            } else if (rightSide.isEmpty()) {
                throw new RuntimeException("Missing right side of = operator.");
            }
            // A plain name on the left, as in r = 2*pi, makes this an assignment: name holds the
            // variable and expression its value.
            if (isValidVarName(leftSide)) {//Detect variables
                isVariable = true;//Variables
                name = leftSide;
                expression = parse(rightSide);
            } else {
                //Detect FUNCTIONS
                int bracketStart = leftSide.indexOf('(');
                // The left side counts as a function head only when a valid name comes before
                // the bracket and the bracket closes at the very end of the left side. Anything
                // else, such as "(x+1)+(y+2)" or "x*(x-1)", is treated as an equation to solve.
                if (bracketStart == -1 || !isValidVarName(leftSide.substring(0, bracketStart).trim()) || indexOfClosingBracket(leftSide.substring(bracketStart)) != leftSide.substring(bracketStart).length() - 1) {
                    //this is not a function such as (x+1)+(y+2)=10
                    parseEquation(leftSide, rightSide);
                    return this;
                }
                isFunction = true;
                name = leftSide.substring(0, bracketStart).trim();
                if (isValidVarName(name)) {
                    //Detect function f(x,y)=
                    String paramStr = leftSide.substring(bracketStart).trim();

                    if (indexOfClosingBracket(paramStr) != paramStr.length() - 1) {
                        //this is not a function such as (x+1)+(y+2)=10
                        parseEquation(leftSide, rightSide);
                        return this;
                    }
                    paramStr = paramStr.trim();
                    if (paramStr.equals("()")) {
                        throw new RuntimeException("New functions need at least one parameter: " + leftSide);
                    }
                    // i ends as the number of parameters collected, and the new FuncInfo receives
                    // it; n only sizes the list.
                    int i = 1;
                    int n = countComma(paramStr) + 1;
                    paramList = new ArrayList<>(n);
                    paramStr = paramStr.substring(1, paramStr.length() - 1);//take what is inside brackets 
                    //collect parameters
                    int commaIndex;
                    // Each name before a separator is checked. f(x,,y) fails with a missing 2nd
                    // parameter, and f(x,2) fails with an invalid 2nd parameter.
                    while ((commaIndex = paramStr.indexOf(PARAMETER_COMMA_CHAR)) != -1) {
                        String currParam = paramStr.substring(0, commaIndex).trim();
                        if (currParam.isEmpty()) {
                            throw new RuntimeException("Missing name for " + i + "th parameter.");
                        } else if (!isValidVarName(currParam)) {
                            throw new RuntimeException("Invalid name for " + i + "th parameter: " + currParam);
                        }
                        paramList.add(currParam);
                        paramStr = paramStr.substring(commaIndex + 1).trim();
                        ++i;
                    }
                    if (paramStr.isEmpty()) {
                        throw new RuntimeException("Missing name for " + i + "th parameter.");
                    } else if (!isValidVarName(paramStr)) {
                        throw new RuntimeException("Invalid name for " + i + "th parameter: " + paramStr);
                    }
                    paramStr = paramStr.trim();
                    paramList.add(paramStr);
                    String funcKey = name;
                    // The function goes into funcTable before its body is parsed, so the body may
                    // call the same name, as in f(x)=x*f(x-1); x>0. An existing entry is reused
                    // and this definition is added to it.
                    FuncInfo<T> funcInfo = evaluator.funcTable.get(funcKey);
                    //register the function
                    if (funcInfo == null) {
                        funcInfo = new FuncInfo<>(i);
                        evaluator.funcTable.put(funcKey, funcInfo);
                    }
                    addToFuncInfo(funcInfo);
                    equationStr = rightSide;
                    // f(x)=x+1
                    indexOfSemicolon = findIndexOfSemicolon(rightSide);   
                    if (indexOfSemicolon != -1) { 
                        String conditionStr = equationStr.substring(indexOfSemicolon + 1).trim();
                        equationStr = equationStr.substring(0, indexOfSemicolon).trim();
                        condition = parse(conditionStr);
                    }
                }
                expression = parse(equationStr);
            }
        }
        return this;
    }

    /**
     * Several definitions can share one FuncInfo, for example f(x)=1; x<0 and f(x)=x; x>=0 both
     * end up in its list. A definition whose trimmed text equals the stored text of a listed one
     * is not added again, so parsing the same line twice does not duplicate it.
     */
    public void addToFuncInfo(FuncInfo<T> funcInfo) {
        String orgEquationStr = equationStr.trim();
        boolean found = false;
        for (MathExpression<T> f : funcInfo.functions) {
            if (orgEquationStr.equals(f.equationStr)) {
                found = true;
                break;
            }
        }
        if (!found) {
            funcInfo.functions.add(this);
        }
    }

    /**
     * Remove text that is inside quotes, e.g. <code>1+2"comment"+3</code> becomes <code>1+2+3</code>.
     * An unclosed quote removes the rest of the text.
     */
    public static String removeQuotes(String equation) {
        // Repeats until no quote is left, pairing the first quote with the next one each time. For
        // example, a"x"b"y"c becomes abc after two rounds.
        int indexOfQuote;
        while ((indexOfQuote = equation.indexOf('"')) != -1) { //remove the comments
            int indexOfClosingQuote = equation.substring(indexOfQuote + 1).indexOf('"');
            if (indexOfClosingQuote == -1) {
                // 1+2"invalid 
                equation = equation.substring(0, indexOfQuote);
            } else {
                // 1+2"valid"+3 -> 1+2+3
                equation = equation.substring(0, indexOfQuote)
                        + equation.substring(indexOfClosingQuote + indexOfQuote + 2); //2 because we don't want " 
            }
        }
        return equation.trim();
    }

    /**
     * Insert a space after the square root sign when an operand follows it directly, e.g. √2 becomes √ 2.
     */
    public static String addSpaceAfterSqrt(String equation) {
        // Each √ followed directly by anything but a space or '(' gets a space, so parseFunctions
        // sees √ 2 as a call; √2 would not match there. ++i steps over the inserted space.
        for (int i = 0; i < equation.length(); i++) {
            if (equation.charAt(i) == ROOT.charAt(0)) {
                if (i + 1 < equation.length() && equation.charAt(i + 1) != ' ' && equation.charAt(i + 1) != '(') {
                    equation = new StringBuilder(equation).insert(i + 1, " ").toString();
                    ++i;
                }
            }
        }
        return equation;
    }

    /**
     * True if the text is not blank but contains nothing except quoted comments.
     */
    public static boolean isComment(String text) {
        // A line holding only "a" in quotes gives true. 1"a" gives false because 1 remains, and
        // blank text also gives false.
        return !text.trim().isEmpty() && removeQuotes(text).trim().isEmpty();
    }

    /**
     * Return the index of semicolon (;) after function (f(x)=x; x<10)
     * @param equationStr e.g. "x+1; x<10"
     * @return index of semicolon; 3 for the example above
     */
    public int findIndexOfSemicolon(String equationStr) {
        // With ',' as the parameter separator, the first ';' is the answer. With ';' as the
        // separator, a ';' inside an argument list leaves an unmatched ')' after it, so the count
        // below is non-zero and the search moves on.
        int semicolonIndex = equationStr.indexOf(';');
        if (PARAMETER_COMMA_CHAR != ';') {//semicolon is not used as parameter separator
            return semicolonIndex;
        }
        //check if inside a function
        int openCount = 0;
        for (int i = semicolonIndex + 1; i < equationStr.length(); i++) {
            char chr = equationStr.charAt(i);
            if (chr == '(') {
                ++openCount;
            } else if (chr == ')') {
                --openCount;
            }
        }
        if (openCount == 0 || semicolonIndex == -1) {
            return semicolonIndex; //not inside parentheses = after function definition
        }
        //inside a function's arguments: a later ';' may still start the condition
        final int next = findIndexOfSemicolon(equationStr.substring(semicolonIndex + 1));
        return next == -1 ? -1 : semicolonIndex + 1 + next;
    }

    /**
     * Each side is first parsed on its own and the nodes are dropped, so an error points at one
     * side and both sides' names are recorded. The kept tree is right minus left, for example 2x=6
     * becomes 6-(2x), which is zero exactly where the equation holds.
     */
    private void parseEquation(String leftSide, String rightSide) {
        //put left side to right side
        name = null;
        parse(leftSide);
        parse(rightSide);
        String equationStr = rightSide + '-' + '(' + leftSide + ')';
        expression = parse(equationStr);
        isFunction = false;
        if (rightSide.trim().isEmpty()) {
            //f(x) == 0
            isEquation = false;
        } else {
            isEquation = true;
            isVariable = false;
        }
    }

    /**
     * Returns the node for one piece of text, trying each reading in a fixed order that is part of
     * the grammar. Operators are split before functions are matched, so sin(x)+1 becomes a '+'
     * node with sin(x) as its first operand. Percent is checked after operators, so in 50+10% it
     * applies to 10 only.
     */
    private MathNode<T> parse(String equationStr) {
        boolean negate = false;
        boolean percentage = false;
        boolean factorial = false;
        equationStr = equationStr.trim();
        //check for numbers
        MathNode<T> num = parseNumber(equationStr, false, false, false);
        if (num != null) {
            return num;
        }
        //check for negative signs: -3
        boolean repeat = true;
        // Leading minus signs are stripped one at a time and each toggles negate, so --3 ends with
        // negate false.
        while (repeat) {
            repeat = false;
            if (equationStr.startsWith("-")) {
                equationStr = equationStr.substring(1);
                negate = !negate;
                repeat = true;
                equationStr = equationStr.trim();
                if (equationStr.isEmpty()) {
                    throw new RuntimeException("Missing right side of negative (-) sign.");
                }
            }
        }

        //check if there is a set of brackets to remove
        if (!equationStr.equals(equationStr = removeBrackets(equationStr))) {
            // The outer minus toggles the inner node's own flag, so -(-(x)) cancels out.
            MathNode<T> bracketNode = parse(equationStr); //return negate 
            if (negate && bracketNode != null) {
                bracketNode.negate = !bracketNode.negate;
            }
            return bracketNode;
        }
        //check again for numbers
        num = parseNumber(equationStr, negate, percentage, factorial);
        if (num != null) {
            return num;
        }
        //check for multiplications
        if (Config.instance.getInputBase() <= 10) {
            equationStr = addMultiplications(equationStr);
        }
        //check for operators
        for (int i = 0; i < BINARY_OPERATORS.length; i++) {
            MathNode<T> operatorNode = parseOperator(BINARY_OPERATORS[i], equationStr);
            if (operatorNode != null) {
                // For every group except '^', a leading minus moves to the first operand: -2*3 is
                // (-2)*3. For '^', -2^2 keeps negate on the power node and means -(2^2).
                if (i <= 4) { //for all operators except ^
                    //move negate to the first operand
                    MathNode<T> child = operatorNode.getChildren().getFirst();
                    if (child != null && negate) {
                        child.negate = !child.negate;
                    }
                    negate = false;
                }
                operatorNode.negate = negate;
                return operatorNode;
            }
        }
        //check for parameters: f(x)=x+1, f(5)
        if (paramList != null && paramList.contains(equationStr)) {
            return new MathNode<>(equationStr, negate, false, false);
        }

        //check for functions
        MathNode<T> functionNode = parseFunctions(equationStr);
        if (functionNode != null) {
            functionNode.negate = negate;
            return functionNode;
        }
        //check for custom functions
        MathNode<T> cFunctionNode = parseCustomFunctions(equationStr);
        if (cFunctionNode != null) {
            cFunctionNode.negate = negate;
            return cFunctionNode;
        }
        // Text shaped like name(...) that matched nothing yet may be a library function. Parsing
        // its definitions can register it in funcTable, and then the custom-function match is
        // tried again.
        int indexOfBracket = indexOfBracketOrSpace(equationStr);
        if (indexOfBracket != -1) {
            String func = equationStr.substring(0, indexOfBracket);
            boolean found = parseLibraryFunctions(func, false);//here we only declare FUNCTIONS
            if (found) {
                //check for custom functions
                cFunctionNode = parseCustomFunctions(equationStr);
                if (cFunctionNode != null) {
                    cFunctionNode.negate = negate;
                    return cFunctionNode;
                }
            }
        }

        //check for percentage sign: 3%
        String result = endsWithOperator(equationStr, "%");
        if (result != null) {
            equationStr = result;
            MathNode<T> node = parse(equationStr);
            if (node != null) {
                node.negate = negate;
                node.percentage = true;
                node.factorial = false;
            }
            return node;
        }
        //check for factorial sign: 3!
        result = endsWithOperator(equationStr, "!");
        if (result != null) {
            equationStr = result;
            MathNode<T> node = parse(equationStr);
            if (node != null) {
                node.negate = negate;
                node.percentage = percentage;
                node.factorial = true;
            }
            return node;
        }

        //check if variables were declared previously
        if (evaluator.varTable.get(equationStr) != null) {
            isUsingPreviousEquation |= equationStr.equals("~");
            if (!usedVariables.contains(equationStr)) {
                usedVariables.add(equationStr);
            }
            return new MathNode<>(equationStr, negate, percentage, factorial);
        }
        // Subclass hook; here it returns null, so parsing moves on.
        MathNode<T> graphVariableNode = parseGraphVariables(equationStr, negate, percentage, factorial);
        if (graphVariableNode != null) {
            return graphVariableNode;
        }
        // ~ is accepted even without a varTable entry. pi and e take their value from
        // evaluator.math when the line is parsed.
        switch (equationStr) {
            case "~":
                isUsingPreviousEquation = true;
                return new MathNode<>(equationStr, negate, percentage, factorial);
            case "pi":
                return new MathNode<>(equationStr, negate, percentage, factorial, evaluator.math.pi());
            case "e":
                return new MathNode<>(equationStr, negate, percentage, factorial, evaluator.math.exp(null));
        }
        //check for library declarations
        parseLibraryFunctions(equationStr, true);//here we only declare variables

        //check again if variables were declared from library
        if (evaluator.varTable.get(equationStr) != null) {
            if (!usedVariables.contains(equationStr)) {
                usedVariables.add(equationStr);
            }
            return new MathNode<>(equationStr, negate, percentage, factorial);
        }

        //check for numbers
        MathNode<T> num1 = parseNumber(equationStr, negate, percentage, factorial);
        if (num1 != null) {
            return num1;
        }
        // With auto-declare off, any unresolved name ends parsing with an error.
        if (!isAutoDeclare()) {
            throw new RuntimeException("'" + equationStr + "' is not declared!");
        }
        //functions
        if (indexOfBracket == -1) {
            //check for parameters: f(x)=x+1, f(5)
            if (paramList != null && paramList.contains(equationStr)) {
                //parameter of the function being declared
                return new MathNode<>(equationStr, negate, percentage, factorial);
            }
            //This is a variable
            if (isValidVarName(equationStr)) {
                if (!usedVariables.contains(equationStr)) {
                    usedVariables.add(equationStr);
                }
                // Only names missing from varTable are listed, each once.
                if (evaluator.varTable.get(equationStr) == null && !newExpressionNames.contains(equationStr)) {
                    newExpressionNames.add(equationStr);
                }
                return new MathNode<>(equationStr, negate, percentage, factorial);
            }
            throw new RuntimeException('\'' + equationStr + "' is not a valid variable name!\n"
                    + "Valid names should start with a letter and not contain special characters.");
        }
        //Custom Functions:
        String funcName = equationStr.substring(0, indexOfBracket);
        if (isValidVarName(funcName)) {
            //suggest a new function with generated parameter names, e.g. f(x,y)
            int commas = countComma(equationStr.substring(indexOfBracket));
            char c;
            if (commas < 3) {
                c = 'x';
            } else {
                c = 'a';
            }
            // One letter per parameter with a separator between each pair; two commas give x,y,z
            // in five characters.
            char[] params = new char[1 + commas * 2];
            int i;
            for (i = 0; i < commas * 2; i += 2) {
                params[i] = c;
                params[i + 1] = PARAMETER_COMMA_CHAR;
                c++;
            }
            params[i] = c;
            String funcNameParam = funcName + "(" + new String(params) + ")";
            // The generated head is listed, and null is returned in place of a node.
            newExpressionNames.add(funcNameParam);
            return null;
        }
        throw new RuntimeException('\'' + funcName + "' is not a valid function name!\n"
                + "Valid names should start with a letter and not contain special characters.");
    }

    /**
     * True when the '(' at indexOfOpeningBracket closes at the last character. For f(x) with index
     * 1, the match is at 2 within the substring, and 2+1 = 3 is the last index.
     */
    public boolean endsWithClosingBracket(String equationStr, int indexOfOpeningBracket) {
        return indexOfClosingBracket(equationStr.substring(indexOfOpeningBracket)) + indexOfOpeningBracket == equationStr.length() - 1;
    }

    /**
     * Finds where a call's name ends. A space counts only if it comes before a '(', so f (x) gives
     * 1. Otherwise the '(' counts only when its match is the last character: f(x) gives 1, while
     * f(x)+1, sin x and x give -1.
     */
    private int indexOfBracketOrSpace(String equationStr) {
        int indexOfBracket = equationStr.indexOf('(');
        int indexOfSpace = equationStr.indexOf(' ');
        if (indexOfSpace != -1 && indexOfSpace < indexOfBracket) {
            return indexOfSpace;
        }
        if (indexOfBracket != -1 && endsWithClosingBracket(equationStr, indexOfBracket)) {
            return indexOfBracket;
        }
        return -1;
    }

    /**
     * Returns the trimmed text without one trailing op, or null when op is not last. "3 %" gives
     * 3, while a lone % or 3%% throws.
     */
    private String endsWithOperator(String equationStr, String op) {
        equationStr = equationStr.trim();
        if (equationStr.endsWith(op)) {
            equationStr = equationStr.substring(0, (equationStr.length() - 1));
            if (equationStr.trim().isEmpty()) {
                throw new RuntimeException("There must be a value before operator " + op);
            }
            equationStr = equationStr.trim();
            if (equationStr.endsWith(op)) {
                throw new RuntimeException("The " + op + " sign is repeated twice or more in "
                        + equationStr + op + ". Remove the extras!");
            }
            return equationStr;
        }
        return null;
    }

    /**
     * A NumberFormatException from either factory means the text is not a number, and null lets
     * parse(String) try the next reading. In base 10 the text goes through Util.createNumberBig
     * first.
     */
    private MathNode<T> parseNumber(String equationStr, boolean negate, boolean percentage, boolean factorial) {
        try {
            T number;
            if (Config.instance.getInputBase() == 10) {
                number = evaluator.math.createNumber(Util.createNumberBig(equationStr));
            } else {
                number = evaluator.math.createNumber(equationStr);
            }
            return new MathNode<>(equationStr, negate, percentage, factorial, number);
        } catch (NumberFormatException e) {
            //not a number   
        }
        return null;
    }

    /**
     * Each definition string of the LibraryDB entry is parsed as its own MathExpression, and
     * parsing a function definition registers it with this evaluator. When evaluate is set, each
     * one is also evaluated, and a NAResultException is logged rather than thrown. The result says
     * whether the entry exists, not whether its definitions succeeded.
     */
    private boolean parseLibraryFunctions(String func, boolean evaluate) {
        boolean found = false;
        LibraryInfo info = LibraryDB.getInstance().getFunction(func);
        if (info != null) {
            for (String f : info.getFunctionsAsArray()) {
                MathExpression<T> expression = evaluator.newMathExpression(f).parse();
                if (evaluate) {
                    try {
                        evaluator.evaluate(expression, false);
                    } catch (NAResultException e) {
                        Log.exception(e);
                    }
                }
            }
            //we got one function or variable from library                            
            found = true;
        }
        return found; 
    }

    /**
     * Detect multiplications and add missing multiplication symbol.<BR>For example, "3a" => "3*a";
     * "a b" => "a*b"; "(a)(b)" => "(a)*(b)"
     */
    private String addMultiplications(String equationStr) {
        //check for a number directly followed by a name, e.g. 3a
        int i = 0;
        // Pass 1: a number followed by a name gets '*'. The do loop moves i just past the next
        // digit or decimal character.
        while (i < equationStr.length()) {
            char firstChar;
            do {
                firstChar = equationStr.charAt(i++);
            } while (firstChar != DECIMAL_CHAR && !Character.isDigit(firstChar) && i < equationStr.length());
            have_number: {
                // If a letter or '_' comes before that digit, the digit belongs to a name such as
                // x2, so the rest of the name is skipped unchanged.
                if (i > 1 && isLetter(equationStr.charAt(i - 2))) {
                    for (;;) {
                        if (i >= equationStr.length()) {
                            break;
                        }
                        char c = equationStr.charAt(i);
                        if (Character.isDigit(c) || isLetter(c)) {
                            i++;
                        } else {
                            break;
                        }
                    }
                    break have_number;
                }
                // Otherwise the scan skips the rest of the number, then any spaces, to reach what
                // follows it.
                for (;;) {
                    if (i >= equationStr.length()) {
                        break;
                    }
                    char c = equationStr.charAt(i);
                    if (Character.isDigit(c) || c == DECIMAL_CHAR) {
                        i++;
                    } else {
                        break;
                    }
                }
                boolean foundSpace = false;
                for (;;) {
                    if (i >= equationStr.length()) {
                        break;
                    }
                    char c = equationStr.charAt(i);
                    if (c == ' ') {
                        i++;
                        foundSpace = true;
                    } else {
                        break;
                    }
                }
                if (i == equationStr.length()) {
                    break have_number;
                }
                char nextChar = equationStr.charAt(i);
                // A letter or √ right after the number, or a digit after a space, is examined.
                // Only a non-digit gets '*', so 3a becomes 3*a and "2 3" stays as written.
                if (isLetter(nextChar) || nextChar == ROOT.charAt(0) || (Character.isDigit(nextChar) && foundSpace)) {
                    String rightSide = equationStr.substring(i);
                    if (notStartWithAndOr(rightSide)) {
                        // An exponent such as E5 after 2 stays part of the number instead of
                        // becoming 2*E5.
                        int exponentLength = scientificExponentLength(rightSide);
                        if (exponentLength != -1) {
                            i += exponentLength;
                            break have_number;
                        }
                        if (!Character.isDigit(rightSide.charAt(0))) {
                            equationStr = equationStr.substring(0, i) + '*' + rightSide;
                        }
                    } else {
                        break have_number;
                    }
                }
            }
        }
        //check for "a b" (abc xyz, OR...)
        for (int i1 = 0; i1 < equationStr.length(); ) {
            char firstChar;
            do {
                firstChar = equationStr.charAt(i1++);
            } while (i1 < equationStr.length() && !Character.isLetter(firstChar));
            while (i1 < equationStr.length()) {
                char c = equationStr.charAt(i1);
                if (Character.isLetter(c)) {
                    i1++;
                } else {
                    break;
                }
            }
            if (i1 < equationStr.length() && (equationStr.charAt(i1) == ROOT.charAt(0)
                    || (equationStr.charAt(i1) == ' ' && notEndWithFunction(equationStr.substring(0, i1))))) {
                for (;;) {
                    if (!(i1 < equationStr.length() && equationStr.charAt(i1) == ' ')) {
                        break;
                    }
                    i1++;
                }
                if (i1 < equationStr.length() && (Character.isLetter(equationStr.charAt(i1))
                        || equationStr.charAt(i1) == ROOT.charAt(0))) {
                    String leftSide = equationStr.substring(0, i1);
                    String rightSide = equationStr.substring(i1);
                    if (!endsWithAndOr(leftSide) && notStartWithAndOr(rightSide)) {
                        equationStr = leftSide + '*' + rightSide;
                    }
                }
            }
        }
        // Pass 3 rebuilds the text one bracket group at a time. It adds '*' before a group that
        // follows a digit or a known name, and after a group that is followed by a value: 2(x)
        // gives 2*(x) and (a)(b) gives (a)*(b).
        String s = equationStr;
        equationStr = "";
        for (int openBracket; (openBracket = s.indexOf('(')) != -1; ) {
            equationStr += s.substring(0, openBracket);
            // The text before the group is trimmed unless it contains " and " or " or ", because
            // parseOperator needs those spaces to recognise them.
            if (!(equationStr.contains(" and ") || equationStr.contains(" or "))) {
                equationStr = equationStr.trim();
            }
            /*Append * or check for function*/
            if (!equationStr.trim().isEmpty()) {
                char prevChar = equationStr.charAt(equationStr.length() - 1);
                // Nothing is inserted when the text ends with a function name, so sin(x) and f(x)
                // stay calls.
                if (notEndWithFunction(equationStr)) {
                    if (Character.isDigit(prevChar)) {
                        equationStr += '*';
                    } else if (Character.isLetter(prevChar)) {
                        // The loop copies every earlier character, so var is the whole text
                        // gathered before the bracket. It gets '*' when that text is pi, e, a
                        // variable in varTable, a parameter of the definition being parsed or a
                        // graph variable; for example, pi(2) becomes pi*(2).
                        StringBuilder var = new StringBuilder(prevChar + "");
                        for (int i2 = equationStr.length() - 2; i2 >= 0; --i2) {
                            var.insert(0, equationStr.charAt(i2));
                        }
                        if (var.toString().equals("pi") || var.toString().equals("e")
                                || evaluator.varTable.containsKey(var.toString())
                                || (isFunction && paramList.contains(var.toString()))) {
                            //append * after pi, e, variables and parameters
                            equationStr += '*';
                        } else if (isGraphVariable(var.toString())) {
                            equationStr += '*';
                        }
                    }
                }
            }
            // Get the bracket expression (...)
            s = s.substring(openBracket);
            // On text that starts with '(', indexOfClosingBracket returns the matching ')', so the
            // group is copied whole, nested brackets included.
            int closeBracket = indexOfClosingBracket(s);
            equationStr += s.substring(0, closeBracket + 1);
            //after brackets
            s = s.substring(closeBracket + 1);
            // After the group, the next non-space character decides: a '(', a digit, a letter or √
            // gets '*' unless the rest starts with and/or.
            if (!s.isEmpty()) {
                char nextChar = s.trim().charAt(0);
                if ((nextChar == '(' || Character.isDigit(nextChar)
                        || Character.isLetter(nextChar) || nextChar == ROOT.charAt(0)) && notStartWithAndOr(s)) {
                    equationStr += '*';
                }
            }
        }
        equationStr += s;
        return equationStr;
    }

    /**
     * Returns the length of a leading E, optional sign and digits, or -1 when the text does not
     * start that way. "E-5+1" gives 3 and "E5" gives 2, while "E2.5" and "Ex" give -1. Only an
     * uppercase E is recognised.
     */
    private int scientificExponentLength(String ePlusExponent) {
        ePlusExponent = ePlusExponent.trim();
        if (ePlusExponent.length() < 2) {
            return -1;
        }
        char c = ePlusExponent.charAt(0);
        if (c == 'E') {
            char secondChar = ePlusExponent.charAt(1);
            int exponentIndex;
            if (secondChar == '-' || secondChar == '+') {
                exponentIndex = 2;
            } else {
                exponentIndex = 1;
            }
            if (exponentIndex >= ePlusExponent.length() || !Character.isDigit(ePlusExponent.charAt(exponentIndex))) {
                return -1;
            }
            for (int i = exponentIndex; i < ePlusExponent.length(); i++) {
                c = ePlusExponent.charAt(i);
                if (c == DECIMAL_CHAR) {
                    return -1;
                }
                if (!Character.isDigit(c)) {
                    return i;
                }
            }
            return ePlusExponent.length();
        }
        return -1;
    }

    /**
     * Subclass hook; always false here.
     */
    protected boolean isGraphVariable(String s) {
        return false;
    }

    /**
     * Counts '_' as a letter, so pass 1 treats x_2 as a name and does not insert '*'.
     */
    private boolean isLetter(char c) {
        return Character.isLetter(c) || c == '_';
    }

    /**
     * Tests only the prefix of the trimmed text, so any text beginning with those letters counts.
     */
    public boolean notStartWithAndOr(String rightSide) {
        return !rightSide.trim().startsWith("and") && !rightSide.trim().startsWith("or");
    }

    public boolean endsWithAndOr(String leftSide) {
        return leftSide.trim().endsWith("and") || leftSide.trim().endsWith("or");
    }

    /**
     * @return true if the text does not end with the name of a built-in, custom or library function
     */
    protected boolean notEndWithFunction(String equationStr) {
        Iterator<String> func = FUNCTIONS.keySet().iterator();
        while (func.hasNext()) {
            if (equationStr.toLowerCase().endsWith(func.next())) {
                return false;
            }
        }
        func = evaluator.funcTable.keySet().iterator();
        while (func.hasNext()) {
            if (equationStr.endsWith(func.next())) {
                return false;
            }
        }
        Collection<LibraryInfo> libraryFunc = LibraryDB.getInstance().getList(2);
        for (LibraryInfo f : libraryFunc) {
            if (equationStr.endsWith(f.getName())) {
                return false;
            }
        }
        return true;
    }

    /**
     * True for valid names that: <ol> <li>start with a letter; <li>do not contain special characters. </ol>
     */
    public static boolean isValidVarName(String equationStr) {
        equationStr = equationStr.trim();
        if (equationStr.isEmpty()) {
            return false;
        }
        if (!Character.isUnicodeIdentifierStart(equationStr.charAt(0))) {
            return false;
        }
        for (int i = 1; i < equationStr.length(); i++) {
            char c = equationStr.charAt(i);
            if (!Character.isUnicodeIdentifierPart(c)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Splits the text at every occurrence of the given operators outside brackets, producing one
     * node with all operands as children. For 1+2-3 the children are 1, 2 and 3, with codes 10, 11
     * and 0. Returns null when no operator is found, so parse(String) moves on to the next
     * precedence group.
     */
    private MathNode<T> parseOperator(String[] operators, String equationStr) {
        MathNode<T> root = null;
        int lastIndex = 0;
        String op = "";
        for (int index = 0; index < equationStr.length(); index++) {

            // A '(' jumps to its matching ')', leaving operators inside brackets to the recursive
            // parse of that operand.
            String str = equationStr.substring(index);
            if (str.charAt(0) == '(') {
                index += indexOfClosingBracket(str);
                continue;
            }
            for (String operator : operators) {
                op = operator;
                // At the very end of the text, " and " and " or " lose their trailing space, so a
                // dangling "x or" still matches and then fails as a missing right side.
                if (str.length() < op.length() && op.endsWith(" ")) {
                    op = op.substring(0, op.length() - 1);
                }
                if (str.startsWith(op)) {
                    String leftOfOperator = equationStr.substring(lastIndex, index).trim();
                    char leftSideLastChar = leftOfOperator.length() - 1 >= 0 ? leftOfOperator.charAt(leftOfOperator.length() - 1) : ' ';
                    // In 3*-4 the '-' is skipped during the +/- pass; the '*' group then splits
                    // the text into 3 and -4.
                    if (op.equals("-") && (leftOfOperator.isEmpty() || leftSideLastChar == '+' || leftSideLastChar == '-'
                            || leftSideLastChar == '*' || leftSideLastChar == '/' || leftSideLastChar == '^')) {
                        //The sign of the right (negative sign) Example: 3--4 => 3 - (-4)
                        continue;
                    }
                    // A sign right after digit-E belongs to a number such as 2E-5. In 2E-5+1 the
                    // exponent length is 3, so index moves from 2 to 3 and scanning resumes at the
                    // '+'.
                    if ((op.equals("-") || op.equals("+")) && leftSideLastChar == 'E' && leftOfOperator.length() - 2 >= 0
                            && Character.isDigit(leftOfOperator.charAt(leftOfOperator.length() - 2))) {
                        int exponentLength = scientificExponentLength("E" + equationStr.substring(index));
                        if (exponentLength != -1) {
                            index += exponentLength - 2;
                            break;
                        }
                    }
                    //it contains operator 
                    if (root == null) {
                        root = new MathNode<>(equationStr);
                    }
                    if (leftOfOperator.trim().isEmpty()) {
                        throw new RuntimeException("Missing left side of the " + op + " operator\n:" + equationStr);
                    }
                    MathNode<T> leftSide = parse(leftOfOperator);
                    root.addChild(leftSide, operatorCodes.get(op));
                    // Scanning resumes after the operator, and index is set so that the loop's
                    // increment lands just past it.
                    lastIndex = index + op.length(); //continue after the operator
                    index = index + op.length() - 1;
                    break;
                }
            }
        }
        // The text after the last operator is the final operand; it is required and gets code 0.
        if (root != null) {
            String rightOfOperator = equationStr.substring(lastIndex);
            if (rightOfOperator.trim().isEmpty()) {
                throw new RuntimeException("Missing right side of the " + op + " operator:\n" + equationStr);
            }
            MathNode<T> rightSide = parse(rightOfOperator);
            root.addChild(rightSide, (byte) 0);
        }
        return root;
    }

    /**
     * Matches text that is exactly one built-in call, written as name(args) or as name, space,
     * argument, and checks the argument count against FUNC_PARAM. The node gets one child carrying
     * the function code: the argument, a separator node for several arguments, or 0 for rand().
     */
    private MathNode<T> parseFunctions(String equationStr) {
        //only match if the whole string is a single call of a built-in function such as sin(x)
        String func = null;
        int longest = 0;
        // Keys come in map order, so the longest prefix is chosen explicitly: sinh(x) starts with
        // both sin and sinh and gets sinh.
        for (String f : FUNCTIONS.keySet()) { //find the longest length, e.g. asin and not sin
            if (equationStr.startsWith(f)) {
                int len = f.length();
                if (longest < len) {
                    longest = len;
                    func = f;
                }
            }
        }
        if (func == null) {
            return null;
        }
        Byte funcCode = FUNCTIONS.get(func);
        if (funcCode != null) {
            //Get the number of arguments the function can take
            Byte expectedNumOfParams = FUNC_PARAM.get(func);
            if (expectedNumOfParams == null) {
                expectedNumOfParams = 1;
            }
            int openBracket = func.length();
            String afterBracket = equationStr.substring(openBracket);
            //accept: sin(x), accept sin x
            if (!afterBracket.startsWith("(") && !afterBracket.startsWith(" ") && !afterBracket.trim().isEmpty()) {
                return null;
            }
            String param = "()";
            // With nothing after the name, as for a bare rand, the argument list counts as empty.
            if (!afterBracket.trim().isEmpty()) {
                int closeBracket = indexOfClosingBracket(afterBracket);
                // Anything after the closing bracket means the text is not a single call. For
                // "(x)(y)" the bracket closes at 2, before the last index 5, so null is returned.
                if (closeBracket < afterBracket.trim().length() - 1) {
                    return null;
                }
                param = afterBracket.substring(0, (closeBracket + 1)).trim();
            }
            /*Validate the number of parameters for the function. E.g. sin(x,y) is not valid*/
            int currNumOfParams;
            if (param.equals("()")) {
                currNumOfParams = 0;
            } else {
                currNumOfParams = countComma(param) + 1;
            }
            // sin(x,y) and max(1) fail here. An empty call counts 0 arguments, which only rand
            // accepts.
            if (currNumOfParams != expectedNumOfParams) {
                throw new RuntimeException("Wrong number of parameters. Function '" + func
                        + "' takes " + expectedNumOfParams + " parameter"
                        + (expectedNumOfParams > 1 ? "s" : "") + '.');
            }
            MathNode<T> root = new MathNode<>(equationStr);
            // For "()", removeBrackets throws on the empty inside; the exception is caught, and
            // param stays "()", which the zero-argument branch ignores.
            try {
                param = removeBrackets(param);
            } catch (Exception e) {
                //empty brackets, e.g. rand()
            }
            if (currNumOfParams == 0) {
                root.addChild(parse("0"), funcCode); //pass in a fake 0 for rand()
            } else if (currNumOfParams == 1) {
                root.addChild(parse(param), funcCode);
            } else {
                // Several arguments are split on the parameter separator into one node whose
                // children are the arguments.
                root.addChild(parseOperator(new String[]{String.valueOf(PARAMETER_COMMA_CHAR)}, param), funcCode);
            }
            return root;
        }
        return null;
    }

    /**
     * Strips one outer pair only when the leading '(' closes at the end. (a+b) gives a+b and ((a))
     * gives (a), while (a)+(b) is returned unchanged. Empty content throws.
     */
    private String removeBrackets(String param) {
        param = param.trim();
        if (param.charAt(0) == '(' && indexOfClosingBracket(param) == param.length() - 1) {
            /*Remove one outer pair of brackets: (a+b) => a+b*/
            param = param.substring(1, param.length() - 1);
        }
        if (param.trim().isEmpty()) {
            throw new RuntimeException("Invalid entry: empty brackets ()");
        }
        return param;
    }

    /**
     * Matches a call of a function already in funcTable. The name is the text before the bracket
     * or space, or the whole text when neither applies. Once the name is known, an argument list
     * must follow, and its size must equal the stored parameter count. The node keeps the FuncInfo
     * and one child holding the argument or a separator node.
     */
    private MathNode<T> parseCustomFunctions(String equationStr) {
        int n = indexOfBracketOrSpace(equationStr);
        if (n == -1) { 
            n = equationStr.length(); // no bracket: the whole string is the name
        }
        String func = equationStr.substring(0, n).trim();
        FuncInfo<T> funcInfo = evaluator.funcTable.get(func);
        if (funcInfo != null) {
            int expectedNumOfParams = funcInfo.numOfParameters;
            int openBracket = func.length();
            // A known name with no argument list, such as f alone, throws here instead of
            // returning null.
            if (openBracket < equationStr.length()
                    && (equationStr.charAt(openBracket) == '(' || equationStr.charAt(openBracket) == ' ')) {
                int closeBracket = openBracket + indexOfClosingBracket(equationStr.substring(openBracket));
                String param = equationStr.substring(openBracket, closeBracket + 1);
                param = param.trim();
                // The "()" test is separate because an empty list still counts as one parameter by
                // its commas.
                if (countComma(param) + 1 != expectedNumOfParams || param.equals("()")) {
                    throw new RuntimeException("Wrong number of parameters. Function '" + func + "' takes "
                            + expectedNumOfParams + " parameter" + (expectedNumOfParams > 1 ? "s" : "") + '.');
                }
                MathNode<T> root = new MathNode<>(equationStr);
                param = removeBrackets(param);
                if (expectedNumOfParams == 1) {
                    root.addChild(parse(param), (byte) 0);
                } else {
                    root.addChild(parseOperator(new String[]{String.valueOf(PARAMETER_COMMA_CHAR)}, param), (byte) 0);
                }
                root.functions = funcInfo;
                usedVariables.add(func);
                return root;
            } else {
                throw new RuntimeException("Opening bracket expected after the function '" + func + '\'');
            }
        }
        return null;
    }

    /**
     * Subclass hook; returns null here.
     */
    protected MathNode<T> parseGraphVariables(String equationStr, boolean negate, boolean percentage, boolean factorial) {
        return null;
    }

    /**
     * Works in two modes. For text starting with '(', it returns the index of the matching ')' and
     * throws if there is none. Otherwise it marks the end of an argument written without brackets:
     * the index just before the first top-level character that is not a letter, digit, space, ',',
     * '.', ';' or √, or else the last index. " x+1" gives 1 and " 2" gives 1.
     */
    private int indexOfClosingBracket(String str) {
        boolean bracket = str.charAt(0) == '(';
        int openCount = 0;
        for (int i = 0; i < str.length(); i++) {
            char chr = str.charAt(i);
            switch (chr) {
                case '(':
                    openCount++;
                    break;
                case ')':
                    --openCount;
                    if (bracket) {
                        if (openCount == 0) {
                            return i;
                        }
                    }
                    break;
                default:
                    //not bracket
                    if (!bracket && openCount == 0) {
                        //accepted characters: sin (x) or sin(x) or sin3-x
                        if (!(chr == ' ' || chr == ',' || chr == '.' || chr == ';'
                                || Character.isLetterOrDigit(chr) || chr == ROOT.charAt(0))) {
                            return i - 1;
                        }
                    }
                    break;
            }
        }
        if (!bracket) {
            return str.length() - 1;
        }
        throw new RuntimeException("Missing closing bracket in: " + str);
    }

    /**
     * Raise an exception if there are missing brackets
     */
    private void checkBrackets(String str) {
        int openCount = 0;
        int start = 0;
        for (int i = 0; i < str.length(); i++) {
            char chr = str.charAt(i);
            if (chr == '(') {
                if (openCount == 0) {
                    start = i;
                }
                openCount++;
            } else if (chr == ')') {
                if (--openCount < 0) {
                    throw new RuntimeException("Too many closing brackets in: " + str.substring(start, i + 1));
                }
            }
        }
        if (openCount != 0) {
            throw new RuntimeException("Missing closing bracket in: " + str.substring(start));
        }
    }

    /**
     * Counts parameter separators at depth 0 inside one outer pair, skipping nested groups:
     * (1,max(2,3)) gives 1 and () gives 0. A leading '(' is taken to close at the last character.
     */
    private int countComma(String s) {
        if (s.charAt(0) == '(') {
            s = s.substring(1, s.length() - 1);
        }
        int count = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '(') {
                i += indexOfClosingBracket(s.substring(i));
            } else if (s.charAt(i) == PARAMETER_COMMA_CHAR) {
                count++;
            }
        }
        return count;
    }

    /**
     * Subclass hook that lets unknown names become new variables or generated function heads;
     * returns true here.
     */
    protected boolean isAutoDeclare() {
        return true;
    }

    /**
     * @return the expression as string
     */
    @Override
    public String toString() {
        return equationStr;
    }

    /**
     * Passes this expression to its evaluator, with saveAsPrevResult unchanged.
     */
    public T evaluate(boolean saveAsPrevResult) {
        return evaluator.evaluate(this, saveAsPrevResult);
    }

    /**
     * Delegates to the evaluator's solver with the unknown's name and the panel.
     */
    public LinkedList<T> solve(String varName, EquationPanel panel) throws NAResultException {
        return evaluator.solver.solve(this, varName, panel);
    }

}
