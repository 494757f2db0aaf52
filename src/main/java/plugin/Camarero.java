/*
 * Reads fixed-width order lines from ".pda" files in a configured directory into one record per
 * line, then disposes of each file after import. getFiles lists and sorts matching files,
 * getFirstFile picks the first one from camareroDir, parseFile checks the header line and hands
 * each later line to parseLine, and fileImported deletes or renames the file. The static enabled
 * flag and camareroDir are shared settings that checkConfig validates. activateLastApplication
 * sends Alt+Tab, and beforeLoadCamarero shows a modal message dialog.
 */
package plugin;

import java.awt.Robot;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Vector;

import library.FixFieldsParser;
import library.Nat;
import library.TngUtilities;

import panels.PanelMsgDelay;
import panels.TngDlg;

import swing.TngSwing;

public final class Camarero {

	public static final String DEF_DIR = "camarero";

	public static boolean enabled;
	public static String camareroDir;

	public String operacia;
	public int casnik;
	/**
	 * Holds this value until parseLine overwrites it from the line.
	 */
	public int zakaznik = 99999999;
	public String stol;
	public String tovar;
	public BigDecimal mnozstvo;
	public BigDecimal cena;
	public BigDecimal zlava;

	private static final String OP_STORNO = "S";

	private static final int FIELD_OPERACIA = 0;
	private static final int FIELD_CASNIK = 1;
	private static final int FIELD_STOL = 2;
	private static final int FIELD_TOVAR = 3;
	private static final int FIELD_MNOZSTVO = 4;
	private static final int FIELD_CENA = 5;
	private static final int FIELD_ZAKAZNIK = 6;
	private static final int FIELD_ZLAVA = 7;

	/**
	 * One entry per field, in the same order as the FIELD_ indexes above.
	 */
	private static final FixFieldsParser parser = new FixFieldsParser(
		new int[]{
			1,   // operacia
			3,   // casnik
			12,  // stol
			13,  // tovar
			6,   // mnozstvo
			7,   // cena
			8,   // zakaznik
			5    // zlava
		}
	);

	// <editor-fold defaultstate="collapsed" desc="Camarero.Camarero()">
	private Camarero() {}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="boolean Camarero.isEnabled()">
	public static boolean isEnabled() {
		return enabled;
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="void Camarero.checkConfig()">
	public static void checkConfig() {
		if (!enabled) {
			return;
		}
		if (camareroDir == null || camareroDir.length() == 0) {
			TngSwing.msgWarning(Nat.x("Pokladnica má aktívny modul CAMARERO, ale nie je nakonfigurovaný CAMARERO adresár"));
		}
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="void Camarero.parseLine(String line) throws Exception">
	public void parseLine(String line) throws Exception {
		// The length must match exactly, so a line that is one character shorter or longer is
		// rejected before any field is read.
		if (line.length() != parser.getSize()) {
			throw new Exception(Nat.x("Riadok má dĺžku %1 znakov, požaduje sa %2 znakov",
				line.length(), parser.getSize()));
		}
		operacia = parser.getFieldString(line, FIELD_OPERACIA);
		casnik = parser.getFieldInt(line, FIELD_CASNIK);
		zakaznik = parser.getFieldInt(line, FIELD_ZAKAZNIK);
		stol = parser.getFieldString(line, FIELD_STOL);
		tovar = parser.getFieldString(line, FIELD_TOVAR);
		mnozstvo = parser.getFieldBigDecimal(line, FIELD_MNOZSTVO, 2);
		// A storno line reverses the item, so a quantity of 2.00 becomes -2.00.
		if (operacia.equals(OP_STORNO)) {
			mnozstvo = mnozstvo.negate();
		}
		cena = parser.getFieldBigDecimal(line, FIELD_CENA, 2);
		zlava = parser.getFieldBigDecimal(line, FIELD_ZLAVA, 2);
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="BigDecimal Camarero.parseFile(Vector<Camarero> tags, File file) throws Exception">
	public static BigDecimal parseFile(Vector<Camarero> tags, File file) throws Exception {

		BigDecimal suma = null;
		BufferedReader in = null;
		// Cleared first so the vector holds only this file's records; if parsing fails, it keeps
		// the records read before the failing line.
		tags.clear();
		int row = 0;
		try {
			in = new BufferedReader(new FileReader(file));
			String line;

			line = in.readLine();
			if (line == null) {
				throw new Exception(Nat.x("Súbor je prázdny"));
			}
			// The header line counts as row 1 but is never parsed into a record.
			++row;

			if (!line.startsWith("T")) {
				throw new Exception(Nat.x("Prvý riadok v súbore nezačína znakom 'T'"));
			}

			// Each following line becomes one record, so a file with only a header yields an empty
			// vector.
			while ((line = in.readLine()) != null) {
				++row;

				Camarero tag = new Camarero();
				tag.parseLine(line);

				tags.add(tag);
			}
		} catch (Throwable e) {
			// Every failure, including read errors and parse errors, is rewrapped as one Exception
			// carrying the path, the row (for example "3. riadok" when the third line fails) and
			// the original message.
			String h = Nat.x("Chyba pri analýze Camarero súboru %1", file.getAbsolutePath());
			if (row > 0) {
				h = h + ", " + Nat.x("%1. riadok", row);
			}
			h = h + ": " + e.getMessage();
			throw new Exception(h);
		} finally {
			// Runs on success and on error, so the reader is closed either way.
			TngUtilities.closeSafe(in);
		}
		row = 0;
		return suma;
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="File[] Camarero.getFiles(String path) throws Exception">
	public static File[] getFiles(String path) throws Exception {

		// Accepts only regular files whose name ends in ".pda" in any letter case.
		FileFilter ff = new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				if (!pathname.isFile()) {
					return false;
				}
				String name = pathname.getName().toLowerCase();
				return name.endsWith(".pda");
			}
		};

		File[] files = new File(path).listFiles(ff);
		// listFiles returns null when the path is not a directory or cannot be read.
		if (files == null) {
			throw new Exception(Nat.x("Chyba pri zisťovaní zoznamu súborov z adresára %1", path));
		}
		// Sorting by pathname makes files come out in name order, so getFirstFile picks the lowest
		// name.
		Arrays.sort(files);
		return files;
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="File Camarero.getFirstFile() throws Exception">
	public static File getFirstFile() throws Exception {
		File[] files = getFiles(camareroDir);
		// Returns null when no matching file exists, which fileImported ignores.
		if (files.length == 0) {
			return null;
		}
		return files[0];
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="void Camarero.fileImported(File file, boolean ok)">
	public static void fileImported(File file, boolean ok) {
		if (file == null) {
			return;
		}
		if (ok) {
			if (!file.delete()) {
				TngSwing.msgError(Nat.x("Súbor %1 nie je možné zmazať", file.getAbsolutePath()));
			}
		} else {
			// A failed file gets a ".err" suffix, so the ".pda" filter no longer picks it up on
			// the next scan.
			if (!file.renameTo(new File(file.getAbsolutePath() + ".err"))) {
				TngSwing.msgError(Nat.x("Súbor %1 nie je možné zmazať", file.getAbsolutePath()));
			}
		}
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="void Camarero.activateLastApplication()">
	public static void activateLastApplication() {
		// Activate last application
		try {
			java.awt.Robot robot = TngSwing.getRobot();
			// Locking the shared robot keeps this key sequence from interleaving with other code
			// using the same instance.
			synchronized (robot) {
				// Holding Alt while tapping Tab switches to the previously active window.
				robot.keyPress(java.awt.event.KeyEvent.VK_ALT);
				robot.keyPress(java.awt.event.KeyEvent.VK_TAB);
				robot.keyRelease(java.awt.event.KeyEvent.VK_TAB);
				robot.keyRelease(java.awt.event.KeyEvent.VK_ALT);
			}
		} catch (Throwable e) {
			TngSwing.exceptionShow(e);
		}
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="boolean Camarero.beforeLoadCamarero()">
	public static boolean beforeLoadCamarero() {

		PanelMsgDelay d = new PanelMsgDelay();
		d.setTitle(TngUtilities.applicationTitle);
		d.setData(Nat.x("Načítanie objednávky"), 1);

		// Returns the outcome of the modal dialog.
		return TngDlg.runModal(d, TngDlg.FLAG_NONE);
	}
	// </editor-fold>

}
