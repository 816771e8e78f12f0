/*
 * Every callback takes an EventObject first and, where there is one, its data second (a path index
 * or a colour). onBusyStart and onBusyEnd bracket one long task.
 */
package upload;

import java.util.EventObject;

/**
 * Callbacks of CanvasView. Each screen overrides only the ones it needs.
 */
public interface CanvasEventListener {
    // Replay: path number pathIndex starts being drawn
    default void onPathAdded(EventObject e, int pathIndex) {}

    // Replay: the whole drawing is shown
    default void onDrawingFinished(EventObject e) {}

    // Picker: the colour under the finger is now the paint colour
    default void onColorPicked(EventObject e, int color) {}

    // Editor: a stroke or fill was added
    default void onDrawingChanged(EventObject e) {}

    // Editor: long work (flood fill) starts / ends
    default void onBusyStart(EventObject e) {}

    default void onBusyEnd(EventObject e) {}
}
