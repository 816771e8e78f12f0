package com.garbevan.artduel;

import android.graphics.Path;

/**
 * The path of one drawing segment (the canvas draws it, the screens fly the brush along it).
 */
public class DrawPath extends Path {
}
