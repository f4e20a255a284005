/*
 * Checks that colours written with the Legacy classes come back as Color3f, and that the diffuse
 * map of createMaterial shows the expected colour at given texture u values for each colour type
 * and with transparency.
 */
package soltevan.grapher.math;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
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
import soltevan.grapher.util.LicenseGC3;

class DrawAttributesTest {
	
	@BeforeAll
	static void startFx() {
		// Platform.startup throws IllegalStateException when the platform already runs, as when
		// another test class started it first, so that case is ignored.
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
	
	/**
	 * Every object is written in order but only the first is read back, through the stream factory
	 * that reads the Legacy classes as Color3f.
	 */
	private static Object reopen(Object... written) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			for (Object o : written)
				out.writeObject(o);
		}
		ObjectInputStream in = Util.createObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		return in.readObject();
	}
	
	/** Stand-ins for the colour classes of older files, read into Tuple3f/Color3f by their name. */
	static class Legacy {
		abstract static class Tuple3f implements Serializable {
			float x, y, z;
		}
		
		static class Color3f extends Tuple3f {
			/**
			 * The test below expects x, y and z to read back as red, green and blue at full
			 * opacity.
			 */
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
	
	/** Graph writes texture u 0 (single), 0.4..0.6 (double, 0.25 = no range) or (k+1)/(n+1) (multi). */
	@Test
	void surfaceMapFollowsTextureU() {
		DrawAttributes att = new DrawAttributes();
		att.colorFrom = new Color3f(Color.RED);
		att.colorTo = new Color3f(Color.BLUE);
		assertColor(Color.RED, att, 0.6);
		att.colorType = ColorType.Double;
		// In Double mode 0.25 means no range and gives colorFrom, 0.61 lies above 0.6 and gives
		// colorTo, and 0.5, midway between 0.4 and 0.6, gives the half-way blend.
		assertColor(Color.RED, att, 0.25);
		assertColor(Color.BLUE, att, 0.61);
		assertColor(Color.RED.interpolate(Color.BLUE, 0.5), att, 0.5);
		att.colorType = ColorType.Multi;
		// With n = 3 stops, each stop's texture u is (k+1)/(n+1), so 0.25, 0.5 and 0.75; 0.1 lies
		// before the first stop and 0.9 after the last.
		att.colorGradients = List.of(stop(0, Color.RED), stop(1, Color.LIME), stop(2, Color.BLUE));
		assertColor(Color.RED, att, 0.1);
		assertColor(Color.LIME, att, 0.5);
		assertColor(Color.BLUE, att, 0.9);
		att.isTransparent = true;
		assertColor(Color.LIME.deriveColor(0, 1, 1, 0.5), att, 0.5);
	}
	
	/**
	 * Sums the four channel differences, so a rounding error of about 1/255 per channel from 8-bit
	 * pixels stays well under 0.05.
	 */
	private static void assertColor(Color expected, DrawAttributes att, double u) {
		Image map = ((PhongMaterial) att.createMaterial()).getDiffuseMap();
		Color c = map.getPixelReader().getColor((int) (u * map.getWidth()), 0);
		double d = Math.abs(c.getRed() - expected.getRed()) + Math.abs(c.getGreen() - expected.getGreen())
				+ Math.abs(c.getBlue() - expected.getBlue()) + Math.abs(c.getOpacity() - expected.getOpacity());
		assertTrue(d < 0.05, "at " + u + ": " + c);
	}
}
