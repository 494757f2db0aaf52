package swing;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

/**
 * Zoznam chýb kontroly formulára; show() ich zobrazí a presunie focus na prvý chybný prvok.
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

  /** @return true, ak nie je žiadna chyba */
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
