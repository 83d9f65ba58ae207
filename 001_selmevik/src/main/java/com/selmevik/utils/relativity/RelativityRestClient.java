/*
 * Sends JSON requests to a Relativity server over a JAX-RS client with Basic authentication and
 * resolves workspace ids, workspace names, field names and folder ids through those calls. Two
 * callApi overloads do the HTTP work: one sends a body with POST or PUT, the other sends none with
 * GET or DELETE. Both map 401 and 403 responses and other non-2xx statuses to exceptions in the
 * same way. Folder lookups start at a given folder or at the workspace root and walk the path one
 * segment at a time. Each segment is looked up or created under a per-key semaphore, and the
 * resulting ids are cached for the life of the client.
 */
package com.selmevik.utils.relativity;

import com.selmevik.workflowfornuix.execution.options.legalexport.EndpointType;
import com.selmevik.workflowfornuix.execution.options.relativity.Condition;
import com.selmevik.workflowfornuix.execution.options.relativity.Field;
import com.selmevik.workflowfornuix.execution.options.relativity.Folder;
import com.selmevik.workflowfornuix.execution.options.relativity.PagedResponse;
import com.selmevik.workflowfornuix.execution.options.relativity.RelativityServiceVersion;
import com.selmevik.workflowfornuix.execution.options.relativity.Workspace;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.nd4j.shade.jackson.databind.ObjectMapper;

public class RelativityRestClient {

    private static final Logger LOGGER = LogManager.getLogger(RelativityRestClient.class);
    /**
     * Holds the scheme and hostname with no trailing slash; every call appends "/" plus the
     * location.
     */
    private String relativityUrl;
    private Client client;
    private RelativityServiceVersion version;

    private EndpointType endpointType;
    private String hostname;
    private String username;
    private String password;

    /**
     * Subfolder keys look like "5:1017/A/B" (starting folder id, workspace id, then path segments).
     * The workspace root is stored under "1017/". The shown code never removes entries.
     */
    private Map<String, Long> folderPathArtifactIds;
    /**
     * Holds one semaphore per subfolder cache key, created on first use and never removed. Callers
     * resolving the same key therefore queue on the same permit.
     */
    private Map<String, Semaphore> keyLocks;

    public RelativityRestClient(EndpointType endpointType, String hostname, String username, String password) {
        this.endpointType = endpointType;
        this.hostname = hostname;
        this.username = username;
        this.password = password;

        if (endpointType == EndpointType.HTTP) {
            relativityUrl = "http://";
        } else {
            relativityUrl = "https://";
        }

        relativityUrl += hostname;
        folderPathArtifactIds = new ConcurrentHashMap<>();

        client = ClientBuilder.newClient();

        keyLocks = new ConcurrentHashMap<>();
    }

    /**
     * Sends requestData as a JSON body. Any method other than POST or PUT raises
     * NotImplementedException, and the outer catch turns it into a plain IOException. The response
     * body is deserialized into entityType only for statuses 200, 201 and 202.
     */
    public <ResponseType, RequestType> ResponseType callApi(String location, String method, RequestType requestData,
                                                            GenericType<ResponseType> entityType) throws IOException {
        Response response;

        LOGGER.info(method + " " + relativityUrl + "/" + location);
        try {
            WebTarget webTarget = client.target(relativityUrl + "/" + location);

            // getBytes() uses the platform default charset, so the credential bytes can differ
            // between machines for non-ASCII characters.
            String basicAuthCredentials = Base64.getEncoder().encodeToString((username + ":" + password).getBytes());
            Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON)
                    .header(HttpHeaders.AUTHORIZATION, "Basic " + basicAuthCredentials)
                    .header("x-csrf-header", "");

            switch (method) {
                case "POST":
                    response = invocationBuilder.post(Entity.json(requestData));
                    break;
                case "PUT":
                    response = invocationBuilder.put(Entity.json(requestData));
                    break;
                default:
                    throw new NotImplementedException("Method " + method + " not implemented in server API with body");
            }

            // NotAuthorizedException is a runtime exception, so the generic catch below rewraps
            // both 401 and 403 as an IOException that keeps only the message.
            if (response.getStatus() == 401) {
                response.close();
                throw new NotAuthorizedException("Cannot connect to Relativity with supplied credentials", "Basic");
            }

            if (response.getStatus() == 403) {
                response.close();
                throw new NotAuthorizedException("User does not have permissions to perform operation in Relativity", "Basic");
            }

            // Success codes: 200 = OK, 201 = Created, 202 = Accepted
            if (response.getStatus() != 200 && response.getStatus() != 201 && response.getStatus() != 202) {
                // The error body is read as text, logged, then parsed as a RelativityError. A
                // non-empty message raises RelativityRestException, and any other parsed result
                // raises an IOException with the status and raw body. A body that is not parseable
                // JSON makes readValue throw, and that exception also ends up as an IOException
                // with the parser's message.
                response.bufferEntity();
                String stringResponse = response.readEntity(String.class);
                response.close();
                LOGGER.error(relativityUrl + "/" + location + " responded with HTTP/" + response.getStatus() + " " + stringResponse);
                ObjectMapper mapper = new ObjectMapper();
                RelativityError relativityError = mapper.readValue(stringResponse, RelativityError.class);
                if (relativityError == null || relativityError.getMessage() == null
                        || relativityError.getMessage().length() == 0) {
                    throw new IOException("HTTP/" + response.getStatus() + " " + stringResponse);
                } else {
                    throw new RelativityRestException(relativityError);
                }
            }

            return response.readEntity(entityType);

        } catch (RelativityRestException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.error("Cannot query Relativity API, " + e.getMessage());
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Behaves like the bodied overload for GET and DELETE. It differs in that the failure log
     * includes the full stack trace of the caught exception.
     */
    public <ResponseType, RequestType> ResponseType callApi(String location, String method,
                                                            GenericType<ResponseType> entityType) throws IOException {
        Response response;

        LOGGER.info(method + " " + relativityUrl + "/" + location);
        try {
            WebTarget webTarget = client.target(relativityUrl + "/" + location);

            String basicAuthCredentials = Base64.getEncoder().encodeToString((username + ":" + password).getBytes());
            Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON)
                    .header(HttpHeaders.AUTHORIZATION, "Basic " + basicAuthCredentials)
                    .header("x-csrf-header", "");

            switch (method) {
                case "GET":
                    response = invocationBuilder.get();
                    break;
                case "DELETE":
                    response = invocationBuilder.delete();
                    break;
                default:
                    throw new NotImplementedException("Method " + method + " not implemented in server API without body");
            }

            if (response.getStatus() == 401) {
                response.close();
                throw new NotAuthorizedException("Cannot connect to Relativity with supplied credentials", "Basic");
            }

            if (response.getStatus() == 403) {
                response.close();
                throw new NotAuthorizedException("User does not have permissions to perform operation in Relativity", "Basic");
            }

            // Success codes: 200 = OK, 201 = Created, 202 = Accepted
            if (response.getStatus() != 200 && response.getStatus() != 201 && response.getStatus() != 202) {
                response.bufferEntity();
                String stringResponse = response.readEntity(String.class);
                response.close();
                LOGGER.error(relativityUrl + "/" + location + " responded with HTTP/" + response.getStatus() + " " + stringResponse);
                ObjectMapper mapper = new ObjectMapper();
                RelativityError relativityError = mapper.readValue(stringResponse, RelativityError.class);
                if (relativityError == null || relativityError.getMessage() == null
                || relativityError.getMessage().length() == 0) {
                    throw new IOException("HTTP/" + response.getStatus() + " " + stringResponse);
                } else {
                    throw new RelativityRestException(relativityError);
                }
            }

            return response.readEntity(entityType);

        } catch (RelativityRestException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.error("Cannot query Relativity API", e);
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Runs a workspace query whose condition is 'Relativity Text Identifier' == '<escaped name>'
     * and requests every field ("*"). Anything other than exactly one match raises an IOException.
     * For example, the name O'Brien is sent as 'O\'Brien'.
     */
    public long getWorkspaceArtifactId(String workspaceName) throws IOException {
        Condition condition = new Condition();
        List<String> fields = new ArrayList<>();
        fields.add("*");
        condition.setFields(fields);
        condition.setCondition("'Relativity Text Identifier' == '" + escapeConditionValue(workspaceName) + "'");
        PagedResponse<Workspace> workspacePage = callApi("/Relativity.REST/Relativity/Workspace/QueryResult",
                "POST", condition, new GenericType<PagedResponse<Workspace>>() {});
        if (workspacePage.getResultCount() == 0) {
            throw new IOException("No workspaces match the name provided");
        }
        if (workspacePage.getResultCount() > 1) {
            throw new IOException("More than 1 workspace matches the name provided");
        }
        LOGGER.info("Matched workspace: "+workspacePage.getResults().get(0).getRelativityTextIdentifier());
        return workspacePage.getResults().get(0).getArtifactId();
    }

    /**
     * Backslashes are doubled before quotes are escaped. The reverse order would double the
     * backslash added for each quote. For example, a\b's becomes a\\b\'s. A null input returns
     * null, which the caller's string concatenation renders as the text "null".
     */
    private static String escapeConditionValue(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Fetches the workspace directly by artifact id and returns its text identifier.
     */
    public String getWorkspaceName(Long workspaceArtifactId) throws IOException {
        Map<String, Object> payload = new HashMap<>();
        payload.put("workspaceArtifactID", workspaceArtifactId);
        Workspace workspace = callApi("/Relativity.REST/Relativity/Workspace/" + workspaceArtifactId, "GET", new GenericType<Workspace>() {});
        LOGGER.info("Matched workspace: " + workspace.getRelativityTextIdentifier());
        return workspace.getRelativityTextIdentifier();
    }

    /**
     * Builds the workspace id, a "/", then the segments joined by "/". An empty path gives
     * "1017/", which is the key used to cache the workspace root.
     */
    private String getFolderKey(long workspaceArtifactId, List<String> folderPath) {
        StringBuilder key = new StringBuilder();
        key.append(workspaceArtifactId);
        key.append("/");
        key.append(String.join("/", folderPath));
        return key.toString();
    }

    /**
     * Strips leading and trailing slashes and backslashes, then splits on either character.
     * StringUtils.split drops empty tokens, so "\A//B/" becomes [A, B]. An empty or separator-only
     * path yields no segments, so the starting folder's id is returned unchanged.
     */
    public long getFolderArtifactIdId(long workspaceArtifactId, long rootFolderArtifactId, String path, boolean createIfNotExists) throws IOException {
        path = StringUtils.strip(path, "\\/");
        String[] splits = StringUtils.split(path, "\\/");
        return getFolderArtifactIdId(workspaceArtifactId, rootFolderArtifactId, Arrays.asList(splits), createIfNotExists);
    }

    /**
     * putIfAbsent makes every caller for the same key share one semaphore, and the caller whose
     * new semaphore went in uses it. The cache is read only after acquiring the permit. A thread
     * that waited behind a creator therefore finds the new id instead of querying or creating
     * again. A lookup lists the parent's children and takes the first child whose name equals the
     * segment exactly, which is case-sensitive.
     */
    private Long getExistingOrCreateFolder(long workspaceArtifactId, String folderKey, String folderRelativeName,
                                           long parentArtifactId, boolean createIfNotExists) throws IOException {
        Semaphore newSemaphore = new Semaphore(1);
        Semaphore folderSemaphore = keyLocks.putIfAbsent(folderKey, newSemaphore);
        if (folderSemaphore == null) {
            folderSemaphore = newSemaphore;
        }

        try {
            folderSemaphore.acquire();
            Long artifactId = folderPathArtifactIds.get(folderKey);
            if (artifactId == null) {
                // Check if folder exists in the workspace under the parent...
                Map<String, Object> payload = new HashMap<>();
                payload.put("workspaceArtifactID", workspaceArtifactId);
                payload.put("parentId", parentArtifactId);
                List<Folder> folders = callApi("/relativity.rest/api/Relativity.Services.Folder.IFolderModule/Folder%20Manager/GetChildrenAsync",
                        "POST", payload, new GenericType<List<Folder>>() {});

                for (Folder folder : folders) {
                    if (folder.getName().equals(folderRelativeName)) {
                        artifactId = folder.getArtifactId();
                        folderPathArtifactIds.put(folderKey, artifactId);
                        LOGGER.info("Got sub-folder " + folderRelativeName + " (" + artifactId + ") from REST");
                        break;
                    }
                }

                if (artifactId == null) {
                    if (!createIfNotExists) {
                        // Reached when the segment is absent and creation was not allowed. The
                        // IOException catch below releases the permit before rethrowing.
                        throw new IOException("Folder " + folderRelativeName + " under " + folderKey);
                    }

                    // Subfolder does not exist yet so create it
                    payload = new HashMap<>();
                    payload.put("workspaceArtifactID", workspaceArtifactId);
                    Map<String, Object> model = new HashMap<>();
                    payload.put("model", model);
                    LOGGER.info("Creating subfolder "+folderRelativeName);
                    model.put("name", folderRelativeName);
                    Map<String, Object> parentFolderFilter = new HashMap<>();
                    parentFolderFilter.put("artifactId", parentArtifactId);
                    model.put("parentFolder", parentFolderFilter);
                    artifactId = callApi("/relativity.rest/api/Relativity.Services.Folder.IFolderModule/Folder%20Manager/CreateSingleAsync",
                            "POST", payload, new GenericType<Long>() {});
                    folderPathArtifactIds.put(folderKey, artifactId);
                    LOGGER.info("Created sub-folder "+folderKey+" (" + artifactId + ")");
                }
            }

            // Releases the permit on the success path. The IOException catch releases it on
            // failure. The InterruptedException path releases nothing because it comes from
            // acquire(), before a permit was held, and it restores the thread's interrupt flag
            // before failing.
            folderSemaphore.release();
            return artifactId;
        } catch (InterruptedException e) {
            LOGGER.error("Cannot wait for semaphore", e);
            Thread.currentThread().interrupt();
            throw new IOException("Cannot wait for semaphore", e);
        } catch (IOException e) {
            if (folderSemaphore != null) {
                folderSemaphore.release();
            }
            throw e;
        }
    }

    /**
     * Passing null as the root makes the lookup start at the workspace root.
     */
    public long getFolderArtifactIdId(long workspaceArtifactId, List<String> folderPath, boolean createIfNotExists) throws IOException {
        return getFolderArtifactIdId(workspaceArtifactId, null, folderPath, createIfNotExists);
    }

    /**
     * A null or 0 root means the workspace root, which is fetched once and cached under
     * "workspaceId/". A caller-supplied root is not cached. Subfolder keys use the starting folder
     * id, the workspace id and the path.
     */
    public long getFolderArtifactIdId(long workspaceArtifactId, Long rootFolderArtifactId, List<String> folderPath, boolean createIfNotExists) throws IOException {
        long parentFolderId = 0;

        Map<String, Object> payload = new HashMap<>();
        payload.put("workspaceArtifactID", workspaceArtifactId);

        // A caller-supplied root is used as given, with no request and no caching. Null and 0 both
        // fall through to the workspace root.
        if (rootFolderArtifactId != null && rootFolderArtifactId != 0) {
            parentFolderId = rootFolderArtifactId;
        } else {
            // The workspace root is fetched once per workspace and then served from the cache
            // under "workspaceId/".
            String rootFolderKey = getFolderKey(workspaceArtifactId, new ArrayList<>());
            rootFolderArtifactId = folderPathArtifactIds.get(rootFolderKey);
            if (rootFolderArtifactId != null) {
                parentFolderId = rootFolderArtifactId;
                LOGGER.debug("Got root folder (" + parentFolderId + ") from cache");
            } else {
                Folder rootFolder = callApi("/relativity.rest/api/Relativity.Services.Folder.IFolderModule/Folder%20Manager/GetWorkspaceRootAsync",
                        "POST", payload, new GenericType<Folder>() {});
                parentFolderId = rootFolder.getArtifactId();
                LOGGER.info("Got root folder (" + parentFolderId + ") from REST");
                folderPathArtifactIds.put(rootFolderKey, rootFolder.getArtifactId());
            }
        }

        // startFolderId stays fixed while parentFolderId advances, so every key in one call shares
        // the same prefix. With start 5, workspace 1017 and path [A, B], the keys are "5:1017/A"
        // and then "5:1017/A/B". B is looked up under A's id, and B's id is returned.
        long startFolderId = parentFolderId;
        for (int i=0; i<folderPath.size(); i++) {
            String requiredSubfolderName = folderPath.get(i);
            String subFolderKey = startFolderId + ":" + getFolderKey(workspaceArtifactId, folderPath.subList(0, i+1));
            parentFolderId = getExistingOrCreateFolder(workspaceArtifactId, subFolderKey, requiredSubfolderName,
                    parentFolderId, createIfNotExists);
        }
        return parentFolderId;
    }

    /**
     * Lists the workspace's fields with one GET and returns their text identifiers in the order
     * the response gives them.
     */
    public List<String> getWorkspaceFields(long workspaceArtifactId) throws IOException {
        PagedResponse<Field> pagedResponse = callApi("/Relativity.REST/Workspace/"+workspaceArtifactId+"/Field",
                "GET", new GenericType<PagedResponse<Field>>() {});
        List<String> fieldNames = new ArrayList<>();
        for (Field field : pagedResponse.getResults()) {
            fieldNames.add(field.getRelativityTextIdentifier());
        }
        return fieldNames;
    }
}
