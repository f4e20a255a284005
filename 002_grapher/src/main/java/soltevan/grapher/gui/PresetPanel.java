/*
 * Base for a preset picker: a choice box listing the built-in names first, then the stored preset
 * names sorted alphabetically. Subclasses supply the storage through getKeys, add and removeKey,
 * and apply a choice through selectFx. Adding prompts for a name, validates it, stores and saves
 * it, then rebuilds the list. Removing deletes a non-built-in selection and saves. Any change of
 * selection to a non-null item calls selectFx.
 */
package soltevan.grapher.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;

import soltevan.calculator.util.Util;
import soltevan.grapher.util.Presets;

public abstract class PresetPanel {

	/**
	 * Added to defaults by the constructor, so every subclass has this reserved name.
	 */
	protected final static String DEFAULT = "Default";
	/* built-in preset names */
	protected final List<String> defaults = new ArrayList<>();

	/**
	 * Prefilled into the next name prompt. It holds the last name typed even if that name was
	 * rejected.
	 */
	private String lastNameUsed = "Preset_1";

	@FXML
	protected Button remove;

	@FXML
	protected ChoiceBox<String> list;

	public PresetPanel() {
		defaults.add(DEFAULT);
	}

	/* Events */

	@FXML
	private void initialize() {
		// Called by the FXML loader after the fields are injected. Passing null keeps whatever
		// item is currently selected.
		updatePresetNames(null);
		list.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> handleList());
	}

	@FXML
	private void handleAdd() {
		String name;
		// Loops until a name is accepted. Cancel returns without storing. A reserved or
		// over-30-character name warns and prompts again. An existing name asks to override, where
		// Yes removes the old entry and continues and No prompts again. For example, "  Default "
		// trims to "Default", which is reserved and comes back prefilled.
		while (true) {
			name = Util.showInputAndWaitFx("Enter a name for your preset:", lastNameUsed);
			if (name == null) {
				return;
			}
			name = name.trim();
			// Recorded before validation, so a rejected name is offered again for editing.
			lastNameUsed = name;
			if (defaults.contains(name)) {
				Util.showAlertAndWaitFx(Alert.AlertType.WARNING, "Name is reserved!\nPlease try a different name.");
				continue;
			}
			if (name.length() > 30) {
				Util.showAlertAndWaitFx(Alert.AlertType.WARNING, "Name is too long!\nPlease try a shorter name with less than 20 characters.");
				continue;
			}
			if (getKeys().contains(name)) {
				if (ButtonType.YES == Util.showAlertAndWaitFx(Alert.AlertType.WARNING, "Name already exists! Do you want to override?",
						ButtonType.YES, ButtonType.NO)) {
					removeKey(name);
					break;
				}
			}
			else {
				break;
			}
		}
		add(name);
		Presets.save();
		// update ui
		updatePresetNames(name);
	}

	@FXML
	private void handleRemove() {
		final String selectedItem = list.getSelectionModel().getSelectedItem();
		// Built-in names cannot be removed. handleList also disables the remove button for them.
		if (defaults.contains(selectedItem)) {
			return;
		}
		removeKey(selectedItem);
		list.getItems().remove(selectedItem);
		// Clearing gives a null value, which handleList ignores, so no preset is applied.
		list.getSelectionModel().clearSelection();
		Presets.save();
	}

	/* private methods */

	private void updatePresetNames(String selected) {
		// Keys are copied and sorted on a background thread. The choice box is only touched inside
		// runLater on the JavaFX thread.
		new Thread(() -> {
			List<String> keys = new ArrayList<>(getKeys());
			Collections.sort(keys);
			Platform.runLater(() -> {
				list.getItems().clear();
				list.getItems().addAll(defaults);
				for (String key : keys) {
					list.getItems().add(key);
				}
				// When this changes the selected item, the listener from initialize runs
				// handleList, so a newly added preset is applied through selectFx.
				list.getSelectionModel().select(selected != null ? selected : list.getSelectionModel().getSelectedItem());
			});
		}).start();
	}

	void deselectFx() {
		list.getSelectionModel().clearSelection();
	}

	private void handleList() {
		final String name = list.getValue();
		if (name != null) {
			// Built-in names keep the remove button disabled; user presets enable it.
			remove.setDisable(defaults.contains(name));
			selectFx(name);
		}
	}

	/* abstract */

	protected abstract void add(String name);

	protected abstract void selectFx(String name);

	protected abstract Set<String> getKeys();

	protected abstract void removeKey(String name);
}
