package panels.buttons;

import javax.swing.SwingConstants;

import swing.component.TngButton;

/**
 * Button of button grids: text wrapped to at most three lines; carries a user object (TngButton's).
 */
public class ToolsButton3Lines extends TngButton
{
	private String  plainText = "";

	public ToolsButton3Lines()
	{
		super();
		setHorizontalAlignment(SwingConstants.CENTER);
		setVerticalAlignment(SwingConstants.CENTER);
	}

	@Override
	public void setText(String text)
	{
		plainText = text == null ? "" : text;
		if (plainText.isEmpty() || plainText.startsWith("<html>"))
			super.setText(plainText);
		else
			super.setText("<html><center>" + wrap(plainText) + "</center></html>");
	}

	/** splits the text to at most three lines of similar length */
	private static String wrap(String text)
	{
		String  h = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		String[]  words = h.trim().split("\\s+");
		int  lineLen = Math.max(8, (h.length() + 2) / 3);
		StringBuilder  b = new StringBuilder();
		int  len = 0, lines = 1;
		for (String w : words)
		{
			if (len > 0 && len + 1 + w.length() > lineLen && lines < 3)
			{
				b.append("<br>");
				len = 0;
				lines++;
			}
			else if (len > 0)
			{
				b.append(' ');
				len++;
			}
			b.append(w);
			len += w.length();
		}
		return b.toString();
	}
}
