/*
 * Builds and drives a JavaFX 3D view of a box of axes, grids, tick labels and translucent plates
 * inside a sub-scene owned by MainPanelGC3, and turns mouse input into rotation, panning, zooming
 * and a trace sphere that reports picked coordinates. A single instance is created when the class
 * initializes; its constructor wires one root group through a translate and three rotations, adds
 * the lights, sets the camera and hooks the mouse handlers. draw() rebuilds the axis scene: tick
 * labels are made before grids so the label skip stored in step can color the matching grid lines.
 * Labels are registered as FixedBillboard objects, or with applyBillboard, so they keep facing the
 * viewer as the shared rotations change. The sub-scene's children are changed through
 * Platform.runLater.
 */
package soltevan.grapher.math;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.geometry.Point3D;
import javafx.scene.AmbientLight;
import javafx.scene.Camera;
import javafx.scene.DirectionalLight;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.ParallelCamera;
import javafx.scene.PerspectiveCamera;
import javafx.scene.SubScene;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.PickResult;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Material;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.CullFace;
import javafx.scene.shape.Cylinder;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.Sphere;
import javafx.scene.shape.TriangleMesh;
import javafx.scene.shape.VertexFormat;
import javafx.scene.transform.NonInvertibleTransformException;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Scale;
import javafx.scene.transform.Transform;
import javafx.scene.transform.TransformChangedEvent;
import javafx.scene.transform.Translate;

import org.fxyz3d.shapes.Cone;
import org.fxyz3d.shapes.primitives.Text3DMesh;

import soltevan.calculator.util.Log;
import soltevan.calculator.util.Util;
import soltevan.grapher.gui.CanvasPopup;
import soltevan.grapher.gui.MainPanelGC3;
import soltevan.grapher.gui.TablePanel;
import soltevan.grapher.util.Util3D;

public class Axis3D extends Axis {
    /**
     * Only logs, but calling it makes the class initialize and so runs the constructor that builds
     * instance.
     */
    public static void init() {
        Log.info("Axis3D.init()");
    }

    public static final Axis3D instance = new Axis3D();

    /**
     * DEFAULT is the only mode drawn with a perspective camera; every other mode switches
     * setProjectionPolicy to a parallel camera.
     */
    public ViewMode viewMode = ViewMode.DEFAULT;
    final Camera camera = new PerspectiveCamera(true);

    /**
     * Holds the plotted graphs and sits under the same translate and rotations as the axes, so
     * both turn together.
     */
    final Group rootGraph = new Group();

    /**
     * Billboards made by the current draw; stopped and cleared at the start of the next draw
     * before new ones are added.
     */
    private final List<FixedBillboard> billboards = new ArrayList<>();

    /**
     * Label skip per axis (0 X, 1 Y, 2 Z), written by makeTickLabelsForAxis and read by makeGrids
     * to pick which grid lines get the axis color; reset to 2 at each draw.
     */
    private final int[] step = new int[3]; // to check grid or tick color

    private final DirectionalLight lightDirectional = new DirectionalLight();

    private final AmbientLight lightAmbient = new AmbientLight();

    private final Group rootAxis = new Group();
    private final Group root = new Group();
    /**
     * Reused across resizes and scrolls; resetCameraParallelScale sets it from the sub-scene size
     * and handleScroll changes it in place.
     */
    private final Scale cameraParallelScale = new Scale();
    private final Translate translate = new Translate(0, 0);
    private final Rotate rotateX = new Rotate(0, Rotate.X_AXIS);
    private final Rotate rotateY = new Rotate(0, Rotate.Y_AXIS);
    private final Rotate rotateZ = new Rotate(0, Rotate.Z_AXIS);
    private final Sphere traceSphere = new Sphere(1.0);
    /**
     * Radius of grid and tick-mark cylinders; axis lines use the thicker 0.04 set in makeArrow.
     */
    private final double gridThickness = 0.015;

    /**
     * Angle of rotateX when the mouse was pressed; drags are measured from it.
     */
    private double anchorX;

    /**
     * Despite its name, holds the angle of rotateZ when the mouse was pressed, since horizontal
     * drags turn the view about Z.
     */
    private double anchorY;

    private double anchorTx;

    private double anchorTy;

    /**
     * Scene position of the last press; drags measure from it and a release within 3 pixels of it
     * counts as a click.
     */
    private double clickX;

    private double clickY;


    /**
     * Side result of makeText: the label's size along its axis, read right after the call by
     * makeTickLabelsForAxis to measure the widest label.
     */
    private double textLen;

    /**
     * Spins the view one degree about Z on every animation frame while started by
     * setRotating(true).
     */
    private final AnimationTimer rotAnimTimer = new AnimationTimer() {
        @Override
        public void handle(long now) {
            rotateZ.setAngle(rotateZ.getAngle() + 1);
        }
    };

    /**
     * The order of transforms on root matters: JavaFX applies the last one in the list first, so
     * points are rotated about Z, then Y, then X, and the translate pans the result. Size binding
     * is deferred to the FX thread and assumes the sub-scene's parent is a Pane; once bound, each
     * width or height change rescales a parallel camera to the new size. resetView runs before the
     * handlers are hooked, so the first frame already shows the default view.
     */
    private Axis3D() {
        super(new AxisAttributes(true));
        // Axis nodes ignore picking, so mouse picks fall through to graph nodes or the sub-scene
        // itself.
        rootAxis.setMouseTransparent(true);
        traceSphere.setMaterial(new PhongMaterial());
        traceSphere.setVisible(false);
        // Keeps the sphere from being picked, so moving the mouse over it still finds the surface
        // underneath.
        traceSphere.setMouseTransparent(true);
        root.getTransforms().addAll(new Transform[]{translate, rotateX, rotateY, rotateZ});
        root.getChildren().add(traceSphere);
        root.getChildren().add(rootAxis);
        root.getChildren().add(rootGraph);
        CanvasPopup.initPopup();
        SubScene scene = MainPanelGC3.instance.graph3D;
        Group sceneRoot = (Group) scene.getRoot();
        sceneRoot.getChildren().add(root);
        sceneRoot.getChildren().add(lightDirectional);
        sceneRoot.getChildren().add(lightAmbient);
        scene.setCamera(camera);
        resetView();
        Platform.runLater(() -> {
            scene.widthProperty().bind(((Pane) scene.getParent()).widthProperty());
            scene.heightProperty().bind(((Pane) scene.getParent()).heightProperty());
            scene.widthProperty().addListener((observable, oldValue, newValue) -> resetCameraParallelScale());
            scene.heightProperty().addListener((observable, oldValue, newValue) -> resetCameraParallelScale());
        });
        scene.setOnMousePressed(this::handleMousePressed);
        scene.setOnMouseReleased(this::handleMouseReleased);
        scene.setOnMouseMoved(this::handleMouseMove);
        scene.setOnMouseDragged(this::handleMouseDragged);
        scene.addEventHandler(ScrollEvent.SCROLL, this::handleScroll);
    }

    @Override
    public void drawBackground() {
        MainPanelGC3.instance.graph3D.setFill(axisAttributes.backgroundColor.toColor());
    }

    @Override
    public void draw() {
        // Default skip of 2 holds for any axis whose labels are not built in this draw, for
        // example when tick labels are off.
        step[0] = step[1] = step[2] = 2;
        // Old billboards must stop before the list is cleared below, or they would keep running
        // with no reference left to stop them.
        stopBillboards();
        // The axis group is lit only by ambient light and kept out of the directional light, so
        // lines and labels keep a flat color whatever the view angle.
        addAmbientScope(rootAxis);

        // Both runLater calls queue on the FX thread in order, so the clear always runs before the
        // new group is added at the end of this method.
        Platform.runLater(() -> {
            rootAxis.getChildren().clear();
            drawBackground();
        });

        billboards.clear();

        Group bg = new Group();
        // Scene geometry is centered on the origin, so each axis spans from minus to plus half its
        // length.
        float xLen = axisAttributes.axisLength[0].floatValue() / 2f;
        float yLen = axisAttributes.axisLength[1].floatValue() / 2f;
        float zLen = axisAttributes.axisLength[2].floatValue() / 2f;
        if (axisAttributes.surroundAxis) {
            bg.getChildren().add(draw(xLen, yLen, zLen, -xLen, -yLen, -zLen, true));
        }

        // draw axis around origin.
        float x = 0, y = 0, z = 0;
        // For each axis, s is the fraction of the range [from, to] at which zero lies, clamped to
        // 0 or 1 when zero is outside the range, then mapped to -1..1. For from -2 and to 8:
        // offset 2, span 10, s 0.2, then (0.2 - 0.5) * 2 = -0.6, so the axes cross at -0.6 * xLen.
        if (axisAttributes.centerAxis) {
            float[] s = new float[3];
            for (int i = 0; i < 3; i++) {
                if (axisAttributes.from[i].compareTo(BigDecimal.ZERO) > 0) {
                    s[i] = 0;
                } else if (axisAttributes.to[i].compareTo(BigDecimal.ZERO) < 0) {
                    s[i] = 1;
                } else {
                    float from = axisAttributes.from[i].floatValue();
                    float to = axisAttributes.to[i].floatValue();
                    float offset = 0 - from;
                    float span = to - from;
                    s[i] = offset / span;
                }
                s[i] = (s[i] - 0.5F) * 2F;
            }
            x = s[0] * xLen;
            y = s[1] * yLen;
            z = s[2] * zLen;

            bg.getChildren().add(draw(xLen, yLen, zLen, x, y, z, false));
        }

        if (axisAttributes.plateX || axisAttributes.plateY || axisAttributes.plateZ) {
            // Centered plates are split at the axis crossing and lie on it; surround plates lie on
            // the far negative faces but are split at the same crossing.
            if (axisAttributes.centerAxis) {
                bg.getChildren().add(makePlates(xLen, yLen, zLen, x, y, z, x, y, z));
            }
            if (axisAttributes.surroundAxis) {
                bg.getChildren().add(makePlates(xLen, yLen, zLen, -xLen, -yLen, -zLen, x, y, z));
            }
        }

        startBillboards();

        Platform.runLater(() -> rootAxis.getChildren().add(bg));
    }

    /**
     * Builds one set of tick labels, grid lines and axis arrows either on the box edges
     * (surroundAxis true) or through the point (x, y, z). Labels are built first because
     * makeTickLabelsForAxis writes step, which makeGrids reads to color lines. Tick labels for the
     * centered set are skipped when a surround set is also drawn, so labels appear only once.
     */
    private Group draw(float xLen, float yLen, float zLen, float x, float y, float z, boolean surroundAxis) {
        Group bg = new Group();
        if (axisAttributes.tick && (surroundAxis || !axisAttributes.surroundAxis)) {
            bg.getChildren().add(makeTickLabels(xLen, yLen, zLen, x, y, z, surroundAxis && axisAttributes.isGrid()));
        }
        if (axisAttributes.isGrid()) {
            bg.getChildren().add(makeGrids(xLen, yLen, zLen, x, y, z));
        }
        if (axisAttributes.isAxis()) {
            bg.getChildren().add(makeAxis(xLen, yLen, zLen, new Point3D(x, y, z), surroundAxis));
        }

        return bg;
    }

    /**
     * Makes one label per unit step from from toward to, measures the widest label and then keeps
     * only every skip-th label so neighbours do not overlap. pos starts at the first tick and
     * moves one division length along the axis per label, so label i sits at pos + i * divLen.
     */
    protected Group makeTickLabelsForAxis(AxisType axis, Point3D pos, boolean frontSide, boolean surroundAxis) {
        Group bg = new Group();
        List<Node> txtLabels = new ArrayList<>();

        // Digits to keep for tick labels: one more than the decimals of the unit taken to two
        // significant digits, so a unit like 10/3 asks for no more than a float holds. Unit 0.1
        // gives 2 decimals and tenPow 100, 1 gives 1, 0.25 gives 3 and 2.5 gives 2; a unit of 100
        // or more makes decimalNum negative and tenPow stays 1.
        int decimalNum = 1 + axisAttributes.unit[axis.value()].round(new MathContext(2)).stripTrailingZeros().scale();
        // Multiplier used below to round each tick value to decimalNum decimals; with unit 1 it is
        // 10, so 2.9999998 becomes round(29.999998) / 10 = 3.0.
        int tenPow = 1;
        if (decimalNum > 0) {
            tenPow = (int) Math.pow(10, decimalNum);
        }
        float divLen = axisAttributes.getDivisionLength(axis.value());

        Point3D dPos = new Point3D(axis == AxisType.X ? divLen : 0, axis == AxisType.Y ? divLen : 0,
                axis == AxisType.Z ? divLen : 0);

        // draw axis labels
        double maxTextLen = 0;
        float unit = axisAttributes.unit[axis.value()].floatValue();
        float from = axisAttributes.from[axis.value()].floatValue();
        // The Z bound is pushed out by half a unit so the value at to itself gets a label; X and Y
        // stop before it. For from -5, to 5 and unit 1, X and Y label -5..4 and Z labels -5..5.
        float to = axisAttributes.to[axis.value()].floatValue() + (axis == AxisType.Z ? unit / 2f : 0);

        for (float num = from; num < to; num += unit) {
            String numberText = Util.roundCalResult((float) Math.round(tenPow * num) / tenPow);
            // A trailing ".0" is cut, so whole values show as integers, such as "3" rather than
            // "3.0".
            if (numberText.endsWith(".0")) {
                numberText = numberText.substring(0, numberText.lastIndexOf(".0"));
            }

            Group txt = makeText(numberText, axis, frontSide, false, false, pos, surroundAxis);

            // The label is built first at the old pos, then pos moves on to the next tick.
            pos = pos.add(dPos);

            // The first label is left out of the width measure; it is also never shown, since the
            // loop below starts at index skip.
            if (num > from) {
                maxTextLen = Math.max(maxTextLen, textLen);
            }

            txtLabels.add(txt);
        }

        // avoid tick overlap
        int divs = (int) (axisAttributes.axisLength[axis.value()].doubleValue() / maxTextLen);
        int skip = Math.max(2, (int) Math.ceil(axisAttributes.div[axis.value()].floatValue() / divs));
        step[axis.value()] = skip;
        // Starting at skip and stepping by skip, kept labels fall on division indices that are
        // multiples of skip, matching the lines makeGrids colors through isGridTickColor.
        for (int i = skip; i < txtLabels.size(); i += skip) {
            bg.getChildren().add(txtLabels.get(i));
        }

        return bg;
    }

    /**
     * Builds one text label, either a tick value or an axis name, with its tick mark, placed at
     * position and turned to lie in a plane suited to its axis. Besides the returned group it
     * stores the label length in textLen and registers the label for billboarding, so it is meant
     * to be called only while building a draw.
     */
    protected Group makeText(String text, AxisType axis, boolean isFrontSide, boolean isAxisName, boolean isAlwaysFaceCamera,
                             Point3D position, boolean surroundAxis) {
        boolean verticalAxis = axis == AxisType.Z;
        boolean verticalAxisTicks = !isAxisName && verticalAxis;

        Text3DMesh textMesh = Util3D.newText3DMesh(text);
        // Text mesh scale grows linearly with font size: font size 18 gives 18 / 90 * 0.40 = 0.08.
        double scale = (axisAttributes.fontSize / 90.0) * 0.40;
        // When axis titles are long (five or more characters) in surround mode, X and Y names are
        // centered and moved below their axis instead of beside its tip.
        boolean isAxisNameShownBelowAxis = isAxisName && !verticalAxis && (axisAttributes.surroundAxis)
                && (axisAttributes.getTitleX().length() >= 5 || axisAttributes.getTitleY().length() >= 5);

        // Align
        Bounds boundsLocal = textMesh.getBoundsInLocal();
        double w = boundsLocal.getWidth();
        double h = boundsLocal.getHeight();
        // alignX and alignY pick which edge of the text touches the anchor point: -1 left or
        // bottom edge, 0 centered, 1 right or top edge, turned into offsets by getAlign.
        int alignX;
        if ((verticalAxis && !isAxisName && !isFrontSide) || (axis == AxisType.Y && isAxisName && !isAxisNameShownBelowAxis)) {
            alignX = -1;
        } else if ((verticalAxis && !isAxisName) || (axis == AxisType.X && isAxisName && !isAxisNameShownBelowAxis)) {
            alignX = 1;
        } else {
            alignX = 0;
        }
        int alignY;
        if (verticalAxis && isAxisName) {
            alignY = -1;
        } else if (!verticalAxis && (!isAxisName || isAxisNameShownBelowAxis)) {
            alignY = 1;
        } else {
            alignY = 0;
        }

        // The translate comes second in the list, so it applies before the scale and is given in
        // the mesh's own units, which is why the unscaled local width and height are used.
        textMesh.getTransforms().addAll(new Scale(scale, scale, scale),
                new Translate(getAlign(alignX, w), -getAlign(alignY, h)));

        // Bounds in the parent include the scale above, so textLen and the below-axis offset are
        // in scene units.
        Bounds bounds = textMesh.getBoundsInParent();

        // Tick mark length and label gaps scale with font size: font size 18 gives tick length 1.8
        // and a gap of 3.6 under ticks.
        double tickLength = axisAttributes.fontSize / 10.0;
        double verticalOffset; // Y axis offset
        if (isAxisName && verticalAxis) {
            verticalOffset = -tickLength * 2;
        } else if (isAxisNameShownBelowAxis) {
            verticalOffset = bounds.getHeight() + tickLength * 4;
        } else if (verticalAxisTicks || isAxisName) {
            verticalOffset = 0;
        } else {
            verticalOffset = tickLength * 2;
        }
        textMesh.setTranslateY(verticalOffset);
        // Z tick labels are stacked along the vertical axis, so their height is what can overlap;
        // for the other axes it is the width.
        textLen = verticalAxisTicks ? bounds.getHeight() : bounds.getWidth();

        final Color textColor = switch (axis) {
            case X -> axisAttributes.axisColorX.toColor();
            case Y -> axisAttributes.axisColorY.toColor();
            default -> axisAttributes.axisColorZ.toColor();
        };
        textMesh.setTextureModeNone(textColor);

        Group textGroup = new Group(textMesh);
        Text3DMesh mirroredMesh;

        // Back-side Z tick labels get a second copy of the text mirrored in X, aligned with the
        // opposite alignX so it sits over the same place; both meshes are handed to the billboard.
        if (axis == AxisType.Z && !isAxisName && !isFrontSide) {
            mirroredMesh = Util3D.newText3DMesh(text);
            mirroredMesh.getTransforms().addAll(new Scale(-scale, scale, scale),
                    new Translate(getAlign(-alignX, w), boundsLocal.getHeight() / 2.0));
            mirroredMesh.setTranslateY(verticalOffset);
            mirroredMesh.setTextureModeNone(textColor);
            textGroup.getChildren().add(mirroredMesh);
        } else {
            mirroredMesh = null;
        }

        // Z tick text is moved sideways by twice the tick length, left for the front row and right
        // for the back, clear of the tick mark.
        if (verticalAxisTicks) {
            textGroup.setTranslateX(tickLength * (isFrontSide ? -2 : 2));
        }

        // tick marker / axis name
        Group rotatedGroup = new Group(textGroup);
        Node line1, line2;
        if (isAxisName) {
            line1 = null;
            line2 = null;
        } else {
            final Material lineMaterial;
            // In surround mode with grids shown, tick marks use the grid material unless grid
            // lines are set to take axis colors.
            if (surroundAxis && axisAttributes.isGrid() && !axisAttributes.gridColorTick) {
                lineMaterial = axisAttributes.getGridAppearance();
            } else {
                lineMaterial = switch (axis) {
                    case X -> axisAttributes.getAxisAppearanceX();
                    case Y -> axisAttributes.getAxisAppearanceY();
                    default -> axisAttributes.getAxisAppearanceZ();
                };
            }
            // z = facing window
            if (axis == AxisType.Z) {
                line1 = Graph.drawLine(new Point3D(0, 0, 0), new Point3D(-tickLength, 0, 0),
                        lineMaterial, gridThickness);
                line2 = Graph.drawLine(new Point3D(0, 0, 0), new Point3D(tickLength, 0, 0),
                        lineMaterial, gridThickness);
                rotatedGroup.getChildren().addAll(line1, line2); // rotatedGroup faces window
            } else {
                line1 = null;
                line2 = null;
                rotatedGroup.getChildren().add(Graph.drawLine(new Point3D(0, 0, 0), new Point3D(0, tickLength, 0),
                        lineMaterial, gridThickness));
            }
        }

        double dx = 0, dy = 0; // XY offset
        if (isAxisName) {
            switch (axis) {
                case X:
                    break;
                case Y:
                    break;
                default:
                    break;
            }
        }

        Group labelGroup = new Group(rotatedGroup);
        labelGroup.setTranslateX(position.getX() + dx);
        labelGroup.setTranslateY(position.getY() + dy);
        labelGroup.setTranslateZ(position.getZ());
        // Every label except the Z axis name is laid flat by the -90 degree X rotation and then
        // turned per axis and side; the Z axis name instead gets applyBillboard, which turns it
        // against the view's Z rotation.
        if (axis != AxisType.Z || !isAxisName) {
            labelGroup.getTransforms().addAll(new Rotate(-90, Rotate.X_AXIS));
            if (axis == AxisType.X && isFrontSide) {
                labelGroup.getTransforms().addAll(new Rotate(180, Rotate.Y_AXIS));
            } else if (axis == AxisType.Y) {
                labelGroup.getTransforms().addAll(new Rotate(isFrontSide ? -90 : 90, Rotate.Y_AXIS));
            } else if (axis == AxisType.Z) {
                // Z tick labels are mirrored in X here as well as by the mirrored mesh above.
                labelGroup.getTransforms().addAll(new Scale(-1, 1, 1));
            }
            billboards.add(new FixedBillboard(rotatedGroup, axis, isFrontSide, isAxisName && !isAxisNameShownBelowAxis,
                    isAlwaysFaceCamera, textMesh, mirroredMesh, line1, line2));
        } else {
            applyBillboard(rotatedGroup);
        }

        return labelGroup;
    }

    /**
     * Offset that puts an edge or the center of a span of length v at the origin: -1 gives 0, 0
     * gives -v / 2, 1 gives -v; any other value throws.
     */
    private double getAlign(int align, double v) {
        return switch (align) {
            case -1 -> 0;
            case 0 -> -v / 2;
            case 1 -> -v;
            default -> throw new RuntimeException("Invalid align: " + align);
        };
    }

    /**
     * Draws grid lines on up to three planes through (fromX, fromY, fromZ): gridX gives the plane
     * x = fromX, gridY the plane y = fromY and gridZ the plane z = fromZ, each with lines in both
     * directions. Each loop runs from -len to len in division steps; the extra half division in
     * the bound lets the last line at +len through despite float error, so yLen 5 with divLen 1
     * gives 11 lines. A line lying where a shown axis runs is skipped, since the axis arrow is
     * drawn there. n counts every position, skipped ones included, so the tick-colored lines stay
     * in step with the label indices.
     */
    protected Group makeGrids(float xLen, float yLen, float zLen, float fromX, float fromY, float fromZ) {
        Group bg = new Group();
        float divLen;

        int n = 0;
        int stepCount;
        boolean showTickGrids = axisAttributes.gridColorTick;

        // draw dl grids
        if (axisAttributes.gridX) {
            n = 0;
            divLen = axisAttributes.getDivisionLength(1);
            stepCount = step[1];
            for (float y = -yLen; y <= yLen + divLen / 2f; y += divLen) {
                if (!axisAttributes.axisZ || !equal(y, fromY)) {
                    boolean tickColor = isGridTickColor(n, stepCount, showTickGrids);
                    Material material = tickColor ? axisAttributes.getAxisAppearanceY() :
                            axisAttributes.getGridAppearance();
                    bg.getChildren().add(Graph.drawLine(new Point3D(fromX, y, -zLen), new Point3D(fromX, y, zLen),
                            material, gridThickness));
                }
                n++;
            }
            n = 0;
            divLen = axisAttributes.getDivisionLength(2);
            stepCount = step[2];
            for (float z = -zLen; z <= zLen + divLen / 2f; z += divLen) {
                if (!axisAttributes.axisY || !equal(z, fromZ)) {
                    boolean tickColor = isGridTickColor(n, stepCount, showTickGrids);
                    Material material = tickColor ? axisAttributes.getAxisAppearanceZ() :
                            axisAttributes.getGridAppearance();
                    bg.getChildren().add(Graph.drawLine(new Point3D(fromX, -yLen, z), new Point3D(fromX, yLen, z),
                            material, gridThickness));
                }
                n++;
            }
        }

        // draw dl grids
        if (axisAttributes.gridY) {
            n = 0;
            divLen = axisAttributes.getDivisionLength(0);
            stepCount = step[0];
            for (float x = -xLen; x <= xLen + divLen / 2f; x += divLen) {
                if (!axisAttributes.axisZ || !equal(x, fromX)) {
                    boolean tickColor = isGridTickColor(n, stepCount, showTickGrids);
                    Material material = tickColor ? axisAttributes.getAxisAppearanceX() :
                            axisAttributes.getGridAppearance();
                    bg.getChildren().add(Graph.drawLine(new Point3D(x, fromY, -zLen), new Point3D(x, fromY, zLen),
                            material, gridThickness));
                }
                n++;
            }
            n = 0;
            divLen = axisAttributes.getDivisionLength(2);
            stepCount = step[2];
            for (float z = -zLen; z <= zLen + divLen / 2f; z += divLen) {
                if (!axisAttributes.axisX || !equal(z, fromZ)) {
                    boolean tickColor = isGridTickColor(n, stepCount, showTickGrids);
                    Material material = tickColor ? axisAttributes.getAxisAppearanceZ() :
                            axisAttributes.getGridAppearance();
                    bg.getChildren().add(Graph.drawLine(new Point3D(-xLen, fromY, z), new Point3D(xLen, fromY, z),
                            material, gridThickness));
                }
                n++;
            }
        }

        // draw dl grids
        if (axisAttributes.gridZ) {
            n = 0;
            divLen = axisAttributes.getDivisionLength(0);
            stepCount = step[0];
            for (float x = -xLen; x <= xLen + divLen / 2f; x += divLen) {
                if (!axisAttributes.axisY || !equal(x, fromX)) {
                    boolean tickColor = isGridTickColor(n, stepCount, showTickGrids);
                    Material material = tickColor ? axisAttributes.getAxisAppearanceX() :
                            axisAttributes.getGridAppearance();
                    bg.getChildren().add(Graph.drawLine(new Point3D(x, -yLen, fromZ), new Point3D(x, yLen, fromZ),
                            material, gridThickness));
                }
                n++;
            }
            n = 0;
            divLen = axisAttributes.getDivisionLength(1);
            stepCount = step[1];
            for (float y = -yLen; y <= yLen + divLen / 2f; y += divLen) {
                if (!axisAttributes.axisX || !equal(y, fromY)) {
                    boolean tickColor = isGridTickColor(n, stepCount, showTickGrids);
                    Material material = tickColor ? axisAttributes.getAxisAppearanceY() :
                            axisAttributes.getGridAppearance();
                    bg.getChildren().add(Graph.drawLine(new Point3D(-xLen, y, fromZ), new Point3D(xLen, y, fromZ),
                            material, gridThickness));
                }
                n++;
            }
        }

        return bg;
    }

    /**
     * True at division indices 0, stepCount, 2 * stepCount and so on, only when grid lines are set
     * to take axis colors; stepCount is always at least 2 here because step starts at 2 and labels
     * set it to a skip of 2 or more.
     */
    protected boolean isGridTickColor(int n, int stepCount, boolean showTickGrids) {
        return showTickGrids && n % stepCount == 0;
    }

    /**
     * Makes two rows of labels per axis, a back row (frontSide false) and a front row. In surround
     * mode the rows lie on opposite edges of the box; otherwise both pass through the axis
     * crossing (x, y, z).
     */
    protected Group makeTickLabels(float xLen, float yLen, float zLen, float x, float y, float z, boolean surroundAxis) {
        Group bg = new Group();

        if (axisAttributes.tick) {
            bg.getChildren().add(makeTickLabelsForAxis(AxisType.X, new Point3D(-xLen, surroundAxis ? -yLen : y, z),
                    false, surroundAxis));
            bg.getChildren().add(makeTickLabelsForAxis(AxisType.X, new Point3D(-xLen, surroundAxis ? yLen : y, z),
                    true, surroundAxis));
        }
        if (axisAttributes.tick) {
            bg.getChildren().add(makeTickLabelsForAxis(AxisType.Y, new Point3D(surroundAxis ? -xLen : x, -yLen, z),
                    false, surroundAxis));
            bg.getChildren().add(makeTickLabelsForAxis(AxisType.Y, new Point3D(surroundAxis ? xLen : x, -yLen, z),
                    true, surroundAxis));
        }
        if (axisAttributes.tick) {
            bg.getChildren().add(makeTickLabelsForAxis(AxisType.Z, new Point3D(x, surroundAxis ? -yLen : y, -zLen),
                    false, surroundAxis));
            bg.getChildren().add(makeTickLabelsForAxis(AxisType.Z, new Point3D(surroundAxis ? xLen : x, surroundAxis ? -yLen : y, -zLen),
                    true, surroundAxis));
        }

        return bg;
    }

    /**
     * Draws the arrow for each shown axis through o and its name label. Names are drawn for the
     * surround set, or for the centered set when there is no surround set, so each title appears
     * once.
     */
    protected Group makeAxis(float xLen, float yLen, float zLen, Point3D o, boolean surroundAxis) {
        Group bg = new Group();

        // draw axis lines
        boolean drawAxisNames = surroundAxis || !axisAttributes.surroundAxis;
        // Long X or Y titles in surround mode are drawn twice, on opposite sides with mirrored
        // coordinates, instead of once beyond the arrow tip.
        final boolean isAxisNameShownBelowAxis = surroundAxis
                && (axisAttributes.getTitleX().length() >= 5 || axisAttributes.getTitleY().length() >= 5);

        if (axisAttributes.axisX) {
            bg.getChildren().add(makeArrow(0, xLen, o, axisAttributes.getAxisAppearanceX()));

            if (drawAxisNames) {
                if (isAxisNameShownBelowAxis) {
                    // lower
                    bg.getChildren().add(makeText(axisAttributes.getTitleX(),
                            AxisType.X, false, true, false, new Point3D(0, o.getY(), o.getZ()), true));
                    // upper
                    bg.getChildren().add(makeText(axisAttributes.getTitleX(),
                            AxisType.X, true, true, false, new Point3D(0, -o.getY(), o.getZ()), true));
                } else { // front
                    // The name sits 0.75 font sizes past the positive end of the axis.
                    bg.getChildren().add(makeText(axisAttributes.getTitleX(),
                            AxisType.X, true, true, false, new Point3D(xLen + 0.75f * axisAttributes.fontSize, o.getY(), o.getZ()),
                            surroundAxis));
                }
            }
        }
        if (axisAttributes.axisY) {
            bg.getChildren().add(makeArrow(1, yLen, o, axisAttributes.getAxisAppearanceY()));

            if (drawAxisNames) {
                if (isAxisNameShownBelowAxis) {
                    // left
                    bg.getChildren().add(makeText(axisAttributes.getTitleY(),
                            AxisType.Y, true, true, false, new Point3D(-o.getX(), 0, o.getZ()), true));
                    // right
                    bg.getChildren().add(makeText(axisAttributes.getTitleY(),
                            AxisType.Y, false, true, false, new Point3D(o.getX(), 0, o.getZ()), true));
                } else { // front
                    bg.getChildren().add(makeText(axisAttributes.getTitleY(),
                            AxisType.Y, true, true, false, new Point3D(o.getX(), yLen + 0.75f * axisAttributes.fontSize, o.getZ()),
                            surroundAxis));
                }
            }
        }
        if (axisAttributes.axisZ) {
            bg.getChildren().add(makeArrow(2, zLen, o, axisAttributes.getAxisAppearanceZ()));

            if (drawAxisNames) { // front
                // The Z name is the one label passed isAlwaysFaceCamera true; makeText sends it to
                // applyBillboard.
                bg.getChildren().add(makeText(axisAttributes.getTitleZ(),
                        AxisType.Z, false, true, true, new Point3D(o.getX(), o.getY(), zLen + 0.75f * axisAttributes.fontSize),
                        surroundAxis));
            }
        }

        return bg;
    }

    /**
     * Draws the axis line from -length - offsetStart to length + offsetEnd along the given axis (0
     * X, 1 Y, 2 Z) through o, with a cone at the positive end. Both overhangs are half a font
     * size; in surround mode the line starts at the box edge with no overhang. The cone is moved
     * forward by half its height so its base sits on the line end, then rotated so its tip points
     * along the axis.
     */
    protected Group makeArrow(int axis, float length, Point3D o, Material appear) {
        float offsetStart = 0.5f * axisAttributes.fontSize, offsetEnd = 0.5f * axisAttributes.fontSize;
        if (axisAttributes.surroundAxis) {
            offsetStart = 0;
        }

        double v1 = -offsetStart - length;
        double v2 = length + offsetEnd;
        Point3D p1 = new Point3D(axis == 0 ? v1 : o.getX(), axis == 1 ? v1 : o.getY(), axis == 2 ? v1 : o.getZ());
        Point3D p2 = new Point3D(axis == 0 ? v2 : o.getX(), axis == 1 ? v2 : o.getY(), axis == 2 ? v2 : o.getZ());
        double axisThickness = 0.04;
        Cylinder line = Graph.drawLine(p1, p2, appear, axisThickness);
        Cone cone = new Cone();
        cone.setRadius(0.15 * axisAttributes.fontSize);
        cone.setHeight(0.25 * axisAttributes.fontSize);
        cone.setMaterial(appear);
        double half = cone.getHeight() / 2.0;
        cone.setTranslateX(p2.getX() + (axis == 0 ? half : 0));
        cone.setTranslateY(p2.getY() + (axis == 1 ? half : 0));
        cone.setTranslateZ(p2.getZ() + (axis == 2 ? half : 0));
        cone.getTransforms().add(new Rotate(axis == 1 ? 180 : 90, 0, 0, 0,
                (axis == 2 ? Rotate.X_AXIS.multiply(-1) : Rotate.Z_AXIS)));

        return new Group(line, cone);
    }

    /**
     * Places a translucent plate on each chosen plane at depth xx, yy or zz, split into quarters
     * at the crossing (cx, cy, cz). The Y and X plates are built in the XY plane with their
     * coordinates swapped or negated and then rotated into place; the signs on cz match those
     * rotations.
     */
    private Node makePlates(float xLen, float yLen, float zLen, float xx, float yy, float zz, float cx, float cy, float cz) {
        Group bg = new Group();

        Material material = axisAttributes.getPlatesAppearance();
        if (axisAttributes.plateZ) {
            Group plate = makeTransparentPlates(xLen, yLen, cx, cy, zz, material);
            bg.getChildren().add(plate);
        }
        if (axisAttributes.plateY) {
            Group plate = makeTransparentPlates(xLen, zLen, cx, -cz, yy, material);
            plate.getTransforms().addAll(new Rotate(-90, 0, 0, 0, Rotate.X_AXIS));
            bg.getChildren().add(plate);
        }
        if (axisAttributes.plateX) {
            Group plate = makeTransparentPlates(zLen, yLen, -cz, cy, xx, material);
            plate.getTransforms().addAll(new Rotate(90, 0, 0, 0, Rotate.Y_AXIS));
            bg.getChildren().add(plate);
        }

        return bg;
    }

    /**
     * Splits the plane -xLen..xLen by -yLen..yLen into four rectangles meeting at (x, y) and skips
     * any of zero width or height. With xLen 5 and x -3 the left part is 2 wide and the right 8;
     * with x at -xLen the left pieces are dropped.
     */
    private Group makeTransparentPlates(float xLen, float yLen, float x, float y, float z, Material material) {
        Group group = new Group();
        float lx1 = x + xLen, ly1 = y + yLen;
        if (!equal(lx1, 0) && !equal(ly1, 0)) {
            group.getChildren().add(makeTransparentPlate(-xLen, -yLen, lx1, ly1, z, material));
        }
        float ly2 = yLen - y;
        if (!equal(lx1, 0) && !equal(ly2, 0)) {
            group.getChildren().add(makeTransparentPlate(-xLen, y, lx1, ly2, z, material));
        }
        float lx2 = xLen - x;
        if (!equal(lx2, 0) && !equal(ly1, 0)) {
            group.getChildren().add(makeTransparentPlate(x, -yLen, lx2, ly1, z, material));
        }
        if (!equal(lx2, 0) && !equal(ly2, 0)) {
            group.getChildren().add(makeTransparentPlate(x, y, lx2, ly2, z, material));
        }

        return group;
    }

    /**
     * A single rectangle of four points made from two triangles (0, 1, 2) and (0, 2, 3). Each face
     * entry is a point index followed by a texture index, and all use the one texture coordinate
     * (0, 0). Culling is off so the plate shows from both sides.
     */
    private MeshView makeTransparentPlate(float x, float y, float iLen, float jLen, float pos, Material material) {
        final TriangleMesh tmesh = new TriangleMesh(VertexFormat.POINT_TEXCOORD);
        tmesh.getTexCoords().addAll(new float[]{0, 0});
        tmesh.getPoints().addAll(new float[]{x, y, pos});
        tmesh.getPoints().addAll(new float[]{x + iLen, y, pos});
        tmesh.getPoints().addAll(new float[]{x + iLen, y + jLen, pos});
        tmesh.getPoints().addAll(new float[]{x, y + jLen, pos});
        tmesh.getFaces().addAll(new int[]{0, 0});
        tmesh.getFaces().addAll(new int[]{1, 0});
        tmesh.getFaces().addAll(new int[]{2, 0});
        tmesh.getFaces().addAll(new int[]{0, 0});
        tmesh.getFaces().addAll(new int[]{2, 0});
        tmesh.getFaces().addAll(new int[]{3, 0});

        MeshView meshView = new MeshView(tmesh);
        meshView.setMaterial(material);
        meshView.setCullFace(CullFace.NONE);
        return meshView;
    }

    /**
     * Synchronized with stopBillboards so a start and stop over the shared list cannot interleave.
     */
    private synchronized void startBillboards() {
        for (FixedBillboard billboard : billboards) {
            billboard.start();
        }
    }

    private synchronized void stopBillboards() {
        for (FixedBillboard billboard : billboards) {
            billboard.stop();
        }
    }

    /**
     * Float comparison within 1e-6, used to match grid positions and plate sizes that build up
     * float error.
     */
    protected boolean equal(float n1, float n2) {
        return Math.abs(n1 - n2) < 1e-06;
    }

    /**
     * Records the click point and the current angles and pan, so drags move relative to where they
     * began rather than adding up frame by frame.
     */
    private void handleMousePressed(MouseEvent event) {
        clickX = event.getSceneX();
        clickY = event.getSceneY();
        anchorX = rotateX.getAngle();
        anchorY = rotateZ.getAngle();
        anchorTx = translate.getX();
        anchorTy = translate.getY();
        CanvasPopup.hideFx();
    }

    private void handleMouseReleased(MouseEvent event) {
        // A release within 3 pixels of the press counts as a click; longer moves were drags and do
        // nothing here.
        if (new Point2D(clickX, clickY).distance(new Point2D(event.getSceneX(), event.getSceneY())) < 3) {
            if (event.getButton() == MouseButton.PRIMARY) { // trace sphere
                moveTraceSphereFx(event.getPickResult(), true);
            } else if (event.getButton() == MouseButton.SECONDARY) { // context menu
                CanvasPopup.popupFx(event, false);
            }
        }
    }

    private void handleMouseMove(MouseEvent event) {
        moveTraceSphereFx(event.getPickResult(), false);
    }

    /**
     * A secondary-button drag pans one scene unit per 10 pixels, so 50 pixels right adds 5 to
     * translate X. Any other drag turns the view one degree per pixel: vertical movement about X,
     * horizontal about Z. Dragging to turn the view drops any preset view and goes back to the
     * perspective camera.
     */
    private void handleMouseDragged(MouseEvent event) {
        if (event.isSecondaryButtonDown()) {
            translate.setX(anchorTx - ((clickX - event.getSceneX()) / 10.0));
            translate.setY(anchorTy - ((clickY - event.getSceneY()) / 10.0));
        } else {
            rotateX.setAngle(anchorX - (clickY - event.getSceneY()));
            rotateZ.setAngle(anchorY - (clickX - event.getSceneX()));
            viewMode = ViewMode.DEFAULT;
            setProjectionPolicy();
            MainPanelGC3.instance.clearViewButtonSelection();
        }
    }

    private void handleScroll(ScrollEvent event) {
        double delta = event.getDeltaY();
        // A parallel camera zooms by changing its scale, 1/10000 per scroll unit with a floor of
        // 0.001 so the scale never reaches zero or turns negative; a scroll delta of 40 lowers it
        // by 0.004. A perspective camera instead moves the whole scene along Z by a tenth of the
        // delta.
        if (MainPanelGC3.instance.graph3D.getCamera() instanceof ParallelCamera) {
            double s = -delta / 10000;
            double min = 0.001;
            cameraParallelScale.setX(Math.max(min, cameraParallelScale.getX() + s));
            cameraParallelScale.setY(Math.max(min, cameraParallelScale.getY() + s));
        } else {
            root.setTranslateZ(root.getTranslateZ() - (delta / 10));
        }
    }

    /**
     * A sphere from the table is drawn with a radius from the current graph's line thickness:
     * thickness 2 gives (2 * 2 + 1) / 100 = 0.05; a point on a plotted surface gets the fixed
     * radius 0.1.
     */
    public void drawTraceSphere(boolean isSphereSelected, Point3D p) {
        float radius;
        if (isSphereSelected) {
            int thickness = GraphManager.instance.getCurrentGraph().drawAttributes.thickness;
            radius = (thickness * 2 + 1) / 100F;
        } else {
            radius = 0.1F;
        }
        traceSphere.setRadius(radius);

        setTraceSphereVisible(true);

        traceSphere.setTranslateX(p.getX());
        traceSphere.setTranslateY(p.getY());
        traceSphere.setTranslateZ(p.getZ());
    }

    /**
     * Also stops the spin animation, so a reset always ends still.
     */
    public void resetView() {
        rotAnimTimer.stop();
        setViewMode(ViewMode.DEFAULT);
    }

    public void setRotating(boolean enabled) {
        if (enabled) {
            rotAnimTimer.start();
        } else {
            rotAnimTimer.stop();
        }
    }

    /**
     * The camera is fixed up first, then all rotations and the pan are reset to the base pose (X
     * 90, Y 0, Z 180) before the per-mode angles are set. RIGHT keeps the base pose, and DEFAULT
     * is tilted to X 120 and Z 225 for an oblique view.
     */
    public void setViewMode(ViewMode viewMode) {
        this.viewMode = viewMode;
        setProjectionPolicy();
        // The camera type checked here is the one setProjectionPolicy just chose, so the matching
        // zoom reset runs.
        if (MainPanelGC3.instance.graph3D.getCamera() instanceof ParallelCamera) {
            resetCameraParallelScale();
        } else {
            zoomAllPerspective();
        }
        rotateX.setAngle(90);
        rotateY.setAngle(0);
        rotateZ.setAngle(180);
        translate.setX(0);
        translate.setY(0);
        translate.setZ(0);
        switch (viewMode) {
            case FRONT -> rotateZ.setAngle(-90);
            case BACK -> rotateZ.setAngle(90);
            case LEFT -> rotateZ.setAngle(0);
            case RIGHT -> {
                rotateX.setAngle(90);
                rotateZ.setAngle(180);
            }
            case TOP -> rotateX.setAngle(180);
            case BOTTOM -> rotateX.setAngle(0);
            default -> {
                rotateX.setAngle(120);
                rotateZ.setAngle(225);
            }
        }
    }

    /**
     * A camera is replaced only when its type does not match the mode, so repeated calls keep the
     * same camera and its zoom.
     */
    public void setProjectionPolicy() {
        SubScene graph3D = MainPanelGC3.instance.graph3D;
        if (viewMode == ViewMode.DEFAULT) {
            if (graph3D.getCamera() instanceof ParallelCamera) {
                graph3D.setCamera(new PerspectiveCamera(true));
                // A new perspective camera comes with a fresh scene distance.
                zoomAllPerspective();
            }
        } else {
            if (graph3D.getCamera() instanceof PerspectiveCamera) {
                graph3D.setCamera(new ParallelCamera());
            }
        }
    }

    private void zoomAllPerspective() {
        root.setTranslateZ(40.0);
    }

    /**
     * Turns the preset view by a quarter turn: side views turn about Y, top and default views turn
     * one way about Z and the bottom view the other way.
     */
    public void rotateView() {
        switch (viewMode) {
            case FRONT, BACK, LEFT, RIGHT -> rotateY.setAngle(rotateY.getAngle() + 90);
            case TOP, DEFAULT -> rotateZ.setAngle(rotateZ.getAngle() - 90);
            case BOTTOM -> rotateZ.setAngle(rotateZ.getAngle() + 90);
            default -> {
            }
        }
    }

    /**
     * Hits on the sub-scene itself mean empty space, which hides the sphere and clears the
     * readout. A hit on a Sphere takes that sphere's center, which snaps to a table point; any
     * other hit takes the exact point on the surface. The scene point is converted back to math
     * coordinates per axis before display and, on a click, before picking the matching table row.
     * Nothing happens while there is no current equation panel, and any exception is logged rather
     * than passed on.
     */
    private void moveTraceSphereFx(PickResult result, boolean selectTableRow) {
        if (GraphManager.instance.getCurrentEqPanel() == null) {
            return;
        }

        try {
            if (result != null && !(result.getIntersectedNode() instanceof SubScene)) {
                Node node = result.getIntersectedNode();
                Point3D p;

                if (node instanceof Sphere) { // table sphere
                    p = new Point3D(node.getTranslateX(), node.getTranslateY(), node.getTranslateZ());
                    drawTraceSphere(true, p);
                } else { // plot sphere
                    p = result.getIntersectedPoint();
                    drawTraceSphere(false, p);
                }

                AxisAttributes axisAttributes = this.axisAttributes;
                double x = axisAttributes.toMathCoordinate(0, p.getX());
                double y = axisAttributes.toMathCoordinate(1, p.getY());
                double z = axisAttributes.toMathCoordinate(2, p.getZ());

                displayCoordinatesResult(x, y, z);

                if (selectTableRow) {
                    TablePanel.getInstance().selectRowFx(x, y, z);
                }
            } else {
                setTraceSphereVisible(false);
                MainPanelGC3.instance.resultTextArea.setText("");
            }
        } catch (Exception e) {
            Log.exception(e);
        }
    }

    /**
     * Shows the titled coordinates in the result area of MainPanelGC3, always through the FX
     * thread; a null z gives only two lines, so callers without a third coordinate can use it.
     */
    public static void displayCoordinatesResult(Number x, Number y, Number z) {
        AxisAttributes axisAttributes = Axis.getCurrentAxis().axisAttributes;
        String coordinatesText = axisAttributes.getTitleX() + " = " + Util.roundCalResult(x) + "\n" +
                axisAttributes.getTitleY() + " = " + Util.roundCalResult(y);
        if (z != null) {
            coordinatesText += "\n" + axisAttributes.getTitleZ() + " = " + Util.roundCalResult(z);
        }
        String finalCoordinatesText = coordinatesText;
        Platform.runLater(() -> MainPanelGC3.instance.resultTextArea.setText(finalCoordinatesText));
    }

    public void setTraceSphereVisible(boolean visible) {
        traceSphere.setVisible(visible);
    }

    /**
     * Scales the camera so the shorter side of the sub-scene spans 20 scene units: an 800 by 600
     * view gives 20 / 600 ≈ 0.033. The translate of half the size puts the origin at the center of
     * the view. Nothing is done for a perspective camera.
     */
    private void resetCameraParallelScale() {
        Camera camera = MainPanelGC3.instance.graph3D.getCamera();
        if (camera instanceof ParallelCamera) {
            double w = MainPanelGC3.instance.graph3D.getWidth();
            double h = MainPanelGC3.instance.graph3D.getHeight();
            double scale = 20.0 / Math.min(w, h);
            cameraParallelScale.setX(scale);
            cameraParallelScale.setY(scale);
            camera.getTransforms().clear();
            camera.getTransforms().addAll(cameraParallelScale, new Translate(-w / 2, -h / 2));
        }
    }

    /**
     * The node is added to each list only once, so repeated draws on the same group do not add
     * duplicates.
     */
    public void addAmbientScope(Node node) {
        Platform.runLater(() -> {
            if (!lightAmbient.getScope().contains(node)) {
                lightAmbient.getScope().add(node);
            }
            if (!lightDirectional.getExclusionScope().contains(node)) {
                lightDirectional.getExclusionScope().add(node);
            }
        });
    }

    public void clearAmbientScope() {
        Platform.runLater(() -> {
            lightAmbient.getScope().clear();
            lightDirectional.getExclusionScope().clear();
        });
    }

    /**
     * Turns the group so it counters the view's Z rotation and lies flat, first on the FX thread
     * and then on every change of rotateZ while the group is in a scene.
     */
    public void applyBillboard(Group group) {
        Platform.runLater(() -> applyTextRotation(group));
        addAmbientScope(group);
        // The handler is added while the group is shown and removed once a later draw clears it
        // away, so groups from earlier draws are no longer turned.
        EventHandler<TransformChangedEvent> handler = event -> applyTextRotation(group);
        group.sceneProperty().addListener((observable, oldScene, scene) -> {
            if (scene == null)
                rotateZ.removeEventHandler(TransformChangedEvent.TRANSFORM_CHANGED, handler);
            else
                rotateZ.addEventHandler(TransformChangedEvent.TRANSFORM_CHANGED, handler);
        });
    }

    /**
     * Inverse of rotateZ followed by -90 degrees about X, replacing any earlier transforms on the
     * group so the turns do not add up. A rotation is always invertible, so the exception branch
     * is not expected to run.
     */
    private void applyTextRotation(Group group) {
        try {
            group.getTransforms().setAll(rotateZ.createInverse(), new Rotate(-90, Rotate.X_AXIS));
        } catch (NonInvertibleTransformException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Preset views chosen with setViewMode; all except DEFAULT use a parallel camera.
     */
    public enum ViewMode {
        FRONT,
        BACK,
        LEFT,
        RIGHT,
        TOP,
        BOTTOM,
        DEFAULT
    }

}
