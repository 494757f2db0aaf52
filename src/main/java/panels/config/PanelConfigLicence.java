/*
 * Shows this computer's lock and lets the user edit a licence key, re-parsing the key through a
 * panel-local Licence into a read-only info area. A licence file can be fetched over HTTP by lock
 * from a configurable base address and parsed for its LOCK= and KEY= lines. doSave checks the key,
 * asks for confirmation when the check reports a problem, persists it and hands it to the shared
 * KasaShare.licence. The static apply validates the stored key against the shared licence and
 * offers one web lookup when the check fails.
 */
package panels.config;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.swing.SwingConstants;

import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.Licence;
import kasa.Message;

import library.Nat;
import library.TngParams;
import library.TngUtilities;

import panels.TngPanel;
import panels.buttons.ToolsButtonDefault;

import swing.TngSwing;
import swing.TngWaitCursor;
import swing.component.TngLabel;
import swing.component.TngScrollPane;
import swing.component.TngTextArea;
import swing.component.TngTextField;
import swing.component.TngTextFieldUpperCase;

public class PanelConfigLicence extends TngPanel {
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngLabel jLabel1 = new TngLabel();
  private TngLabel jLabel3 = new TngLabel();
  private TngTextField jLock = new TngTextField();
  private TngTextFieldUpperCase jKey = new TngTextFieldUpperCase();
  private TngTextArea jInfo = new TngTextArea();
  private TngScrollPane jScrollPane1 = new TngScrollPane();
  private ToolsButtonDefault jAktualizeButton = new ToolsButtonDefault();

  private TngParams params;

  public PanelConfigLicence() {
    try  { jbInit(); }
    catch (Exception e) { TngSwing.exceptionShow(e); }
  }

  private void jbInit() throws Exception {
    this.setLayout(gridBagLayout1);
    setTitle(Nat.x("Licencia"));
    jLabel1.setText(Nat.x("Zámok"));
    jLabel1.setHorizontalAlignment(SwingConstants.RIGHT);
    jLabel3.setText(Nat.x("Kľúč"));
    jLabel3.setHorizontalAlignment(SwingConstants.RIGHT);
    jLock.setEditable(false);
    jAktualizeButton.setText(Nat.x("Aktualizovať z www.vendor.example"));
    // Pressing Enter in the key field re-parses the key and refreshes the info text.
    jKey.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) { reload(); }
    });
    jInfo.setReadOnly(true);
    jInfo.setWrapStyleWord(true);
    jInfo.setLineWrap(true);
    this.add(jLabel1,    new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
    this.add(jLock,     new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    this.add(jLabel3,    new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(3, 0, 1, 5), 0, 0));
    this.add(jKey,     new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    this.add(jAktualizeButton,   new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 1, 0), 0, 0));
    jScrollPane1.getViewport().add(jInfo, null);
    // The info area spans all three columns and gets 80 extra pixels of height from ipady. Its
    // weighty of 1.0 makes it absorb any vertical space that is left.
    this.add(jScrollPane1,    new GridBagConstraints(0, 2, 3, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(6, 0, 0, 0), 0, 80));
    jAktualizeButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) { jAktualizeButton_actionPerformed(); }
    });
    jAktualizeButton.setHightByComponent(jKey);
    jLock.setColumns(16);
    setOptimalSize();
  }

  /**
   * A null result means loadKeyFromWeb has already reported the problem. A key found on the web
   * only replaces the text and reloads it; it is stored only when doSave runs.
   */
  private void jAktualizeButton_actionPerformed() {
    String key = loadKeyFromWeb();
    if (key == null) return;
    if (key.equals(jKey.getText())) { TngSwing.msgInfo(Nat.x("Licenčný kľúč je aktuálny")); return; }
    jKey.setText(key);
    reload();
  }

  public void setData(TngParams params) {
    this.params = params;
    jLock.setText(Licence.getLock());
    jKey.setText(params.getString("LicencnyKluc", ""));
    reload();
    jKey.requestFocusInWindow();
  }

  /**
   * reload is called first so the licence matches the current text even if Enter was never
   * pressed. check returns null when the key is acceptable and a message otherwise. If the user
   * declines, false is returned and nothing is stored.
   */
  @Override
  public boolean doSave() throws Exception {
    reload();
    String h = licence.check();
    if (h != null && !TngSwing.msgAsk(h + "\n" + Nat.x("Naozaj si želáte uložiť zadaný licenčný kľúč?"))) { jKey.requestFocusInWindow(); return false; }
    // clear() drops any other keys in these params before the key is written and saved.
    params.clear();
    params.setString("LicencnyKluc", licence.getKey());
    params.save();
    KasaShare.licence.setKey(licence.getKey());
    KasaUtilities.licenceCheckWithExpireCome();
    return true;
  }

  /**
   * A panel-local Licence, so typing a key does not change the shared KasaShare.licence until
   * doSave.
   */
  private Licence licence = new Licence();
  /**
   * Counts failed key changes for the delay in reload and is never reset in this class.
   */
  private int errors = 0;
  /**
   * The delay applies only when the text changed and the new key is in error. It sleeps
   * min(errors, 6) seconds on the calling thread and then increments the counter, giving 0 s, 1 s,
   * and so on up to 6 s from the seventh failure. Any Throwable becomes the info text.
   */
  public void reload() {
    String info = null;
    try {
      String key = jKey.getText();
      boolean changed = !key.equals(licence.getKey());
      licence.setKey(key);
      info = licence.getInfo();
      if (changed && licence.isError()) { Thread.sleep((errors > 6 ? 6 : errors) * 1000); errors++; }
    } catch (Throwable e) { info = e.toString(); }
    jInfo.setText(info);
  }

  /**
   * Without a local connection the shared key is cleared and nothing else is done. A failed check
   * is stored as a LICENCIA message before the user is asked whether to search the web. A
   * different key found there is saved and checked again, and a second failure is stored and shown
   * as a warning.
   */
  public static void apply(TngParams params) {
    try {
      if (!KasaShare.connectionLocal.isConnected()) { KasaShare.licence.setKey(null); return; }
      String key = params.getString("LicencnyKluc", "");
      KasaShare.licence.setKey(key);
      String h = KasaShare.licence.check();
      if (h == null) { KasaUtilities.licenceCheckWithExpireCome(); return; }
      Message.saveAndCommit("LICENCIA", 1, h, null, true);
      if (!TngSwing.msgAsk(h + ".\n" + Nat.x("Želáte si skúsiť vyhľadať nový licenčný kľuč?"))) return;
      String key2 = loadKeyFromWeb();
      if (key2 == null) return;
      if (key.equals(key2)) { TngSwing.msgInfo(Nat.x("Nový licenčný kľúč nebol nájdený")); return; }
      params.clear();
      params.setString("LicencnyKluc", key2);
      params.save();
      KasaShare.licence.setKey(key2);
      h = KasaShare.licence.check();
      if (h == null) { KasaUtilities.licenceCheckWithExpireCome(); return; }
      Message.saveAndCommit("LICENCIA", 1, h, null, true);
      TngSwing.msgWarning(h);
    } catch (Exception e) { TngSwing.exceptionShow(e); }
  }

  /**
   * The base address can be replaced with the kasa.licenceWeb system property.
   */
  private static final String TANGRAM_WEB = System.getProperty("kasa.licenceWeb", Nat.nox("https://www.vendor.example/download/Licence/"));

  /**
   * Builds base + "/" + lock + ".lic" and probes it with HEAD before downloading. Every error is
   * shown to the user and yields null, and the finally block turns off the wait cursor on every
   * path.
   */
  private static String loadKeyFromWeb() {
    try {
      TngWaitCursor.setOn();
      String lock = Licence.getLock();
      URL url = new URL(TANGRAM_WEB + "/" + lock + ".lic");
      if (!urlExists(url)) { TngSwing.msgWarning(Nat.x("Licenčný kľuč pre tento počítač nebol nájdený")); return null; }
      String data = urlReadData(url);
      String key = getKeyFromData(data, lock);
      return key;
    } catch (Throwable e) { TngSwing.exceptionShow(e); return null; }
    finally { TngWaitCursor.setOff(); }
  }

  /**
   * Only HTTP 200 counts as found. Redirects are disabled both for this connection and, through
   * the static setter, for HttpURLConnections created later in the JVM, so any 3xx answer reads as
   * missing.
   */
  private static boolean urlExists(URL url) throws Exception {
    HttpURLConnection.setFollowRedirects(false);
    HttpURLConnection con = (HttpURLConnection) url.openConnection();
    con.setInstanceFollowRedirects(false);
    con.setRequestMethod("HEAD");
    return con.getResponseCode() == HttpURLConnection.HTTP_OK;
  }

  /**
   * Each byte is cast to one char, so the text is read as single-byte characters with no charset
   * decoding.
   */
  private static String urlReadData(URL url) throws Exception {
    StringBuilder data = new StringBuilder();
    BufferedInputStream stream = null;
    try {
      stream = new BufferedInputStream(url.openStream());
      int b;
      while ((b = stream.read()) >= 0) data.append((char)b);
    } finally { TngUtilities.closeSafe(stream); }
    return data.toString();
  }

  /**
   * The LOCK value must equal this computer's lock exactly, and an empty or missing KEY is
   * rejected.
   */
  private static String getKeyFromData(String data, String lock) throws Exception {
    String h = getItem(data, "LOCK");
    if (!h.equals(lock)) throw new Exception(Nat.x("Licenčný kľúč je určený pre iný zámok"));
    String key = getItem(data, "KEY");
    if (key.length() == 0) throw new Exception(Nat.x("Nezadaný licenčný kľúč"));
    return key;
  }

  /**
   * Returns the text after the first "name=" up to the next newline or the end of the data,
   * without trimming, or "" when the name is absent. For example, "LOCK=AB\nKEY=XY" with KEY gives
   * "XY".
   */
  private static String getItem(String data, String name) {
    String h = name + "=";
    int b = data.indexOf(h);
    if (b < 0) return "";
    b += h.length();
    int e = data.indexOf('\n', b);
    if (e < 0) return data.substring(b);
    return data.substring(b, e);
  }

}
