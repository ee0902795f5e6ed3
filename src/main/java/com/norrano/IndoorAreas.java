/*
 * Holds a fixed list of named indoor areas and finds which one contains a coordinate. Each area is
 * an outline of points that ends on its first point. find checks the areas in list order and
 * returns the first one whose contains check accepts the point, so where outlines overlap the
 * earlier area wins. The same list supplies names and seeds the rules database, which stores each
 * area's list position as its sort order.
 */
package com.norrano;

import java.util.Arrays;
import java.util.List;

final class IndoorAreas {

  /**
   * Each outline repeats its first point as its last: CORSI lists five points, and the fifth
   * equals the first. The order here becomes sort_order 0 to 6.
   */
  private static final List<IndoorArea> DEFAULT_AREAS = Arrays.asList(
    new IndoorArea(
      "CORSI",
      Arrays.asList(
        new IndoorPoint(-11.54D, 6.89D),
        new IndoorPoint(-6.87D, 6.89D),
        new IndoorPoint(-6.92D, -7.99D),
        new IndoorPoint(-11.42D, -7.87D),
        new IndoorPoint(-11.54D, 6.89D)
      )
    ),
    new IndoorArea(
      "RECEPTION",
      Arrays.asList(
        new IndoorPoint(-5.2D, 21.78D),
        new IndoorPoint(-5.03D, 18.48D),
        new IndoorPoint(-2.82D, 18.57D),
        new IndoorPoint(0.554D, 18.512D),
        new IndoorPoint(0.554D, 21.654D),
        new IndoorPoint(-2.56D, 21.65D),
        new IndoorPoint(-5.2D, 21.78D)
      )
    ),
    new IndoorArea(
      "Entrance",
      Arrays.asList(
        new IndoorPoint(-6.23D, 18.41D),
        new IndoorPoint(-2.76D, 18.38D),
        new IndoorPoint(1.203D, 18.338D),
        new IndoorPoint(1.152D, 10.787D),
        new IndoorPoint(-2.74D, 10.73D),
        new IndoorPoint(-3.13D, 10.78D),
        new IndoorPoint(-3.11D, 14.79D),
        new IndoorPoint(-6.46D, 14.83D),
        new IndoorPoint(-6.44D, 18.3D),
        new IndoorPoint(-6.23D, 18.41D)
      )
    ),
    new IndoorArea(
      "DEMO_Corridor",
      Arrays.asList(
        new IndoorPoint(-2.91D, 11.83D),
        new IndoorPoint(0.25D, 11.88D),
        new IndoorPoint(0.3D, -1.78D),
        new IndoorPoint(-1.16D, -1.58D),
        new IndoorPoint(-1.56D, 10.93D),
        new IndoorPoint(-2.94D, 10.93D),
        new IndoorPoint(-2.91D, 11.83D)
      )
    ),
    new IndoorArea(
      "stairs",
      Arrays.asList(
        new IndoorPoint(-2.54D, 13.56D),
        new IndoorPoint(-2.5D, 12.13D),
        new IndoorPoint(0.05D, 12.13D),
        new IndoorPoint(0.12D, 13.5D),
        new IndoorPoint(-1.94D, 13.79D),
        new IndoorPoint(-1.96D, 14.73D),
        new IndoorPoint(-2.61D, 14.58D),
        new IndoorPoint(-2.54D, 13.56D)
      )
    ),
    new IndoorArea(
      "RICERCA",
      Arrays.asList(
        new IndoorPoint(0.57D, 11.82D),
        new IndoorPoint(0.6D, 6.65D),
        new IndoorPoint(8.72D, 6.59D),
        new IndoorPoint(7.71D, 11.76D),
        new IndoorPoint(0.57D, 11.82D)
      )
    ),
    new IndoorArea(
      "Demo_Corrior2",
      Arrays.asList(
        new IndoorPoint(-1.4D, -0.65D),
        new IndoorPoint(-1.29D, -8.85D),
        new IndoorPoint(0.47D, -8.91D),
        new IndoorPoint(0.47D, -0.47D),
        new IndoorPoint(-1.4D, -0.65D)
      )
    )
  );

  private IndoorAreas() {}

  /**
   * Searches only the built-in outlines, and returns null if no area contains the point.
   */
  static IndoorArea find(double x, double y) {
    return find(DEFAULT_AREAS, x, y);
  }

  /**
   * The first match wins, so a point inside two outlines gets whichever area comes earlier in
   * areas. An empty list, or a point that no area contains, yields null.
   */
  static IndoorArea find(List<IndoorArea> areas, double x, double y) {
    for (IndoorArea area : areas) {
      if (area.contains(x, y)) {
        return area;
      }
    }
    return null;
  }

  static String[] names() {
    // The array keeps list order, so names()[i] matches the sort_order the seed writes for area i.
    String[] names = new String[DEFAULT_AREAS.size()];
    for (int i = 0; i < DEFAULT_AREAS.size(); i++) {
      names[i] = DEFAULT_AREAS.get(i).name;
    }
    return names;
  }

  /**
   * Returns the shared list itself rather than a copy. Arrays.asList makes it fixed-size, so add
   * and remove throw.
   */
  static List<IndoorArea> defaultAreas() {
    return DEFAULT_AREAS;
  }
}
