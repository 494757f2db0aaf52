/*
 * Lists the payment terminal's receipts for the date in the date field and reprints the chosen
 * one. load asks KasaShare.terminal for that day's documents, fills documents, builds one summary
 * row per document into listModel, and selects the last row. The selection listener shows that
 * document's body in the read-only text area, and print sends the same body to the fiscal printer.
 * documents and listModel are filled in the same order, so a row index of jList is also the index
 * of its document.
 */
package panels.terminal;

import devices.Fiskal;
import devices.TerminalDocument;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import kasa.FiskalUtilities;
import kasa.KasaShare;

import library.Nat;
import library.TngUtilities;

import panels.TngPanel;

import swing.TngSwing;
import swing.component.TngButton;
import swing.component.TngLabel;
import swing.component.TngScrollPane;
import swing.component.TngTextArea;
import swing.component.TngTextFieldDate;

/**
 * The payment terminal's receipt journal of one day: the list of receipts and the chosen one,
 * which can be printed again.
 */
public class PanelDocuments extends TngPanel
{
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngLabel jLabelDatum = new TngLabel();
  private TngTextFieldDate jDatum = new TngTextFieldDate();
  private TngButton btnPrint = new TngButton();
  private DefaultListModel<String> listModel = new DefaultListModel<>();
  private JList<String> jList = new JList<>(listModel);
  private TngTextArea jBody = new TngTextArea();
  /**
   * Kept parallel to listModel: element i is the document behind row i of jList. The selection
   * listener and print both index it with jList's selected index, so the two lists must always be
   * filled and cleared together.
   */
  private List<TerminalDocument> documents = new ArrayList<>();

  public PanelDocuments()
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
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Potvrdenky platobného terminálu"));
    jLabelDatum.setText(Nat.x("Dátum"));
    btnPrint.setText(Nat.x("Tlačiť"));
    btnPrint.setHitKey(KeyEvent.VK_F3);
    add(jLabelDatum, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 6, 5), 0, 0));
    add(jDatum, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 6, 0), 0, 0));
    add(btnPrint, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 6, 0), 0, 0));
    TngScrollPane scrollList = new TngScrollPane(jList);
    TngScrollPane scrollBody = new TngScrollPane(jBody);
    scrollList.setPreferredSize(new Dimension(330, 400));
    scrollBody.setPreferredSize(new Dimension(380, 400));
    add(scrollList, new GridBagConstraints(0, 1, 2, 1, 0.5, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));
    add(scrollBody, new GridBagConstraints(2, 1, 1, 1, 0.5, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    jBody.setReadOnly(true);
    // Keeps the area's current font size but switches to a fixed-width face, so every character
    // takes the same width and column-aligned receipt text stays aligned.
    jBody.setFont(new Font(Font.MONOSPACED, Font.PLAIN, jBody.getFont().getSize()));
    jList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    jList.addListSelectionListener(new ListSelectionListener()
    {
      public void valueChanged(ListSelectionEvent e)
      {
        // getSelectedIndex is -1 when nothing is selected, for example right after load clears the
        // model. The body is then emptied instead of indexing documents.
        int i = jList.getSelectedIndex();
        jBody.setText(i < 0 ? "" : documents.get(i).body);
        // Moves the caret to the start so the area shows the top of the receipt instead of
        // wherever the previous caret was.
        jBody.setCaretPosition(0);
      }
    });
    jDatum.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        load();
      }
    });
    btnPrint.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        print();
      }
    });
    // Today is set before the first load, so the panel opens on today's receipts; later date
    // entries reload through the action listener.
    jDatum.setDate(new Date());
    load();
    setOptimalSize();
  }

  private void load()
  {
    // Clears before the date check, so an empty date field leaves an empty list and body instead
    // of the previous day's receipts.
    documents.clear();
    listModel.clear();
    jBody.setText("");
    Date datum = jDatum.getDate();
    if (datum == null)
      return;
    try
    {
      // getDocuments fills the passed list itself and gets the day as epoch milliseconds.
      KasaShare.terminal.getDocuments(datum.getTime(), documents);
    }
    catch (Throwable e)
    {
      // The error is shown and the loop below still lists whatever documents holds.
      TngSwing.exceptionShow(e);
    }
    for (TerminalDocument d : documents)
    {
      // Example row: time, two spaces, the terminal's name for the type, two spaces, then the
      // merchant or customer label depending on d.seller, followed by "  AC:<code>" and an error
      // text only when those fields are non-null.
      String h = d.time + "  " + KasaShare.terminal.getTypeName(d.type) + "  " + (d.seller ? Nat.x("obchodník") : Nat.x("zákazník"));
      if (d.autrCode != null)
        h += "  AC:" + d.autrCode;
      if (d.error != null)
        h += "  " + Nat.x("chyba %1", d.error);
      listModel.addElement(h);
    }
    // Selecting the last row fires the selection listener, which shows that document's body at
    // once.
    if (!documents.isEmpty())
      jList.setSelectedIndex(documents.size() - 1);
  }

  private void print()
  {
    int i = jList.getSelectedIndex();
    if (i < 0)
    {
      TngSwing.msgWarning(Nat.x("Vyberte potvrdenku"));
      return;
    }
    // When the printer check fails, print stops here without a further message from this method.
    if (!FiskalUtilities.checkBeforePrintText())
      return;
    // FLAG_FEED_AND_CUT is passed so the printer feeds and cuts the paper after the receipt.
    FiskalUtilities.fiskalPrintText(documents.get(i).body, Fiskal.FLAG_FEED_AND_CUT);
  }
}
