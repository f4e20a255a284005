/*
 * Holds every definition of one user function together with a cache of results keyed by argument
 * maps, which Evaluator fills and reads.
 */
package soltevan.calculator.math;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FuncInfo<T extends Number> {
    public final List<MathExpression<T>> functions = new ArrayList<>();
    /**
     * Keys are HashMaps compared by content, so a key map must not be changed after insertion or
     * its entry can no longer be found.
     */
    final Map<Map<String, T>, T> cache = new HashMap<>();
    final int numOfParameters;

    public FuncInfo(int numOfParameters) {
        this.numOfParameters = numOfParameters;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        for (MathExpression<T> f : functions) {
            s.append(f.toString()).append("\n");
        }
        return s.toString();
    }
}
