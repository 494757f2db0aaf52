/*
 * Adds a read-only monospaced text area under PanelWorker's progress bar. addText can be called
 * from the work thread because it posts each append to the event thread.
 */
package panels;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import devices.Consolable;

import swing.component.TngTextArea;

/**
 * PanelWorker with a text console showing the protocol of the device operation.
 */
public abstract class PanelWorkerConsole
		extends PanelWorker
		implements Consolable
{
	private TngTextArea  jConsole = new TngTextArea();

	public PanelWorkerConsole(String title)
	{
		super(title);
		jConsole.setReadOnly(true);
		jConsole.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		jConsole.setMargin(new Insets(3, 7, 3, 7));
		addContent(new JScrollPane(jConsole), new Dimension(560, 360));
	}

	public void addText(final String text)
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// A newline goes only between entries, so the first text has none in front. Moving
				// the caret to the end scrolls to the newest text.
				if (jConsole.getDocument().getLength() > 0)
					jConsole.append("\n");
				jConsole.append(text);
				jConsole.setCaretPosition(jConsole.getDocument().getLength());
			}
		});
	}
}
