// Stand-in for RelativityClient.exe, the import tool the Relativity load and overlay operations run: sends a load file to the Relativity stand-in.
package standin.relativity;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * "install <binariesLocation> <version>" calls {@link #install}. Otherwise the arguments as the
 * operations give them: import, service URL, user, password, mapping file or
 * "none", settings JSON, load file, workspace id, folder id (0 = workspace root), threads,
 * timeout, retries, patch invalid entries. Reads a Concordance (þ and DC4) or comma-separated
 * load file whose first record is the header, and prints the record count, the rejected lines
 * and the progress in the form the operations read.
 */
public final class RelativityClient {

	public static void main(String[] args) {
		try {
			if (args.length == 3 && args[0].equals("install")) {
				System.out.println("Installed " + install(args[1], args[2]));
				return;
			}
			if (args.length < 9 || !args[0].equals("import")) {
				System.err.println("Usage: RelativityClient import <url> <user> <password> <mapping|none> <settings> <loadfile> <workspace id> <folder id> ...");
				System.err.println("   or: RelativityClient install <binariesLocation> <version>");
				System.exit(2);
			}
			ObjectMapper mapper = new ObjectMapper();
			Map<?, ?> settings = mapper.readValue(new File(args[5]), Map.class);
			List<List<String>> records = read(new String(Files.readAllBytes(new File(args[6]).toPath()), StandardCharsets.UTF_8));
			System.out.println("Loadfile records count: " + (records.size() - 1));
			Map<String, Object> request = new LinkedHashMap<>();
			request.put("workspaceArtifactId", args[7]);
			request.put("folderArtifactId", Long.parseLong(args[8]));
			request.put("overwriteMode", settings.get("OverwriteMode"));
			request.put("header", records.get(0));
			request.put("rows", records.subList(1, records.size()));

			HttpURLConnection connection = (HttpURLConnection) new URL(args[1] + "/import").openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((args[2] + ":" + args[3]).getBytes(StandardCharsets.UTF_8)));
			try (OutputStream out = connection.getOutputStream()) {
				mapper.writeValue(out, request);
			}
			boolean ok = connection.getResponseCode() == 200;
			Map<?, ?> response;
			try (InputStream in = ok ? connection.getInputStream() : connection.getErrorStream()) {
				response = mapper.readValue(in, Map.class);
			}
			if (!ok) {
				System.out.println("exception: " + response.get("Message"));
				System.exit(1);
			}
			for (Object error : (List<?>) response.get("errors")) {
				System.out.println("error: line: " + ((Map<?, ?>) error).get("line") + " " + ((Map<?, ?>) error).get("message"));
			}
			System.out.println("[Progress Info: " + (records.size() - 1) + "]");
			System.out.println("Created " + response.get("created") + ", updated " + response.get("updated") + " documents");
		} catch (IOException | RuntimeException e) {
			System.out.println("exception: " + e);
			System.exit(1);
		}
	}

	/** Records of a load file; quoted values may hold delimiters and line breaks. */
	static List<List<String>> read(String text) {
		boolean concordance = text.indexOf('\u00FE') >= 0;
		char quote = concordance ? '\u00FE' : '"';
		char delimiter = concordance ? '\u0014' : ',';
		List<List<String>> records = new ArrayList<>();
		List<String> record = new ArrayList<>();
		StringBuilder value = new StringBuilder();
		boolean quoted = false;
		for (int i = text.startsWith("\uFEFF") ? 1 : 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == quote && quoted && !concordance && i + 1 < text.length() && text.charAt(i + 1) == quote) {
				value.append(c);
				i++;
			} else if (c == quote) {
				quoted = !quoted;
			} else if (!quoted && c == delimiter) {
				record.add(value.toString());
				value.setLength(0);
			} else if (!quoted && (c == '\n' || c == '\r')) {
				if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
					i++;
				}
				record.add(value.toString());
				value.setLength(0);
				records.add(record);
				record = new ArrayList<>();
			} else {
				value.append(c);
			}
		}
		if (value.length() > 0 || !record.isEmpty()) {
			record.add(value.toString());
			records.add(record);
		}
		records.removeIf(r -> r.size() == 1 && r.get(0).isEmpty());
		return records;
	}

	/**
	 * Puts a launcher of this class where the operations look for the client of a version, under
	 * the Windows-style path they build, and the version folder that UseRelativityWorkspace lists.
	 */
	public static File install(String binariesLocation, String version) throws IOException {
		new File(new File(binariesLocation + "\\bin\\RelativityClient\\Versions"), version).mkdirs();
		File launcher = new File(binariesLocation + "\\bin\\RelativityClient\\Versions\\" + version + "\\bin\\RelativityClient.exe");
		launcher.getParentFile().mkdirs();
		String java = System.getProperty("java.home") + "/bin/java";
		Files.write(launcher.toPath(), ("#!/bin/sh\nexec '" + java + "' -cp '" + System.getProperty("java.class.path") + "' "
				+ RelativityClient.class.getName() + " \"$@\"\n").getBytes(StandardCharsets.UTF_8));
		launcher.setExecutable(true);
		return launcher;
	}
}
