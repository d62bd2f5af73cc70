/*
 * Stand-in for the outside layout library's VerticalFlowLayout (not served): it stacks the
 * components top to bottom, one a row, by handing on to java.awt.GridLayout.
 */
package com.borland.jbcl.layout;

import java.awt.GridLayout;

public class VerticalFlowLayout extends GridLayout {

  public VerticalFlowLayout() {
    // GridLayout gives every row the same height, unlike VerticalFlowLayout, which keeps each
    // component's preferred height.
    super(0, 1);
  }
}
