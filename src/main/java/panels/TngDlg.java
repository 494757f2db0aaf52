package panels;

import design.Design;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import kasa.Glass;
import kasa.Kasa;
import kasa.KasaShare;

import library.Nat;

import swing.Icons;
import swing.TngSwing;
import swing.TngTouchable;
import swing.TngWaitCursor;
import swing.component.TngButton;
import swing.component.TngButtonCancel;
import swing.component.TngButtonNext;
import swing.component.TngButtonOk;

/**
 * Modal dialog (dialog window) with class structure similar to window
 * panel implemented by TngPanel or TngDlgPanel (see same methods).
 */
public class TngDlg
		extends JDialog
{
	public static final int  FLAG_NONE = 0;
	public static final int  FLAG_OK = 1;
	public static final int  FLAG_CANCEL = 2;
	public static final int  FLAG_NEXT = 4;
	public static final int  FLAG_CUSTOM = 8;
	public static final int  FLAG_KEYBOARD = 16;
	public static final int  FLAG_RESIZE_X = 32;
	public static final int  FLAG_RESIZE_Y = 64;
	public static final int	 FLAG_EXCEPTION = 128;

	public static final int  ACTION_SAVE = 1;
	public static final int  ACTION_CUSTOM = 2;

	private int  flag = FLAG_NONE;

	/** whether operation on form ended with saving */
	private boolean  saved = false;

	private boolean  keyboardShowing = false;

	private JPanel mainPanel = new JPanel();
	private JPanel bottomPanel = new JPanel();
	private Component  jContent = new JButton();
	private GridBagLayout gridBagLayout1 = new GridBagLayout();
	public TngButtonOk jOk = new TngButtonOk();
	public TngButtonCancel jCancel = new TngButtonCancel();
	public TngButtonNext jNext = new TngButtonNext();
	public TngButton jCustom = new TngButton();
	public TngButton jCloseButton = null;
	private GridBagLayout gridBagLayout3 = new GridBagLayout();
	private JSeparator jSeparator1 = new JSeparator();

	/*-----------------------------------------------------------------------*/
	/**
	 * Runs modal dialog
	 * @param content content component (may be TngPanel)
	 * @param flag buttons to show in resulting dialog
	 * @return true, if user pressed OK button and data were saved
	 */
	public static boolean runModal (
			Component content,
			int flag)
	{
		return runModal(content, flag, 0, 0, null);
	}

	public static boolean runModal(
			Component content,
			int flag,
			int width,
			int height)
	{
		return runModal(content, flag, width, height, null);
	}

	public static boolean runModal(
			Component content,
			int flag,
			int width,
			int height,
			Component contextFor)
	{
		TngDlg  d = new TngDlg(TngSwing.mainWindow, content, null, flag);

		boolean  keyboard = (flag & FLAG_KEYBOARD) != 0;
		Dimension freeSize = new Dimension(Design.width, Design.height);

		d.setKeyboardShowing(keyboard);
		// The keyboard is built only in a running Kasa with a touch panel configured; otherwise
		// the flag only records keyboardShowing.
		if (keyboard && Kasa.getInstance() != null && KasaShare.config.touchPanel)
		{	/* create keyboard and leave the free space above it for the form */
			freeSize = d.createKeyboard(freeSize);
		}

		/* resolve size and displaying position */
		d.resizeContent(freeSize, width, height);
		if (contextFor == null)
			TngSwing.windowCenter(d, freeSize);
		else
			d.setLocationRelativeTo(contextFor);

		return d.showModal();
	}

	/**
	 * Creates virtual keyboard and returns updated size to use for normal panel.
	 */
	private Dimension createKeyboard (Dimension freeSize)
	{
		PanelKeyboard key = new PanelKeyboard(this);

		/* virtual keyboard position: bottom right, full width if too little free space */
		int w = TngSwing.mainWindow.getWidth() - key.getWidth();
		if (w < 100)
		{
			key.setSize(freeSize.width, key.getSize().height);
			w = 0;
		}
		key.setLocation(
				TngSwing.mainWindow.getX() + w,
				TngSwing.mainWindow.getY() + TngSwing.mainWindow.getHeight() - key.getHeight());
		key.setVisible(true);
		// The form gets the height above the keyboard. For example, a free height of 768 with a
		// 300 px keyboard leaves 468.
		return new Dimension(freeSize.width, freeSize.height - key.getSize().height);
	}

	/*-----------------------------------------------------------------------*/
	public void setKeyboardShowing(boolean keyboardShowing)
	{
		this.keyboardShowing = keyboardShowing;
	}

	/*-----------------------------------------------------------------------*/
	/*
	 * Constructor
	 */
	private TngDlg (
			JFrame  parent,
			Component  content,
			String  title,
			int  flag)
	{
		super(parent, resolveTitle(title, content));
		this.jContent = content;
		this.flag = flag;

		try {
			jbInit();
		}
		catch (Exception e) {
			// With FLAG_EXCEPTION a failure is only printed instead of going to
			// TngSwing.exceptionShow; the exception panel sets this flag for its own dialog.
			if ((flag & FLAG_EXCEPTION) != 0)
				e.printStackTrace();
			else
				TngSwing.exceptionShow(e);
		}
	}

	/** if no title given, get it from TngPanel */
	public static String resolveTitle (String def, Component content)
	{
		// An explicit title wins; content other than a TngPanel gets no title.
		if (def != null)
			return def;
		if (content instanceof TngPanel)
			return ((TngPanel) content).getTitle();
		else
			return null;
	}

	/*-----------------------------------------------------------------------*/
	/**
	 * Panel initialization
	 */
	private void jbInit() throws Exception {
		mainPanel.setLayout(gridBagLayout3);
		bottomPanel.setLayout(gridBagLayout1);
		// Closing by X goes through this_windowClosing, so the window closes only when a button
		// path calls dispose().
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		setGlassPane(new Glass());
		setIconImage(Icons.getIcon("empty_image.png").getImage());
		// pack() in resolveSize replaces this size.
		setSize(new Dimension(612, 300));
		addComponentListener(new java.awt.event.ComponentAdapter() {
			public void componentShown(ComponentEvent e) {
				this_componentShown();
				}
		});
		jOk.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				buttonOkPressed();
			}
		});
		jCancel.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				buttonCancelPressed();
			}
		});
		// Next runs the cancel path, so it drops changes and closes without setting saved.
		jNext.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				buttonCancelPressed();
			}
		});
		jCustom.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				buttonCustomPressed();
			}
		});
		jCustom.setIcon(Icons.getIcon("button_custom.png"));
		jCustom.setText(Nat.x("Podrobnosti"));
		jCustom.setHitKey(KeyEvent.VK_F3);
		jCustom.setFocusable(true);
		bottomPanel.add(jOk,
				new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		bottomPanel.add(jCustom,
				new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		bottomPanel.add(jCancel,
			new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
			,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		bottomPanel.add(jNext,
			new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0
			,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		// Rows: content 1, separator 2, buttons 3.
		mainPanel.add(jContent, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
			,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(12, 12, 6, 12), 0, 0));
		mainPanel.add(bottomPanel,
			new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 12, 3, 10), 0, 0));
		mainPanel.add(jSeparator1,
			new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 12, 3, 12), 0, 0));
		add(mainPanel);
		addWindowListener(new WindowAdapter() {
			public void windowActivated(WindowEvent e) {
				this_windowActivated();
			}
			public void windowDeactivated(WindowEvent e) {
				this_windowDeactivated(e);
			}
			public void windowClosing(WindowEvent e) {
				this_windowClosing();
			}
		});
		
		resolveButtons();
		resolveSize();
	}

	/*-----------------------------------------------------------------------*/
	/**
	 * Resolve size of dialog (form grid layout)
	 */
	private void resolveSize() {
		/* keep initial content size as preferred size before pack call */
		Dimension s = jContent.getSize();
		if (s != null && s.width > 0 && s.height > 0)
			jContent.setPreferredSize(s);

		pack();
	}

	/*-----------------------------------------------------------------------*/
	/**
	 * Recompute buttons layout
	 */
	private void resolveButtons()
	{
		jOk.setVisible((flag & FLAG_OK) != 0);
		jCancel.setVisible((flag & FLAG_CANCEL) != 0);
		jNext.setVisible((flag & FLAG_NEXT) != 0);
		jCustom.setVisible((flag & FLAG_CUSTOM) != 0);

		// With no buttons requested, the button row and separator are hidden, so the content fills
		// the dialog.
		bottomPanel.setVisible(jOk.isVisible() || jCancel.isVisible() || jNext.isVisible() || jCustom.isVisible());
		jSeparator1.setVisible(jOk.isVisible() || jCancel.isVisible() || jNext.isVisible() || jCustom.isVisible());

		/* OK and Cancel buttons of equal size */
		int  w = Math.max(jOk.getPreferredSize().width, jCancel.getPreferredSize().width);
		int  h = Math.max(jOk.getPreferredSize().height, jCancel.getPreferredSize().height);
		Dimension  dim = new Dimension(w, h);
		jOk.setPreferredSize(dim);
		jCancel.setPreferredSize(dim);
	}

	/*-----------------------------------------------------------------------*/
	/**
	 * Resolve content size of dialog. May be preset size (from program) or
	 * preferred size (from form design).
	 */
	public void resizeContent (
			Dimension freeSize,
			int width,
			int height)
	{
		/* use component size if not set */
		if (width < 1)
			width = this.getSize().width;
		if (height < 1)
			height = this.getSize().height;

		/* decrease size if non fit into usable screen space */
		if (width > freeSize.width)
			width = freeSize.width;
		if (height > freeSize.height)
			height = freeSize.height;

		if ((flag & FLAG_RESIZE_X) != 0)
			width = freeSize.width;
		if ((flag & FLAG_RESIZE_Y) != 0)
			height = freeSize.height;

		setSize(width, height);
	}

	/*-----------------------------------------------------------------------*/
	/** count of modal dialog showing now (for change of global Kasa glassPane) */
	private static int  counter = 0;

	public static boolean isAnyActive()
	{
		return counter > 0;
	}

	/**
	 * Show dialog modally
	 * @return true, if OK/Save button pressed and data saved
	 */
	public boolean showModal()
	{
		Kasa k = Kasa.getInstance();
		// The counter is static and shared by nested dialogs, so the main Kasa glass pane is shown
		// only by the outermost dialog and hidden only when the last one closes. For example, A
		// opens (1), B opens from A (2), B closes (1) and the pane stays visible.
		if (counter == 0 && k != null)
			k.setGlassPaneVisible(true);
		counter++;

		// Reset so that each showing reports only its own result.
		this.saved = false;
		// Modality must be set before setVisible(true) so that the call blocks until dispose();
		// otherwise the counter would drop and saved would be read while the dialog is still open.
		this.setModal(true);	/* set modal really */
		// If a panel refuses to show, the cancel path runs and the dialog is never made visible,
		// so false is returned.
		if (!TngPanel.beforeShowAll(this))
		{	/* close dialog with pressing Cancel automaticaly */
			buttonCancelPressed();
		}
		else
		{
			this.setVisible(true);
		}

		if (--counter == 0 && k != null)
			k.setGlassPaneVisible(false);
		return this.saved;
	}

	/*-----------------------------------------------------------------------*/
	public void setSaved()
	{
		saved = true;
	}

	/*-----------------------------------------------------------------------*/
	public boolean isSaved()
	{
		return this.saved;
	}

	/*-----------------------------------------------------------------------*/
	/*
	 * Recursive validation, save and cancel of embedded panels
	 */
	private int  saveAction = ACTION_SAVE;

	protected boolean doValidate() {
		return TngPanel.validateContainerAndShow(this);
	}
	protected boolean doSave() throws Exception {
		// saveAction is set before saveAll so that panels can read getSaveAction() during their
		// save.
		saveAction = ACTION_SAVE;
		return TngPanel.saveAll(this);
	}
	protected boolean doCancel() throws Exception {
		return TngPanel.cancelAll(this);
	}
	protected boolean doCustom() throws Exception {
		saveAction = ACTION_CUSTOM;
		return TngPanel.saveAll(this);
	}

	public int  getSaveAction()
	{
		return this.saveAction;
	}
	public void  setSaveAction (int action)
	{
		saveAction = action;
	}

	/*-----------------------------------------------------------------------*/
	private void this_componentShown() {
		TngPanel.afterShowAll(this);
	}

	/*-----------------------------------------------------------------------*/
	public void buttonOkAction() {
		jOk.doClick();
	}
	public void buttonCancelAction() {
		jCancel.doClick();
	}
	public void buttonNextAction() {
		jNext.doClick();
	}
	public void buttonCustomAction() {
		jCustom.doClick();
	}

	/*-----------------------------------------------------------------------*/
	/**
	 * Save changes, close dialog (OK).
	 * Calls doValidate() and doSave() for embedded panels recursively.
	 */
	protected void buttonOkPressed() {
		try {
			/* firstly, init save content of embedded topPanel (for changing data
			 * after last focus lost, like select &lt;New&gt; to recognize it before
			 * close dialog */
			if (jContent instanceof TngPanel)
			{
				TngPanel  topPanel = (TngPanel) jContent;
				// This runs before validation so that data changed after the last focus loss is
				// taken in first; any false result leaves the dialog open.
				if (!topPanel.doInitSaveTopPanel())	/* topPanel not saved */
					return;
			}

			/* run recursive validation */
			if (!doValidate())
				return;

			/* run recursive save */
			if (!doSave())
				return;

			// saved is set only after validation and save both succeed; an exception is shown and
			// the dialog stays open.
			saved = true;
			dispose();
		}
		catch (Throwable e) {
			TngSwing.exceptionShow(e);
		}
	}

	/*-----------------------------------------------------------------------*/
	/**
	 * Drop all changes and close dialog (Cancel).
	 * Calls doCancel() for embedded panels recursively.
	 */
	protected void buttonCancelPressed()
	{
		try {
			/* run recursive cancel */
			if (!doCancel())
				return;

			dispose();
		}
		catch (Throwable e) {
			TngSwing.exceptionShow(e);
		}
	}

	/*-----------------------------------------------------------------------*/
	/**
	 * Save changes and close dialog (Custom - details...).
	 * Calls special doCustom() for embedded panels recursively.
	 */
	protected void buttonCustomPressed()
	{
		try {
			/* special operation */
			if (!doCustom())
				return;

			dispose();
		}
		catch (Throwable e) {
			TngSwing.exceptionShow(e);
		}
	}

	/*-----------------------------------------------------------------------*/
	/**
	 * Set initial focus for best way of Enter usage.
	 */
	public void setButtonFocus()
	{
		Container focus = null;
		// Priority is OK, Next, Cancel, Custom, so Enter triggers the most likely closing action.
		if (jOk.isVisible())
			focus = jOk;
		else if (jNext.isVisible())
			focus = jNext;
		else if (jCancel.isVisible())
			focus = jCancel;
		else if (jCustom.isVisible())
			focus = jCustom;
		if (focus != null)
			focus.requestFocusInWindow();
	}

	/*-----------------------------------------------------------------------*/
	private void setGlassPaneVisible (boolean visible)
	{
		// Glass panes are switched only while a Kasa instance exists.
		if (Kasa.getInstance() == null)
			return;
		Component g = getGlassPane();
		g.setVisible(visible);
	}

	/*-----------------------------------------------------------------------*/
	private void this_windowActivated()
	{
		/* possible restore timeout cursor -setting */
		TngWaitCursor.windowActivated(this);
		/* hide the glass pane of this dialog */
		setGlassPaneVisible(false);
	}

	/*-----------------------------------------------------------------------*/
	/**
	 * Masks the dialog with its glass pane when another window,
	 * which is not TngTouchable, gets activated.
	 */
	private void this_windowDeactivated(WindowEvent e)
	{
		// A null opposite window means focus left the application, so the dialog is not masked;
		// TngTouchable windows never mask it either.
		if (e.getOppositeWindow() != null && !(e.getOppositeWindow() instanceof TngTouchable))
			setGlassPaneVisible(true);
	}

	/*-----------------------------------------------------------------------*/
	/**
	 * Set button which close dialog when X (close) is clicked (by doClick()).
	 */
	public void setCloseButton (TngButton b)
	{
		jCloseButton = b;
	}

	/*-----------------------------------------------------------------------*/
	private void this_windowClosing()
	{
		/* close button (for non enabled or non visible with "return" action) */
		if (jCloseButton != null && jCloseButton.isVisible())
			jCloseButton.doClick();

		/* press button which closes window */
		else if (jCancel.isVisible())
			this.buttonCancelAction();
		else if (jNext.isVisible())
			this.buttonNextAction();
	}
}
