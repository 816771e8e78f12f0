/*
 * Keeps a drawing as two parallel lists, segments and strokes, which must stay the same length,
 * and converts it to and from a line-based text form. serialize and setData are inverses: setData
 * clears both lists and rebuilds them from text made by serialize. scaled returns a resized copy
 * and leaves this document untouched.
 */
package com.garbevan.artduel;

import java.util.ArrayList;
import java.util.List;

/**
 * A drawing: its segments and, index for index, how each is painted.
 * Segment 0 is the blank sheet, so an untouched drawing has one segment.
 * Text form, one line per segment: MODE;colour;width;points, the points "Mx,y" / "Lx,y" separated by spaces.
 */
public class DrawingDocument {
    public List<PathSegments> segments = new ArrayList<>();
    public List<PathStroke> strokes = new ArrayList<>();

    public String serialize() {
        StringBuilder sb = new StringBuilder();
        // Reads strokes.get(i) for every segment, so strokes needs at least as many entries as
        // segments.
        for (int i = 0; i < segments.size(); i++) {
            PathStroke stroke = strokes.get(i);
            sb.append(stroke.getMode().name()).append(';').append(stroke.getColor()).append(';')
                    .append(num(stroke.getSize())).append(';');
            for (PathSegments.PathPoint p : segments.get(i).points) {
                sb.append(p.getType() == PathSegments.PathPoint.PointKind.MOVE_TO ? 'M' : 'L')
                        .append(num(p.getX())).append(',').append(num(p.getY())).append(' ');
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    public void setData(String data) {
        segments.clear();
        strokes.clear();
        for (String line : data.split("\n")) {
            if (line.isEmpty())
                continue;
            // Limit -1 keeps a trailing empty field, so a segment with no points still has
            // fields[3] and does not throw.
            String[] fields = line.split(";", -1);
            // The colour is stored as the signed int, so black goes out and comes back as a
            // negative number.
            strokes.add(new PathStroke(CanvasView.CanvasMode.valueOf(fields[0]), Integer.parseInt(fields[1]), Float.parseFloat(fields[2])));
            PathSegments segment = new PathSegments();
            for (String token : fields[3].split(" ")) {
                if (token.isEmpty())
                    continue;
                int comma = token.indexOf(',');
                // For token M12.5,30 the comma is at 5, giving x 12.5 and y 30. Any first letter
                // other than M makes a line point.
                float x = Float.parseFloat(token.substring(1, comma));
                float y = Float.parseFloat(token.substring(comma + 1));
                segment.points.add(token.charAt(0) == 'M' ? new PathSegments.MovePoint(x, y) : new PathSegments.LinePoint(x, y));
            }
            segments.add(segment);
        }
    }

    // A copy with the x of every point times sx, the y and the widths times sy
    DrawingDocument scaled(float sx, float sy) {
        DrawingDocument doc = new DrawingDocument();
        for (int i = 0; i < segments.size(); i++) {
            PathSegments segment = new PathSegments();
            for (PathSegments.PathPoint p : segments.get(i).points) {
                segment.points.add(p.getType() == PathSegments.PathPoint.PointKind.MOVE_TO
                        ? new PathSegments.MovePoint(p.getX() * sx, p.getY() * sy)
                        : new PathSegments.LinePoint(p.getX() * sx, p.getY() * sy));
            }
            doc.segments.add(segment);
            PathStroke stroke = strokes.get(i);
            doc.strokes.add(new PathStroke(stroke.getMode(), stroke.getColor(), stroke.getSize() * sy));
        }
        return doc;
    }

    // Two decimals at most, no ".0"
    private static String num(float v) {
        // Rounds to hundredths: 2.5 becomes 250 and prints 2.5, 3.0 becomes 300 and prints 3, and
        // 1.234 becomes 123 and prints 1.23.
        int i = Math.round(v * 100);
        return i % 100 == 0 ? String.valueOf(i / 100) : String.valueOf(i / 100f);
    }
}
