/*
 * On-screen keyboard window owned by a dialog. It builds a button grid from the character rows
 * plus a bottom row of shift, tab, spaces, backspace and enter. keyPressed sends each press to the
 * component that has the focus in the owner dialog. A character goes straight into the selection
 * of an editable text component; other components, and Enter and Backspace, get key events built
 * here. Shift only switches letters between upper and lower case for the following presses.
 */
package panels;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.text.JTextComponent;

import library.Nat;

import swing.TngTouchable;

/**
 * On-screen keyboard for touch panels. The window is owned by the dialog (disposed with it),
 * never takes the focus and types into the focus owner of the dialog.
 */
public class PanelKeyboard
		extends JWindow
		implements TngTouchable
{
	/**
	 * Every row has 11 characters; the grid takes its column count from the first row, so all rows
	 * must be this long.
	 */
	private static final String[]  ROWS = {
		"1234567890-",
		"QWERTZUIOP/",
		"ASDFGHJKL.,",
		"YXCVBNM@+*:",
	};
	private static final String  KEY_BACK = "←";
	private static final String  KEY_SHIFT = "⇧";
	private static final String  KEY_SPACE = " ";
	private static final String  KEY_TAB = "Tab";
	private static final String  KEY_ENTER = "Enter";

	private final TngDlg  owner;
	private boolean  lower = false;
	private JPanel  jPanel = new JPanel();

	public PanelKeyboard(TngDlg owner)
	{
		super(owner);
		this.owner = owner;
		setFocusableWindowState(false);
		jbInit();
	}

	private void jbInit()
	{
		// One grid row per character row plus the bottom row: 5 rows of 11 columns.
		jPanel.setLayout(new GridLayout(ROWS.length + 1, ROWS[0].length(), 3, 3));
		jPanel.setBackground(Color.DARK_GRAY);
		jPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(4, 4, 4, 4));
		for (String row : ROWS)
			for (char c : row.toCharArray())
				addKey(String.valueOf(c));
		addKey(KEY_SHIFT);
		addKey(KEY_TAB);
		// The spaces fill the bottom row to the grid width: shift, tab, 11-4 = 7 spaces, back and
		// enter make 11 buttons.
		for (int i = 0; i < ROWS[0].length() - 4; i++)
			addKey(KEY_SPACE);
		addKey(KEY_BACK);
		addKey(KEY_ENTER);
		add(jPanel);
		// About 64 by 58 pixels per key: 11*64 = 704 wide and 5*58 = 290 high.
		setSize(new Dimension(ROWS[0].length() * 64, (ROWS.length + 1) * 58));
	}

	private void addKey(final String key)
	{
		JButton  b = new JButton(key.equals(KEY_SPACE) ? "" : key);
		// Non-focusable buttons keep the focus in the dialog's field, so the target stays the same
		// while typing.
		b.setFocusable(false);
		b.setMargin(new Insets(1, 1, 1, 1));
		if (key.equals(KEY_SHIFT))
			b.setToolTipText(Nat.x("Malé / veľké písmená"));
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				keyPressed(key);
			}
		});
		jPanel.add(b);
	}

	/** focus owner of the dialog (the keyboard window itself never has the focus) */
	private Component getTarget()
	{
		Component  c = owner.getFocusOwner();
		if (c == null)
			c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		return c;
	}

	private void keyPressed(String key)
	{
		if (key.equals(KEY_SHIFT))
		{
			lower = !lower;
			return;
		}
		Component  c = getTarget();
		if (c == null)
			return;
		if (key.equals(KEY_TAB))
			c.transferFocus();
		else if (key.equals(KEY_ENTER))
			sendKey(c, KeyEvent.VK_ENTER, '\n');
		else if (key.equals(KEY_BACK))
			sendKey(c, KeyEvent.VK_BACK_SPACE, '\b');
		else
		{
			// Keys are stored in upper case; toLowerCase only changes letters, so digits and
			// symbols are the same in both modes.
			char  ch = lower ? Character.toLowerCase(key.charAt(0)) : key.charAt(0);
			if (c instanceof JTextComponent)
			{
				JTextComponent  t = (JTextComponent) c;
				// Read-only or disabled text components ignore the key.
				if (t.isEditable() && t.isEnabled())
					t.replaceSelection(String.valueOf(ch));
			}
			else
				sendKey(c, KeyEvent.VK_UNDEFINED, ch);
		}
	}

	private void sendKey(Component c, int code, char ch)
	{
		long  when = System.currentTimeMillis();
		// Enter and Backspace get pressed, typed and released events; a plain character only gets
		// a typed event.
		if (code != KeyEvent.VK_UNDEFINED)
			c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, when, 0, code, ch));
		c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_TYPED, when, 0, KeyEvent.VK_UNDEFINED, ch));
		if (code != KeyEvent.VK_UNDEFINED)
			c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_RELEASED, when, 0, code, ch));
	}
}
