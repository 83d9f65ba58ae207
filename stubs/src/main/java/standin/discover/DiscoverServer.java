// Stand-in for the Discover server: its GraphQL API (/api/query) and health check (/health/test) on 127.0.0.1, state in memory.
package standin.discover;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import standin.JsonHttpServer;

/**
 * Answers the queries and mutations of the Discover client from users, organizations, cases,
 * groups, import jobs and processing (RPF) jobs kept in memory. Requests carry a bearer API token
 * of a known user, else HTTP 401. Schema errors answer HTTP 400 with a GraphQL errors list, as
 * does a request whose every field failed. With legacySyntax the older import mutations
 * (createImportJob, addDocumentsForImportJob, submitImportJob) are served beside the newer ones.
 */
public class DiscoverServer extends JsonHttpServer {
	static final String SERVICE_VERSION = "10.6.0";
	static final String STAGE_PREFIX = "DataExchangeJobSubmitter_Stage";

	/** An object of the schema: resolves one selected field. */
	interface Node {
		Object get(GraphQl.Field field);
	}

	/** A field that failed while executing; the rest of the request still runs. */
	static final class Failed extends RuntimeException {
		Failed(String message) {
			super(message);
		}
	}

	static final class CaseRec {
		int id;
		String name;
		Integer organizationId;
		boolean active;
		int readsUntilActive;
		String decommissionStatus = "Live";
		final Map<Integer, String> groupNames = new LinkedHashMap<>();
		final Map<Integer, String> userCategories = new HashMap<>();
		final Set<String> userGroups = new HashSet<>();
		final Map<String, Map<String, Object>> documents = new LinkedHashMap<>();
		int sequence;
	}

	static final class ImportJobRec {
		int rdxJobId;
		CaseRec aCase;
		Map<String, Object> options;
		final List<Map<String, Object>> documents = new ArrayList<>();
		boolean submitted;
	}

	static final class RpfJob {
		int id;
		ImportJobRec importJob;
		List<String> stages;
		int step;
		String status = "Pending";
		String dateFinished;
	}

	private boolean legacySyntax;
	private int nextId = 1;

	private final Map<String, Integer> usersByToken = new HashMap<>();
	private final Map<Integer, String> organizations = new LinkedHashMap<>();
	private final Map<Integer, CaseRec> cases = new LinkedHashMap<>();
	private final Map<Integer, ImportJobRec> importJobs = new HashMap<>();
	private final Map<Integer, RpfJob> rpfJobs = new HashMap<>();

	public synchronized void setLegacySyntax(boolean legacySyntax) {
		this.legacySyntax = legacySyntax;
	}

	public synchronized int addUser(String apiToken) {
		int id = nextId++;
		usersByToken.put(apiToken, id);
		return id;
	}

	public synchronized int addOrganization(String name) {
		int id = nextId++;
		organizations.put(id, name);
		return id;
	}

	public synchronized int addCase(String name, Integer organizationId, boolean active) {
		CaseRec c = new CaseRec();
		c.id = nextId++;
		c.name = name;
		c.organizationId = organizationId;
		c.active = active;
		cases.put(c.id, c);
		return c.id;
	}

	public synchronized int addGroup(int caseId, String name) {
		int id = nextId++;
		cases.get(caseId).groupNames.put(id, name);
		return id;
	}

	/** The documents that finished processing jobs brought into a case, by document id. */
	public synchronized Map<String, Map<String, Object>> getDocuments(int caseId) {
		return new LinkedHashMap<>(cases.get(caseId).documents);
	}

	/** The category each user holds in a case, by user id. */
	public synchronized Map<Integer, String> getCaseUsers(int caseId) {
		return new HashMap<>(cases.get(caseId).userCategories);
	}

	@Override
	protected void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String method = exchange.getRequestMethod();
			if (path.endsWith("/health/test")) {
				if (!method.equals("GET")) {
					respond(exchange, 405, error("Method not allowed"));
				} else {
					respond(exchange, 200, Collections.singletonMap("ServiceVersion", SERVICE_VERSION));
				}
			} else if (path.endsWith("/api/query")) {
				String authorization = exchange.getRequestHeaders().getFirst("Authorization");
				Integer userId = null;
				synchronized (this) {
					if (authorization != null && authorization.startsWith("Bearer ")) {
						userId = usersByToken.get(authorization.substring(7));
					}
				}
				if (!method.equals("POST")) {
					respond(exchange, 405, error("Method not allowed"));
				} else if (userId == null) {
					respond(exchange, 401, error("Invalid API token"));
				} else {
					Map<?, ?> body = mapper.readValue(exchange.getRequestBody(), Map.class);
					Object query = body.get("query");
					Map<String, Object> result = execute(query == null ? "" : query.toString(), userId);
					boolean anyData = result.get("data") instanceof Map && ((Map<?, ?>) result.get("data")).values().stream().anyMatch(v -> v != null);
					respond(exchange, result.containsKey("errors") && !anyData ? 400 : 200, result);
				}
			} else {
				respond(exchange, 404, error("Not found"));
			}
		} catch (RuntimeException e) {
			respond(exchange, 500, error(String.valueOf(e)));
		} finally {
			exchange.close();
		}
	}

	private static Map<String, Object> error(String message) {
		Map<String, Object> body = new LinkedHashMap<>();
		body.put("errors", Collections.singletonList(Collections.singletonMap("message", message)));
		return body;
	}

	synchronized Map<String, Object> execute(String query, int userId) {
		Map<String, Object> result = new LinkedHashMap<>();
		List<Object> errors = new ArrayList<>();
		try {
			GraphQl document = new GraphQl(query);
			Node root = document.operation.equals("mutation") ? f -> mutation(f, userId) : f -> query(f, userId);
			Map<String, Object> data = new LinkedHashMap<>();
			for (GraphQl.Field field : document.fields) {
				try {
					data.put(field.name, project(root.get(field), field));
				} catch (Failed e) {
					data.put(field.name, null);
					errors.add(Collections.singletonMap("message", e.getMessage()));
				}
			}
			result.put("data", data);
		} catch (GraphQl.Invalid e) {
			errors.add(Collections.singletonMap("message", e.getMessage()));
		}
		if (!errors.isEmpty()) {
			result.put("errors", errors);
		}
		return result;
	}

	private Object project(Object value, GraphQl.Field field) {
		if (value instanceof List) {
			List<Object> list = new ArrayList<>();
			for (Object element : (List<?>) value) {
				list.add(project(element, field));
			}
			return list;
		}
		if (value instanceof Node) {
			if (field.selections.isEmpty()) {
				throw new GraphQl.Invalid("Field \"" + field.name + "\" must have a selection of subfields");
			}
			Map<String, Object> object = new LinkedHashMap<>();
			for (GraphQl.Field selection : field.selections) {
				object.put(selection.name, project(((Node) value).get(selection), selection));
			}
			return object;
		}
		if (!field.selections.isEmpty()) {
			throw new GraphQl.Invalid("Field \"" + field.name + "\" must not have a selection since it has no subfields");
		}
		return value;
	}

	private Object query(GraphQl.Field f, int userId) {
		switch (f.name) {
			case "me":
				return (Node) s -> {
					if (s.name.equals("id")) {
						return userId;
					}
					throw unknown(s, "User");
				};
			case "organizations": {
				allow(f, "id", "name");
				List<Node> list = new ArrayList<>();
				for (Map.Entry<Integer, String> org : organizations.entrySet()) {
					if (matches(f, org.getKey(), org.getValue())) {
						list.add(s -> s.name.equals("id") ? org.getKey() : s.name.equals("name") ? org.getValue() : unknownValue(s, "Organization"));
					}
				}
				return list;
			}
			case "cases": {
				allow(f, "id", "name", "decommissionStatus");
				List<Node> list = new ArrayList<>();
				for (CaseRec c : cases.values()) {
					Object status = f.args.get("decommissionStatus");
					if (matches(f, c.id, c.name) && (status == null || status.equals(c.decommissionStatus))) {
						list.add(caseNode(c));
					}
				}
				return list;
			}
			case "rpf":
				return (Node) s -> {
					if (!s.name.equals("jobs")) {
						throw unknown(s, "Rpf");
					}
					allow(s, "id");
					List<Node> jobs = new ArrayList<>();
					for (RpfJob job : rpfJobs.values()) {
						if (s.args.get("id") == null || number(s.args.get("id")) == job.id) {
							// Each query that lists a job moves it on one step, so progress comes
							// only from polling, unlike the real service, where jobs run on their
							// own. For example, a job with only the import stage shows that stage
							// Active on the first look and finishes on the second.
							advance(job);
							jobs.add(rpfNode(job));
						}
					}
					return jobs;
				};
			default:
				throw unknown(f, "Query");
		}
	}

	private Object mutation(GraphQl.Field f, int userId) {
		switch (f.name) {
			case "caseClone": {
				Map<String, Object> input = input(f, "input");
				CaseRec source = existingCase(required(input, "sourceCaseId"));
				String name = (String) required(input, "caseName");
				for (CaseRec c : cases.values()) {
					if (c.name.equalsIgnoreCase(name) && "Live".equals(c.decommissionStatus)) {
						throw new Failed("A case named " + name + " already exists");
					}
				}
				Object org = input.get("organizationId");
				if (org != null && !organizations.containsKey(number(org))) {
					throw new Failed("Organization " + org + " does not exist");
				}
				CaseRec clone = cases.get(addCase(name, org != null ? (Integer) number(org) : source.organizationId, false));
				// Only the source's group names are copied. Instead of finishing in the
				// background, the clone reports inactive once: with readsUntilActive at 1, its
				// first read of active gives false and its second gives true.
				clone.readsUntilActive = 1;
				for (String group : source.groupNames.values()) {
					addGroup(clone.id, group);
				}
				return (Node) s -> s.name.equals("case") ? caseNode(clone) : unknownValue(s, "CaseClonePayload");
			}
			case "userCaseAssign": {
				Map<String, Object> input = input(f, "input");
				CaseRec c = existingCase(required(input, "caseId"));
				String category = (String) required(input, "caseUserCategory");
				if (!Arrays.asList("Administrator", "GroupLeader", "GroupMember").contains(category)) {
					throw new GraphQl.Invalid("Unknown case user category " + category);
				}
				c.userCategories.put(existingUser(required(input, "userId")), category);
				return errorCount();
			}
			case "userGroupAssign": {
				Map<String, Object> input = input(f, "input");
				CaseRec c = existingCase(required(input, "caseId"));
				int user = existingUser(required(input, "userId"));
				int group = number(required(input, "groupId"));
				if (!c.groupNames.containsKey(group)) {
					throw new Failed("Group " + group + " does not exist in case " + c.id);
				}
				c.userGroups.add(user + "/" + group);
				return errorCount();
			}
			case "createImportJob":
			case "importJobCreate": {
				boolean legacy = f.name.equals("createImportJob");
				legacyOnly(f, legacy);
				allow(f, "caseId", legacy ? "options" : "input");
				CaseRec c = existingCase(required(f.args, "caseId"));
				Map<String, Object> options = input(f, legacy ? "options" : "input");
				for (String option : new String[] {"name", "level", "docsPerLevel", "documentIdType"}) {
					required(options, option);
				}
				if (!legacy) {
					required(options, "fileTransferLocation");
				}
				ImportJobRec job = new ImportJobRec();
				job.rdxJobId = nextId++;
				job.aCase = c;
				job.options = options;
				importJobs.put(job.rdxJobId, job);
				return importJobNode(job);
			}
			case "addDocumentsForImportJob":
			case "importJobAddDocuments": {
				boolean legacy = f.name.equals("addDocumentsForImportJob");
				legacyOnly(f, legacy);
				allow(f, "caseId", legacy ? "rdxJobId" : "input", legacy ? "documents" : "input");
				Map<String, Object> input = legacy ? f.args : input(f, "input");
				ImportJobRec job = openImportJob(f, input);
				List<?> documents = (List<?>) required(input, "documents");
				boolean existingIds = "Existing".equals(job.options.get("documentIdType"));
				for (Object document : documents) {
					Map<?, ?> map = (Map<?, ?>) document;
					if (existingIds && map.get("documentId") == null) {
						throw new Failed("Document " + (job.documents.size() + 1) + " has no documentId");
					}
				}
				for (Object document : documents) {
					job.documents.add(new LinkedHashMap<>((Map<String, Object>) document));
				}
				return (Node) s -> s.name.equals("documentCount") ? documents.size() : unknownValue(s, "Documents");
			}
			case "submitImportJob":
			case "importJobSubmit": {
				boolean legacy = f.name.equals("submitImportJob");
				legacyOnly(f, legacy);
				allow(f, "caseId", legacy ? "rdxJobId" : "input");
				ImportJobRec job = openImportJob(f, legacy ? f.args : input(f, "input"));
				job.submitted = true;
				RpfJob rpf = new RpfJob();
				rpf.id = nextId++;
				rpf.importJob = job;
				rpf.stages = new ArrayList<>();
				rpf.stages.add(STAGE_PREFIX + "ImportDocuments");
				if (Boolean.TRUE.equals(job.options.get("runDeduplication"))) {
					rpf.stages.add(STAGE_PREFIX + "Deduplication");
				}
				if (Boolean.TRUE.equals(job.options.get("runIndexing"))) {
					rpf.stages.add(STAGE_PREFIX + "Indexing");
				}
				rpfJobs.put(rpf.id, rpf);
				return (Node) s -> s.name.equals("rpfJobId") ? rpf.id : unknownValue(s, "ImportJobSubmitPayload");
			}
			default:
				throw unknown(f, "Mutation");
		}
	}

	private Node caseNode(CaseRec c) {
		return s -> {
			switch (s.name) {
				case "id":
					return c.id;
				case "name":
					return c.name;
				case "active":
					if (!c.active && c.readsUntilActive-- <= 0) {
						c.active = true;
					}
					return c.active;
				case "groups": {
					allow(s, "name");
					List<Node> groups = new ArrayList<>();
					for (Map.Entry<Integer, String> group : c.groupNames.entrySet()) {
						if (s.args.get("name") == null || group.getValue().equals(s.args.get("name"))) {
							groups.add(g -> g.name.equals("id") ? group.getKey() : g.name.equals("name") ? group.getValue() : unknownValue(g, "Group"));
						}
					}
					return groups;
				}
				default:
					throw unknown(s, "Case");
			}
		};
	}

	private Node importJobNode(ImportJobRec job) {
		return s -> {
			if (s.name.equals("rdxJobId")) {
				return job.rdxJobId;
			} else if (!s.name.equals("fileTransferLocationInformation")) {
				throw unknown(s, "ImportJob");
			} else if (!"AmazonS3".equals(job.options.get("fileTransferLocation"))) {
				return null;
			}
			Map<String, Object> location = new HashMap<>();
			// The transfer location is made up: a random access key, secret and token, and a
			// bucket named from the case id, with no storage behind them. The real service hands
			// out credentials that work against its storage.
			location.put("regionEndpoint", System.getProperty("standin.discover.s3.region", "us-east-1"));
			location.put("bucketName", "discover-case-" + job.aCase.id);
			location.put("rootPrefix", "import/" + job.rdxJobId);
			location.put("accessKey", UUID.randomUUID().toString().replace("-", "").substring(0, 20).toUpperCase());
			location.put("secretAccessKey", UUID.randomUUID().toString().replace("-", ""));
			location.put("token", UUID.randomUUID().toString());
			return (Node) l -> {
				if (!location.containsKey(l.name)) {
					throw unknown(l, "FileTransferLocationInformation");
				}
				return location.get(l.name);
			};
		};
	}

	private Node rpfNode(RpfJob job) {
		return s -> {
			switch (s.name) {
				case "status":
					return job.status;
				case "dateFinished":
					return job.dateFinished;
				case "stages": {
					List<Node> stages = new ArrayList<>();
					for (int i = 0; i < job.stages.size(); i++) {
						String name = job.stages.get(i);
						String status = job.dateFinished != null && !job.status.equals("Succeeded") ? "Failed"
								: i < job.step - 1 || job.dateFinished != null ? "Succeeded" : i == job.step - 1 ? "Active" : "Pending";
						stages.add(t -> t.name.equals("name") ? name : t.name.equals("status") ? status : unknownValue(t, "Stage"));
					}
					return stages;
				}
				default:
					throw unknown(s, "Job");
			}
		};
	}

	/**
	 * Each look at a job moves it one stage on. After the last stage its documents join the case:
	 * numbered from the level when the job asked for sequential ids, under their own id otherwise.
	 * A parent id that names no document of the job or the case fails the job.
	 */
	private void advance(RpfJob job) {
		if (job.dateFinished != null) {
			return;
		}
		job.step++;
		job.status = "Active";
		if (job.step <= job.stages.size()) {
			return;
		}
		ImportJobRec importJob = job.importJob;
		CaseRec c = importJob.aCase;
		Set<Object> ids = new HashSet<>(c.documents.keySet());
		for (Map<String, Object> document : importJob.documents) {
			ids.add(document.get("documentId"));
		}
		job.status = "Succeeded";
		for (Map<String, Object> document : importJob.documents) {
			if (document.get("parentId") != null && !ids.contains(document.get("parentId"))) {
				job.status = "Failed";
			}
		}
		if (job.status.equals("Succeeded")) {
			boolean sequential = "Sequential".equals(importJob.options.get("documentIdType"));
			int perLevel = Math.max(1, number(importJob.options.get("docsPerLevel")));
			for (Map<String, Object> document : importJob.documents) {
				c.sequence++;
				String level = importJob.options.get("level") + "/" + String.format("%04d", (c.sequence - 1) / perLevel + 1);
				document.put("level", level);
				String id = sequential ? importJob.options.get("level") + "_" + String.format("%08d", c.sequence) : (String) document.get("documentId");
				c.documents.put(id, document);
			}
		}
		job.dateFinished = OffsetDateTime.now().toString();
	}

	private ImportJobRec openImportJob(GraphQl.Field f, Map<String, Object> input) {
		CaseRec c = existingCase(required(f.args, "caseId"));
		ImportJobRec job = importJobs.get(number(required(input, "rdxJobId")));
		if (job == null || job.aCase != c) {
			throw new Failed("Import job " + input.get("rdxJobId") + " does not exist in case " + c.id);
		}
		if (job.submitted) {
			throw new Failed("Import job " + job.rdxJobId + " was already submitted");
		}
		return job;
	}

	private void legacyOnly(GraphQl.Field f, boolean legacy) {
		if (legacy && !legacySyntax) {
			throw unknown(f, "Mutation");
		}
	}

	private CaseRec existingCase(Object id) {
		CaseRec c = cases.get(number(id));
		if (c == null) {
			throw new Failed("Case " + id + " does not exist");
		}
		return c;
	}

	private int existingUser(Object id) {
		if (!usersByToken.containsValue(number(id))) {
			throw new Failed("User " + id + " does not exist");
		}
		return number(id);
	}

	private static Node errorCount() {
		return s -> s.name.equals("errorCount") ? 0 : unknownValue(s, "AssignPayload");
	}

	/** Name filters match any part of the name, ignoring case; the id filter matches exactly. */
	private static boolean matches(GraphQl.Field f, int id, String name) {
		Object idFilter = f.args.get("id");
		Object nameFilter = f.args.get("name");
		return (idFilter == null || number(idFilter) == id)
				&& (nameFilter == null || name.toLowerCase().contains(nameFilter.toString().toLowerCase()));
	}

	private static Map<String, Object> input(GraphQl.Field f, String name) {
		Object input = required(f.args, name);
		if (!(input instanceof Map)) {
			throw new GraphQl.Invalid("Argument \"" + name + "\" must be an input object");
		}
		return (Map<String, Object>) input;
	}

	private static Object required(Map<String, Object> args, String name) {
		if (args.get(name) == null) {
			throw new GraphQl.Invalid("Argument \"" + name + "\" is required");
		}
		return args.get(name);
	}

	private static void allow(GraphQl.Field f, String... names) {
		for (String arg : f.args.keySet()) {
			if (!Arrays.asList(names).contains(arg)) {
				throw new GraphQl.Invalid("Unknown argument \"" + arg + "\" on field \"" + f.name + "\"");
			}
		}
	}

	private static int number(Object value) {
		if (!(value instanceof Number)) {
			throw new GraphQl.Invalid("Expected a number, found " + value);
		}
		return ((Number) value).intValue();
	}

	private static GraphQl.Invalid unknown(GraphQl.Field f, String type) {
		return new GraphQl.Invalid("Cannot query field \"" + f.name + "\" on type \"" + type + "\"");
	}

	private static Object unknownValue(GraphQl.Field f, String type) {
		throw unknown(f, type);
	}

	/** Manual run: DiscoverServer [port] [apiToken] [case name...]; prints the API address. */
	public static void main(String[] args) throws IOException {
		DiscoverServer discover = new DiscoverServer();
		int port = discover.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		discover.addUser(args.length > 1 ? args[1] : "token");
		int organization = discover.addOrganization("Default");
		for (int i = 2; i < args.length; i++) {
			discover.addGroup(discover.addCase(args[i], organization, true), "Case Manager");
		}
		System.out.println("http://127.0.0.1:" + port + "/api/query");
	}
}
