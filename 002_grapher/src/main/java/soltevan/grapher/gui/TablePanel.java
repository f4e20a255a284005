package soltevan.grapher.gui;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Point3D;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.cell.TextFieldTableCell;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.math.CancelException;
import soltevan.calculator.util.Log;
import soltevan.calculator.util.Util;
import soltevan.grapher.math.Axis;
import soltevan.grapher.math.Axis2D;
import soltevan.grapher.math.Axis3D;
import soltevan.grapher.math.AxisAttributes;
import soltevan.grapher.math.DrawAttributes;
import soltevan.grapher.math.Graph;
import soltevan.grapher.math.GraphManager;
import soltevan.grapher.math.GraphRenderer;

public class TablePanel {
    private static final String NONE_SELECTED_ERROR = "No graph selected! Please click on an empty line to select it. Then try again.";
    private static final String BOM_QUOTES = "[\uFEFF\"]";
    private static final String BOM_STRING = "ï»¿";
    private static final int LABEL_INDEX = 9;
    /**
     * A single thread runs all table rebuilds, so two rebuilds never overlap.
     */
    private static final ScheduledExecutorService tableRefreshThread = Executors.newSingleThreadScheduledExecutor();
    private static final TablePanel instance = new TablePanel();
    private boolean refresh = false;

    /**
     * Schedules a periodic check that rebuilds the table when a refresh was requested and no slider is running.
     */
    private TablePanel() {
        int delay = 500;
        tableRefreshThread.scheduleAtFixedRate(() -> {
            try {
                // The flag is only cleared when a rebuild actually starts. While a slider runs,
                // the request is kept and retried every 500 ms.
                if (refresh && !GraphRenderer.isSliderRunning()) {
                    refresh = false;
                    refreshNow();
                }
            } catch (Exception e) {
                // Errors are reported instead of thrown, because an exception would stop all later
                // runs of the scheduled task.
                Util.reportError(e);
            }
        }, delay, delay, TimeUnit.MILLISECONDS);
    }

    public static TablePanel getInstance() {
        return instance;
    }

    /**
     * Maps each table column position to a slot of the 9-element coordinate row, plus LABEL_INDEX
     * for the label. Unused positions stay -1. Slots 0 and 1 hold parameters, 2 to 4 hold polar or
     * spherical values, 5 to 7 hold x, y, z and 8 holds the fourth table value. For example, a
     * polar 2D graph gives {2, 3, 5, 6, -1, ...}.
     */
    private int[] getTableColumnToCoordinatesColumn(DrawAttributes drawAtt) {
        // Nine positions are enough because a 3D parametric polar graph uses 2 + 3 + 3 slots plus
        // one for the fourth value or label.
        int[] toColumnIndex = new int[9];
        int n = 0;
        Arrays.fill(toColumnIndex, -1);

        // A graph that is not drawable has no coordinate columns, so its coordinates are dropped
        // and every position stays -1.
        if (!drawAtt.isGraph())
            drawAtt.coords.clear();
        else if (drawAtt.is2D()) {
            if (drawAtt.isParametric())
                toColumnIndex[n++] = 0;
            if (drawAtt.isPolar()) {
                toColumnIndex[n++] = 2;
                toColumnIndex[n++] = 3;
            }
            toColumnIndex[n++] = 5;
            toColumnIndex[n++] = 6;
        } else if (drawAtt.is3D()) {
            if (drawAtt.isParametric()) {
                toColumnIndex[n++] = 0;
                toColumnIndex[n++] = 1;
            }
            if (drawAtt.isPolar()) {
                toColumnIndex[n++] = 2;
                toColumnIndex[n++] = 3;
                toColumnIndex[n++] = 4;
            }
            toColumnIndex[n++] = 5;
            toColumnIndex[n++] = 6;
            toColumnIndex[n++] = 7;
        }

        // The fourth-value or label column always comes right after the last coordinate column.
        if (drawAtt.isTable4D())
            toColumnIndex[n] = 8;
        if (drawAtt.isTableLabel())
            toColumnIndex[n] = LABEL_INDEX;

        return toColumnIndex;
    }

    /**
     * Return a list of column names in the order they should appear in the columns.
     * <p>If there is a title present, it is used instead of x, y or z.
     * <p>Only the last "z" column gets the z title.
     */
    private ArrayList<String> getColumnNames(DrawAttributes drawAttributes) {
        // The list is copied so that replacing names with axis titles leaves the draw attributes'
        // own list as it is.
        ArrayList<String> columns = new ArrayList<>(drawAttributes.getAllParamVariables());
        AxisAttributes axisAttributes = Axis.getCurrentAxis().axisAttributes;

        boolean zAlreadyFound = false;
        // Walking from the end makes the last "z" the one that receives the z title; earlier "z"
        // entries keep their name.
        for (int i = columns.size() - 1; i >= 0; i--)
            if (columns.get(i).equals("x"))
                columns.set(i, axisAttributes.getTitleX());

            else if (columns.get(i).equals("y"))
                columns.set(i, axisAttributes.getTitleY());

            else if (columns.get(i).equals("z") && !zAlreadyFound) {
                columns.set(i, axisAttributes.getTitleZ());
                zAlreadyFound = true;
            }

        return columns;
    }

    /**
     * Refresh the contents the table to reflect the values in the current coordinates list.
     */
    public void refreshNow() {
        // Runs on the refresh thread, so every change to the JavaFX table is handed to
        // Platform.runLater.
        DrawAttributes drawAttributes = GraphManager.instance.getCurrentDrawAttributes();
        boolean enable = drawAttributes != null && drawAttributes.isGraph();

        // Enable or disable the table buttons
        Platform.runLater(() -> {
            Util.setEnable(enable, MainPanelGC3.instance.tableAdd, MainPanelGC3.instance.tableRemove);
            if (!enable)
                MainPanelGC3.instance.table.getItems().clear();
        });

        if (!enable)
            return;

        // In this arrayList, the ordering of columns matches the ordering of columns in the GUI.
        ArrayList<String> columnNames = getColumnNames(drawAttributes);
        Platform.runLater(() ->
                MainPanelGC3.instance.table.getSelectionModel().setCellSelectionEnabled(drawAttributes.isTable()));

        // Work on a copy, since another thread may change the original list while it is read.
        ArrayList<Number[]> originalCoordinates = getCoordinates();
        if (originalCoordinates == null || originalCoordinates.isEmpty()) {
            Platform.runLater(() -> MainPanelGC3.instance.table.getItems().clear());
            return;
        }
        // The copy is sorted and de-duplicated; the graph's own list keeps its order.
        ArrayList<Number[]> coordinates = new ArrayList<>(originalCoordinates);

        // Sort the list of points to eliminate duplicate points. Table mode does not sort the points.
        if (coordinates.size() < 100000 && !drawAttributes.isTable())
            try {
                sort(coordinates);

                // Eliminate duplicate points, keeping one copy of each. Skip empty rows.
                // Sorting and duplicate elimination must not take place when the graph mode is Table,
                // because the user may place the points in a particular order in the list.
                for (int i = coordinates.size() - 1; i > 0; i--) {
                    boolean isSameAsLastRow = true;
                    boolean isNullRow = true;
                    for (int j = 0; j < coordinates.get(i).length; j++) {
                        if (coordinates.get(i)[j] != null) {
                            isNullRow = false;
                            if (!coordinates.get(i)[j].equals(coordinates.get(i - 1)[j]))
                                isSameAsLastRow = false;
                        }
                    }
                    if (isSameAsLastRow && !isNullRow)
                        coordinates.remove(i);
                }
                coordinates.trimToSize();
            } catch (ConcurrentModificationException e) {
                Log.exception(e);
            }

        int[] toColumnIndex = getTableColumnToCoordinatesColumn(drawAttributes);

        // The columns are assigned column indices by their ordering in the list.
        // The orders must match toColumnIndex[]
        List<TableColumn<Object[], String>> columns = new ArrayList<>();
        for (int col = 0; col < columnNames.size(); col++) {
            TableColumn<Object[], String> tableColumn = getTableColumn(col, drawAttributes, toColumnIndex, columnNames);
            // A column without a mapped coordinate slot means the attributes and column names are
            // out of step, so the rebuild is given up and asked for again on the next tick.
            if (tableColumn == null) {
                refresh = true;
                return;
            }
            columns.add(tableColumn);
        }

        ObservableList<Object[]> viewRows = FXCollections.observableArrayList();
        // With no column names there are no rows to show, and the table is emptied.
        if (!columnNames.isEmpty()) {
            int rowCount = 0;
            for (Number[] row : coordinates) {
                // Intersection rows hold x, y, z only. Other rows hold the 9 coordinate columns plus the label column.
                int n = drawAttributes.isDrawIntersection() ? 3 : 10;
                Object[] viewRow = new Object[n];
                // Only the first 9 values are copied, so a view row never holds more coordinates
                // than the 9 coordinate slots, and index 9 stays free for the label. An
                // intersection row of 3 values fills indexes 0 to 2 of its 3-slot array.
                System.arraycopy(row, 0, viewRow, 0, Math.min(row.length, 9));
                if (drawAttributes.isTableLabel() && drawAttributes.labels != null)
                    viewRow[LABEL_INDEX] = drawAttributes.labels.get(rowCount++);
                viewRows.add(viewRow);
            }
        }

        Platform.runLater(() -> {
            TableView<Object[]> table = MainPanelGC3.instance.table;
            table.getColumns().setAll(columns);
            table.setItems(viewRows);
            // Clear the focus if the table is in focus.
            if (table.isFocused())
                Util.clearFocusFx();
        });
    }

    private TableColumn<Object[], String> getTableColumn(int col, DrawAttributes drawAttributes, int[] toColumnIndex, ArrayList<String> columnNames) {
        TableColumn<Object[], String> tableColumn = new TableColumn<>(columnNames.get(col));
        // "Draw Intersections" is selected => the intersection coordinates are shown in table columns [0] [1] [2]
        int colIndex = drawAttributes.isDrawIntersection() ? col : toColumnIndex[col];
        if (colIndex == -1)
            return null;

        tableColumn.setCellFactory(TextFieldTableCell.forTableColumn());
        // colIndex is captured per column, so each column keeps reading the same slot of the row.
        tableColumn.setCellValueFactory(d -> getCellValue(d.getValue(), colIndex));
        // The whole mapping is passed so the edit handler can find the slot from the edited column
        // position.
        tableColumn.setOnEditCommit(e -> setCellValueFx(e.getNewValue(), e.getRowValue(), e.getTablePosition(), toColumnIndex));

        return tableColumn;
    }

    /**
     * Return an array of coordinate points used by the table to build the UI. This is usually the points to be drawn,
     * but does not have to.
     *
     * If "draw intersection" is true, return the array of intersection points.
     * Otherwise return the array of points as entered by user. They are used by the table and by the graph to
     * build the UI and to draw.
     */
    public ArrayList<Number[]> getCoordinates() {
        // The returned list is the graph's own list, not a copy; adding or removing rows through
        // it changes the graph.
        Graph graph = GraphManager.instance.getCurrentGraph();
        return  graph.drawAttributes.isDrawIntersection()
                ? graph.intersectionPoints
                : graph.drawAttributes.coords;
    }

    private void sort(ArrayList<Number[]> coordinates) {
        // Rows are ordered by their first differing column, compared as doubles. For example, {1,
        // null} comes before {1, 2}'s counterpart {2, null}, and {1, 5} comes before {1, null}.
        coordinates.sort((o1, o2) -> {
            // Sort through all columns from left to right.
            for (int i = 0; i < o1.length; i++) {
                // Columns that are empty in both rows do not decide the order
                if (o1[i] == null && o2[i] == null)
                    continue;
                // Sort all null items to the end of the sorted list
                if (o1[i] == null || o2[i] == null) {
                    if (o1[i] != null)
                        return -1;
                    else
                        return 1;
                }
                int compare = Double.compare(o1[i].doubleValue(), o2[i].doubleValue());
                if (compare != 0)
                    return compare;
            }
            return 0;
        });
    }

    private ReadOnlyObjectWrapper<String> getCellValue(Object[] row, int index) {
        String valueStr;
        // A slot past the row length, as in a 3-value intersection row, is shown as an empty cell.
        if (index < row.length && row[index] != null) {
            // Numbers are rounded for display, labels are shown as they are
            if (row[index] instanceof Number value)
                valueStr = Util.roundCalResult(value);
            else
                valueStr = row[index].toString();
        } else
            valueStr = "";

        return new ReadOnlyObjectWrapper<>(valueStr);
    }

    /**
     * This method is called when the user edits a cell in the table.
     * Set the user entered value in the table and in the coordinates of the graph then draw.
     * Important: This method should be called from the JavaFX Application Thread
     */
    private void setCellValueFx(Object value, Object[] viewRow, TablePosition<Object[], String> position, int[] toColumnIndex) {
        try {
            Graph currentGraph = GraphManager.instance.getCurrentGraph();
            // Editing any cell turns the current graph into a table before the value is stored.
            if (!currentGraph.drawAttributes.isTable())
                MainPanelGC3.instance.convertGraphToTableFx();

            String valueStr = ((String) value).trim();
            int col = position.getColumn();
            // The same slot mapping used to build the columns must be used here, or the value
            // lands in the wrong coordinate.
            int colIndex = currentGraph.drawAttributes.isDrawIntersection() ? col : toColumnIndex[col];

            if (colIndex == LABEL_INDEX) {
                viewRow[colIndex] = valueStr;
                currentGraph.drawAttributes.labels.set(position.getRow(), valueStr);
            } else {
                // update the view and backing coordinate array
                Number[] actualRow = currentGraph.drawAttributes.coords.get(position.getRow());
                // The view row and the stored coordinate row are separate arrays, so both are
                // written.
                viewRow[colIndex] = actualRow[colIndex] = Util.createNumber(valueStr);
            }

            // Keep an empty row at the end of the table, so the user can add another point
            Number[] lastRow = null;
            ArrayList<Number[]> coordinates = getCoordinates();
            if (!coordinates.isEmpty())
            lastRow = coordinates.getLast();
            // Only slots 0 to 7 decide whether the last row is empty; a new empty row is added
            // when the list is empty or the last row has any value.
            if (lastRow == null ||
                    lastRow[0] != null || lastRow[1] != null || lastRow[2] != null || lastRow[3] != null ||
                    lastRow[4] != null || lastRow[5] != null || lastRow[6] != null || lastRow[7] != null) {

                addNewRowFx(Graph.newRow());
            }

            MainPanelGC3.instance.draw(MainPanelGC3.GraphEvent.Enter);
            rowSelectedFx(viewRow);
            // Polar edits change the derived x and y, so the table is rebuilt on the next refresh
            // tick.
            if (currentGraph.drawAttributes.isPolar())
                getInstance().refresh();
            MainPanelGC3.instance.table.requestFocus();

        } catch (CancelException e) {
            // no op
        } catch (Exception e) {
            Log.exception(e);
            Util.reportWarningAndWaitFx(e.getMessage() == null ? "Invalid entry!" : e.getMessage());
        }
    }

    public void addRowFx() {
        TableView<Object[]> table = MainPanelGC3.instance.table;

        // Get the selected row index.
        int selectedIndex = table.getSelectionModel().getSelectedIndex();
        // The new row goes right below the selected row, or at the top when nothing is selected.
        int row = (selectedIndex == -1) ? 0 : selectedIndex + 1;

        // If no rows are selected, add to the beginning instead of end.
        addNewRowFx(row, Graph.newRowZeros());
        // Select the first column of the new row.
        table.getSelectionModel().clearAndSelect(row, table.getColumns().getFirst());
        table.requestFocus();
        if (!GraphManager.instance.getCurrentGraph().drawAttributes.isTable())
            MainPanelGC3.instance.convertGraphToTableFx();
        else
            MainPanelGC3.instance.draw(MainPanelGC3.GraphEvent.KeyPress);
    }

    public void removeRowFx() {
        TableView<Object[]> table = MainPanelGC3.instance.table;
        int row = table.getSelectionModel().getSelectedIndex();
        if (row == -1)
            return;     // no selection made

        removeRowFx(row);

        // Select the first column of the row now at the same position, or of the last row.
        row = Math.min(row, getCoordinates().size() - 1);
        if (row >= 0)
            table.getSelectionModel().clearAndSelect(row, table.getColumns().getFirst());

        if (!GraphManager.instance.getCurrentGraph().drawAttributes.isTable())
            MainPanelGC3.instance.convertGraphToTableFx();
        else
            MainPanelGC3.instance.draw(MainPanelGC3.GraphEvent.KeyPress);

        table.requestFocus();
    }

    /**
     * Only sets a flag; the rebuild happens on the refresh thread within about 500 ms.
     */
    public void refresh() {
        refresh = true;
    }

    /**
     * Import coordinates from a comma, semicolon or tab separated file into the given graph.
     *
     * @param file   the file to read
     * @param graph  the graph that receives the coordinates
     * @param isLive true if no questions or warnings should be shown to the user
     */
    public void openFileFx(File file, Graph graph, boolean isLive) throws FileNotFoundException {
        Log.info("Importing coordinates: " + file);
        Log.info("graph: " + graph.toString());
        // The graph's existing coordinates and labels are dropped before reading, so a file that
        // fails to parse leaves the graph empty.
        ArrayList<Number[]> coordinates = graph.drawAttributes.coords;
        coordinates.clear();
        graph.clearLabels();
        DrawAttributes drawAttributes = graph.drawAttributes;
        int ignoredRows = 0;
        String errorMsg = "";
        int errorRow = 0, errorCol = 0;
        char csvSeparator;
        int fileCols = 0;
        boolean hasHeader = false;
        Scanner scanner;

        // Auto detect csv separator by looking in the first line of the file
        scanner = new Scanner(file);
        // The first line decides the separator: a semicolon wins over a tab, and a tab wins over a
        // comma. A first line with none of them is rejected.
        csvSeparator = ',';
        if (scanner.hasNextLine()) {
            String firstLineStr = scanner.nextLine().trim().replaceAll(BOM_QUOTES, "");
            scanner.close();
            if (firstLineStr.indexOf(';') != -1)
                csvSeparator = ';';
            else if (firstLineStr.indexOf('\t') != -1)
                csvSeparator = '\t';
            else if (firstLineStr.indexOf(',') == -1)
                throw new RuntimeException("Invalid csv file: Missing comma or tab separators.");
        } else
            scanner.close();

        // The file is opened again so the first line can be read once more to count columns.
        scanner = new Scanner(file);
        if (scanner.hasNextLine()) {
            // Remove the byte order mark and quotes.
            String s = scanner.nextLine().trim().replaceAll(BOM_QUOTES, "");
            int i;
            do {
                i = s.indexOf(csvSeparator);
                String n;

                // Last column with no comma
                if (i == -1)
                    n = s.trim();
                else {
                    n = s.substring(0, i).trim();
                    s = s.substring(i + 1);
                }

                // A first column that is not a number means the file has a header
                if (fileCols == 0)
                    try {
                        Util.createNumber(n);
                    } catch (NumberFormatException e) {
                        hasHeader = true;
                    }
                fileCols++;

            } while (i != -1);
        }

        boolean importGrids = false;
        // With a header, the scanner is left after the first line, so the header is not read as
        // data. Without one, the file is reopened to read the first line as data.
        if (hasHeader) {
            errorRow = 1;
        } else {
            scanner.close();
            scanner = new Scanner(file);

            if (fileCols != 0) {
                // Unless the rows clearly hold one point each, ask whether the file holds a grid
                if (!(drawAttributes.is2D() || drawAttributes.is3D() && fileCols == 3) && !drawAttributes.isTable4D()) {
                    ButtonType grid = new ButtonType("Grid");
                    if (!isLive)
                        importGrids = grid == Util.showAlertAndWaitFx(Alert.AlertType.CONFIRMATION,
                                "In this file, are the coordinates represented by each row or each grid?",
                                new ButtonType("Row"), grid);
                }
                ArrayList<String> columnNames = getColumnNames(drawAttributes);
                if (!isLive && !importGrids && columnNames.size() != fileCols) {
                    String message = "There are " + fileCols + " columns in file but there are " + columnNames.size() +
                            " columns available for current graph type.\nThe coordinates will be imported anyways.";
                    Util.reportWarningAndWaitFx(message);
                }
            }
        }

        // Import one point per row
        if (!importGrids) {
            int[] toColumnIndex = getTableColumnToCoordinatesColumn(drawAttributes);

            while (scanner.hasNextLine()) {
                String line = "";
                try {
                    String s = scanner.nextLine().trim().replaceAll(BOM_QUOTES, "").replaceAll(BOM_STRING, "");
                    line = s;
                    // do not count header rows when we are counting the row number for displaying the error message only.
                    if (ignoredRows == 0)
                        errorRow++;
                    // don't process empty lines
                    if (s.isEmpty() || s.replace(csvSeparator, ' ').trim().isEmpty())
                        continue;

                    Number[] newRow = new Number[9];
                    String label = "";
                    int i, j;
                    // Add a dummy coma to ensure we have at least one iteration if there is only one number
                    s = s + csvSeparator;
                    // Fields past the file's column count or past the column mapping are ignored.
                    // Unmapped fields are read but not stored.
                    for (i = 0, j = 0; (i = s.indexOf(csvSeparator)) != -1 && j < fileCols && j < toColumnIndex.length; j++) {
                        String n = s.substring(0, i).trim();
                        if (ignoredRows == 0) {
                            errorMsg = n;
                            errorCol = j + 1;
                        }
                        if (drawAttributes.isTableLabel() && toColumnIndex[j] == LABEL_INDEX)
                            label = n;
                        else if (toColumnIndex[j] != -1)
                            newRow[toColumnIndex[j]] = Util.createNumber(n);
                        s = s.substring(i + 1);
                    }
                    coordinates.add(newRow);
                    if (drawAttributes.isTableLabel())
                        graph.drawAttributes.labels.add(label);

                } catch (NumberFormatException err) {
                    ignoredRows++;
                    Log.info("ImportRows Error: " + line);
                }
            }

            // Import row coordinates for grid
        } else {
            // In a grid file the first line holds the column values, with its first cell unused;
            // each later line starts with its row value.
            Number[] firstRow = new Number[fileCols];
            boolean firstLine = true;
            while (scanner.hasNextLine()) {
                String line = "";
                try {
                    String s = scanner.nextLine().trim().replaceAll(BOM_QUOTES, "").replaceAll(BOM_STRING, "");
                    line = s;
                    // do not count header rows when we are counting the row number for displaying the error message only.
                    if (ignoredRows == 0)
                        errorRow++;
                    // don't process empty lines
                    if (s.isEmpty() || s.replace(csvSeparator, ' ').trim().isEmpty())
                        continue;

                    int i;
                    int j = 0;
                    // Add a dummy char to ensure we have at least one iteration if there is only one number
                    s = s + csvSeparator;
                    Number firstNumberOfThisRow = null;
                    while ((i = s.indexOf(csvSeparator)) != -1 && j < fileCols) {
                        String n = s.substring(0, i).trim();
                        if (ignoredRows == 0)
                            errorMsg = n;

                        if (firstLine)
                            firstRow[j] = j == 0 ? null : Util.createNumber(n);
                        else {
                            if (j == 0)
                                firstNumberOfThisRow = Util.createNumber(n);
                            else {
                                // Each grid cell becomes one point: row value in slot 5, column
                                // value in slot 6 and the cell value in slot 7. For example, row
                                // value 2, column value 3 and cell 7 give the point (2, 3, 7).
                                Number[] newRow = new Number[]{
                                        null, null, null, null, null, firstNumberOfThisRow, firstRow[j], Util.createNumber(n), null};
                                coordinates.add(newRow);
                                if (drawAttributes.isTableLabel())
                                    graph.drawAttributes.labels.add("");
                            }
                        }
                        s = s.substring(i + 1);
                        j++;
                    }
                    firstLine = false;

                } catch (NumberFormatException err) {
                    ignoredRows++;
                    Log.info("ImportRows Error: " + line);
                }
            }
        }

        scanner.close();

        // A file with no valid rows is an error; the last field read, if any, is shown as the
        // invalid number.
        if (coordinates.isEmpty()) {
            String message;
            if (errorMsg.isEmpty()) {
                message = "Could not find any valid numbers in the file!";
                throw new RuntimeException(message);
            } else {
                message = "The file contains invalid number:\n" + errorMsg;
                throw new RuntimeException(message);
            }
        }
        if (ignoredRows != 0) {
            String message = ignoredRows + " row" + (ignoredRows > 1 ? "s" : "") + " contained invalid numbers and " +
                    (ignoredRows > 1 ? "were" : "was") + " not imported. ";
            message += coordinates.size() + " row" + (coordinates.size() > 1 ? "s were" : " was") + " imported successfully.\n";
            message += "First invalid number is at [row=" + errorRow + ", col=" + errorCol + "] with this value: ";
            message += (errorMsg.isEmpty() ? "empty" : errorMsg);
            Util.reportError(message);
        }

        // If the graph is the current one and is a live table, update its name.
        if (graph == GraphManager.instance.getCurrentGraph() && graph.drawAttributes.isLiveTable())
            graph.updateTableName();
    }

    public void exportCoordinatesFx() {
        Graph graph = GraphManager.instance.getCurrentGraph();
        if (graph == null) {
            Util.showMessageDialogFx(Alert.AlertType.WARNING, NONE_SELECTED_ERROR);
            return;
        }
        DrawAttributes drawAttributes = graph.drawAttributes;
        if (!drawAttributes.isGraph()) {
            String m = "The selected equation is not not a graph! Only graphs can be exported.\n" +
                    "Please click on a graph equation then try again.";
            Util.showMessageDialogFx(Alert.AlertType.WARNING, m);
            return;
        }

        File file = MainPanelGC3.instance.showFileChooserFx(true, "csv", "Comma Separated Values");
        if (file == null)
            return;

        Log.info("Exporting coordinates..." + file);
        try (FileWriter out = new FileWriter(file)) {
            StringBuilder s = new StringBuilder();

            boolean alreadyFoundZ = false;
            ArrayList<String> columnNames = getColumnNames(drawAttributes);
            for (int i = 0; i < columnNames.size(); i++) {
                String columnName = columnNames.get(i);
                if (columnName.equals(DrawAttributes.SPHERICAL[0]))
                    columnName = "theta";
                else if (columnName.equals(DrawAttributes.SPHERICAL[1]))
                    columnName = "phi";
                else if (columnName.equalsIgnoreCase("z") && !alreadyFoundZ && drawAttributes.isCylindrical()) {
                    columnName = "height";
                    alreadyFoundZ = true;
                }
                s.append(columnName).append(i < columnNames.size() - 1 ? "," : "");
            }
            out.write(s + "\n");

            ArrayList<Number[]> coordinates = getCoordinates();
            int[] toColumnIndex = getTableColumnToCoordinatesColumn(drawAttributes);
            for (int rowIndex = 0; rowIndex < coordinates.size(); rowIndex++) {
                Number[] row = coordinates.get(rowIndex);
                s = new StringBuilder();
                for (int i = 0; i < columnNames.size(); i++) {
                    // The label column has no slot in the row; its label is written after the loop.
                    if (!drawAttributes.isDrawIntersection() && toColumnIndex[i] == LABEL_INDEX)
                        break;
                    // A row stops at its first empty value, so later columns of that row are not
                    // written.
                    Number val = row[drawAttributes.isDrawIntersection() ? i : toColumnIndex[i]];
                    if (val == null)
                        break;
                    // Each value is followed by a comma, so the label, when present, comes after
                    // the last comma.
                    s.append(val).append(",");
                }
                if (drawAttributes.isTableLabel())
                    s.append(GraphManager.instance.getCurrentGraph().drawAttributes.labels.get(rowIndex));
                out.write(s + "\n");
            }

        } catch (Exception e) {
            Util.reportError(e);
        }
    }

    public void importCoordinatesFx() {
        try {
            Graph graph = GraphManager.instance.getCurrentGraph();
            if (graph == null) {
                Util.showMessageDialogFx(Alert.AlertType.WARNING, NONE_SELECTED_ERROR);
                return;
            }
            if (!graph.drawAttributes.isGraph()) {
                String m = "Cannot import coordinates in this graph type.\n" +
                        "Please change the graph type to either 2D or 3D then try again.";
                Util.showMessageDialogFx(Alert.AlertType.WARNING, m);
                return;
            }

            List<File> files = MainPanelGC3.instance.showFileChooserMultiFx("csv", "Comma Separated Values");
            if (files == null)
                return;

            // Clearing the live file first tells a running live table thread to stop.
            graph.drawAttributes.liveTableFile = null;
            // Wait up to 30 seconds for a running live table to finish
            if (graph.isLiveTableThreadRunning()) {
                // The checker shuts itself down once the live thread ends, which ends the wait
                // early; otherwise the wait gives up after 30 seconds.
                try (ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor()) {
                    scheduler.scheduleAtFixedRate(() -> {
                        if (!graph.isLiveTableThreadRunning())
                            scheduler.shutdown();
                    }, 0, 1, TimeUnit.SECONDS);
                    if (!scheduler.awaitTermination(30, TimeUnit.SECONDS))
                        Log.info("Timed out while waiting for live table to finish.");
                }
            }

            ArrayList<EquationPanel> eqPanels = GraphManager.instance.eqPanels;
            int i = eqPanels.indexOf(GraphManager.instance.getCurrentEqPanel());
            EquationPanel newPanel = GraphManager.instance.getCurrentEqPanel();
            boolean isFirstFile = true;
            for (File file : files) {
                // Every file after the first gets a new equation inserted right after the previous
                // one.
                if (!isFirstFile) {
                    MainPanelGC3.instance.insertEquation("", newPanel, false);
                    newPanel = eqPanels.get(++i);
                }
                newPanel.setEqText(1, "[" + file.getName() + "]");
                Graph newGraph = GraphManager.instance.get(newPanel);
                DrawAttributes drawAttributes = newGraph.drawAttributes;
                if (!drawAttributes.isTable())
                    drawAttributes.switchTableAttributes(true, false);
                openFileFx(file, newGraph, false);
                if (isFirstFile) {
                    refresh();
                    isFirstFile = false;
                }
            }
            // With more than one file, or when zooming to fit succeeds, everything is recomputed.
            if (files.size() <= 1 && !GraphManager.instance.zoomAll(graph))
                MainPanelGC3.instance.draw(MainPanelGC3.GraphEvent.KeyPress);
            else
                MainPanelGC3.instance.draw(MainPanelGC3.GraphEvent.Recompute);

        } catch (Throwable e) {
            Util.reportError(e);
        }
    }

    public void importCoordinatesLiveFx() {
        try {
            Graph graph = GraphManager.instance.getCurrentGraph();
            if (graph == null) {
                Util.showMessageDialogFx(Alert.AlertType.WARNING, NONE_SELECTED_ERROR);
                return;
            }

            File file = MainPanelGC3.instance.showFileChooserFx(false, "csv", "Comma Separated Values");
            if (file != null) {
                DrawAttributes drawAttributes = graph.drawAttributes;
                if (!drawAttributes.isTable())
                    drawAttributes.switchTableAttributes(true, false);

                // A running live thread is stopped before the file is read again and set as the
                // live file.
                graph.shutdownLiveTableThread();

                drawAttributes.liveTableFile = file;
                openFileFx(file, graph, false);
                graph.draw();
            }
        } catch (CancelException e) {
            Log.info("Cancelled.");
        } catch (Exception e) {
            Log.exception(e);
            Util.reportError(e);
        }
    }

    /**
     * Find the closest point to the three specified coordinates and select that point in the table.
     */
    public void selectRowFx(double pX, double pY, double pZ) {
        boolean is3D = GraphManager.instance.getCurrentGraph().drawAttributes.is3D();
        // Without a z value the search is skipped in 2D.
        if (!is3D && Double.compare(pZ, 0) == 0)
            return;

        ArrayList<Number[]> coordinates = getCoordinates();
        double distance = Double.MAX_VALUE;
        int resultRow = -1;
        for (int i = 0; i < coordinates.size(); i++) {
            Number xOrg, yOrg, zOrg;

            // Intersection points keep x, y, z in indexes 0 to 2, other points in indexes 5 to 7
            if (GraphManager.instance.getCurrentGraph().drawAttributes.isDrawIntersection()) {
                xOrg = coordinates.get(i)[0];
                yOrg = coordinates.get(i)[1];
                zOrg = coordinates.get(i)[2];
            } else {
                xOrg = coordinates.get(i)[5];
                yOrg = coordinates.get(i)[6];
                zOrg = coordinates.get(i)[7];
            }
            if (xOrg == null || yOrg == null || is3D && zOrg == null)
                continue;

            double x = xOrg.doubleValue();
            double y = yOrg.doubleValue();
            double z = zOrg.doubleValue();
            double dx = Math.pow(x - pX, 2);
            double dy = Math.pow(y - pY, 2);
            double dz = Math.pow(z - pZ, 2);
            // Squared distance is enough to find the nearest point, so no square root is taken.
            double distance_i = dx + dy + dz;
            if (distance_i < distance) {
                distance = distance_i;
                resultRow = i;
            }
        }

        if (resultRow != -1) {
            MainPanelGC3.instance.table.getSelectionModel().clearAndSelect(resultRow);
            MainPanelGC3.instance.table.scrollTo(resultRow);
            MainPanelGC3.instance.table.requestFocus();
        }
    }

    public void rowSelectedFx(Object[] row) {
        if (row == null)
            return;
        try {
            DrawAttributes drawAttributes = GraphManager.instance.getCurrentGraph().drawAttributes;
            // The label slot is left out when counting, so a row of more than 3 values is a
            // coordinate row with x, y, z in slots 5 to 7, and a shorter one is an intersection
            // row.
            int n = drawAttributes.isTableLabel() ? row.length - 1 : row.length;
            Number x, y, z = null;
            if (n > 3) {        // xc, yc, ...
                x = (Number) row[5];
                y = (Number) row[6];
                if (drawAttributes.is3D())
                    z = (Number) row[7];
            } else {        // xi, yi, ...
                x = (Number) row[0];
                y = (Number) row[1];
                if (drawAttributes.is3D())
                    z = (Number) row[2];
            }
            boolean is2D = drawAttributes.is2D();
            TextArea resultTextArea = MainPanelGC3.instance.resultTextArea;

            if (x != null && y != null && (z != null || is2D)) {
                // Draw trace sphere in current selected point
                Axis axis = is2D ? Axis2D.instance : Axis3D.instance;
                AxisAttributes axisAttributes = axis.axisAttributes;
                Point3D p = new Point3D(
                        (axisAttributes.toAxisCoordinate(0, x.floatValue())),
                        (axisAttributes.toAxisCoordinate(1, y.floatValue())),
                        (is2D ? 0 : axisAttributes.toAxisCoordinate(2, z.floatValue())));
                // The trace sphere is shown as selected only when neither surfaces nor planes are
                // drawn.
                boolean isSphereSelected = !(drawAttributes.isDrawSurface() || drawAttributes.isDrawPlanes());
                if (!is2D)
                    Axis3D.instance.drawTraceSphere(isSphereSelected, p);
                MainPanelGC3.instance.displayCoordinatesResult(x, y, is2D ? null : z);
            } else {
                if (!drawAttributes.isTable() || drawAttributes.isDrawPoints() && !is2D)
                    Axis3D.instance.setTraceSphereVisible(false);
                resultTextArea.setText("");
            }
        } catch (Exception e) {
            Log.exception(e);
        }
    }

    private void addNewRowFx(Number[] newRow) {
        getCoordinates().add(newRow);
        // make a copy of the array to avoid modifying the backing coordinates array.
        Object[] viewRow = new Object[10];      // add an extra column for the label
        System.arraycopy(newRow, 0, viewRow, 0, 9);
        MainPanelGC3.instance.table.getItems().add(viewRow);
        Graph currentGraph = GraphManager.instance.getCurrentGraph();
        if (currentGraph.drawAttributes.isTableLabel())
            currentGraph.drawAttributes.labels.add("");
    }

    private void addNewRowFx(int row, Number[] newRow) {
        getCoordinates().add(row, newRow);
        // make a copy of the array to avoid modifying the backing coordinates array.
        Object[] viewRow = new Object[10];      // add an extra column for the label
        System.arraycopy(newRow, 0, viewRow, 0, 9);
        MainPanelGC3.instance.table.getItems().add(row, viewRow);
        Graph currentGraph = GraphManager.instance.getCurrentGraph();
        if (currentGraph.drawAttributes.isTableLabel())
            currentGraph.drawAttributes.labels.add(row, "");
    }

    private void removeRowFx(int row) {
        getCoordinates().remove(row);
        MainPanelGC3.instance.table.getItems().remove(row);
        ArrayList<String> labels = GraphManager.instance.getCurrentGraph().drawAttributes.labels;
        // The label is only removed when one exists at that index, so a list without labels is
        // left as it is.
        if (labels != null && row < labels.size())
            labels.remove(row);
    }
}
