/*
 * Lists every document in a Relativity workspace through its REST API. It can write their text
 * identifiers to a file, and it can tag case items whose production-set document numbers appear in
 * that list. startTriggered evaluates parameters and credentials, builds a JAX-RS client in
 * initRestClient, and calls getWorkspaceDocuments, which follows paged responses through callApi
 * with retries until no next page remains. The identifier set then drives a parallel scan of the
 * scope's items, and matches are tagged through the bulk annotater. getPrerequisites requires a
 * UseRelativityWorkspaceOperation earlier in the workflow.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.workflowfornuix.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflowfornuix.execution.options.relativity.Document;
import com.selmevik.workflowfornuix.execution.options.relativity.PagedResponse;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import nuix.BulkAnnotater;
import nuix.DocumentNumber;
import nuix.Item;
import nuix.ProductionSetItem;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;
import org.openimaj.util.parallel.partition.Partitioner;

public class ListRelativityDocumentsOperation extends Operation {
    private static final Logger LOGGER = LogManager.getLogger(ListRelativityDocumentsOperation.class);

    /**
     * A Nuix query for the items to match. The default selects items in a production set, whose
     * document numbers are compared with Relativity identifiers.
     */
    public String scope;

    /**
     * The tag applied to matched items when tagMatches is set; it is evaluated for parameters at
     * start.
     */
    @ExcludeFromPrintableOptions
    public String tag;
    /**
     * When false, no case search or tagging runs, stageCount stays 1, and getPrerequisites drops
     * the case requirement.
     */
    public boolean tagMatches;
    @ExcludeFromPrintableOptions
    public String exportLocation;
    /**
     * When true, each distinct identifier is written to exportLocation on its own CRLF-terminated
     * line.
     */
    public boolean exportMatches;

    /* Non-persisted properties */
    private transient String stageName;

    private transient String relativityUrl;
    /**
     * Created in initRestClient and closed after the document listing, so callApi cannot be used
     * after that point.
     */
    private transient Client client;
    private transient String relativityUsername;
    private transient String relativityWorkspaceId;
    private transient String relativityHostname;
    private transient String relativityEndpointType;
    /**
     * Read through evalProtectedParameter and placed in the Basic Authorization header of each
     * request.
     */
    private transient String relativityPassword;

    /**
     * These counters are incremented from parallel workers, so they are atomic.
     * countItemsToProcess is reset per stage: first to the workspace total, then to the scope
     * size.
     */
    private transient AtomicLong countItemsProcessed;
    private transient AtomicLong countItemsMatched;
    private transient long countItemsToProcess;

    private transient int stageCount;
    private transient int stageId;

    public ListRelativityDocumentsOperation() {
        // By default no case is needed; getPrerequisites later sets this from tagMatches.
        requiresCase = false;

        scope = "has-production-set:1";
        tag = "Items in Relativity";
        tagMatches = true;

        exportLocation = "{case_folder}/Export/ItemsInRelativity.txt";
        exportMatches = true;
    }

    /**
     * Sends data as a JSON body for POST or PUT, with Basic credentials and an empty
     * x-csrf-header. Another method, a status outside 200–202 or any client error all end as an
     * IOException that keeps only the message.
     */
    public <ResponseType, RequestType> ResponseType callApi(String stringUri, String method, RequestType data, GenericType<ResponseType> responseType) throws IOException {
        LOGGER.info(method + " " + stringUri);

        try {
            WebTarget target = client.target(stringUri);

            String basicAuthCredentials = Base64.getEncoder().encodeToString((relativityUsername + ":" + relativityPassword).getBytes());
            Invocation.Builder builder = target.request(MediaType.APPLICATION_JSON).header("Authorization", "Basic " + basicAuthCredentials).header("x-csrf-header", "");
            Response response;
            switch (method) {
                case "POST":
                    response = builder.post(Entity.json(data));
                    break;
                case "PUT":
                    response = builder.put(Entity.json(data));
                    break;
                default:
                    throw new NotImplementedException(iu.getFormattedString("ListRelativityDocumentsOperation.Exception.MethodNotImplemented", method));
            }

            // The body is buffered and read before closing, so the text can go into both the log
            // and the exception message.
            if (response.getStatus() != 200 && response.getStatus() != 201 && response.getStatus() != 202) {
                response.bufferEntity();
                String stringResponse = response.readEntity(String.class);
                response.close();
                LOGGER.error(relativityUrl + "/" + stringUri + " responded with HTTP/" + response.getStatus() + " " + stringResponse);
                throw new IOException(iu.getFormattedString("ListRelativityDocumentsOperation.Exception.BadResponse", response.getStatus(), stringResponse));
            }

            return response.readEntity(responseType);
        } catch (Exception e) {
            LOGGER.error("Cannot query Relativity API, " + e.getMessage());
            throw new IOException(e.getLocalizedMessage());
        }
    }

    /**
     * Variant for GET or DELETE with no body. Unlike the other overload, it maps 401 and 403 to
     * NotAuthorizedException messages, but the outer catch still converts them to IOException.
     */
    public <ResponseType, RequestType> ResponseType callApi(String location, String method, GenericType<ResponseType> expectedResponseType) throws IOException {
        LOGGER.info(method + " " + location);

        try {
            WebTarget target = client.target(location);

            String basicAuthCredentials = Base64.getEncoder().encodeToString((relativityUsername + ":" + relativityPassword).getBytes());
            Invocation.Builder builder = target.request(MediaType.APPLICATION_JSON).header("Authorization", "Basic " + basicAuthCredentials).header("x-csrf-header", "");

            Response response;

            switch (method) {
                case "GET":
                    response = builder.get();
                    break;
                case "DELETE":
                    response = builder.delete();
                    break;
                default:
                    throw new NotImplementedException(iu.getFormattedString("ListRelativityDocumentsOperation.Exception.MethodNotImplemented", method));
            }

            if (response.getStatus() == Response.Status.UNAUTHORIZED.getStatusCode()) {
                response.close();
                throw new NotAuthorizedException(iu.getString("ListRelativityDocumentsOperation.Exception.BadCredentials"), "Basic");
            } else if (response.getStatus() == Response.Status.FORBIDDEN.getStatusCode()) {
                response.close();
                throw new NotAuthorizedException(iu.getString("ListRelativityDocumentsOperation.Exception.BadPermissions"), "Basic");
            } else if (response.getStatus() != 200 && response.getStatus() != 201 && response.getStatus() != 202) {
                response.bufferEntity();
                String stringResponse = response.readEntity(String.class);
                response.close();
                LOGGER.error(relativityUrl + "/" + location + " responded with HTTP/" + response.getStatus() + " " + stringResponse);
                throw new IOException(iu.getFormattedString("ListRelativityDocumentsOperation.Exception.BadResponse", response.getStatus(), stringResponse));
            }

            return response.readEntity(expectedResponseType);
        } catch (Exception e) {
            LOGGER.error("Cannot query Relativity API", e);
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Must run after the endpoint type and hostname are evaluated, because the URL is built from
     * them.
     */
    void initRestClient() {
        relativityUrl = relativityEndpointType + "://" + relativityHostname;
        client = ClientBuilder.newClient();
    }

    /**
     * Starts at the workspace document endpoint and follows each page's next-page link. The
     * HashSet drops duplicate identifiers, so both the export file and strIdsCount count each
     * identifier once.
     */
    Set<String> getWorkspaceDocuments(String rawArtifactId) throws IOException {
        String uri = relativityUrl + "/Relativity.REST/Workspace/" + rawArtifactId + "/Document";

        Set<String> strIds = new HashSet<>();

        Writer writer = null;
        File file = null;

        if (exportMatches) {
            file = new File(exportLocation);

            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }

            // The export file is opened before the first request, so it exists even when the
            // listing later fails.
            writer = new OutputStreamWriter(new FileOutputStream(exportLocation), StandardCharsets.UTF_8);
        }

        // Each page gets up to five attempts, sleeping 2^i seconds after failure i (1, 2, 4, 8 and
        // 16 seconds, 31 in total) before giving up.
        int retryDelayExponentialBase = 2;
        int maxRetries = 5;

        long strIdsCount = 0;
        int page = 0;

        try {
        while (true) {
            // A stop is honoured only between pages, and the identifiers gathered so far are
            // returned.
            if (stopRequested) {
                if (exportMatches) {
                    writer.close();
                }

                trackStopped();
                return strIds;
            }

            page++;

            LOGGER.info("Querying documents from " + uri);

            GenericType<PagedResponse<Document>> expectedResponseType = new GenericType<PagedResponse<Document>>() { };
            PagedResponse<Document> pagedResponse = null;

            for (int i = 0; i < maxRetries; i++) {
                try {
                    pagedResponse = callApi(uri, "GET", expectedResponseType);
                    break;
                } catch (Exception e) {
                    LOGGER.warn("Cannot query documents", e);

                    // Only a page's first failure raises a user warning; later retries are only
                    // logged.
                    if (i == 0) {
                        addWarning(iu.getFormattedString("ListRelativityDocumentsOperation.Warning.ErrorEncounteredWhileQueryingDocuments", e.getLocalizedMessage()));
                    }

                    try {
                        long delaySeconds = (long)Math.pow(retryDelayExponentialBase, i);
                        LOGGER.warn("Sleeping " + delaySeconds + " second(s)");
                        Thread.sleep(delaySeconds * 1000);
                    } catch (InterruptedException ex) {
                        LOGGER.info("Cannot sleep");
                        throw e;
                    }
                }
            }

            // Every attempt failed for this page, so the whole listing aborts.
            if (pagedResponse == null) {
                throw new IOException(iu.getString("ListRelativityDocumentsOperation.Exception.CouldNotQueryDocuments"));
            }

            // The total comes from the first page and becomes the denominator for the REST stage's
            // progress.
            if (page == 1) {
                countItemsToProcess = pagedResponse.getTotalResultCount();
                addExecutionLog(iu.getNumeralString("ListRelativityDocumentsOperation.Log.DiscoveredDocuments", countItemsToProcess));
            }

            for (Document document : pagedResponse.getResults()) {
                // Counts every result, duplicates included, so the processed count can exceed the
                // number of identifiers written.
                countItemsProcessed.incrementAndGet();
                String identifier = document.getRelativityTextIdentifier();

                boolean newValue = strIds.add(identifier);

                if (exportMatches && newValue) {
                    writer.write(identifier);
                    writer.write("\r\n");
                    strIdsCount++;
                }
            }

            // A null next-page link marks the last page. The writer is closed and the written
            // count is logged before returning.
            if (pagedResponse.getNextPage() == null) {
                if (exportMatches) {
                    writer.close();
                    addExecutionLog(iu.getNumeralFormattedString("ListRelativityDocumentsOperation.Log.WroteDocID", strIdsCount, file.getAbsolutePath()));
                }

                return strIds;
            }

            uri = pagedResponse.getNextPage();

            // Flushing after each page keeps the file current with the pages completed so far.
            if (exportMatches) {
                writer.flush();
            }
        }
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    @Override
    public void startTriggered() throws Exception {
        startTriggerThread = new Thread(()->{
            try {
                stageName = "";
                stageId = 0;
                // One stage covers the REST listing, plus one for matching and tagging when
                // tagMatches is set. With two stages, finishing the listing shows 50%.
                stageCount = 1; // Relativity REST API

                if (tagMatches) {
                    stageCount++;
                }

                countItemsProcessed = new AtomicLong(0);
                countItemsToProcess = 0;

                // These are evaluated on the worker thread, so a failure ends the operation in
                // ERROR instead of escaping startTriggered.
                scope = executionContext.evalParameters(scope, this);
                tag = executionContext.evalParameters(tag, this);

                exportLocation = executionContext.evalParameters(exportLocation, this);

                // Connection settings come from fixed parameter names; the password comes through
                // the protected-parameter path.
                relativityUsername = executionContext.evalParameters("{wfn_relativity_username}", this);
                relativityWorkspaceId = executionContext.evalParameters("{relativity_workspace_id}", this);
                relativityHostname = executionContext.evalParameters("{wfn_relativity_hostname}", this);
                relativityEndpointType = executionContext.evalParameters("{wfn_relativity_endpoint_type}", this);
                relativityPassword = executionContext.evalProtectedParameter("{wfn_relativity_password}");

                stageName = iu.getString("ListRelativityDocumentsOperation.Stage.InitializingRESTClient");
                initRestClient();

                /* Relativity REST API */
                stageName = iu.getString("ListRelativityDocumentsOperation.Stage.QueryingDocuments");
                Set<String> strIds;
                try {
                    strIds = getWorkspaceDocuments(relativityWorkspaceId);
                } finally {
                    client.close();
                }

                // The counters are reset so the matching stage's progress starts from zero.
                countItemsProcessed = new AtomicLong(0);
                countItemsMatched = new AtomicLong(0);
                stageId++;

                if (tagMatches) {
                    addExecutionLog(iu.getFormattedString("ListRelativityDocumentsOperation.Log.ScopeQuery", scope));

                    Set<Item> items = executionContext.nuixCase.searchUnsorted(scope);

                    countItemsToProcess = items.size();

                    addExecutionLog(iu.getNumeralString("ListRelativityDocumentsOperation.Log.ScopeCount", countItemsToProcess));

                    final Set<Item> matchedItems = Collections.newSetFromMap(new ConcurrentHashMap<Item, Boolean>());

                    stageName = iu.getString("ListRelativityDocumentsOperation.Stage.MatchingDocuments");

                    // Items are split into chunks of 1000 that run in parallel; matchedItems is a
                    // concurrent set because several workers add to it.
                    Partitioner<Item> partitioner = new FixedSizeChunkPartitioner<>(items, 1000);

                    Parallel.forEachPartitioned(partitioner, i -> {
                        while (i.hasNext()) {
                            Item item = i.next();
                            boolean match = false;

                            // A stop request ends only the current chunk's worker. Other chunks
                            // see the flag on their next item, and the check after the loop then
                            // ends the operation.
                            if (stopRequested) { trackStopped(); return; }

                            try {
                                // An item matches when any of its production-set document numbers
                                // is non-empty and present in the identifier set. For example,
                                // number ABC0001 matches if the workspace listed ABC0001.
                                for (ProductionSetItem psi : item.getProductionSetItems()) {
                                    DocumentNumber documentNumber = psi.getDocumentNumber();

                                    if (documentNumber == null) {
                                        continue;
                                    }

                                    String documentId = documentNumber.toString();

                                    if (documentId.length() > 0 && strIds.contains(documentId)) {
                                        match = true;
                                        break;
                                    }
                                }

                                if (match) {
                                    matchedItems.add(item);
                                    countItemsMatched.incrementAndGet();
                                }

                                countItemsProcessed.incrementAndGet();
                            } catch (Exception e) {
                                LOGGER.error("Cannot process item " + item.getGuid(), e);
                            }
                        }
                    });

                    if (stopRequested) { trackStopped(); return; }

                    addExecutionLog(iu.getNumeralString("ListRelativityDocumentsOperation.Log.MatchCount", countItemsMatched.get()));

                    if (stopRequested) { trackStopped(); return; }

                    addExecutionLog(iu.getFormattedString("ListRelativityDocumentsOperation.Log.TagName", tag));

                    // Tagging is skipped when nothing matched, but the stage still advances.
                    if (matchedItems.size() > 0) {
                        LOGGER.info("Tagging " + matchedItems.size() + " items with " + tag);

                        BulkAnnotater annotator = executionContext.nuixUtilities.getBulkAnnotater();

                        try {
                            // A tagging failure is logged and rethrown, so the operation ends in ERROR.
                            annotator.addTag(tag, matchedItems);
                        } catch (IOException e) {
                            LOGGER.error("Failed to tag items", e);
                            throw e;
                        }
                    }

                    stageId++;
                }

                trackFinished();
            } catch (Exception e) {
                LOGGER.error("Operation unchecked exception", e);
                exception = e;
                executionState = ExecutionState.ERROR;
            }
        });

        startTriggerThread.setName("Examplesoft - Operation " + getName());
        startTriggerThread.start();
    }

    @Override
    public void resumeTriggered() {

    }

    @Override
    public void pauseTriggered() {

    }

    @Override
    protected void stopTriggered() {
        LOGGER.info("Stop triggered");
    }

    /**
     * Combines completed stages with the current stage's fraction. With 2 stages, stageId 1 and
     * 250 of 1000 items processed give (1 + 0.25) / 2 = 0.625. The result stays below 1 until
     * FINISHED and above 0 once started.
     */
    @Override
    protected double getPercentageComplete() {
        double percentageComplete = 0;
        double stagePercent = 0;

        if (countItemsToProcess > 0) {
            stagePercent = ((double) countItemsProcessed.get()) / countItemsToProcess;
        }

        if (stageCount > 0) {
            percentageComplete = (stageId + stagePercent) / stageCount;
        }

        if (executionState != ExecutionState.FINISHED) {
            percentageComplete = Math.min(percentageComplete, 0.9999); // In case it rounds up to whole number
        }

        if (executionState != ExecutionState.NOT_STARTED) {
            // Show non-zero progress once execution has begun
            percentageComplete = Math.max(percentageComplete, 0.0001);
        }

        return percentageComplete;
    }

    /**
     * Adds the stage name and, when a total is known, the processed-items count after the
     * percentage.
     */
    @Override
    public String getPrintablePercentageComplete() {
        String result = "";
        double percentageComplete = getNormalizedPercentageComplete();

        if (!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100);
        }

        if ((stageName != null) && (stageName.length() > 0)) {
            if (result.length() > 0) {
                result = result + " / ";
            }
            result = result + stageName;

            if (countItemsToProcess > 0) {
                result = result + " / ";
                result = result + iu.getNumeralString("ListRelativityDocumentsOperation.Progress.ItemsProcessed", countItemsProcessed.get());
            }
        }

        return result;
    }

    @Override
    public void updateState() {

    }

    @Override
    public String getName() {
        return iu.getString("ListRelativityDocumentsOperation.Property.Name");
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public void normalize() {

    }

    /**
     * Reports a missing UseRelativityWorkspaceOperation. The scan stops at this operation, so only
     * operations placed before it satisfy the check.
     */
    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = new ArrayList<>();

        // Don't require a case for exporting only
        requiresCase = tagMatches;

        boolean detectedUseRelativityOperation = false;

        for (int i = 0; i < executionContext.workflowExecution.getWorkflow().operations.size(); i++) {
            Operation o = executionContext.workflowExecution.getWorkflow().operations.get(i);

            if (o instanceof UseRelativityWorkspaceOperation) {
                detectedUseRelativityOperation = true;
                break;
            } else if (o == this) {
                break;
            }
        }

        if (!detectedUseRelativityOperation) {
            prerequisites.add(iu.getString("ListRelativityDocumentsOperation.Prerequisites.MissingRelativityWorkspaceOperation"));
        }

        return prerequisites;
    }
}
