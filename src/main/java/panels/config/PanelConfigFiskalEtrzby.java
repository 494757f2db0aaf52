/*
 * Edits and applies the settings of the fiscal module that also registers each sale with the EET
 * service. The panel adds rows for tax ID, premises, certificate file, certificate password,
 * service address and timeout to the inherited settings. setData fills these rows from TngParams,
 * doValidateExt checks the three required ones, and doSaveExt writes them back under the same
 * keys. createFiskal reads those keys to build a FiskalEtrzby with its Eet client. testConnection
 * sends a verification message through such a client and reports the outcome in a dialog.
 */
package panels.config;

import devices.Eet;
import devices.EetResponse;
import devices.FiskalEtrzby;

import library.Nat;
import library.TngParams;
import library.TngUtilities;

import swing.TngSwing;
import swing.component.TngPasswordField;
import swing.component.TngTextField;
import swing.component.TngTextFieldInteger;

/**
 * Configuration panel for the FiskalEtrzby module: the FiskalCzech settings plus the EET
 * registration (DIČ, premises, PKCS#12 certificate and its password, service URL, timeout).
 */
public class PanelConfigFiskalEtrzby extends PanelConfigFiskalCzech
{
  /**
   * Default service address, used both by setData when the Url key is missing and by createFiskal,
   * so the panel and the built module agree.
   */
  public static final String DEF_URL = "https://pg.eet.cz:443/eet/services/EETServiceSOAP/v3";

  private TngTextField jDic = new TngTextField(12);
  private TngTextField jProvozovna = new TngTextField(6);
  private TngTextField jCertifikat = new TngTextField();
  private TngPasswordField jHeslo = new TngPasswordField();
  private TngTextField jUrl = new TngTextField();
  /**
   * Timeout in milliseconds; 3000 is used by both setData and createFiskal when the Timeout key is
   * missing.
   */
  private TngTextFieldInteger jTimeout = new TngTextFieldInteger();

  public PanelConfigFiskalEtrzby()
  {
    setTitle(Nat.x("Konfigurácia fiškálneho modulu %1", FiskalEtrzby.NAME));
    addRow(Nat.x("DIČ"), jDic, null);
    addRow(Nat.x("Prevádzka"), jProvozovna, null);
    addRow(Nat.x("Certifikát"), jCertifikat, Nat.x("Súbor PKCS#12 (.p12)"));
    addRow(Nat.x("Heslo certifikátu"), jHeslo, null);
    addRow(Nat.x("Adresa služby EET"), jUrl, null);
    addRow(Nat.x("Čas odozvy (ms)"), jTimeout, null);
    jTimeout.setColumns(6);
    setOptimalSize();
  }

  @Override
  protected boolean doValidateExt() throws Exception
  {
    // Only DIČ, premises and certificate are required, so an empty password, address or timeout
    // passes. The first empty one of the three is reported through msgNovalid, and its result
    // becomes the outcome.
    if (jDic.isEmpty())
      return TngSwing.msgNovalid(Nat.x("Zadajte DIČ"), jDic);
    if (jProvozovna.isEmpty())
      return TngSwing.msgNovalid(Nat.x("Zadajte prevádzku"), jProvozovna);
    if (jCertifikat.isEmpty())
      return TngSwing.msgNovalid(Nat.x("Zadajte certifikát"), jCertifikat);
    return true;
  }

  @Override
  protected void doSaveExt() throws Exception
  {
    params.setString("Dic", jDic.getText());
    params.setString("Provozovna", jProvozovna.getText());
    params.setString("Certifikat", jCertifikat.getText());
    // The password is stored encrypted; setData and createFiskal decrypt it and fall back to an
    // empty password.
    params.setString("Heslo", TngUtilities.encryptPassword(jHeslo.getPass()));
    params.setString("Url", jUrl.getText());
    params.setInt("Timeout", jTimeout.getInteger());
  }

  @Override
  public void setData(TngParams params)
  {
    // The inherited fields are loaded first, then the EET fields on top.
    super.setData(params);
    jDic.setText(params.getString("Dic"));
    jProvozovna.setText(params.getString("Provozovna"));
    jCertifikat.setText(params.getString("Certifikat"));
    jHeslo.setText(TngUtilities.decryptPassword(params.getString("Heslo"), ""));
    jUrl.setText(params.getString("Url", DEF_URL));
    jTimeout.setInteger(params.getInt("Timeout", 3000));
  }

  public static FiskalEtrzby createFiskal(TngParams params) throws Exception
  {
    FiskalEtrzby fiskal = new FiskalEtrzby();
    fiskal.setDodavatel(params.getString("Dodavatel", FiskalEtrzby.DEF_DODAVATEL));
    fiskal.setVoucherFooter(params.getString("Paticka", FiskalEtrzby.DEF_VOUCHER_FOOTER));
    fiskal.setPrinter(createPrinter(params));
    Eet eet = new Eet();
    eet.setDic_popl(params.getString("Dic"));
    eet.setId_provoz(params.getString("Provozovna"));
    eet.setUrl(params.getString("Url", DEF_URL));
    eet.setTimeout(params.getInt("Timeout", 3000));
    // The certificate is loaded after the client is attached to the module. If Certifikat is
    // missing, an empty path is passed.
    fiskal.setEet(eet);
    eet.setCertificate(params.getString("Certifikat", ""), TngUtilities.decryptPassword(params.getString("Heslo"), ""));
    return fiskal;
  }

  /** a message in verification mode; error code 0 is the service's answer to a valid message */
  public static boolean testConnection(Eet eet, boolean showIfSuccess)
  {
    try
    {
      // Failure needs both the error flag and a non-zero kod, so an error with kod 0 falls through
      // to the success path.
      EetResponse r = eet.testConnection();
      if (r.isError() && r.kod != 0)
      {
        TngSwing.msgError(Nat.x("Test pripojenia EET vrátil chybu") + "\n" + r.getError());
        return false;
      }
      // Warnings are shown even when showIfSuccess is false, and the test still counts as passed;
      // the plain success message appears only on request.
      if (r.hasWarnings())
        TngSwing.msgWarning(Nat.x("Test pripojenia EET vrátil varovanie") + "\n" + r.warnings);
      else if (showIfSuccess)
        TngSwing.msgInfo(Nat.x("Test pripojenia EET prebehol úspešne"));
      return true;
    }
    catch (Throwable e)
    {
      // Any exception or error thrown by the call is shown, and the test counts as failed.
      TngSwing.exceptionShow(e);
      return false;
    }
  }
}
