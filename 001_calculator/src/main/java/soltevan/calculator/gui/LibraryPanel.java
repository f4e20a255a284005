/*
 * Controller for the three-list library browser (categories, subcategories, functions) backed by
 * LibraryDB, where integers 0, 1 and 2 select the list. Choosing a category rebuilds the two lower
 * lists, while choosing a subcategory or function selects its parents as well. A double click on a
 * function inserts its name into the current equation panel. The lock flag stops handlers from
 * re-entering each other while the code itself changes selections. LibraryDialog reaches
 * populateListView, getListGUI and preview through the static instance after it saves.
 */
package soltevan.calculator.gui;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TitledPane;
import javafx.scene.input.MouseEvent;

import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.util.LibraryDB;
import soltevan.calculator.util.LibraryInfo;
import soltevan.calculator.util.Util;

public class LibraryPanel {
	/**
	 * Set by the constructor and package-visible so LibraryDialog can refresh this panel.
	 */
	static LibraryPanel instance;
	/**
	 * Pseudo-entry placed first in the category and subcategory lists; selecting it means no
	 * filter, and it has no LibraryDB entry behind it.
	 */
	private final String all = "All";
	/**
	 * Re-entrancy guard, true while a handler is running.
	 */
	private boolean lock = false;

	@FXML
	private TitledPane previewTitle;
	@FXML
	private ListView<String> category;
	@FXML
	private ListView<String> subcategory;
	@FXML
	private ListView<String> function;
	@FXML
	private Button functionRemove;
	@FXML
	private Button functionInfo;
	@FXML
	private Button categoryRemove;
	@FXML
	private Button categoryInfo;
	@FXML
	private Button subcategoryRemove;
	@FXML
	private Button subcategoryInfo;
	@FXML
	private TextArea previewText;

	public LibraryPanel() {
		instance = this;
	}

	@FXML
	private void initialize() {
	    initFunctions();
	}

    @FXML
    private void handleCategory() {
		if (lock) {
			return;
		}

		lock = true;

		try {
			populateListView(1);
			populateListView(2);
			preview(0);
		}
        catch (Exception e) {
            Util.reportError(e);
        }

		lock = false;
    }

	@FXML
	private void handleSubcategory() {
		if (lock) {
			return;
		}

		lock = true;

		try {
			String selected = subcategory.getSelectionModel().getSelectedItem();
			if (selected != null && !selected.equals(all)) {
				lock = true;
				// Moves the category list to the parent of the chosen subcategory before the
				// function list is rebuilt.
				category.getSelectionModel().select(LibraryDB.getInstance().get(1, selected).getCategory());
				lock = false;
			}
			populateListView(2);
			preview(1);
		}
        catch (Exception e) {
            Util.reportError(e);
        }

		lock = false;
    }

	@FXML
	private void handleFunction(MouseEvent event) {
		if (lock) {
			return;
		}

		lock = true;

		try {
			String selected = function.getSelectionModel().getSelectedItem();

			// The lock is released here because this return skips the reset at the end.
			if (selected == null) {
				lock = false;
				return;
			}

			// A single click selects the function's category and subcategory and previews it; any
			// other click count inserts the name, for example "sin(x)" inserts "sin(".
			if (event.getClickCount() == 1) {
				LibraryInfo info = LibraryDB.getInstance().get(2, selected);

				category.getSelectionModel().select(info.getCategory());
				subcategory.getSelectionModel().select(info.getSubcategory());

				functionInfo.setDisable(false);
				functionRemove.setDisable(false);

				preview(2);
			} else {
				EquationPanel eqPanel = FunctionManager.instance.getCurrentEqPanel();
				if (eqPanel != null) {
					// insert only the function name up to and including the opening parenthesis
					String insert = selected;
					int index = insert.indexOf('(');
					if (index != -1) {
						insert = insert.substring(0, index + 1);
					}

					eqPanel.insertTextFx(insert);
				}
			}
		}
        catch (Exception e) {
            Util.reportError(e);
        }

		lock = false;
    }

	private void initFunctions() {
		// Fills the lists on the FX thread once the panel has been loaded.
		Platform.runLater(() -> {
			populateListView(0);
			populateListView(1);
			populateListView(2);
		});
	}

	void populateListView(int type) {
		String category = null;

		String subcategory = null;

		// Info and remove buttons are disabled while "All" is selected, since it is not a real
		// entry.
		this.categoryInfo.setDisable(all.equals(this.category.getSelectionModel().getSelectedItem()));
		this.subcategoryInfo.setDisable(all.equals(this.subcategory.getSelectionModel().getSelectedItem()));
		this.categoryRemove.setDisable(all.equals(this.category.getSelectionModel().getSelectedItem()));
		this.subcategoryRemove.setDisable(all.equals(this.subcategory.getSelectionModel().getSelectedItem()));

		// Index 0 holds "All", so only an index above 0 counts as a real filter; type 0 never
		// filters, type 1 filters by category, and type 2 also filters by subcategory.
		if (type > 0 && this.category.getSelectionModel().getSelectedIndex() > 0) {
			category = this.category.getSelectionModel().getSelectedItem();
		}

		if (type > 1 && this.subcategory.getSelectionModel().getSelectedIndex() > 0) {
			subcategory = this.subcategory.getSelectionModel().getSelectedItem();

			if (category == null) {
				category = this.category.getSelectionModel().getSelectedItem();
			}
		}

        ListView<String> listView = getListGUI(type);
        ObservableList<String> list = listView.getItems();
        list.clear();

		for (LibraryInfo item : LibraryDB.getInstance().getList(type)) {
			if (category != null && (!category.equals(item.getCategory()) || (subcategory != null && !subcategory.equals(item.getSubcategory())))) {
				continue;
			}

			list.add(item.toString());
		}

		// Sorting happens before "All" is inserted, so "All" always stays at index 0.
		FXCollections.sort(list, String.CASE_INSENSITIVE_ORDER);

		if (type != 2) {
			list.add(0, all);
		}

		// Category and subcategory lists fall back to "All", while the function list is left
		// unselected, so its buttons are disabled until a click.
		if (type < 2) {
			listView.getSelectionModel().select(0);
		} else {
			functionInfo.setDisable(true);
			functionRemove.setDisable(true);
		}
	}

	@FXML
	private void handleFunctionAdd() {
		LibraryDialog.getInstanceFx().showFx(LibraryDialog.Type.FUNCTION, category, subcategory, null);
	}

	@FXML
	private void handleFunctionRemove() {
		remove(function, 2);
	}

	@FXML
	private void handleFunctionInfo() {
		LibraryDialog.getInstanceFx().showFx(LibraryDialog.Type.FUNCTION, category, subcategory, function.getSelectionModel().getSelectedItem());
	}

	@FXML
	private void handleCategoryAdd() {
		LibraryDialog.getInstanceFx().showFx(LibraryDialog.Type.CATEGORY, category, subcategory, null);
	}

	@FXML
	private void handleCategoryRemove() {
		remove(category, 0);
	}

	@FXML
	private void handleCategoryInfo() {
		LibraryDialog.getInstanceFx().showFx(LibraryDialog.Type.CATEGORY, category, subcategory, category.getSelectionModel().getSelectedItem());
	}

	@FXML
	private void handleSubcategoryAdd() {
		LibraryDialog.getInstanceFx().showFx(LibraryDialog.Type.SUBCATEGORY, category, subcategory, null);
	}

	@FXML
	private void handleSubcategoryRemove() {
		remove(subcategory, 1);
	}

	@FXML
	private void handleSubcategoryInfo() {
		LibraryDialog.getInstanceFx().showFx(LibraryDialog.Type.SUBCATEGORY, category, subcategory, subcategory.getSelectionModel().getSelectedItem());
	}

	private void remove(ListView<String> listView, int type) {
		try {
			// The index is read before the database removal, and after saving all three lists are
			// rebuilt from LibraryDB.
			int index = listView.getSelectionModel().getSelectedIndex();

			LibraryDB.getInstance().remove(type, listView.getSelectionModel().getSelectedItem());
			listView.getItems().remove(index);
			LibraryDB.save();

			populateListView(0);
			populateListView(1);
			populateListView(2);
		}
        catch (Exception e) {
            Util.reportError(e);
        }
	}

	void preview(int type) {
		LibraryInfo info = LibraryDB.getInstance().get(type, getListGUI(type).getSelectionModel().getSelectedItem());
		if (info == null || info.toString().equals(all)) {
			previewTitle.setText(all);
			previewText.setText("");
		} else {
			previewTitle.setText(info.toPathString());

			// The description and the functions are joined by a newline only when the description
			// is not empty, and the caret is moved back to the start.
			String previewStr = info.getDescription() + (info.getDescription().isEmpty() ? "" : "\n") + info.getFunctions();
			previewText.setText(previewStr);
			previewText.selectPositionCaret(0);
		}
	}

	// 0 = category, 1 = subcategory, otherwise function
	ListView<String> getListGUI(int type) {
		if (type == 0) {
			return category;
		} else if (type == 1) {
			return subcategory;
		} else {
			return function;
		}
	}
}
