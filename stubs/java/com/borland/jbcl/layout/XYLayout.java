// Stand-in for the absolute-placement layout of a UI library that no registry serves: each
// component stands at its XYConstraints; the preferred size is the width and height set here.
package com.borland.jbcl.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.HashMap;
import java.util.Map;

public class XYLayout implements LayoutManager2 {
  private int width = 0, height = 0;
  private final Map<Component, XYConstraints> places = new HashMap<>();

  public void setWidth(int w) { width = w; }
  public void setHeight(int h) { height = h; }

  public void addLayoutComponent(Component c, Object constraints) {
    if (constraints instanceof XYConstraints) places.put(c, (XYConstraints) constraints);
  }
  public void addLayoutComponent(String name, Component c) { }
  public void removeLayoutComponent(Component c) { places.remove(c); }

  public Dimension preferredLayoutSize(Container parent) {
    Insets in = parent.getInsets();
    return new Dimension(width + in.left + in.right, height + in.top + in.bottom);
  }
  public Dimension minimumLayoutSize(Container parent) { return preferredLayoutSize(parent); }
  public Dimension maximumLayoutSize(Container parent) { return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE); }
  public float getLayoutAlignmentX(Container parent) { return 0.5f; }
  public float getLayoutAlignmentY(Container parent) { return 0.5f; }
  public void invalidateLayout(Container parent) { }

  public void layoutContainer(Container parent) {
    Insets in = parent.getInsets();
    for (Component c : parent.getComponents()) {
      XYConstraints p = places.get(c);
      if (p == null) continue;
      Dimension pref = c.getPreferredSize();
      c.setBounds(in.left + p.x, in.top + p.y, p.width < 0 ? pref.width : p.width, p.height < 0 ? pref.height : p.height);
    }
  }
}
