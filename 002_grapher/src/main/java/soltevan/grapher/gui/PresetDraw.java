/*
 * Manages draw-attribute presets for the currently selected graph. Adding stores a clone of that
 * graph's attributes with coords and labels cleared. Selecting copies the preset, or freshly built
 * defaults, into the current graph's attributes object in place. It then refreshes the DrawSetup
 * panel and redraws. Apply copies the current graph's attributes onto every graph whose attributes
 * report isGraph, then recomputes. The apply button is enabled by a selection and disabled again
 * on deselection or when the panel is disabled.
 */
package soltevan.grapher.gui;

import java.util.Map;
import java.util.Set;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.util.Util;
import soltevan.grapher.math.DrawAttributes;
import soltevan.grapher.math.Graph;
import soltevan.grapher.math.GraphManager;
import soltevan.grapher.util.Presets;

public class PresetDraw extends PresetPanel {

	static PresetDraw instance;

	@FXML
	private Button add, apply;

	public PresetDraw() {
		instance = this;
	}

	@Override
	protected void add(String name) {
		Map<String, DrawAttributes> presets = Presets.getInstance().drawAttributes;
		DrawAttributes clone = GraphManager.instance.getCurrentGraph().drawAttributes.clone();
		// Clearing these means the preset keeps no per-graph coordinates or labels, only the
		// remaining drawing settings.
		clone.coords = null;
		clone.labels = null;
		presets.put(name, clone);
	}

	@Override
	protected void selectFx(String name) {
		apply.setDisable(false);
		final Graph currentGraph = GraphManager.instance.getCurrentGraph();
		final DrawAttributes currentDrawAttributes = currentGraph.drawAttributes;
		// set
		if (name.equals(DEFAULT)) {
			// copyFrom changes the existing object in place, so anything holding the current
			// graph's attributes sees the reset. Graph defaults are applied after the blank copy.
			currentDrawAttributes.copyFrom(new DrawAttributes());
			currentDrawAttributes.applyGraphDefaults();
		}
		else {
			currentDrawAttributes.copyFrom(Presets.getInstance().drawAttributes.get(name));
		}
		DrawSetup.instance.updateFx(false); // update plotting panel
		MainPanelGC3.instance.draw(MainPanelGC3.GraphEvent.KeyPress);
	}

	@FXML
	private void handleApply() {
		if (ButtonType.YES == Util.showAlertAndWaitFx(Alert.AlertType.CONFIRMATION, "Apply current graph configurations to all graphs?",
				ButtonType.YES, ButtonType.NO)) {
			final DrawAttributes currentDrawAttributes = GraphManager.instance.getCurrentGraph().drawAttributes;
			for (EquationPanel eqPanel : GraphManager.instance.eqPanels) {
				Graph graph = GraphManager.instance.get(eqPanel);
				DrawAttributes drawAttributes = graph.drawAttributes;
				// Graphs whose attributes do not report isGraph are left unchanged. The current
				// graph is also visited and copies from itself.
				if (drawAttributes.isGraph()) {
					drawAttributes.copyFrom(currentDrawAttributes);
				}
			}
			MainPanelGC3.instance.recompute();
		}
	}

	/**
	 * Disabling clears the selection and turns off remove and apply. Enabling turns back on only
	 * the list and add, leaving remove and apply to be set when an item is next selected.
	 */
	public void setDisableFx(boolean disable) {
		list.setDisable(disable);
		add.setDisable(disable);
		if (disable) {
			list.getSelectionModel().clearSelection();
			remove.setDisable(true);
			apply.setDisable(true);
		}
	}

	@Override
	protected Set<String> getKeys() {
		return Presets.getInstance().drawAttributes.keySet();
	}

	@Override
	protected void removeKey(String selectedItem) {
		Presets.getInstance().drawAttributes.remove(selectedItem);
	}

	@Override
	void deselectFx() {
		// Apply only makes sense with a preset selected, so it is disabled along with the cleared
		// selection.
		super.deselectFx();
		apply.setDisable(true);
	}
}
