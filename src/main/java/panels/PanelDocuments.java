/*
 * Lists document files that belong to goods in a table dialog and lets the user open, print or
 * e-mail them. The static runModal methods read the "items/safety instructions" and
 * "items/documents" directories, and addDocuments matches file names against goods codes to build
 * Document records. setData then stores the records, sizes the panel and builds the table through
 * tableInitialize before the modal dialog is shown. The table model reads rows straight from the
 * shared items list, and the IDX_* fields decide which columns exist. Open and print act on the
 * selected row, while send mails the marked rows or, when none are marked, every file.
 */
package panels;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.Voucher;
import kasa.VoucherItem;

import library.Nat;
import library.TngColumn;
import library.TngUtilities;

import panels.buttons.ToolsButtonDefault;
import panels.tables.PanelTableCornerSelect;

import swing.Icons;
import swing.TngSwing;
import swing.component.TngButtonCancel;
import swing.component.TngLabel;
import swing.component.TngScrollPane;
import swing.table.TngTable;
import swing.table.TngTableModel;
import swing.table.TngTableRow;

public class PanelDocuments extends TngPanel
{
  private BorderLayout borderLayout1=new BorderLayout();
  private TngTable jTable=new TngTable();
  private TngScrollPane jScrollPane=new TngScrollPane();
  private JPanel jPanelToolbar=new JPanel();
  private GridBagLayout gridBagLayoutToolbar=new GridBagLayout();
  private TngLabel jPosition=new TngLabel();
  private TngButtonCancel jCancel=new TngButtonCancel();
  private ToolsButtonDefault jOpen=new ToolsButtonDefault();
  private ToolsButtonDefault jPrint=new ToolsButtonDefault();
  private ToolsButtonDefault jSend=new ToolsButtonDefault();

  /**
   * Column indexes set by tableInitialize; IDX_TOVAR is -1 when the goods column is left out, and
   * getRowValues checks for that.
   */
  private int IDX_TOVAR;
  private int IDX_DOKUMENT;
  private int IDX_TYPE;

  /**
   * Backing rows of the table; open and print index it by the selected row, getFilesMarked by the
   * tabular row.
   */
  private List<Document> items;
  /**
   * Recipient handed to sendMail; for a voucher it is the customer's mail.
   */
  private String mailTo;

  /**
   * One matched file, with a display name taken from the file name and a type taken from its
   * extension.
   */
  private static class Document
  {
    public String tovarKod;
    public String tovarNazov;
    public String documentName;
    public String documentType;
    public File documentFile;
  }


  /**
   * Private, so instances come only from runModal, which always calls setData before the dialog is
   * shown.
   */
  private PanelDocuments()
    throws Exception
  {
    jbInit();
  }


  private void jbInit()
    throws Exception
  {
    // Only a starting size; setData replaces it with one based on the row count.
    setSize(new Dimension(700,500));

    this.setLayout(borderLayout1);
    this.setTitle(Nat.nox("Documents"));

    jPanelToolbar.setLayout(gridBagLayoutToolbar);
    jPanelToolbar.setOpaque(false);
    jPanelToolbar.add(jOpen,new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));
    jPanelToolbar.add(jPrint,new GridBagConstraints(1,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));
    jPanelToolbar.add(jSend,new GridBagConstraints(2,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));
    jPanelToolbar.add(jPosition,new GridBagConstraints(3,0,1,1,1.0,0.0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(0,10,0,10),0,0));
    jPanelToolbar.add(jCancel,new GridBagConstraints(4,0,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));
    this.add(jPanelToolbar,BorderLayout.NORTH);

    this.add(jScrollPane,BorderLayout.CENTER);
    // Enter and double-click both go through jOpen.doClick, so opening has a single code path.
    jOpen.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent e){openDocument();}});
    jOpen.setHitKeyText("Enter");
    jOpen.setIcon(Icons.getIcon("open_document.png"));
    jOpen.setHorizontalAlignment(SwingConstants.CENTER);
    jPrint.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent e){printDocument();}});
    jPrint.setHitKey(KeyEvent.VK_F3);
    jPrint.setIcon(Icons.getIcon("print.png"));
    jPrint.setHorizontalAlignment(SwingConstants.CENTER);
    jSend.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent e){sendDocument();}});
    jSend.setHitKey(KeyEvent.VK_F5);
    jSend.setIcon(Icons.getIcon("mail.png"));
    jSend.setHorizontalAlignment(SwingConstants.CENTER);
    jCancel.setFocusable(false);
    jCancel.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent e){dlgCancelAction();}});
    jPosition.setText(Nat.nox("0/0"));
    jPosition.setHorizontalAlignment(SwingConstants.LEFT);

    jScrollPane.getViewport().add(jTable,null);
    jTable.setRowMarkable(true);
    jTable.setFocusable(true);
    jTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
    jScrollPane.setRowHeaderView(jTable.getRowHeader());
    jScrollPane.setCorner(ScrollPaneConstants.UPPER_LEFT_CORNER,new PanelTableCornerSelect(jTable));

    jTable.addMouseListener(new MouseAdapter(){public void mouseReleased(MouseEvent e){if (e.getClickCount()==2) jOpen.doClick();}});

    // Adjusting events are skipped so the position label updates once per finished selection
    // change.
    jTable.getSelectionModel().addListSelectionListener(new ListSelectionListener(){public void valueChanged(ListSelectionEvent e){if (!e.getValueIsAdjusting()) rowSelectionChanged();}});

    listenerInit();
  }


  public boolean doBeforeShow()
  {
    // Registers jCancel as the dialog's close button; returning true lets the dialog be shown.
    dlgCloseButton(jCancel);
    return true;
  }


  protected void listenerInit()
  {
    jTable.addKeyListener
    (
      new KeyAdapter()
      {
        @Override
        public void keyPressed(KeyEvent e)
        {
          if (e.getKeyCode()==KeyEvent.VK_ENTER)
          {
            // Consuming Enter stops the table's own Enter handling from running, so the key only
            // opens the document.
            e.consume();
            jOpen.doClick();
          }
        }
      }
    );
  }


  protected void rowSelectionChanged()
  {
    // Shows a 1-based position, e.g. third row of five gives "3/5"; with no selection
    // getSelectedRow is -1, so it shows "0/5".
    int count=jTable.getModel().getRowCount();
    int row=jTable.getSelectedRow();
    jPosition.setText((row+1)+"/"+count);
  }


  /**
   * With oneTovar every row has the same goods, so the goods column is dropped and the other
   * indexes shift down: Dokument 0 and Typ 1 instead of 1 and 2.
   */
  private void tableInitialize(boolean oneTovar)
  {
    TngColumn c[];

    if (oneTovar)
    {
      IDX_TOVAR=-1;
      IDX_DOKUMENT=0;
      IDX_TYPE=1;

      c=new TngColumn[2];
      c[IDX_DOKUMENT]=new TngColumn(Nat.x("Dokument"));
      c[IDX_TYPE]=new TngColumn(Nat.x("Typ"));
    }
    else
    {
      IDX_TOVAR=0;
      IDX_DOKUMENT=1;
      IDX_TYPE=2;

      c=new TngColumn[3];
      c[IDX_TOVAR]=new TngColumn(Nat.x("Tovar"));
      c[IDX_DOKUMENT]=new TngColumn(Nat.x("Dokument"));
      c[IDX_TYPE]=new TngColumn(Nat.x("Typ"));
    }

    TngTableModel tm=new TngTableModel()
    {
      protected void prepareData()
        throws Exception
      {
        // The model reads items lazily, so items must be assigned before the model is refreshed.
        countRows=items.size();
      }

      protected void getRowValues(TngTableRow r)
      {
        int row=r.getInternalRow();
        Document item=items.get(row);

        if (IDX_TOVAR>=0) r.values[IDX_TOVAR]=item.tovarNazov;
        r.values[IDX_DOKUMENT]=item.documentName;
        r.values[IDX_TYPE]=item.documentType;
      }
    };

    tm.setColumns(c);
    jTable.setModel(tm);
  }


  private void openDocument()
  {
    int row=jTable.getSelectedRow();
    // -1 means no row is selected, so there is nothing to open.
    if (row<0) return;

    Document document=items.get(row);
    KasaUtilities.desktopOpenFile(document.documentFile);
  }


  private void printDocument()
  {
    int row=jTable.getSelectedRow();
    // Same guard as openDocument: nothing is printed without a selection.
    if (row<0) return;

    Document document=items.get(row);
    KasaUtilities.desktopPrintFile(document.documentFile);
  }


  private void sendDocument()
  {
    List<File> files=getFilesMarked();
    // A null result means no rows are marked, so every listed file is sent instead.
    if (files==null) files=getFilesAll();

    String title=Nat.x("Odoslanie dokumentov tovarov na mail");
    // The mail subject reuses the dialog title set in setData.
    String subject=getTitle();
    String message=Nat.x("Dobrý deň,\nv prílohe zasielame požadované dokumenty.");

    KasaUtilities.sendMail(title,mailTo,subject,message,files);
  }


  /**
   * Returns null rather than an empty list when nothing is marked; sendDocument relies on that to
   * fall back to all files. Each marked internal row is mapped to a tabular row before indexing
   * items.
   */
  private List<File> getFilesMarked()
  {
    TngTableModel tm=jTable.getTableModel();
    int count=tm.getCountMarkSelect();
    if (count==0) return null;

    List<File> files=new ArrayList<File>(count);

    Iterator<Integer> e=tm.getIteratorMarkSelect();
    while (e.hasNext())
    {
      int irow=e.next();
      int row=tm.getTabularRow(irow);
      Document document=items.get(row);

      files.add(document.documentFile);
    }

    return files;
  }


  private List<File> getFilesAll()
  {
    List<File> files=new ArrayList<File>(items.size());

    for (Document document : items)
    {
      files.add(document.documentFile);
    }

    return files;
  }


  private void setData(String title,List<Document> documents,String mailTo,boolean oneTovar)
  {
    // items must be set before tableInitialize and refreshSafe, because the model's prepareData
    // and getRowValues read it.
    setTitle(title);
    items=documents;
    this.mailTo=mailTo;

    // The send button appears only when SMTP is configured.
    jSend.setVisible(KasaShare.isSmtp());

    int width=oneTovar ? 500 : 700;
    // 110 pixels of toolbar and frame plus one row height per document, e.g. 4 documents with
    // 20-pixel rows give 190.
    int height=110+items.size()*jTable.getRowHeight();
    setSize(new Dimension(width,height));

    tableInitialize(oneTovar);
    jTable.getTableModel().refreshSafe();
    // Selecting the first row lets Enter, print and the position label work at once.
    jTable.toFirstRow();

    // Widths follow the column count chosen in tableInitialize: document and type, or goods,
    // document and type.
    if (oneTovar) jTable.setColumnsWidth(new int []{420,80});
    else jTable.setColumnsWidth(new int []{420,420,100});
  }


  /**
   * Collects safety instructions and documentation for one goods code; if nothing matches, it
   * shows an info message and no dialog. Any failure is shown through exceptionShow.
   */
  public static void runModal(String tovarKod,String tovarNazov,String mailTo)
  {
    try
    {
      List<Document> documents=new ArrayList<Document>();
      File files[];

      // Paths are relative to the working directory; listFiles gives null for a missing directory,
      // which addDocuments accepts.
      files=new File("items/safety instructions").listFiles();
      addDocuments(tovarKod,tovarNazov,Nat.x("Bezpečnostné pokyny"),files,documents);

      files=new File("items/documents").listFiles();
      addDocuments(tovarKod,tovarNazov,Nat.x("Dokumentácia"),files,documents);

      if (documents.isEmpty())
      {
        TngSwing.msgInfo(Nat.x("Pre tovar s kódom %1 nebol nájdený žiaden dokument",tovarKod));
        return;
      }

      PanelDocuments p=new PanelDocuments();
      p.setData(Nat.x("Dokumenty tovaru %1",tovarNazov),documents,mailTo,true);

      TngDlg.runModal(p,TngDlg.FLAG_NONE);
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
    }
  }


  public static boolean isPossible()
  {
    // Checks only the safety-instructions directory, the one runModal(Voucher) needs.
    return (new File("items/safety instructions").isDirectory());
  }


  /**
   * Builds one list of safety instructions for all allowed voucher items, reusing one directory
   * listing for every item. It returns silently when the directory is empty or nothing matches.
   */
  public static void runModal(Voucher voucher)
  {
    try
    {
      List<Document> documents=new ArrayList<Document>();
      File [] files=new File("items/safety instructions").listFiles();
      if ((files==null)||(files.length==0)) return;

      for (int i=0; i<voucher.count(); i++)
      {
        VoucherItem vi=voucher.get(i);
        if (!vi.isAllowed()) continue;
        // Each item adds its own matches, so the same file can appear under several goods when
        // their codes share it.
        addDocuments(vi.tovar.kod,vi.tovar.nazov,Nat.x("Bezpečnostné pokyny"),files,documents);
      }

      if (documents.isEmpty())
      {
        return;
      }

      PanelDocuments p=new PanelDocuments();
      String mail=voucher.getZakaznikMail();
      p.setData(Nat.x("Bezpečnostné pokyny k tovarom"),documents,mail,false);

      TngDlg.runModal(p,TngDlg.FLAG_NONE);
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
    }
  }


  // Files named "<kod>.<ext>" get the default name, "<kod>_<name>.<ext>" get <name>
  private static void addDocuments(String tovarKod,String tovarNazov,String defDocumentName,File [] files,List<Document> documents)
  {
    // No listing or an empty one adds nothing and is not an error.
    if ((files==null)||(files.length==0)) return;

    // Both the code and the file's base name are lower-cased, so matching ignores case.
    String ffEquals=tovarKod.toLowerCase();
    String ffPrefix=ffEquals+"_";

    for (int i=0; i<files.length; i++)
    {
      File file=files[i];
      String name=file.getName();
      String type="";

      int p=name.lastIndexOf('.');
      // The extension is split off only when the dot is not the first character and the dot plus
      // extension is shorter than 10 characters. E.g. "AB12_manual.pdf" has p=11 and length 15, so
      // the type is "pdf" and the name "AB12_manual".
      if ((p>0)&&(name.length()-p<10))
      {
        type=TngUtilities.strCut(name,p+1);
        name=TngUtilities.strCutEnd(name,name.length()-p).trim();
      }

      String nameLowerCase=name.toLowerCase();

      // An exact code match takes the caller's default name; "<code>_" keeps the rest. Other files
      // are skipped, so code "AB12" does not match "AB123.pdf".
      if (nameLowerCase.equals(ffEquals)) name=defDocumentName;
      else if (nameLowerCase.startsWith(ffPrefix)) name=TngUtilities.strCut(name,ffPrefix.length());
      else continue;

      Document d=new Document();
      d.tovarKod=tovarKod;
      d.tovarNazov=tovarNazov;
      d.documentName=name;
      // Shown upper-case, e.g. "PDF"; files with no split extension get an empty type.
      d.documentType=type.toUpperCase();
      d.documentFile=file;
      documents.add(d);
    }
  }
}
