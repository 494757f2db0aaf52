/*
 * Builds a one-day cash report and shows it as fixed-width receipt text in a read-only monospaced
 * area; doSave sends that text to the fiscal printer. The user picks a date, a cashier (or the
 * all-cashiers item) and a report type. doBeforeShow sets today's date and calls changedDatum,
 * which refills the cashier combo and then calls refresh. The cashier and report combos call
 * refresh directly. refresh builds one SQL filter on the header table alias H, skips work when
 * nothing changed, and hands one open statement to fakturacia or rekapitulacia and their helpers.
 */
package panels;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;

import kasa.DokladBuilder;
import kasa.FiskalUtilities;
import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.PlatbaDruh;
import kasa.Voucher;
import kasa.VoucherExtraZlava;

import library.Nat;
import library.TngConnection;
import library.TngUtilities;

import swing.Icons;
import swing.TngSwing;
import swing.TngWaitCursor;
import swing.component.TngButton;
import swing.component.TngComboBox;
import swing.component.TngLabel;
import swing.component.TngScrollPane;
import swing.component.TngTextArea;
import swing.component.TngTextField;
import swing.component.TngTextFieldDate;

public class PanelStav extends TngPanel
{
    private GridBagLayout gridBagLayout1 = new GridBagLayout();
    private GridBagLayout gridBagLayout2 = new GridBagLayout();
    private GridBagLayout gridBagLayout3 = new GridBagLayout();
    private JPanel jPanelPrm = new JPanel();
    private JPanel jPanelDatum = new JPanel();
    private TngScrollPane jScrollPane1 = new TngScrollPane();
    private TngButton btnDatumDec = new TngButton();
    private TngButton btnDatumInc = new TngButton();
    private TngLabel jLabel1 = new TngLabel();
    private TngLabel jLabel2 = new TngLabel();
    private TngLabel jLabel3 = new TngLabel();
    private TngTextFieldDate jDatum = new TngTextFieldDate();
    private TngComboBox jPokladnik = new TngComboBox();
    private TngComboBox jVykaz = new TngComboBox();
    private TngTextArea jDoklad = new TngTextArea();
    /**
     * Disabled field whose column count comes from the fiscal printer's text width; it is laid out
     * when setOptimalSize runs and hidden right after.
     */
    private TngTextField jPrintWidth = new TngTextField();

    /**
     * Exceptions from jbInit are only shown, not rethrown, so the panel is still constructed if
     * initialisation stops partway.
     */
    public PanelStav()
    {
        try
        {
            jbInit();
        }
        catch (Exception e)
        {
            TngSwing.exceptionShow(e);
        }
    }

    private void jbInit() throws Exception
    {
        this.setLayout(gridBagLayout1);
        this.setTitle(Nat.x("Stav pokladnice"));
        jPanelPrm.setLayout(gridBagLayout2);
        jPanelPrm.setOpaque(false);
        jPanelDatum.setLayout(gridBagLayout3);
        jPanelDatum.setOpaque(false);
        jLabel1.setText(Nat.x("Dátum"));
        jLabel2.setText(Nat.x("Pokladník"));
        jLabel3.setText(Nat.x("Zostava"));
        jDatum.setSelectableOnly(true);
        jDatum.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e) { changedDatum(); }
        });
        jPokladnik.setMaximumRowCount(16);
        jPokladnik.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e) { jPokladnik_actionPerformed(); }
        });
        jVykaz.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e) { jVykaz_actionPerformed(); }
        });
        // A monospaced font keeps the receipt columns built by DokladBuilder aligned on screen;
        // style 0 is Font.PLAIN.
        jDoklad.setFont(new java.awt.Font("Monospaced", 0, jDoklad.getFont().getSize()));
        jDoklad.setEditable(false);
        jPanelDatum.add(btnDatumDec, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            , GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
        jPanelDatum.add(jDatum, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 6), 0, 0));
        jPanelDatum.add(btnDatumInc, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
        jPanelPrm.add(jLabel1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 3, 10), 0, 0));
        jPanelPrm.add(jLabel2, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 3, 10), 0, 0));
        jPanelPrm.add(jLabel3, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
        jPanelPrm.add(jPanelDatum, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 0));
        jPanelPrm.add(jPokladnik, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 0));
        jPanelPrm.add(jVykaz, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        jScrollPane1.getViewport().add(jDoklad, null);
        jScrollPane1.setMinimumSize(new Dimension(300, 100));
        this.add(jPanelPrm, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 10, 0), 0, 0));
        this.add(jScrollPane1, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        this.add(jPrintWidth, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        btnDatumDec.setIcon(Icons.getIcon("shift_begin.png"));
        btnDatumDec.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e) { jDatum.changeDay(-1); }
        });
        btnDatumInc.setIcon(Icons.getIcon("shift_end.png"));
        btnDatumInc.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e) { jDatum.changeDay(+1); }
        });
        // The item order matters: refresh treats index 1 as invoice payments and any other index
        // as drawer state.
        jVykaz.setModel(new DefaultComboBoxModel<String>(new String[] { STAV_ZASUVKY, UHRADA_FAKTUR }));
        jPrintWidth.setEnabled(false);
        jPrintWidth.setFont(jDoklad.getFont());
        int width = KasaShare.fiskal.getTextWidth();
        // Adds three columns up to a cap of 100: a text width of 40 gives 43 columns, and 150
        // gives 100.
        jPrintWidth.setColumns(width > 100 ? 100 : width + 3);
        setOptimalSize();
        jPrintWidth.setVisible(false);
    }

    private static final String STAV_ZASUVKY = Nat.x("Stav zásuvky");
    private static final String UHRADA_FAKTUR = Nat.x("Úhrady faktúr");
    /**
     * Marker item that means no cashier restriction; refresh, rekapitulacia and addHead compare
     * the selected text to it with equals.
     */
    private static final String VSETCI_POKLADNICI = "* " + Nat.x("všetci pokladníci") + " *";

    private String getPokladnik() { return jPokladnik.getText(); }
    /**
     * Every query in this class aliases the header table as H, so this one fragment (selected
     * date, headers not deleted) fits all of them.
     */
    private String getFilterRange()
    {
        java.util.Date datum = jDatum.getDate();
        return "H.datum='" + TngUtilities.dateToStr(datum) + "' and H.zmazany IS NULL";
    }

    /**
     * Filter used for the last successful fill of the cashier combo; it is reset to null before
     * querying so a failed fill is retried.
     */
    private String lastFilterPokladnici;
    /**
     * Refills the combo with the marker item first, then the distinct non-null cashier values for
     * the date in sorted order. The previous selection is kept if it is still in the list,
     * otherwise the marker is selected.
     */
    private void fillPokladnici()
    {
        String filter = getFilterRange();
        if (filter.equals(lastFilterPokladnici))
            return;
        lastFilterPokladnici = null;
        TngConnection connection = KasaShare.connectionLocal;
        Statement st = null;        
        try
        {
            String old = getPokladnik();
            java.util.Vector<String> items = new java.util.Vector<String>();
            items.add(VSETCI_POKLADNICI);
            st = connection.execStatement(st,
                "SELECT H.xio FROM pckasadokh H WHERE " + filter + " GROUP BY H.xio ORDER BY H.xio");
            java.sql.ResultSet rs = st.getResultSet();
            while(rs.next())
            {
                String h = rs.getString(1);
                if (h != null)
                    items.add(h);
            }
            javax.swing.DefaultComboBoxModel dm = new javax.swing.DefaultComboBoxModel<String>(items);
            if (items.indexOf(old) < 0)
                old = VSETCI_POKLADNICI;
            dm.setSelectedItem(old);
            jPokladnik.setModel(dm);
            lastFilterPokladnici = filter;
        }
        catch (Throwable e)
        {
            TngSwing.exceptionShow(e);
        }
        finally
        {
            connection.close(st);
        }
    }

    private void changedDatum()
    {
        // The forward button stays enabled only while the selected date compares earlier than now,
        // so the button cannot step past today.
        btnDatumInc.setEnabled(TngUtilities.dateCompare(jDatum.getDate(), new java.util.Date()) < 0);
        // The cashier list is refreshed first so that refresh reads a selection that is valid for
        // the new date.
        fillPokladnici();
        refresh();
    }

    private int lastVykaz;
    private String lastFilter;
    /**
     * Rebuilds the report for the current date, cashier and report type.
     */
    private void refresh()
    {
        String filter = getFilterRange();
        String pokladnik = getPokladnik();
        if (!pokladnik.equals(VSETCI_POKLADNICI))
            filter += " and H.xio='" + pokladnik.replace("'", "''") + "'";
        int vykaz = jVykaz.getSelectedIndex();
        // The cache is cleared before querying, so a failed query is run again on the next call
        // instead of being skipped as unchanged. On success both values are set back.
        // lastVykaz starts at 0 and lastFilter at null, so the first call always runs because the
        // filter is never null.
        if ((vykaz == lastVykaz) && filter.equals(lastFilter))
            return;
        lastVykaz = -1;
        lastFilter = null;
        // The old report is cleared before querying, so after a failure the area shows the error
        // text from the catch block instead of stale data.
        jDoklad.setText(null);
        TngConnection connection = KasaShare.connectionLocal;
        Statement st = null;
        TngWaitCursor.setOn();
        try
        {
            // One statement is opened here and passed down; each report method passes it back to
            // execStatement with its own SQL.
            st = connection.execStatement(null);
            String doklad = null;
            if (vykaz == 1)
                doklad = fakturacia(connection, st, filter, pokladnik);
            else
                doklad = rekapitulacia(connection, st, filter, pokladnik);
            lastVykaz = vykaz;
            lastFilter = filter;
            jDoklad.setText(doklad);
        }
        catch (Throwable e)
        {
            TngSwing.exceptionShow(e);
            jDoklad.setText(Nat.x("Pri výpočte stavu došlo k chybe"));
        }
        connection.close(st);
        TngWaitCursor.setOff();
    }

    /**
     * Upper limit on invoice lines printed one by one; the remaining rows are folded into one
     * line.
     */
    private static final int FAKTURY_MAX_COUNT = 500;

    /*
     * Zostavim fakturaciu
     */
    private String fakturacia(TngConnection connection, Statement st, String filter, String pokladnik) throws Exception
    {
        DokladBuilder doklad = new DokladBuilder();
        doklad.initializeWidthByFiskal();
        addHead(doklad, UHRADA_FAKTUR.toUpperCase(), pokladnik);
        doklad.addSeparator();
        doklad.addDuo(Nat.x("Faktúry"), Nat.x("Suma"));
        doklad.addSeparator();
        st = connection.execStatement(st, "SELECT H.faktura,H.suma FROM pckasadokh H WHERE H.typdokladu='F' and " + filter + " ORDER BY H.faktura");
        java.sql.ResultSet rs = st.getResultSet();
        BigDecimal total = BigDecimal.ZERO;
        BigDecimal overflow = BigDecimal.ZERO;
        int count = 0;
        while(rs.next())
        {
            ++count;
            String faktura = TngUtilities.nullToEmpty(rs.getString(1));
            BigDecimal suma = KasaUtilities.nullToZero(rs.getBigDecimal(2));
            if (count <= FAKTURY_MAX_COUNT)
                doklad.addDuo(faktura, suma);
            else
                overflow = overflow.add(suma);
            total = total.add(suma);
        }
        if (count > FAKTURY_MAX_COUNT)
            doklad.addDuo(Nat.x("Ďalšie faktúry: %1", Integer.toString(count - FAKTURY_MAX_COUNT)), overflow);
        // With no rows the total line follows the header directly, showing count 0 and sum zero.
        if (count > 0)
            doklad.addSeparator();
        doklad.addDuo(Nat.x("Spolu: %1", Integer.toString(count)), total);
        return doklad.toString();
    }

    /*
     * Zostavim rekapitulaciu
     */
    private String rekapitulacia(TngConnection connection, Statement st, String filter, String pokladnik) throws Exception
    {
        // zostavim rekapitulaciu
        DokladBuilder doklad = new DokladBuilder();
        doklad.initializeWidthByFiskal();
        addHead(doklad, STAV_ZASUVKY.toUpperCase(), pokladnik);
        doklad.addSeparator();
        String zisteneTypyDokladov = "";
        ArrayList<String> zistenePlatby = new ArrayList<String>();
        HashMap<String, stavItem> stavy = new HashMap<String, stavItem>();

        // Header rows enter the union with a null payment kind and only header amounts, and
        // payment rows enter with only the platba amount. After grouping, each type has one row
        // with a null kind holding the header totals, plus one row per payment kind. NULLS FIRST
        // places the header row first.
        String s = "SELECT typdokladu,druhplatby,count(suma),sum(suma),count(zaokr),sum(zaokr),count(hotovost),sum(hotovost),count(kartasuma),sum(kartasuma),count(platba),sum(platba) FROM\n";
        s += "(SELECT H.typdokladu typdokladu,null druhplatby,H.suma suma,H.zaokr zaokr,H.hotovost hotovost,H.kartasuma,null platba FROM pckasadokh H WHERE " + filter + "\n";
        s += "UNION ALL\n";
        s += "SELECT H.typdokladu,P.druh,null,null,null,null,P.suma FROM pckasadokh H, pckasadokp P WHERE H.xx=P.xh and " + filter + "\n";
        s += ")GROUP BY typdokladu,druhplatby ORDER BY typdokladu,druhplatby NULLS FIRST";
        st = connection.execStatement(st, s);
        java.sql.ResultSet rs = st.getResultSet();
        while(rs.next())
        {
            // A null or empty document type is recorded as '?'.
            char typdokladu = TngUtilities.strFirstChar(rs.getString(1), '?');
            String druhplatby = rs.getString(2);
            // Collects each document type once, in query order, so the printed blocks follow the
            // sorted types.
            if (zisteneTypyDokladov.indexOf(typdokladu) < 0)
                zisteneTypyDokladov += typdokladu;
            if ((druhplatby != null) && !zistenePlatby.contains(druhplatby))
                zistenePlatby.add(druhplatby);
            // Columns summed only over null values arrive as null sums and accuStav skips them, so
            // header rows fill the doklad, zaokr, hotovost and food keys, and payment rows fill
            // only the key named by the payment kind.
            accuStav(typdokladu, "doklad", rs.getBigDecimal(3), rs.getBigDecimal(4), stavy);
            accuStav(typdokladu, "zaokr", rs.getBigDecimal(5), rs.getBigDecimal(6), stavy);
            accuStav(typdokladu, "hotovost", rs.getBigDecimal(7), rs.getBigDecimal(8), stavy);
            accuStav(typdokladu, "food", rs.getBigDecimal(9), rs.getBigDecimal(10), stavy);
            accuStav(typdokladu, druhplatby, rs.getBigDecimal(11), rs.getBigDecimal(12), stavy);
        }
        // Without any documents the report is just the header and this line; discount and VAT
        // sections are not produced.
        if (zisteneTypyDokladov.length() == 0)
        {
            doklad.addLeft(Nat.x("Žiadne doklady"));
            return doklad.toString();
        }
        doklad.addTrio(Nat.x("Doklady"), Nat.x("Počet"), Nat.x("Suma"));
        for (int i = 0; i < zisteneTypyDokladov.length(); i++)
        {
            char typdokladu = zisteneTypyDokladov.charAt(i);
            String typName = Voucher.getDokladTypeName(typdokladu).toUpperCase();
            addStav(doklad, Character.toString(typdokladu) + ".", typName, zistenePlatby, stavy, true);
        }
        // The all-types block passes false, so rounding is folded into its single title line.
        addStav(doklad, "all.", Nat.x("SPOLU"), zistenePlatby, stavy, false);
        // Zlavy a talos kredit
        DokladBuilder dokladZlavy = new DokladBuilder();
        dokladZlavy.initializeWidthByFiskal();
        addZlava(dokladZlavy, connection, st, filter);
        addTalosKredit(dokladZlavy, connection, st, filter);

        if (!dokladZlavy.isEmpty())
        {
            doklad.addSeparator();
            doklad.addEmptyLine();
            doklad.addSeparator();
            doklad.addUnlimit(dokladZlavy.toString());
        }

        // rozpis podla sadzieb dph len pre vsetkych pokladnikov
        if (pokladnik.equals(VSETCI_POKLADNICI))
        {
            addRekapDph(doklad, connection, st, filter);
        }
        return doklad.toString();
    }

    /**
     * Running count and sum for one key of the form type-char dot item, or "all." plus item.
     */
    private class stavItem
    {
        public BigDecimal pocet;
        public BigDecimal suma;
    }

    /**
     * Adds one result row to both its type key and the matching "all." key. Type 'P' with 3
     * documents summing 10.00 and type 'V' with 2 summing 5.00 give P.doklad 3/10.00 and
     * all.doklad 5/15.00.
     */
    private void accuStav(char typdokladu, String itemName, BigDecimal pocet, BigDecimal suma, HashMap<String,stavItem> stavy)
    {
        if (suma == null)
            return;
        accuStav(Character.toString(typdokladu) + "." + itemName, pocet, suma, stavy);
        accuStav("all." + itemName, pocet, suma, stavy);
    }

    /**
     * The first value for a key is stored as is; later values are added, which is safe because
     * BigDecimal is immutable.
     */
    private void accuStav(String key, BigDecimal pocet, BigDecimal suma, HashMap<String,stavItem> stavy)
    {
        stavItem s = stavy.get(key);
        if (s == null)
        {
            s = this.new stavItem();
            s.pocet = pocet;
            s.suma = suma;
            stavy.put(key, s);
        }
        else
        {
            s.pocet = s.pocet.add(pocet);
            s.suma = s.suma.add(suma);
        }
    }

    /**
     * Prints one block. With 4 documents summing 20.00 and 2 rounding rows summing -0.02 and
     * zaokrSeparate true, three lines print: title 4/20.00, rounding 2/-0.02, total 6/19.98.
     * Without rounding rows, or with zaokrSeparate false, only the combined title line prints.
     */
    private void addStav(DokladBuilder doklad, String keyPrefix, String title, ArrayList<String> zistenePlatby, HashMap<String,stavItem> stavy, boolean zaokrSeparate)
    {
        stavItem s = stavy.get(keyPrefix + "doklad");
        BigDecimal pocetDoklad = (s == null) ? BigDecimal.ZERO : s.pocet;
        BigDecimal sumaDoklad = (s == null) ? BigDecimal.ZERO : s.suma;
        s = stavy.get(keyPrefix + "zaokr");
        BigDecimal pocetZaokr = (s == null) ? BigDecimal.ZERO : s.pocet;
        BigDecimal sumaZaokr = (s == null) ? BigDecimal.ZERO : s.suma;
        // ak nie je zaokrúhlenie, nemá sa zobraziť samostatne
        BigDecimal countDokladAndZaokr = pocetDoklad;
        BigDecimal sumaDokladAndZaokr = sumaDoklad;
        if (pocetZaokr.signum() != 0)
        {
            countDokladAndZaokr = pocetDoklad.add(pocetZaokr);
            sumaDokladAndZaokr = sumaDoklad.add(sumaZaokr);
        }
        doklad.addSeparator();
        if (zaokrSeparate && (pocetZaokr.signum() != 0))
        {
            addTrio(doklad, title, pocetDoklad, sumaDoklad);
            // zaokrúhlenie
            addTrio(doklad, Nat.x("ZAOKRÚHLENIE"), pocetZaokr, sumaZaokr);
            // sum
            addTrio(doklad, Nat.x("SPOLU"),countDokladAndZaokr, sumaDokladAndZaokr);
        }
        else
        {
            addTrio(doklad, title, countDokladAndZaokr, sumaDokladAndZaokr);
        }
        // Payment kinds print in first-seen order across the whole result; kinds with no entry
        // under this prefix are skipped.
        for (int i = 0; i < zistenePlatby.size(); i++)
        {
            String kodPlatby = zistenePlatby.get(i);
            s = stavy.get(keyPrefix + kodPlatby);
            if (s != null)
                addTrio(doklad, " - " + PlatbaDruh.loadNazov(kodPlatby), s.pocet, s.suma);
        }
        // Meal card and cash lines follow the payment kinds and appear only when their key was
        // filled.
        s = stavy.get(keyPrefix + "food");
        if (s != null)
            addTrio(doklad, " - " + Voucher.TEXT_PLATBA_CARD, s.pocet, s.suma);
        s = stavy.get(keyPrefix + "hotovost");
        if (s != null)
            addTrio(doklad, " - " + Nat.x("Hotovosť"), s.pocet, s.suma);
    }

    /**
     * COUNT always returns a row, but SUM is null when no type 'C' header has a card code, so no
     * line is added then.
     */
    private void addTalosKredit(DokladBuilder doklad, TngConnection connection, Statement st, String filter) throws Exception
    {
        String select = "SELECT COUNT(*),SUM(suma) FROM pckasadokh H WHERE H.typdokladu='C' AND H.kartakod is not null and " + filter;
        st = connection.execStatement(st, select);
        ResultSet rs = st.getResultSet();
        if (rs.next())
        {
            BigDecimal talosCount = rs.getBigDecimal(1);
            BigDecimal talosSuma = rs.getBigDecimal(2);
            if (talosSuma != null)
                addTrio(doklad, Nat.x("Talos kredit"), talosCount, talosSuma);
        }
    }

    /**
     * Appends a header and one line per VAT rate with the base, tax and gross totals of the detail
     * rows for the filtered headers.
     */
    private void addRekapDph(DokladBuilder doklad, TngConnection connection, Statement st, String filter) throws Exception
    {
        doklad.addSeparator();
        doklad.addEmptyLine();
        doklad.addCenter(Nat.x("ROZPIS PODĽA SADZBY DPH"));
        doklad.addSeparator();
        addRekapDph(doklad, Nat.x("DPH"), Nat.x("Základ"), Nat.x("Daň"), Nat.x("Spolu"));
        doklad.addSeparator();
        String select = "SELECT sadzba_dph,SUM(bdph),SUM(dph),SUM(sdph) FROM pckasadokd D, pckasadokh H WHERE D.xh=H.xx and " +
                filter + " GROUP BY sadzba_dph ORDER BY sadzba_dph";
        st = connection.execStatement(st, select);
        ResultSet rs = st.getResultSet();
        while(rs.next())
        {
            String sadzbaDph = TngUtilities.numberToString(rs.getBigDecimal(1)) + "%";
            String zaklad = TngUtilities.numberToString(rs.getBigDecimal(2), 2);
            String dan = TngUtilities.numberToString(rs.getBigDecimal(3), 2);
            String spolu = TngUtilities.numberToString(rs.getBigDecimal(4), 2);
            addRekapDph(doklad, sadzbaDph, zaklad, dan, spolu);
        }
    }

    /**
     * Splits the width minus 4 into three columns after a 3-character rate. Width 40 gives 36 and
     * 12 per column, so the left part is 3+12+12 characters, with the total as addDuo's right
     * part.
     */
    private void addRekapDph(DokladBuilder doklad, String sadzbaDph, String zaklad, String dan, String spolu)
    {
        int w = doklad.getWidth() - 4;
        int size = w / 3;
        sadzbaDph = TngUtilities.strPadRight(sadzbaDph, 3);
        zaklad = TngUtilities.strPadRight(zaklad, size);
        dan = TngUtilities.strPadRight(dan, size);
        spolu = TngUtilities.strPadRight(spolu, size);
        doklad.addDuo(sadzbaDph + zaklad + dan, spolu);
    }

    /**
     * Adds up to three lines: discounts inside items, standalone discounts and standalone
     * surcharges. Item discount example: list price 5.00, price 4.00, quantity 3 gives 3.00,
     * printed as -3.00 by addZlavaFromStatement.
     */
    private void addZlava(DokladBuilder doklad, TngConnection connection, Statement st, String filter) throws Exception
    {
        // Extends only the local copy so deleted item rows are excluded from all three queries.
        filter += " and R.zmazany IS NULL";
        String selectZlavaPolozky =
                "SELECT count(*) pocet,SUM((R.cennik-R.cena)*R.Mn) zlavy FROM pckasadokh H, pckasadokr R WHERE H.xx=R.xh and " +
                VoucherExtraZlava.getExtraKodyAndSadyFilterNot("R.kod") + " and " +
                filter + " and R.cennik<>R.cena and R.cena<>0";
        st = connection.execStatement(st, selectZlavaPolozky);
        addZlavaFromStatement(doklad, st, Nat.x("Zľavy v položke"));
        String selectZlava100 = "SELECT COUNT(*) pocet,SUM(R.cennik*R.Mn) zlavy FROM pckasadokh H, pckasadokr R WHERE H.xx=R.xh and " +
                VoucherExtraZlava.getExtraKodyAndSadyFilterNot("R.kod") + " and " +
                filter + " and R.cennik<>0 and R.cena=0 and R.mn>0";
        String zlavaExtra = "SELECT COUNT(*) pocet,SUM(-R.suma) zlavy FROM pckasadokh H, pckasadokr R WHERE H.xx=R.xh and " +
                VoucherExtraZlava.getExtraZlavyFilter("R.kod") + " and R.suma<0 and " +
                filter;
        // Standalone discounts add up free items with positive quantity at list value and negative
        // extra-discount rows made positive. The outer SUM is null only when both parts have no
        // rows, and then nothing prints.
        st = connection.execStatement(st, "SELECT SUM(pocet),SUM(zlavy) FROM (" + selectZlava100 + " UNION ALL " + zlavaExtra + ")");
        addZlavaFromStatement(doklad, st, Nat.x("Zľavy samostatne"));
        String selectPrirazka100 = "SELECT COUNT(*) pocet,SUM(R.cennik*R.Mn) zlavy FROM pckasadokh H, pckasadokr R WHERE H.xx=R.xh and " +
                VoucherExtraZlava.getExtraKodyAndSadyFilterNot("R.kod") + " and " +
                filter + " and R.cennik<>0 and R.cena=0 and R.mn<0";
        String prirazkaExtra = "SELECT COUNT(*) pocet,SUM(-R.suma) zlavy FROM pckasadokh H, pckasadokr R WHERE H.xx=R.xh and " +
                VoucherExtraZlava.getExtraZlavyFilter("R.kod") + " and R.suma>0 and " +
                filter;
        // Surcharges mirror the discount query: free items with negative quantity and positive
        // extra rows, both summed negatively, so the later negation prints them positive.
        st = connection.execStatement(st, "SELECT SUM(pocet),SUM(zlavy) FROM (" + selectPrirazka100 + " UNION ALL " + prirazkaExtra + ")");
        addZlavaFromStatement(doklad, st, Nat.x("Prirážky samostatne"));
    }

    /**
     * Reads the single aggregate row; the sum is negated so discounts print as negative amounts.
     */
    private void addZlavaFromStatement(DokladBuilder doklad, Statement st, String text) throws Exception
    {
        ResultSet rs = st.getResultSet();
        if (!rs.next())
            return;
        BigDecimal zlavCount = rs.getBigDecimal(1);
        BigDecimal zlavSuma = rs.getBigDecimal(2);
        if (zlavSuma != null)
            addTrio(doklad, text, zlavCount, zlavSuma.negate());
    }

    /**
     * Lines with a zero count are dropped; the sum is rounded by KasaUtilities.sumaDecimals before
     * formatting.
     */
    private void addTrio(DokladBuilder doklad, String text, BigDecimal pocet, BigDecimal suma)
    {
        if (pocet.signum() == 0)
            return;
        String sumaText = TngUtilities.numberToString(KasaUtilities.sumaDecimals(suma));
        doklad.addTrio(text, pocet.toString(), sumaText);
    }

    /**
     * The title and the date text as shown in the field are centred; the cashier line appears only
     * for a specific cashier.
     */
    private void addHead(DokladBuilder doklad, String title, String pokladnik)
    {
        doklad.addCenter(title);
        doklad.addCenter(Nat.x("Dátum: %1", jDatum.getText()));
        if (!pokladnik.equals(VSETCI_POKLADNICI))
            doklad.addLeft(Nat.x("Pokladník: %1", pokladnik));
    }

    /**
     * Each time the panel is shown the date is reset to today and the combo and report are
     * rebuilt; errors are shown and showing still goes ahead.
     */
    @Override
    public boolean doBeforeShow()
    {
        try
        {
            jDatum.setDate(new java.util.Date());
            changedDatum();
        }
        catch (Throwable e)
        {
            TngSwing.exceptionShow(e);
        }
        return true;
    }

    /**
     * Prints the displayed report text. It returns false when the fiscal check fails and throws
     * when there is no text to print.
     */
    @Override
    public boolean doSave() throws Exception
    {
        if (!FiskalUtilities.checkBeforePrintText())
            return false;
        String doklad = jDoklad.getText();
        if ((doklad == null) || (doklad.length() == 0))
            throw new Exception(Nat.x("Interná chyba"));
        return FiskalUtilities.fiskalPrintText(doklad, 7);
    }

    /**
     * A repeated event with an unchanged selection costs nothing, because refresh returns early
     * when the filter and report type match the last run.
     */
    private void jPokladnik_actionPerformed()
    {
        refresh();
    }

    private void jVykaz_actionPerformed()
    {
        refresh();
    }
}
