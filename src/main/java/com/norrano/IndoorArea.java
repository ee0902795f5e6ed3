/*
 * Named polygon that tests by ray casting whether a point lies inside it.
 */
package com.norrano;

import java.util.List;

final class IndoorArea {
    final String name;
    final List<IndoorPoint> points;

    IndoorArea(String name, List<IndoorPoint> points) {
        this.name = name;
        this.points = points;
    }

    /**
     * Counts edge crossings of a ray to the right of the point, and an odd count means inside. j
     * trails i, which closes the polygon. Empty points give false.
     */
    boolean contains(double x, double y) {
        boolean inside = false;
        for (int i = 0, j = points.size() - 1; i < points.size(); j = i++) {
            IndoorPoint a = points.get(i);
            IndoorPoint b = points.get(j);
            boolean intersects = (a.y > y) != (b.y > y);
            if (intersects) {
                double xAtY = (b.x - a.x) * (y - a.y) / (b.y - a.y) + a.x;
                if (x < xAtY) {
                    inside = !inside;
                }
            }
        }
        return inside;
    }
}
