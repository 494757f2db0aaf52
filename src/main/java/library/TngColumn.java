package library;

import java.awt.Color;

import swing.table.TngVisualizer;

/**
 * A table column (TngTableModel): title, visualizer and the drawing of a value.
 * The table sets renderValue, calls prepareRender() and draws renderString in the colour
 * foregroundColor (null = the row's colour). A subclass may override prepareRender().
 */
public class TngColumn {

  private final String title;
  private final TngVisualizer visualizer;
  private boolean hidden = false;

  public Color foregroundColor = null;
  public Object renderValue;
  public String renderString;

  public TngColumn(String title) {
    this(title, null);
  }

  public TngColumn(String title, TngVisualizer visualizer) {
    this.title = title;
    this.visualizer = visualizer == null ? new TngVisualizer() : visualizer;
  }

  public String getTitle() {
    return title;
  }

  public TngVisualizer getVisualizer() {
    return visualizer;
  }

  /** The text of renderValue by the visualizer; foregroundColor stays. */
  public void prepareRender() {
    renderString = visualizer.format(renderValue);
  }

  /** The column is not shown, but its value is loaded and can be read. */
  public TngColumn setHiddenSys() {
    hidden = true;
    return this;
  }

  public boolean isHidden() {
    return hidden;
  }
}
