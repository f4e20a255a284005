/*
 * Provides the right-click menu of the 3D graph view, which switches the current axis between
 * black and white backgrounds, colorful and grey axis colors, and four axis layouts. The single
 * static menu is built by initPopup on the FX thread, and popupFx later syncs each radio item with
 * the current axis attributes before showing it at the mouse. Choosing an item writes the
 * selection back into those attributes and redraws the axis through AxisSetup. Each option group
 * is a toggle group, so at most one item per group is selected.
 */
package soltevan.grapher.gui;

import javafx.application.Platform;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;

import soltevan.grapher.math.Axis;
import soltevan.grapher.math.AxisAttributes;

/**
 * Popup menu on the 3D canvas.
 */
public class CanvasPopup {
    private static final ContextMenu popup = new ContextMenu();
    private static RadioMenuItem blackBackgroundMenuItem, whiteBackgroundMenuItem;
    private static RadioMenuItem colorfulMenuItem, greyMenuItem;
    private static RadioMenuItem surroundAxisMenuItem, centerAxisMenuItem, simpleAxisMenuItem, noAxisMenuItem;

    /**
     * Items are created inside runLater, so the item fields stay null until that task has run on
     * the FX thread; popupFx and the handlers depend on it having run.
     */
    public static void initPopup() {
        Platform.runLater(() -> {
            blackBackgroundMenuItem = new RadioMenuItem("Black background");
            blackBackgroundMenuItem.setOnAction(e -> applyThemeFx());
            popup.getItems().add(blackBackgroundMenuItem);

            whiteBackgroundMenuItem = new RadioMenuItem("White background");
            whiteBackgroundMenuItem.setOnAction(e -> applyThemeFx());
            popup.getItems().add(whiteBackgroundMenuItem);
            groupTogetherFx(blackBackgroundMenuItem, whiteBackgroundMenuItem);

            popup.getItems().add(new SeparatorMenuItem());

            colorfulMenuItem = new RadioMenuItem("Colorful Axis");
            // Color choices also go through handleAxis, so picking a color resets the layout
            // attributes to the defaults of the selected layout before the theme is applied.
            colorfulMenuItem.setOnAction(e -> handleAxis());
            popup.getItems().add(colorfulMenuItem);

            greyMenuItem = new RadioMenuItem("Grey Axis");
            greyMenuItem.setOnAction(e -> handleAxis());
            popup.getItems().add(greyMenuItem);
            groupTogetherFx(colorfulMenuItem, greyMenuItem);

            popup.getItems().add(new SeparatorMenuItem());

            surroundAxisMenuItem = new RadioMenuItem("Surround Axis");
            surroundAxisMenuItem.setOnAction(e -> handleAxis());
            popup.getItems().add(surroundAxisMenuItem);

            centerAxisMenuItem = new RadioMenuItem("Center Axis");
            centerAxisMenuItem.setOnAction(e -> handleAxis());
            popup.getItems().add(centerAxisMenuItem);

            simpleAxisMenuItem = new RadioMenuItem("Simple Center Axis");
            simpleAxisMenuItem.setOnAction(e -> handleAxis());
            popup.getItems().add(simpleAxisMenuItem);

            noAxisMenuItem = new RadioMenuItem("No Axis");
            noAxisMenuItem.setOnAction(e -> handleAxis());
            popup.getItems().add(noAxisMenuItem);

            groupTogetherFx(surroundAxisMenuItem, centerAxisMenuItem, simpleAxisMenuItem, noAxisMenuItem);
        });
    }

    /**
     * Layout attributes are reset first, so that applyThemeFx then colors and redraws the axis
     * with the new layout already in place.
     */
    private static void handleAxis() {
        resetAndApplyAxisAttributesFx();
        applyThemeFx();
    }

    /**
     * A fresh group on each call keeps each set of options exclusive without linking it to the
     * other sets.
     */
    private static void groupTogetherFx(RadioMenuItem... menus) {
        ToggleGroup group = new ToggleGroup();
        for (RadioMenuItem menu : menus) {
            menu.setToggleGroup(group);
        }
    }

    /**
     * With checkTrigger false the menu opens for any event; with true it opens only when the
     * platform flags the event as a popup trigger.
     */
    public static void popupFx(MouseEvent e, boolean checkTrigger) {
        if (!checkTrigger || e.isPopupTrigger()) {
            AxisAttributes axisAttributes = Axis.getCurrentAxis().axisAttributes;

            //Themes
            boolean isBackgroundWhite = axisAttributes.backgroundColor.toColor().equals(Color.WHITE);
            // Both background items are cleared first, so a background that is neither exactly
            // black nor exactly white leaves neither item selected.
            blackBackgroundMenuItem.setSelected(false);
            whiteBackgroundMenuItem.setSelected(false);
            if (axisAttributes.backgroundColor.toColor().equals(Color.BLACK)) {
                blackBackgroundMenuItem.setSelected(true);
            }
            if (isBackgroundWhite) {
                whiteBackgroundMenuItem.setSelected(true);
            }

            //Axis
            colorfulMenuItem.setSelected(false);
            greyMenuItem.setSelected(false);
            // Grey is tested first and depends on whether the background is white; if the theme is
            // neither grey nor colorful, neither color item is selected.
            if (axisAttributes.isThemeGrey(isBackgroundWhite)) {
                greyMenuItem.setSelected(true);
            } else if (axisAttributes.isThemeColorful()) {
                colorfulMenuItem.setSelected(true);
            }

            //Popup
            popup.show(MainPanelGC3.instance.graph3D, e.getScreenX(), e.getScreenY());

            //Select current axis
            if (axisAttributes.surroundAxis) {
                surroundAxisMenuItem.setSelected(true);
            } else if (!axisAttributes.centerAxis) {
                noAxisMenuItem.setSelected(true);
            } else {
                // A center axis shows as the full Center option when it has a grid or ticks, or in
                // 2D; only a 3D center axis with neither a grid nor ticks counts as Simple.
                if (axisAttributes.isGrid() || axisAttributes.tick || !MainPanelGC3.instance.is3D()) {
                    centerAxisMenuItem.setSelected(true);
                } else {
                    simpleAxisMenuItem.setSelected(true);
                }
            }
            // Simple Center Axis is offered only in 3D; in 2D the branch above always selects
            // Center instead.
            simpleAxisMenuItem.setVisible(MainPanelGC3.instance.is3D());
        }
    }

    public static void hideFx() {
        popup.hide();
    }

    private static void applyThemeFx() {
        AxisAttributes axisAttributes = Axis.getCurrentAxis().axisAttributes;
        // The background flag is true only when White is chosen and the grey flag only when Grey
        // is chosen; otherwise both are false.
        axisAttributes.applyTheme(whiteBackgroundMenuItem.isSelected(), greyMenuItem.isSelected());
        AxisSetup.instance.updateFx(RedrawAxis.Axis);
    }

    private static void resetAndApplyAxisAttributesFx() {
        AxisAttributes axisAttributes = Axis.getCurrentAxis().axisAttributes;
        boolean is3D = MainPanelGC3.instance.is3D();
        if (noAxisMenuItem.isSelected()) { //----------------------------------- No Axis
            axisAttributes.surroundAxis = false;
            axisAttributes.centerAxis = false;
            axisAttributes.setShowAxis(false);
            axisAttributes.setGrid(false);
        } else if (surroundAxisMenuItem.isSelected()) { //---------------------- Surround Axis
            axisAttributes.surroundAxis = true;
            // In 2D a surround axis keeps its center axis as well; in 3D the center axis is turned
            // off.
            axisAttributes.centerAxis = !is3D;
            axisAttributes.setShowAxis(true);
            axisAttributes.setGrid(true);
            axisAttributes.tick = true;
        } else { //------------------------------------------------------------- Center Axis
            // This branch covers both Center and Simple Center, which differ only in the grid: it
            // is on only for Center in 3D, and ticks are off for both.
            axisAttributes.surroundAxis = false;
            axisAttributes.centerAxis = true;
            axisAttributes.setShowAxis(true);
            axisAttributes.setGrid(is3D && centerAxisMenuItem.isSelected());
            axisAttributes.tick = false;
        }
    }
}
