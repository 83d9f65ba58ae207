/*
 * Gathers file-system and text helpers: merging an export's two loadfiles, classifying file
 * extensions against a bundled dictionary, and joining paths only to direct children. It also
 * moves directories with merging, checks whether a path is absolute, and opens the localized user
 * guide through a temporary redirect page. Every text loader goes through
 * readFileWithAutodetectEncoding, so all of them share its UTF-8 fallback and BOM removal. The
 * extension dictionary is loaded lazily once, under the class lock, and then shared.
 */
package com.selmevik.utils.general;

import au.com.bytecode.opencsv.CSVReader;

import com.selmevik.workflowfornuix.nuix.ExecutionContext;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.tika.parser.txt.CharsetDetector;
import org.apache.tika.parser.txt.CharsetMatch;

public class FileUtils {
	
	private static final Logger LOGGER = LogManager.getLogger(FileUtils.class);
	/**
	 * Supplies the locale that selects the help folder in showHelp.
	 */
	private static InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
	/**
	 * Null until the first getKnownFileExtension call. If reading the dictionary fails, the set
	 * stays as filled so far and is never reloaded.
	 */
	private static Set<String> knownFileExtensions = null;
	
	/**
	 * Appends loadfile_1.dat to loadfile.dat and then deletes loadfile_1.dat. Returns false and
	 * changes nothing when either file is missing.
	 */
	public static boolean mergeLoadfiles(String exportFolder) throws IOException {
		File loadfile = new File(exportFolder + "/loadfile.dat");
		File loadfilePart = new File(exportFolder + "/loadfile_1.dat");
		
		if (loadfile.exists() && loadfilePart.exists()) {
			String line;
			try (
				BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(loadfile.getAbsoluteFile(), true), StandardCharsets.UTF_8));
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(loadfilePart.getAbsolutePath()), StandardCharsets.UTF_8));
			) {
				// The part's first line is read and discarded, so it is never written to the
				// merged file.
				line = bufferedReader.readLine();
				line = bufferedReader.readLine();
				while (line != null) {
					bufferedWriter.write(line);
					// Every copied line ends with CRLF, whatever the part used. The writer opens
					// in append mode, so copied text starts right after loadfile.dat's current
					// last byte.
					bufferedWriter.write("\r\n");
					line = bufferedReader.readLine();
				}
			}
			loadfilePart.delete();
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns the lowercased text after the last dot when it is listed in the dictionary,
	 * otherwise "Other". For example, "a.tar.GZ" is checked as "gz", and a name with no dot is
	 * checked as a whole. The method is synchronized so the lazy load runs only once.
	 */
	public static synchronized String getKnownFileExtension(String filename) {
		try {
			if (knownFileExtensions == null) {
				knownFileExtensions = new HashSet<String>();
				InputStream stream = FileUtils.class.getResourceAsStream("/dictionary/FileExtensions.txt");
				try {
					String script = IOUtils.toString(stream);
					// Splitting on runs of CR/LF drops blank lines; each entry is stripped and
					// lowercased to match the lowercased lookup.
					String[] lines = script.split("[\\r\\n]+");
					for (String line : lines) {
						knownFileExtensions.add(StringUtils.strip(line).toLowerCase());
					}
				} catch (IOException e) {
					LOGGER.error("Cannot read dictionary", e);
				}
				IOUtils.closeQuietly(stream);
			}
			String[] splits = filename.split("\\.");
			String fileExtension = splits[splits.length - 1].toLowerCase();
			if (!knownFileExtensions.contains(fileExtension)) {
				return "Other";
			}
			return fileExtension;
		} catch (Exception e) {
			LOGGER.debug("Cannot get file extension", e);
			return "Other";
		}
	}
	
	/**
	 * Resolves each segment in turn and throws unless the result's parent is the current path and
	 * the segment is not "..". For example, ("/data", "a", "b") gives /data/a/b, while "a/b", ".."
	 * or an absolute "/etc" throw.
	 */
	public static Path safePathAppend(String first, String... more) throws FileTraversalException {
		Path path = Paths.get(first);
		for (String m : more) {
			Path childPath = path.resolve(m);
			if (!path.toFile().equals(childPath.toFile().getParentFile()) || "..".equals(String.valueOf(childPath.getFileName()))) {
				throw new FileTraversalException("Path: " + path.toString() + ", child: " + m);
			}
			path = childPath;
		}
		return path;
	}
	
	/**
	 * Single-segment form of safePathAppend, with the same direct-child and ".." checks.
	 */
	public static Path safeResolve(Path path, String childName) throws FileTraversalException {
		Path childPath = path.resolve(childName);
		if (!path.toFile().equals(childPath.toFile().getParentFile()) || "..".equals(String.valueOf(childPath.getFileName()))) {
			throw new FileTraversalException("Path: " + path.toString() + ", child: " + childName);
		}
		return childPath;
	}
	
	/**
	 * If the destination is absent, the whole source is moved in one step. Otherwise
	 * subdirectories are merged recursively and files are moved one by one. Because no replace
	 * option is passed there, a file that already exists at the destination makes Files.move
	 * throw. Source directories are left behind, emptied.
	 */
	public static void moveMergeDirectories(Path sourcePath, Path destinationPath) throws IOException {
		if (!Files.exists(destinationPath)) {
			Files.move(sourcePath, destinationPath, StandardCopyOption.REPLACE_EXISTING);
		} else {
			Files.createDirectories(destinationPath);
			
			try (Stream<Path> filesList = Files.list(sourcePath)) {
				// The listing is collected fully before any entry is moved, so nothing is moved
				// while the directory stream is being read.
				for (Path entryPath : filesList.collect(Collectors.toList())) {
					if (Files.isDirectory(entryPath)) {
						Path destinationDirectory = destinationPath.resolve(entryPath.getFileName().toString());
						FileUtils.moveMergeDirectories(entryPath, destinationDirectory);
					} else {
						Files.move(entryPath, destinationPath.resolve(entryPath.getFileName().toString()));
					}
				}
			}
		}
	}
	
	/**
	 * The detected charset is used only at confidence 100; anything lower decodes as UTF-8, so a
	 * windows-1252 match at 60 is read as UTF-8. A leading U+FEFF is removed.
	 */
	public static String readFileWithAutodetectEncoding(File resourceFile) throws IOException {
	    byte[] fileBytes = org.apache.commons.io.FileUtils.readFileToByteArray(resourceFile);
	    CharsetDetector charsetDetector = new CharsetDetector();
	    charsetDetector.setText(fileBytes);
	    CharsetMatch charsetMatch = charsetDetector.detect();
	    String charsetName = charsetMatch.getName();
	    LOGGER.info("Detected encoding " + charsetMatch.getName() + " with confidence " + charsetMatch.getConfidence() + " for file " + resourceFile.getAbsolutePath());
	    if (charsetMatch.getConfidence() < 100) {
	    	charsetName = "UTF-8";
	    	LOGGER.info("Falling back to encoding " + charsetName);
	    }
	    String result = new String(fileBytes, charsetName);
	    if (result.startsWith("\uFEFF")) {
	    	return result.substring(1);
	    } else {
	    	return result;
	    }
	}
	
	public static Set<String> readFileNonBlankLinesWithAutodetectEncoding(File resourceFile, boolean trim, boolean toLower) throws IOException {
		String fileContents = readFileWithAutodetectEncoding(resourceFile);
		Set<String> result = new HashSet<>();
		// Accepts LF and CRLF line ends. String.split drops trailing empty lines, and the set
		// removes duplicates and does not keep line order.
		for (String line : fileContents.split("\\r?\\n")) {
			if (trim) {
				line = line.trim();
			}
			if (toLower) {
				line = line.toLowerCase();
			}
			if (line.length() > 0) {
				result.add(line);
			}
		}
		return result;
	}
	
	/**
	 * Keeps order, duplicates and inner blank lines, but trailing blank lines are dropped by
	 * split. An empty file yields one empty string.
	 */
	public static List<String> readFileLinesWithAutodetectEncoding(File resourceFile) throws IOException {
		String fileContents = readFileWithAutodetectEncoding(resourceFile);
		List<String> list = new ArrayList<>();
		for (String line : fileContents.split("\\r?\\n")) {
			list.add(line);
		}
		return list;
	}
	
	/**
	 * Each line becomes a one-element row.
	 */
	public static List<Object[]> loadNoColumnTsv(File f) throws IOException {
		String fileContents = readFileWithAutodetectEncoding(f);
		List<Object[]> list = new ArrayList<>();
		for (String line : fileContents.split("\\r?\\n")) {
			String[] listEntry = new String[1];
			listEntry[ 0 ] = line;
			list.add(listEntry);
		}
		return list;
	}
	
	/**
	 * Each row has three cells: the first two tab fields, then a note if a third field exists. For
	 * example, "a\tb\tc" gives [a, b, note], and "a\t" gives [a, "", ""] because split drops
	 * trailing empties.
	 */
	public static List<Object[]> loadTwoColumnTsv(File f) throws IOException {
		String fileContents = readFileWithAutodetectEncoding(f);
		List<Object[]> list = new ArrayList<>();

		for (String line : fileContents.split("\\r?\\n")) {
			String[] listEntry = new String[3];
			String[] wordsArray = line.split("\\t");
			
			if (wordsArray.length > 0) {
				listEntry[ 0 ] = wordsArray[ 0 ];
			} else {
				listEntry[ 0 ] = "";
			}
			
			if (wordsArray.length > 1 && wordsArray[ 1 ] != null ) {
				listEntry[ 1 ] = wordsArray[ 1 ];
			} else {
				listEntry[ 1 ] = "";
			}
			
			if (wordsArray.length > 2) {
				listEntry[ 2 ] = "Additional text detected in 3rd column was ignored";
			} else {
				listEntry[ 2 ] = "";	
			}

			list.add(listEntry);
		}
		return list;
	}
	
	public static List<Object[]> loadVariableColumnTsv(File f) throws IOException {
		String fileContents = readFileWithAutodetectEncoding(f);
		return loadVariableColumnTsv(fileContents);
	}
	
	/**
	 * The first line fixes the column count: longer rows are cut, and shorter rows keep nulls. For
	 * example, header "a\tb\tc" and then "x" gives [x, null, null]. A header with a trailing tab
	 * counts one column fewer.
	 */
	public static List<Object[]> loadVariableColumnTsv(String fileContents) {
		List<Object[]> list = new ArrayList<>();
		boolean header = true;
		int columnsCount = 0;

		for (String line : fileContents.split("\\r?\\n")) {
			if (header) {
				columnsCount = line.split("\\t").length;
				header = false;
			}
			String[] listEntry = new String[columnsCount];
			{
				String[] wordsArray = line.split("\\t");
				
				for (int i = 0; i < Math.min(columnsCount, wordsArray.length); i++) {
					listEntry[ i ] = wordsArray[ i ];
				}
			}

			list.add(listEntry);
		}
		return list;
	}
	
	public static List<Object[]> loadVariableColumnCsv(File f) throws IOException {
		String fileContents = readFileWithAutodetectEncoding(f);
		return loadVariableColumnCsv(fileContents);
	}
	
	/**
	 * Same widening and truncation rule as the TSV form, but fields are parsed by opencsv with its
	 * default separator and quoting.
	 */
	public static List<Object[]> loadVariableColumnCsv(String fileContents) throws IOException {
		List<Object[]> list = new ArrayList<>();
		boolean header = true;
		int columnsCount = 0;
		CSVReader csvReader = new CSVReader(new StringReader(fileContents)); 
		String[] values = null; 
		while ((values = csvReader.readNext()) != null) { 
			if (header) {
				columnsCount = values.length;
				header = false;
			}
			String[] listEntry = new String[columnsCount];
			
			for (int i = 0; i < Math.min(columnsCount, values.length); i++) {
				listEntry[ i ] = values[ i ];
			}
			
			list.add(listEntry);
		}
		return list;
	}
	
	/**
	 * Removes "." and resolves ".." textually, without touching the file system.
	 */
	public static String normalize(String path) {
		Path p = Paths.get(path);
		p = p.normalize();
		return p.toString();
	}
	
	/**
	 * A path counts as absolute when resolving it against the working directory leaves it
	 * unchanged. One trailing character is dropped first if the input is longer, and slash
	 * direction and case are then ignored in turn. For example, "C:/Temp/" becomes "C:/Temp" and
	 * matches "C:\Temp".
	 */
	public static boolean isPathAbsolute(String path) {
		String absPath = new File(path).getAbsolutePath();
		if (path.length() > absPath.length()) {
			// Path ends with a slash
			path = path.substring(0, path.length() - 1);
		}
		boolean pathIsAbsolute = path.equals(absPath);
		if (pathIsAbsolute) {
			return true;
		}
		pathIsAbsolute = path.replace("/", "\\").equals(absPath);
		if (pathIsAbsolute) {
			return true;
		}
		pathIsAbsolute = path.replace("/", "\\").toLowerCase().equals(absPath.toLowerCase());
		if (pathIsAbsolute) {
			return true;
		}
		return false;
	}
	
	/**
	 * The page redirects to url after 1 second through meta refresh, at once through script, and
	 * offers a link as a fallback.
	 */
	public static String createRedirectPage(String url) {
		return 
			"<!DOCTYPE HTML>" +
			"<meta charset=\"UTF-8\">" +
			"<meta http-equiv=\"refresh\" content=\"1; url=" + url + "\">" +
			"<script>window.location.href = \"" + url + "\"</script>" +
			"<title>Page Redirection</title>" +
			"If you are not redirected automatically, follow the <a href='" + url + "'>link</a>";
	}
	
	/**
	 * Writes the page as UTF-8 with a leading BOM to a temp .html file that is deleted at JVM
	 * exit. Returns that file's URI, or null if writing fails.
	 */
	public static URI createRedirectTempFile(String url) {
		File tmpFile = null;
		try {
			tmpFile = File.createTempFile("pophelp", ".html", null);
			tmpFile.deleteOnExit();
			try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmpFile), StandardCharsets.UTF_8))) {
				writer.write('\ufeff');
				writer.write(createRedirectPage(url));
			}
		} catch (IOException e) {
			LOGGER.error("Cannot create redirect file", e);
			return null;
		}
		return tmpFile.toURI();
	}
	
	/**
	 * Builds <binariesLocation>/Help/<locale>/user-guide.html with forward slashes and appends
	 * location as is. It then browses to it through the redirect page only if Desktop BROWSE is
	 * supported. Errors, including a null URI from createRedirectTempFile, are logged.
	 */
	public static void showHelp(ExecutionContext executionContext, String location) {
		File binariesLocation = new File(executionContext.binariesLocation);
		File thirdPartyLicencesFile = new File(binariesLocation.getAbsolutePath() + "/Help/" + iu.getLocale() + "/user-guide.html");
		
		String uri = thirdPartyLicencesFile.getAbsolutePath().replace('\\', '/') + location;
		
		try {
			if (Desktop.isDesktopSupported()) {
				Desktop desktop = Desktop.getDesktop();
				if (desktop.isSupported(Desktop.Action.BROWSE)) {
					desktop.browse(createRedirectTempFile(uri));
				}
			}
		} catch (Exception ex) {
			LOGGER.error("Cannot open documentation HTML file.", ex);
		}
	}
	
}
