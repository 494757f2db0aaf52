package swing.component;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import library.TngUtilities;

/**
 * A field for a date dd.MM.yyyy. The up/down arrows (and +/-) move the date by a day.
 * setSelectableOnly: the date cannot be typed, only moved.
 */
public class TngTextFieldDate extends TngTextField
{
  public TngTextFieldDate()
  {
    super(10);
    setColumns(8);
    setHorizontalAlignment(SwingConstants.CENTER);
    bindDay(KeyEvent.VK_UP, +1);
    bindDay(KeyEvent.VK_ADD, +1);
    bindDay(KeyEvent.VK_DOWN, -1);
    bindDay(KeyEvent.VK_SUBTRACT, -1);
  }

  private void bindDay(int key, final int days)
  {
    String name = "tngDay" + key;
    getInputMap().put(KeyStroke.getKeyStroke(key, 0), name);
    getActionMap().put(name, new AbstractAction()
    {
      public void actionPerformed(ActionEvent e) { if (isEnabled()) changeDay(days); }
    });
  }

  /** the field's date; null for an empty or wrong field */
  public Date getDate()
  {
    return TngUtilities.strToDate(getText().trim());
  }

  public void setDate(Date date)
  {
    setText(date == null ? "" : TngUtilities.dateToStr(date));
  }

  public void setSelectableOnly(boolean selectableOnly)
  {
    setEditable(!selectableOnly);
  }

  /** moves by days (an empty field from today) and fires the action */
  public void changeDay(int days)
  {
    Date d = getDate();
    if (d == null) d = TngUtilities.dateOnly(new Date());
    setDate(TngUtilities.dateAddDays(d, days));
    postActionEvent();
  }

  @Override
  protected boolean acceptText(String text)
  {
    return text.matches("[0-9.]*");
  }
}
