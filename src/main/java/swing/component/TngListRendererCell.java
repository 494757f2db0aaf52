package swing.component;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Zobrazenie položky zoznamu (JLabel); potomkovia upravia text a farbu po volaní super.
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
