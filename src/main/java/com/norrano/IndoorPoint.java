/*
 * Immutable x, y pair used as one vertex of an area outline.
 */
package com.norrano;

final class IndoorPoint {
  final double x;
  final double y;

  IndoorPoint(double x, double y) {
    this.x = x;
    this.y = y;
  }
}
