/*
 * Modal dialog for adding or editing a library entry of one of three kinds (category, subcategory
 * or function), where the kind's enum ordinal is also the LibraryDB list index (0, 1, 2).
 * getInstanceFx loads the FXML once; loading builds the controller, whose constructor stores it in
 * the static instance, and the shared stage is then configured. showFx must be called on that
 * instance to fill the fields, either from the entry being edited or from LibraryPanel's current
 * selections. handleOk validates the input, swaps the old entry out of LibraryDB, rejects
 * duplicates and unparsable functions, then adds the new entry, refreshes LibraryPanel and saves.
 */
package soltevan.calculator.gui;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Modality;
import javafx.stage.Stage;

import soltevan.calculator.MainApplication;
import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.FuncInfo;
import soltevan.calculator.math.Function;
import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.math.MathExpression;
import soltevan.calculator.util.LibraryDB;
import soltevan.calculator.util.LibraryInfo;
import soltevan.calculator.util.Util;

public class LibraryDialog {
	private final Stage stage = new Stage();
	/**
	 * Entry loaded for editing by showFx; null means the dialog is creating a new entry, and
	 * handleOk uses it to remove and, on failure, restore the old entry.
	 */
	private LibraryInfo info;
	/**
	 * Kind chosen in showFx and read later by handleOk and getLibraryInfo, so it must be set
	 * before OK is pressed.
	 */
	private Type type;

	@FXML
	Label categoryLabel;
	@FXML
	Label subcategoryLabel;
	@FXML
	Label functionLabel;
	@FXML
	TextField nameTextField;
	@FXML
	TextArea functionsTextArea;
	@FXML
	TextArea descriptionTextArea;
	@FXML
	ChoiceBox<String> categoryComboBox;
	@FXML
	ChoiceBox<String> subcategoryComboBox;

	/**
	 * Assigned by the constructor when FXMLLoader creates the controller, which getInstanceFx
	 * depends on right after load().
	 */
	private static LibraryDialog instance;

	/**
	 * Ordinals 0, 1 and 2 double as the list indices passed to LibraryDB and LibraryPanel.
	 */
	public enum Type {CATEGORY, SUBCATEGORY, FUNCTION}

	public LibraryDialog() {
		instance = this;
	}

	public void showFx(Type type, ListView<String> category, ListView<String> subcategory, String function) {
		this.type = type;

		// A null result puts the dialog in "New" mode in the branches below.
		info = LibraryDB.getInstance().get(type.ordinal(), function);

		try {
			categoryComboBox.getItems().clear();
			// Categories have no parent, so for that kind the category chooser stays empty and
			// hidden.
			if (type != Type.CATEGORY) {
				for (String item : category.getItems()) {
					categoryComboBox.getItems().add(item);
				}
			}
			Util.setVisible(type != Type.CATEGORY, categoryComboBox);
			Util.setVisible(type != Type.CATEGORY, categoryLabel);

			subcategoryComboBox.getItems().clear();
			if (type == Type.FUNCTION) {
				for (String item : subcategory.getItems()) {
					subcategoryComboBox.getItems().add(item);
				}
			}
			Util.setVisible(type == Type.FUNCTION, subcategoryComboBox);
			Util.setVisible(type == Type.FUNCTION, subcategoryLabel);

			if (info != null) {
				nameTextField.setText(info.getName());
				functionsTextArea.setText(info.getFunctions());
				descriptionTextArea.setText(info.getDescription());

				categoryComboBox.getSelectionModel().select(info.getCategory());
				subcategoryComboBox.getSelectionModel().select(info.getSubcategory());
			} else {
				nameTextField.setText("");
				functionsTextArea.setText("");
				descriptionTextArea.setText("");

				String selectedCategory = category.getSelectionModel().getSelectedItem();
				String subCategory = subcategory.getSelectionModel().getSelectedItem();

				// For a new function, the name and definitions are prefilled from equation 1 of
				// the current graph when that equation is a function definition.
				if (type == Type.FUNCTION) {
					Function graph = FunctionManager.instance.getCurrentGraph();
					if (graph != null) {
						MathExpression<? extends Number> equation = graph.getEquation(1);
						if (equation != null && equation.isFunction) {
							nameTextField.setText(equation.name);

							Map<String, ? extends FuncInfo<?>> funcTable = Evaluator.instance.funcTable;
							FuncInfo<?> functions = funcTable.get(equation.name);

							StringBuilder txt = new StringBuilder();

							// Without an evaluator entry only the graph's own string is used;
							// otherwise every definition registered under that name is joined, one
							// per line.
							if (functions == null) {
								txt = new StringBuilder(equation.equationStr);
							} else {
								Iterator<? extends MathExpression<?>> iterator = functions.functions.iterator();
								while (iterator.hasNext()) {
									txt.append(iterator.next().equationStr);
									if (iterator.hasNext()) {
										txt.append("\n");
									}
								}
							}

							functionsTextArea.setText(txt.toString());
						}
					}

					// With category "All" but a specific subcategory, the real category is read
					// from that subcategory's LibraryDB entry so the chooser shows an actual
					// category.
					String categoryStr = selectedCategory;
					if (categoryStr.equals("All") && !subCategory.equals("All")) {
						categoryStr = LibraryDB.getInstance().get(Type.SUBCATEGORY.ordinal(), subCategory).getCategory();
					}

					categoryComboBox.getSelectionModel().select(categoryStr);
				} else {
					categoryComboBox.getSelectionModel().select(selectedCategory);
				}

				subcategoryComboBox.getSelectionModel().select(subCategory);
			}

			// A function's name is derived from its definition text by handleFunctionTyped, so the
			// name field is read-only for functions.
			nameTextField.setDisable(type == Type.FUNCTION);
			Util.setVisible(type == Type.FUNCTION, functionLabel);
			Util.setVisible(type == Type.FUNCTION, functionsTextArea);

			if (info != null) {
				stage.setTitle("Edit " + getTitle(type));
			} else {
				stage.setTitle("New " + getTitle(type));
			}

			// The stage is shown before setY because its height is only known after showing; the
			// dialog's bottom edge is then aligned with the bottom of the category list.
			instance.stage.show();
			instance.stage.setY(category.localToScreen(category.getBoundsInLocal()).getMaxY() - instance.stage.getHeight());
		}
		catch (Exception e) {
			Util.reportError(e);
		}
	}

	public static LibraryDialog getInstanceFx() {
		if (instance == null) {
			try {
				FXMLLoader loader = new FXMLLoader(LibraryDialog.class.getResource("/LibraryDialog.fxml"));
				loader.setClassLoader(FXMLLoader.class.getClassLoader());

				// loading the FXML creates the controller, whose constructor sets instance
				Parent root = loader.load();
				Scene scene = new Scene(root);
				Util.applyJMetro(scene);
				instance.stage.setScene(scene);

				// Owner and modality can only be set before a stage is first shown, which is why
				// this happens once, at load time.
				instance.stage.initOwner(MainApplication.stage);
				instance.stage.initModality(Modality.WINDOW_MODAL);
				instance.stage.setResizable(false);
			}
			catch (IOException e) {
				Util.reportError(e);
			}
		}
		return instance;
	}

	/**
	 * The name is the text before the first '='; for example "f(x)=x^2" gives "f(x)", and text
	 * without '=' is copied whole.
	 */
	@FXML
	private void handleFunctionTyped() {
		String text = functionsTextArea.getText();
		int endIndex = text.length();
		int eqIndex = text.indexOf('=');
		if (eqIndex != -1) {
			endIndex = eqIndex;
		}
		nameTextField.setText(text.substring(0, endIndex));
	}

	@FXML
	private void handleOk() {
		// The checks below use the name field, but for functions getLibraryInfo builds the entry
		// from the definition text instead.
		String nameStr = nameTextField.getText().trim();
		if (nameStr.isEmpty()) {
			Util.showMessageDialogFx(Alert.AlertType.WARNING, "Missing name!");
			return;
		}

		if (nameStr.equalsIgnoreCase("All")) {
			Util.showMessageDialogFx(Alert.AlertType.WARNING, "Cannot name a category or function 'All'!");
			return;
		}

		try {
			LibraryInfo info = this.getLibraryInfo(nameStr);

			// The edited entry is removed first so the duplicate check cannot match the entry
			// itself, for example when its name is kept unchanged; every early return below puts
			// it back.
			boolean edit = this.info != null;
			if (edit) {
				LibraryDB.getInstance().remove(type.ordinal(), this.info.toString());
			}

			// Category duplicates are reported by the new name, while the other kinds report the
			// path of the entry that already exists.
			if (type == Type.CATEGORY) {
				if (LibraryDB.getInstance().contains(type.ordinal(), info)) {
					if (edit) {
						LibraryDB.getInstance().add(type.ordinal(), this.info);
					}
					Util.showAlertAndWaitFx(Alert.AlertType.WARNING, stage, this.getTitle(type) + " '" + info.getName() + "' already exists!");
					return;
				}
			} else {
				if (LibraryDB.getInstance().contains(type.ordinal(), info)) {
					LibraryInfo existingInfo = LibraryDB.getInstance().get(type.ordinal(), info.getName());
					if (edit) {
						LibraryDB.getInstance().add(type.ordinal(), this.info);
					}
					Util.showAlertAndWaitFx(Alert.AlertType.WARNING, stage, this.getTitle(type) + " '" + existingInfo.getName() + "' already exists in " + existingInfo.toPathString());
					return;
				}
			}

			// Each definition line is parsed, and variable entries are also evaluated, so errors
			// surface before anything is stored or saved.
			if (type == Type.FUNCTION) {
				try {
					for (String f : info.getFunctionsAsArray()) {
						MathExpression<? extends Number> expression = Evaluator.instance.newMathExpression(f).parse();
						if (info.isVariable()) {
							expression.evaluate(false);
						}
					}
				}
				catch (Exception err) {
					if (edit) {
						LibraryDB.getInstance().add(type.ordinal(), this.info);
					}
					Util.reportError(err);
					return;
				}
			}

			// After adding, the panel list is rebuilt, the new entry is selected by its toString
			// value and previewed, and only then is the database saved and the dialog closed.
			LibraryDB.getInstance().add(type.ordinal(), info);

			LibraryPanel.instance.populateListView(type.ordinal());
			LibraryPanel.instance.getListGUI(type.ordinal()).getSelectionModel().select(info.toString());
			LibraryPanel.instance.preview(type.ordinal());

			LibraryDB.save();

			stage.close();
		}
		catch (Exception e) {
			Util.reportError(e);
		}
	}

	/**
	 * Builds the entry from the form: a category takes name and description, a subcategory adds
	 * its category, and a function uses the definition text in place of nameStr plus both parent
	 * selections.
	 */
	private LibraryInfo getLibraryInfo(String nameStr) {
		if (type == Type.CATEGORY) {
			return new LibraryInfo(nameStr, descriptionTextArea.getText());
		} else if (type == Type.SUBCATEGORY) {
			return new LibraryInfo(nameStr, descriptionTextArea.getText(), categoryComboBox.getSelectionModel().getSelectedItem());
		} else {
			return new LibraryInfo(functionsTextArea.getText(), descriptionTextArea.getText(),
					categoryComboBox.getSelectionModel().getSelectedItem(),
							subcategoryComboBox.getSelectionModel().getSelectedItem());
		}
	}

	@FXML
	private void handleCancel() {
		stage.close();
	}

	/**
	 * Every kind other than CATEGORY and SUBCATEGORY falls to the default, so FUNCTION gives
	 * "Function".
	 */
	private String getTitle(Type type) {
		String s;

		switch (type) {
			case CATEGORY:
				s = "Category";
				break;
			case SUBCATEGORY:
				s = "Subcategory";
				break;
			default:
				s = "Function";
		}

		return s;
	}
}
