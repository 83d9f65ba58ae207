/*
 * Tags the emails of each chosen email-threading cluster run that are needed to cover every
 * attachment in their thread, and then tags the run's singular, ignored, endpoint and remaining
 * items, each also with their families. startTriggered resolves the parameters and the optional
 * scope query on the caller's thread, then starts a worker thread. That worker first counts
 * clusters for progress, then runs a parallel pass per cluster run to choose the
 * attachment-implied emails, then applies the tags in a fixed order. The progress fields written
 * by the worker are read by getPercentageComplete and getPrintablePercentageComplete.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.google.common.collect.Sets;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nuix.BulkAnnotater;
import nuix.Cluster;
import nuix.ClusterItem;
import nuix.ClusterRun;
import nuix.Item;
import nuix.ItemUtility;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Operation that finds attachment-implied thread emails and writes the Threading tag sets, one run
 * per start; the processing runs on startTriggerThread.
 */
public class DetectThreadingAttachmentImpliedOperation extends Operation {
	private static final Logger LOGGER = LogManager.getLogger(DetectThreadingAttachmentImpliedOperation.class);

	/**
	 * Name of the cluster run to process, matched trimmed and case-insensitively; empty selects
	 * every run in the case. It may hold parameters, which are evaluated at start.
	 */
	public String clusterRunName;
	/**
	 * When true, attachments that are not audited are left out of the coverage calculation.
	 */
	public boolean ignoreImmaterialFamilyItems;
	/**
	 * Optional search query that limits which items are processed and tagged; empty means the
	 * whole case.
	 */
	public String scope;

	/**
	 * Incremented under a lock by the parallel cluster workers; used as the numerator of the
	 * progress fraction.
	 */
	private transient long processedClustersCount = 0;
	/**
	 * Sum of cluster counts over the matching runs, filled by the worker's first pass before any
	 * cluster is processed.
	 */
	private transient long totalClustersCount = 0;
	/**
	 * Result of the scope query, or null when no scope is set; null turns every scope check and
	 * intersection off.
	 */
	private transient Set<Item> scopeItems;
	/**
	 * Label of the current tagging step; while it is empty, progress shows the cluster count
	 * instead.
	 */
	private transient String stageName = "";

	public DetectThreadingAttachmentImpliedOperation() {
		// Set defaults
		clusterRunName = "";
		scope = "";
		ignoreImmaterialFamilyItems = true;
	}

	/**
	 * Returns the item's MD5 digest, falling back to its "Original MD5 Digest" property when the
	 * digest is null or empty. The result can still be null or empty, and callers treat both as
	 * "no hash".
	 */
	private String getHash(Item item) {
		String md5 = item.getDigests().getMd5();
		if (md5 == null || md5.length() == 0) {
			Object originalMd5Digest = item.getProperties().get("Original MD5 Digest");
			if (originalMd5Digest != null) {
				md5 = originalMd5Digest.toString();
			}
		}
		return md5;
	}

	/**
	 * Resets the progress state, evaluates the parameters, resolves the scope, and then does all
	 * of the case work on a new named thread so this call returns at once. The worker ends with
	 * trackFinished on success. On an exception it stores the exception, sets the ERROR state and
	 * returns without calling trackFinished.
	 */
	@Override
	public void startTriggered() throws Exception {
		stageName = "";
		processedClustersCount = 0;
		totalClustersCount = 0;
		LOGGER.info("Starting execution");

		// Parameters are evaluated here, before the worker starts, so the worker only ever sees
		// the resolved run name and scope.
		executionContext.closeAllTabs();
		clusterRunName = executionContext.evalParameters(clusterRunName, this);
		scope = executionContext.evalParameters(scope, this);

		addExecutionLog(iu.getFormattedString("DetectThreadingAttachmentImpliedOperation.Log.ScopeQuery", scope));
		// Only a non-empty scope runs a search; otherwise scopeItems stays null, and later code
		// reads null as "everything in scope".
		if (scope.length() > 0) {
			scopeItems = executionContext.nuixCase.searchUnsorted(scope);
			LOGGER.info("Scope items: " + scopeItems.size());
			addExecutionLog(
					iu.getNumeralString("DetectThreadingAttachmentImpliedOperation.Log.ScopeCount", scopeItems.size()));
		} else {
			scopeItems = null;
		}

		addExecutionLog(iu.getFormattedString("DetectThreadingAttachmentImpliedOperation.Log.IgnoreImmaterial",
				ignoreImmaterialFamilyItems));

		startTriggerThread = new Thread(() -> {
			try {
				// The first pass only counts clusters, so that the progress denominator is known
				// before the parallel work begins.
				List<ClusterRun> clusterRuns = executionContext.nuixCase.getClusterRuns();
				int clusterRunsInScope = 0;
				for (ClusterRun clusterRun : clusterRuns) {
					LOGGER.info("Got clusterRun " + clusterRun.getName());
					// The same name filter is repeated in the second pass and must stay identical
					// to this one, or the progress total would not match the clusters that are
					// processed.
					if (clusterRunName.length() != 0
							&& !clusterRunName.trim().toLowerCase().equals(clusterRun.getName().trim().toLowerCase())) {
						LOGGER.info("Cluster run is NOT in scope");
						continue;
					}
					List<Cluster> clusters = clusterRun.getClusters();
					totalClustersCount += clusters.size();
					LOGGER.info("Cluster run is in scope");
					clusterRunsInScope++;
				}
				// The warning tells apart a case with no cluster runs at all from a case whose
				// runs all fail the name filter.
				if (clusterRunsInScope == 0) {
					if (clusterRuns.size() == 0) {
						addWarning(iu.getString("DetectThreadingAttachmentImpliedOperation.Warning.NoClusterRunsDetectedInCase"));
					} else {
						addWarning(iu.getString("DetectThreadingAttachmentImpliedOperation.Warning.NoClusterRunsWithRequiredNameDetected"));
					}
				}
				for (ClusterRun clusterRun : clusterRuns) {
					if (clusterRunName.length() != 0
							&& !clusterRunName.trim().toLowerCase().equals(clusterRun.getName().trim().toLowerCase())) {
						continue;
					}
					LOGGER.info("Processing clusterRun " + clusterRun.getName());
					List<Cluster> clusters = clusterRun.getClusters();

					// Shared by all the parallel cluster workers, so it is a concurrent set; it
					// collects every email to be tagged Attachment-Inferred for this run.
					Set<Item> endpointAttachmentsInferred = Sets.newConcurrentHashSet();

					// Clusters are processed in parallel. Each worker builds only local sets,
					// apart from the concurrent result set and the locked counter.
					clusters.parallelStream().forEach((Cluster cluster) -> {
						// A stop request marks the operation STOPPED, and each remaining cluster
						// returns at once without adding to the processed count.
						if (stopRequested) {
							executionState = ExecutionState.STOPPED;
							return;
						}
						String threadName = clusterRun.getName() + "-" + cluster.getId();
						// Only clusters with a positive id are analysed; other clusters are still
						// counted as processed below.
						if (cluster.getId() > 0) {
							if (LOGGER.isDebugEnabled())
								LOGGER.debug("   Detected thread " + threadName);
							// Emails that hold an audited attachment without a hash. Such emails
							// are tagged as inferred outright, and their hashed attachments are
							// then treated as covered.
							Set<ThreadItem> threadItemsWithAttachmentsWithNoHashes = new HashSet<ThreadItem>();
							Set<Item> itemsWithAttachmentsWithNoHashes = new HashSet<Item>();
							EmailThread thread = new EmailThread();
							List<ClusterItem> clusterItems = cluster.getItems();
							for (ClusterItem clusterItem : clusterItems) {
								// Cluster items outside the scope are left out of the thread model
								// entirely, so they can neither be chosen nor cover an attachment.
								if (scopeItems != null && !scopeItems.contains(clusterItem.getItem()))
									continue;
								if (LOGGER.isDebugEnabled())
									LOGGER.debug("       Got clusterItem " + clusterItem.getItem().getGuid() + " ("
										+ clusterItem.getItem().getName() + ")");
								Map<String, String> itemEndpointStatuses = clusterItem.getItem()
										.getClusterEndpointStatus();
								String itemEndpointStatus = "";
								// The status key is the run name and cluster id joined by "-". A
								// missing or null status becomes "", which never matches the
								// endpoint test below.
								if (itemEndpointStatuses.containsKey(threadName)) {
									itemEndpointStatus = itemEndpointStatuses.get(threadName);
									if (itemEndpointStatus == null)
										itemEndpointStatus = "";
								} else {
									LOGGER.warn("Item " + clusterItem.getItem().getGuid()
											+ "does not have status in thread");
								}
								if (LOGGER.isDebugEnabled())
									LOGGER.debug("           Status " + itemEndpointStatus);
								ThreadItem threadItem = new ThreadItem(clusterItem.getItem(), itemEndpointStatus);
								thread.getThreadItems().add(threadItem);
								// Every descendant of the email counts as an attachment, not only
								// its direct children.
								List<Item> children = clusterItem.getItem().getDescendants();
								for (Item child : children) {
									if (LOGGER.isDebugEnabled())
										LOGGER.debug("           Got attachment " + child.getDigests().getMd5() + " ("
											+ child.getName() + "), audited:" + child.isAudited() + ", kind:"
											+ child.getKind().getName());
									threadItem.getAttachments().add(child);
								}
							}
							Set<ThreadItem> threadItems = thread.getThreadItems();
							Set<String> threadUnaccountedAttachmentsHashes = new HashSet<String>();
							// Builds the set of hashes that still need a covering email, and
							// registers each hash with the email that holds it so that it can
							// later be looked up by hash.
							for (ThreadItem threadItem : threadItems) {
								for (Item attachment : threadItem.getAttachments()) {
									String attachmentMd5 = getHash(attachment);
									if (LOGGER.isDebugEnabled())
										LOGGER.debug("   Detected attachment " + attachmentMd5);
									// With ignoreImmaterialFamilyItems set, attachments that are
									// not audited are skipped before they are hashed or
									// registered.
									if (!attachment.isAudited() && ignoreImmaterialFamilyItems) {
										continue;
									} else {
										if (attachmentMd5 != null && attachmentMd5.length() > 0) {
											if (attachment.isExcluded() && LOGGER.isDebugEnabled())
												LOGGER.debug("      Skipping" + attachment.getGuid() + " ("
													+ attachment.getName() + ") is excluded, skipping");
											if (!attachment.isAudited() && ignoreImmaterialFamilyItems) {
												if (LOGGER.isDebugEnabled())
													LOGGER.debug("      Skipping "
														+ attachment.getDigests().getMd5() + " ("
														+ attachment.getName() + "), audited:"
														+ attachment.isAudited() + ", kind:"
														+ attachment.getKind().getName());
											} else {
												if (LOGGER.isDebugEnabled())
													LOGGER.debug("      Tracking " + attachment.getDigests().getMd5()
														+ " (" + attachment.getName() + "), audited:"
														+ attachment.isAudited() + ", kind:"
														+ attachment.getKind().getName());
												threadUnaccountedAttachmentsHashes.add(attachmentMd5);
											}
											// Every hashed attachment is registered here, whether
											// or not its hash was added to the unaccounted set.
											thread.addAttachment(attachmentMd5, threadItem);
										} else {
											// A hashless attachment that is not audited is simply
											// dropped; only audited ones force their parent email
											// into the inferred set.
											if (attachment.isAudited()) {
												LOGGER.warn("      Attachment " + attachment.getGuid() + " ("
													+ attachment.getName() + ") does not have MD5 hash, skipping");
												threadItemsWithAttachmentsWithNoHashes.add(threadItem);
												itemsWithAttachmentsWithNoHashes.add(threadItem.getItem());
												endpointAttachmentsInferred.add(threadItem.getItem());
											}
										}
									}
								}
							}

							// Attachments held by endpoint emails are already accounted for
							Set<Item> endpointItems1 = new HashSet<Item>();
							// Any email whose status starts with "endpoint" (for example
							// "endpoint" or "endpoint-attach") already covers its own attachments,
							// so their hashes are struck off.
							for (ThreadItem threadItem : threadItems) {
								if (threadItem.getStatus().startsWith("endpoint")) {
									endpointItems1.add(threadItem.getItem());
									for (Item attachment : threadItem.getAttachments()) {
										String attachmentMd5 = getHash(attachment);
										if (attachmentMd5 != null && attachmentMd5.length() > 0) {
											if (LOGGER.isDebugEnabled())
												LOGGER.debug("   Attachment " + attachmentMd5 + " contained by item "
													+ threadItem.getItem().getGuid());
											threadUnaccountedAttachmentsHashes.remove(attachmentMd5);
										}
									}
								}
							}
							// Emails already marked inferred because of hashless attachments
							// likewise cover all of their hashed attachments.
							for (ThreadItem threadItem : threadItemsWithAttachmentsWithNoHashes) {
								for (Item attachment : threadItem.getAttachments()) {
									String attachmentMd5 = getHash(attachment);
									if (attachmentMd5 != null && attachmentMd5.length() > 0) {
										if (LOGGER.isDebugEnabled())
											LOGGER.debug("   Attachment " + attachmentMd5
												+ " contained by inferred item " + threadItem.getItem().getGuid());
										threadUnaccountedAttachmentsHashes.remove(attachmentMd5);
									}
								}
							}

							// Pick an email for each remaining attachment hash until all hashes are covered
							Set<Item> attachmentImpliedThreadNodes = new HashSet<Item>();
							// Greedy cover: take any remaining hash, choose the first email
							// registered for it, mark that email inferred, and strike off every
							// hash it holds. For example, with hashes {A,B,C}, if the chosen email
							// for A holds A and C, then only B is left for the next pass. The
							// choice depends on set iteration order, so the result is not
							// guaranteed to be the smallest set of emails.
							while (threadUnaccountedAttachmentsHashes.size() > 0) {
								String attachmentMd5 = threadUnaccountedAttachmentsHashes.iterator().next();
								if (LOGGER.isDebugEnabled())
									LOGGER.debug("   Handling unaccounted attachment " + attachmentMd5);
								// Reuses the threadItems variable to hold the emails registered
								// for this hash; the earlier loops that used it have already
								// finished.
								threadItems = thread.getAttachmentsMd5ToThreadItems().get(attachmentMd5);
								ThreadItem designatedThreadItem = threadItems.iterator().next();
								if (LOGGER.isDebugEnabled())
									LOGGER.debug(
											"       Designating email " + designatedThreadItem.getItem().getGuid());
								attachmentImpliedThreadNodes.add(designatedThreadItem.getItem());
								endpointAttachmentsInferred.add(designatedThreadItem.getItem());
								for (Item designatedThreadItemAttachment : designatedThreadItem.getAttachments()) {
									String designatedThreadItemAttachmentMd5 = getHash(designatedThreadItemAttachment);
									if (designatedThreadItemAttachmentMd5 != null
											&& designatedThreadItemAttachmentMd5.length() > 0) {
										boolean attachmentPreviouslyUnaccounted = threadUnaccountedAttachmentsHashes
												.remove(designatedThreadItemAttachmentMd5);
										if (!designatedThreadItemAttachmentMd5.equals(attachmentMd5)
												&& attachmentPreviouslyUnaccounted && LOGGER.isDebugEnabled()) {
											LOGGER.debug("       Email handled previously unaccounted attachment "
												+ designatedThreadItemAttachmentMd5);
										}
									}
								}
							}
						}
						// Locks on the operation instance, because the parallel workers all
						// increment the shared counter.
						synchronized (this) {
							processedClustersCount++;
						}
					});
					// Tagging starts only after the parallel pass has finished, so
					// endpointAttachmentsInferred is complete for this run.
					BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
					LOGGER.info("Removing all previous tags");

					// These tags are cleared from earlier runs before new tags are added, so that
					// tags left over from an earlier execution do not stay on items.
					List<String> tags = new ArrayList<>();
					tags.add("Threading|" + clusterRun.getName() + "|Items|Inclusive|Attachment-Inferred");
					tags.add("Threading|" + clusterRun.getName() + "|All Families|Inclusive|Attachment-Inferred");
					tags.add("Threading|" + clusterRun.getName() + "|Items|Inclusive|Singular");
					tags.add("Threading|" + clusterRun.getName() + "|All Families|Inclusive|Singular");
					tags.add("Threading|" + clusterRun.getName() + "|Items|Inclusive|Ignored");
					tags.add("Threading|" + clusterRun.getName() + "|All Families|Inclusive|Ignored");
					tags.add("Threading|" + clusterRun.getName() + "|Items|Inclusive|Endpoint");
					tags.add("Threading|" + clusterRun.getName() + "|All Families|Inclusive|Endpoint");
					tags.add("Threading|" + clusterRun.getName() + "|Items|Non Inclusive");
					tags.add("Threading|" + clusterRun.getName() + "|All Families|Non Inclusive");
					// Only items that match an Analysis or All Families tag of this run are
					// searched, and every listed tag is removed from that set.
					String query = "tag:\"Threading|" + clusterRun.getName() + "|Analysis|*\"" + " OR "
							+ "tag:\"Threading|" + clusterRun.getName() + "|All Families|*\"";
					Set<Item> taggedItems = executionContext.nuixCase.searchUnsorted(query);
					if (taggedItems.size() > 0) {
						for (String tag : tags) {
							stageName = iu.getFormattedString(
									"DetectThreadingAttachmentImpliedOperation.Stage.RemovingTag", tag);
							LOGGER.info("   Removing tag " + tag);
							bulkAnnotater.removeTag(tag, taggedItems);
						}
					}
					addExecutionLog(iu.getNumeralString(
							"DetectThreadingAttachmentImpliedOperation.Log.RemovedTagsFrom", taggedItems.size()));

					stageName = iu.getString(
							"DetectThreadingAttachmentImpliedOperation.Stage.TaggingItemsInclusiveAttachmentInferred");
					// The inferred emails come only from in-scope cluster items, so this tag is
					// not intersected with the scope again.
					LOGGER.info("       Tagging " + endpointAttachmentsInferred.size() + " items with Threading|"
							+ clusterRun.getName() + "|Items|Inclusive|Attachment-Inferred");
					bulkAnnotater.addTag("Threading|" + clusterRun.getName() + "|Items|Inclusive|Attachment-Inferred",
							endpointAttachmentsInferred);
					addExecutionLog(iu.getFormattedString(
							"DetectThreadingAttachmentImpliedOperation.Log.TaggingItemsThreadingInclusive",
							endpointAttachmentsInferred.size(), clusterRun.getName()));

					stageName = iu.getString(
							"DetectThreadingAttachmentImpliedOperation.Stage.TaggingAllFamiliesInclusiveAttachmentInferred");
					ItemUtility itemUtility = executionContext.nuixUtilities.getItemUtility();
					// Family expansion can reach items outside the scope, so the families are
					// intersected with the scope before tagging.
					Set<Item> inclusiveAttachmentInferredFamilies = itemUtility
							.findFamilies(endpointAttachmentsInferred);
					if (scopeItems != null) {
						inclusiveAttachmentInferredFamilies = itemUtility.intersection(inclusiveAttachmentInferredFamilies, scopeItems);
					}
					LOGGER.info("       Tagging " + inclusiveAttachmentInferredFamilies.size()
							+ " items with Threading|" + clusterRun.getName() + "|All Families|Inclusive|Attachment-Inferred");
					bulkAnnotater.addTag(
							"Threading|" + clusterRun.getName() + "|All Families|Inclusive|Attachment-Inferred",
							inclusiveAttachmentInferredFamilies);
					addExecutionLog(
							iu.getNumeralFormattedString(
									"DetectThreadingAttachmentImpliedOperation.Log.TaggingItemsThreadingAllFamilies",
									inclusiveAttachmentInferredFamilies.size(), clusterRun.getName()));
					// Each set is released once it has been tagged, so that large item sets do not
					// stay reachable for the rest of the run.
					inclusiveAttachmentInferredFamilies = null;

					stageName = iu
							.getString("DetectThreadingAttachmentImpliedOperation.Stage.TaggingItemsInclusiveSingular");
					// Search syntax "cluster:\"<run>;unclustered\"" selects the items that this
					// run left out of every cluster.
					Set<Item> unclusteredItems = executionContext.nuixCase
							.searchUnsorted("cluster:\"" + clusterRun.getName() + ";unclustered\"");
					if (scopeItems != null) {
						unclusteredItems = itemUtility.intersection(unclusteredItems, scopeItems);
					}
					LOGGER.info("       Tagging " + unclusteredItems.size() + " items with Threading|"
							+ clusterRun.getName() + "|Items|Inclusive|Singular");
					bulkAnnotater.addTag("Threading|" + clusterRun.getName() + "|Items|Inclusive|Singular",
							unclusteredItems);
					addExecutionLog(iu.getNumeralFormattedString(
							"DetectThreadingAttachmentImpliedOperation.Log.TaggingInclusiveSingular",
							unclusteredItems.size(), clusterRun.getName()));

					stageName = iu.getString(
							"DetectThreadingAttachmentImpliedOperation.Stage.TaggingAllFamiliesInclusiveSingular");
					Set<Item> unclusteredItemsFamilies = itemUtility.findFamilies(unclusteredItems);
					unclusteredItems = null;
					if (scopeItems != null) {
						unclusteredItemsFamilies = itemUtility.intersection(unclusteredItemsFamilies, scopeItems);
					}
					LOGGER.info("       Tagging " + unclusteredItemsFamilies.size() + " items with Threading|"
							+ clusterRun.getName() + "|All Families|Inclusive|Singular");
					bulkAnnotater.addTag("Threading|" + clusterRun.getName() + "|All Families|Inclusive|Singular",
							unclusteredItemsFamilies);
					addExecutionLog(
							iu.getNumeralFormattedString(
									"DetectThreadingAttachmentImpliedOperation.Log.TaggingAllFamiliesInclusiveSingular",
									unclusteredItemsFamilies.size(), clusterRun.getName()));
					unclusteredItemsFamilies = null;

					stageName = iu
							.getString("DetectThreadingAttachmentImpliedOperation.Stage.TaggingItemsInclusiveIgnored");
					// The same search syntax with ";ignored" selects the items that this run
					// marked as ignored.
					Set<Item> ignoredItems = executionContext.nuixCase
							.searchUnsorted("cluster:\"" + clusterRun.getName() + ";ignored\"");
					if (scopeItems != null) {
						ignoredItems = itemUtility.intersection(ignoredItems, scopeItems);
					}
					LOGGER.info("       Tagging " + ignoredItems.size() + " items with Threading|"
							+ clusterRun.getName() + "|Items|Inclusive|Ignored");
					bulkAnnotater.addTag("Threading|" + clusterRun.getName() + "|Items|Inclusive|Ignored",
							ignoredItems);
					addExecutionLog(iu.getNumeralFormattedString(
							"DetectThreadingAttachmentImpliedOperation.Log.TaggingInclusiveIgnored",
							ignoredItems.size(), clusterRun.getName()));

					stageName = iu.getString(
							"DetectThreadingAttachmentImpliedOperation.Stage.TaggingAllFamiliesInclusiveIgnored");
					Set<Item> ignoredItemsFamilies = itemUtility.findFamilies(ignoredItems);
					if (scopeItems != null) {
						ignoredItemsFamilies = itemUtility.intersection(ignoredItemsFamilies, scopeItems);
					}
					LOGGER.info("       Tagging " + ignoredItemsFamilies.size() + " items with Threading|"
							+ clusterRun.getName() + "|All Families|Inclusive|Ignored");
					bulkAnnotater.addTag("Threading|" + clusterRun.getName() + "|All Families|Inclusive|Ignored",
							ignoredItemsFamilies);
					addExecutionLog(
							iu.getNumeralFormattedString(
									"DetectThreadingAttachmentImpliedOperation.Log.TaggingAllFamiliesInclusiveIgnored",
									ignoredItemsFamilies.size(), clusterRun.getName()));
					ignoredItemsFamilies = null;

					stageName = iu
							.getString("DetectThreadingAttachmentImpliedOperation.Stage.TaggingItemsInclusiveEndpoint");
					// Endpoint items are found by their status, with either "endpoint" or
					// "endpoint-attach" after the double semicolon.
					Set<Item> endpointItems = executionContext.nuixCase.searchUnsorted(
							"cluster:\"" + clusterRun.getName() + ";;endpoint\"" + " OR " + "cluster:\""
									+ clusterRun.getName() + ";;endpoint-attach\"");
					if (scopeItems != null) {
						endpointItems = itemUtility.intersection(endpointItems, scopeItems);
					}
					LOGGER.info("       Tagging " + endpointItems.size() + " items with Threading|"
							+ clusterRun.getName() + "|Items|Inclusive|Endpoint");
					bulkAnnotater.addTag("Threading|" + clusterRun.getName() + "|Items|Inclusive|Endpoint",
							endpointItems);
					addExecutionLog(iu.getNumeralFormattedString(
							"DetectThreadingAttachmentImpliedOperation.Log.TaggingInclusiveEndpoint",
							endpointItems.size(), clusterRun.getName()));

					stageName = iu.getString(
							"DetectThreadingAttachmentImpliedOperation.Stage.TaggingAllFamiliesInclusiveEndpoint");
					Set<Item> endpointItemsFamilies = itemUtility.findFamilies(endpointItems);
					endpointItems = null;
					if (scopeItems != null) {
						endpointItemsFamilies = itemUtility.intersection(endpointItemsFamilies, scopeItems);
					}
					LOGGER.info("       Tagging " + endpointItemsFamilies.size() + " items with Threading|"
							+ clusterRun.getName() + "|All Families|Inclusive|Endpoint");
					bulkAnnotater.addTag("Threading|" + clusterRun.getName() + "|All Families|Inclusive|Endpoint",
							endpointItemsFamilies);
					addExecutionLog(
							iu.getNumeralFormattedString(
									"DetectThreadingAttachmentImpliedOperation.Log.TaggingAllFamiliesInclusiveEndpoint",
									endpointItemsFamilies.size(), clusterRun.getName()));
					endpointItemsFamilies = null;

					stageName = iu
							.getString("DetectThreadingAttachmentImpliedOperation.Stage.TaggingItemsNonInclusive");
					// Depends on the four Items Inclusive tags already having been added above;
					// the query takes every item of the run that has none of them. Moving this
					// step earlier would make every item of the run look non-inclusive.
					Set<Item> nonInclusiveItems = executionContext.nuixCase
							.searchUnsorted("cluster:\"" + clusterRun.getName() + "\" and "
									+ "!tag:\"Threading|" + clusterRun.getName() + "|Items|Inclusive|Singular\" and "
									+ "!tag:\"Threading|" + clusterRun.getName() + "|Items|Inclusive|Attachment-Inferred\" and "
									+ "!tag:\"Threading|" + clusterRun.getName() + "|Items|Inclusive|Endpoint\" and "
									+ "!tag:\"Threading|" + clusterRun.getName() + "|Items|Inclusive|Ignored\"");
					if (scopeItems != null) {
						nonInclusiveItems = itemUtility.intersection(nonInclusiveItems, scopeItems);
					}
					LOGGER.info("       Tagging " + nonInclusiveItems.size() + " items with Threading|"
							+ clusterRun.getName() + "|Items|Non Inclusive");
					bulkAnnotater.addTag("Threading|" + clusterRun.getName() + "|Items|Non Inclusive",
							nonInclusiveItems);
					addExecutionLog(iu.getNumeralFormattedString(
							"DetectThreadingAttachmentImpliedOperation.Log.TaggingNonInclusive",
							nonInclusiveItems.size(), clusterRun.getName()));

					stageName = iu.getString(
							"DetectThreadingAttachmentImpliedOperation.Stage.TaggingAllFamiliesNonInclusive");
					Set<Item> nonInclusiveItemsFamilies = itemUtility.findFamilies(nonInclusiveItems);
					nonInclusiveItems = null;
					if (scopeItems != null) {
						nonInclusiveItemsFamilies = itemUtility.intersection(nonInclusiveItemsFamilies, scopeItems);
					}
					LOGGER.info("       Tagging " + nonInclusiveItemsFamilies.size() + " items with Threading|"
							+ clusterRun.getName() + "|All Families|Non Inclusive");
					bulkAnnotater.addTag("Threading|" + clusterRun.getName() + "|All Families|Non Inclusive",
							nonInclusiveItemsFamilies);
					addExecutionLog(
							iu.getNumeralFormattedString(
									"DetectThreadingAttachmentImpliedOperation.Log.TaggingAllFamiliesNonInclusive",
									nonInclusiveItemsFamilies.size(), clusterRun.getName()));
					nonInclusiveItemsFamilies = null;
				}
			} catch (Exception e) {
				// Any failure ends the whole worker: the runs that remain are not processed, and
				// the error is shown as a warning with its localized message.
				LOGGER.error("Operation unchecked exception", e);
				this.exception = e;
				this.executionState = ExecutionState.ERROR;
				addWarning(e.getLocalizedMessage());
				LOGGER.info("Done processing error");
				return;
			}
			trackFinished();
		});
		// A named thread makes the worker easy to find in thread dumps and logs.
		startTriggerThread.setName("Acme - Operation " + getName());
		startTriggerThread.start();
	}

	/**
	 * Pause and resume do nothing; the worker does not check for them.
	 */
	@Override
	public void resumeTriggered() {
	}

	@Override
	public void pauseTriggered() {
	}

	/**
	 * Stopping needs no action here, because the parallel loop checks stopRequested itself before
	 * each cluster.
	 */
	@Override
	public void stopTriggered() {
	}

	/**
	 * No settings need normalizing for this operation.
	 */
	@Override
	public void normalize() {
	}

	@Override
	public void updateState() {
	}

	/**
	 * Returns null instead of a list, so callers get no prerequisite entries from this operation.
	 */
	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		return null;
	}

	/**
	 * Builds text such as "25.00% / Removing tag ..." from the normalized fraction and the current
	 * stage. A NaN fraction leaves out the percentage. When no stage is set, the processed cluster
	 * count is appended instead of the stage label.
	 */
	@Override
	public String getPrintablePercentageComplete() {
		String result = "";
		double percentageComplete = getNormalizedPercentageComplete();
		if (!Double.isNaN(percentageComplete)) {
			// The fraction is scaled by 95 and not by 100, so this figure stays below 100% while
			// clusters remain to be processed.
			result = String.format("%.2f%%", percentageComplete * 95.0);
		}
		if (stageName != null && stageName.length() > 0) {
			result += " / " + stageName;
		} else {
			result += iu.getNumeralString(
					"DetectThreadingAttachmentImpliedOperation.Progress.ClustersProcessed", processedClustersCount);
		}
		return result;
	}

	/**
	 * Fraction of the counted clusters that have been processed; for example, 30 of 120 gives
	 * 0.25. A total of zero returns 0.0, which avoids dividing by zero before the first pass or
	 * when no run matches.
	 */
	@Override
	protected double getPercentageComplete() {
		if (totalClustersCount > 0) {
			return (double) processedClustersCount / (double) totalClustersCount;
		} else {
			return 0.0d;
		}
	}

	/**
	 * Display name, read from the localized resources.
	 */
	@Override
	public String getName() {
		return iu.getString("DetectThreadingAttachmentImpliedOperation.Property.Name");
	}

	@Override
	public String toString() {
		return getName();
	}

}
