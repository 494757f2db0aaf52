package panels.buttons;

import javax.swing.SwingConstants;

import design.Design;

/**
 * Large button of a dialog: icon above the text.
 */
public class ToolsButtonDlg extends ToolsButtonDefault
{
	public ToolsButtonDlg()
	{
		super();
		setVerticalTextPosition(SwingConstants.BOTTOM);
		setHorizontalTextPosition(SwingConstants.CENTER);
		setPreferredSize(new java.awt.Dimension(Design.getDefaultButtonWidth(), Design.getDefaultButtonHeight() * 3 / 2));
	}
}
