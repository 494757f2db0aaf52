/*
 * Shows a caught throwable inside a modal TngDlg, with a wrapped description above a details area.
 * runModalOrExit builds the panel, fills both text areas through setData and runs the dialog. The
 * dialog calls back through getTopLevelAncestor: doBeforeShow relabels the custom button as
 * program exit, doAfterShow focuses a button, and doSave asks for confirmation and exits only when
 * the save came from that custom button.
 */
package panels;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.SwingConstants;

import library.Nat;
import library.TngUtilities;

import swing.Icons;
import swing.TngSwing;
import swing.component.TngLabel;
import swing.component.TngScrollPane;
import swing.component.TngTextArea;

/**
 * Exception panel content on modal dialog - exception details in right data format
 * (with nested exceptions and stack trace).
 */
public class TngPanelException
		extends TngPanel
{
	private GridBagLayout gridBagLayout1 = new GridBagLayout();
	private TngLabel jLabel1 = new TngLabel();
	private TngLabel jLabel2 = new TngLabel();
	private TngScrollPane jScrollPane1 = new TngScrollPane();
	private TngScrollPane jScrollPane2 = new TngScrollPane();
	private TngTextArea jText = new TngTextArea();
	private TngTextArea  jStack = new TngTextArea();

	/**
	 * @throws java.lang.Exception
	 */
	public TngPanelException() throws Exception
	{
		jbInit();
	}

	/*-----------------------------------------------------------------------*/
	/**
	 * @throws java.lang.Exception
	 */
	private void jbInit() throws Exception {
		this.setLayout(gridBagLayout1);
		this.setTitle(Nat.x("Chyba"));
		// TngDlg.resolveSize keeps a nonzero content size as the preferred size before pack, so
		// this sets the dialog's initial form size.
		this.setSize(new Dimension(672, 485));
		jLabel1.setText(Nat.x("Popis"));
		jLabel1.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel2.setText(Nat.x("Podrobnosti"));
		jLabel2.setHorizontalAlignment(SwingConstants.LEFT);
		this.add(jLabel1, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 2, 6), 0, 0));
		this.add(jLabel2, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 0, 0, 0), 0, 0));
		jScrollPane1.getViewport().add(jText, null);
		// Extra height is split by weighty 0.2 against 1.0 below, e.g. 120 spare pixels give 20 to
		// the description and 100 to the details.
		this.add(jScrollPane1, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.2
			,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		jScrollPane2.getViewport().add(jStack, null);
		this.add(jScrollPane2, new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0
			,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		jText.setReadOnly(true);
		jText.setMargin(new Insets(3, 7, 3, 7));
		jText.setLineWrap(true);
		jText.setWrapStyleWord(true);
		jStack.setReadOnly(true);
		jStack.setMargin(new Insets(3, 7, 3, 7));
	}

	/*-----------------------------------------------------------------------*/
	private void setData(Throwable e) {
		this.jText.setText(TngUtilities.exceptionTextFull(e));
		this.jStack.setText(TngUtilities.exceptionDetails(e));
	}

	/*-----------------------------------------------------------------------*/
	@Override
	public boolean doBeforeShow()
	{
		/* turn the custom button of the dialog into a program exit button */
		Container  parent = this.getTopLevelAncestor();
		if (parent instanceof TngDlg)
		{
			TngDlg  d = (TngDlg) parent;
			d.jCustom.setText(Nat.x("Ukončenie programu"));
			d.jCustom.setIcon(Icons.getIcon("button_exit.png"));
		}
		return true;
	}

	/*-----------------------------------------------------------------------*/
	@Override
	public void  doAfterShow()
	{
		/* set proper button focus */
		Container parent = this.getTopLevelAncestor();
		if (parent instanceof TngDlg)
		{
			TngDlg  d = (TngDlg) parent;
			d.setButtonFocus();
		}
	}

	/*-----------------------------------------------------------------------*/
	@Override
	public boolean doSave() throws Exception
	{
		// The dialog sets ACTION_CUSTOM only in doCustom and ACTION_SAVE in doSave, so only the
		// custom button reaches the exit question.
		boolean  custom = ((TngDlg) this.getTopLevelAncestor()).getSaveAction() == TngDlg.ACTION_CUSTOM;
		if (!custom)
			return true;

		// Answering no returns false, which makes saveAll fail and leaves the dialog open.
		if (!TngSwing.msgAsk(Nat.x("Naozaj si želáte ukončiť program?")))
			return false;
		System.exit(0);
		// System.exit does not return normally; this line only satisfies the return type.
		return false;
	}

	/**
	 * Show exception modally in dialog
	 * @param e thrown exception
	 */
	public static void runModalOrExit (Throwable e)
	{
		try {
			TngPanelException p = new TngPanelException();
			p.setData(e);
			// Next is wired to the dialog's cancel path, so it closes without saving.
			// FLAG_EXCEPTION makes a failure while building the dialog print its stack trace
			// instead of going to TngSwing.exceptionShow.
			TngDlg.runModal(p, TngDlg.FLAG_NEXT | TngDlg.FLAG_CUSTOM | TngDlg.FLAG_EXCEPTION);
		}
		catch (Throwable e2) {
			// Failures while building or showing the dialog are only logged here.
			TngUtilities.exceptionLog(e2);
		}
	}
}
