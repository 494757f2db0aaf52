package swing.component;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Display of a list item (JLabel); subclasses adjust text and colour after calling super.
 */
public class TngListRendererCell extends DefaultListCellRenderer
{
  @Override
  public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
  {
    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
    return this;
  }
}
