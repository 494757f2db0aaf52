package panels.tools;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.SwingUtilities;

import panels.buttons.ToolsButton3Lines;

/**
 * Grid of buttons for the arrangement of keys: the owner sets the buttons itself (getButton),
 * a click fires the ActionEvent of the button (its action command), dragging a button onto
 * another one calls swap(source, target).
 */
public class PanelToolsMatrixGridEdit extends PanelToolsMatrixGrid
{
  private ActionListener listener = null;
  private int dragIndex = -1;

  /**
   * @param columns columns of the grid
   * @param rows rows of the grid
   * @param hgap horizontal gap
   * @param vgap vertical gap
   * @param border empty border around the grid
   */
  public PanelToolsMatrixGridEdit(int columns, int rows, int hgap, int vgap, int border)
  {
    super(columns, rows, hgap, vgap);
    setBorder(BorderFactory.createEmptyBorder(border, border, border, border));
    for (int i = 0; i < buttons.length; i++)
    {
      final ToolsButton3Lines b = buttons[i];
      final int index = i;
      b.setEnabled(true);
      b.setVisible(true);
      b.addActionListener(e -> {
        if (listener != null)
          listener.actionPerformed(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getActionCommand()));
      });
      b.addMouseListener(new MouseAdapter()
      {
        public void mousePressed(MouseEvent e)
        {
          dragIndex = index;
        }

        public void mouseReleased(MouseEvent e)
        {
          int source = dragIndex;
          dragIndex = -1;
          Point p = SwingUtilities.convertPoint(b, e.getPoint(), PanelToolsMatrixGridEdit.this);
          Component c = getComponentAt(p);
          for (int target = 0; target < buttons.length; target++)
          {
            if (buttons[target] == c && target != source && source >= 0)
            {
              swap(source, target);
              return;
            }
          }
        }
      });
    }
  }

  @Override
  public void setActionListener(ActionListener listener)
  {
    this.listener = listener;
  }

  @Override
  protected void refreshButtons()
  {
    // the buttons are set by the owner
  }

  /** a button was dragged onto another one */
  protected void swap(int sourceIndex, int targetIndex)
  {
  }
}
