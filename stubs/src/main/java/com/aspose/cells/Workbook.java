// Stand-in for Aspose Cells (not served): an .xlsx workbook read and written with Apache POI; PDF output is plain text.
package com.aspose.cells;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.crypt.EncryptionMode;
import org.apache.poi.poifs.crypt.Encryptor;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class Workbook {
	private static final int PDF_LINES_PER_PAGE = 55;

	private final XSSFWorkbook book;
	private final Map<XSSFSheet, Worksheet> worksheets = new IdentityHashMap<>();
	private final WorksheetCollection worksheetCollection = new WorksheetCollection();
	private final Settings settings = new Settings();
	private final DocumentProperties documentProperties = new DocumentProperties();
	private boolean encrypted;

	/**
	 * The load options are ignored, unlike Aspose Cells, which reads the format they name.
	 */
	public Workbook(String file, LoadOptions loadOptions) throws IOException {
		try (InputStream inputStream = new FileInputStream(file)) {
			book = new XSSFWorkbook(inputStream);
		}
	}

	public WorksheetCollection getWorksheets() {
		return worksheetCollection;
	}

	public Settings getSettings() {
		return settings;
	}

	public DocumentProperties getBuiltInDocumentProperties() {
		return documentProperties;
	}

	/**
	 * Any call makes save encrypt the .xlsx with the password of the settings.
	 */
	public void setEncryptionOptions(int encryptionType, int keyLength) {
		encrypted = true;
	}

	public void save(String file) throws IOException, GeneralSecurityException {
		for (Worksheet worksheet : worksheets.values()) {
			worksheet.applyPending();
		}
		if (!encrypted || settings.password == null) {
			try (OutputStream outputStream = new FileOutputStream(file)) {
				book.write(outputStream);
			}
			return;
		}
		try (POIFSFileSystem fileSystem = new POIFSFileSystem()) {
			Encryptor encryptor = new EncryptionInfo(EncryptionMode.agile).getEncryptor();
			encryptor.confirmPassword(settings.password);
			try (OutputStream outputStream = encryptor.getDataStream(fileSystem)) {
				book.write(outputStream);
			}
			try (OutputStream outputStream = new FileOutputStream(file)) {
				fileSystem.writeFilesystem(outputStream);
			}
		}
	}

	/**
	 * Writes each sheet as lines of text (its name, then one line per row) to a PDF.
	 */
	public void save(String file, PdfSaveOptions saveOptions) throws IOException {
		DataFormatter formatter = new DataFormatter();
		FormulaEvaluator evaluator = book.getCreationHelper().createFormulaEvaluator();
		List<List<String>> pages = new ArrayList<>();
		for (Sheet sheet : book) {
			List<String> page = new ArrayList<>();
			pages.add(page);
			page.add(sheet.getSheetName());
			for (Row row : sheet) {
				StringBuilder line = new StringBuilder();
				for (org.apache.poi.ss.usermodel.Cell cell : row) {
					line.append(line.length() > 0 ? "   " : "").append(formatter.formatCellValue(cell, evaluator));
				}
				if (page.size() == PDF_LINES_PER_PAGE) {
					page = new ArrayList<>();
					pages.add(page);
				}
				page.add(line.toString());
			}
		}

		// Objects: 1 catalog, 2 page tree, 3 font, then a page and its content for each page.
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		List<Integer> offsets = new ArrayList<>();
		StringBuilder kids = new StringBuilder();
		for (int i = 0; i < pages.size(); i++) {
			kids.append(4 + 2 * i).append(" 0 R ");
		}
		write(pdf, "%PDF-1.4\n");
		writeObject(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>");
		writeObject(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
		writeObject(pdf, offsets, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
		for (int i = 0; i < pages.size(); i++) {
			StringBuilder content = new StringBuilder("BT /F1 8 Tf 10 TL 30 575 Td\n");
			for (String line : pages.get(i)) {
				// Characters outside the range 0x20 to 0xFF print as question marks, since only
				// the standard Helvetica font with WinAnsi encoding is used, unlike Aspose Cells,
				// which keeps such text.
				content.append('(').append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)").replaceAll("[^\\x20-\\xFF]", "?")).append(") '\n");
			}
			content.append("ET");
			writeObject(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 842 595] /Resources << /Font << /F1 3 0 R >> >> /Contents " + (5 + 2 * i) + " 0 R >>");
			writeObject(pdf, offsets, "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream");
		}
		int xref = pdf.size();
		StringBuilder trailer = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
		for (int offset : offsets) {
			trailer.append(String.format("%010d 00000 n \n", offset));
		}
		trailer.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		write(pdf, trailer.toString());
		try (OutputStream outputStream = new FileOutputStream(file)) {
			pdf.writeTo(outputStream);
		}
	}

	private static void writeObject(ByteArrayOutputStream pdf, List<Integer> offsets, String body) throws IOException {
		offsets.add(pdf.size());
		write(pdf, offsets.size() + " 0 obj\n" + body + "\nendobj\n");
	}

	private static void write(ByteArrayOutputStream pdf, String text) throws IOException {
		pdf.write(text.getBytes(StandardCharsets.ISO_8859_1));
	}

	private Worksheet worksheet(XSSFSheet sheet) {
		return worksheets.computeIfAbsent(sheet, Worksheet::new);
	}

	public class WorksheetCollection {

		public int getCount() {
			return book.getNumberOfSheets();
		}

		public Worksheet get(int index) {
			return worksheet(book.getSheetAt(index));
		}

		/**
		 * Appends a copy of the named sheet and returns its index.
		 */
		public int addCopy(String name) {
			book.cloneSheet(indexOf(name));
			return book.getNumberOfSheets() - 1;
		}

		public void removeAt(String name) {
			int index = indexOf(name);
			worksheets.remove(book.getSheetAt(index));
			book.removeSheetAt(index);
		}

		private int indexOf(String name) {
			int index = book.getSheetIndex(name);
			if (index < 0) {
				throw new CellsException("No worksheet named " + name);
			}
			return index;
		}
	}

	public static class Settings {
		private String password;

		public void setPassword(String password) {
			this.password = password;
		}
	}

	public class DocumentProperties {

		public void setAuthor(String author) {
			book.getProperties().getCoreProperties().setCreator(author);
		}
	}
}
