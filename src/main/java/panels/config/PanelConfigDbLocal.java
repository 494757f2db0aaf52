/*
 * Keeps the connection settings for the local and central databases, the till code and the central
 * mode in a properties file. The static settings object is shared by the static getters and by
 * every panel instance. load() replaces settings from the file. setData loads and fills the form,
 * and doSave writes a fresh file and swaps settings. apply() repeats load, loadToConfig and a
 * connection attempt until the local connection opens or the user stops. runModal shows the form
 * and then calls apply.
 */
package panels.config;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.swing.DefaultComboBoxModel;

import kasa.KasaConfig;
import kasa.KasaShare;

import library.Nat;
import library.TngUtilities;

import panels.TngDlg;
import panels.TngPanel;

import swing.TngSwing;
import swing.TngValidationError;
import swing.component.TngComboBox;
import swing.component.TngLabel;
import swing.component.TngPasswordField;
import swing.component.TngTextField;

/**
 * Connection to the local and the central database, the till code and the central mode. They are
 * stored in the file databaza.properties in the working directory, -Dkasa.databaza=path names another
 * (not in TN_CFG, which is in the local database).
 * The static apply() connects KasaShare.connectionLocal.
 */
public class PanelConfigDbLocal extends TngPanel
{
  public static File getFile()
  {
    // A relative path, including the default name, is resolved against the working directory of
    // the process.
    return new File(System.getProperty("kasa.databaza", "databaza.properties"));
  }

  /**
   * Key names as written in the file. Renaming one makes existing files look as if that key were
   * missing, so the getters fall back to their defaults.
   */
  private static final String LOCAL_URL = "LokalnaUrl";
  private static final String LOCAL_USER = "LokalnaUzivatel";
  private static final String LOCAL_PSWD = "LokalnaHeslo";
  private static final String CENTRAL_URL = "CentralaUrl";
  private static final String CENTRAL_USER = "CentralaUzivatel";
  private static final String CENTRAL_PSWD = "CentralaHeslo";
  private static final String CENTRAL_SCHEMA = "CentralaSchema";
  private static final String CENTRAL_LINK = "CentralaLink";
  private static final String KASA_KOD = "KodPokladnice";
  private static final String KASA_MODE = "RezimCentraly";

  /**
   * Shared by all static getters. load and doSave replace it as a whole object and never edit it
   * in place.
   */
  private static Properties settings = new Properties();

  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngLabel jLabelKasaKod = new TngLabel();
  private TngLabel jLabelLocal = new TngLabel();
  private TngLabel jLabelLocalUrl = new TngLabel();
  private TngLabel jLabelLocalUser = new TngLabel();
  private TngLabel jLabelLocalPswd = new TngLabel();
  private TngLabel jLabelCentral = new TngLabel();
  private TngLabel jLabelKasaMode = new TngLabel();
  private TngLabel jLabelCentralUrl = new TngLabel();
  private TngLabel jLabelCentralUser = new TngLabel();
  private TngLabel jLabelCentralPswd = new TngLabel();
  private TngLabel jLabelCentralSchema = new TngLabel();
  private TngLabel jLabelCentralLink = new TngLabel();
  private TngTextField jKasaKod = new TngTextField();
  private TngTextField jLocalUrl = new TngTextField();
  private TngTextField jLocalUser = new TngTextField();
  private TngPasswordField jLocalPswd = new TngPasswordField();
  private TngComboBox jKasaMode = new TngComboBox();
  private TngTextField jCentralUrl = new TngTextField();
  private TngTextField jCentralUser = new TngTextField();
  private TngPasswordField jCentralPswd = new TngPasswordField();
  private TngTextField jCentralSchema = new TngTextField();
  private TngTextField jCentralLink = new TngTextField();

  public PanelConfigDbLocal()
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
    setTitle(Nat.x("Pripojenie k databázam"));
    jLabelKasaKod.setText(Nat.x("Kód pokladnice"));
    jLabelLocal.setText(Nat.x("Lokálna databáza"));
    jLabelLocalUrl.setText(Nat.x("Adresa (JDBC URL)"));
    jLabelLocalUser.setText(Nat.x("Užívateľ"));
    jLabelLocalPswd.setText(Nat.x("Heslo"));
    jLabelCentral.setText(Nat.x("Centrálna databáza"));
    jLabelKasaMode.setText(Nat.x("Pripojenie"));
    jLabelCentralUrl.setText(Nat.x("Adresa (JDBC URL)"));
    jLabelCentralUser.setText(Nat.x("Užívateľ"));
    jLabelCentralPswd.setText(Nat.x("Heslo"));
    jLabelCentralSchema.setText(Nat.x("Schéma"));
    jLabelCentralLink.setText(Nat.x("Databázový link z lokálnej databázy"));
    // The selected index is stored as RezimCentraly and read back by getKasaMode, which accepts
    // only 0 to 2. The order of these three items therefore defines the stored values.
    jKasaMode.setModel(new DefaultComboBoxModel<>(new String[] {
      Nat.x("Bez centrály"), Nat.x("Na požiadanie"), Nat.x("Trvalé") }));

    // Row counter: each addRow and section header uses y and then advances it. The headers span
    // both columns.
    int y = 0;
    addRow(jLabelKasaKod, jKasaKod, y++);
    this.add(jLabelLocal, new GridBagConstraints(0, y++, 2, 1, 0.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(8, 0, 3, 5), 0, 0));
    addRow(jLabelLocalUrl, jLocalUrl, y++);
    addRow(jLabelLocalUser, jLocalUser, y++);
    addRow(jLabelLocalPswd, jLocalPswd, y++);
    this.add(jLabelCentral, new GridBagConstraints(0, y++, 2, 1, 0.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(8, 0, 3, 5), 0, 0));
    addRow(jLabelKasaMode, jKasaMode, y++);
    addRow(jLabelCentralUrl, jCentralUrl, y++);
    addRow(jLabelCentralUser, jCentralUser, y++);
    addRow(jLabelCentralPswd, jCentralPswd, y++);
    addRow(jLabelCentralSchema, jCentralSchema, y++);
    addRow(jLabelCentralLink, jCentralLink, y++);

    jLocalUrl.setColumns(40);
    jKasaKod.setColumns(10);
  }

  /**
   * The label sits right-aligned in column 0. The field goes in column 1 with weight 1.0 and
   * horizontal fill, so it takes all extra width.
   */
  private void addRow(TngLabel label, java.awt.Component field, int y)
  {
    this.add(label, new GridBagConstraints(0, y, 1, 1, 0.0, 0.0
        ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
    this.add(field, new GridBagConstraints(1, y, 1, 1, 1.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
  }

  public void setData()
  {
    // The file is reloaded first, so the form shows what is on disk now rather than an older copy
    // in settings.
    load();
    jKasaKod.setText(settings.getProperty(KASA_KOD, ""));
    jLocalUrl.setText(getLocalUrl());
    jLocalUser.setText(getLocalUser());
    jLocalPswd.setText(getPassword(LOCAL_PSWD));
    jKasaMode.setSelectedIndex(getKasaMode());
    jCentralUrl.setText(settings.getProperty(CENTRAL_URL, ""));
    jCentralUser.setText(settings.getProperty(CENTRAL_USER, ""));
    jCentralPswd.setText(getPassword(CENTRAL_PSWD));
    jCentralSchema.setText(settings.getProperty(CENTRAL_SCHEMA, ""));
    jCentralLink.setText(settings.getProperty(CENTRAL_LINK, ""));
  }

  @Override
  public void doValidate(TngValidationError errors)
  {
    if (jKasaKod.isEmpty())
      errors.addError(jKasaKod, Nat.x("Zadajte kód pokladnice"));
    if (jLocalUrl.isEmpty())
      errors.addError(jLocalUrl, Nat.x("Zadajte adresu lokálnej databázy"));
    if (jLocalUser.isEmpty())
      errors.addError(jLocalUser, Nat.x("Zadajte užívateľa lokálnej databázy"));
    // The central URL is required only when a mode other than without-central is selected; the
    // other central fields are never required.
    if (jKasaMode.getSelectedIndex() != KasaConfig.KASA_MODE_BEZ_CENTRALY && jCentralUrl.isEmpty())
      errors.addError(jCentralUrl, Nat.x("Zadajte adresu centrálnej databázy"));
  }

  @Override
  public boolean doSave() throws Exception
  {
    // A new Properties is built from the form, so any key not listed here is dropped from the file
    // on save.
    Properties p = new Properties();
    p.setProperty(KASA_KOD, jKasaKod.getText().trim());
    p.setProperty(LOCAL_URL, jLocalUrl.getText().trim());
    p.setProperty(LOCAL_USER, jLocalUser.getText().trim());
    // Passwords are encrypted before writing; getPassword decrypts them when reading.
    p.setProperty(LOCAL_PSWD, TngUtilities.encryptPassword(jLocalPswd.getPass()));
    p.setProperty(KASA_MODE, Integer.toString(jKasaMode.getSelectedIndex()));
    p.setProperty(CENTRAL_URL, jCentralUrl.getText().trim());
    p.setProperty(CENTRAL_USER, jCentralUser.getText().trim());
    p.setProperty(CENTRAL_PSWD, TngUtilities.encryptPassword(jCentralPswd.getPass()));
    p.setProperty(CENTRAL_SCHEMA, jCentralSchema.getText().trim());
    p.setProperty(CENTRAL_LINK, jCentralLink.getText().trim());
    // The file is written before settings is replaced. If the write throws, settings keeps the
    // previous values and the exception leaves doSave.
    try (OutputStream out = new FileOutputStream(getFile()))
    {
      p.store(out, "Pripojenie k databazam");
    }
    settings = p;
    return true;
  }

  /** Settings dialog; after a save the local database is connected again. */
  public static boolean runModal()
  {
    PanelConfigDbLocal p = new PanelConfigDbLocal();
    p.setData();
    // If the dialog does not end with a save, apply is skipped and false is returned.
    if (!TngDlg.runModal(p, 3)) return false;
    apply();
    return true;
  }

  /**
   * Loads the settings and connects the local database. On an error it offers to edit them.
   */
  public static void apply()
  {
    // Each pass reloads the file, so values saved in the edit dialog are used by the next attempt.
    // The loop ends on a successful open, when the user declines to edit, or when the edit dialog
    // is not saved.
    while (true)
    {
      load();
      // The till code and mode reach KasaShare.config before the connection attempt, even if that
      // attempt fails.
      loadToConfig();
      try
      {
        KasaShare.connectionLocal.open(getLocalUrl(), getLocalUser(), getPassword(LOCAL_PSWD));
        return;
      }
      catch (Exception e)
      {
        if (!TngSwing.msgAsk(TngUtilities.exceptionText(e) + "\n"
            + Nat.x("Želáte si upraviť nastavenie pripojenia k lokálnej databáze?")))
          return;
        PanelConfigDbLocal p = new PanelConfigDbLocal();
        p.setData();
        if (!TngDlg.runModal(p, 3)) return;
      }
    }
  }

  /** The till code and the central mode into KasaShare.config. */
  public static void loadToConfig()
  {
    // A missing or blank till code becomes null rather than an empty string.
    KasaShare.config.kasaKod = TngUtilities.emptyToNull(settings.getProperty(KASA_KOD, "").trim());
    KasaShare.config.kasaMode = getKasaMode();
  }

  private static void load()
  {
    Properties p = new Properties();
    File f = getFile();
    // If the file is missing, settings becomes empty and every getter returns its default. A read
    // error is only logged, and whatever was loaded before it is kept.
    if (f.exists())
    {
      try (InputStream in = new FileInputStream(f))
      {
        p.load(in);
      }
      catch (Exception e)
      {
        TngUtilities.exceptionLog(e);
      }
    }
    settings = p;
  }

  private static String getPassword(String key)
  {
    // An absent or empty key reaches decryptPassword as null.
    return TngUtilities.decryptPassword(TngUtilities.emptyToNull(settings.getProperty(key)), "");
  }

  private static int getKasaMode()
  {
    // Parses the stored mode and falls back to without-central. For example, "1" gives 1, while
    // "5" or "-1" gives KASA_MODE_BEZ_CENTRALY through the range check below.
    int m = TngUtilities.strToInt(settings.getProperty(KASA_MODE), KasaConfig.KASA_MODE_BEZ_CENTRALY);
    return m < 0 || m > 2 ? KasaConfig.KASA_MODE_BEZ_CENTRALY : m;
  }

  public static String getLocalUrl()
  {
    // The default applies only when the key is absent. A key saved with an empty value returns an
    // empty string.
    return settings.getProperty(LOCAL_URL, "jdbc:oracle:thin:@localhost:1521:XE");
  }

  public static String getLocalUser()
  {
    return settings.getProperty(LOCAL_USER, "KASA");
  }

  /** null when the central is not set. */
  public static String getCentralUrl()
  {
    // A blank or missing central URL gives null.
    return TngUtilities.emptyToNull(settings.getProperty(CENTRAL_URL, "").trim());
  }

  public static String getCentralUser()
  {
    return settings.getProperty(CENTRAL_USER, "");
  }

  public static String getCentralPassword()
  {
    return getPassword(CENTRAL_PSWD);
  }

  /** Schema of the central (by default the central's user). */
  public static String getCentralSchema()
  {
    String s = TngUtilities.emptyToNull(settings.getProperty(CENTRAL_SCHEMA, "").trim());
    // With an empty schema and the user "kasa", the schema becomes "KASA".
    return s != null ? s : getCentralUser().toUpperCase();
  }

  public static String getCentralLink()
  {
    return TngUtilities.emptyToNull(settings.getProperty(CENTRAL_LINK, "").trim());
  }
}
