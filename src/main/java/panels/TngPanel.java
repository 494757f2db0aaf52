package panels;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JPanel;

import swing.TngValidationError;
import swing.component.TngButton;

/**
 * Base panel of the forms shown by TngDlg. The dialog drives the cycle
 * doBeforeShow, doAfterShow, doValidate, doSave / doCancel over all embedded panels.
 */
public class TngPanel
		extends JPanel
{
	private String  title = null;

	/*-----------------------------------------------------------------------*/
	public TngPanel()
	{
		super();
	}

	/*-----------------------------------------------------------------------*/
	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	/*-----------------------------------------------------------------------*/
	/** size of the panel by its layout (TngDlg takes it as preferred size) */
	public void setOptimalSize()
	{
		setSize(getPreferredSize());
	}

	/** height by the layout, width kept when already set */
	public void setOptimalHeight()
	{
		Dimension  p = getPreferredSize();
		int  w = getWidth() > 0 ? getWidth() : p.width;
		setSize(w, p.height);
		if (getWidth() > p.width)
			setPreferredSize(new Dimension(w, p.height));
	}

	/*-----------------------------------------------------------------------*/
	/* cycle methods overridden by forms */
	public boolean doBeforeShow()
	{
		return true;
	}

	public void doAfterShow()
	{
	}

	public void doValidate(TngValidationError errors)
	{
	}

	public boolean doSave() throws Exception
	{
		return true;
	}

	public boolean doCancel() throws Exception
	{
		return true;
	}

	/** called on the top panel before validation (pending edits); false keeps the dialog open */
	public boolean doInitSaveTopPanel() throws Exception
	{
		return true;
	}

	/** called when the dialog of the panel is closed */
	public void dispose()
	{
	}

	/*-----------------------------------------------------------------------*/
	/* access to the owning dialog */
	private TngDlg getDlg()
	{
		Container  c = getTopLevelAncestor();
		return c instanceof TngDlg ? (TngDlg) c : null;
	}

	public void dlgOkAction()
	{
		TngDlg  d = getDlg();
		if (d != null)
			d.buttonOkAction();
	}

	public void dlgCancelAction()
	{
		TngDlg  d = getDlg();
		if (d != null)
			d.buttonCancelAction();
	}

	public void dlgCloseButton(TngButton b)
	{
		TngDlg  d = getDlg();
		if (d != null)
			d.setCloseButton(b);
	}

	/*-----------------------------------------------------------------------*/
	/* recursive operations over all TngPanels of a container (depth first) */
	private interface Visitor
	{
		boolean visit(TngPanel p) throws Exception;
	}

	private static boolean visitAll(Container c, Visitor v) throws Exception
	{
		if (c instanceof TngPanel && !v.visit((TngPanel) c))
			return false;
		for (Component child : c.getComponents())
		{
			if (child instanceof Container && !visitAll((Container) child, v))
				return false;
		}
		return true;
	}

	private static boolean visitSafe(Container c, Visitor v)
	{
		try {
			return visitAll(c, v);
		}
		catch (Exception e) {
			swing.TngSwing.exceptionShow(e);
			return false;
		}
	}

	/**
	 * Calls doBeforeShow of all panels; false when any of them refuses to show.
	 * A window gets disposing of its panels when it is closed.
	 */
	public static boolean beforeShowAll(Container c)
	{
		if (c instanceof Window)
		{
			final Window  w = (Window) c;
			w.addWindowListener(new WindowAdapter() {
				public void windowClosed(WindowEvent e) {
					w.removeWindowListener(this);
					disposeAll(w);
				}
			});
		}
		return visitSafe(c, p -> p.doBeforeShow());
	}

	public static void afterShowAll(Container c)
	{
		visitSafe(c, p -> { p.doAfterShow(); return true; });
	}

	public static void disposeAll(Container c)
	{
		visitSafe(c, p -> { p.dispose(); return true; });
	}

	/** validates all panels; errors are shown and the first wrong component gets focus */
	public static boolean validateContainerAndShow(Container c)
	{
		final TngValidationError  errors = new TngValidationError();
		if (!visitSafe(c, p -> { p.doValidate(errors); return true; }))
			return false;
		return errors.show();
	}

	public static boolean saveAll(Container c) throws Exception
	{
		return visitAll(c, p -> p.doSave());
	}

	public static boolean cancelAll(Container c) throws Exception
	{
		return visitAll(c, p -> p.doCancel());
	}

	/** enables or disables all components of a container recursively */
	public static void enableContent(Container c, boolean enabled)
	{
		for (Component child : c.getComponents())
		{
			child.setEnabled(enabled);
			if (child instanceof Container)
				enableContent((Container) child, enabled);
		}
	}
}
