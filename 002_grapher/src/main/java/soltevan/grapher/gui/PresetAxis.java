/*
 * Manages axis presets: the built-in theme names plus user presets kept in the shared
 * axis-attribute map of Presets. Adding stores a clone of the current axis's attributes under the
 * chosen name. Selecting either builds fresh attributes for the current 2D or 3D mode and applies
 * a theme, or installs a clone of the stored preset. Either way it then asks AxisSetup to redraw
 * all of the axis.
 */
package soltevan.grapher.gui;

import java.util.Map;
import java.util.Set;

import soltevan.grapher.math.Axis;
import soltevan.grapher.math.AxisAttributes;
import soltevan.grapher.util.Presets;

public class PresetAxis extends PresetPanel {

	private final static String BLACK_COLOR = "Black Color";
	private final static String BLACK_GRAY = "Black Gray";
	private final static String WHITE_COLOR = "White Color";
	private final static String WHITE_GRAY = "White Gray";

	/**
	 * Set by the constructor, so it refers to the most recently constructed panel.
	 */
	static PresetPanel instance;

	public PresetAxis() {
		defaults.add(BLACK_COLOR);
		defaults.add(BLACK_GRAY);
		defaults.add(WHITE_COLOR);
		defaults.add(WHITE_GRAY);
		instance = this;
	}

	@Override
	protected void add(String name) {
		Map<String, AxisAttributes> presets = Presets.getInstance().axisAttributes;
		// Stores a clone rather than the live attributes object, so the preset does not share the
		// current axis's instance.
		presets.put(name, Axis.getCurrentAxis().axisAttributes.clone());
	}

	@Override
	protected void selectFx(String name) {
		final Axis axis = Axis.getCurrentAxis();
		// "Default" is also in defaults, added by the superclass constructor, but has no case
		// below, so it yields new attributes with no theme applied.
		if (defaults.contains(name)) {
			// Fresh attributes are built for the mode the main panel is in, so the same theme name
			// gives 2D or 3D attributes.
			AxisAttributes axisAtt = new AxisAttributes(MainPanelGC3.instance.is3D());
			switch (name) {
			case BLACK_COLOR:
				axisAtt.applyTheme(false, false);
				break;
			case BLACK_GRAY:
				axisAtt.applyTheme(false, true);
				break;
			case WHITE_COLOR:
				axisAtt.applyTheme(true, false);
				break;
			case WHITE_GRAY:
				axisAtt.applyTheme(true, true);
				break;
			}
			axis.axisAttributes = axisAtt;
		}
		else {
			// set
			axis.axisAttributes = Presets.getInstance().axisAttributes.get(name).clone();
		}
		// update
		AxisSetup.instance.updateFx(RedrawAxis.All, false);
	}

	@Override
	protected Set<String> getKeys() {
		return Presets.getInstance().axisAttributes.keySet();
	}

	@Override
	protected void removeKey(String selectedItem) {
		Presets.getInstance().axisAttributes.remove(selectedItem);
	}
}
