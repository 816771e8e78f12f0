/*
 * Holds one segment as an ordered list of points, each either a move target or a line target.
 * getType is how callers such as DrawingDocument tell them apart. Coordinates stay settable after
 * creation.
 */
package com.garbevan.artduel;

import java.util.ArrayList;
import java.util.List;

/**
 * The points of one drawing segment. A flood fill is a list of horizontal strips (MovePoint, LinePoint).
 */
public class PathSegments {
    public List<PathPoint> points = new ArrayList<>();

    public static abstract class PathPoint {
        public enum PointKind { MOVE_TO, LINE_TO }

        private float x;
        private float y;

        PathPoint(float x, float y) {
            this.x = x;
            this.y = y;
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }

        /**
         * Coordinates are changed in place, which affects every list that holds this point.
         */
        public void setX(float x) {
            this.x = x;
        }

        public void setY(float y) {
            this.y = y;
        }

        /**
         * Fixed by the subclass: MovePoint always answers MOVE_TO and LinePoint always answers
         * LINE_TO.
         */
        public abstract PointKind getType();
    }

    public static class MovePoint extends PathPoint {
        public MovePoint(float x, float y) {
            super(x, y);
        }

        @Override
        public PointKind getType() {
            return PointKind.MOVE_TO;
        }
    }

    public static class LinePoint extends PathPoint {
        public LinePoint(float x, float y) {
            super(x, y);
        }

        @Override
        public PointKind getType() {
            return PointKind.LINE_TO;
        }
    }
}
