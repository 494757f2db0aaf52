package library;

import java.awt.Color;

import swing.table.TngVisualizer;

/**
 * Stĺpec tabuľky (TngTableModel): titulok, vizualizér a vykreslenie hodnoty.
 * Tabuľka nastaví renderValue, zavolá prepareRender() a vykreslí renderString farbou
 * foregroundColor (null = farba riadku). Potomok môže prepareRender() prekryť.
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

  /** Text renderValue podľa vizualizéra; foregroundColor nemení. */
  public void prepareRender() {
    renderString = visualizer.format(renderValue);
  }

  /** Stĺpec sa nezobrazí, ale jeho hodnota sa načíta a dá sa čítať. */
  public TngColumn setHiddenSys() {
    hidden = true;
    return this;
  }

  public boolean isHidden() {
    return hidden;
  }
}
