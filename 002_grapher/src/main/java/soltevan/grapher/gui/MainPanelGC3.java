/*
 * Main window controller for the grapher, built on the shared calculator MainPanel and wired to
 * its FXML layout. Each equation panel is paired in GraphManager with a Graph that holds its
 * DrawAttributes and its 2D or 3D sheet. Panel edits arrive through eqContainerChanged, are copied
 * into those attributes and become GraphEvent values handed to GraphRenderer; updateEqPanel pushes
 * attributes back into the panel. Files are two serialized lists, draw attributes then the 2D and
 * 3D axis attributes, written by saveFile and read back in the same order by openFile. The static
 * lock flag and the isFileLoading and lockFocus flags stop panel callbacks from feeding back into
 * the graphs while the code itself changes panels.
 */
package soltevan.grapher.gui;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.SubScene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.transform.Scale;

import javax.imageio.ImageIO;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.gui.MainPanel;
import soltevan.calculator.gui.event.DialogEvent;
import soltevan.calculator.math.BigMath;
import soltevan.calculator.math.MathExpression;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Log;
import soltevan.calculator.util.Util;
import soltevan.grapher.MainApplicationGC3;
import soltevan.grapher.math.Axis;
import soltevan.grapher.math.Axis2D;
import soltevan.grapher.math.Axis3D;
import soltevan.grapher.math.AxisAttributes;
import soltevan.grapher.math.ColorGradient;
import soltevan.grapher.math.DrawAttributes;
import soltevan.grapher.math.Graph;
import soltevan.grapher.math.GraphManager;
import soltevan.grapher.math.GraphRenderer;
import soltevan.grapher.math.MyAreaChart;
import soltevan.grapher.util.ConfigGC3;
import soltevan.grapher.util.Presets;

/**
 * Besides file handling it drives the 2D/3D tab pair, the 3D view buttons, the coordinate table
 * pane, zooming, example loading and graph screenshots.
 */
public class MainPanelGC3 extends MainPanel {

	/**
	 * Redraw reasons passed through draw() to GraphRenderer.redraw. eqContainerChanged uses Enter
	 * and KeyPress for graphs, SheetEnter and SheetNoAxis for panels whose type is none or slider,
	 * and Recompute after a check-mark toggle of a none, slider or 2D panel.
	 */
	public enum GraphEvent {KeyPress, Enter, Recompute, Sheet, SheetEnter, SheetNoAxis}
	//Initialization Block
	{
		// Runs after the MainPanel constructor and before this class's constructor body. This
		// class declares its own static instance, which hides the one in MainPanel, so both are
		// set to keep code using either static pointing at this controller.
		instance = this;
		MainPanel.instance = this;
	}

    /**
     * Hides MainPanel.instance; code in this file reaches the grapher-specific methods through it.
     */
    public static MainPanelGC3 instance;

    /**
     * Re-entry guard shared across the app. updateEqPanel holds it while writing into a panel, so
     * the panel callbacks that this writing may raise return early in eqContainerChanged. The tab
     * handlers also ignore events while it is set.
     */
    public static boolean lock = false;
    /**
     * Set around calls that change many check boxes or the graph type, so eqContainerChanged skips
     * moving the current panel and the focus for each callback.
     */
    private boolean lockFocus = false;

    //Graph 2D
    @FXML
    public MyAreaChart<Number, Number> graph2D;
    //Graph 3D
    @FXML
    public SubScene graph3D;
    
    //Table panel
    @FXML TableView<Object[]> table;
    
    // Graph playback controls
    @FXML private ToggleButton graphPlayButton;
    /**
     * The six view buttons and the play button only apply to the 3D sheet; switchSheet disables
     * them all while the 2D tab is shown.
     */
    @FXML private ToggleButton graphFrontButton;
    @FXML private ToggleButton graphBackButton;
    @FXML private ToggleButton graphLeftButton;
    @FXML private ToggleButton graphRightButton;
    @FXML private ToggleButton graphTopButton;
    @FXML private ToggleButton graphBottomButton;
    /**
     * Enabled by any fixed-view handler; switchSheet disables it in 2D and whenever the 3D view
     * mode is DEFAULT.
     */
    @FXML private Button graphRotateButton;
    
    // Graph example controls
    @FXML private ToggleGroup examples;
    // Graph view controls
    @FXML private ToggleGroup view;
    
    // Left/middle pane controls
    @FXML private ScrollPane scrollPane;
    /**
     * Holds the table pane at index 1 when the table is shown; handleHideTable adds and removes it
     * there.
     */
    @FXML private SplitPane splitPane;
    /**
     * Tab 0 is the 2D graph and tab 1 the 3D graph; is3D() and every select(0)/select(1) in this
     * class rely on that order.
     */
    @FXML public TabPane graphTabPane;
    
    // Table controls
    @FXML Button tableAdd;
    @FXML Button tableRemove;
    // Table pane
    @FXML private Pane tablePane;
    
    /**
     * The constructor is called before the initialize() method.
     */
    public MainPanelGC3() {
        super();
    }

    /**
     * Initializes the controller class. This method is automatically called
     * after the FXML file has been loaded.
     */
    @Override
    @FXML
    protected void initialize() {
        // The base controller is set up before the listeners below are attached to the injected
        // controls.
        super.initialize();

    	// Add control listeners
    	scrollPane.vvalueProperty().addListener((observable, oldValue, newValue) ->
    		handleEquationScroll());

    	// The new row may be null when the selection is cleared; it is passed on to TablePanel
    	// unchanged.
    	table.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) ->
			TablePanel.getInstance().rowSelectedFx(newValue));
    	
        // Selects tab 1 so a new session starts on the 3D sheet.
        graphTabPane.getSelectionModel().select(1); // Make 3D the default view
    }

    /**
     * Adds the three setup tabs in this order. The leading slash makes each path resolve from the
     * classpath root. A missing or broken FXML file makes load() throw, and the IOException
     * propagates to the caller.
     */
    protected void initTabsFx() throws IOException {
        // Our tabs.
        setup.getTabs().add(new Tab("Keypad",   new FXMLLoader(MainPanel.class.getResource("/Keypad.fxml")).load()));
        setup.getTabs().add(new Tab("Library",  new FXMLLoader(MainPanel.class.getResource("/Library.fxml")).load()));
        setup.getTabs().add(new Tab("Settings",   new FXMLLoader(MainPanelGC3.class.getResource("/Decimal.fxml")).load()));
    }

    /**
     * Builds default attributes for a new equation. The type follows the tab shown at call time,
     * 3D on tab 1 and 2D otherwise, and applyGraphDefaults fills in the rest before the panel is
     * created.
     */
    public void insertEquation(String txt, EquationPanel afterEqPanel, boolean setFocus) {
        DrawAttributes drawAtt = new DrawAttributes();
        drawAtt.equation1 = txt;
    	drawAtt.setType(instance.is3D() ? DrawAttributes.GraphType.Graph3D : DrawAttributes.GraphType.Graph2D);
        drawAtt.applyGraphDefaults();
        insertEquation(drawAtt, afterEqPanel, setFocus);
    }

    /**
     * Creates the panel from the stored texts, enabled flag and slider limits, inserts it after
     * targetEqPanel, and pairs it with a new Graph. Only 2D attributes go on the 2D sheet; every
     * other type, including none and slider, is placed on the 3D sheet.
     */
    private void insertEquation(DrawAttributes drawAtt, EquationPanel targetEqPanel, boolean setFocus) {
        EquationPanel eqPanel = new EquationPanel(drawAtt.enabled, drawAtt.equation1, drawAtt.equation2, drawAtt.equation3, drawAtt.sliderMinValue, drawAtt.sliderMaxValue);
        insertEquation(eqPanel, true, targetEqPanel);
        Axis sheet = drawAtt.is2D() ? Axis2D.instance : Axis3D.instance;
        Graph graph = new Graph(sheet, eqPanel, drawAtt);
        // The pair must be registered before updateEqPanel runs, because that method looks the
        // graph up by panel.
        GraphManager.instance.add(eqPanel, graph);
        // updateEqPanel does nothing while lock is set, so the guard is released here before the
        // panel is filled from the attributes.
        lock = false;
        updateEqPanel(eqPanel);
        if (setFocus)
        	eqPanel.requestFocusEqTextCurrent();
    }

    /**
     * Full redraw of every graph, used after structural changes such as duplicating an equation.
     */
    public void recompute() {
        draw(GraphEvent.Recompute);
    }


    /**
     * Accepts either a File or a URL; a URL is used for the bundled examples. Rendering is
     * cancelled and the window is reset to an empty file first. isFileLoading stays true until the
     * finally block, so panel callbacks raised while equations are rebuilt are ignored by
     * eqContainerChanged. Any other argument type fails on the URL cast.
     */
    public void openFile(Object file, boolean setCurrentFile) throws IOException {
        Log.info("Opening file: " + file);

        cancel();
    	this.file = null;
    	isFileLoading = true;
    	newFile(false);
    	instance.updateTitle();
        try (InputStream inputStream = file instanceof File ? new FileInputStream((File)file) : ((URL)file).openStream();
             ObjectInputStream in = Util.createObjectInputStream(inputStream)) {
            // The cancel dialog is given the object stream. If a read fails with an IOException
            // after the dialog reports its stream closed, the failure is only logged and not
            // rethrown.
            Util.showCancelDialog("Loading file", in);

            Object obj = in.readObject();
            if (!(obj instanceof List<?>))
                throw new RuntimeException("Invalid data type");
            List<?> drawAttList = (List<?>)obj;

            obj = in.readObject();
            if (!(obj instanceof List<?>))
                throw new RuntimeException("Invalid data type");
            List<?> axisAttList = (List<?>)obj;

            Util.closeCancelDialog();
        	final ArrayList<EquationPanel> eqPanels = GraphManager.instance.eqPanels;
        	// Remains null until the first attribute that is 3D or 2D, which alone decides the
        	// tab. For example, the list [slider, 2D, 3D] gives false and tab 0. None and slider
        	// entries never decide, so an empty or all-none file falls back to 3D.
        	Boolean is3D = null;

            // import equations
            for (Object o : drawAttList) {
                if (!(o instanceof DrawAttributes))
                    throw new RuntimeException("Invalid DrawAttribute type");
                DrawAttributes drawAtt = (DrawAttributes) o;
                // New empty equations are created, prepared to receive equations
                insertEquation(drawAtt, eqPanels.isEmpty() ? null : eqPanels.getLast(), false);
                if (is3D == null) {
                    if (drawAtt.is3D())
                        is3D = true;
                    else if (drawAtt.is2D())
                        is3D = false;
                }
            }
            if (is3D == null)
                is3D = true; // Default is 3D

            // import axes
            obj = axisAttList.get(0);
            if (!(obj instanceof AxisAttributes))
                throw new RuntimeException("Invalid 2d AxisAttribute type");
            Axis2D.instance.axisAttributes = (AxisAttributes) obj;
            obj = axisAttList.get(1);
            if (!(obj instanceof AxisAttributes))
                throw new RuntimeException("Invalid 3d AxisAttribute type");
            Axis3D.instance.axisAttributes = (AxisAttributes) obj;

            // Go to graph's tab
            final Boolean finalIs3D = is3D;
            // Tab 0 is 2D and tab 1 is 3D; the change is queued on the FX application thread.
            Platform.runLater(() -> graphTabPane.getSelectionModel().select(finalIs3D ? 1 : 0));

            AxisSetup.instance.update();
            inputStream.close();
            // Only a File becomes the current file and enters the recent-files list. Example URLs
            // leave file null, so a later save cannot overwrite a bundled example.
            if (setCurrentFile && file instanceof File) {
            	this.file = (File) file;
                ConfigGC3.instance.addFile(this.file.getAbsolutePath());
                Platform.runLater(() -> instance.updateRecentFilesMenusFx());
                instance.updateTitle();
            	clearExamples();
            }

            // Open an empty equation
            if (GraphManager.instance.eqPanels.isEmpty())
                insertEquation("", GraphManager.instance.getCurrentEqPanel(), false);

            focusFirstEnabledEqPanel();
            Platform.runLater(TablePanel.getInstance()::refresh);

        } catch (StreamCorruptedException e) {
            Log.exception(e);
            if (file.toString().endsWith(".csv")) {
            	this.file = null;
                Util.reportWarning("You're trying to open a csv file instead of importing it.\n" +
                        "Please try importing via File > Import Coordinates... menu.");
                newFile(true);

            } else {
                throw new RuntimeException("Invalid format.\nThis program can only open gc3 and csv files.");
            }

        } catch (IOException e) {
            if (Util.isCancelDialogStreamClosed())
                Log.exception(e);
            else
                throw e;
    		
        } catch (Throwable e) {
            throw new RuntimeException(e);
            
        } finally {
            // Runs on every path, so the dialog is dismissed and panel callbacks are re-enabled
            // even after a failed or cancelled load.
            Util.closeCancelDialog();
            isFileLoading = false;
        }
    }

    /**
     * Writes one list of DrawAttributes, one per panel in panel order, then a two-element list of
     * the 2D and 3D axis attributes. Equation texts are taken from the panels as shown, not from
     * the stored attributes, so unsaved edits are included.
     */
    public void saveFile(File file) throws  IOException {
        if (Util.DEBUG)
            Log.info("Saving file: " + file);
        try (OutputStream fileOutput = new FileOutputStream(file);
             ObjectOutputStream out = new ObjectOutputStream(fileOutput)) {
            ArrayList<EquationPanel> eqPanels = GraphManager.instance.eqPanels;
            ArrayList<DrawAttributes> array = new ArrayList<>(eqPanels.size());
            for (EquationPanel eqPanel : eqPanels) {
                Graph graph = GraphManager.instance.get(eqPanel);
                // The cloned attributes are modified below, so the graph's own attributes are not
                // changed by saving.
                DrawAttributes drawAtt = graph.drawAttributes.clone();
                String eq1 = eqPanel.getEqText(1);
                drawAtt.equation1 = eq1;
                String eq2 = eqPanel.getEqText(2);
                drawAtt.equation2 = eq2;
                String eq3 = eqPanel.getEqText(3);
                drawAtt.equation3 = eq3;
                // Coordinates are written only for table graphs and labels only for labelled
                // tables; other types save null there.
                if (!drawAtt.isTable())
                    drawAtt.coords = null;
                if (!drawAtt.isTableLabel())
                    drawAtt.labels = null;
                // Only the last panel is skipped, and only when all three texts are null or blank.
                // For example, panels [x^2, ""] save one entry, while a blank panel in the middle
                // is kept.
                if (eqPanel == eqPanels.getLast() && (eq1 == null || eq1.trim().isEmpty()) &&
                        (eq2 == null || eq2.trim().isEmpty()) && (eq3 == null || eq3.trim().isEmpty()))
                    continue;
                array.add(drawAtt);
            }
            out.writeObject(array);

            ArrayList<AxisAttributes> axisArray = new ArrayList<>();
            axisArray.add(Axis2D.instance.axisAttributes);
            axisArray.add(Axis3D.instance.axisAttributes);
            out.writeObject(axisArray);
        }
    }



    // Updates the equation panel from its graph's draw attributes
    public void updateEqPanel(EquationPanel eqPanel) {
        // Copies a graph's attributes into its panel. It returns at once for a null panel or when
        // called inside itself through panel callbacks. The finally block releases lock even if a
        // setter throws.
        if (lock || eqPanel == null)
            return;
        lock = true;
        try {
            Graph graph = GraphManager.instance.get(eqPanel);
            DrawAttributes drawAtt = graph.drawAttributes;
            // None and slider panels show no colour swatch. A slider shows its min and max instead
            // of a result; a none panel shows a result only when its first equation exists, is not
            // a function and is not a comment.
            if (drawAtt.isNone() || drawAtt.isSlider()) {
            	eqPanel.setColorVisible(false);
                if (drawAtt.isSlider()) {
                	eqPanel.setResultVisible(false);
                	eqPanel.setMinText(drawAtt.sliderMinValue);
                	eqPanel.setMaxText(drawAtt.sliderMaxValue);
                } else if (graph.getEquation(1) != null) {
                	eqPanel.setResultVisible(!graph.getEquation(1).isFunction && !MathExpression.isComment(eqPanel.getEqText(1)));
                }
            } else {
                eqPanel.graphVariables = drawAtt.getGraphVariables();
            	eqPanel.setResultVisible(false);
            	eqPanel.setColorVisible(true);
                // The swatch list has one colour for single, two for double and one per gradient
                // stop for multi, with the stops drawn fully opaque.
                List<Color> colors = new ArrayList<>();
                if (drawAtt.isColorSingle())
                    colors.add(drawAtt.getColorFrom());
                else if (drawAtt.isColorDouble()) {
                    colors.add(drawAtt.getColorFrom());
                    colors.add(drawAtt.getColorTo());
                } else if (drawAtt.colorType == DrawAttributes.ColorType.Multi) {
                    for (ColorGradient grad : drawAtt.colorGradients)
                        colors.add(grad.color.toColor(1.0f));
                }
                // The flag is true when colour runs along the vertical axis: Z in 3D, or Y in a 2D
                // graph.
                eqPanel.setColors(colors, drawAtt.colorDirection == DrawAttributes.ColorDirection.Z ||
                		(drawAtt.is2D() && drawAtt.colorDirection == DrawAttributes.ColorDirection.Y));
            }
            // Slider controls appear only for the Variable graph type.
            eqPanel.setSliderMode(drawAtt.type == DrawAttributes.GraphType.Variable);
            eqPanel.setParametric(drawAtt.isGraph() && drawAtt.isParametric(), drawAtt.is3D());
            eqPanel.varKeys = graph.drawAttributes.getParamVariables();
        } finally {
            lock = false;
        }
    }
    
    /**
     * Every redraw in this controller passes through here, so the GraphRenderer dependency sits in
     * one place.
     */
    public void draw(GraphEvent event) {
    	GraphRenderer.redraw(event);
    }

    // Callback
    public void eqContainerChanged(EquationPanel eqPanel, DialogEvent event) {
        if (isFileLoading || lock)
            return;
        Graph graph = GraphManager.instance.get(eqPanel);
        DrawAttributes drawAtt = graph.drawAttributes;
        drawAtt.enabled = eqPanel.isEqCheck();
        drawAtt.sliderMinValue = eqPanel.getMinText();
        drawAtt.sliderMaxValue = eqPanel.getMaxText();
        insertBlankEquation();

        // Unless lockFocus is set, unchecking or checking clears the current panel and text
        // highlighting and refreshes the table. Focusing another panel makes it current and
        // updates the setup, tab and table.
        if (!lockFocus) {
            if (event == DialogEvent.CHECK_MARK) {
            	GraphManager.instance.setCurrentEqPanel(null);
            	EquationPanel.clearHighlightedTextFields();
                TablePanel.getInstance().refresh();
            	Platform.runLater(DrawSetup.instance::updateFx);
	        
            } else if (GraphManager.instance.getCurrentEqPanel() != eqPanel) {
                if (event == DialogEvent.GAINED_FOCUS)
                	GraphManager.instance.setCurrentEqPanel(eqPanel);
                updateCurrentEquationGUI();
            }
        }
        updateMainResult();
        // Check marks, key presses and Enter cancel any render in progress before a new one is
        // started; slider panels never cancel it.
        if (!drawAtt.isSlider())
            if (event == DialogEvent.CHECK_MARK || event == DialogEvent.KEY_PRESSED || event == DialogEvent.ENTER_PRESSED)
                cancel();
        // On a check mark, a checked panel becomes current and gets focus again. None, slider and
        // 2D panels trigger a full Recompute; other checked graphs redraw as KeyPress; an
        // unchecked graph is cleared instead of redrawn.
        if (event == DialogEvent.CHECK_MARK) {
            if (!lockFocus) {
            	if (eqPanel.isEqCheck()) {
            		GraphManager.instance.setCurrentEqPanel(eqPanel);
            		eqPanel.requestFocusEqText(1);
            	}
                if (drawAtt.isNone() || drawAtt.isSlider()|| drawAtt.is2D())
                    draw(GraphEvent.Recompute);
                else if (eqPanel.isEqCheck())
                    draw(GraphEvent.KeyPress);
                else
                    GraphManager.instance.get(eqPanel).clear();
			}
            updateCurrentEquationGUI();
        } else {
            // Table graphs are not redrawn from typing. Otherwise Enter maps to SheetEnter or
            // Enter and a key press to SheetNoAxis or KeyPress; for example, typing in a slider
            // gives SheetNoAxis and Enter in a 3D surface gives Enter.
            if (drawAtt.isTable())
                return;
            if (event == DialogEvent.ENTER_PRESSED) {
                if (drawAtt.isNone() || drawAtt.isSlider())
                    draw(GraphEvent.SheetEnter);
                else
                    draw(GraphEvent.Enter);
            } else if (event == DialogEvent.KEY_PRESSED) {
                if (drawAtt.isNone() || drawAtt.isSlider())
                    draw(GraphEvent.SheetNoAxis);
                else
                    draw(GraphEvent.KeyPress);
            }
        }
    }

    /**
     * Shows the tab matching the current graph, 0 for 2D and 1 for 3D, and leaves the tab
     * unchanged for other types. Does nothing when no graph is current.
     */
    protected void updateCurrentEquationGUI() {
    	Graph graph = GraphManager.instance.getCurrentGraph();
    	if (graph == null)
    		return;
    	Platform.runLater(() -> {
			DrawSetup.instance.updateFx();
			if (graph.drawAttributes.is2D())
				graphTabPane.getSelectionModel().select(0);
			else if (graph.drawAttributes.is3D())
				graphTabPane.getSelectionModel().select(1);
    	});
    	TablePanel.getInstance().refresh();
    }

    @Override
    public void newFile(boolean addOneEquation) {
        cancel();
        for (Graph graph : GraphManager.instance.getAll())
        	graph.drawAttributes.liveTableFile = null;
        // The 3D tab is forced only for a fresh one-equation file; openFile passes false and picks
        // the tab from the loaded data.
        if (addOneEquation)
        	Platform.runLater(() -> graphTabPane.getSelectionModel().select(1)); // 3D tab
        super.newFile(addOneEquation);
    	Platform.runLater((graph2D.getData())::clear);
        Axis2D.instance.axisAttributes = new AxisAttributes(false);
        Axis3D.instance.axisAttributes = new AxisAttributes(true);
        Platform.runLater(() -> AxisSetup.instance.updateFx(RedrawAxis.None));
        if (addOneEquation)
            clearExamples();
        Platform.runLater(Axis3D.instance::resetView);
    }

    // Matches the type of the blank last equation to the selected sheet
    public void syncBlankEquationWithCurrentSheet() {
    	final var eqPanels = GraphManager.instance.eqPanels;
    	if (eqPanels.isEmpty())
    		return;
        final EquationPanel eqPanel = eqPanels.getLast();
        final Graph graph = GraphManager.instance.get(eqPanel);
        final DrawAttributes drawAttributes = graph.drawAttributes;
        if (eqPanel != null && !drawAttributes.isNone() && !drawAttributes.isSlider()) {
            Platform.runLater(() -> {
                if (eqPanel.getEqText(1).trim().isEmpty()) {
                	// The type follows the tab now shown, 3D for tab 1 and 2D otherwise, after
                	// which defaults, panel and sheet are resynced.
                	boolean is3D = instance.is3D();
                    drawAttributes.setType(is3D ? DrawAttributes.GraphType.Graph3D : DrawAttributes.GraphType.Graph2D);
                    drawAttributes.applyGraphDefaults();
            		updateEqPanel(eqPanel);
                    syncSheet(eqPanel);
                    if (graph == GraphManager.instance.getCurrentGraph())
                        TablePanel.getInstance().refresh();
                }
            });
        }
    }

    /**
     * Moves the graph onto the sheet that matches its type: 2D goes to tab 0 and Axis2D, anything
     * else to tab 1 and Axis3D. The tab and draw setup only follow when this panel is the current
     * one.
     */
    public void syncSheet(EquationPanel eqPanel) {
        Graph graph = GraphManager.instance.get(eqPanel);
        DrawAttributes drawAttributes = graph.drawAttributes;
        int type = drawAttributes.is2D() ? 0 : 1;
        graph.setSheet(drawAttributes.is2D() ? Axis2D.instance : Axis3D.instance);
        if (eqPanel == GraphManager.instance.getCurrentEqPanel()) {
            Platform.runLater(() -> graphTabPane.getSelectionModel().select(type));
            DrawSetup.instance.updateFx(false);
        }
    }

    @Override
    public void selectEquationsFx(boolean selected) {
    	lockFocus = true;
    	super.selectEquationsFx(selected);
    	lockFocus = false;
    	EquationPanel eqPanel = GraphManager.instance.getCurrentEqPanel();
    	if (eqPanel != null && eqPanel.isEqCheck())
    		eqPanel.requestFocusEqTextCurrent();
    }

    /**
     * Stops any GraphRenderer work in progress.
     */
    public void cancel() {
    	GraphRenderer.cancel();
    }
    
    /**
     * Converts by selecting "Table" in the graph type combo box, with focus handling suppressed
     * during the change. Nothing happens if the current graph is already a table.
     */
    public void convertGraphToTableFx() {
    	DrawAttributes drawAttributes = GraphManager.instance.getCurrentGraph().drawAttributes;
    	if (!drawAttributes.isTable()) {
            lockFocus = true;
			DrawSetup.instance.graphComboBox3.getSelectionModel().select("Table");
			lockFocus = false;
    	}
    }

    // Event handler for the scroll pane of the equation panel
    @FXML
    private void handleEquationScroll() {
    	EquationPanel currentEqPanel = GraphManager.instance.getCurrentEqPanel();
    	if (currentEqPanel == null)
    		return;
    	Bounds paneBounds = scrollPane.localToScene(scrollPane.getBoundsInParent());
        Bounds nodeBounds = currentEqPanel.localToScene(currentEqPanel.getBoundsInLocal());
        if (paneBounds.intersects(nodeBounds)) {
        	currentEqPanel.updateLongTextFieldLayoutFx();
        } else {
        	longTextField.setVisible(false);
        }
    }
    
    // Event handler for the show/hide table
    @FXML
    public void handleHideTable(ActionEvent e) {
    	// Selected inserts the table pane at index 1 of the split pane, and unselected removes it.
    	if (((ToggleButton) e.getSource()).isSelected())
    		splitPane.getItems().add(1, tablePane);
    	else
    		splitPane.getItems().remove(tablePane);
    }
    
    // Event handler for the table import
    @FXML
    private void handleTableOpen() {
    	TablePanel.getInstance().importCoordinatesFx();
    }
    
    // Event handler for the table live import
    @FXML
    private void handleTableOpenLive() {
    	TablePanel.getInstance().importCoordinatesLiveFx();
    }
    
    // Event handler for the table save
    @FXML
    private void handleTableSave() {
    	TablePanel.getInstance().exportCoordinatesFx();
    }

    // Event handler for table row add
    @FXML 
    private void handleTableAdd() {
    	TablePanel.getInstance().addRowFx();
    }
    
    // Event handler for table row removal
    @FXML 
    private void handleTableRemove() {
    	TablePanel.getInstance().removeRowFx();
    }
    
    // Event handler for the copy to clipboard
    @FXML
    private void handleGraphCopy() {
    	// Same flow as saving; only the final step after the snapshot differs.
    	captureScreenshot(License.Feature.COPY_GRAPH);
    }


    // Event handler for saving as the current graph image
    @FXML
    private void handleGraphSave() {
    	captureScreenshot(License.Feature.SAVE_GRAPH);
    }

    // Event handler for saving as the current graph obj model
    @FXML
    private void handleGraphSaveModel() {
        // OBJ export needs a current graph; without one the user is told to select an equation
        // first.
        Graph currentGraph = GraphManager.instance.getCurrentGraph();
        if (currentGraph == null)
            Util.reportWarning("No equation is selected.\nPlease click on an equation text field, then try again.");
        else
            currentGraph.exportObjFx();
    }
    
    // Event handler for the stop button
    @FXML
    private void handleGraphStop() {
    	// Stopping clears the play toggle and returns the 3D view to its reset position.
    	graphPlayButton.setSelected(false);
        Axis3D.instance.resetView();
    }

    // Event handler for the play button
    @FXML
    private void handleGraphPlay() {
        // Rotation follows the toggle state, so pressing play again stops it.
        Axis3D.instance.setRotating(graphPlayButton.isSelected());
    }

    // Event handler for the zoom all button
    @FXML
    private void handleGraphZoomAll() {
    	// After zooming, the axis setup redraws all axes so its displayed ranges match the graphs.
    	GraphManager.instance.zoomAll();
        AxisSetup.instance.updateFx(RedrawAxis.All);
    }

    // Event handler for the zoom in button
    @FXML
    private void handleGraphZoomIn() {
    	// Zooms by a factor of two: true zooms in, false zooms out.
    	GraphManager.instance.zoom(BigMath.TWO, true);
        AxisSetup.instance.updateFx(RedrawAxis.All);
    }

    // Event handler for the zoom out button
    @FXML
    private void handleGraphZoomOut() {
    	GraphManager.instance.zoom(BigMath.TWO, false);
        AxisSetup.instance.updateFx(RedrawAxis.All);
    }
    
    // Event handler for the 3D views
    @FXML private void handleGraphFront() {
    	// Picking a fixed view enables the rotate button.
    	graphRotateButton.setDisable(false);
    	Axis3D.instance.setViewMode(Axis3D.ViewMode.FRONT);
    }
    @FXML private void handleGraphBack() {
    	graphRotateButton.setDisable(false);
    	Axis3D.instance.setViewMode(Axis3D.ViewMode.BACK);
    }
    @FXML private void handleGraphLeft() {
    	graphRotateButton.setDisable(false);
    	Axis3D.instance.setViewMode(Axis3D.ViewMode.LEFT);
    }
    @FXML private void handleGraphRight() {
    	graphRotateButton.setDisable(false);
    	Axis3D.instance.setViewMode(Axis3D.ViewMode.RIGHT);
    }
    @FXML private void handleGraphBottom() {
    	graphRotateButton.setDisable(false);
    	Axis3D.instance.setViewMode(Axis3D.ViewMode.BOTTOM);
    }
    @FXML private void handleGraphTop() {
    	graphRotateButton.setDisable(false);
    	Axis3D.instance.setViewMode(Axis3D.ViewMode.TOP);
    }
    
    @FXML
    private void handleGraphRotate() {
    	Axis3D.instance.rotateView();
    }

    // Graph tab selection event handlers
    @FXML
    private void handleGraphTab2D(Event e) {
        // Tab selection events fire both when a tab is selected and when it is deselected; only
        // the newly selected tab switches the sheet.
        if (lock)
            return;
        Tab tab = (Tab) e.getSource();
        if (tab.isSelected())
            switchSheet(true);
    }

    @FXML
    private void handleGraphTab3D(Event e) {
        if (lock)
            return;
        Tab tab = (Tab) e.getSource();
        if (tab.isSelected())
            switchSheet(false);
    }
    
    // Graph example menu handlers
    @FXML
    private void handleExample1() {
    	openExampleFx("Plot implicit equations", "/examples/implicit.gc3");
    }

    @FXML
    private void handleExample2() {
    	openExampleFx("Plot inequality functions", "/examples/inequality.gc3");
    }

    @FXML
    private void handleExample3() {
    	openExampleFx("Define functions with conditions", "/examples/condition.gc3");
    }

    @FXML
    private void handleExample4() {
    	openExampleFx("Define recursive functions", "/examples/recursive.gc3");
    }

    @FXML
    private void handleExample5() {
    	openExampleFx("Define series functions", "/examples/series.gc3");
    }

    @FXML
    private void handleExample6() {
    	openExampleFx("Plot parametric equations", "/examples/parametric.gc3");
    }

    @FXML
    private void handleExample7() {
    	openExampleFx("Plot spherical and cylindrical equations", "/examples/polar.gc3");
    }

    @FXML
    private void handleExample8() {
    	openExampleFx("Plot solid of revolution", "/examples/revolution.gc3");
    }

    @FXML
    private void handleExample9() {
    	openExampleFx("Plot inequality functions (2D)", "/examples/inequality2d.gc3");
    }

	/**
	 * The title decides the tab before loading: only titles containing "2D" open on tab 0, so
	 * example 9 is the single 2D example.
	 */
	private void openExampleFx(String exampleName, String url) {
    	graphTabPane.getSelectionModel().select(exampleName.contains("2D") ? 0 : 1);
        openFile(MainApplicationGC3.class.getResource(url));
	}

    /**
     * Copies the current graph's attributes with the panel's current texts into a new panel. The
     * null target and setFocus true pass to insertEquation, and recompute then redraws everything.
     */
    protected void duplicate() {
        Graph currentGraph = GraphManager.instance.getCurrentGraph();
        if (currentGraph != null) {
            DrawAttributes clone = currentGraph.drawAttributes.clone();
            clone.equation1 = GraphManager.instance.getCurrentEqPanel().getEqText(1);
            clone.equation2 = GraphManager.instance.getCurrentEqPanel().getEqText(2);
            clone.equation3 = GraphManager.instance.getCurrentEqPanel().getEqText(3);
            insertEquation(clone, null, true);
            recompute();
        }
    }
    
    
    /**
     * Called when a tab becomes selected. In 2D all 3D view controls are disabled. The trace
     * sphere is hidden, the axes are refreshed, and a blank last equation is retyped to the new
     * sheet.
     */
    private void switchSheet(boolean is2D) {
        Platform.runLater(() -> {
            graphPlayButton.setDisable(is2D);
            graphFrontButton.setDisable(is2D);
            graphBackButton.setDisable(is2D);
            graphLeftButton.setDisable(is2D);
            graphRightButton.setDisable(is2D);
            graphTopButton.setDisable(is2D);
            graphBottomButton.setDisable(is2D);
            graphRotateButton.setDisable(is2D || Axis3D.instance.viewMode != Axis3D.ViewMode.DEFAULT);
        });
        Axis3D.instance.setTraceSphereVisible(false);
        AxisSetup.instance.updateFx(RedrawAxis.Refresh);
        instance.syncBlankEquationWithCurrentSheet();
    }
    
    /**
     * Clears any selected view toggle; the rotate button's state then follows is3D().
     */
    public void clearViewButtonSelection() {
        Platform.runLater(() -> {
        	view.selectToggle(null);
            graphRotateButton.setDisable(instance.is3D());
        });
    }

    /**
     * Deselects the example menu toggle, so a new or user-opened file shows no example as
     * selected.
     */
    private void clearExamples() {
        Platform.runLater(() -> examples.selectToggle(null));
    }


    @Override
	public void resetAllSettings() {
		super.resetAllSettings();
		Presets.getInstance().clearColors();
	}

	/**
	 * True only while tab 1, the 3D graph, is selected.
	 */
	public boolean is3D() {
        return graphTabPane.getSelectionModel().isSelected(1);
    }

    /**
     * Each resolution code is -1 for a custom width, 0 for the node's current size, or a fixed
     * width in pixels. The order differs on macOS, so the answer is matched by index: custom is
     * index 0 on macOS and 3 elsewhere, and native size the reverse. Any failure is reported to
     * the user, not thrown.
     */
    public void captureScreenshot(License.Feature action) {
        try {
            // Resolution
            int[] resolution;
            if (License.isMacOS())
            	resolution = new int[]{-1, 3000, 1500, 0};
            else
            	resolution = new int[]{0, 1500, 3000, -1};
            int resolutionCount = resolution.length;
            Node graphNode;
            if (is3D())
                graphNode = graph3D;
            else
                graphNode = graph2D;

            // Choose resolution
            ButtonType[] resolutionOptionsForDialog = new ButtonType[resolutionCount];
            Bounds bounds = graphNode.getBoundsInLocal();
            for (int i = 0; i < resolutionCount; i++) {
            	if (resolution[i] == -1)
            		resolutionOptionsForDialog[i] = new ButtonType("Custom...", ButtonBar.ButtonData.OTHER);
            	else if (resolution[i] == 0)
            		resolutionOptionsForDialog[i] = new ButtonType(Math.round(bounds.getWidth()) + "x" + Math.round(bounds.getHeight()), ButtonBar.ButtonData.OTHER);
            	else 
            		resolutionOptionsForDialog[i] = new ButtonType(getResolution(bounds, resolution[i]), ButtonBar.ButtonData.OTHER);
            }
            ButtonType answer = Util.showAlertAndWaitFx(Alert.AlertType.CONFIRMATION, "Which resolution?", resolutionOptionsForDialog);
            double width = 0;
            // On macOS the list starts with Custom and ends with the native size.
            if (answer == resolutionOptionsForDialog[License.isMacOS() ? 3 : 0])
            	width = bounds.getWidth();
            else if (answer == resolutionOptionsForDialog[1])
            	width = resolution[1];
            else if (answer == resolutionOptionsForDialog[2])
            	width = resolution[2];
            else if (answer == resolutionOptionsForDialog[License.isMacOS() ? 0 : 3]) {
        		int res = 1;
                boolean done = false;
                while (!done) {
                    TextInputDialog dialog = new TextInputDialog("" + ConfigGC3.instance.getCustomResolution());
                    dialog.setTitle(License.productName());
                    dialog.setHeaderText(null);
                    dialog.setContentText("Width size (pixels):");
                    Util.applyJMetro(dialog.getDialogPane().getScene());
                    dialog.showAndWait();
                    String resStr = dialog.getResult();
                    // "Cancel" was clicked or closed
                    if (resStr == null)
                        return;
                    try {
                        res = Integer.parseInt(resStr);
                        if (res < 10) {
                        	Util.showMessageDialogFx(Alert.AlertType.WARNING, "Width must be 10 pixels or greater!");
                            continue;
                        }
                        if (res > 10_000) {
                        	Util.showMessageDialogFx(Alert.AlertType.WARNING, "Width cannot be great than 10,000 pixels!");
                            continue;
                        }
                        done = true;
                    } catch (NumberFormatException e) {
                    	Util.showMessageDialogFx(Alert.AlertType.WARNING, "Invalid integer: " + resStr + "\n" +
                        "Try again with a valid integer.\n" +
                        "(If you type 2000, the resolution will 2000x2000 pixels)");
                    }
                }
                ConfigGC3.instance.setCustomResolution(res);
                width = res;
            } else {
            	return;
            }
            Log.info("Taking screenshot..." + getResolution(bounds, width));

            // Take screenshot
            SnapshotParameters params = new SnapshotParameters();
            // One scale factor is used for both axes to keep the aspect ratio; for example, 3000 /
            // 800 = 3.75 turns an 800x600 node into 3000x2250.
            double scale = width / bounds.getWidth();
            params.setTransform(new Scale(scale, scale));
            Image image = graphNode.snapshot(params, null);
            // Copy puts the image on the system clipboard. Save writes a PNG to the chosen file,
            // or does nothing if no file is picked. Other actions produce no output.
            if (action == License.Feature.COPY_GRAPH) {
                // Copy to clipboard
                Log.info("Copying to clipboard...");
                ClipboardContent content = new ClipboardContent();
                content.putImage(image);
                Clipboard.getSystemClipboard().setContent(content);
                
            } else if (action == License.Feature.SAVE_GRAPH) {
                // Save to file
                File file = instance.showFileChooserFx(true, "png", "PNG");
                if (file != null) {
                    Log.info("Saving to " + file.getAbsolutePath());
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        ImageIO.write(SwingFXUtils.fromFXImage(image, null), "png", out);
                    }
                }
            }
        } catch (Throwable e) {
            Util.reportError(e);
        }
    }

    /**
     * Height is scaled by the node's aspect ratio and both values are rounded; for example, 1500
     * on an 800x600 node gives "1500x1125".
     */
    private static String getResolution(Bounds bounds, double resolution) {
    	return Math.round(resolution) + "x" + Math.round(resolution * bounds.getHeight() / bounds.getWidth());
    }

    /**
     * Shows the point in the current axis titles with rounded values, adding a third line only
     * when z is non-null. The text area is updated on the FX application thread through
     * Platform.runLater.
     */
    public void displayCoordinatesResult(Number x, Number y, Number z) {
        AxisAttributes axisAttributes = Axis.getCurrentAxis().axisAttributes;
        String coordinatesText = axisAttributes.getTitleX() + " = " + Util.roundCalResult(x) + "\n" +
                axisAttributes.getTitleY() + " = " + Util.roundCalResult(y);
        if (z != null)
            coordinatesText += "\n" + axisAttributes.getTitleZ() + " = " + Util.roundCalResult(z);
        String finalCoordinatesText = coordinatesText;
        Platform.runLater(() -> resultTextArea.setText(finalCoordinatesText));
    }
}
