package panels.buttons;

import java.awt.Dimension;

import javax.swing.JComponent;

import swing.component.TngButton;

/**
 * Tool button of forms (hit key may have modifiers, height may follow a field).
 */
public class ToolsButtonDefault extends TngButton
{
	private JComponent  heightBy = null;

	public ToolsButtonDefault()
	{
		super();
	}

	/** button keeps the height of the component beside it */
	public void setHightByComponent(JComponent c)
	{
		heightBy = c;
		revalidate();
	}

	@Override
	public Dimension getPreferredSize()
	{
		Dimension  d = super.getPreferredSize();
		if (heightBy != null && !isPreferredSizeSet())
			d = new Dimension(d.width, heightBy.getPreferredSize().height);
		return d;
	}
}
