package swing;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

/**
 * List of a form's check errors; show() shows them and moves the focus to the first wrong component.
 */
public class TngValidationError
{
  private final List<Component> components=new ArrayList<Component>();
  private final List<String> messages=new ArrayList<String>();

  public void addError(Component component,String message)
  {
    components.add(component);
    messages.add(message);
  }

  public boolean isEmpty()
  {
    return messages.isEmpty();
  }

  /** @return true if there is no error */
  public boolean show()
  {
    if (isEmpty()) return true;
    StringBuilder h=new StringBuilder();
    for (String m : messages)
    {
      if (h.length()>0) h.append('\n');
      h.append(m);
    }
    Component focus=null;
    for (Component c : components)
      if (c!=null) { focus=c; break; }
    return TngSwing.msgNovalid(h.toString(),focus);
  }
}
