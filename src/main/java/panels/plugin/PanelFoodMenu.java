/*
 * Shows the current meal services of the canteen and lets the user pick dishes, returning their
 * codes. runModal locks the central connection and setData loads the meals. One button is built
 * per meal, and the first meal is selected. Selecting a meal loads its menu rows and groups them
 * by pxCode into wrapped panels of toggle buttons. doSave then gathers the codes of the selected
 * rows into tovary, which runModal returns. Meals, the current meal, its rows and a load stopwatch
 * are static, so they are shared as a cache between dialog openings.
 */
package panels.plugin;

import design.Design;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import kasa.KasaShare;

import library.Nat;
import library.Stopwatch;
import library.TngConnection;
import library.TngUtilities;

import panels.TngDlg;
import panels.TngPanel;
import panels.buttons.ToolsButton3Lines;

import plugin.Food;
import plugin.FoodMeal;
import plugin.FoodMenuRow;

import swing.TngSwing;
import swing.WrapLayout;
import swing.component.TngButton;
import swing.component.TngLabel;
import swing.component.TngScrollPane;

public class PanelFoodMenu extends TngPanel {
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private GridBagLayout gridBagLayout2 = new GridBagLayout();
  /**
   * Centered meal buttons with a 3 px gap and no vertical gap.
   */
  private FlowLayout flowLayout = new FlowLayout(FlowLayout.CENTER, 3, 0);
  private TngScrollPane jScrollPanelMeals = new TngScrollPane();
  private JPanel jPanelMeals = new JPanel();
  private TngLabel jNotice = new TngLabel();
  private TngScrollPane jScrollPanelRows = new TngScrollPane();
  private JPanel jPanelRows = new JPanel();

  public PanelFoodMenu() throws Exception {
    jbInit();
  }

  private void jbInit() throws Exception {
    this.setSize(new Dimension(835, 300));
    this.setLayout(gridBagLayout1);
    this.setTitle(Nat.x("Jedálny lístok"));
    jPanelMeals.setLayout(flowLayout);
    jPanelMeals.setOpaque(false);
    jPanelRows.setLayout(gridBagLayout2);
    jPanelRows.setOpaque(false);
    jNotice.changeFontRelative(3, 1.2f);
    jNotice.setHorizontalAlignment(SwingConstants.CENTER);
    jNotice.setForeground(Color.GRAY);
    jScrollPanelMeals.setViewportView(jPanelMeals);
    jScrollPanelMeals.setHorizontalScrollBarPolicy(ScrollPaneConstants.
        HORIZONTAL_SCROLLBAR_AS_NEEDED);
    jScrollPanelMeals.setVerticalScrollBarPolicy(ScrollPaneConstants.
        VERTICAL_SCROLLBAR_NEVER);
    // Recomputes the strip height whenever the viewport changes, so a horizontal scrollbar that
    // appears gets room instead of covering the buttons.
    jScrollPanelMeals.getViewport().addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        resizeScrollPanelMeals();
      }
    });
    jScrollPanelRows.setViewportView(jPanelRows);
    jScrollPanelRows.setHorizontalScrollBarPolicy(ScrollPaneConstants.
        HORIZONTAL_SCROLLBAR_NEVER);
    this.add(jScrollPanelMeals,
        new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.add(jNotice,
        new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH,
        GridBagConstraints.HORIZONTAL, new Insets(8, 0, 2, 0), 0, 0));
    this.add(jScrollPanelRows,
        new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH,
        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
  }

  /**
   * Height = preferred panel height + scrollbar height (when shown) + 6; for example 50 + 17 + 6 =
   * 73. The width of 30 only keeps the pane able to shrink horizontally.
   */
  private void resizeScrollPanelMeals() {
    int scrollHeight = 0;
    if (jScrollPanelMeals.getHorizontalScrollBar().isVisible()) {
      scrollHeight = jScrollPanelMeals.getHorizontalScrollBar().getHeight();
    }
    Dimension p = jPanelMeals.getPreferredSize();
    Dimension d = new Dimension(30, p.height + scrollHeight + 6);
    jScrollPanelMeals.setMinimumSize(d);
    jScrollPanelMeals.setPreferredSize(d);
  }

  /**
   * Static cache shared by every instance; it outlives a single dialog, so a reopened dialog can
   * reuse loaded meals and rows.
   */
  private static Stopwatch stopwatchLoad = new Stopwatch();
  private static List<FoodMeal> actualMeals;
  private static FoodMeal actualMeal;
  private static List<FoodMenuRow> actualRows;

  private void initialize() throws Exception {
    loadMeals();
    initializePanelMeals();
    if (!actualMeals.isEmpty()) {
      // needLoad false lets loadRows reuse cached rows when the first meal matches the cached one
      // by code and date.
      selectMenu(actualMeals.get(0), false);
    }
  }

  /**
   * The stopwatch restarts before loading, so the next reload age counts from this attempt. On
   * failure, an existing older list is kept and the error is shown. The exception is rethrown only
   * when nothing was ever loaded.
   */
  private void loadMeals() throws Exception {
    try {
      if (needLoadMeals()) {
        stopwatchLoad.start();
        List<FoodMeal> meals = Food.loadActualMeals(server);
        actualMeals = meals;
      }
    }
    catch (Throwable e) {
      if (actualMeals == null) {
        throw e;
      }
      TngSwing.exceptionShow(e);
    }
  }

  /**
   * Reloads when nothing is cached, when the stopwatch reports more than 5 minutes, or when the
   * first meal is no longer actual.
   */
  private boolean needLoadMeals() {
    if (actualMeals == null) {return true;}
    if (stopwatchLoad.getMinutes() > 5) {return true;}
    if (!actualMeals.isEmpty()) { // kontrola či obed neskončil, vtedy nacitaj zoznam znova
      if (!actualMeals.get(0).isActual()) {
        return true;
      }
    }
    return false;
  }

  private void initializePanelMeals() {
    jPanelMeals.removeAll();
    for (int i = 0; i < actualMeals.size(); i++) {
      TngButton platbaButton = createMealButton(actualMeals.get(i), i);
      jPanelMeals.add(platbaButton);
    }
  }

  private TngButton createMealButton(final FoodMeal meal, int hitkeyIndex) {
    TngButton button = new TngButton();
    button.userObject = meal;
    button.setMargin(new Insets(0, 0, 0, 0));
    button.setBackground(COLOR_MEAL_UNSELECTED);
    button.setText(Nat.nox("<html><b>%1</b><br>%2 - %3</html>", meal.getNameOrCode(),
                           TngUtilities.minutyToStr(meal.minutesStart),
                           TngUtilities.minutyToStr(meal.minutesEnd)));
    // Only the first eight meals get keys: index 0 → NUMPAD1 … index 7 → NUMPAD8.
    if (hitkeyIndex < 8) {
      button.setHitKey(KeyEvent.VK_NUMPAD1 + hitkeyIndex);
    }
    // Width follows the HTML text; height is fixed from the Design icon button. Setting preferred,
    // minimum and maximum sizes keeps the layout from stretching the button.
    int w = button.getPreferredSize().width;
    int h = Design.getIconButtonDim().height;
    Dimension d = new Dimension(w, h);
    button.setPreferredSize(d);
    button.setMinimumSize(d);
    button.setMaximumSize(d);
    button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        selectMenu(meal, true);
      }
    });
    return button;
  }

  private static final Color COLOR_MEAL_SELECTED = new Color(
      190, 240, 140);
  private static final Color COLOR_MEAL_UNSELECTED = null;
  private static final Color COLOR_ROW_SELECTED = Design.COLOR_BUTTON_SELECTED;
  private static final Color COLOR_ROW_UNSELECTED = new Color(
      251, 251, 146);
  private TngConnection server;
  private ArrayList<String> tovary;

  /**
   * Matches buttons by identity of userObject, so only the exact object passed is selected and
   * every other button is cleared. With unselectWhenSelected, clicking an already selected button
   * clears it, making a toggle. Meals pass false and so always keep one selected; rows pass true,
   * giving at most one selection per group panel.
   */
  private void selectButton(JPanel panel, Object userObjectSelected,
                            Color colorSelected, Color colorUnselected,
                            boolean unselectWhenSelected) {
    Component[] components = panel.getComponents();
    for (int i = 0; i < components.length; i++) {
      if (components[i] instanceof TngButton) {
        TngButton button = (TngButton)components[i];
        boolean selected = (button.userObject == userObjectSelected);
        if (selected && unselectWhenSelected) {
          if (button.isSelected()) {
            selected = false;
          }
        }
        Color color = selected ? colorSelected : colorUnselected;
        button.setSelected(selected);
        button.setBackground(color);
      }
    }
  }

  private void selectMenu(FoodMeal meal, boolean needLoad) {
    selectButton(jPanelMeals, meal, COLOR_MEAL_SELECTED, COLOR_MEAL_UNSELECTED,
                 false);
    String h = null;
    if (!TngUtilities.isEmpty(meal.notice)) {
      // Newlines become spaces so the HTML label wraps the notice as one paragraph; a meal without
      // a notice sets null and clears the label.
      h = Nat.nox("<html>%1</html>", meal.notice.replace("\n", " "));
    }
    jNotice.setText(h);
    loadRows(meal, needLoad);
    showRows();
  }

  private void selectRow(JPanel panelFoods, FoodMenuRow r) {
    selectButton(panelFoods, r, COLOR_ROW_SELECTED, COLOR_ROW_UNSELECTED, true);
  }

  private void loadRows(FoodMeal meal, boolean needLoad) {
    try {
      // Loads when forced, when nothing is cached, or when code or date differ from the cached
      // meal.
      if (needLoad || (actualMeal == null) ||
          !actualMeal.code.equals(meal.code) || !actualMeal.date.equals(meal.date)) {
        // Cleared before loading so a failure or an empty menu leaves no current meal, and
        // showRows then displays nothing.
        actualMeal = null;
        actualRows = Food.loadMenuRows(server, meal);
        if (actualRows.isEmpty()) {
          throw new Exception(Nat.x("Neexistuje jedálny lístok pre výdaj %1 dňa %2",
              meal.name, TngUtilities.dateToStr(meal.date)));
        }
        actualMeal = meal;
      }
    }
    catch (Throwable e) {
      TngSwing.exceptionShow(e);
    }
  }

  /**
   * A new header and group panel start whenever pxCode differs from the previous row, so rows with
   * the same code share a group only when adjacent.
   */
  private void showRows() {
    try {
      foodPanels.clear();
      jPanelRows.removeAll();
      if ((actualMeal == null) || (actualRows == null) || actualRows.isEmpty()) {
        return;
      }
      int pxCounter = 0;
      // Sentinel so the first row always opens a group, unless its own pxCode is "??".
      String px = "??";
      JPanel panelFoods = null;
      for (int i = 0; i < actualRows.size(); i++) {
        // True for every row whose pxCode equals the final row's, but read only when a group
        // opens. It marks the final group: no bottom gap, and a filler label with weighty 1.0 that
        // pushes all groups to the top.
        boolean last = Objects.equals(actualRows.get(i).pxCode,
                                      actualRows.get(actualRows.size() - 1).pxCode);
        FoodMenuRow r = actualRows.get(i);
        if (!px.equals(r.pxCode)) {
          TngLabel label = createLabelPx(r.getPxNameOrCode());
          panelFoods = createPanelFoods();
          foodPanels.add(panelFoods);
          jPanelRows.add(label,
                         new GridBagConstraints(0, pxCounter++, 1, 1, 1.0, 0.0,
              GridBagConstraints.NORTH,
              GridBagConstraints.HORIZONTAL, new Insets(0, 4, 0, 0), 0, 0));
          jPanelRows.add(panelFoods,
                         new GridBagConstraints(0, pxCounter++, 1, 1, 1.0, 0.0,
              GridBagConstraints.NORTH,
              GridBagConstraints.HORIZONTAL,
              new Insets(0, 0, last ? 0 : 8, 0), 0, 0));
          if (last) {
            jPanelRows.add(new TngLabel(),
                           new GridBagConstraints(0, pxCounter++, 1, 1, 1.0, 1.0,
                GridBagConstraints.NORTH,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
          }
          px = r.pxCode;
        }
        // The hit key index is the overall row index, so letters continue across groups instead of
        // restarting.
        TngButton button = createRowButton(panelFoods, r, i);
        panelFoods.add(button);
      }
    }
    catch (Throwable e) {
      TngSwing.exceptionShow(e);
    }
    finally {
      jPanelRows.revalidate();
      jPanelRows.repaint();
    }
  }

  private JPanel createPanelFoods() {
    JPanel panel = new JPanel();
    panel.setLayout(new WrapLayout(FlowLayout.LEFT, 3, 3));
    panel.setOpaque(false);
    return panel;
  }

  private TngLabel createLabelPx(String pxName) {
    TngLabel jLabelPx = new TngLabel();
    jLabelPx.setText(pxName);
    jLabelPx.changeFontRelative(1, 1.2f);
    jLabelPx.setHorizontalAlignment(SwingConstants.LEFT);
    return jLabelPx;
  }

  private TngButton createRowButton(final JPanel panelFoods, final FoodMenuRow r,
                                    int hitkeyIndex) {
    ToolsButton3Lines button = new ToolsButton3Lines();
    button.userObject = r;
    button.setMargin(new Insets(0, 0, 0, 0));
    button.setBackground(COLOR_ROW_UNSELECTED);
    Dimension d = new Dimension(Design.getDefaultButtonWidth() * 2,
                                Design.getDefaultButtonHeight());
    button.setSize(d);
    button.setPreferredSize(d);
    button.setMinimumSize(d);
    button.setMaximumSize(d);
    button.setText(r.name);
    // Rows 0–24 get A through Y (24 → VK_A + 24 = Y); later rows get no key.
    if (hitkeyIndex < 25) {
      button.setHitKey(KeyEvent.VK_A + hitkeyIndex);
    }
    button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        selectRow(panelFoods, r);
      }
    });
    return button;
  }

  /**
   * Collects codes of selected row buttons from every group panel into tovary, which runModal
   * returns after the dialog closes. With nothing selected, it shows a validation message and
   * returns that result.
   */
  public boolean doSave() throws Exception {
    tovary = new ArrayList<>();
    for (int i = 0; i < foodPanels.size(); i++) {
      JPanel panel = foodPanels.get(i);
      addSelectedTovary(panel, tovary);
    }
    if (tovary.isEmpty()) {
      return TngSwing.msgNovalid(Nat.x("Nie je zvolené žiadne jedlo"));
    }
    return true;
  }

  private void addSelectedTovary(JPanel panel, ArrayList<String> selected) {
    Component[] components = panel.getComponents();
    for (int i = 0; i < components.length; i++) {
      if (components[i] instanceof TngButton) {
        TngButton button = (TngButton)components[i];
        if (button.isSelected() && (button.userObject instanceof FoodMenuRow)) {
          FoodMenuRow r = (FoodMenuRow)button.userObject;
          selected.add(r.code);
        }
      }
    }
  }

  /**
   * One panel per pxCode group, rebuilt by showRows; doSave scans only these panels.
   */
  private ArrayList<JPanel> foodPanels = new ArrayList<>();

  private void setData(TngConnection server) throws Exception {
    this.server = server;
    initialize();
  }

  /**
   * No meals shows an info message. A single meal whose rows failed to load or were empty returns
   * false without a message, since loadRows already reported the error. With several meals, the
   * dialog opens anyway so another meal can be chosen.
   */
  private boolean check() {
    if (actualMeals.isEmpty()) {
      TngSwing.msgInfo(Nat.x(
          "V jedálni %1 teraz neprebieha žiaden výdaj jedla", Food.jedalen));
      return false;
    }
    else if ((actualMeal == null) && (actualMeals.size() == 1)) {
      return false;
    }
    return true;
  }

  /**
   * Returns null when the menu is not allowed, the connection cannot be locked, check fails, the
   * dialog is cancelled or an exception occurs; otherwise it returns the selected codes. The
   * connection stays locked while the dialog is open because meal selection loads rows through it,
   * and it is released in finally.
   */
  public static ArrayList<String> runModal() {
    if (!Food.canMenu()) {return null;}
    TngConnection server = KasaShare.lockConnectionCentral(true);
    if (server == null) {return null;}
    try {
      PanelFoodMenu p = new PanelFoodMenu();
      p.setData(server);
      if (!p.check()) {return null;}
      if (!TngDlg.runModal(p, 67)) {
        return null;
      }
      return p.tovary;
    }
    catch (Throwable e) {
      TngSwing.exceptionShow(e);
    }
    finally {
      KasaShare.unlockConnectionCentral(server);
    }
    return null;
  }

}
