/*
 * Base for a long task shown behind a progress dialog: subclasses implement compute, and callers
 * run it with execute. On the event thread, execute starts compute on a new thread and waits in
 * the modal dialog until that thread queues dispose. Off the event thread, it shows the dialog
 * non-modally and runs compute on the calling thread. The TngProgressable methods post each update
 * to the event thread.
 */
package panels;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import swing.TngProgressable;
import swing.TngSwing;
import swing.component.TngLabel;

/**
 * Runs compute() outside of the event thread behind a modal progress window.
 * execute() waits for the end of compute() and rethrows its error.
 */
public abstract class PanelWorker
		extends JDialog
		implements TngProgressable
{
	/**
	 * Number of execute calls currently running; raised before the work and lowered in finally, so
	 * it also drops when compute fails.
	 */
	private static int  counter = 0;

	private JPanel  jPanel = new JPanel();
	private GridBagLayout  gridBagLayout1 = new GridBagLayout();
	private TngLabel  jText = new TngLabel();
	private JProgressBar  jProgress = new JProgressBar();
	/**
	 * Written by the thread that runs compute and read by execute after the work ends, hence
	 * volatile.
	 */
	private volatile Throwable  error = null;

	public PanelWorker(String title)
	{
		// The owner is the focused window, or TngSwing.mainWindow when no window of this
		// application is active.
		super(activeWindow(), title, ModalityType.APPLICATION_MODAL);
		try {
			jbInit();
		}
		catch (Exception e) {
			TngSwing.exceptionShow(e);
		}
	}

	private static Window activeWindow()
	{
		Window  w = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
		return w != null ? w : TngSwing.mainWindow;
	}

	private void jbInit() throws Exception
	{
		// The user cannot close the dialog; only the dispose queued after compute ends it.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		jPanel.setLayout(gridBagLayout1);
		jText.setText(getTitle());
		jProgress.setIndeterminate(true);
		jPanel.add(jText, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(12, 12, 6, 12), 0, 0));
		jPanel.add(jProgress, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 12, 12, 12), 0, 18));
		getContentPane().add(jPanel, BorderLayout.NORTH);
		setSize(new Dimension(460, 120));
	}

	/** added content (console) under the progress bar */
	protected void addContent(java.awt.Component c, Dimension size)
	{
		getContentPane().add(c, BorderLayout.CENTER);
		setSize(size);
	}

	/** the work itself, runs outside of the event thread */
	public abstract void compute() throws Exception;

	public static boolean isAnyActive()
	{
		return counter > 0;
	}

	/**
	 * Runs compute() and waits for its end.
	 * @throws Exception the error thrown by compute()
	 */
	public void execute() throws Exception
	{
		counter++;
		try {
			setLocationRelativeTo(getOwner());
			if (SwingUtilities.isEventDispatchThread())
			{
				Thread  t = new Thread(new Runnable() {
					public void run() {
						runCompute();
						SwingUtilities.invokeLater(new Runnable() {
							public void run() { dispose(); }
						});
					}
				}, "PanelWorker");
				t.start();
				// dispose is queued on the event thread, which is busy in this call. The modal
				// loop therefore handles it only after the dialog is shown, even if compute has
				// already ended.
				setVisible(true);	/* modal: returns after dispose */
				// The worker ends right after queuing dispose; joining makes sure it has finished
				// before error is read.
				t.join();
			}
			else
			{
				SwingUtilities.invokeLater(new Runnable() {
					// Show and the later dispose pass through the event queue in that order, so
					// the dialog is never shown after the work has been disposed.
					public void run() { setModal(false); setVisible(true); }
				});
				runCompute();
				SwingUtilities.invokeLater(new Runnable() {
					public void run() { dispose(); }
				});
			}
		}
		finally {
			counter--;
		}

		if (error instanceof Exception)
			throw (Exception) error;
		if (error instanceof Error)
			throw (Error) error;
	}

	private void runCompute()
	{
		try {
			compute();
		}
		catch (Throwable e) {
			error = e;
		}
	}

	/*-----------------------------------------------------------------------*/
	/* TngProgressable (called from compute) */
	public void start(final String text)
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				jText.setText(text);
				jProgress.setIndeterminate(true);
				jProgress.setValue(0);
			}
		});
	}

	public void setMax(final int max)
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// For example, setMax(0) makes the bar indeterminate with maximum 1, avoiding a
				// zero range, while setMax(50) gives a determinate bar from 0 to 50.
				jProgress.setIndeterminate(max <= 0);
				jProgress.setMaximum(Math.max(max, 1));
			}
		});
	}

	public void setProgress(final int position)
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run() { jProgress.setValue(position); }
		});
	}

	public void end()
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				jProgress.setIndeterminate(false);
				jProgress.setValue(jProgress.getMaximum());
			}
		});
	}
}
