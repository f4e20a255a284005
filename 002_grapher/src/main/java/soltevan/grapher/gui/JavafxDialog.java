/*
 * Base for the grapher's small modal dialogs that edit one graph's draw attributes. load builds a
 * dialog from FXML and configures the stage of its controller, a subclass instance that creates
 * its own stage in the constructor. showFx hands over the attributes to edit, lets the subclass
 * fill its controls, and shows the dialog above a given node. OK and All call the subclass's okFx
 * and close the window only when it succeeds, while Cancel closes without applying.
 */
package soltevan.grapher.gui;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import soltevan.calculator.MainApplication;
import soltevan.calculator.gui.GUIException;
import soltevan.calculator.util.Util;
import soltevan.grapher.math.DrawAttributes;

/**
 * Javafx modal window dialog.
 */
public abstract class JavafxDialog {
    private final Stage stage;
    /**
     * Set by each showFx call and read by the subclass's updateFx and okFx.
     */
    protected DrawAttributes drawAttributes;

    public JavafxDialog() {
        stage = new Stage();
    }

    public void showFx(DrawAttributes drawAttributes, Node parent) {
        this.drawAttributes = drawAttributes;
        updateFx();
        stage.show();
        // The position is set after show, once the stage has a height, so its bottom edge meets
        // the parent's top: a parent whose top is at y 700 and a 250-high dialog give y 450.
        Bounds bounds = parent.localToScreen(parent.getBoundsInLocal());
        stage.setX(bounds.getMinX());
        stage.setY(bounds.getMinY() - stage.getHeight());
    }

    /**
     * Loads the dialog from the given FXML file and sets up its stage.
     */
    public static void load(String filename, String title) {
        try {
            FXMLLoader loader = new FXMLLoader(JavafxDialog.class.getResource(filename));
            loader.setClassLoader(FXMLLoader.class.getClassLoader());
            Parent root = loader.load();
            Scene scene = new Scene(root);
            Util.applyJMetro(scene);
            //Controller
            JavafxDialog controller = loader.getController();
            controller.stage.setTitle(title);
            controller.stage.setScene(scene);
            // Owner and modality are set here, before the stage is ever shown, as JavaFX requires;
            // the dialog blocks only its owner, the main window.
            controller.stage.initOwner(MainApplication.stage);
            controller.stage.initModality(Modality.WINDOW_MODAL);
            controller.stage.initStyle(StageStyle.UTILITY);
            controller.stage.setResizable(false);
        } catch (IOException e) {
            Util.reportError(e);
        }
    }

    /**
     * A GUIException from okFx shows its message and leaves the dialog open so the input can be
     * corrected.
     */
    private void okAndCloseFx(boolean all) {
        try {
            okFx(all);
            stage.close();
        } catch (GUIException e) {
            Util.showMessageDialogFx(e);
        }
    }

    @FXML
    private void handleOk() {
        okAndCloseFx(false);
    }

    @FXML
    private void handleAll() {
        okAndCloseFx(true);
    }

    @FXML
    protected void handleCancel() {
        // Cancel never calls okFx, so the attributes keep their values; DrawSetup is then
        // refreshed with updateFx(false).
        stage.close();
        DrawSetup.instance.updateFx(false);
    }

    protected abstract void updateFx();

    protected abstract void okFx(boolean all) throws GUIException;
}
