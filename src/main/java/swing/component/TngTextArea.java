/*
 * Multi-line text area that, for a positive maxLen, filters its document so no insert or
 * replacement makes the text longer than maxLen characters; zero or less means no limit.
 */
package swing.component;

import javax.swing.JTextArea;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * A multi-line text field; maxLen limits the length of the text.
 */
public class TngTextArea extends JTextArea
{
  private final int maxLen;

  public TngTextArea()
  {
    this(0);
  }

  public TngTextArea(int maxLen)
  {
    super();
    this.maxLen = maxLen;
    if (maxLen > 0)
      ((AbstractDocument)getDocument()).setDocumentFilter(new DocumentFilter()
      {
        @Override
        public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException
        {
          // Inserts go through replace, so one length rule covers both.
          replace(fb, offset, 0, string, attr);
        }

        @Override
        public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException
        {
          // Example: maxLen 10, length 8, replacing 2 characters leaves room 4, so inserting
          // "abcdef" keeps "abcd".
          int room = TngTextArea.this.maxLen - (fb.getDocument().getLength() - length);
          if (text != null && text.length() > room) text = text.substring(0, Math.max(0, room));
          fb.replace(offset, length, text, attrs);
        }
      });
  }

  public void setReadOnly(boolean readOnly)
  {
    setEditable(!readOnly);
  }

  public boolean isEmpty()
  {
    // Text of only whitespace counts as empty.
    return getText().trim().length() == 0;
  }
}
