package panels.tools;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;
import javax.swing.SwingConstants;

import design.Design;

import panels.buttons.ToolsButtonDefault;

import swing.Icons;
import swing.TngSwing;
import swing.component.TngLabel;

/**
 * Base of the cards of the main menu. A card of tools gets its buttons through addTool:
 * the buttons are numbered 1..9, A..Z (hit keys not used by the main menu).
 */
public class ToolsPanel extends JPanel
{
	/** one operation of a tools card */
	protected interface Tool
	{
		void run() throws Exception;
	}

	private JPanel  jTools = null;
	private int  countTools = 0;
	private int  countGroups = 0;

	public ToolsPanel()
	{
		super();
	}

	/** creates the layout of a tools card (not used by cards with their own layout) */
	private void initTools()
	{
		if (jTools != null)
			return;
		setLayout(new GridBagLayout());
		setOpaque(false);
		jTools = new JPanel(new GridBagLayout());
		jTools.setOpaque(false);
		add(jTools, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
				,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(16, 16, 16, 16), 0, 0));
	}

	/** starts a new titled row of buttons */
	protected void addGroup(String title)
	{
		initTools();
		TngLabel  l = new TngLabel();
		l.setText(title);
		l.changeFontRelative(Font.BOLD, 1.2f);
		l.setHorizontalAlignment(SwingConstants.LEFT);
		JPanel  p = new JPanel(new GridLayout(0, 5, 6, 6));
		p.setOpaque(false);
		jTools.add(l, new GridBagConstraints(0, countGroups * 2, 1, 1, 1.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(countGroups == 0 ? 0 : 14, 0, 4, 0), 0, 0));
		jTools.add(p, new GridBagConstraints(0, countGroups * 2 + 1, 1, 1, 1.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		countGroups++;
	}

	/** adds a button to the last group; errors of the operation are shown */
	protected ToolsButtonDefault addTool(String text, String icon, final Tool tool)
	{
		if (countGroups == 0)
			addGroup(" ");
		ToolsButtonDefault  b = new ToolsButtonDefault();
		b.setText("<html><center>" + text + "</center></html>");
		if (icon != null)
			b.setIcon(Icons.getIcon(icon));
		b.setVerticalTextPosition(SwingConstants.BOTTOM);
		b.setHorizontalTextPosition(SwingConstants.CENTER);
		b.setPreferredSize(new java.awt.Dimension(Design.getDefaultButtonWidth() * 3 / 2, Design.getDefaultButtonHeight() * 3 / 2));
		int  n = countTools++;
		if (n < 9)
			b.setHitKey(KeyEvent.VK_1 + n);
		else if (n < 9 + 26)
			b.setHitKey(KeyEvent.VK_A + n - 9);
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					tool.run();
				}
				catch (Throwable er) {
					TngSwing.exceptionShow(er);
				}
			}
		});
		((JPanel) jTools.getComponent(jTools.getComponentCount() - 1)).add(b);
		return b;
	}
}
