package panels.plugin;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;

import javax.swing.SwingConstants;

import library.Nat;
import library.TngUtilities;

import panels.TngPanel;

import plugin.FoodCard;

import swing.TngSwing;
import swing.component.TngLabel;

/**
 * Shows a two-row strip with the loaded FOOD card's holder, cost centre and remaining daily and
 * monthly limits. Each limit is coloured red when the current amount would exceed it. showInfo is
 * the only way to update the strip. It keeps the card so that a single click on the panel opens
 * the card's full account text. Limits that are null are shown as "---".
 */
public class ToolsPanelPredajInfoFood extends TngPanel
{
    private static final Color COLOR_NORMAL = new Color(44,83,127);
    private static final Color COLOR_OVERFLOW = new Color(214,53,0);

    private GridBagLayout gridBagLayout1 = new GridBagLayout();
    private TngLabel jMeno = new TngLabel();
    private TngLabel jStredisko = new TngLabel();
    private TngLabel jLimitSumaDen = new TngLabel();
    private TngLabel jLimitSumaMesiac = new TngLabel();

    /** Creates new form ToolsPanelPredajInfoFood */
    public ToolsPanelPredajInfoFood()
    {
        try
        {
            jbInit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    private void jbInit() throws Exception
    {
        this.setSize(new Dimension(835, 50));
        this.setOpaque(false);
        this.setPreferredSize(new Dimension(0, 50));
        this.setLayout(gridBagLayout1);
        jMeno.setFocusable(false);
        jStredisko.setFocusable(false);
        jLimitSumaDen.setFocusable(false);
        jLimitSumaMesiac.setFocusable(false);
        jMeno.setText(Nat.nox("Osobné číslo a meno")+" ");
        jStredisko.setText(Nat.nox("Stredisko")+" ");
        jLimitSumaDen.setText(Nat.x("Zostávajúci denný limit:")+" ");
        jLimitSumaMesiac.setText(Nat.x("Zostávajúci mesačný limit:")+" ");

        jMeno.changeFontAbsolute(Font.PLAIN, 15);
        jStredisko.changeFontAbsolute(Font.PLAIN, 15);
        jLimitSumaDen.changeFontAbsolute(Font.PLAIN, 15);
        jLimitSumaMesiac.changeFontAbsolute(Font.PLAIN, 15);
        jMeno.setHorizontalAlignment(SwingConstants.LEFT);
        jStredisko.setHorizontalAlignment(SwingConstants.LEFT);
        jLimitSumaDen.setHorizontalAlignment(SwingConstants.LEFT);
        jLimitSumaMesiac.setHorizontalAlignment(SwingConstants.LEFT);
        
        jMeno.setForeground(COLOR_NORMAL);
        jStredisko.setForeground(COLOR_NORMAL);
        // These starting colours only last until showInfo runs, since it sets both limit colours
        // every time.
        jLimitSumaDen.setForeground(COLOR_OVERFLOW);
        jLimitSumaMesiac.setForeground(COLOR_OVERFLOW);
        
        this.add(jMeno, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 6), 0, 0));
        this.add(jStredisko, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 6), 0, 0));
        this.add(jLimitSumaDen, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.add(jLimitSumaMesiac, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        
        this.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseReleased(MouseEvent e)
            {
                // A double-click also delivers a first release with click count 1, so the details
                // open on the first release either way.
                if (e.getClickCount() == 1)
                {
                    showDetails();
                }
            }
        });
    }

    /**
     * Last card passed to showInfo. When it is null, clicking the panel does nothing.
     */
    FoodCard card = null;
    /**
     * suma is the amount compared against the card's day and month limits. With a null card, every
     * label except the first is cleared and the prompt to read a card is shown.
     */
    public void showInfo(FoodCard card, BigDecimal suma)
    {
        this.card = card;
        if (card == null)
        {
            jMeno.setText(Nat.x("Načítajte FOOD kartu"));
            jStredisko.setText(null);
            jLimitSumaDen.setText(null);
            jLimitSumaMesiac.setText(null);
            jLimitSumaDen.setForeground(COLOR_NORMAL);
            jLimitSumaMesiac.setForeground(COLOR_NORMAL);
        }
        else
        {
            jMeno.setText(card.getOscAndMeno());
            jStredisko.setText(card.getStredisko());
            jLimitSumaDen.setText(getLimitSumaDen(card));
            jLimitSumaMesiac.setText(getLimitSumaMesiac(card));
            jLimitSumaDen.setForeground(card.isSumaOverflowDay(suma)? COLOR_OVERFLOW: COLOR_NORMAL);
            jLimitSumaMesiac.setForeground(card.isSumaOverflowMonth(suma)? COLOR_OVERFLOW: COLOR_NORMAL);
        }
    }
    private String getLimitSumaDen(FoodCard card)
    {
        String text = Nat.x("Zostávajúci denný limit:");
        String value = sumaInfo(card.zostatok.limitAmountDay);
        return text+" "+value;
    }
    private String getLimitSumaMesiac(FoodCard card)
    {
        // For a debit card the monthly value is labelled as the account balance instead of a
        // limit, though it still comes from limitAmountMonth.
        String text = card.isDebet()? Nat.x("Zostatok na účte:"): Nat.x("Zostávajúci mesačný limit:");
        String value = sumaInfo(card.zostatok.limitAmountMonth);
        return text+" "+value;
    }
    private void showDetails()
    {
        if (card != null) TngSwing.textShow(Nat.x("FOOD účet"), card.getInfo(), 450, 450, false);
    }
    /**
     * Returns "---" for a null amount and otherwise the amount formatted by TngUtilities.price.
     */
    private String sumaInfo(BigDecimal suma)
    {
        if (suma == null) return "---";
        return TngUtilities.price(suma);
    }

}
