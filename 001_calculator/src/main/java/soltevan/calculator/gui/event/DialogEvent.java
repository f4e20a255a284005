package soltevan.calculator.gui.event;

/**
 * Kinds of input event a dialog reacts to; the constants carry no data of their own.
 */
public enum DialogEvent {

    /**
     * Event fired when the enter button is pressed
     */
    ENTER_PRESSED,

    /**
     * Event fired when a keyboard button is pressed
     */
    KEY_PRESSED,

    /**
     * Event fired when the button gains focus
     */
    GAINED_FOCUS,

    /**
     * Event fired when the checkmark button is pressed
     */
    CHECK_MARK
}
