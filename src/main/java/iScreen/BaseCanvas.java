/*
 * Abstract canvas that adds nothing to SizedCanvas's shared screen-size recording.
 */
package iScreen;

import iScreen.Command.SizedCanvas;

public abstract class BaseCanvas extends SizedCanvas {
}
