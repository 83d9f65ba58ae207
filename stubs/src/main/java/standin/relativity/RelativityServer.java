// Stand-in for the Relativity server: its REST API, folder manager and document import on 127.0.0.1 (plain HTTP), state in memory.
package standin.relativity;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.JsonHttpServer;

/**
 * Workspaces with their fields, folder tree and documents, kept in memory. Every request needs
 * the basic-auth credentials of a known user, else HTTP 401. Errors answer a JSON body with
 * "Message". Lists come in pages of pageSize; a page's NextPage link reads on from a query token.
 * The first field of a workspace is its identifier ("Control Number").
 */
public class RelativityServer extends JsonHttpServer {
	/**
	 * A fixed version, which the GET of /Relativity.REST/RSAPI reports, where a Relativity server
	 * reports the version it runs.
	 */
	static final String VERSION = "10.3.170.1";

	static final class WorkspaceRec {
		final Map<String, Object> properties = new LinkedHashMap<>();
		final Map<String, Long> fields = new LinkedHashMap<>();
		final Map<Long, FolderRec> folders = new LinkedHashMap<>();
		final Map<String, Map<String, Object>> documents = new LinkedHashMap<>();
		long rootFolderId;
	}

	static final class FolderRec {
		long id;
		String name;
		Long parentId;
	}

	/** A request the server refuses with the given status and message. */
	static final class Refused extends RuntimeException {
		final int status;

		Refused(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private int pageSize = 100;
	private long nextArtifactId = 1000001;

	private final Map<String, String> users = new HashMap<>();
	private final Map<Long, WorkspaceRec> workspaces = new LinkedHashMap<>();
	private final Map<String, List<Map<String, Object>>> queries = new HashMap<>();

	public synchronized void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public synchronized void addUser(String username, String password) {
		users.put(username, password);
	}

	/** A new workspace with a root folder of its name and the fields Control Number and Extracted Text. */
	public synchronized long addWorkspace(String name) {
		// A new workspace here starts with only the two fields added below, where a Relativity
		// workspace comes with many system fields; the first one added stays the identifier that
		// imports and document lists use.
		WorkspaceRec workspace = new WorkspaceRec();
		long id = nextArtifactId++;
		workspace.properties.put("Artifact ID", id);
		workspace.properties.put("Relativity Text Identifier", name);
		workspace.properties.put("Name", name);
		workspace.properties.put("Status", Collections.singletonMap("Name", "Active"));
		workspaces.put(id, workspace);
		workspace.rootFolderId = createFolder(workspace, name, null);
		addField(id, "Control Number");
		addField(id, "Extracted Text");
		return id;
	}

	public synchronized void setWorkspaceProperty(long workspaceId, String name, Object value) {
		workspaces.get(workspaceId).properties.put(name, value);
	}

	public synchronized long addField(long workspaceId, String name) {
		long id = nextArtifactId++;
		workspaces.get(workspaceId).fields.put(name, id);
		return id;
	}

	/** Folder paths below the workspace root, such as "A/B", each with its artifact id. */
	public synchronized Map<String, Long> getFolders(long workspaceId) {
		WorkspaceRec workspace = workspaces.get(workspaceId);
		Map<String, Long> paths = new LinkedHashMap<>();
		for (FolderRec folder : workspace.folders.values()) {
			String path = folder.name;
			for (FolderRec parent = workspace.folders.get(folder.parentId); parent != null && parent.parentId != null; parent = workspace.folders.get(parent.parentId)) {
				path = parent.name + "/" + path;
			}
			if (folder.parentId != null) {
				paths.put(path, folder.id);
			}
		}
		return paths;
	}

	/** Documents by identifier, each with its field values, "Artifact ID" and "Folder Artifact ID". */
	public synchronized Map<String, Map<String, Object>> getDocuments(long workspaceId) {
		return new LinkedHashMap<>(workspaces.get(workspaceId).documents);
	}

	private long createFolder(WorkspaceRec workspace, String name, Long parentId) {
		FolderRec folder = new FolderRec();
		folder.id = nextArtifactId++;
		folder.name = name;
		folder.parentId = parentId;
		workspace.folders.put(folder.id, folder);
		return folder.id;
	}

	@Override
	protected void handle(HttpExchange exchange) throws IOException {
		try {
			Object body = route(exchange);
			respond(exchange, 200, body);
		} catch (Refused e) {
			respond(exchange, e.status, Collections.singletonMap("Message", e.getMessage()));
		} catch (IllegalArgumentException | ClassCastException | NullPointerException e) {
			respond(exchange, 400, Collections.singletonMap("Message", String.valueOf(e.getMessage())));
		} finally {
			exchange.close();
		}
	}

	private synchronized Object route(HttpExchange exchange) throws IOException {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		String[] credentials = authorization != null && authorization.startsWith("Basic ")
				? new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2) : new String[0];
		// Only basic authentication against the users given to addUser is accepted; Relativity
		// also takes OAuth2 bearer tokens, which get 401 in this stub.
		if (credentials.length != 2 || !credentials[1].equals(users.get(credentials[0]))) {
			throw new Refused(401, "Invalid user name or password");
		}
		String method = exchange.getRequestMethod();
		// The client joins host and location with an extra slash, which a URI would read as an authority.
		String target = exchange.getRequestURI().toString();
		String rawPath = (target.contains("?") ? target.substring(0, target.indexOf('?')) : target).replaceAll("/+", "/");
		String path = URLDecoder.decode(rawPath.replace("+", "%2B"), "UTF-8").toLowerCase();
		Map<String, String> params = new HashMap<>();
		if (target.contains("?")) {
			for (String pair : target.substring(target.indexOf('?') + 1).split("&")) {
				String[] keyValue = pair.split("=", 2);
				params.put(URLDecoder.decode(keyValue[0], "UTF-8").toLowerCase(), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
			}
		}
		Map<String, Object> request = method.equals("POST") ? mapper.readValue(exchange.getRequestBody(), Map.class) : new HashMap<>();
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + rawPath;
		if (params.containsKey("querytoken")) {
			List<Map<String, Object>> results = queries.get(params.get("querytoken"));
			if (results == null) {
				throw new Refused(404, "Query token " + params.get("querytoken") + " has expired or does not exist");
			}
			return page(results, base, params, params.get("querytoken"));
		}
		Matcher m;
		if (method.equals("GET") && path.equals("/relativity.rest/rsapi")) {
			Map<String, Object> version = new LinkedHashMap<>();
			version.put("ServiceName", "Relativity REST API");
			version.put("Version", VERSION);
			return version;
		} else if (method.equals("POST") && path.equals("/relativity.rest/relativity/workspace/queryresult")) {
			List<Map<String, Object>> results = new ArrayList<>();
			for (WorkspaceRec workspace : workspaces.values()) {
				if (Condition.matches((String) request.get("condition"), workspace.properties)) {
					results.add(select(workspace.properties, (List<String>) request.get("fields")));
				}
			}
			return page(results, base, params, null);
		} else if (method.equals("GET") && (m = Pattern.compile("/relativity.rest/relativity/workspace/(\\d+)").matcher(path)).matches()) {
			WorkspaceRec workspace = workspace(m.group(1));
			return select(workspace.properties, params.containsKey("fields") ? Arrays.asList(params.get("fields").split(",")) : null);
		} else if (method.equals("GET") && (m = Pattern.compile("/relativity.rest/workspace/(\\d+)/(field|document)").matcher(path)).matches()) {
			WorkspaceRec workspace = workspace(m.group(1));
			List<Map<String, Object>> results = new ArrayList<>();
			if (m.group(2).equals("field")) {
				for (Map.Entry<String, Long> field : workspace.fields.entrySet()) {
					Map<String, Object> result = new LinkedHashMap<>();
					result.put("Artifact ID", field.getValue());
					result.put("Relativity Text Identifier", field.getKey());
					results.add(result);
				}
			} else {
				String identifier = workspace.fields.keySet().iterator().next();
				for (Map<String, Object> document : workspace.documents.values()) {
					Map<String, Object> result = new LinkedHashMap<>();
					result.put("Artifact ID", document.get("Artifact ID"));
					result.put("Relativity Text Identifier", document.get(identifier));
					results.add(result);
				}
			}
			return page(results, base, params, null);
		} else if (method.equals("POST") && path.startsWith("/relativity.rest/api/relativity.services.folder.ifoldermodule/folder manager/")) {
			return folderManager(path.substring(path.lastIndexOf('/') + 1), request);
		} else if (method.equals("POST") && path.endsWith("/import")) {
			return importDocuments(workspace(String.valueOf(request.get("workspaceArtifactId"))), request);
		}
		throw new Refused(404, "No service at " + method + " " + rawPath);
	}

	private Object folderManager(String operation, Map<String, Object> request) {
		WorkspaceRec workspace = workspace(String.valueOf(request.get("workspaceArtifactID")));
		switch (operation) {
			case "getworkspacerootasync":
				return folder(workspace, workspace.folders.get(workspace.rootFolderId));
			case "getchildrenasync": {
				long parentId = ((Number) request.get("parentId")).longValue();
				existingFolder(workspace, parentId);
				List<Map<String, Object>> children = new ArrayList<>();
				for (FolderRec folder : workspace.folders.values()) {
					if (folder.parentId != null && folder.parentId == parentId) {
						children.add(folder(workspace, folder));
					}
				}
				return children;
			}
			case "createsingleasync": {
				Map<String, Object> model = (Map<String, Object>) request.get("model");
				String name = (String) model.get("name");
				long parentId = ((Number) ((Map<String, Object>) model.get("parentFolder")).get("artifactId")).longValue();
				existingFolder(workspace, parentId);
				if (name == null || name.trim().isEmpty()) {
					throw new Refused(400, "A folder name is required");
				}
				for (FolderRec folder : workspace.folders.values()) {
					if (folder.parentId != null && folder.parentId == parentId && folder.name.equalsIgnoreCase(name)) {
						throw new Refused(400, "A folder named " + name + " already exists in folder " + parentId);
					}
				}
				return createFolder(workspace, name, parentId);
			}
			default:
				throw new Refused(404, "Folder Manager has no operation " + operation);
		}
	}

	private long existingFolder(WorkspaceRec workspace, Object id) {
		FolderRec folder = workspace.folders.get(((Number) id).longValue());
		if (folder == null) {
			throw new Refused(400, "Folder " + id + " does not exist");
		}
		return folder.id;
	}

	private static Map<String, Object> folder(WorkspaceRec workspace, FolderRec folder) {
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("ArtifactID", folder.id);
		result.put("Name", folder.name);
		result.put("HasChildren", workspace.folders.values().stream().anyMatch(f -> f.parentId != null && f.parentId == folder.id));
		if (folder.parentId != null) {
			result.put("ParentFolder", Collections.singletonMap("ArtifactID", folder.parentId));
		}
		return result;
	}

	private WorkspaceRec workspace(String id) {
		WorkspaceRec workspace = id.matches("\\d+") ? workspaces.get(Long.parseLong(id)) : null;
		if (workspace == null) {
			throw new Refused(404, "Workspace " + id + " does not exist");
		}
		return workspace;
	}

	/** The named fields of an object (all for null or "*"), always with its "Artifact ID". */
	private static Map<String, Object> select(Map<String, Object> object, List<String> fields) {
		if (fields == null || fields.contains("*")) {
			return object;
		}
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("Artifact ID", object.get("Artifact ID"));
		for (String field : fields) {
			if (!object.containsKey(field)) {
				throw new Refused(400, "Field '" + field + "' does not exist");
			}
			result.put(field, object.get(field));
		}
		return result;
	}

	/** One page from start (1-based); further pages are kept under a query token. */
	private Map<String, Object> page(List<Map<String, Object>> results, String base, Map<String, String> params, String token) {
		int start = Integer.parseInt(params.getOrDefault("start", "1"));
		int size = Integer.parseInt(params.getOrDefault("pagesize", String.valueOf(pageSize)));
		if (token == null && results.size() > size) {
			// Nothing ever removes an entry from queries, so a token here lasts as long as the
			// server, unlike Relativity, where query tokens expire.
			token = UUID.randomUUID().toString();
			queries.put(token, results);
		}
		List<Map<String, Object>> page = results.subList(Math.min(start - 1, results.size()), Math.min(start - 1 + size, results.size()));
		Map<String, Object> response = new LinkedHashMap<>();
		response.put("TotalResultCount", results.size());
		response.put("ResultCount", page.size());
		response.put("Results", page);
		if (token != null) {
			response.put("QueryToken", token);
			if (start - 1 + size < results.size()) {
				response.put("NextPage", base + "?queryToken=" + token + "&start=" + (start + size) + "&pagesize=" + size);
			}
			if (start > 1) {
				response.put("PreviousPage", base + "?queryToken=" + token + "&start=" + Math.max(1, start - size) + "&pagesize=" + size);
			}
		}
		return response;
	}

	/**
	 * Creates or overlays one document per row, as the overwrite mode allows: Append only
	 * creates, Overlay only updates, AppendOverlay does both. The row's identifier is the column
	 * named as the identifier field, else the first column; columns that name no workspace field
	 * are not stored. Rejected rows are listed by 1-based row number.
	 */
	private Map<String, Object> importDocuments(WorkspaceRec workspace, Map<String, Object> request) {
		String mode = String.valueOf(request.getOrDefault("overwriteMode", "Append"));
		if (!Arrays.asList("Append", "Overlay", "AppendOverlay").contains(mode)) {
			throw new Refused(400, "Unknown overwrite mode " + mode);
		}
		Number folder = (Number) request.get("folderArtifactId");
		long folderId = folder.longValue() == 0 ? workspace.rootFolderId : existingFolder(workspace, folder);
		List<String> header = (List<String>) request.get("header");
		String identifierField = workspace.fields.keySet().iterator().next();
		int key = Math.max(0, header.indexOf(identifierField));
		List<Map<String, Object>> errors = new ArrayList<>();
		int created = 0;
		int updated = 0;
		int line = 0;
		for (List<String> row : (List<List<String>>) request.get("rows")) {
			line++;
			String id = row.size() > key ? row.get(key).trim() : "";
			Map<String, Object> document = workspace.documents.get(id);
			String problem = row.size() != header.size() ? "Row has " + row.size() + " columns, the header " + header.size()
					: id.isEmpty() ? "The identifier is empty"
					: document == null && mode.equals("Overlay") ? "No document has the identifier " + id
					: document != null && mode.equals("Append") ? "A document with the identifier " + id + " already exists" : null;
			if (problem != null) {
				Map<String, Object> error = new LinkedHashMap<>();
				error.put("line", line);
				error.put("message", problem);
				errors.add(error);
				continue;
			}
			if (document == null) {
				document = new LinkedHashMap<>();
				document.put("Artifact ID", nextArtifactId++);
				document.put("Folder Artifact ID", folderId);
				document.put(identifierField, id);
				workspace.documents.put(id, document);
				created++;
			} else {
				updated++;
			}
			for (int i = 0; i < header.size(); i++) {
				if (i != key && workspace.fields.containsKey(header.get(i))) {
					document.put(header.get(i), row.get(i));
				}
			}
		}
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("created", created);
		result.put("updated", updated);
		result.put("errors", errors);
		return result;
	}

	/** Manual run: RelativityServer [port] [user] [password] [workspace name...]; prints the host to give the client. */
	public static void main(String[] args) throws IOException {
		RelativityServer relativity = new RelativityServer();
		int port = relativity.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		relativity.addUser(args.length > 1 ? args[1] : "relativity.admin@example.com", args.length > 2 ? args[2] : "Password1!");
		for (int i = 3; i < args.length; i++) {
			relativity.addWorkspace(args[i]);
		}
		System.out.println("127.0.0.1:" + port);
	}
}
