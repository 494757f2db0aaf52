package swing.component;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * A text field. Enter fires the action and moves the focus to the next component
 * (enterNotTransferFocus turns it off); a changed text fires the action also on focus
 * loss (actionNotLostFocus turns it off). maxLen limits the length of the text.
 * Alt+down arrow runs wizard() (choice of a value from a list), if the subclass has one.
 */
public class TngTextField extends JTextField
{
  private int maxLen = 0;
  private boolean transferFocusOnEnter = true;
  private boolean actionOnFocusLost = true;
  /** the text changed since the last action */
  private boolean changed = false;
  /** a text set by setTextUnchecked skips acceptText */
  private boolean unchecked = false;

  public TngTextField()
  {
    this(0);
  }

  public TngTextField(int maxLen)
  {
    super();
    this.maxLen = maxLen;
    ((AbstractDocument)getDocument()).setDocumentFilter(new Filter());
    getDocument().addDocumentListener(new DocumentListener()
    {
      public void insertUpdate(DocumentEvent e) { changed = true; }
      public void removeUpdate(DocumentEvent e) { changed = true; }
      public void changedUpdate(DocumentEvent e) { }
    });
    getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "tngEnter");
    getActionMap().put("tngEnter", new AbstractAction()
    {
      public void actionPerformed(ActionEvent e) { enterPressed(); }
    });
    getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.ALT_DOWN_MASK), "tngWizard");
    getActionMap().put("tngWizard", new AbstractAction()
    {
      public void actionPerformed(ActionEvent e) { if (isEditable() && isEnabled()) wizard(); }
    });
    addFocusListener(new FocusAdapter()
    {
      public void focusLost(FocusEvent e) { focusLostAction(e); }
    });
  }

  /** choice of a value (e.g. from a list); true = a value was chosen */
  protected boolean wizard()
  {
    return false;
  }

  /** the largest text length, 0 = unlimited */
  public int getMaxLength()
  {
    return maxLen;
  }

  public void enterNotTransferFocus()
  {
    transferFocusOnEnter = false;
  }

  public void actionNotLostFocus()
  {
    actionOnFocusLost = false;
  }

  public void setReadOnly(boolean readOnly)
  {
    setEditable(!readOnly);
  }

  public boolean isEmpty()
  {
    return getText().trim().length() == 0;
  }

  public void empty()
  {
    setText("");
  }

  @Override
  public void setText(String t)
  {
    super.setText(t);
    changed = false;
  }

  /** a value set by code is shown even where acceptText refuses it as typed input */
  protected void setTextUnchecked(String t)
  {
    unchecked = true;
    try
    {
      setText(t);
    }
    finally
    {
      unchecked = false;
    }
  }

  public void changeFontRelative(int style, float factor)
  {
    Font f = getFont();
    setFont(f.deriveFont(style, f.getSize2D() * factor));
  }

  public void changeFontAbsolute(int style, int size)
  {
    setFont(getFont().deriveFont(style, (float)size));
  }

  private void enterPressed()
  {
    changed = false;
    postActionEvent();
    if (transferFocusOnEnter) transferFocus();
  }

  protected void focusLostAction(FocusEvent e)
  {
    if (e.isTemporary() || !changed) return;
    changed = false;
    if (actionOnFocusLost && isEditable()) postActionEvent();
  }

  /*--------------------------------------------------------------------------------------------*/
  /** change of the inserted text (e.g. upper case); null = refuse the insert */
  protected String convertInput(String text)
  {
    return text;
  }

  /** the whole text after the change; false = refuse the change */
  protected boolean acceptText(String text)
  {
    return true;
  }

  private class Filter extends DocumentFilter
  {
    @Override
    public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException
    {
      replace(fb, offset, 0, string, attr);
    }

    @Override
    public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException
    {
      if (text != null && text.length() > 0)
      {
        text = convertInput(text);
        if (text == null) return;
      }
      String old = fb.getDocument().getText(0, fb.getDocument().getLength());
      String h = old.substring(0, offset) + (text == null ? "" : text) + old.substring(offset + length);
      if (maxLen > 0 && h.length() > maxLen)
      {
        // only what fits is inserted
        int room = maxLen - (old.length() - length);
        if (room <= 0 || text == null) return;
        text = text.substring(0, Math.min(room, text.length()));
        h = old.substring(0, offset) + text + old.substring(offset + length);
      }
      if (!unchecked && !acceptText(h)) return;
      fb.replace(offset, length, text, attrs);
    }

    @Override
    public void remove(FilterBypass fb, int offset, int length) throws BadLocationException
    {
      String old = fb.getDocument().getText(0, fb.getDocument().getLength());
      if (!acceptText(old.substring(0, offset) + old.substring(offset + length))) return;
      fb.remove(offset, length);
    }
  }
}
