/*
 * Appends terminal documents to a daily journal file and reads them back in the same line format.
 * Each head field goes through clean, so the head stays one line of six '|'-separated fields.
 * readDocuments turns empty fields back into null. writeDocumentToLastFile is separate: it
 * overwrites its file with the raw document text instead of appending a journal record.
 */
package devices;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;

import library.Nat;

/**
 * Terminal receipt journal: one text file a day. A document is a head line
 * "#DOC|time|type|M or C|autrCode|error", its body lines each prefixed with '>', and "#END".
 */
public class TerminalJrn {

	private static final String HEAD = "#DOC";
	private static final String END = "#END";
	private static final char SEP = '|';

	/**
	 * The head is written before the body, and "#END" after it, so readDocuments can tell where
	 * each record starts and stops.
	 */
	public static void writeDocument(File file, TerminalDocument doc) throws Exception {
		mkdirs(file);
		try (Writer w = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
			StringBuilder h = new StringBuilder(HEAD);
			h.append(SEP).append(clean(doc.time));
			h.append(SEP).append(clean(doc.type));
			h.append(SEP).append(doc.seller ? 'M' : 'C');
			h.append(SEP).append(clean(doc.autrCode));
			h.append(SEP).append(clean(doc.error));
			w.write(h.append('\n').toString());
			if (doc.body != null) {
				// One trailing newline is dropped because readDocuments adds '\n' after every body
				// line. For example, "a\nb\n" is written as ">a" and ">b" and is read back as
				// "a\nb\n". A null body writes no lines and is read back as "".
				String body = doc.body.endsWith("\n") ? doc.body.substring(0, doc.body.length() - 1) : doc.body;
				for (String line : body.split("\n", -1)) w.write(">" + line + "\n");
			}
			w.write(END + "\n");
		}
	}

	public static void writeDocumentToLastFile(File file, String document) throws Exception {
		mkdirs(file);
		// read back with new String(bytes), so the platform charset is used here too
		try (FileOutputStream os = new FileOutputStream(file, false)) {
			os.write(document.getBytes());
		}
	}

	public static void readDocuments(File file, List<TerminalDocument> documents) throws Exception {
		if (!file.isFile()) return;
		// A record becomes a document only when its "#END" is reached, so a record cut off at the
		// end of the file is not added.
		try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
			TerminalDocument doc = null;
			StringBuilder body = new StringBuilder();
			String line;
			while ((line = r.readLine()) != null) {
				// A new head resets the body, so an open record that had no "#END" is dropped.
				// Lines outside a record are ignored.
				if (line.startsWith(HEAD + SEP)) {
					String[] f = line.split("\\|", -1);
					doc = new TerminalDocument();
					doc.time = field(f, 1);
					doc.type = field(f, 2);
					doc.seller = "M".equals(field(f, 3));
					doc.autrCode = field(f, 4);
					doc.error = field(f, 5);
					body.setLength(0);
				} else if (doc != null && line.equals(END)) {
					doc.body = body.toString();
					documents.add(doc);
					doc = null;
				} else if (doc != null && line.startsWith(">")) {
					body.append(line, 1, line.length()).append('\n');
				}
			}
		}
	}

	private static void mkdirs(File file) throws Exception {
		// The absolute form makes sure a bare file name still has a parent directory to create.
		File dir = file.getAbsoluteFile().getParentFile();
		if (dir != null && !dir.isDirectory() && !dir.mkdirs())
			throw new Exception(Nat.x("Nie je možné vytvoriť adresár %1", dir.getAbsolutePath()));
	}

	private static String clean(String s) {
		// A null value is written as an empty field, and field reads an empty field back as null.
		return s == null ? "" : s.replace(SEP, '/').replace('\n', ' ');
	}

	private static String field(String[] f, int i) {
		return i < f.length && f[i].length() > 0 ? f[i] : null;
	}
}
