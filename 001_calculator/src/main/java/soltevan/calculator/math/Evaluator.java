/*
 * Evaluates parsed expression trees over any numeric type through a pluggable MathLib. The public
 * evaluate first runs evaluateAllFunctions, which walks the tree with an explicit stack and fills
 * each user function's result cache from the innermost calls outward. Only then does it run the
 * recursive private evaluate, which reads user-function results from those caches and throws when
 * one is missing. Leaves resolve through node literals, function parameters, the shared varTable
 * and finally library definitions, and most operator codes select a MathLib call. Angle
 * conversions read the unit from the global Config, and results can be saved back into varTable
 * under "~" and under the expression's name.
 */
package soltevan.calculator.math;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import soltevan.calculator.util.Config;
import soltevan.calculator.util.LibraryDB;
import soltevan.calculator.util.LibraryInfo;

public class Evaluator<T extends Number> {

    public static final int ANGLE_RADIAN = 1;  // Angle in Radian
    public static final int ANGLE_DEGREE = 2;  // Angle in Degree
    public static final int ANGLE_GRADIAN = 3;  // Angle in Gradian
    public static Evaluator<? extends Number> instance;        // Single instance pointer to Evaluator
    public final Map<String, FuncInfo<T>> funcTable = new HashMap<>();   // Default Function List
    /**
     * Global variables used in leaf lookups; evaluate writes the "~" previous result and named
     * assignments here, and a function's parameter table is consulted before these entries.
     */
    public final Map<String, T> varTable = new HashMap<>();           // Default Variable List
    public final MathLib<T> math;
    /**
     * Built during field initialisation, so the solver receives this before the constructor body
     * has assigned math.
     */
    protected final EquationSolver<T> solver = new EquationSolver<>(this);  // Equation solver

    public Evaluator(MathLib<T> math) {
        this.math = math;
    }

    public MathExpression<T> newMathExpression(String equation) {
        return new MathExpression<>(this, equation);
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Evaluation //////////////////////////////////////////////////////////////////
    public T evaluate(MathExpression<T> mathExpression,
                      boolean saveAsPrevResult) throws NAResultException {
        // Must run first: the private evaluate only reads user-function results from
        // FuncInfo.cache and throws NAResultException when one is absent, so every call in the
        // tree is computed and cached here beforehand.
        evaluateAllFunctions(mathExpression.expression, null);
        final T result = evaluate(mathExpression.expression, null);
        // A null result leaves "~" and the named variable untouched; the caller still receives
        // null.
        if (result != null) {
            if (saveAsPrevResult) {  // Replace the value of ~
                varTable.put("~", result);
            }
            if (mathExpression.isVariable) {
                varTable.put(mathExpression.name, result);  // Add variable
            }
        }
        return result;
    }

    /***
     * Evaluates full mathematical equation.
     * @param root       Equation tree (node) to evaluate
     * @param paramTable Parameter which the value contains
     * @return Evaluation result
     * @throws NAResultException Thrown if the result cannot be evaluated.
     */
    private T evaluate(MathNode<T> root,
                       Map<String, T> paramTable) throws
            NAResultException {
        // A null node ends evaluation with NAResultException rather than a NullPointerException
        // further down.
        if (root == null) {
            throw new NAResultException();
        }

        T val = null;

        // Leaf resolution order is literal value, then function parameter, then global variable,
        // then library definition, so a parameter hides a global variable of the same name.
        if (root.getChildren().isEmpty()) {  // Variables
            if (root.value != null) { // MathNode value
                val = root.value;  // Node has its value
            } else {
                // Get variable value
                if (paramTable != null) {  // Function parameters
                    val = paramTable.get(root.equationStr);
                }
                if (val == null) {
                    val = varTable.get(root.equationStr); // Get variable value
                }
                if (val == null) {  // variable name == LibraryInfo.name
                    LibraryInfo function =
                            LibraryDB.getInstance().getFunction(root.equationStr);
                    if (function != null) {
                        val = evaluate(newMathExpression(function.getFunctions()
                                        .substring(function.getFunctions().indexOf('=') + 1))
                                .parse(), false);
                    }
                }
                if (val == null) {  // Raise exception
                    throw new NAResultException("Missing value for '" + root.equationStr + "' variable!");
                }
            }
        } else {  // Sub-trees
            // The first child is evaluated before any branch is chosen: for one-child nodes it is
            // the function argument, for operator chains it is the left-most operand.
            MathNode<T> child = root.getChildren().getFirst();
            val = evaluate(child, paramTable);

            if (root.getChildren().size() == 1) {
                if (root.functions != null) {  // User-function
                    // Get function information.
                    FuncInfo<T> funcInfo = root.functions;
                    // Parameter names are taken from the first definition only.
                    MathExpression<T> func = funcInfo.functions.getFirst();

                    // Extract parameters list
                    Map<String, T> newParamTable = new HashMap<>();
                    // The first parameter is bound to the whole child's value and the rest to the
                    // child's children at index 1 onward, each evaluated in the caller's parameter
                    // table.
                    newParamTable.put(func.paramList.getFirst(), val);
                    for (int i = 1; i < func.paramList.size(); i++) {
                        newParamTable.put(func.paramList.get(i),
                                evaluate(child.getChildren().get(i), paramTable));
                    }

                    // Get value from cache.
                    val = funcInfo.cache.get(newParamTable);
                    // The key is a freshly built map, but HashMap equality compares contents, so
                    // it matches the entry evaluateAllFunctions cached for the same argument
                    // values. A miss means that pass never computed this call.
                    if (val == null) {  // Exception raised
                        throw new NAResultException();
                    }
                } else {  // Library and Constant function
                    // Get the value of this sub-tree (1 child)
                    if (root.getOperators().getFirst() != null) {  // Library and Constant function
                        // Reached only when the first operator code is set; with no code the
                        // child's value passes through unchanged.
                        T bigResult = null;
                        switch (root.getOperators().getFirst()) {
                            case 127 -> bigResult = val;  // identity
                            case 55 -> bigResult = math.sqrt(val);
                            // Forward trig functions take their argument in the configured unit
                            // and convert it to radians first: in degree mode sin of 30 becomes
                            // sin(30·π/180) = sin(π/6) = 0.5.
                            case 54 -> bigResult = math.tan(getRadianAngle(val));
                            case 53 -> bigResult = math.cos(getRadianAngle(val));
                            case 52 -> bigResult = math.sin(getRadianAngle(val));
                            case 51 -> bigResult = math.random();
                            // The absolute value is taken first, so the sign is dropped: -2.75
                            // gives 2.75 - 2 = 0.75.
                            case 50 -> {  // fractional part
                                T abs = math.abs(val);
                                bigResult = math.subtract(abs, math.integer(abs));
                            }
                            case 49 -> bigResult = math.tanh(getRadianAngle(val));
                            case 48 -> bigResult = math.cosh(getRadianAngle(val));
                            case 47 -> bigResult = math.sinh(getRadianAngle(val));
                            case 46 -> bigResult = math.signum(val);
                            case 45 -> bigResult = math.round(val);
                            case 44 -> bigResult = math.integer(val);
                            // Two-argument functions ignore val and re-evaluate the child's own
                            // first two children, which hold the argument list.
                            case 43 -> {  // min
                                T v1 = evaluate(child.getChildren().get(0), paramTable);
                                T v2 = evaluate(child.getChildren().get(1), paramTable);
                                bigResult = math.min(v1, v2);
                            }
                            case 42 -> {  // max
                                T v1 = evaluate(child.getChildren().get(0), paramTable);
                                T v2 = evaluate(child.getChildren().get(1), paramTable);
                                bigResult = math.max(v1, v2);
                            }
                            case 41 -> bigResult = math.floor(val);
                            case 40 -> bigResult = math.ceiling(val);
                            case 39 ->  // square root
                                    bigResult = math.root(val, math.createNumber(2));
                            // The first argument is the degree and the second the radicand:
                            // arguments 3 and 8 give root(8, 3) = 8^(1/3) = 2.
                            case 38 -> {  // n-th root
                                T v1 = evaluate(child.getChildren().get(0), paramTable);
                                T v2 = evaluate(child.getChildren().get(1), paramTable);
                                bigResult = math.root(v2, v1);
                            }
                            case 37 -> bigResult = math.abs(val);
                            case 36 -> bigResult = math.log(val);
                            case 35 -> bigResult = math.log(val, math.ten());
                            case 34 -> bigResult = math.exp(val);
                            // Inverse functions compute in radians and convert the result to the
                            // configured unit: atan of 1 is π/4, reported as 45 in degree mode.
                            case 32 -> {
                                // Arc Tangent of two arguments
                                T v1 = evaluate(child.getChildren().get(0), paramTable);
                                T v2 = evaluate(child.getChildren().get(1), paramTable);
                                bigResult = math.atan2(v1, v2);
                                bigResult = getDisplayAngle(bigResult);  // Convert to angle unit
                            }
                            case 33 -> {
                                bigResult = math.atan(val);
                                bigResult = getDisplayAngle(bigResult);  // Convert to angle unit
                            }
                            case 31 -> {
                                bigResult = math.acos(val);
                                bigResult = getDisplayAngle(bigResult);  // Convert to angle unit
                            }
                            case 30 -> {
                                bigResult = math.asin(val);
                                bigResult = getDisplayAngle(bigResult);  // Convert to angle unit
                            }
                            default -> {
                            }
                        }
                        val = bigResult;
                    }
                }
            } else {  // Mathematical operations
                // Operands are folded left to right, with operator i-1 sitting between children
                // i-1 and i: for 2 - 3 + 4 the value goes 2, then -1, then 3.
                for (int i = 1; i < root.getChildren().size(); i++) {
                    T child_i = evaluate(root.getChildren().get(i), paramTable);
                    switch (root.getOperators().get(i - 1)) {
                        case 10 -> val = math.add(val, child_i);
                        case 11 -> val = math.subtract(val, child_i);
                        case 12 -> val = math.multiply(val, child_i);
                        case 13 -> val = math.divide(val, child_i);
                        case 14 -> {
                            // Root
                            boolean useRoot = false;
                            try {  // Use root for x^(1/n)
                                // root replaces pow only when the exponent node is literally 1/n.
                                // That means two children joined by 13, the code this switch maps
                                // to division, a numerator equal to one, and an evaluated exponent
                                // equal to 1/n. So 8^(1/3) becomes root(8, 3).
                                MathNode<T> divChild = root.getChildren().get(i);
                                if (divChild.getChildren().size() == 2 && divChild.getOperators().getFirst() == 13
                                        && math.compare(divChild.getChildren().get(0).value, math.one()) == 0
                                        // a sign or % on the exponent keeps pow(): it must be 1/n itself
                                        && math.compare(child_i, math.divide(math.one(), divChild.getChildren().get(1).value)) == 0) {
                                    useRoot = true;
                                    val = math.root(val, divChild.getChildren().get(1).value);
                                }
                            } catch (RuntimeException e) {
                                // An exception while checking the pattern falls back to pow; only
                                // an exception thrown by root itself is rethrown.
                                if (useRoot) throw e;
                            }

                            // Power
                            if (!useRoot) val = math.pow(val, child_i);
                        }
                        // Comparing
                        case 15 -> val = val.doubleValue() >= child_i.doubleValue() ? math.one() : math.zero();
                        // These comparisons go through doubleValue, so digits beyond double
                        // precision are ignored; true yields one and false yields zero.
                        case 16 ->
                                val = val.doubleValue() > child_i.doubleValue() ? math.one() : math.zero();
                        case 17 ->
                                val = val.doubleValue() <= child_i.doubleValue() ? math.one() : math.zero();
                        case 18 ->
                                val = val.doubleValue() != child_i.doubleValue() ? math.one() : math.zero();
                        case 19 ->
                                val = val.doubleValue() < child_i.doubleValue() ? math.one() : math.zero();
                        case 20 ->
                                val = val.doubleValue() == child_i.doubleValue() ? math.one() : math.zero();
                        // Logical operators treat a value as true only when it is at least 1, so
                        // 0.5 and 2 gives 0 while 1 or 0 gives 1.
                        case 21 ->  // and
                                val = val.doubleValue() >= 1 && child_i.doubleValue() >= 1 ? math.one() : math.zero();
                        case 22 ->  // or
                                val = val.doubleValue() >= 1 || child_i.doubleValue() >= 1 ? math.one() : math.zero();
                        default -> {
                        }
                    }
                }
            }
        }

        // if negate, factorial, percentage flag is true, perform such.
        if (root.factorial) {
            // Postfix flags apply in the order factorial, percentage, negation: a node with
            // factorial and negate on 3 gives -(3!) = -6 rather than (-3)!, and 50 with percentage
            // gives 0.5.
            val = math.factorial(val);
        }
        if (root.percentage) {
            val = math.divide(val, math.createNumber(100));
        }
        if (root.negate) {
            val = math.neg(val);
        }

        return val;
    }

    // Trigonometric ///////////////////////////////////////////////////////////////
    private T getRadianAngle(T value) {
        // The unit is read from the global Config on every call. Degrees scale by π/180 and
        // gradians by π/200, so 200 gradians gives π, and any other unit value is treated as
        // radians.
        return switch (Config.instance.getAngleUnit()) {
            case ANGLE_DEGREE -> // from Degree to Radian
                    math.divide(math.multiply(value, math.pi()), math.createNumber("180"));
            case ANGLE_GRADIAN ->  // from Gradian to Radian
                    math.divide(math.multiply(value, math.pi()), math.createNumber("200"));
            default -> // from Radian to Radian
                    value;
        };
    }

    /**
     * Reverse of getRadianAngle, applied to results: radians are scaled by 180/π or 200/π, and any
     * other unit value leaves them as radians.
     */
    private T getDisplayAngle(T value) {
        // Convert from Radian to the configured angle unit
        if (Config.instance.getAngleUnit() == ANGLE_DEGREE) {
            value = math.divide(math.multiply(value, math.createNumber("180")), math.pi());
        } else if (Config.instance.getAngleUnit() == ANGLE_GRADIAN) {
            value = math.divide(math.multiply(value, math.createNumber("200")), math.pi());
        }
        return value;
    }

    /**
     * Call nodes wait on a stack until every call in their chosen body is cached for the current
     * arguments; then the body is evaluated and its value cached. NAResultException escapes here
     * without a throws clause, so it is an unchecked exception.
     */
    private void evaluateAllFunctions(MathNode<T> expression, Map<String, T> paramTable) {
        // Extract all functions from the equation tree
        Stack<FunctionStackElement> functionsStack = new Stack<>();
        // At the top level paramTable is null, so every call node is pushed without a cache check;
        // the loop pops those already cached.
        extractAllFunctions(expression, paramTable, functionsStack);
        // Evaluate from the very deep nodes
        while (!functionsStack.isEmpty()) {
            BigMath.checkThread();  // Check for Cancellation
            // The top is read rather than popped: the element stays until its value is cached and
            // is revisited after the calls pushed above it are done.
            FunctionStackElement functionStackElement = functionsStack.lastElement();
            MathNode<T> root = functionStackElement.node;
            Map<String, T> param = functionStackElement.functionParameters;
            FuncInfo<T> funcInfo = root.functions;
            Map<String, T> newParamTable = extractParameters(root, param);
            // Cache hits are dropped at once, which also clears repeated pushes of the same call
            // with the same arguments.
            if (funcInfo.cache.get(newParamTable) != null) {  // Already exists
                functionsStack.pop();
                continue;
            }

            // Get the first function definition whose condition holds.
            if (functionStackElement.functionWithTrueCondition == null) {
                // Definitions are tried in order. One without a condition is taken at once,
                // otherwise the first whose condition evaluates non-zero wins, and a condition
                // that throws NAResultException counts as false. The choice is stored in the
                // element so a revisit does not re-test conditions.
                for (MathExpression<T> func : funcInfo.functions) {
                    if (func.condition == null) {
                        functionStackElement.functionWithTrueCondition = func;
                        break;
                    }
                    try {  // Check if it should be calculated
                        // Calls inside the condition must be cached before evaluate can read them,
                        // hence this nested pass with the call's own parameters.
                        evaluateAllFunctions(func.condition, newParamTable);
                        if (evaluate(func.condition, newParamTable).intValue() != 0) {
                            functionStackElement.functionWithTrueCondition = func;
                            break;
                        }
                    } catch (NAResultException ignoring) {
                    }
                }
            }
            // No definition applies to these arguments, so the call has no value and the whole
            // evaluation fails.
            if (functionStackElement.functionWithTrueCondition == null) {
                throw new NAResultException();
            }
            if(functionStackElement.functionWithTrueCondition.expression == null){
                throw new NAResultException();
            }

            // Push nested functions that are not cached yet
            int size = functionsStack.size();
            // Only calls not yet cached for newParamTable are pushed; an unchanged stack size
            // means the body depends on nothing pending and can be evaluated now.
            extractAllFunctions(functionStackElement.functionWithTrueCondition.expression,
                    newParamTable, functionsStack);
            // For f defined as x*f(x-1) when x > 0 and 1 otherwise, f(2) pushes f(1), which pushes
            // f(0). f(0) has no pending calls and caches 1, then f(1) caches 1 and f(2) caches 2
            // as each is revisited.
            if (functionsStack.size() == size) {  // Every nested function is cached
                // Calculate the value and cache it.
                funcInfo.cache.put(newParamTable, evaluate(
                        functionStackElement.functionWithTrueCondition.expression, newParamTable));
                functionsStack.pop();
            }
        }
    }

    /**
     * Builds a call's argument map: with one parameter the node's own children hold the argument,
     * with several the first child's children form the list. Each argument is evaluated in the
     * caller's parameter map. Returns null instead of throwing when an argument cannot be
     * evaluated, for example because it contains a call not cached yet.
     */
    public Map<String, T> extractParameters(MathNode<T> root,
                                            Map<String, T> param) {
        Map<String, T> newParamTable = new HashMap<>();
        FuncInfo<T> funcInfo = root.functions;

        //  Check if it is a single parameter
        List<String> paramList = funcInfo.functions.getFirst().paramList;
        List<MathNode<T>> paramNode;
        if (paramList.size() == 1) {
            paramNode = root.getChildren();
        } else {
            paramNode = root.getChildren().getFirst().getChildren();
        }

        // Extract parameters
        try {
            for (int i = 0; i < paramList.size(); i++) {
                newParamTable.put(paramList.get(i),
                        evaluate(paramNode.get(i), param));
            }
        } catch (NAResultException e) {
            newParamTable = null;
        }

        return newParamTable;
    }

    /**
     * Pre-order walk: a call node is pushed before its descendants, so inner calls end up above it
     * on the stack and are processed first. With a parameter table, calls already cached for their
     * arguments are skipped.
     */
    private void extractAllFunctions(MathNode<T> node,
                                     Map<String, T> paramTable,
                                     Stack<FunctionStackElement> store) {
        if (node == null) {
            return;
        }
        if (node.functions != null &&
                (paramTable == null ||
                        node.functions.cache.get(extractParameters(node, paramTable)) == null)) {
            store.push(new FunctionStackElement(node, paramTable));
        }
        for (MathNode<T> child : node.getChildren()) {
            extractAllFunctions(child, paramTable, store);
        }
    }

    /**
     * Stack entry pairing a call node with the parameter map of the scope it appears in;
     * functionWithTrueCondition keeps the chosen definition between revisits.
     */
    private class FunctionStackElement {
        public final MathNode<T> node;
        public final Map<String, T> functionParameters;
        public MathExpression<T> functionWithTrueCondition;

        public FunctionStackElement(MathNode<T> node, Map<String, T> parameters) {
            this.node = node;
            this.functionParameters = parameters;
        }

        @Override
        public String toString() {
            return node.toString() + " <- " + functionParameters;
        }
    }
}
