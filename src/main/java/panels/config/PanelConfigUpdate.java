/*
 * Lets a user choose where program updates come from, load the versions found there, and start an
 * update to the chosen version. doAfterShow shows the running version; at a real central site it
 * also reads the central version and update source and preselects the matching source entry.
 * Picking an entry fills or unlocks the path field, and the version button reads versions from
 * that path into the target list. doSave checks the choice against a minimum version and the
 * central version, then hands off to Update.actualizeAndRestart. A static flag, shared by all
 * instances, is set when a panel finishes building and cleared on dispose.
 */
package panels.config;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JFileChooser;

import kasa.AppInfo;
import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.Update;

import library.Nat;
import library.dm.Version;

import panels.TngPanel;
import panels.buttons.ToolsButtonDefault;

import swing.TngSwing;
import swing.TngWaitCursor;
import swing.component.TngComboBox;
import swing.component.TngLabel;
import swing.component.TngTextField;

public class PanelConfigUpdate extends TngPanel {
	
	private GridBagLayout gridBagLayout1 = new GridBagLayout();
	private TngLabel jLabelSource = new TngLabel();
	private TngLabel jLabelVersionActual = new TngLabel();
	private TngLabel jLabelVersionCentral = new TngLabel();
	private TngLabel jLabelVersionTarget = new TngLabel();
	private TngComboBox jSource = new TngComboBox();
	private TngTextField jSourceDetail = new TngTextField();
	private ToolsButtonDefault jSourceButton = new ToolsButtonDefault();
	private TngTextField jVersionCentral = new TngTextField();
	private TngTextField jVersionActual = new TngTextField();
	private TngComboBox jVersionTarget = new TngComboBox();
	private ToolsButtonDefault jVersionTargetButton = new ToolsButtonDefault();
	/**
	 * Backs jVersionTarget. Only the version button fills it, so the target list stays empty until
	 * versions are loaded.
	 */
	private DefaultComboBoxModel versionTargetModel = new DefaultComboBoxModel();
	/**
	 * The version read from the central site in doAfterShow. It is null when the site is not a
	 * real central site or the read returned nothing, and doSave then asks for confirmation.
	 */
	private Version versionCentral;
	
	public PanelConfigUpdate() {
		try{ jbInit(); } catch(Exception e) {TngSwing.exceptionShow(e);}
	}
	
	private void jbInit() throws Exception {
		this.setSize(new Dimension(734, 60));
		this.setTitle(Nat.x("Aktualizácia programu"));
		this.setLayout(gridBagLayout1);

		jLabelSource.setText(Nat.x("Zdroj aktualizácie"));
		jLabelVersionActual.setText(Nat.x("Verzia programu"));
		jLabelVersionCentral.setText(Nat.x("Verzia centrály"));
		jLabelVersionTarget.setText(Nat.x("Požadovaná verzia"));
		this.add(jLabelSource, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
		// The rows are: source 0, running version 1, central version 2, target version 3. The
		// source path spans columns 2 and 3 and takes all spare width.
		this.add(jLabelVersionTarget, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
		this.add(jLabelVersionActual, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
		this.add(jLabelVersionCentral, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
		this.add(jVersionCentral, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 5, 0));
		this.add(jVersionActual, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 5, 0));
		this.add(jVersionTarget, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 5, 0));
		this.add(jSourceDetail, new GridBagConstraints(2, 0, 2, 1, 1.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 1, 0), 0, 0));
		this.add(jSourceButton, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 1, 0), 0, 0));
		this.add(jVersionTargetButton, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
		this.add(jSource, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
		
		jSource.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				jSource_itemStateChanged(e);
			}
		});
		
		jSourceButton.setText(Nat.x("Vybrať"));
		jSourceButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				jSourceDetailButton_actionPerformed();
			}
		});
		jSourceButton.setHightByComponent(jSourceDetail);
		jVersionTargetButton.setText(Nat.x("Načítať verzie"));
		jVersionTargetButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				jVersionTargetButton_actionPerformed();
			}
		});
		jVersionTarget.setModel(versionTargetModel);
		jVersionTargetButton.setHightByComponent(jVersionTarget);
		// The index order (0 web, 1 UPDATE directory, 2 custom) is what jSource_itemStateChanged,
		// doAfterShow and the folder chooser test against.
		jSource.setModel(new DefaultComboBoxModel(new String[] {Nat.x("Tangram WEB")
				,Nat.x("Adresár UPDATE")
				,Nat.x("Vlastný")}));
		// The central version row is hidden unless doAfterShow will read a central version.
		if (!KasaShare.isRealCentrala()) {
			jLabelVersionCentral.setVisible(false);
			jVersionCentral.setVisible(false);
		}
		jVersionCentral.setReadOnly(true);
		jVersionActual.setReadOnly(true);
		jSourceDetail.setColumns(30);
		setOptimalSize();
		// Set last, so it turns true only if every earlier step of jbInit succeeded.
		executing = true;
	}
	
	@Override
	public void dispose() {
		executing = false;
	}
	
	@Override
	public void doAfterShow() {
		// Clearing the selection first makes the later setSelectedIndex fire a SELECTED event even
		// when the index is unchanged, so the listener refills the path field.
		jSource.setSelectedIndex(-1);
		jVersionTarget.setSelectedIndex(-1);
		jVersionActual.setText(AppInfo.VERSION.toString());
		versionCentral = null;
		String source = null;
		if (KasaShare.isRealCentrala()) {
			StringBuilder src = new StringBuilder();
			// The call writes the source into src and returns the central version, which may be
			// null.
			versionCentral = KasaUtilities.readServerVersionAndSource(src, true);
			source = src.toString();
		}
		if (versionCentral == null) jVersionCentral.empty();
		else jVersionCentral.setText(versionCentral.toString());
		// With no central source known, the web source is used. Example: not a real central site
		// gives source null, so index 0 is selected and the listener writes TANGRAM_WEB into the
		// path field.
		if (source == null || source.length() == 0) source = Update.TANGRAM_WEB;
		if (Update.TANGRAM_WEB.equals(source)) jSource.setSelectedIndex(0);
		else if (Update.DIR_UPDATE.equals(source)) jSource.setSelectedIndex(1);
		else {
			// Selecting index 2 only unlocks the field, so the stored path is written after the
			// selection.
			jSource.setSelectedIndex(2);
			jSourceDetail.setText(source);
		}		
	}

	@Override
	public boolean doSave() throws Exception {
		// The password is checked unless notNeedServisePassword was called on this instance.
		if (needPswd && !KasaUtilities.verifyServicePassword()) return false;
		if (jSourceDetail.isEmpty()) return TngSwing.msgNovalid(Nat.x("Zadajte zdroj aktualizácie"),jSourceDetail);
		Version version = (Version)jVersionTarget.getSelectedItem();
		if (version == null) return TngSwing.msgNovalid(Nat.x("Zvoľte požadovanú verziu programu"),jVersionTarget);
		// The floor is the last schema version, or the running version when none is known. A
		// target below it makes compareTo positive and is rejected.
		Version minVersion = KasaShare.lastSchemaVersion; 
		if (minVersion == null) minVersion = AppInfo.VERSION;
		if (minVersion.compareTo(version) > 0) return TngSwing.msgNovalid(Nat.x("Nie je možné aktualizovať program na nižšiu verziu ako %1",minVersion)
																																			,jVersionTarget);
		// At a real central site, an unknown central version asks for confirmation. A target that
		// differs from the central version warns that data export and import will not work, then
		// asks.
		if (KasaShare.isRealCentrala()) {
			if (versionCentral == null) {
				if (!TngSwing.msgAsk(Nat.x("Nie je možné zistiť verziu centrálnej databázy.\nNaozaj si želáte aktualizovať program na verziu %1?",version)))
						return false;
			}
			else 
				if (version.compareTo(versionCentral) != 0 && !TngSwing.msgAsk(Nat.x("Centrálna databáza je verzie %1, po aktualizácii programu na verziu %2 nebude funkčný export a import údajov.\nNaozaj si želáte aktualizovať program?",versionCentral,version)))
					return false;
		}
		Update.actualizeAndRestart(jSourceDetail.getText(),version);
		// False is returned even after the update is started.
		return false;
	}

	private boolean needPswd = true;
	public void notNeedServisePassword() {
		needPswd = false;
	}
	
	private void jSource_itemStateChanged(ItemEvent e) {
		// A combo box also fires DESELECTED for the old item, so ignoring it handles each change
		// once.
		if (e.getStateChange() != ItemEvent.SELECTED) return;
		int selSource = jSource.getSelectedIndex();
		if (selSource == 0) {
			jSourceDetail.setText(Update.TANGRAM_WEB);
			jSourceDetail.setEnabled(false);
			jSourceButton.setEnabled(false);
		}
		else if (selSource == 1) {
			jSourceDetail.setText(Update.DIR_UPDATE);
			jSourceDetail.setEnabled(false);
			jSourceButton.setEnabled(false);
		}
		else if (selSource == 2) {
			jSourceDetail.setEnabled(true);
			jSourceButton.setEnabled(true);
		}
	}

	private void jSourceDetailButton_actionPerformed() {
		int selSource = jSource.getSelectedIndex();
		// The folder chooser opens only for the custom source, since the other two fix the path.
		if (selSource != 2) return;
		JFileChooser chooser = new JFileChooser();
		chooser.setSize(this.getSize());
		// The chooser opens in the directory currently typed, and an approved choice replaces the
		// field with its absolute path.
		chooser.setCurrentDirectory(new File(jSourceDetail.getText()));
		chooser.setDialogTitle(Nat.x("Výber adresára s aktualizáciami"));
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setAcceptAllFileFilterUsed(false);
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) 
			jSourceDetail.setText(chooser.getSelectedFile().getAbsolutePath());
	}

	private void jVersionTargetButton_actionPerformed() {
		try {
			TngWaitCursor.setOn();
			versionTargetModel.removeAllElements();
			String sourcesPath = jSourceDetail.getText();
			List<Version> versions = Update.readVersions(sourcesPath);
			// Items are added from last to first, so the reader's list [a, b, c] appears as c, b,
			// a.
			for (int i = versions.size(); i > 0; i--) versionTargetModel.addElement(versions.get(i-1));
			if (versionTargetModel.getSize() == 0) TngSwing.msgWarning(Nat.x("V zadanom zdroji aktualizácie nebola nájdená žiadna verzia"));
			// The wait cursor is turned off on both the success path and the exception path.
			TngWaitCursor.setOff();
		} catch (Exception f) {
			TngWaitCursor.setOff();
			TngSwing.exceptionShow(f);
		}
	}
	
	private static boolean executing = false;
	public static boolean isExecuting() {return executing;}
}
