package soltevan.grapher.math;

import java.util.ConcurrentModificationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.concurrent.Task;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.gui.Keyboard;
import soltevan.calculator.math.CancelException;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.Log;
import soltevan.calculator.util.Util;
import soltevan.grapher.gui.DrawSetup;
import soltevan.grapher.gui.MainPanelGC3;
import soltevan.grapher.gui.TablePanel;
import soltevan.grapher.util.StatisticsGC3;

public class GraphRenderer {
    private static final ExecutorService          executor;
    private static final ScheduledExecutorService executorScheduled;
    private static       long                     sliderRenderTime;
    private static       boolean                  redraw             = false;
    private static       boolean                  isSliderRunning = false;
    private static       Task<Void>               task;
    private static       MainPanelGC3.GraphEvent             event;
    private static       EquationPanel            eqPanel;

    static {
        // A single worker thread keeps rendering serial, so two redraws never run at once. The
        // scheduled executor only delays slider animation frames.
        executor = Executors.newSingleThreadExecutor();
        executorScheduled = Executors.newSingleThreadScheduledExecutor();
    }

    public synchronized static void redraw(MainPanelGC3.GraphEvent event) {
        GraphRenderer.event = event;
        eqPanel = GraphManager.instance.getCurrentEqPanel(); // can be null for Recompute and Sheet event or user just manually delete equation line
        if ((event == MainPanelGC3.GraphEvent.KeyPress || event == MainPanelGC3.GraphEvent.Enter) && eqPanel == null)
            throw new RuntimeException("Current graph is null");
        // The redraw flag collapses repeated requests into at most one pending redraw until the
        // task starts running.
        if (redraw)                                                         // if already have one queued, don't do anything, drawing is not being done yet
            return;
        redraw = true;
        if (task == null) {
            task = new Task<>() {
                @Override
                protected Void call() {
                    // The flag is cleared when the task starts, so requests that arrive during
                    // drawing set it again and are replayed in onFinished. A task already
                    // cancelled keeps it, so onFinished replays the request that cancelled it.
                    // The task draws the latest request made before it cleared the flag, not the
                    // one that queued it.
                    final MainPanelGC3.GraphEvent latest;
                    synchronized (GraphRenderer.class) {
                        if (!isCancelled())
                            redraw = false;                                 // this is for queue effect so only 1 task is run at a time
                        latest = GraphRenderer.event;
                    }
                    try {
                        createDrawTasks(latest);
                    }
                    catch (CancelException ignore) {
                        Log.info("Cancelled.");
                    }
                    catch (ConcurrentModificationException e) {
                        Log.exception(e);
                    }
                    return null;
                }
            };
            task.setOnSucceeded(e -> onFinished());
            task.setOnFailed(e -> onFinished());
            task.setOnCancelled(e -> onFinished());
            task.exceptionProperty().addListener((observable, oldValue, newValue) ->
                    Util.reportError(new RuntimeException(newValue))
            );
            executor.submit(task);
        }
        else {
            // If a task is already running, it is cancelled. Its onFinished then sees redraw set
            // and starts again with the latest event.
            task.cancel();
        }
    }

    public synchronized static void cancel() {
        // Cancel is ignored while sliders animate, so animation frames are not dropped. It takes
        // the lock, so it never cancels a task that redraw has not yet given its handlers.
        if (task != null && !isSliderRunning)
            task.cancel();
    }

    private synchronized static void onFinished() {
        // task is cleared before any follow-up, so the redraw call below creates a new task
        // instead of cancelling.
        task = null;
        clearProgressbar();
        if (isSliderAnimationRunning()) {
            redraw = false;
            // Waits for the rest of the slider delay, measured from the start of the frame. For
            // example, a 0.5 s delay after a 0.2 s render waits 0.3 s, and a render longer than
            // the delay animates at once.
            var timeRemaining = (long) (DrawAttributes.getSliderDelayValue() * 1_000_000_000) - (System.nanoTime() - sliderRenderTime);
            if (timeRemaining <= 0)
                animate();
            else
                executorScheduled.schedule(GraphRenderer::animate, timeRemaining, TimeUnit.NANOSECONDS);
        } else if (redraw) {
            redraw = false;
            redraw(event);
        } else {
            Platform.runLater(() -> MainPanelGC3.instance.toggleRefreshFx(false));
        }
    }

    private static void animate() {
        sliderRenderTime = System.nanoTime();
        animateSliders();
        redraw(MainPanelGC3.GraphEvent.SheetNoAxis);                              // force to redraw all slider equations after animation
    }

    private static boolean isSliderAnimationRunning() {
        isSliderRunning = GraphManager.instance.isSliderAnimationRunning();
        return isSliderRunning;
    }

    public static boolean isSliderRunning() {
        return isSliderRunning;
    }

    private static void animateSliders() {
        try {
            for (var panel : GraphManager.instance.eqPanels)
                if (panel.isAnimButton()) {
                    var drawAttributes = GraphManager.instance.get(panel).drawAttributes;
                    try {
                        drawAttributes.equation1 = panel.animateSlider(drawAttributes.getSliderStepsValue(), !drawAttributes.notAutoReverse); // check auto reverse option
                    }
                    catch (Exception e) {
                        panel.setAnimButton(false);
                        // The animation button is turned off before rethrowing, so a failing
                        // slider doesn't restart on every frame.
                        throw e;
                    }
                }
        }
        catch (ConcurrentModificationException e) {
            Log.exception(e);
        }
    }

    private static void createDrawTasks(MainPanelGC3.GraphEvent event) {
        StatisticsGC3.start();
        Platform.runLater(() -> MainPanelGC3.instance.toggleRefreshFx(true));
        // calculateAll before draw all
        GraphManager.instance.calculateAll(event == MainPanelGC3.GraphEvent.Enter || event == MainPanelGC3.GraphEvent.SheetEnter);
        var isDrawAll = false;
        if (event == MainPanelGC3.GraphEvent.KeyPress) {
            GraphManager.instance.draw(eqPanel, false);
        } else if (event == MainPanelGC3.GraphEvent.Enter) {
            GraphManager.instance.draw(eqPanel, true);
        } else if (event == MainPanelGC3.GraphEvent.Recompute) {
            isDrawAll = true;
            Axis3D.instance.clearAmbientScope();
            GraphManager.instance.drawAll(false, true);
        } else if (event == MainPanelGC3.GraphEvent.Sheet) {
            isDrawAll = true;
            GraphManager.instance.drawAll(true, true);
        } else if (event == MainPanelGC3.GraphEvent.SheetEnter) {
            isDrawAll = true;
            GraphManager.instance.drawAll(true, false);
        } else if (event == MainPanelGC3.GraphEvent.SheetNoAxis) {
            isDrawAll = true;
            GraphManager.instance.drawAll(true, false);
        }
        if (isDrawAll)
            Platform.runLater(() -> Axis3D.instance.setTraceSphereVisible(false)); // hide trace sphere after redrawing all graphs
        for (var panel : GraphManager.instance.eqPanels) {
            var graph = GraphManager.instance.get(panel);
            if (graph.drawAttributes.isDrawIntersection() && graph.isDrawable()) {
                // A single-graph redraw also redraws the other intersecting graphs, since drawing
                // intersection lines needs their current geometry.
                if (!isDrawAll && panel != GraphRenderer.eqPanel)    // need to redraw graph if intersection line is going to be drawn
                    graph.draw();
                graph.drawIntersectionLines();
            }
        }
        MainPanelGC3.instance.updateMainResult();
        Keyboard.instance.updateVarList();                    // need to update var list also when eq var value is changing!
        var graph = GraphManager.instance.getCurrentGraph();
        if (graph == null || !graph.drawAttributes.isTable())	        // refresh table panel unless the current graph is a table
            TablePanel.getInstance().refresh();
        updateEqPanels();
    }

    private static void clearProgressbar() {
        MainPanelGC3.instance.initProgressBar(false, null, 0);
        Config.instance.setLastRunSuccessful(true);
        StatisticsGC3.stop();
    }

    protected static void updateEqPanels() {
        Platform.runLater(() -> DrawSetup.instance.updateFx(false));
        for (var eqPanel : GraphManager.instance.eqPanels) {
            var graph = GraphManager.instance.get(eqPanel);
            if (graph.getEquation(1) != null)
                MainPanelGC3.instance.updateEqPanel(eqPanel);
        }
    }
}
