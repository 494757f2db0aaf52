/*
 * Keeps an ordered list of warehouses from c_sklady, each with a visible flag, which callers can
 * reorder and hide; the layout is saved in TngParams under each warehouse code. loadFromParams
 * must run before the other instance methods, because items is null until then. loadVisibleValues
 * then reads stock for one product from skdisp for visible warehouses only. It returns fresh Item
 * copies, and a copy's value stays null where no row is found.
 */
package kasa;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import library.Filter;
import library.TngConnection;
import library.TngParams;
import library.TngUtilities;

public class ZasobyInfo
{
    /**
     * Enabled only when stavZasob is non-zero and kasaMode is not KASA_MODE_BEZ_CENTRALY.
     */
    public static boolean isEnabled()
    {
        return KasaShare.config.stavZasob != 0 && KasaShare.config.kasaMode != KasaConfig.KASA_MODE_BEZ_CENTRALY;
    }


    /**
     * Display order; null until loadFromParams runs.
     */
    private Item[] items;


    public int count()
    {
        return items.length;
    }


    public Item getItem(int index)
    {
        return items[index];
    }


    /**
     * Swaps the two entries instead of shifting the ones between: moving 0 to 3 in [A,B,C,D] gives
     * [D,B,C,A]. Out-of-range indexes change nothing and return false.
     */
    public boolean changePosition(int oldPosition, int newPosition)
    {
        if(oldPosition < 0 || oldPosition >= items.length) { return false; }
        if(newPosition < 0 || newPosition >= items.length) { return false; }

        if(oldPosition == newPosition) { return true; }

        Item c = items[newPosition];
        items[newPosition] = items[oldPosition];
        items[oldPosition] = c;
        return true;
    }


    public void setVisibleAll(boolean visible)
    {
        for(int i = 0; i < items.length; i++) { items[i].visible = visible; }
    }


    public boolean isAnyVisible()
    {
        for(int i = 0; i < items.length; i++) {
            if(items[i].visible) { return true; }
        }
        return false;
    }


    /**
     * Clears params first, so codes of warehouses no longer listed are dropped; positions are
     * saved 1-based.
     */
    public void saveToParams(TngParams params)
    {
        params.clear();
        for(int i = 0; i < items.length; i++) {
            saveItemToParams(params, items[i], i);
        }
    }


    private void saveItemToParams(TngParams params, Item item, int pozicia)
    {
        TngParams p = params.getSubParams(item.code);
        p.setBoolean("Zobrazit", item.visible);
        p.setInt("Pozicia", pozicia + 1);
    }


    /**
     * Places each warehouse from the database at its saved position. Entries with no position, an
     * out-of-range one, or one already taken are collected and fill the empty slots in database
     * order. If A and B both saved position 1, A takes slot 0 and B takes the first free slot.
     */
    public void loadFromParams(TngParams params) throws Exception
    {
        ArrayList<Item> all = loadSkladyAll();
        int count = all.size();

        Item[] newItems = new Item[count];
        Item[] badItems = new Item[count];
        int bads = 0;

        for(int i = 0; i < count; i++) {
            Item item = all.get(i);
            int position = loadItemFromParam(params, item) - 1; // Position starts at 1.
            if(position < 0 || position >= count || newItems[position] != null) { badItems[bads++] = item; } // Use original position if possible.
            else { newItems[position] = item; }
        }

        // Reused as a read index; free slots always equal collected entries in number, since each
        // item is either placed or collected, so it never overruns.
        bads = 0;
        for(int i = 0; i < count; i++) {
            if(newItems[i] == null) { newItems[i] = badItems[bads++]; }
        }

        items = newItems;
        // When every warehouse is hidden, all are shown so the list is never blank.
        if(!isAnyVisible()) { setVisibleAll(true); }
    }


    /**
     * Without a saved entry, visibility keeps the item's current flag (false for a new Item), and
     * position 0 sends the item to the collected ones.
     */
    private int loadItemFromParam(TngParams params, Item item)
    {
        TngParams p = params.getSubParams(item.code);
        item.visible = p.getBoolean("Zobrazit", item.visible);
        return p.getInt("Pozicia", 0);
    }


    /**
     * Rows with null xx are skipped; ordering by nazov then xx sets the fallback order used for
     * unplaced warehouses.
     */
    private ArrayList<Item> loadSkladyAll() throws Exception
    {
        ArrayList<Item> sklady = new ArrayList<>();
        TngConnection connection = KasaShare.connectionLocal;
        PreparedStatement st = null;

        try {
            st = connection.prepareStatement("SELECT xx,nazov FROM c_sklady WHERE xx IS NOT NULL ORDER BY nazov,xx");
            st.execute();
            ResultSet rs = st.getResultSet();
            while(rs.next()) {
                String sklad = rs.getString(1);
                String nazov = rs.getString(2);
                Item item = new Item(sklad, nazov);
                sklady.add(item);
            }
            return sklady;
        } finally { connection.close(st); }
    }


    public List<ZasobyInfo.Item> loadVisibleValues(String kodTovaru) throws Exception
    {
        ArrayList<Item> loaded = new ArrayList<>();
        ArrayList<String> sklady = new ArrayList<>();
        for(int i = 0; i < items.length; i++) {
            Item item = items[i];
            if(!item.visible) { continue; }
            // Copies keep one product's amounts off the shared items.
            loaded.add(item.duplicateWithUnknownValue());
            sklady.add(item.code);
        }
        // No query when no warehouse is visible.
        if(sklady.isEmpty()) { return loaded; }

        TngConnection connection = KasaShare.connectionLocal;
        PreparedStatement st = null;

        try {
            String filter = "kod=? AND " + Filter.in("sklad", sklady);
            String select = "SELECT sklad,disp FROM " + KasaShare.schemaTableWithDatabaseLink("skdisp") + " WHERE " + filter;
            st = connection.prepareStatement(select);
            st.setString(1, kodTovaru);
            st.execute();
            ResultSet rs = st.getResultSet();
            while(rs.next()) {
                String sklad = rs.getString(1);
                BigDecimal stav = rs.getBigDecimal(2);
                // Rows for codes not among the copies are ignored.
                Item item = findItemByCode(loaded, sklad);
                if(item != null) { item.value = stav; }
            }
            return loaded;
        } finally { connection.close(st); }
    }


    private Item findItemByCode(List<Item> items, String code)
    {
        for(int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            if(item.code.equals(code)) { return item; }
        }
        return null;
    }


    /**
     * Null values are skipped; true as soon as one value is not whole per isInteger.
     */
    public boolean hasAnyDecimals(List<Item> items)
    {
        for(int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            if(item.value != null && !TngUtilities.isInteger(item.value)) { return true; }
        }
        return false;
    }


    /**
     * Inner non-static class, so each instance belongs to an enclosing ZasobyInfo.
     */
    public class Item
    {
        private String code;
        private String descr;
        public String label;
        public boolean visible;
        public BigDecimal value;


        public Item(String code, String descr)
        {
            this.code = code;
            this.descr = descr;
            // The label is descr followed by the code in parentheses, or only the parenthesised
            // code when descr is empty; code 02 with descr X gives X (02).
            label = TngUtilities.isEmpty(descr) ? ('(' + code + ')') : (descr + " ("+code+")");
        }


        public Item(String code, String descr, String label, boolean visible)
        {
            this.code = code;
            this.descr = descr;
            this.label = label;
            this.visible = visible;
        }


        /**
         * Leaves value null, meaning an unknown amount until a query row sets it.
         */
        private Item duplicateWithUnknownValue()
        {
            return new Item(code, descr, label, visible);
        }
    }
}
