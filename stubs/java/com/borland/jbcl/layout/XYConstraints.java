// Stand-in for the absolute-placement constraints of a UI library that no registry serves:
// a component's place (x, y) and size (width, height; -1 = the component's preferred size).
package com.borland.jbcl.layout;

public class XYConstraints {
  public int x, y, width, height;

  public XYConstraints(int x, int y, int width, int height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }
}
