package soltevan.grapher.math;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import soltevan.calculator.util.License;
import soltevan.calculator.util.Util;
import soltevan.grapher.math.DrawAttributes.ColorType;
import soltevan.grapher.math.DrawAttributes.CoordinateType;
import soltevan.grapher.math.DrawAttributes.DataType;
import soltevan.grapher.math.DrawAttributes.DrawType;
import soltevan.grapher.math.DrawAttributes.GraphType;
import soltevan.grapher.util.LicenseGC3;

class DrawAttributesTest {
	
	@BeforeAll
	static void startFx() {
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException alreadyStarted) {
		}
		if (License.productName() == null)
			LicenseGC3.init();
	}
	
	private static ColorGradient stop(double value, Color color) {
		ColorGradient g = new ColorGradient();
		g.value = BigDecimal.valueOf(value);
		g.color = new Color3f(color);
		return g;
	}
	
	private static Object reopen(Object... written) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			for (Object o : written)
				out.writeObject(o);
		}
		ObjectInputStream in = Util.createObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		return in.readObject();
	}
	
	/** A .gc3 file written as MainPanelGC3.saveFile writes it restores the attributes and colours. */
	@Test
	void savedFileRestoresDrawAttributes() throws Exception {
		DrawAttributes polar = new DrawAttributes();
		polar.setType(GraphType.Graph2D);
		polar.applyGraphDefaults();
		polar.setCoordinates(CoordinateType.Polar);
		polar.colorType = ColorType.Double;
		polar.colorFrom = new Color3f(Color.web("#3366cc"));
		polar.colorTo = new Color3f(Color.ORANGE);
		polar.isTransparent = true;
		polar.coords = new ArrayList<>(List.<Number[]>of(new Number[9]));
		DrawAttributes table = new DrawAttributes();
		table.switchTableAttributes(true, false);
		table.setDataType(DataType.TableLabel);
		table.coords = new ArrayList<>(List.<Number[]>of(new Number[] {null, null, null, null, null, 1.5, 2.0, -3.0, null}));
		table.labels = new ArrayList<>(List.of("A"));
		table.colorType = ColorType.Multi;
		table.colorGradients = new ArrayList<>(List.of(stop(-1, Color.BLUE), stop(2, Color.RED)));
		
		ArrayList<DrawAttributes> saved = new ArrayList<>();
		for (DrawAttributes live : List.of(polar, table)) {
			DrawAttributes drawAtt = live.clone();
			drawAtt.equation1 = live == polar ? "r=2" : "[Table 1]";
			if (!drawAtt.isTable())
				drawAtt.coords = null;
			if (!drawAtt.isTableLabel())
				drawAtt.labels = null;
			saved.add(drawAtt);
		}
		@SuppressWarnings("unchecked")
		List<DrawAttributes> read = (List<DrawAttributes>) reopen(saved, new ArrayList<AxisAttributes>());
		
		DrawAttributes p = read.get(0), t = read.get(1);
		assertEquals("r=2", p.equation1);
		assertTrue(p.is2D() && p.isPolar() && p.isDrawLines() && !p.useAxis);
		assertEquals(Math.PI * 2, p.getTo(0).doubleValue(), 1e-12);
		assertEquals(Color.web("#3366cc"), p.getColorFrom());
		assertEquals(Color.ORANGE.deriveColor(0, 1, 1, 0.5), p.getColorTo(true));
		assertNull(p.coords);
		assertTrue(t.isTable() && t.isTableLabel() && t.is3D());
		assertEquals(-3.0, t.coords.get(0)[Graph.INDEX_Z]);
		assertEquals(List.of("A"), t.labels);
		assertEquals(Color.RED, t.colorGradients.get(1).color.toColor());
		assertEquals(new BigDecimal("-1.0"), t.colorGradients.get(0).value);
	}
	
	/** Stand-ins for the colour classes of older files, read into Tuple3f/Color3f by their name. */
	static class Legacy {
		abstract static class Tuple3f implements Serializable {
			float x, y, z;
		}
		
		static class Color3f extends Tuple3f {
			Color3f(float r, float g, float b) {
				x = r;
				y = g;
				z = b;
			}
		}
	}
	
	@Test
	void oldColourClassesAreReadIntoColor3f() throws Exception {
		Object read = reopen(new Legacy.Color3f(1f, 0.5f, 0.25f));
		assertEquals(new Color(1, 0.5, 0.25, 1), assertInstanceOf(Color3f.class, read).toColor());
	}
	
	/** duplicate() and presets build on a clone, which must not share rows, labels, ranges or gradients. */
	@Test
	void cloneIsIndependent() {
		DrawAttributes att = new DrawAttributes();
		att.coords = new ArrayList<>(List.<Number[]>of(new Number[] {1, 2}));
		att.labels = new ArrayList<>(List.of("a"));
		att.colorGradients = new ArrayList<>(List.of(stop(0, Color.RED), stop(1, Color.BLUE)));
		DrawAttributes clone = att.clone();
		att.coords.get(0)[0] = 9;
		att.coords.clear();
		att.labels.clear();
		att.from[0] = BigDecimal.TEN;
		att.to[1] = BigDecimal.TEN;
		att.colorGradients.clear();
		assertEquals(1, clone.coords.get(0)[0]);
		assertEquals(List.of("a"), clone.labels);
		assertEquals(BigDecimal.valueOf(-5), clone.from[0]);
		assertEquals(BigDecimal.valueOf(5), clone.to[1]);
		assertEquals(2, clone.colorGradients.size());
		
		// a preset applied to a graph copies appearance only, never the graph's kind or data
		DrawAttributes graph = new DrawAttributes();
		graph.setType(GraphType.Graph2D);
		graph.applyGraphDefaults();
		graph.copyFrom(att);
		assertTrue(graph.is2D() && graph.coords == null);
		assertNotSame(att.colorGradients, graph.colorGradients);
	}
	
	/** Table imports call switchTableAttributes(true, false) alone, then fill coords and labels. */
	@Test
	void tableSwitchRules() {
		DrawAttributes att = new DrawAttributes();
		att.coords = new ArrayList<>(List.of(new Number[9], new Number[9]));
		att.switchTableAttributes(true, false);
		assertTrue(att.isTable());
		assertEquals(DrawType.Surface, att.drawType);
		att.setDataType(DataType.TableLabel);
		assertEquals(2, att.labels.size());
		assertEquals(List.of("x", "y", "z", "label"), att.getAllParamVariables());
		att.drawType = DrawType.Plane;
		att.liveTableFile = new File("live.csv");
		att.switchTableAttributes(false, true);
		att.setDataType(DataType.Equation);
		assertTrue(!att.isTable() && !att.isLiveTable() && att.isDrawSurface());
		// a Variable or Function entry is never a table, whatever data type it kept
		att.switchTableAttributes(true, true);
		assertEquals(DrawType.Point, att.drawType);
		att.setType(GraphType.Variable);
		assertTrue(!att.isTable() && att.getParamVariables().length == 0 && att.getAllParamVariables().isEmpty());
	}
	
	@Test
	void dimensionRules() {
		DrawAttributes att = new DrawAttributes();
		assertNull(att.getFrom(0));
		att.setCoordinates(CoordinateType.Spherical);
		assertEquals(Math.PI, att.getTo(1).doubleValue(), 1e-12);
		att.colorDirection = DrawAttributes.ColorDirection.Z;
		att.setDataType(DataType.Parametric);
		att.setType(GraphType.Graph2D);
		att.applyGraphDefaults();
		assertEquals(CoordinateType.Polar, att.coordinateType);
		assertTrue(att.isParametric() && att.isDrawLines());
		assertEquals(DrawAttributes.ColorDirection.Y, att.colorDirection);
		assertEquals(List.of("u", "\u03B8", "r", "x", "y"), att.getAllParamVariables());
		att.setType(GraphType.Graph3D);
		assertEquals(DrawAttributes.CYLINDRICAL, att.getGraphVariables());
	}
	
	/** Graph writes texture u 0 (single), 0.4..0.6 (double, 0.25 = no range) or (k+1)/(n+1) (multi). */
	@Test
	void surfaceMapFollowsTextureU() {
		DrawAttributes att = new DrawAttributes();
		att.colorFrom = new Color3f(Color.RED);
		att.colorTo = new Color3f(Color.BLUE);
		assertColor(Color.RED, att, 0.6);
		att.colorType = ColorType.Double;
		assertColor(Color.RED, att, 0.25);
		assertColor(Color.BLUE, att, 0.61);
		assertColor(Color.RED.interpolate(Color.BLUE, 0.5), att, 0.5);
		att.colorType = ColorType.Multi;
		att.colorGradients = List.of(stop(0, Color.RED), stop(1, Color.LIME), stop(2, Color.BLUE));
		assertColor(Color.RED, att, 0.1);
		assertColor(Color.LIME, att, 0.5);
		assertColor(Color.BLUE, att, 0.9);
		att.isTransparent = true;
		assertColor(Color.LIME.deriveColor(0, 1, 1, 0.5), att, 0.5);
	}
	
	private static void assertColor(Color expected, DrawAttributes att, double u) {
		Image map = ((PhongMaterial) att.createMaterial()).getDiffuseMap();
		Color c = map.getPixelReader().getColor((int) (u * map.getWidth()), 0);
		double d = Math.abs(c.getRed() - expected.getRed()) + Math.abs(c.getGreen() - expected.getGreen())
				+ Math.abs(c.getBlue() - expected.getBlue()) + Math.abs(c.getOpacity() - expected.getOpacity());
		assertTrue(d < 0.05, "at " + u + ": " + c);
	}
}
