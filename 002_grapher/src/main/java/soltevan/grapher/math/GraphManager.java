/*
 * Keeps one Graph per equation panel on top of the calculator's function manager, and drives
 * calculating, drawing and zooming of those graphs. init builds a single map and passes it both to
 * the superclass as its statement map and to this class as the typed graph map, so both refer to
 * the same map object. get creates a Graph for a panel the first time it is asked for one, bound
 * to the axis sheet that is current at that moment. calculate and newExpression turn panel text
 * into parsed equations, rewriting explicit and implicit forms. draw renders or clears a graph and
 * turns any failure other than cancellation into an error on the panel. Both zoomAll methods and
 * zoom rewrite the current axis range.
 */
package soltevan.grapher.math;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.chart.XYChart;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.math.CancelException;
import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.Function;
import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.math.MathExpression;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.Log;
import soltevan.calculator.util.Util;
import soltevan.grapher.gui.AxisSetup;

public class GraphManager extends FunctionManager {
    /**
     * Set by init, which also installs the same object as FunctionManager.instance.
     */
    public static  GraphManager             instance;
    /**
     * The same map object the superclass received as its statements, keyed by panel.
     */
    protected final Map<EquationPanel, Graph> graphs;
    /**
     * Emptied by clear along with the graphs.
     */
    public final Map<XYChart.Series<Number, Number>, DrawAttributes> seriesToGraphMap = new HashMap<>();

    public static void init() {
        var graphs = new HashMap<EquationPanel, Graph>();
        // The one map is passed twice: the first argument feeds the superclass, the second keeps
        // typed Graph access here.
        FunctionManager.instance = instance = new GraphManager(graphs, graphs);
    }

    private GraphManager(Map<EquationPanel, ? extends Function> statements, Map<EquationPanel, Graph> graphs) {
        // The raw Map cast drops the wildcard element type so the map can be handed to the
        // superclass.
        super((Map) statements, null);
        this.graphs = graphs;
    }

    @Override
    public Graph get(EquationPanel key) {
        // get never returns null: a missing entry is created and stored. Use getCurrentGraph
        // instead when absence must be detected.
        var graph   = graphs.get(key);
        if (graph == null) {
            // The sheet captured here is what drawAll, zoomAll and newExpression later compare
            // against Axis.getCurrentAxis().
            graph   = new Graph(Axis.getCurrentAxis(), key, new DrawAttributes());
            graphs.put(key, graph);
        }
        return graph;
    }

    public Collection<Graph> getAll() {
        // Returns the map's live values view, so later puts and removes show through it.
        return graphs.values();
    }

    public void add(EquationPanel key, Graph function) {
        graphs.put(key, function);
    }

    @Override
    public synchronized void remove(EquationPanel key) {
        if (key == null)
            return;
        // The graph is fetched before super.remove, and its display is removed first.
        var graph   = graphs.get(key);
        graph.remove();
        super.remove(key);
    }

    @Override
    public Graph getCurrentGraph() {
        if (currentEqPanel != null)
            return graphs.get(currentEqPanel);
        return null;
    }

    public DrawAttributes getCurrentDrawAttributes() {
        var graph = getCurrentGraph();
        if (graph == null)
            return null;
        return graph.drawAttributes;
    }

    public void calculate(EquationPanel panel, boolean popErrorMsg) {
        var graph   = get(panel);
        var drawAtt	= graph.drawAttributes;
        // Resetting here matters because newExpression only writes "0=(...)" text when the type is
        // still EqualTo.
        drawAtt.equalType = DrawAttributes.EqualType.EqualTo;           // clear equal to/less than/greater than
        panel.setEqTooltip(1, null, false);
        // Tables are not evaluated, so sliders and errors below are skipped for them.
        if (drawAtt.isTable())
            return;

        if (drawAtt.isParametric()) {
            // Parametric graphs calculate equations 1..n, with n = 3 in 3D and 2 otherwise. Only
            // the field that has focus may pop up its error.
            var n = drawAtt.is3D() ? 3 : 2;
            for (var i = 1; i <= n; i++)
                super.calculate(panel, i, isPopError(popErrorMsg, panel, i));
            return;
        }
        super.calculate(panel, 1, popErrorMsg);                         // calculate the first variable of graph
        var equation = graph.getEquation(1);
        // For sliders, equation 1 must be a variable definition. Its value is read back from the
        // evaluator's variable table and pushed to the slider, except while the slider is
        // animating.
        if (drawAtt.isSlider() && !panel.isAnimButton() && equation != null) {
            if (equation.isVariable) {                                    // if this is not variable evaluation, show error below
                var value = Evaluator.instance.varTable.get(equation.name);
                if (value != null)
                    panel.setSliderValue(value.doubleValue());
            }
            else {
                displayError(panel, 1, get(panel), popErrorMsg, "Invalid variable definition.");
            }
        }
    }

    private boolean isPopError(boolean popErrorMsg, EquationPanel panel, int equationIndex) {
        // Example: popErrorMsg true with focus on field 2 gives true only for equationIndex 2, so
        // at most one popup appears.
        return popErrorMsg && panel.isEqTextFieldCurrent(equationIndex);
    }

    protected boolean isShowEqResult(EquationPanel panel) {
        var graph   = get(panel);
        return graph.drawAttributes.isNone();                 // don't show result for graph because there's no result to show
    }

    /**
     * Renders the graph when its type is a graph and clears it otherwise. It never throws except
     * for cancellation; every other failure becomes a message.
     */
    public void draw(EquationPanel panel, boolean popErrorMsg) {
        var graph   = get(panel);
        var drawAtt	= graph.drawAttributes;
        String errMsg = null;
        try {
            if (drawAtt.isGraph())
                graph.draw();
            else
                graph.clear();
        }
        catch (CancelException err) {
            // Caught first so it escapes the generic handlers below and can stop the drawing
            // thread.
            throw err;                                          // bubble up exception for main thread interruption
        }
        catch (Exception e) {
            Log.exception(e);
            errMsg = e.getMessage();
            if (errMsg == null)
                errMsg = "Invalid Operation!";
        }
        catch (OutOfMemoryError e) {
            Log.exception(e);
            errMsg = "Out of Memory!";
        }
        catch (StackOverflowError e) {
            Log.exception(e);
            errMsg = "Stack Overflow!";
        }
        catch (Throwable e) {
            Log.exception(e);
            errMsg = "Unexpected Error: " + e.getMessage();
        }
        // The message is shown on the panel without a popup and is stored as equation 1's result
        // text. The popup is raised here only when asked, so it appears once.
        if (errMsg != null) {
            displayError(panel, 1, graph, false, errMsg);
            var equation = graph.getEquation(1);
            if (equation != null)
                equation.resultStr = errMsg;
            if (popErrorMsg)
                Util.reportError(errMsg);
        }
    }

    public void drawAll(boolean currentSheetOnly, boolean redrawAxis) {
        if (redrawAxis) {
            // The 2D axis is drawn later on the JavaFX thread, while the 3D axis is drawn directly
            // on the calling thread.
            if (!currentSheetOnly || Axis2D.instance == Axis.getCurrentAxis())
                Platform.runLater(Axis2D.instance :: draw);
            if (!currentSheetOnly || Axis3D.instance == Axis.getCurrentAxis())
                Axis3D.instance.draw();
        }
        try {
            for (var eqPanel : eqPanels) {
                var graph = get(eqPanel);
                // With currentSheetOnly, graphs bound to other sheets are skipped.
                if (currentSheetOnly && graph.sheet != Axis.getCurrentAxis())
                    continue;
                draw(eqPanel, false);
            }
        }
        catch (ConcurrentModificationException e) {
            Log.exception(e);
        }
    }

    @Override
    public void clear() {
        // Each graph's display is removed before super.clear, while the graphs are still reachable
        // through this map.
        seriesToGraphMap.clear();
        for (var eqPanel : graphs.keySet()) {
            var  graph = graphs.get(eqPanel);
            graph.remove();
        }
        super.clear();
    }

    /**
     * Find x, y and z range that covers all graphs in current sheet
     */
    public void zoomAll() {
        Double x1 = null, x2 = null;
        Double y1 = null, y2 = null;
        Double z1 = null, z2 = null;
        // The first usable point seeds both ends of every range, so the min/max comparisons always
        // have a value. Example: x values 1, -2, 5 give x1 = x2 = 1, then x1 = -2, then x2 = 5.
        var firstRun = true;
        // x, y and z sit at consecutive indices starting at INDEX_X in each coordinate array.
        var xIndex = Graph.INDEX_X;
        for (var eqPanel : eqPanels) {
            var graph = get(eqPanel);
            if (graph.isDrawable())
                if (graph.sheet == Axis.getCurrentAxis() && graph.drawAttributes.enabled)
                    for (var coordinate : graph.drawAttributes.coords) {
                        var xOrg = coordinate[xIndex];
                        var yOrg = coordinate[xIndex + 1];
                        var zOrg = coordinate[xIndex + 2];
                        // Points with any missing component are skipped entirely.
                        if (xOrg == null || yOrg == null || zOrg == null)
                            continue;
                        var x = xOrg.doubleValue();                          // don't convert to float for precision (i.e. 1E-7 with from 1E-6 to 1E-1, will return false from Double.compare)
                        var y = yOrg.doubleValue();
                        var z = zOrg.doubleValue();
                        if (firstRun) {                                 // initialize to first values
                            x2 = x1 = x;
                            y1 = y2 = y;
                            z2 = z1 = z;
                            firstRun = false;
                            continue;
                        }
                        // don't use absolute value, at bottom, |z| < |from| if z < from
                        if (Double.compare(x, x1) < 0) x1 = x;
                        else if (Double.compare(x, x2) > 0) x2 = x;
                        if (Double.compare(y, y1) < 0) y1 = y;
                        else if (Double.compare(y, y2) > 0) y2 = y;
                        if (Double.compare(z, z1) < 0) z1 = z;
                        else if (Double.compare(z, z2) > 0) z2 = z;
                    }
            // This runs once per panel, so the axis is rewritten with the extent gathered so far
            // after each panel. It writes nothing while no point has been seen or while any axis
            // has zero width, for example when all points share one z.
            if (x1 == null || Double.compare(x1, x2) == 0 || Double.compare(y1, y2) == 0 || Double.compare(z1, z2) == 0)
                continue;
            // The new range is applied to the current sheet's axis through setFrom and setTo.
            var axisAttributes = Axis.getCurrentAxis().axisAttributes;
            axisAttributes.setFrom(0, BigDecimal.valueOf(x1));
            axisAttributes.setFrom(1, BigDecimal.valueOf(y1));
            axisAttributes.setFrom(2, BigDecimal.valueOf(z1));
            axisAttributes.setTo(  0, BigDecimal.valueOf(x2));
            axisAttributes.setTo(  1, BigDecimal.valueOf(y2));
            axisAttributes.setTo(  2, BigDecimal.valueOf(z2));
        }
    }
    /**
     * Optmize x, y and z range for display
     */
    public boolean zoomAll(Graph graph) {
        // The range starts from the current axis bounds, so this method can only widen it, never
        // shrink it.
        var axisAttributes  = Axis.getCurrentAxis().axisAttributes;
        var x1    = axisAttributes.from[0].doubleValue();
        var y1	= axisAttributes.from[1].doubleValue();
        var z1	= axisAttributes.from[2].doubleValue();
        var x2	= axisAttributes.to[0].doubleValue();
        var y2	= axisAttributes.to[1].doubleValue();
        var z2	= axisAttributes.to[2].doubleValue();

        var xIndex = Graph.INDEX_X;
        if (graph.sheet == Axis.getCurrentAxis() && graph.drawAttributes.enabled) {
            for (var coordinate : graph.drawAttributes.coords) {
                // Polar coordinates are converted before x, y and z are read from the same array.
                if (graph.drawAttributes.isPolar())
                    graph.convertToCartesian(coordinate);
                var x = coordinate[xIndex];
                var y = coordinate[xIndex + 1];
                var z = coordinate[xIndex + 2];
                if (x == null || y == null || z == null)
                    continue;
                // don't use absolute value, at bottom, |z| < |from| if z < from
                if (Double.compare(x.doubleValue(), x1) < 0) x1 = x.doubleValue();
                else if (Double.compare(x.doubleValue(), x2) > 0) x2 = x.doubleValue();
                if (Double.compare(y.doubleValue(), y1) < 0) y1 = y.doubleValue();
                else if (Double.compare(y.doubleValue(), y2) > 0) y2 = y.doubleValue();
                if (Double.compare(z.doubleValue(), z1) < 0) z1 = z.doubleValue();
                else if (Double.compare(z.doubleValue(), z2) > 0) z2 = z.doubleValue();
            }
        }
        // Nothing is applied unless all three axes have non-zero width.
        if (Double.compare(x1, x2) != 0 && Double.compare(y1, y2) != 0 && Double.compare(z1, z2) != 0) {
            var from  = new BigDecimal[] { BigDecimal.valueOf(x1), BigDecimal.valueOf(y1), BigDecimal.valueOf(z1) };
            var to    = new BigDecimal[] { BigDecimal.valueOf(x2), BigDecimal.valueOf(y2),  BigDecimal.valueOf(z2) };
            var changed = false;
            // compareTo ignores BigDecimal scale, so a bound that only differs in trailing zeros
            // counts as unchanged. In that case the method returns false without touching the
            // axis.
            for (var i = 0; i < 3; i++)
                if (axisAttributes.from[i].compareTo(from[i]) != 0 || axisAttributes.to[i].compareTo(to[i]) != 0) {
                    changed = true;
                    break;
                }
            if (!changed)
                return false;
            for (var i = 0; i < 3; i++) {
                axisAttributes.setFrom(i, from[i]);
                axisAttributes.setTo(  i, to[i]);
            }
            // The setup view is refreshed only after a real change, and true is returned to report
            // it.
            AxisSetup.instance.update();
            return true;
        }
        return false;
    }

    /**
     * Zoom in/out using percentage of fac
     */
    public void zoom(BigDecimal fac, boolean in) {
        // Zooming in doubles fac, halving the step. Example: range 0..10 with fac 10 zooming in
        // gives dx = 0.5 and a range of 0.5..9.5. Zooming out gives dx = -1 and a range of -1..11.
        if (in)
            fac = fac.add(fac);
        var axisAttributes  = Axis.getCurrentAxis().axisAttributes;
        var mc    = Config.instance.getMathContext();
        var x1   = axisAttributes.from[0];
        var x2   = axisAttributes.to[0];
        var y1 = axisAttributes.from[1];
        var y2 = axisAttributes.to[1];
        var z1 = axisAttributes.from[2];
        var z2 = axisAttributes.to[2];
        // Width differences and divisions use the configured MathContext, and a zero fac makes
        // divide throw ArithmeticException.
        var dx   = x2.subtract(x1, mc).divide(fac, mc);
        var dy   = y2.subtract(y1, mc).divide(fac, mc);
        var dz   = z2.subtract(z1, mc).divide(fac, mc);
        if (!in) {
            dx = dx.negate();
            dy = dy.negate();
            dz = dz.negate();
        }
        // The final additions and subtractions are exact, with no MathContext.
        axisAttributes.setFrom(0, x1.add(dx));
        axisAttributes.setFrom(1, y1.add(dy));
        axisAttributes.setFrom(2, z1.add(dz));
        axisAttributes.setTo(  0, x2.subtract(dx));
        axisAttributes.setTo(  1, y2.subtract(dy));
        axisAttributes.setTo(  2, z2.subtract(dz));
    }

    protected MathExpression<? extends Number> newExpression(EquationPanel panel, int equationIndex) {
        var text = panel.getEqText(equationIndex);
        var graph = get(panel);
        var drawAtt = graph.drawAttributes;
        // In auto mode, comment text becomes a Function, and anything else becomes a 3D or 2D
        // graph depending on the graph's sheet.
        if (drawAtt.isAuto) {                                                   // auto detect graph type
            if (MathExpression.isComment(text))
                drawAtt.setType(DrawAttributes.GraphType.Function);
            else
                drawAtt.setType(graph.sheet instanceof Axis3D ? DrawAttributes.GraphType.Graph3D : DrawAttributes.GraphType.Graph2D);
        }
        var graphVariables = drawAtt.getGraphVariables();
        drawAtt.equalVariableIndex = graphVariables.length - 1;                 // use the last graph variable for the left side of the equation
        if (drawAtt.isGraph()) {                                                // implicit graph if it can't be converted to explicit
            String textWithZEquals;
            // Text with no =, < or > is prefixed with the last graph variable. Example: with last
            // variable y, "x^2" becomes "y=x^2".
            if (text.indexOf('=') == -1 && text.indexOf('>') == -1 && text.indexOf('<') == -1)
                textWithZEquals = graphVariables[drawAtt.equalVariableIndex] + '=' + text;
            else
                textWithZEquals = text;
            // The text is implicit if it cannot be solved explicitly, or if the solved form still
            // uses the solved variable. Otherwise the explicit form replaces the text.
            var regular = graph.convertFromImplicitToRegular(textWithZEquals, true);
            if (regular == null || GraphEvaluator.instance.newMathExpression(regular, drawAtt).parse().usedValidVariables.contains(graphVariables[drawAtt.equalVariableIndex])) {
                drawAtt.isImplicit = true;
                // "z = …z…" would parse as a definition of z: rewrite it so RHS-(LHS) is traced
                if (regular != null && drawAtt.equalType == DrawAttributes.EqualType.EqualTo)
                    text = "0=(" + regular + ")-(" + graphVariables[drawAtt.equalVariableIndex] + ")";
            } else
                text = regular;
        }
        // Non-graphs, explicit graphs and blank text only need an equal sign when they are
        // sliders.
        if (!drawAtt.isGraph() || !drawAtt.isImplicit || MathExpression.removeQuotes(text).trim().isEmpty()) {
            if (drawAtt.isSlider() && text.indexOf('=') == -1)
                throw new RuntimeException("Missing equal(=) sign!");
        } else {
            // Implicit graphs reject ';' and inequalities unless the type is None, and they always
            // require '='.
            if (!drawAtt.isNone()) {
                if (text.indexOf(';') != -1) throw new RuntimeException("Cannot have ; in equation.");
                if (text.indexOf('>') != -1 || text.indexOf('<') != -1)
                    throw new RuntimeException("Implicit inequalities are not supported.\nPlease rearrange your equation into explicit inequality (e.g. start with z< or z>).");
            }
            if (text.indexOf('=') == -1)
                throw new RuntimeException("Missing equal(=) sign! Try typing " + graphVariables[drawAtt.equalVariableIndex] + "= in front of your equation.");
        }
        // The parsed expression is stored on the graph under its equation index before being
        // returned.
        var expression = GraphEvaluator.instance.newMathExpression(text, drawAtt).parse();
        graph.setEquation(equationIndex, expression);
        return expression;
    }

    public boolean isSliderAnimationRunning() {
        try {
            // True if any panel's animation button is on. A failure while scanning is logged and
            // reported as false.
            for (var panel : eqPanels)
                if (panel.isAnimButton())
                    return true;
        }
        catch (Exception e) {
            Log.exception(e);
        }
        return false;
    }

}
