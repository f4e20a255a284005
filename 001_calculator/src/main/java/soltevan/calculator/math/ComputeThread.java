/*
 * Runs equation recomputation off the JavaFX thread, one run at a time, with at most one request
 * waiting behind it. addNewThread starts a request when nothing is running and otherwise stores it
 * as the running thread's next request. When a run finishes, its finally block starts that waiting
 * request under the class lock. cancel drops the waiting request and interrupts the running one.
 */
package soltevan.calculator.math;

import javafx.application.Platform;

import soltevan.calculator.gui.Keyboard;
import soltevan.calculator.gui.MainPanel;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.Statistics;

public class ComputeThread extends Thread {
    
    /**
     * The running compute thread, or null when idle; it is read and written only while holding the
     * ComputeThread class lock.
     */
    private static ComputeThread currentThread = null;
    /**
     * While false, addNewThread discards every request, so nothing is computed until
     * setEnabled(true) is called.
     */
    private static boolean enabled = false;
    
    public static synchronized void addNewThread(ComputeThread newThread) {
        if (!enabled) {
            return;
        }
        if (currentThread==null) {
            currentThread = newThread;
            currentThread.start();
        } else {
            // Overwrites any request already waiting, so several quick requests during one run
            // lead to a single follow-up run with the latest settings.
            currentThread.nextThread = newThread;
        }
    }
    
    public static void setEnabled(boolean enabled) {
        ComputeThread.enabled = enabled;
    }
    
    private final boolean recomputeAll;
    private final boolean showErrorAndInsertVariablesForCurrentEquation;
    /**
     * Request waiting behind this thread; cleared in run's finally block and by cancel.
     */
    private ComputeThread nextThread;
    
    public ComputeThread(boolean recomputeAll,boolean showErrorAndInsertVariablesForCurrentEquation) {
        super("SMC Compute Thread");
        this.recomputeAll = recomputeAll;
        this.showErrorAndInsertVariablesForCurrentEquation = showErrorAndInsertVariablesForCurrentEquation;
        
    }
    
    /**
     * If a request is waiting on this thread, starting it starts that request instead.
     */
    @Override
    public synchronized void start() {
        if (nextThread==null) {
            super.start();
        } else {
            nextThread.start();
        }
    }
    
    @Override
    public void run() {
        boolean updateGUI = true;
        try {
            
            Platform.runLater(() -> MainPanel.instance.toggleRefreshFx(true));
            
            Statistics.start();
            
            final FunctionManager functionManager = FunctionManager.instance;
            // Either a full recompute, or the current panel alone, widened to all equations when
            // the current graph's first equation is a variable or function, or when
            // isNextEquationUsingCurrentEquation reports a dependency.
            if (recomputeAll) {
                functionManager.calculateAll(showErrorAndInsertVariablesForCurrentEquation);
            } else {
                functionManager.calculate(functionManager.getCurrentEqPanel(), showErrorAndInsertVariablesForCurrentEquation);
                
                final MathExpression<? extends Number> eq = functionManager.getCurrentGraph().getEquation(1);
                if (eq!=null && (eq.isVariable || eq.isFunction || functionManager.isNextEquationUsingCurrentEquation())) {
                    functionManager.calculateAll(showErrorAndInsertVariablesForCurrentEquation);
                }
            }
            
            Statistics.stop();
            if (showErrorAndInsertVariablesForCurrentEquation) {
                MainPanel.instance.addEquationVariables();
            }
            Keyboard.instance.updateVarList();
            
        } catch (CancelException e) {
            // A cancelled run skips the variable-list updates above, but the finally block still
            // runs.
            updateGUI = false;
        } finally {
            // Hand over to the queued request, under the lock that addNewThread queues it with.
            // The refresh indicator is only turned off and the run marked successful once nothing
            // is queued.
            synchronized (ComputeThread.class) {
                currentThread = nextThread;
                nextThread = null;
                // Whatever updateGUI holds, a waiting request is started. With none waiting, the
                // indicator is cleared and the run is marked successful, which also happens after
                // cancel has emptied the queue.
                if (updateGUI || currentThread==null) {
                    if (currentThread!=null) {
                        currentThread.start();
                    } else {
                        Platform.runLater(() -> MainPanel.instance.toggleRefreshFx(false));
                        Config.instance.setLastRunSuccessful(true);
                    }
                } else {
                    currentThread.start();
                }
            }
        }
        
    }
    
    public void setNextThread(ComputeThread nextThread) {
        this.nextThread = nextThread;
    }
    
    /**
     * The waiting request is dropped before the interrupt, so the interrupted run's finally block
     * finds nothing to start.
     */
    public static synchronized void cancel() {
        if (currentThread!=null) {
            currentThread.setNextThread(null);
        }
        if (currentThread!=null) {
            currentThread.interrupt();
        }
    }
    
}
