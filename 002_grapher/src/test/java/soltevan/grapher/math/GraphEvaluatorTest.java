package soltevan.grapher.math;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javafx.application.Platform;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.math.CancelException;
import soltevan.calculator.math.DoubleMathLib;
import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.License;
import soltevan.grapher.math.DrawAttributes.CoordinateType;
import soltevan.grapher.math.DrawAttributes.DataType;
import soltevan.grapher.math.DrawAttributes.EqualType;
import soltevan.grapher.math.DrawAttributes.GraphType;
import soltevan.grapher.util.ConfigGC3;
import soltevan.grapher.util.LicenseGC3;

/** Rows parsed through GraphManager.newExpression and sampled as Graph.drawNow does, without the window. */
class GraphEvaluatorTest {

	/** A new row of the 2D sheet; the automatic type detection keeps it 2D. */
	static final Consumer<DrawAttributes> TWO_D = da -> {
		da.setType(GraphType.Graph2D);
		da.applyGraphDefaults();
	};
	/** A 3D row (the 3D sheet needs the window, so the type is chosen by hand). */
	static final Consumer<DrawAttributes> THREE_D = da -> da.isAuto = false;
	static Axis sheet;
	static GraphEvaluator<? extends Number> oldGraphEvaluator;
	static Evaluator<? extends Number> oldEvaluator;
	static GraphManager oldGraphManager;
	static FunctionManager oldFunctionManager;

	@BeforeAll
	static void setUp() {
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException alreadyStarted) {
		}
		if (License.productName() == null)
			LicenseGC3.init();
		if (Config.instance == null)
			ConfigGC3.init();
		oldGraphEvaluator = GraphEvaluator.instance;
		oldEvaluator = Evaluator.instance;
		oldGraphManager = GraphManager.instance;
		oldFunctionManager = FunctionManager.instance;
		GraphEvaluator.instance = new GraphEvaluator<>(new DoubleMathLib());
		Evaluator.instance = GraphEvaluator.instance;
		GraphManager.init();
		sheet = new Axis(new AxisAttributes(false)) {
			@Override
			public void drawBackground() {
			}

			@Override
			public void draw() {
			}
		};
	}

	@AfterAll
	static void tearDown() {
		GraphEvaluator.instance = oldGraphEvaluator;
		Evaluator.instance = oldEvaluator;
		GraphManager.instance = oldGraphManager;
		FunctionManager.instance = oldFunctionManager;
	}

	/** A row of the 2D sheet holding the texts, parsed by GraphManager as on recalculation. */
	static Graph graph(Consumer<DrawAttributes> setup, String... texts) throws Exception {
		Graph graph = row(setup, texts);
		for (int i = 1; i <= texts.length; i++)
			GraphManager.instance.newExpression(graph.eqPanel, i);
		return graph;
	}

	static Graph row(Consumer<DrawAttributes> setup, String... texts) throws Exception {
		FutureTask<EquationPanel> task = new FutureTask<>(() -> new EquationPanel(true, texts[0],
				texts.length > 1 ? texts[1] : null, texts.length > 2 ? texts[2] : null, "0", "10"));
		Platform.runLater(task);
		EquationPanel panel = task.get(30, TimeUnit.SECONDS);
		DrawAttributes da = new DrawAttributes();
		setup.accept(da);
		Graph graph = new Graph(sheet, panel, da);
		GraphManager.instance.add(panel, graph);
		return graph;
	}

	/** The sampling part of Graph.drawNow: implicit tracing or computeCoordinates, then the polar conversion. */
	static ArrayList<Number[]> sample(Graph graph) throws Exception {
		DrawAttributes da = graph.drawAttributes;
		if (da.isImplicit) {
			MathExpressionGC3<?> e = (MathExpressionGC3<?>) graph.getEquation(1);
			da.coords = da.is2D() ? e.plotImplicit2D(da, from(graph, 0), to(graph, 0), from(graph, 1), to(graph, 1))
					: e.plotImplicit3D(da, from(graph, 0), to(graph, 0), from(graph, 1), to(graph, 1), from(graph, 2), to(graph, 2));
		} else {
			Method m = Graph.class.getDeclaredMethod("computeCoordinates");
			m.setAccessible(true);
			m.invoke(graph);
		}
		if (da.isPolar())
			for (Number[] row : da.coords)
				graph.convertToCartesian(row);
		return da.coords;
	}

	static float from(Graph graph, int i) throws Exception {
		return bound(graph, "getFrom", i);
	}

	static float to(Graph graph, int i) throws Exception {
		return bound(graph, "getTo", i);
	}

	static float bound(Graph graph, String name, int i) throws Exception {
		Method m = Graph.class.getDeclaredMethod(name, int.class);
		m.setAccessible(true);
		return ((BigDecimal) m.invoke(graph, i)).floatValue();
	}

	static double v(Number[] row, int i) {
		return row[i].doubleValue();
	}

	@Test
	void explicitSurfaceIsSampledOnTheAxisGrid() throws Exception {
		Graph graph = graph(THREE_D, "z=x^2-y^2");
		assertFalse(graph.drawAttributes.isImplicit);
		ArrayList<Number[]> coords = sample(graph);
		int n = graph.drawAttributes.resolution.intValue();
		assertEquals(n * n, coords.size());
		double x0 = from(graph, 0), dx = (to(graph, 0) - x0) / (n - 1);
		double y0 = from(graph, 1), dy = (to(graph, 1) - y0) / (n - 1);
		for (int i = 0; i < n; i++)
			for (int j = 0; j < n; j++) {
				Number[] row = coords.get(i * n + j);
				assertEquals(x0 + i * dx, v(row, 5), 1e-6);
				assertEquals(y0 + j * dy, v(row, 6), 1e-6);
				assertEquals(v(row, 5) * v(row, 5) - v(row, 6) * v(row, 6), v(row, 7), 1e-9);
			}
	}

	@Test
	void explicitCurve2D() throws Exception {
		ArrayList<Number[]> coords = sample(graph(TWO_D, "y=sin(x)"));
		assertEquals(200, coords.size());
		assertEquals(-5, v(coords.getFirst(), 5), 1e-9);
		assertEquals(5, v(coords.getLast(), 5), 1e-9);
		for (Number[] row : coords) {
			assertEquals(Math.sin(v(row, 5)), v(row, 6), 1e-12);
			assertEquals(0, v(row, 7));
		}
		// a new row is 3D until the automatic detection makes it 2D: "sin(x)" must then mean y=sin(x)
		Graph graph = graph(da -> {}, "sin(x)");
		assertEquals(1, graph.drawAttributes.equalVariableIndex);
		for (Number[] row : sample(graph))
			assertEquals(Math.sin(v(row, 5)), v(row, 6), 1e-12);
	}

	@Test
	void implicitEquationsAreTracedOnTheirZeroSet() throws Exception {
		// "z = …z…", the form the error message suggests, is the sphere x^2+y^2+z^2=4 as well
		for (String text : new String[] {"x^2+y^2+z^2=4", "z = x^2+y^2+z^2-4+z"}) {
			Graph sphere = graph(THREE_D, text);
			assertTrue(sphere.drawAttributes.isImplicit);
			ArrayList<Number[]> triangles = sample(sphere);
			assertTrue(triangles.size() > 1000 && triangles.size() % 3 == 0);
			double area = 0, turn = 0;
			for (int i = 0; i < triangles.size(); i += 3) {
				double[][] p = new double[3][];
				for (int k = 0; k < 3; k++) {
					Number[] row = triangles.get(i + k);
					p[k] = new double[] {v(row, 5), v(row, 6), v(row, 7)};
					assertEquals(2, Math.sqrt(p[k][0] * p[k][0] + p[k][1] * p[k][1] + p[k][2] * p[k][2]), 0.03);
				}
				double[] a = {p[1][0] - p[0][0], p[1][1] - p[0][1], p[1][2] - p[0][2]};
				double[] b = {p[2][0] - p[0][0], p[2][1] - p[0][1], p[2][2] - p[0][2]};
				double[] c = {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
				area += Math.hypot(Math.hypot(c[0], c[1]), c[2]) / 2;
				turn += Math.signum(c[0] * p[0][0] + c[1] * p[0][1] + c[2] * p[0][2]);
			}
			assertEquals(16 * Math.PI, area, 16 * Math.PI * 0.03); // closed: no holes, no doubled parts
			assertEquals(triangles.size() / 3, Math.abs(turn)); // all faces turn the same way (shading)
		}
		ArrayList<Number[]> segments = sample(graph(TWO_D, "x^2+y^2=1"));
		assertEquals(0, segments.size() % 2);
		double length = 0;
		for (int i = 0; i < segments.size(); i += 2) {
			Number[] p = segments.get(i), q = segments.get(i + 1);
			assertEquals(1, Math.hypot(v(p, 5), v(p, 6)), 1e-3);
			assertEquals(0, v(p, 7));
			length += Math.hypot(v(q, 5) - v(p, 5), v(q, 6) - v(p, 6));
		}
		assertEquals(2 * Math.PI, length, 0.01);
	}

	@Test
	void parametricCurveAndSurface() throws Exception {
		ArrayList<Number[]> curve = sample(graph(TWO_D.andThen(da -> da.setDataType(DataType.Parametric)), "cos(u)", "sin(u)"));
		assertEquals(200, curve.size());
		for (Number[] row : curve) {
			assertEquals(Math.cos(v(row, 0)), v(row, 5), 1e-12);
			assertEquals(Math.sin(v(row, 0)), v(row, 6), 1e-12);
		}
		Graph surface = graph(THREE_D.andThen(da -> da.setDataType(DataType.Parametric)), "u", "2*v", "u*v");
		ArrayList<Number[]> rows = sample(surface);
		int n = surface.drawAttributes.resolution.intValue();
		assertEquals(n * n, rows.size());
		Number[] row = rows.get(3 * n + 7);
		assertEquals(v(rows.get(3 * n), 0), v(row, 0));  // u along i, v along j
		assertEquals(v(rows.get(7), 1), v(row, 1));
		assertArrayEquals(new double[] {v(row, 0), 2 * v(row, 1), v(row, 0) * v(row, 1)},
				new double[] {v(row, 5), v(row, 6), v(row, 7)}, 1e-12);
	}

	@Test
	void polarSystemsAreConvertedToCartesianPoints() throws Exception {
		for (Number[] row : sample(graph(TWO_D.andThen(da -> da.setCoordinates(CoordinateType.Polar)), "r=θ"))) {
			assertEquals(v(row, 2), v(row, 3), 1e-12);  // θ in slot 2, r in slot 3
			assertEquals(v(row, 2) * Math.cos(v(row, 2)), v(row, 5), 1e-9);
			assertEquals(v(row, 2) * Math.sin(v(row, 2)), v(row, 6), 1e-9);
		}
		for (Number[] row : sample(graph(THREE_D.andThen(da -> da.setCoordinates(CoordinateType.Cylindrical)), "r=2+z/5"))) {
			assertEquals(2 + v(row, 7) / 5, Math.hypot(v(row, 5), v(row, 6)), 1e-9);
		}
		ArrayList<Number[]> sphere = sample(graph(THREE_D.andThen(da -> da.setCoordinates(CoordinateType.Spherical)), "r=3"));
		for (Number[] row : sphere) {
			assertEquals(3, Math.hypot(Math.hypot(v(row, 5), v(row, 6)), v(row, 7)), 1e-9);
			assertEquals(3 * Math.cos(v(row, 3)), v(row, 7), 1e-9);  // φ from the z axis
		}
		assertEquals(-3, v(sphere.getLast(), 7), 1e-9);
	}

	@Test
	void inequalities() throws Exception {
		Graph graph = graph(THREE_D, "z<x+y");
		assertEquals(EqualType.LessThan, graph.drawAttributes.equalType);
		for (Number[] row : sample(graph))
			assertEquals(v(row, 5) + v(row, 6), v(row, 7), 1e-12);
		Exception e = assertThrows(RuntimeException.class, () -> graph(THREE_D, "z<x*z"));
		assertTrue(e.getMessage().startsWith("Implicit inequalities are not supported."), e.getMessage());
	}

	@Test
	void anEquationWithAnErrorShowsItsMessageWhileOthersPlot() throws Exception {
		Graph bad = row(THREE_D, "z=x+");
		Graph good = row(THREE_D, "z=x*y");
		GraphManager.instance.calculate(bad.eqPanel, false);
		GraphManager.instance.calculate(good.eqPanel, false);
		assertNull(bad.getEquation(1));
		assertFalse(bad.eqPanel.getEqTextTooltipCurrent().isEmpty());
		assertEquals("", good.eqPanel.getEqTextTooltipCurrent());
		assertEquals(1600, sample(good).size());
	}

	@Test
	void samplesBindGraphVariablesOnlyWhileEvaluating() throws Exception {
		Graph graph = graph(THREE_D, "z=x^0.5+y");
		@SuppressWarnings("unchecked")
		var varTable = (java.util.Map<String, Double>) GraphEvaluator.instance.varTable;
		varTable.put("x", 7d);  // a user variable x, as a slider row defines it
		try {
			ArrayList<Number[]> coords = sample(graph);
			assertNull(coords.getFirst()[7]);   // (-5)^0.5: no value
			assertEquals(Math.sqrt(5) + 5, v(coords.getLast(), 7), 1e-12);
			assertEquals(7d, varTable.get("x"));
			assertFalse(varTable.containsKey("y"));
			Thread.currentThread().interrupt();
			Exception e = assertThrows(Exception.class, () -> sample(graph));
			assertInstanceOf(CancelException.class, e.getCause());
			assertEquals(7d, varTable.get("x"));
		} finally {
			Thread.interrupted();
			varTable.remove("x");
		}
	}
}
