package swing.component;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.JTextComponent;

/**
 * A choice list. An editable one (setEditable) gives the typed text from getText(),
 * else the text of the selected item. maxLen limits the length of the typed text.
 * Enter with the list closed moves the focus to the next component (as in a text field).
 */
public class TngComboBox<E> extends JComboBox<E>
{
  private final int maxLen;
  private int columns = 0;
  private boolean nullable = true;
  private final KeyAdapter enterListener = new KeyAdapter()
  {
    public void keyPressed(KeyEvent e)
    {
      if (e.getKeyCode() == KeyEvent.VK_ENTER && e.getModifiersEx() == 0 && !isPopupVisible())
        SwingUtilities.invokeLater(() -> transferFocus());
    }
  };

  public TngComboBox()
  {
    this(0);
  }

  public TngComboBox(int maxLen)
  {
    super();
    this.maxLen = maxLen;
    setMaximumRowCount(16);
    addKeyListener(enterListener);
  }

  @Override
  public void setEditable(boolean editable)
  {
    super.setEditable(editable);
    Component c = getEditor().getEditorComponent();
    c.removeKeyListener(enterListener);
    if (editable) c.addKeyListener(enterListener);
    if (editable && maxLen > 0 && c instanceof JTextComponent
        && ((JTextComponent)c).getDocument() instanceof AbstractDocument)
    {
      ((AbstractDocument)((JTextComponent)c).getDocument()).setDocumentFilter(new DocumentFilter()
      {
        @Override
        public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException
        {
          replace(fb, offset, 0, string, attr);
        }

        @Override
        public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException
        {
          int room = maxLen - (fb.getDocument().getLength() - length);
          if (text != null && text.length() > room) text = text.substring(0, Math.max(0, room));
          fb.replace(offset, length, text, attrs);
        }
      });
    }
  }

  /** false: the first item replaces an empty text of an editable list */
  public void setNullable(boolean nullable)
  {
    this.nullable = nullable;
  }

  public String getText()
  {
    if (isEditable())
    {
      Component c = getEditor().getEditorComponent();
      String h = c instanceof JTextComponent ? ((JTextComponent)c).getText() : null;
      if (h != null && (nullable || h.trim().length() > 0 || getItemCount() == 0)) return h;
      if (h != null) return String.valueOf(getItemAt(0));
    }
    Object o = getSelectedItem();
    return o == null ? "" : o.toString();
  }

  /** an editable one takes the text; else selects the item with this text */
  public void setText(String text)
  {
    if (isEditable())
    {
      getEditor().setItem(text);
      Component c = getEditor().getEditorComponent();
      if (c instanceof JTextComponent) ((JTextComponent)c).setText(text == null ? "" : text);
      return;
    }
    for (int i = 0; i < getItemCount(); i++)
    {
      Object o = getItemAt(i);
      if (o != null && o.toString().equals(text))
      {
        setSelectedIndex(i);
        return;
      }
    }
  }

  /** width in characters (0 = by the items) */
  public void setColumns(int columns)
  {
    this.columns = columns;
    revalidate();
  }

  @Override
  public Dimension getPreferredSize()
  {
    Dimension d = super.getPreferredSize();
    if (columns > 0)
    {
      Insets in = getInsets();
      d.width = columns * getFontMetrics(getFont()).charWidth('m') + in.left + in.right + d.height;
    }
    return d;
  }

  /**
   * Selects the item equal to item (or with the same text); if there is none, selects defIndex.
   * @return true if the item was found
   */
  public boolean setSelectedItem(Object item, int defIndex)
  {
    for (int i = 0; i < getItemCount(); i++)
    {
      Object o = getItemAt(i);
      if (o == null ? item == null : (o.equals(item) || (item != null && o.toString().equals(item.toString()))))
      {
        setSelectedIndex(i);
        return true;
      }
    }
    if (defIndex >= 0 && defIndex < getItemCount()) setSelectedIndex(defIndex);
    else setSelectedIndex(-1);
    return false;
  }
}
