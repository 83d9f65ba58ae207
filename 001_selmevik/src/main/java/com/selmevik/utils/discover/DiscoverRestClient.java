/*
 * Builds GraphQL-style query and mutation text and posts it to a remote case-management service
 * through a JAX-RS client with a bearer token, mapping the JSON replies onto response classes.
 * Every operation goes through the two callApi overloads, which turn HTTP error statuses into
 * exceptions and service error lists into DiscoverRestException. Loading documents needs a fixed
 * order of calls. createImportJob runs first and sets the shared legacyQuerySyntax flag, then
 * addDocumentsForImportJob sends size-limited batches, then submitImportJob returns a job id that
 * getRpfJobStatus can look up. The remaining methods resolve cases, organizations, groups and the
 * current user by id, exact name or pattern.
 */
package com.selmevik.utils.discover;

import com.google.gson.Gson;
import com.selmevik.utils.discover.responses.AddDocumentsForImportJob;
import com.selmevik.utils.discover.responses.Case;
import com.selmevik.utils.discover.responses.CaseCloneResponse;
import com.selmevik.utils.discover.responses.CaseGroups;
import com.selmevik.utils.discover.responses.CaseGroupsResponse;
import com.selmevik.utils.discover.responses.CaseResponse;
import com.selmevik.utils.discover.responses.CreateImportJobResponse;
import com.selmevik.utils.discover.responses.Group;
import com.selmevik.utils.discover.responses.ImportJob;
import com.selmevik.utils.discover.responses.ImportJobAddDocumentsResponse;
import com.selmevik.utils.discover.responses.ImportJobCreateResponse;
import com.selmevik.utils.discover.responses.ImportJobSubmitResponse;
import com.selmevik.utils.discover.responses.Job;
import com.selmevik.utils.discover.responses.MeResponse;
import com.selmevik.utils.discover.responses.Org;
import com.selmevik.utils.discover.responses.OrgResponse;
import com.selmevik.utils.discover.responses.RpfResponse;
import com.selmevik.utils.discover.responses.SubmitImportJobResponse;
import com.selmevik.utils.discover.responses.UserCaseAssignResponse;
import com.selmevik.utils.discover.responses.UserGroupAssignResponse;
import com.selmevik.utils.general.ExceptionUtils;
import com.selmevik.utils.general.FormattingUtils;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.nuix.NuixUtils;
import com.selmevik.workflowfornuix.execution.options.promotetodiscover.DocumentIdType;
import com.selmevik.workflowfornuix.execution.options.usediscovercase.DiscoverFileRepositoryType;
import com.selmevik.workflowfornuix.execution.options.usediscovercase.DiscoverUserCaseCategory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import nuix.Address;
import nuix.Communication;
import nuix.Item;
import nuix.ProductionSet;
import nuix.ProductionSetItem;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.http.MethodNotSupportedException;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;
import org.nd4j.shade.jackson.databind.ObjectMapper;

/**
 * One instance holds one HTTP client, one endpoint, one token and the syntax flag that
 * createImportJob sets. The create, add and submit calls for one import job must therefore go
 * through the same instance so that they use the same mutation syntax.
 */
public class DiscoverRestClient {
    private static final Logger LOGGER = LogManager.getLogger(DiscoverRestClient.class);
    /**
     * Resolves localized message keys for the error texts raised below; as a transient field it is
     * left out of any Java serialization of the client.
     */
    protected transient InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    /**
     * apiUrl must be the full query endpoint: every query is posted to it unchanged, and
     * getVersion finds the health address by rewriting the /api/query part of it. The syntax flag
     * starts as legacy until createImportJob finds that the newer syntax is needed.
     */
    public DiscoverRestClient(String apiUrl, String apiToken) {
        this.apiUrl = apiUrl;
        this.apiToken = apiToken;
        this.client = ClientBuilder.newClient();
        legacyQuerySyntax = true;
        gson = new Gson();
    }

    /**
     * Sends requestData as a JSON body with POST or PUT; any other method throws
     * NotImplementedException, which the generic catch rewraps as IOException. Statuses 200, 201
     * and 202 are success, and the body is then read as entityType. Statuses 401, 403, 404 and 405
     * raise exceptions that the same catch turns into a plain IOException carrying only their
     * message, so callers never receive NotFoundException or MethodNotSupportedException directly.
     */
    public <ResponseType, RequestType> ResponseType callApi(String url, String method, RequestType requestData, GenericType<ResponseType> entityType) throws IOException {
        LOGGER.info(method + " " + url);
        Response response = null;
        try {
            WebTarget webTarget = client.target(url);
            // Each request asks for JSON and sends the token in an Authorization header with the
            // Bearer prefix.
            Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON).header("Authorization", "Bearer " + apiToken);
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
            if (response.getStatus() == 401) {
                throw new IOException(iu.getString("DiscoverRestClient.Error.InvalidApiToken"));
            } else if (response.getStatus() == 403) {
                throw new IOException("User does not have permissions to perform operation in Discover");
            } else if (response.getStatus() == 404) {
                throw new NotFoundException(iu.getString("DiscoverRestClient.Error.CannotConnectToService"));
            } else if (response.getStatus() == 405) {
                throw new MethodNotSupportedException(iu.getString("DiscoverRestClient.Error.CannotConnectToService"));
            } else if (!(response.getStatus() == 200 || response.getStatus() == 201 || response.getStatus() == 202)) {
                response.bufferEntity();
                String stringResponse = response.readEntity(String.class);
                LOGGER.error(apiUrl + " responded with HTTP/" + response.getStatus() + " " + stringResponse);
                ObjectMapper mapper = new ObjectMapper();
                DiscoverErrors discoverErrors = mapper.readValue(stringResponse, DiscoverErrors.class);
                if (discoverErrors != null && discoverErrors.getErrors() != null && discoverErrors.getErrors().size() > 0) {
                    throw new DiscoverRestException(discoverErrors);
                } else {
                    throw new IOException("HTTP/" + response.getStatus() + " " + stringResponse);
                }
            }
            // Deserializes the success body into the caller's GenericType; the anonymous
            // subclasses at the call sites keep the full generic type available at run time.
            return response.readEntity(entityType);
        } catch (DiscoverRestException e) {
            throw e;
        } catch (Exception e) {
            // Every other failure, including the status exceptions raised above and transport
            // errors, comes out as an IOException that keeps only the original message.
            LOGGER.error("Cannot query Discover API, " + e.getMessage());
            throw new IOException(e.getMessage());
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Bodiless variant for GET and DELETE, with the same status handling as the body variant. The
     * only difference is that it logs the caught exception together with its stack trace. In this
     * class only getVersion calls it, with GET on the health endpoint.
     */
    public <ResponseType, RequestType> ResponseType callApi(String url, String method, GenericType<ResponseType> entityType) throws IOException {
        LOGGER.info(method + " " + url);
        Response response = null;
        try {
            WebTarget webTarget = client.target(url);
            Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON).header("Authorization", "Bearer " + apiToken);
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
                throw new IOException(iu.getString("DiscoverRestClient.Error.InvalidApiToken"));
            } else if (response.getStatus() == 403) {
                throw new IOException("User does not have permissions to perform operation in Discover");
            } else if (response.getStatus() == 404) {
                throw new NotFoundException(iu.getString("DiscoverRestClient.Error.CannotConnectToService"));
            } else if (response.getStatus() == 405) {
                throw new MethodNotSupportedException(iu.getString("DiscoverRestClient.Error.CannotConnectToService"));
            } else if (!(response.getStatus() == 200 || response.getStatus() == 201 || response.getStatus() == 202)) {
                response.bufferEntity();
                String stringResponse = response.readEntity(String.class);
                LOGGER.error(apiUrl + " responded with HTTP/" + response.getStatus() + " " + stringResponse);
                ObjectMapper mapper = new ObjectMapper();
                DiscoverErrors discoverErrors = mapper.readValue(stringResponse, DiscoverErrors.class);
                if (discoverErrors != null && discoverErrors.getErrors() != null && discoverErrors.getErrors().size() > 0) {
                    throw new DiscoverRestException(discoverErrors);
                } else {
                    throw new IOException("HTTP/" + response.getStatus() + " " + stringResponse);
                }
            }
            return response.readEntity(entityType);
        } catch (DiscoverRestException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.error("Cannot query Discover API", e);
            throw new IOException(e.getMessage());
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Endpoint that every GraphQL request is posted to; the error log also prints it to name the
     * service that replied.
     */
    private String apiUrl;
    private String apiToken;
    private Client client;

    /**
     * True selects the older mutation names (createImportJob, addDocumentsForImportJob,
     * submitImportJob), which take arguments directly. False selects the newer ones, which wrap
     * their arguments in an input object. Only createImportJob assigns this flag, and only to
     * false, so once an instance has created a job with the newer syntax it never goes back to
     * legacy.
     */
    private boolean legacyQuerySyntax;

    /**
     * Used only to render Java values as JSON literals inside the query text. A string becomes a
     * quoted literal with quotes and backslashes escaped, so they do not end the literal early,
     * and a null becomes the bare word null.
     */
    private Gson gson;

    /**
     * Replaces the query path when getVersion builds the health-check address.
     */
    private static final String healthServiceEndpoint = "/health/test";

    /**
     * Matched case-insensitively inside apiUrl by getVersion.
     */
    private static final String queryServiceEndpoint = "/api/query";

    /**
     * Opens a batch mutation up to the start of the documents array, ready for document objects
     * and the footer. The legacy form passes caseId and rdxJobId directly as arguments. The newer
     * form opens an input object that holds rdxJobId and the documents, and the footer closes that
     * brace.
     */
    private void addDocumentsForImportJobHeader(StringBuilder query, int caseId, int rdxJobId, ProductionSet productionSet, List<Item> items, Map<String, DocumentMapping> documentsMapping, String exportFolderName, String exportFolderPath, DiscoverFileRepositoryType fileRepositoryType, String level, DateTimeZone caseDateTimeZone) throws IOException {
        query.append("mutation {");
        if (legacyQuerySyntax) {
            query.append("\n  addDocumentsForImportJob (");
            query.append("\n   caseId:" + gson.toJson(caseId) + ", ");
        } else {
            query.append("\n  importJobAddDocuments (");
            query.append("\n   caseId:" + gson.toJson(caseId) + ", ");
            query.append("\n   input:{");
        }
        query.append("\n   rdxJobId:" + gson.toJson(rdxJobId) + ", ");
        query.append("\n   documents:[");
    }

    /**
     * Closes the documents array, then the input object when the newer syntax is in use, then the
     * argument list, and requests only documentCount. It must be applied exactly once after each
     * header and before submission, or the mutation text is left unbalanced.
     */
    private void addDocumentsForImportJobFooter(StringBuilder query, int caseId, int rdxJobId, ProductionSet productionSet, List<Item> items, Map<String, DocumentMapping> documentsMapping, String exportFolderName, String exportFolderPath, DiscoverFileRepositoryType fileRepositoryType, String level, DateTimeZone caseDateTimeZone) throws IOException {
        query.append("]");
        if (legacyQuerySyntax) {
            query.append("");
        } else {
            query.append("}");
        }
        query.append("\n  )");
        query.append("\n  {documentCount}");
        query.append("\n}");
    }

    /**
     * Posts a finished batch and logs the document count that the service reports. The response
     * class follows the syntax flag because the legacy and newer replies nest the count under
     * different field names.
     */
    private void addDocumentsForImportJobSubmit(StringBuilder query, int caseId, int rdxJobId, ProductionSet productionSet, List<Item> items, Map<String, DocumentMapping> documentsMapping, String exportFolderName, String exportFolderPath, DiscoverFileRepositoryType fileRepositoryType, String level, DateTimeZone caseDateTimeZone) throws IOException {
        if (legacyQuerySyntax) {
            AddDocumentsForImportJob response = callApi(apiUrl, "POST", new Query(query.toString()), new GenericType<AddDocumentsForImportJob>() {
            });
            LOGGER.info("Added " + response.getData().getAddDocumentsForImportJob().getDocumentCount() + " documents to job");
        } else {
            ImportJobAddDocumentsResponse response = callApi(apiUrl, "POST", new Query(query.toString()), new GenericType<ImportJobAddDocumentsResponse>() {
            });
            LOGGER.info("Added " + response.getData().getImportJobAddDocuments().getDocumentCount() + " documents to job");
        }
    }

    /**
     * Picks an item's document id in three steps: a non-empty docId from its mapping entry, keyed
     * by item GUID, wins; otherwise the item's document number in the production set is used;
     * otherwise the result is null. A mapping docId of "" falls through to the production set, and
     * an item found in neither place yields null.
     */
    private String getDocId(Item item, Map<String, DocumentMapping> documentsMapping, ProductionSet productionSet) {
        DocumentMapping itemMapping = documentsMapping.get(item.getGuid());
        String docId = null;
        if (itemMapping != null && itemMapping.getDocId() != null && itemMapping.getDocId().length() > 0) {
            docId = itemMapping.getDocId();
        } else {
            ProductionSetItem productionSetItem = NuixUtils.getProductionSetItem(item, productionSet);
            if (productionSetItem != null) {
                docId = productionSetItem.getDocumentNumber().toString();
            }
        }
        return docId;
    }

    /**
     * Adds both the address string and the personal name of each entry as separate people,
     * skipping values that are null or empty, so one sender with both parts counts as two people.
     * Duplicates collapse in the set, and its iteration order is unspecified, so the order of
     * people in the query can differ between runs. A null list gives an empty set.
     */
    private Set<String> getPeopleFromAddresses(List<Address> addresses) {
        Set<String> people = new HashSet<>();
        if (addresses != null) {
            for (Address address : addresses) {
                String value = address.getAddress();
                if (value != null && value.length() > 0) {
                    people.add(value);
                }
                value = address.getPersonal();
                if (value != null && value.length() > 0) {
                    people.add(value);
                }
            }
        }
        return people;
    }

    /**
     * Appends one document object with no comma before or after it; addDocumentsForImportJob
     * places the separators. The mapping entry supplies the custom fields and file paths. When the
     * entry is null, the object still gets a document id from the production set but has an empty
     * fields list and an empty file list.
     */
    private void addDocumentsForImportJobItem(StringBuilder query, Item item, ProductionSet productionSet, Map<String, DocumentMapping> documentsMapping, String exportFolderName, DiscoverFileRepositoryType fileRepositoryType, String level, DateTimeZone caseDateTimeZone) throws IOException {
        DocumentMapping itemMapping = documentsMapping.get(item.getGuid());
        String docId = getDocId(item, documentsMapping, productionSet);
        String parentDocId = null;
        // Walks upward from the direct parent until some ancestor resolves to a document id, so a
        // child whose immediate parent has no id is linked to the nearest ancestor that has one.
        // If a child's grandparent has an id and its parent does not, parentId is the
        // grandparent's id. Top-level items and children with no resolvable ancestor get no
        // parentId at all.
        if (!item.isTopLevel()) {
            Item parent = item.getParent();
            while (parentDocId == null && parent != null) {
                parentDocId = getDocId(parent, documentsMapping, productionSet);
                parent = parent.getParent();
            }
        }

        query.append("{");
        query.append("level:" + gson.toJson(level) + ", ");
        // When no id was resolved, Gson renders docId as the bare literal null.
        query.append("documentId:" + gson.toJson(docId) + ", ");
        if (parentDocId != null) {
            query.append("parentId:" + gson.toJson(parentDocId) + ", ");
        }
        // hash is this item's MD5 and familyhash is the top-level item's MD5, so every member of a
        // family shares one familyhash. An item whose getTopLevelItem returns null is treated as
        // the top of its own family.
        query.append("hash:" + gson.toJson(item.getDigests().getMd5()) + ", ");
        Item topLevelItem = item.getTopLevelItem();
        if (topLevelItem == null) {
            topLevelItem = item;
        }
        query.append("familyhash:" + gson.toJson(topLevelItem.getDigests().getMd5()) + ", ");
        query.append("mainfields:[");

        // The date is placed in the case's time zone before ISO 8601 formatting, so the offset
        // written is the case zone's. An instant of 12:00 UTC with a UTC+2 case zone prints its
        // time as 14:00:00.000+02:00.
        DateTime localDocumentDate = new DateTime(item.getDate(), caseDateTimeZone);
        query.append("{name:DocumentDate,value:" + gson.toJson(ISODateTimeFormat.dateTime().print(localDocumentDate)) + ",action:Update},");

        // The three main fields use the action Update, while the custom fields below use
        // InsertUpdate.
        query.append("{name:DocumentType,value:" + gson.toJson(item.getType().getName()) + ",action:Update},");
        query.append("{name:DocumentTitle,value:" + gson.toJson(item.getName()) + ",action:Update}");
        query.append(" ],");

        query.append("fields:[");
        // Custom field entries whose value is null or empty are skipped entirely. fieldCount puts
        // commas only between the entries that are written, so a skipped entry never leaves a
        // stray comma. Each value is sent as one string under values.
        int fieldCount = 0;
        if (itemMapping != null && itemMapping.getFields() != null) {
            Map<String, String> fields = itemMapping.getFields();
            for (Iterator<Map.Entry<String, String>> iterator = fields.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<String, String> entry = iterator.next();
                if (entry.getValue() != null && entry.getValue().length() > 0) {
                    if (fieldCount > 0) {
                        query.append(",");
                    }
                    query.append("{name:" + gson.toJson(entry.getKey()) + ",values:" + gson.toJson(entry.getValue()) + ",action:InsertUpdate}");
                    fieldCount++;
                }
            }
        }
        query.append("],");

        // Correspondence is written only for items with a communication. The blocks appear in the
        // order From, To, CC, BCC, each only when it has at least one person, and
        // firstCommunication places commas between them. If all four lists are empty, an empty
        // correspondence array is still written.
        Communication communication = item.getCommunication();
        if (communication != null) {
            query.append("correspondence:[");
            boolean firstCommunication = true;
            Set<String> people = getPeopleFromAddresses(communication.getFrom());
            if (people.size() > 0) {
                if (!firstCommunication) {
                    query.append(",");
                }
                query.append("{action:InsertUpdate,type:\"From\",people:[");
                boolean firstPerson = true;
                for (String person : people) {
                    if (!firstPerson) {
                        query.append(",");
                    }
                    query.append(gson.toJson(person));
                    firstPerson = false;
                }
                query.append("]}");
                firstCommunication = false;
            }
            people = getPeopleFromAddresses(communication.getTo());
            if (people.size() > 0) {
                if (!firstCommunication) {
                    query.append(",");
                }
                query.append("{action:InsertUpdate,type:\"To\",people:[");
                boolean firstPerson = true;
                for (String person : people) {
                    if (!firstPerson) {
                        query.append(",");
                    }
                    query.append(gson.toJson(person));
                    firstPerson = false;
                }
                query.append("]}");
                firstCommunication = false;
            }
            people = getPeopleFromAddresses(communication.getCc());
            if (people.size() > 0) {
                if (!firstCommunication) {
                    query.append(",");
                }
                query.append("{action:InsertUpdate,type:\"CC\",people:[");
                boolean firstPerson = true;
                for (String person : people) {
                    if (!firstPerson) {
                        query.append(",");
                    }
                    query.append(gson.toJson(person));
                    firstPerson = false;
                }
                query.append("]}");
                firstCommunication = false;
            }
            people = getPeopleFromAddresses(communication.getBcc());
            if (people.size() > 0) {
                if (!firstCommunication) {
                    query.append(",");
                }
                query.append("{action:InsertUpdate,type:\"BCC\",people:[");
                boolean firstPerson = true;
                for (String person : people) {
                    if (!firstPerson) {
                        query.append(",");
                    }
                    query.append(gson.toJson(person));
                    firstPerson = false;
                }
                query.append("]}");
                firstCommunication = false;
            }
            query.append("],");
        }

        // Windows repositories get contentfiles entries with backslash paths. Every other
        // repository type, S3 included, gets numbered pages with forward-slash paths. Each path is
        // exportFolderName joined to the mapping's relative native or text path, with the native
        // file first.
        if (fileRepositoryType.equals(DiscoverFileRepositoryType.WINDOWS)) {
            query.append("contentfiles:[");
            int fileCount = 0;
            if (itemMapping != null && itemMapping.getNativePath() != null) {
                // Folder Export and native path NATIVE/0001.msg become Export\NATIVE\0001.msg
                // here.
                String path = exportFolderName + "/" + itemMapping.getNativePath();
                if (fileRepositoryType.equals(DiscoverFileRepositoryType.WINDOWS)) {
                    path = path.replace("/", "\\");
                } else {
                    path = path.replace("\\", "/");
                }
                query.append("{path:" + gson.toJson(path) + "}");
                fileCount++;
            }
            if (itemMapping != null && itemMapping.getTextPath() != null) {
                if (fileCount > 0) {
                    query.append(",");
                }
                String path = exportFolderName + "/" + itemMapping.getTextPath();
                if (fileRepositoryType.equals(DiscoverFileRepositoryType.WINDOWS)) {
                    path = path.replace("/", "\\");
                } else {
                    path = path.replace("\\", "/");
                }
                query.append("{path:" + gson.toJson(path) + "}");
                fileCount++;
            }
            query.append("]");
        } else {
            // Pages are numbered from 1 in the order native, then text. With both paths the native
            // file is page 1 and the text file page 2; with only a text path, that path becomes
            // page 1. A fileCount above 1 means a page has already been written, so a comma is
            // needed.
            query.append("pages:[");
            int fileCount = 1;
            if (itemMapping != null && itemMapping.getNativePath() != null) {
                String path = exportFolderName + "/" + itemMapping.getNativePath();
                path = path.replace("\\", "/");
                query.append("{pagenumber:" + fileCount + ",path:" + gson.toJson(path) + "}");
                fileCount++;
            }
            if (itemMapping != null && itemMapping.getTextPath() != null) {
                if (fileCount > 1) {
                    query.append(",");
                }
                String path = exportFolderName + "/" + itemMapping.getTextPath();
                path = path.replace("\\", "/");
                query.append("{pagenumber:" + fileCount + ",path:" + gson.toJson(path) + "}");
                fileCount++;
            }
            query.append("]");
        }

        query.append("}");
    }

    /**
     * Streams items into batched mutations. Before each item is appended, a query longer than
     * 1,000,000 characters is closed and submitted, so one batch can exceed that size by at most
     * one document. The last partial batch is sent after the loop, and an empty list sends
     * nothing. The counter rises as each item is appended, before its batch is submitted, so it
     * counts queued documents rather than confirmed ones. The syntax must already have been
     * settled by createImportJob.
     */
    public void addDocumentsForImportJob(AtomicLong loadItemsProcessedInStage, int caseId, int rdxJobId, ProductionSet productionSet, List<Item> items, Map<String, DocumentMapping> documentsMapping, String exportFolderName, String exportFolderPath, DiscoverFileRepositoryType fileRepositoryType, String level, DateTimeZone caseDateTimeZone) throws IOException {
        StringBuilder query = null;
        boolean firstItem = true;
        long docsPerQuery = 0;
        for (Item item : items) {

            // The size check happens only when another item is waiting, so it never sends an empty
            // batch; the trailing batch is handled after the loop.
            if (query != null && query.length() > 1000000) {
                addDocumentsForImportJobFooter(query, caseId, rdxJobId, productionSet, items, documentsMapping, exportFolderName, exportFolderPath, fileRepositoryType, level, caseDateTimeZone);
                LOGGER.info("Submitting partial Discover addDocumentsForImportJob query with " + docsPerQuery + " items, " + FormattingUtils.sizeToDisplaySize(query.length()));
                addDocumentsForImportJobSubmit(query, caseId, rdxJobId, productionSet, items, documentsMapping, exportFolderName, exportFolderPath, fileRepositoryType, level, caseDateTimeZone);
                query = null;
                docsPerQuery = 0;
            }

            // Each new builder gets a fresh header, and firstItem is reset so that the first
            // document of each batch has no leading comma.
            if (query == null) {
                query = new StringBuilder();
                addDocumentsForImportJobHeader(query, caseId, rdxJobId, productionSet, items, documentsMapping, exportFolderName, exportFolderPath, fileRepositoryType, level, caseDateTimeZone);
                firstItem = true;
            }

            if (!firstItem) {
                query.append(",");
            }
            firstItem = false;

            addDocumentsForImportJobItem(query, item, productionSet, documentsMapping, exportFolderName, fileRepositoryType, level, caseDateTimeZone);

            docsPerQuery++;
            loadItemsProcessedInStage.incrementAndGet();
        }

        // query is non-null only when at least one item was appended since the last submission.
        if (query != null) {
            addDocumentsForImportJobFooter(query, caseId, rdxJobId, productionSet, items, documentsMapping, exportFolderName, exportFolderPath, fileRepositoryType, level, caseDateTimeZone);
            LOGGER.info("Submitting final Discover addDocumentsForImportJob query with " + docsPerQuery + " items, " + FormattingUtils.sizeToDisplaySize(query.length()));
            addDocumentsForImportJobSubmit(query, caseId, rdxJobId, productionSet, items, documentsMapping, exportFolderName, exportFolderPath, fileRepositoryType, level, caseDateTimeZone);
            query = null;
        }
    }

    /**
     * Tries the legacy createImportJob mutation first. Only a DiscoverRestException, meaning the
     * service returned an error list, triggers a retry with the newer importJobCreate mutation;
     * any other IOException from the first attempt propagates at once. If the newer attempt also
     * fails, both errors are logged and the newer one is thrown.
     */
    public ImportJob createImportJob(int caseId, String jobName, String jobDescription, String level, int docsPerLevel, boolean runDeduplication, boolean runIndexing, DocumentIdType documentIdType, DiscoverFileRepositoryType fileRepositoryType) throws IOException {
        DiscoverRestException legacyException = null;

        String query = "mutation{" +
                "createImportJob(" +
                "   caseId:" + gson.toJson(caseId) + ", " +
                "   options:{" +
                "       name:" + gson.toJson(jobName) + ", " +
                "       description:" + gson.toJson(jobDescription) + ", " +
                "       level:" + gson.toJson(level) + ", " +
                "       docsPerLevel:" + gson.toJson(docsPerLevel) + ", " +
                "       runDeduplication:" + gson.toJson(runDeduplication) + ", " +
                "       runIndexing:" + gson.toJson(runIndexing) + ", ";
        // The legacy form names a transfer location only for S3 and otherwise leaves it out. For
        // S3 its reply also requests a token field, which the newer form does not request.
        if (fileRepositoryType.equals(DiscoverFileRepositoryType.AMAZON_S3)) {
            query += "       fileTransferLocation:" + DiscoverFileRepositoryType.AMAZON_S3.toConnectApiString() + ", ";
        }
        query += "       documentIdType:" + documentIdType.toConnectApiString() + "" +
                "   }" +
                ") {" +
                "rdxJobId";
        if (fileRepositoryType.equals(DiscoverFileRepositoryType.AMAZON_S3)) {
            query += "" +
                    "    fileTransferLocationInformation{\n" +
                    "      regionEndpoint\n" +
                    "      bucketName\n" +
                    "      rootPrefix\n" +
                    "      accessKey\n" +
                    "      secretAccessKey\n" +
                    "      token\n" +
                    "    }";
        }
        query += "" +
                "}}";

        try {
            CreateImportJobResponse importJobResponse = callApi(apiUrl, "POST", new Query(query), new GenericType<CreateImportJobResponse>() {
            });
            LOGGER.info("Created Import Job Rdx " + importJobResponse.getData().getCreateImportJob().getRdxJobId());
            return importJobResponse.getData().getCreateImportJob();
        } catch (DiscoverRestException e) {
            // The legacy error is kept only so that it can be logged if the newer attempt fails
            // too.
            legacyException = e;
        }


        query = "mutation{" +
                "importJobCreate(" +
                "   caseId:" + gson.toJson(caseId) + ", " +
                "   input:{" +
                "       name:" + gson.toJson(jobName) + ", " +
                "       description:" + gson.toJson(jobDescription) + ", " +
                "       level:" + gson.toJson(level) + ", " +
                "       docsPerLevel:" + gson.toJson(docsPerLevel) + ", " +
                "       runDeduplication:" + gson.toJson(runDeduplication) + ", " +
                "       runIndexing:" + gson.toJson(runIndexing) + ", ";
        // Unlike the legacy form, the newer form always names a transfer location, either S3 or
        // Windows.
        if (fileRepositoryType.equals(DiscoverFileRepositoryType.AMAZON_S3)) {
            query += "       fileTransferLocation:" + DiscoverFileRepositoryType.AMAZON_S3.toConnectApiString() + ", ";
        } else {
            query += "       fileTransferLocation:" + DiscoverFileRepositoryType.WINDOWS.toConnectApiString() + ", ";
        }
        query += "       documentIdType:" + documentIdType.toConnectApiString() + "" +
                "   }" +
                ") {" +
                "rdxJobId";
        if (fileRepositoryType.equals(DiscoverFileRepositoryType.AMAZON_S3)) {
            query += "" +
                    "    fileTransferLocationInformation{\n" +
                    "      regionEndpoint\n" +
                    "      bucketName\n" +
                    "      rootPrefix\n" +
                    "      accessKey\n" +
                    "      secretAccessKey\n" +
                    "    }";
        }
        query += "" +
                "}}";

        try {
            ImportJobCreateResponse importJobResponse = callApi(apiUrl, "POST", new Query(query), new GenericType<ImportJobCreateResponse>() {
            });
            // The flag is switched only after the newer mutation succeeds, so a failure leaves the
            // legacy syntax in place for later calls.
            legacyQuerySyntax = false;
            LOGGER.info("Created Import Job Rdx " + importJobResponse.getData().getImportJobCreate().getRdxJobId());
            return importJobResponse.getData().getImportJobCreate();
        } catch (DiscoverRestException e) {
            LOGGER.error("Cannot create import job with legacy query", legacyException);
            LOGGER.error("Cannot create import job", e);
            throw e;
        }
    }

    /**
     * Returns the rpfJobId from the reply; that id is what getRpfJobStatus expects.
     */
    public int submitImportJob(int caseId, int rdxJobId) throws IOException {
        // The mutation follows the syntax selected when the import job was created.
        if (legacyQuerySyntax) {
            String query = "mutation{" +
                    "submitImportJob(" +
                    "   caseId:" + gson.toJson(caseId) + ", " +
                    "   rdxJobId:" + gson.toJson(rdxJobId) +
                    ") {" +
                    "rpfJobId" +
                    "}" +
                    "}";
            SubmitImportJobResponse submitImportJobResponse = callApi(apiUrl, "POST", new Query(query), new GenericType<SubmitImportJobResponse>() {
            });
            LOGGER.info("Submitted Import Job Rpf " + submitImportJobResponse.getData().getSubmitImportJob().getRpfJobId());
            return submitImportJobResponse.getData().getSubmitImportJob().getRpfJobId();
        } else {
            String query = "mutation{" +
                    "importJobSubmit(" +
                    "   caseId:" + gson.toJson(caseId) + ", " +
                    "   input:{" +
                    "       rdxJobId:" + gson.toJson(rdxJobId) +
                    "   }" +
                    ") {" +
                    "rpfJobId" +
                    "}" +
                    "}";
            ImportJobSubmitResponse importJobSubmitResponse = callApi(apiUrl, "POST", new Query(query), new GenericType<ImportJobSubmitResponse>() {
            });
            LOGGER.info("Submitted Import Job Rpf " + importJobSubmitResponse.getData().getImportJobSubmit().getRpfJobId());
            return importJobSubmitResponse.getData().getImportJobSubmit().getRpfJobId();
        }
    }

    /**
     * Clones sourceCaseId into a new case and returns the new case's id and name. When
     * organizationId is null, that argument is left out of the input instead of being sent as
     * null.
     */
    public Case caseClone(String caseName, String description, Integer organizationId, int sourceCaseId, boolean scheduleMetricsJob) throws IOException {
        String query = "mutation{" +
                "caseClone(" +
                "input:{" +
                "   caseName:" + gson.toJson(caseName) + ", " +
                "   description:" + gson.toJson(description) + ", " +
                (organizationId != null ? "   organizationId:" + gson.toJson(organizationId) + ", " : "") +
                "   sourceCaseId:" + gson.toJson(sourceCaseId) + ", " +
                "   scheduleMetricsJob:" + gson.toJson(scheduleMetricsJob) +
                "}" +
                ") {" +
                "case{id name}" +
                "}" +
                "}";
        CaseCloneResponse submitImportJobResponse = callApi(apiUrl, "POST", new Query(query), new GenericType<CaseCloneResponse>() {
        });
        LOGGER.info("Submitted caseClone");
        return submitImportJobResponse.getData().getCaseClone().getCase();
    }

    /**
     * Assigns the user to the case with the category's API string. callApi checks only the HTTP
     * status, so errors that arrive with a success status are checked here and raised as
     * DiscoverRestException.
     */
    public void userCaseAssign(int userId, int caseId, DiscoverUserCaseCategory caseCategory) throws IOException {
        String query = "mutation {\n" +
                "  userCaseAssign(input:\n" +
                "    {userId: " + gson.toJson(userId) + ",\n " +
                "     caseId: " + gson.toJson(caseId) + ",\n " +
                "     caseUserCategory: " + caseCategory.toConnectApiString() + "\n" +
                "    }) {\n" +
                "    errorCount\n" +
                "  }\n" +
                "}\n";
        UserCaseAssignResponse userCaseAssignResponse = callApi(apiUrl, "POST", new Query(query), new GenericType<UserCaseAssignResponse>() {
        });
        if (userCaseAssignResponse.getErrors() != null) {
            DiscoverErrors discoverErrors = new DiscoverErrors();
            discoverErrors.setErrors(userCaseAssignResponse.getErrors());
            throw new DiscoverRestException(discoverErrors);
        }
    }

    /**
     * Adds the user to a group within the case, with the same check for errors carried in a
     * successful reply.
     */
    public void userGroupAssign(int userId, int caseId, int groupId) throws IOException {
        String query = "mutation {\n" +
                "  userGroupAssign(input:\n" +
                "    {userId: " + gson.toJson(userId) + ",\n " +
                "     caseId: " + gson.toJson(caseId) + ",\n " +
                "     groupId: " + gson.toJson(groupId) + "\n" +
                "    }) {\n" +
                "    errorCount\n" +
                "  }\n" +
                "}\n";
        UserGroupAssignResponse userGroupAssignResponse = callApi(apiUrl, "POST", new Query(query), new GenericType<UserGroupAssignResponse>() {
        });
        if (userGroupAssignResponse.getErrors() != null) {
            DiscoverErrors discoverErrors = new DiscoverErrors();
            discoverErrors.setErrors(userGroupAssignResponse.getErrors());
            throw new DiscoverRestException(discoverErrors);
        }
    }

    /**
     * Derives the health URL by case-insensitively replacing the query path, so a URL ending in
     * /API/Query ends in /health/test instead. If the URL lacks that path, the replacement changes
     * nothing and the method fails before any request is made. It returns the ServiceVersion value
     * from the JSON reply, and a missing key is an error. IOExceptions from the call are rewrapped
     * as DiscoverRestException with a printable message.
     */
    public String getVersion() throws DiscoverRestException {
        String healthUrl = apiUrl.replaceAll("(?i)" + queryServiceEndpoint, healthServiceEndpoint);
        if (healthUrl.equals(apiUrl)) {
            throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(iu.getFormattedString("DiscoverRestClient.Warning.CannotDetermineServiceHealth", apiUrl))));
        }
        try {
            Map<String, Object> response = callApi(healthUrl, "GET", new GenericType<Map<String, Object>>() {
            });
            Object serviceVersion = response.get("ServiceVersion");
            if (serviceVersion == null) {
                throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(iu.getFormattedString("DiscoverRestClient.Warning.CannotVerifyServiceHealth", healthUrl))));
            }
            return serviceVersion.toString();
        } catch (IOException e) {
            throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(ExceptionUtils.getExceptionPrintableMessage(e))));
        }
    }

    /**
     * Queries the job with this id and returns the first match with its status, finish date and
     * stage statuses. An empty list means the id is unknown and raises a localized error.
     */
    public Job getRpfJobStatus(long id) throws DiscoverRestException {
        try {
            String query = "query {\n" +
                    "  rpf{\n" +
                    "    jobs (id:" + gson.toJson(id) + "){\n" +
                    "      status\n" +
                    "      dateFinished\n" +
                    "      stages {       \n" +
                    "        status\n" +
                    "        name\n" +
                    "      }\n" +
                    "    }\n" +
                    "  }\n" +
                    "}";
            RpfResponse rpfResponse = callApi(apiUrl, "POST", new Query(query), new GenericType<RpfResponse>() {
            });
            if (rpfResponse.getData().getRpf().getJobs().size() == 0) {
                throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(iu.getFormattedString("DiscoverRestClient.Error.CannotFindRpfJobId", id))));
            }
            return rpfResponse.getData().getRpf().getJobs().get(0);
        } catch (IOException e) {
            throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(ExceptionUtils.getExceptionPrintableMessage(e))));
        }
    }

    /**
     * Looks up the case by id without the decommissionStatus: Live filter that the getCase
     * overloads use, so a case outside that status can still report its active flag. No match
     * raises DiscoverCaseDoesNotExistException.
     */
    public boolean getCaseActive(int caseId) throws DiscoverRestException, DiscoverCaseDoesNotExistException {
        try {
            String query = "query{" +
                    "cases(id:" + gson.toJson(caseId) + ") {" +
                    "id name active" +
                    "}" +
                    "}";
            CaseResponse casesListReponse = callApi(apiUrl, "POST", new Query(query), new GenericType<CaseResponse>() {
            });
            if (casesListReponse.getData().getCases().size() == 0) {
                throw new DiscoverCaseDoesNotExistException();
            }
            return casesListReponse.getData().getCases().get(0).getActive();
        } catch (IOException e) {
            throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(ExceptionUtils.getExceptionPrintableMessage(e))));
        }
    }

    /**
     * Same id lookup restricted to Live cases; it returns the first case in the reply.
     */
    public Case getCase(int caseId) throws DiscoverRestException, DiscoverCaseDoesNotExistException {
        try {
            String query = "query{" +
                    "cases(decommissionStatus: Live, id:" + gson.toJson(caseId) + ") {" +
                    "id name active" +
                    "}" +
                    "}";
            CaseResponse casesListReponse = callApi(apiUrl, "POST", new Query(query), new GenericType<CaseResponse>() {
            });
            if (casesListReponse.getData().getCases().size() == 0) {
                throw new DiscoverCaseDoesNotExistException();
            }
            return casesListReponse.getData().getCases().get(0);
        } catch (IOException e) {
            throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(ExceptionUtils.getExceptionPrintableMessage(e))));
        }
    }

    /**
     * From the Live cases the service returns for this name, only names equal to caseName with the
     * same letter case are kept, so a looser match on the server side is not accepted; Alpha does
     * not match alpha. Zero exact matches means the case does not exist, and more than one raises
     * an error that reports the count.
     */
    public Case getCase(String caseName) throws DiscoverRestException, DiscoverCaseDoesNotExistException {
        try {
            String query = "query{" +
                    "cases(decommissionStatus: Live, name:" + gson.toJson(caseName) + ") {" +
                    "id name active" +
                    "}" +
                    "}";
            CaseResponse casesListReponse = callApi(apiUrl, "POST", new Query(query), new GenericType<CaseResponse>() {
            });
            List<Case> cases = new ArrayList<>();
            for (Case c : casesListReponse.getData().getCases()) {
                if (c.getName().equals(caseName)) {
                    cases.add(c);
                }
            }
            if (cases.size() == 0) {
                throw new DiscoverCaseDoesNotExistException();
            } else if (cases.size() > 1) {
                throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(iu.getFormattedString("DiscoverRestClient.Error.MultipleCasesWithName", "" + cases.size(), caseName))));
            }
            return cases.get(0);
        } catch (IOException e) {
            throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(ExceptionUtils.getExceptionPrintableMessage(e))));
        }
    }

    /**
     * Fetches every Live case and keeps those whose name contains a match for the pattern, since
     * find is used rather than matches; Test therefore matches Test Copy. Exactly one match is
     * required, and several matches produce an error listing entries of the form "name (ID n)".
     */
    public Case getCase(Pattern pattern) throws DiscoverRestException, DiscoverCaseDoesNotExistException {
        try {
            String query = "query{" +
                    "cases(decommissionStatus: Live) {" +
                    "id name active" +
                    "}" +
                    "}";
            CaseResponse casesListReponse = callApi(apiUrl, "POST", new Query(query), new GenericType<CaseResponse>() {
            });
            List<Case> cases = new ArrayList<>();
            Set<String> caseNamesWithIds = new HashSet<>();
            for (Case c : casesListReponse.getData().getCases()) {
                Matcher matcher = pattern.matcher(c.getName());
                if (matcher.find()) {
                    cases.add(c);
                    caseNamesWithIds.add(c.getName() + " (ID " + c.getId() + ")");
                }
            }
            if (cases.size() == 0) {
                throw new DiscoverCaseDoesNotExistException();
            } else if (cases.size() > 1) {
                throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(iu.getFormattedString("DiscoverRestClient.Error.MultipleCasesMatchingRegex", caseNamesWithIds.size(), String.join(", ", caseNamesWithIds)))));
            }
            return cases.get(0);
        } catch (IOException e) {
            throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(ExceptionUtils.getExceptionPrintableMessage(e))));
        }
    }

    /**
     * Returns the organization's name for this id; a missing organization is reported with
     * DiscoverCaseDoesNotExistException.
     */
    public String getOrgName(int orgId) throws DiscoverRestException, DiscoverCaseDoesNotExistException {
        try {
            String query = "query{" +
                    "organizations(id:" + gson.toJson(orgId) + ") {" +
                    "id name" +
                    "}" +
                    "}";
            OrgResponse orgListReponse = callApi(apiUrl, "POST", new Query(query), new GenericType<OrgResponse>() {
            });
            if (orgListReponse.getData().getOrganizations().size() == 0) {
                throw new DiscoverCaseDoesNotExistException();
            }
            return orgListReponse.getData().getOrganizations().get(0).getName();
        } catch (IOException e) {
            throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(ExceptionUtils.getExceptionPrintableMessage(e))));
        }
    }

    /**
     * Applies the same exact, case-sensitive name check as getCase(String), but to organizations,
     * and returns the single matching id.
     */
    public int getOrgId(String orgName) throws DiscoverRestException, DiscoverCaseDoesNotExistException {
        try {
            String query = "query{" +
                    "organizations(name:" + gson.toJson(orgName) + ") {" +
                    "id name" +
                    "}" +
                    "}";
            OrgResponse orgListReponse = callApi(apiUrl, "POST", new Query(query), new GenericType<OrgResponse>() {
            });
            List<Org> orgs = new ArrayList<>();
            for (Org org : orgListReponse.getData().getOrganizations()) {
                if (org.getName().equals(orgName)) {
                    orgs.add(org);
                }
            }
            if (orgs.size() == 0) {
                throw new DiscoverCaseDoesNotExistException();
            } else if (orgs.size() > 1) {
                throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(iu.getFormattedString("DiscoverRestClient.Error.MultipleOrgsWithName", "" + orgs.size(), orgName))));
            }
            return orgs.get(0).getId();
        } catch (IOException e) {
            throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(ExceptionUtils.getExceptionPrintableMessage(e))));
        }
    }

    /**
     * Looks up a group by name within one case. An unknown case and a case without such a group
     * both raise DiscoverCaseDoesNotExistException, and more than one returned group is an error.
     * Unlike the case and organization lookups, the name is not checked again locally.
     */
    public Group getCaseGroup(int caseId, String groupName) throws DiscoverRestException, DiscoverCaseDoesNotExistException {
        try {
            String query = "query\n" +
                    "{\n" +
                    "  cases(id: " + gson.toJson(caseId) + "){\n" +
                    "    groups(name:" + gson.toJson(groupName) + "){\n" +
                    "      id name\n" +
                    "    }\n" +
                    "  }\n" +
                    "}\n";
            CaseGroupsResponse caseGroupsResponse = callApi(apiUrl, "POST", new Query(query), new GenericType<CaseGroupsResponse>() {
            });
            if (caseGroupsResponse.getData().getCases().size() == 0) {
                throw new DiscoverCaseDoesNotExistException();
            }
            List<Group> groups = caseGroupsResponse.getData().getCases().get(0).getGroups();
            if (groups.size() == 0) {
                throw new DiscoverCaseDoesNotExistException();
            } else if (groups.size() > 1) {
                throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(iu.getFormattedString("DiscoverRestClient.Error.MultipleGroupsWithName", "" + groups.size(), groupName))));
            }
            return groups.get(0);
        } catch (IOException e) {
            throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(ExceptionUtils.getExceptionPrintableMessage(e))));
        }
    }

    /**
     * Returns the id from the me query; request failures are rewrapped as DiscoverRestException
     * like the other lookups.
     */
    public int getMeId() throws DiscoverRestException {
        try {
            String query = "query{" +
                    "me {" +
                    "id" +
                    "}" +
                    "}";
            MeResponse meResponse = callApi(apiUrl, "POST", new Query(query), new GenericType<MeResponse>() {
            });
            return meResponse.getData().getMe().getId();
        } catch (IOException e) {
            throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(ExceptionUtils.getExceptionPrintableMessage(e))));
        }
    }

}
