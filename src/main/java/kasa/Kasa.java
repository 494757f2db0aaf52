/*
 * Builds and runs the full-screen main window of the point-of-sale client. main reads the screen
 * size and command-line overrides, may show a delayed-start prompt, and then creates the single
 * Kasa instance. The window's first componentShown event loads configuration and data, waits for
 * the central connection and runs the cashier login. Menu buttons switch a CardLayout desktop
 * through activateCard, which keeps menuActive and the button highlight in step. A one-second
 * Swing timer drives the clock, inactivity auto-logout, automatic update and file loading, and a
 * daily automatic synchronization, and static methods let other classes reach the instance.
 */
package kasa;

import design.Design;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import library.Nat;
import library.TngActivity;
import library.TngActivityIcon;
import library.TngConnection;
import library.TngUtilities;

import panels.PanelHeader;
import panels.PanelLogin;
import panels.PanelMemoryStatus;
import panels.PanelMessage;
import panels.PanelMessageViewer;
import panels.PanelMsgDelay;
import panels.PanelOnline;
import panels.PanelWorker;
import panels.TngDlg;
import panels.buttons.ToolsButtonMenu;
import panels.config.PanelConfigDbLocal;
import panels.tables.PanelCennikSelect;
import panels.tools.ToolsPanelNastavenia;
import panels.tools.ToolsPanelOPrograme;
import panels.tools.ToolsPanelPayTerminal;
import panels.tools.ToolsPanelPokladna;
import panels.tools.ToolsPanelPredaj;
import panels.tools.ToolsPanelUzavierky;

import plugin.Food;

import swing.Icons;
import swing.TngSwing;
import swing.TngWaitCursor;
import swing.component.TngLabel;
import swing.component.TngPicture;

/**
 * Hlavné okno kasového softvéru.
 */
public class Kasa extends JFrame
{
  /**
   * Layouts for the main panel, tool row, info row and header. jPanelDesktop uses cardLayout1, so
   * one tool panel at a time is shown, chosen by card name in activateCard.
   */
  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final GridBagLayout gridBagLayout2 = new GridBagLayout();
  private final GridBagLayout gridBagLayout3 = new GridBagLayout();
  private final GridBagLayout gridBagLayout4 = new GridBagLayout();
  private final CardLayout cardLayout1 = new CardLayout();
  private final JPanel jPanelMain = new JPanel();
  private final JPanel jPanelTools = new JPanel();
  private final JPanel jPanelInfo = new JPanel();
  private final PanelHeader jPanelHeader = new PanelHeader();
  private final PanelMemoryStatus jPanelMemoryStatus = new PanelMemoryStatus();
  private final PanelMessage jPanelMessage = new PanelMessage();
  private final JPanel jPanelDesktop = new JPanel();
  
  /**
   * Online/offline indicator in the info row, updated through the static setOnline, setNeativna
   * and setStatusApi methods.
   */
  private final PanelOnline     jPanelOnline  = new PanelOnline();
  
  /**
   * Top menu buttons. Each gets a hot key in jbInit, and each one that owns a tool panel also gets
   * a card name under which that panel is registered in jPanelDesktop.
   */
  private final ToolsButtonMenu jPredaj       = new ToolsButtonMenu();
  private final ToolsButtonMenu jKontrola     = new ToolsButtonMenu();
  private final ToolsButtonMenu jPokladna      = new ToolsButtonMenu();
  private final ToolsButtonMenu jUzavierky    = new ToolsButtonMenu();
  private final ToolsButtonMenu jPayTerminal  = new ToolsButtonMenu();
  private final ToolsButtonMenu jLogin        = new ToolsButtonMenu();    
  private final ToolsButtonMenu jNastavenie   = new ToolsButtonMenu();
  private final ToolsButtonMenu jPomoc        = new ToolsButtonMenu();
  private final ToolsButtonMenu jKoniec       = new ToolsButtonMenu();
  private final TngPicture      jLogo        = new TngPicture();
  private final TngLabel        jPokladnik    = new TngLabel();
  private final TngLabel        jDatumCas     = new TngLabel();
  
  /**
   * Progress icon painted on the cashier label. checkActivity fills it during the warning period
   * before automatic logout and clears it otherwise.
   */
  private final TngActivityIcon jAutoLogoutActivityIcon = new TngActivityIcon(15,15); 
    
  // panely pre jednotlive karty
  private final ToolsPanelPredaj      jPanelPredaj      = new ToolsPanelPredaj();     
  private final ToolsPanelPokladna    jPanelPokladna    = new ToolsPanelPokladna();
  private final ToolsPanelUzavierky   jPanelUzavierky   = new ToolsPanelUzavierky(); 
  private final ToolsPanelPayTerminal jPanelTerminal    = new ToolsPanelPayTerminal(); 
  private final ToolsPanelNastavenia  jPanelNastavenie  = new ToolsPanelNastavenia();  
  private final ToolsPanelOPrograme   jPanelPomoc       = new ToolsPanelOPrograme();       
  
  /**
   * One-second Swing timer created with no listener. jbInit attaches timerTick, afterShow starts
   * it, and closeAll or any exception inside timerTick stops it. As a Swing timer, its ticks run
   * on the event dispatch thread.
   */
  private final Timer mainTimer = new Timer(1000,null);
  /**
   * Every menu button in one list, so selectButton can highlight one and clear the rest.
   */
  private final ArrayList<ToolsButtonMenu> menuButtons = new ArrayList<>();
  
  // == Zaciatok programu ================================================================

  private static Kasa kasa = null;
  
  /**
   * Zaciatok programu.
   * @param args  Parametre z príkazového riadku.
   */
  public static void main(String[] args)
  {
    try
    {
      // The screen size is the default window size; getCommandArguments may then replace it with
      // the WIDTH and HEIGHT arguments.
      Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
      Design.width = screen.width;
      Design.height = screen.height;

      TngUtilities.applicationTitle = "PC Kasa";   
      TngUtilities.applicationFull = AppInfo.APPLICATION_FULL; 
      TngUtilities.applicationIcon = Icons.getIcon("tangram.png").getImage();            
      TngUtilities.applicationArgs = args;
      // Application metadata is set before arguments are parsed and before TngSwing.initialize. If
      // getCommandArguments returned false, main would end here without a window.
      if (!getCommandArguments()) return;      
      TngSwing.initialize();

      // Runs after Design.width and Design.height hold their final values.
      Design.changeVariantSize();

      // The constructor only builds the components. Loading and login wait for the first
      // componentShown event, which setVisible below triggers.
      kasa = new Kasa();
      
      TngSwing.mainWindow = kasa;
      TngSwing.windowCenter(kasa);        
      
      // With a positive DELAY the user is shown the delayed-start prompt first, and refusing it
      // exits before the window appears.
      if (!startDelayInfo(startDelay)) 
        { System.exit(0); }  
        
      kasa.setVisible(true);
    }
    catch (Throwable e)
    {
      // Any failure during startup is shown as a system error and the process exits.
      TngSwing.msgErrorSys(e);
      System.exit(0);
    }
  }
  
  
  /**
   * Value of the DELAY argument; -1 (the default when the argument is absent) means no delayed
   * start.
   */
  private static int startDelay = -1;

  private static boolean getCommandArguments()
  {
    // Explicit WIDTH and HEIGHT arguments replace the screen size, which is kept when they are
    // absent. The method returns true in every case, so main proceeds.
    Design.width = TngUtilities.getArgumentInteger("WIDTH",  Design.width);
    Design.height = TngUtilities.getArgumentInteger("HEIGHT", Design.height);
    
    startDelay = TngUtilities.getArgumentInteger("DELAY", -1);        
    
    return true;
  }
  
  
    // ==============================================================================

  private static boolean startDelayInfo(int startDelay)
  {
    // A delay of zero or less skips the prompt. Otherwise the answer from runModalAsk decides
    // whether main continues; for example, DELAY=30 passes 30 to the prompt.
    if (startDelay <= 0) return true;            
    return PanelMsgDelay.runModalAsk(TngUtilities.applicationTitle, Nat.x("Odložený štart programu"), startDelay);
  }  

  /**
   * konštruktor.
   */
  public Kasa() throws Exception
  {
    jbInit();
  }

  
  /**
   * Aktivuje/deaktivuje glass panel.
   */
  public void setGlassPaneVisible(boolean visible)
  {
    // Toggles the Glass pane installed in jbInit.
    Component glass = getGlassPane();
    glass.setVisible(visible);
  }

  
  /**
   * Vytvorí vzhľad ovládacieho okna.
   */
  private void jbInit() throws Exception
  {
    setTitle(AppInfo.APPLICATION_VERSION);
    setIconImage(TngUtilities.applicationIcon);
    // Undecorated, fixed-size frame of Design.width by Design.height, which main centres on
    // screen.
    setUndecorated(true);
    setResizable(false);
    setSize(Design.width, Design.height);
    // Swing does not act on the close request itself; windowClosing routes it to exit(), which can
    // refuse it.
    setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    setGlassPane(new Glass());    
    
    // componentShown fires once main calls setVisible(true), and afterShow does the loading and
    // login from there.
    this.addComponentListener(new ComponentAdapter()
    {
      public void componentShown(ComponentEvent e) 
        { this_componentShown(); }
    });

    this.addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
        { this_windowClosing(); }
    
      // Activation events refresh the sales panel through this_windowActivated.
      public void windowActivated(WindowEvent e) 
        { this_windowActivated(e); }
    });

    jPanelMain.setLayout(gridBagLayout1);
    jPanelMain.setBackground(Color.WHITE);
    
    jPanelHeader.setLayout(gridBagLayout4);
    jPanelTools.setLayout(gridBagLayout2);
    jPanelTools.setOpaque(false);
    jPanelInfo.setLayout(gridBagLayout3);
    jPanelInfo.setOpaque(false);
    jPanelDesktop.setLayout(cardLayout1);
    jPanelDesktop.setOpaque(false);
    
    // Function-key shortcuts. F4 alone opens Pokladňa, while Alt+F4 is bound to Koniec.
    jPredaj.setHitKey(KeyEvent.VK_F2);    
    jKontrola.setHitKey(KeyEvent.VK_F6);    
    jPokladna.setHitKey(KeyEvent.VK_F4);
    jUzavierky.setHitKey(KeyEvent.VK_F3);
    jPayTerminal.setHitKey(KeyEvent.VK_F5);
    jLogin.setHitKey(KeyEvent.VK_F11);
    jNastavenie.setHitKey(KeyEvent.VK_F7);    
    jPomoc.setHitKey(KeyEvent.VK_F1);
    jKoniec.setHitKey(KeyEvent.VK_F4, KeyEvent.ALT_MASK);
    
    jLogin.setText(Nat.x("Prihlásenie"));
    jLogin.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
        { jLogin_actionPerformed(); }
    });
    jLogin.setIcon(Icons.getIcon("icon_odhlasenie.png"));

    jPredaj.setText(Nat.x("Predaj"));
    jPredaj.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
        { jPredaj_actionPerformed(); }
    });
    jPredaj.setIcon(Icons.getIcon("icon_predaj.png"));

    jUzavierky.setText(Nat.x("Uzávierky"));
    jUzavierky.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
        { jUzavierky_actionPerformed(); }
    });
    jUzavierky.setIcon(Icons.getIcon("icon_uzavierky.png"));

    jPayTerminal.setText(Nat.x("Terminál"));
    jPayTerminal.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
        { jTerminal_actionPerformed(); }
    });
    jPayTerminal.setIcon(Icons.getIcon("icon_terminal.png"));

    jKontrola.setText(Nat.x("Kontrola ceny"));
    jKontrola.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
        { jKontrola_actionPerformed(); }
    });
    jKontrola.setIcon(Icons.getIcon("icon_kontrola_ceny.png"));

    jPokladna.setText(Nat.x("Pokladňa"));
    jPokladna.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
        { jPokladna_actionPerformed(); }
    });
    jPokladna.setIcon(Icons.getIcon("icon_pokladna.png"));

    jNastavenie.setText(Nat.x("Nastavenie"));
    jNastavenie.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
        { jNastavenie_actionPerformed(); }
    });
    jNastavenie.setIcon(Icons.getIcon("icon_nastavenie.png"));

    jKoniec.setText(Nat.x("Koniec"));
    jKoniec.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
        { jKoniec_actionPerformed(); }
    });
    jKoniec.setIcon(Icons.getIcon("icon_koniec.png"));

    jPomoc.setText(Nat.x("Pomoc"));
    jPomoc.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
        { jPomoc_actionPerformed(); }
    });
    jPomoc.setIcon(Icons.getIcon("icon_pomoc.png"));

    jPanelMessage.addMouseListener(new MouseAdapter()
    {
      public void mousePressed(MouseEvent e) 
        { jPanelMessage_mousePressed(); }
    });
    
    // The cashier label carries the auto-logout progress icon, and the icon is told to repaint
    // through this label.
    jPokladnik.setText(Design.pokladnikNone());
    jPokladnik.changeFontAbsolute(Font.BOLD, 12);
    jPokladnik.setForeground(new Color(0xAF, 0xBA, 0xC5));
    jPokladnik.setIcon(jAutoLogoutActivityIcon);
    jAutoLogoutActivityIcon.setPainter(jPokladnik);

    jDatumCas.setText(Design.actualDayAndTime(new Date()));
    jDatumCas.changeFontAbsolute(Font.BOLD, 12);
    jDatumCas.setForeground(new Color(0xAF, 0xBA, 0xC5));
    jDatumCas.setHorizontalAlignment(SwingConstants.LEFT);

    jLogo.setGrow(false);
    jLogo.setHorizontalAlignment(SwingConstants.LEFT);    
    jLogo.setVerticalAlignment(SwingConstants.CENTER);    
    jLogo.setImage(Icons.getIcon("logo_screen.png"));
    // The logo is hidden on small screens.
    if (Design.isScreenSmall())
      { jLogo.setVisible(false); }

    // The order in this list does not matter to selectButton; the visual order comes from the
    // gridx values below.
    menuButtons.add(jPredaj);
    menuButtons.add(jKontrola);
    menuButtons.add(jPokladna);
    menuButtons.add(jUzavierky);
    menuButtons.add(jPayTerminal);
    menuButtons.add(jPomoc);
    menuButtons.add(jLogin);
    menuButtons.add(jNastavenie);
    menuButtons.add(jKoniec);

    // Buttons with a card name switch jPanelDesktop to their panel. Kontrola, Login and Koniec get
    // null, so activateCard only moves their highlight, because their handlers open dialogs or run
    // actions instead of showing a panel.
    jPredaj.setCardName("PREDAJ");
    jPokladna.setCardName("POKLADNA");
    jUzavierky.setCardName("UZAVIERKY");
    jPayTerminal.setCardName("TERMINAL");
    jNastavenie.setCardName("NASTAVENIE");
    jPomoc.setCardName("POMOC");
    
    jKontrola.setCardName(null);
    jLogin.setCardName(null);
    jKoniec.setCardName(null);
    
    // Pomoc is added first, so it is the card CardLayout shows before any activateCard call.
    jPanelDesktop.add(jPanelPomoc, jPomoc.getCardName());        

    jPanelDesktop.add(jPanelPredaj, jPredaj.getCardName());
    jPanelDesktop.add(jPanelPokladna, jPokladna.getCardName());
    jPanelDesktop.add(jPanelUzavierky, jUzavierky.getCardName());
    jPanelDesktop.add(jPanelTerminal, jPayTerminal.getCardName());
    jPanelDesktop.add(jPanelNastavenie, jNastavenie.getCardName());
    
    // Info row, ordered by gridx: date/time, online indicator, memory status, message indicator,
    // and then the cashier label at column 4, which takes the spare width through weightx 1.
    jPanelInfo.add(jDatumCas, new GridBagConstraints(0,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));
    jPanelInfo.add(jPanelOnline, new GridBagConstraints(1,0,1,1,0,0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(1,14,0,0),10,4));
    jPanelInfo.add(jPokladnik, new GridBagConstraints(4,0,1,1,1,0,GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0));
    jPanelInfo.add(jPanelMemoryStatus, new GridBagConstraints(2,0,1,1,0,0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(1,6,0,0),25,4));
    jPanelInfo.add(jPanelMessage, new GridBagConstraints(3,0,1,1,0,0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(1,14,0,0),10,2));

    // Tool row with one column per button in display order. Each button grows equally (weightx 1)
    // and has a 2-pixel gap, except Koniec at the end.
    jPanelTools.add(jPredaj, new GridBagConstraints(0,0,1,1,1,0,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,2),0,0));
    jPanelTools.add(jKontrola, new GridBagConstraints(1,0,1,1,1,0,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,2),0,0));
    jPanelTools.add(jPokladna, new GridBagConstraints(2,0,1,1,1,0,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,2),0,0));
    jPanelTools.add(jUzavierky, new GridBagConstraints(3,0,1,1,1,0,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,2),0,0));
    jPanelTools.add(jPayTerminal, new GridBagConstraints(4,0,1,1,1,0,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,2),0,0));
    jPanelTools.add(jPomoc, new GridBagConstraints(5,0,1,1,1,0,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,2),0,0));
    jPanelTools.add(jNastavenie, new GridBagConstraints(6,0,1,1,1,0,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,2),0,0));
    jPanelTools.add(jLogin, new GridBagConstraints(7,0,1,1,1,0,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,2),0,0));
    jPanelTools.add(jKoniec, new GridBagConstraints(8,0,1,1,1,0,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0));
    
    // The logo spans both header rows on the left, and the info row sits above the tool row on the
    // right.
    jPanelHeader.add(jLogo, new GridBagConstraints(0,0,1,2,1,1,GridBagConstraints.NORTHWEST,GridBagConstraints.BOTH,new Insets(5,5,5,10),0,0));
    jPanelHeader.add(jPanelInfo, new GridBagConstraints(1,0,1,1,0,0,GridBagConstraints.NORTHEAST,GridBagConstraints.HORIZONTAL,new Insets(2,0,2,5),0,0));
    jPanelHeader.add(jPanelTools, new GridBagConstraints(1,1,1,1,0,0,GridBagConstraints.NORTHEAST,GridBagConstraints.NONE,new Insets(0,0,0,5),0,0));
  
    // The header takes only its height, and the card desktop fills the rest of the frame.
    jPanelMain.add(jPanelHeader, new GridBagConstraints(0,0,1,1,1,0,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0));
    jPanelMain.add(jPanelDesktop, new GridBagConstraints(0,1,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0,0,0,0),0,0));
    
    add(jPanelMain);
    
    // The listener is attached here, but the timer starts only in afterShow, after the data is
    // loaded.
    mainTimer.addActionListener(new ActionListener() 
    { 
      public void actionPerformed(ActionEvent e) 
      { timerTick(); }         
    });     
   
    // Puts the window in its logged-out look before it is shown.
    beforeShow();
  }


  /**
   * Obsluha eventu zobrazenia okna.
   */
  private void this_componentShown()
    { afterShow(); }


  /**
   * Nastavuje grafické komponeny pred zobrazením okna.
   */
  private void beforeShow()
  {  
    // Memory status stays hidden until setMemoryStatus reports a non-negative status.
    jPanelMemoryStatus.setVisible(false);
    jPokladnik.setText(" "); 

    // The help card is shown and the tool buttons are disabled until a cashier logs in.
    // activateCard also sets menuActive to jPomoc here, so exit and jKontrola have a previous menu
    // to return to.
    activateCard(jPomoc);
    setToolsMenuEnabled(false);    
  }


  /**
   * Nastavuje grafické komponeny po zobrazení okna.
   */
  private void afterShow()
  {
    // Runs on componentShown under the wait cursor, in this order: the timer starts, the sales
    // panel initializes and loads its layout measures, data and configuration load, a pending Nat
    // error is shown, the central connection is awaited, activity tracking opens, and the login
    // runs last. A failure is shown without closing the window, and the cursor is reset in every
    // case.
    TngWaitCursor.setOn();
    try
    {
      mainTimer.start();        
      jPanelPredaj.initialize();      
      jPanelPredaj.jPredajLayout.loadMeasures(jPanelPredaj);
      
      loadAll();

      if (Nat.getError() != null)
        { TngSwing.exceptionShow(Nat.getError()); }          
    
      KasaShare.waitForCentralConnection();
      TngActivity.open();
      
      login();

    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
    }
    finally
    {
      TngWaitCursor.setOff();
    }
  }
 
  
  /**
   * Nacita vsetko co treba.
   */
  public void loadAll()
  {
    // The local database configuration is applied first, then the shared data without
    // configuration, and then configChanged(false) loads the configuration itself and refreshes
    // the UI that depends on it.
    PanelConfigDbLocal.apply();
    
    KasaShare.loadWithoutConfig();
    
    configChanged(false);
  }
  
    
  /**
   * Konfiguracia sa zmenila. 
   * Buď sa ju načítala alebo je iná.
   * @param reloadParams Nech sa nacitaju nove parametre.
   */
  public void configChanged(boolean reloadParams)
  {
    // Reloads the shared configuration, with new parameters when reloadParams is true, and
    // validates it. It then updates everything that reads it: the sales panel, the next auto-sync
    // time, the message indicator and the button states.
    KasaShare.loadOnlyConfig(reloadParams);
    KasaUtilities.checkConfig();
    
    jPanelPredaj.configChanged();  
    setNewAutoSyncTime();

    setMessagesStatus(Message.hasUnreaded());

    // kosik vydaj
    boolean visible = !Food.isKosikVydaj();
    // In kosik vydaj mode Uzávierky and Kontrola ceny are hidden, and the terminal button is shown
    // only when KasaShare.terminal exists.
    jUzavierky.setVisible(visible);
    jKontrola.setVisible(visible);
    jPayTerminal.setVisible(KasaShare.terminal != null);
    jLogin.setEnabled(canLoginOrLogout());    
  }


  
  /**
   * Reused on each tick for the clock text and the auto-sync comparison.
   */
  private Date fastDate = new Date();
  /**
   * Next moment to run automatic synchronization; null disables it. It is computed by
   * setNewAutoSyncTime.
   */
  private Date autoSyncTime;
  
  /**
   * Spracovanie hodinového impulzu.
   * Aktualizácia dátumu a času.
   */
  private void timerTick()
  {
    // On each tick: the auto-logout check, the clock update, Appeal.msgResolver, automatic
    // update/restart and file loading, and then the auto-sync check. Any exception is shown and
    // stops the timer, so the clock, auto-logout and auto-sync stop with it.
    try
    { 
      checkActivity();
       
      fastDate.setTime(System.currentTimeMillis());      
      jDatumCas.setText(Design.actualDayAndTime(fastDate));
      Appeal.msgResolver(true);
      KasaUtilities.automaticUpdateAndRestart();
      KasaUtilities.automaticFileLoader();
      autoSynchronize(fastDate);
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
      mainTimer.stop();
    }
  }
  
   
  private void checkActivity()
  {
    // automaticke odhlasenie po neaktivite
    if (KasaShare.config.logoutAuto > 0 && canLogoutAuto())
    {
      // x is the number of seconds since the last recorded activity. Once it passes logoutAuto,
      // the activity counter is reset and relogin is queued instead of running inside the tick.
      int x = TngActivity.secondsFromLast();
      if (x > KasaShare.config.logoutAuto)
      {
        TngActivity.reset();
        reloginInvokeLater();
        return;
      }

      // y is the second at which the warning starts. Example: logoutAuto 300 and logoutAutoWarning
      // 60 give y = 240; at x = 270 the icon shows (270-240)/60 = 0.5, and at x = 301 relogin is
      // queued. When the warning is not shorter than logoutAuto, y is not positive and no progress
      // is shown.
      int y = KasaShare.config.logoutAuto-KasaShare.config.logoutAutoWarning;
      if (y > 0 && x > y)
      { 
        jAutoLogoutActivityIcon.setProgress((float)(x-y)/(float)KasaShare.config.logoutAutoWarning);         
      }
      else
      {
        jAutoLogoutActivityIcon.setProgressNone();                      
      }  
    }
    else
    {
      jAutoLogoutActivityIcon.setProgressNone(); 
    }  
  }
  
  
  private void reloginInvokeLater()
  {
    // canLogoutAuto is checked again when the queued task runs, because a dialog, a worker or an
    // unsaved sale may have appeared in between.
    SwingUtilities.invokeLater(new Runnable() 
    { 
      public void run() 
      { if (canLogoutAuto()) relogin(); }       
    });
    
  }
    
  
  /**
   * Auto-logout is blocked while any TngDlg or PanelWorker is active, when nobody is logged in, or
   * when the sales panel has unsaved work.
   */
  private boolean canLogoutAuto()
  {
    if (TngDlg.isAnyActive()) return false;
    if (PanelWorker.isAnyActive()) return false;
    if (!KasaShare.getPokladnik().isSomebody()) return false;
    if (jPanelPredaj.needSave()) return false;
    return true;
  }
  
  
  private void autoSynchronize(Date now)
  {
    // Does nothing until the current time reaches autoSyncTime. While a PanelWorker is running,
    // the check simply repeats on later ticks.
    if (autoSyncTime == null) return;
    if (now.compareTo(autoSyncTime) < 0) return;

    // pocas behu inej akcie sa synchronizacia odklada
    if (PanelWorker.isAnyActive())
      return;

    // The next run is scheduled before any attempt, so whatever the outcome, the following trigger
    // is normally the same time on the next day.
    setNewAutoSyncTime();
    // Up to three attempts, each preceded by a PanelMsgDelay prompt given 60. A refusal saves a
    // SYNC message and stops, a success returns, and a failure moves on to the next attempt, whose
    // title carries its number (i = 1 gives the text for attempt 2).
    for (int i = 0; i < 3; i++) // najviac tri pokusy
    {
      String title = Nat.x("Automatická synchronizácia");
      if (i > 0) 
         title += " "+Nat.x("(%1. pokus)", i+1); 

      String h = Nat.x("Automatická synchronizácia vykoná export a import údajov");
      if (!PanelMsgDelay.runModalAsk(title, h, 60))
      {
        Message.saveAndCommit("SYNC", 1, title, Nat.x("Zamietnutá používateľom"), true);
        return;
      }  
      
      if (autoSynchronizeWorker(title)) return;
    }
  }
  
  
  private void setNewAutoSyncTime()
  {
    // Auto-sync is disabled when no real central database is in use or syncTime is negative.
    if (!KasaShare.isRealCentrala() || KasaShare.config.syncTime < 0)
    {
      autoSyncTime = null;
      return;
    }

    Date now = new Date();
    // syncTime is split into an hour and a minute of today; for example, 1350 gives 22:30. If that
    // moment is now or already past, the target moves to the same time tomorrow.
    int hour = KasaShare.config.syncTime / 60;
    int min = KasaShare.config.syncTime - hour * 60;

    autoSyncTime = TngUtilities.dateSetTime(now, hour, min, 0);    
    if (now.compareTo(autoSyncTime) >= 0)
      autoSyncTime = TngUtilities.dateAddDays(autoSyncTime, 1);
  }
  
  
  
  /**
   * Spracovanie eventu "zatvaranie okna".
   */
  private void this_windowClosing()
    { exit(); }


  /**
   * Ukončuje program.
   */
  private void exit()
  {
    // Koniec is highlighted while the checks run, and each refusal restores a highlight: the sales
    // card when an unfinished sale is involved, otherwise the menu that was active before.
    ToolsButtonMenu oldMenu = menuActive;
    activateCard(jKoniec);

    // A sale that canClose rejects stops the exit without asking the question.
    if (!jPanelPredaj.canClose())
    {
      TngSwing.msgWarning(Nat.x("Ukončiť prácu s programom je možné až po ukončení rozpracovaného predaja"));
      activateCard(jPredaj);
      return;
    }

    // The Koniec right is checked only while the local connection is up, so without that
    // connection no right is required to exit.
    if (KasaShare.connectionLocal.isConnected())
      if (!KasaShare.getAccess(Pokladnik.PRAVO_KONIEC))
      {
        activateCard(oldMenu);
        return;
      }

    String h = Nat.x("Naozaj si želáte ukončiť prácu s programom?");
    // When the sale has unsaved data, a warning is put in front of the question.
    if (jPanelPredaj.needSave())
      h = Nat.x("Rozpracovaný predaj ešte nebol ukončený.")+"\n"+h;

    if (!TngSwing.msgAsk(h))
    {
      if (jPanelPredaj.needSave())
        activateCard(jPredaj);
      else    
        activateCard(oldMenu);
        
      return;
    }

    // closeAll records the shutdown and closes the connections before the process ends.
    closeAll();      
    System.exit(0);
  }


  /**
   * Uzatvára spojenia.
   */
  public void closeAll() 
  {
    // The KONIEC message is saved first, while the connections are still open, and then the shared
    // connections, activity tracking and the timer are closed.
    Message.saveAndCommit("KONIEC", 0, Nat.x("Ukončenie programu"), AppInfo.APPLICATION_FULL, true);
    KasaShare.closeAll();
    TngActivity.close();
    mainTimer.stop();    
  }


  
  /**
   * Vykona odhlasenie pokladnika.
   * Nerobi sa spojenie so serverom!
   */
  public void logout()
  {
    // In loginMode 2 the anonymous cashier stays logged in and logout does nothing. Otherwise the
    // cashier becomes None, help is shown, and the buttons follow logginChanged.
    if (KasaShare.config.loginMode == 2)
      if (KasaShare.getPokladnik().isAnybody()) return;
    
    KasaShare.setPokladnik(Pokladnik.None());      
    activateCard(jPomoc);
    selectButton(jLogin);
    logginChanged();    
  }
  
    
  /**
   * Odhlasi pokladnika a zobrazi dialog pre prihlasenie.
   */
  public void login()
  {
    // Starts by logging out, and stops on the help card when there is no local connection. In
    // loginMode 2 the anonymous cashier is set without a dialog; otherwise PanelLogin asks, and a
    // cancel (null) or a failure leaves nobody logged in.
    logout();
    
    if (!KasaShare.connectionLocal.isConnected())
    {
      activateCard(jPomoc);
      return;
    }
    
    if (KasaShare.config.loginMode != 2)
    {
      try
      {
        Pokladnik p = PanelLogin.runModal();
        if (p == null)
        {
          activateCard(jPomoc);        
          return;        
        }  
        KasaShare.setPokladnik(p);
      }  
      catch (Throwable e)
      {
        TngSwing.exceptionShow(e);      
        activateCard(jPomoc);        
        return;
      }
    }
    else
    {
      KasaShare.setPokladnik(Pokladnik.Anybody());      
    }  
      
    logginChanged();
    
    // Cashiers with the sale right land on the sales card with a new voucher; all others see help.
    if (KasaShare.hasAccess(Pokladnik.PRAVO_PREDAJ))
    {  
      activateCard(jPredaj);
      jPanelPredaj.voucherNew();
    }  
    else
    {
      activateCard(jPomoc);
    }  
  }
 

  /**
   * Po zmene prihlaseneho prekresli obrazovku.
   */
  private void logginChanged()
  {
    // pre anonymneho pokladnika sa meno nezobrazi
    jPokladnik.setText(KasaShare.getPokladnik().isAnybody() ? null : KasaShare.getPokladnik().toString());
    
    // With nobody logged in, the tool buttons are disabled and login is offered; anyone else gets
    // the buttons enabled and is offered logout. The enabled states of jLogin and jPredaj are then
    // set again, because setToolsMenuEnabled sets them without regard to rights.
    if (KasaShare.getPokladnik().isNobody()) 
    {
      jLogin.setText(Nat.x("Prihlásenie"));
      setToolsMenuEnabled(false);
    }  
    else 
    {
      jLogin.setText(Nat.x("Odhlásenie"));
      setToolsMenuEnabled(true);
    }  
    
    jLogin.setEnabled(canLoginOrLogout());
    jPredaj.setEnabled(KasaShare.hasAccess(Pokladnik.PRAVO_PREDAJ));
    
    // The local connection's session info is updated to the cashier's text.
    if (KasaShare.connectionLocal.isConnected()) 
      KasaShare.connectionLocal.setSessionInfo(KasaShare.getPokladnik().toString());    
  }


  
  private boolean canLoginOrLogout()
  {
    // Login and logout need the local connection. With nobody logged in they are allowed;
    // otherwise they are refused only for the anonymous cashier in loginMode 2.
    if (!KasaShare.connectionLocal.isConnected()) 
      return false;
    
    if (KasaShare.getPokladnik().isNobody()) 
      return true;

    return !KasaShare.getPokladnik().isAnybody() || KasaShare.config.loginMode != 2;    
  }

  
  /**
   * Rozkaz na opatovne prihlasenie
   */
  public void relogin()
  { 
    // Highlights Login, then refuses and returns to the sales card while the sale needs saving;
    // otherwise it runs the full logout and login. The Login button and auto-logout both use it.
    selectButton(jLogin);
    
    if (jPanelPredaj.needSave())
    {
      TngSwing.msgWarning(Nat.x("Nie je možné odhlásiť pokladníka, pretože doklad ešte nebol uložený"));
      activateCard(jPredaj);
      return;
    }  

    login();
  }
  
  
  
  // === udalosti menu ===
  
  /**
   * Operácia menu: Kontrola ceny.
   */
  private void jKontrola_actionPerformed()
  {  
    // Kontrola has no card, so the previous panel stays visible under the modal price-list dialog
    // and the old highlight is restored afterwards. The dialog is filled from
    // KasaShare.config.censkup through the local connection.
    ToolsButtonMenu oldMenu = menuActive;
    activateCard(jKontrola);
 
    PanelCennikSelect p = new PanelCennikSelect(false, true);
    p.setTitle(Nat.x("Kontrola ceny tovarov"));

    p.setData(KasaShare.config.censkup, true, KasaShare.connectionLocal);
    TngDlg.runModal(p, 96);
    activateCard(oldMenu);
  }
  
  
  
  /**
   * Aktivuje obrazovku prihlasenia.
   */
  private void jLogin_actionPerformed()
  { relogin(); }
 

  /**
   * Aktivuje obrazovku ukoncenia programu.
   */
  private void jKoniec_actionPerformed()
  { exit(); }
  
  /**
   * Aktivuje obrazovku predaja.
   */
  private void jPredaj_actionPerformed()
  { activateCard(jPredaj); }
 

  /**
   * Aktivuje obrazovku pokladne.
   */
  private void jPokladna_actionPerformed()
  { activateCard(jPokladna); }
  
  
  /**
   * Aktivuje obrazovku uzavierok.
   */
  private void jUzavierky_actionPerformed()
  { activateCard(jUzavierky); }
  
  /**
   * Aktivuje obrazovku pre platobny terminal.
   */
  private void jTerminal_actionPerformed()
  { activateCard(jPayTerminal); }
  

  /**
   * Aktivuje obrazovku nastavenia.
   */
  private void jNastavenie_actionPerformed()
  { 
    KasaUtilities.clearServicePasswordVerified();  // vzdy sa musi znova zadat
    activateCard(jNastavenie);
  }
  
  /**
   * Aktivuje obrazovku helpu.
   */
  private void jPomoc_actionPerformed()
  { activateCard(jPomoc); }
  

  /**
   * Aktivuje kartu pre operáciu z menu.
   * @param menu Operácie z menu.
   */
  private void activateCard(ToolsButtonMenu menu)
  {
    // The highlight always moves, but only buttons with a card name switch the panel and become
    // menuActive, so menuActive never points at Kontrola, Login or Koniec.
    selectButton(menu);
    
    if (menu.getCardName() != null)
    {
      cardLayout1.show(jPanelDesktop,menu.getCardName());
      menuActive = menu;
   }
  }

 
  /**
   * Aktívne tlačidlo z menu.
   */
  private ToolsButtonMenu menuActive;  


  /**
   * Zvýrazní tlačidlo zodpovedajúce aktuálnej operácii.
   * @param menu Aktuálna operácia.
   */
  private void selectButton(ToolsButtonMenu menu)
  {
    // Compares by identity, so only the given button ends up selected; a button not in the list,
    // or null, clears them all.
    for (int i = 0; i < menuButtons.size(); i++)
    {
      ToolsButtonMenu m = menuButtons.get(i);
      m.setSelected(m == menu);
    }
  }
 
  
  /**
   * Povoluje/zakazuje aktivitu pre niektoreré ikony menu.
   * @param b Pravda, povoluje aktivitu tlačidiel.
   */
  private void setToolsMenuEnabled(boolean b)
  {
    // Pomoc, Nastavenie and Koniec are not touched, so they stay usable while nobody is logged in.
    jPredaj.setEnabled(b);    
    jPokladna.setEnabled(b);
    jUzavierky.setEnabled(b);
    jPayTerminal.setEnabled(b);
    jKontrola.setEnabled(b);    
    jLogin.setEnabled(b);
  }    
  
// === KONIEC TOOLS MENU OPERACII ===  
  
  
  /**
   * Spracovanie auto-synchronizacie
   * 
   */
  private boolean autoSynchronizeWorker(final String title)
  {
    // Locks the central connection for the whole run and unlocks it in finally on every path. A
    // missing connection or any failure is logged, saved as a SYNC message with the error text and
    // returned as false, so autoSynchronize tries again; otherwise the configuration is reloaded
    // and true is returned.
    boolean rslt;
    TngConnection server = KasaShare.lockConnectionCentral(false);
    try
    {
      if (server == null)
        throw new Exception(Nat.x("Nie je vytvorené pripojenie na centrálnu databázu"));
        
      PanelWorker w = new PanelWorker(Nat.x("automatická synchronizácia"))
      {
        public void compute() throws Exception
        {                    
          KasaUtilities.synchronizeAutomaticAll(server, this);
          Message.saveAndCommit("SYNC", 0, title, Nat.x("Automatická synchronizácia prebehla úspešne"), true);
        }          
      };

      // compute runs the full synchronization and saves the success message, and
      // configChanged(true) then reloads the parameters.
      w.execute();
      configChanged(true);
      rslt = true;
    }
    catch (Throwable e)
    {
      TngUtilities.exceptionLog(e);
      Message.saveAndCommit("SYNC", 2, title, TngUtilities.exceptionText(e), false);
      rslt = false;
    }
    finally
    {
      KasaShare.unlockConnectionCentral(server);  
    }
  
    return rslt;
  }
  

  
  /**
   * Pri kazdej aktivacii okna; ak je aktivny predaj, obnovi sa panel predaja.
   */
  private void this_windowActivated(WindowEvent e)
  {         
    // Wait-cursor bookkeeping runs on every activation. The sales panel is refreshed only when AWT
    // reports no opposite window and the sales button is selected, and a failure there is shown
    // instead of thrown.
    TngWaitCursor.windowActivated(this);      
    if (e.getOppositeWindow() != null) return;
    if (!jPredaj.isSelected()) return;
    
    try
    {
      jPanelPredaj.windowActivated();
    }
    catch (Throwable er)
    {
      TngSwing.exceptionShow(er);
    }                  
  }
  
  /**
   * zobrazuje animaciu, ze su nove Messages
   */
  public void setMessagesStatus(boolean active)
  {
    jPanelMessage.setActive(active);
  }
  
  
  /**
   * Clicking the message indicator opens the message viewer dialog.
   */
  private void jPanelMessage_mousePressed()
    { PanelMessageViewer.runModal(); }
  
  
  /**
   * Dava k dispozicii globalnu instanciu hlavneho okna.
   * @return Globalna instancia hlavneho okna.
   */
  public static Kasa getInstance()
    { return kasa; }

  
  /**
   * Vracia panel s predajom.
   */
  public static ToolsPanelPredaj getPanelPredaj()
    { return kasa.jPanelPredaj; }

  
  
  /**
   * Vracia aktuálnu operáciu Kasy.
   * @return True, ak je aktívna operácia Predaj.
   */
  public static boolean isPredajActive()
    { return kasa.jPredaj.isSelected(); }

  
  /**
   * Zobrazi stav pamate.
   */
  public static void setMemoryStatus(int status)
  { 
    // A negative status such as -1 hides the indicator; zero or more shows it with that status.
    kasa.jPanelMemoryStatus.setVisible(status >= 0);
    kasa.jPanelMemoryStatus.setStatus(status);
  }  
  
  /**
   * Nastavi Online Offline status poklady
   */
  public static void setOnline(boolean online)
    { kasa.jPanelOnline.setOnline(online); }  
  
  /**
   * Passes the reason to the online indicator. Like setOnline and setMemoryStatus, it reads the
   * instance created in main without checking it.
   */
  public static void setNeativna(String reason)
    { kasa.jPanelOnline.setNeativna(reason); } 
  
  public static void setStatusApi(String status)
  { 
    // Unlike the other static setters, this one ignores calls made before main has created the
    // window.
    if (kasa != null) kasa.jPanelOnline.setStatusApi(status); 
  }  
  
}
