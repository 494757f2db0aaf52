/*
 * Scroll pane whose vertical bar moves 16 pixels per unit step; the second constructor also
 * installs the view.
 */
package swing.component;

import java.awt.Component;

import javax.swing.JScrollPane;

/**
 * A scroll pane.
 */
public class TngScrollPane extends JScrollPane
{
  public TngScrollPane()
  {
    super();
    getVerticalScrollBar().setUnitIncrement(16);
  }

  public TngScrollPane(Component view)
  {
    this();
    setViewportView(view);
  }
}
