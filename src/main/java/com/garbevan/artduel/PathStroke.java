/*
 * Final tool and colour with a changeable width. DrawingDocument pairs one of these with each
 * segment, and its scaled method builds new ones rather than calling setSize.
 */
package com.garbevan.artduel;

/**
 * How one segment of a drawing is painted: tool, colour and width.
 */
public class PathStroke {
    private final CanvasView.CanvasMode mode;
    private final int color;
    private float size;

    public PathStroke(CanvasView.CanvasMode mode, int color, float size) {
        this.mode = mode;
        this.color = color;
        this.size = size;
    }

    public CanvasView.CanvasMode getMode() {
        return mode;
    }

    public int getColor() {
        return color;
    }

    public float getSize() {
        return size;
    }

    public void setSize(float size) {
        this.size = size;
    }
}
