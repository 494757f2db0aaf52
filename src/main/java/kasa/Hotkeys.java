/*
 * Loads the quick-key tree from pckasahot and answers key lookups on it. load turns each row that
 * has a key into a Hotkey, then links each one under the row whose xx equals its xh, so a child
 * may come before its parent in the query order. getHotkeyChild walks the top-level list or a
 * given parent's children. Both methods lock the same instance, so a lookup through getHotkeyChild
 * does not run while load rebuilds the list.
 */
package kasa;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import library.TngConnection;

/**
 * Tree of the hotkeys from the local table pckasahot (xx, xh = parent key, klavesa,
 * nazov, prikazy, vzorky = goods codes separated by ';', farba RGB).
 */
public class Hotkeys
{
  private final List<Hotkey> roots = new ArrayList<Hotkey>();

  public synchronized void load(TngConnection connection) throws Exception
  {
    List<Hotkey> list = new ArrayList<Hotkey>();
    Map<String, Hotkey> byXx = new HashMap<String, Hotkey>();
    Map<Hotkey, String> parents = new HashMap<Hotkey, String>();
    Statement st = null;
    try
    {
      st = connection.execStatement("SELECT xx,xh,klavesa,nazov,prikazy,vzorky,farba FROM pckasahot WHERE klavesa IS NOT NULL ORDER BY xn,klavesa");
      ResultSet rs = st.getResultSet();
      while (rs.next())
      {
        Hotkey h = new Hotkey(rs.getString(3).charAt(0), rs.getString(4));
        h.addPrikazy(rs.getString(5));
        String vzorky = rs.getString(6);
        if (vzorky != null)
          for (String v : vzorky.split("[;\r\n]+"))
            if (v.trim().length() != 0) h.vzorky.add(v.trim());
        h.color = rs.getInt(7);
        byXx.put(rs.getString(1), h);
        parents.put(h, rs.getString(2));
        list.add(h);
      }
    }
    finally
    {
      connection.close(st);
    }
    // The old top-level keys are dropped only after the query has finished, so a failing query
    // leaves the previous tree in place.
    roots.clear();
    for (Hotkey h : list)
    {
      // A null xh, or an xh that names no loaded row, makes the key a top-level one.
      Hotkey parent = parents.get(h) == null ? null : byXx.get(parents.get(h));
      if (parent == null) roots.add(h);
      else parent.children.add(h);
    }
  }

  /** Sub-key key of parent (parent null = top level), null when there is none. */
  public synchronized Hotkey getHotkeyChild(Hotkey parent, char key)
  {
    if (parent != null) return parent.getChild(key);
    key = Character.toUpperCase(key);
    for (Hotkey h : roots)
      if (h.key == key) return h;
    return null;
  }
}
