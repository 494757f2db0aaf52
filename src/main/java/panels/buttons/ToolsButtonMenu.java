package panels.buttons;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.SwingConstants;

import design.Design;

import swing.component.TngButton;

/**
 * Button of the main menu; shows one card of the desktop (card name) and stays selected
 * while its card is shown.
 */
public class ToolsButtonMenu extends TngButton
{
	private String  cardName = null;

	public ToolsButtonMenu()
	{
		super();
		setVerticalTextPosition(SwingConstants.BOTTOM);
		setHorizontalTextPosition(SwingConstants.CENTER);
		setFocusable(false);
		setFont(getFont().deriveFont(Font.BOLD));
		setPreferredSize(new Dimension(Design.getDefaultButtonWidth(), Design.getDefaultButtonHeight() * 3 / 2));
	}

	public String getCardName()
	{
		return cardName;
	}

	public void setCardName(String cardName)
	{
		this.cardName = cardName;
	}

	@Override
	public void setSelected(boolean b)
	{
		super.setSelected(b);
		setBackground(b ? Design.COLOR_BUTTON_SELECTED : null);
	}
}
