/*
 * Checks that a clone of a fresh AxisAttributes(true) keeps its defaults while the original is
 * edited both through setters and by writing straight into its arrays.
 */
package soltevan.grapher.math;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import soltevan.calculator.util.Config;
import soltevan.grapher.util.ConfigGC3;

class AxisAttributesTest {
	
	/** PresetAxis saves a clone; later edits to the live axis must leave the preset as it was. */
	@Test
	void presetCloneStaysUnchanged() {
		if (Config.instance == null)
			ConfigGC3.init();
		AxisAttributes live = new AxisAttributes(true);
		AxisAttributes preset = live.clone();
		live.setFrom(0, new BigDecimal("-20"));
		live.setTo(1, new BigDecimal("40"));
		live.setTotalDivisions(2, BigDecimal.valueOf(5));
		// Writing into the array itself, not through a setter, leaves the preset unchanged only if
		// the clone holds its own array.
		live.axisLength[0] = BigDecimal.ONE;
		assertEquals(new BigDecimal("-5"), preset.from[0]);
		assertEquals(new BigDecimal("5"), preset.to[1]);
		assertEquals(BigDecimal.TEN, preset.div[2]);
		assertEquals(BigDecimal.ONE, preset.unit[2]);
		assertEquals(BigDecimal.TEN, preset.axisLength[0]);
	}
}
