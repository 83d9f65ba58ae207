/*
 * Tags the items a scope query finds, optionally widened by their duplicates and near-duplicates,
 * then mapped to families, descendants or top-level items before one tag is applied in bulk.
 * startTriggered evaluates scope and tag name, closes tabs and starts a worker thread that
 * searches the case, fills a concurrent matchedItems set in parallel chunks, chooses itemsToTag by
 * tagScope and tags them. The thread updates stageId, stageName and the item counters, which the
 * two progress methods read. Checks of stopRequested before and during the matching passes end the
 * run through trackStopped.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.workflowfornuix.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflowfornuix.execution.options.itemset.DeduplicateBy;
import com.selmevik.workflowfornuix.execution.options.matchitems.MatchScope;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import nuix.Item;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;
import org.openimaj.util.parallel.partition.Partitioner;

public class TagItemsOperation extends Operation {
	
	private static final Logger LOGGER = LogManager.getLogger(TagItemsOperation.class);
	
	public String scope;
	public String tagName;
	public MatchScope tagScope;
	public boolean matchItemsInScope;
	public boolean matchDuplicatesOfItemsInScope;
	public boolean matchNearDuplicatesOfItemsInScope;
	/**
	 * Mirrors matchDuplicatesOfItemsInScope, the flag that decides whether
	 * duplicatesOfItemsInScopeBy is used at all in startTriggered.
	 */
	public boolean getDisplayDuplicatesOfItemsInScopeBy() {
		return matchDuplicatesOfItemsInScope;
	}

	/**
	 * Mirrors matchNearDuplicatesOfItemsInScope, the flag that decides whether
	 * nearDuplicatesResemblanceThreshold is read.
	 */
	public boolean getDisplayNearDuplicatesResemblanceThreshold() {
		return matchNearDuplicatesOfItemsInScope;
	}

	/**
	 * When false, a run with nothing to tag creates no tag; when true the tag is created even with
	 * zero items.
	 */
	public boolean matchCreateEmptyTags;
	
	@ExcludeFromPrintableOptions
	public DeduplicateBy duplicatesOfItemsInScopeBy;
	@ExcludeFromPrintableOptions
	public double nearDuplicatesResemblanceThreshold;
	
	/**
	 * Denominator of the per-stage fraction: the scope size during matching, reset to 0
	 * afterwards, which drops both the stage fraction and the item count from the progress text.
	 */
	private transient long countItemsToProcess;
	private transient AtomicLong countItemsProcessed;
	private transient int stageCount;
	/**
	 * stageId counts finished stages out of stageCount; the worker thread writes both and the
	 * progress methods read them.
	 */
	private transient int stageId;
	private transient String stageName;
	
	public TagItemsOperation() {
		//Set defaults
		scope = "(guid:{last_evidence_guid} OR path-guid:{last_evidence_guid})";
		tagName = "Analysis|ItemsLoaded";
		tagScope = MatchScope.MATCHES;
		matchItemsInScope = true;
		matchDuplicatesOfItemsInScope = false;
		matchNearDuplicatesOfItemsInScope = false;
		matchCreateEmptyTags = false;
		
		duplicatesOfItemsInScopeBy = DeduplicateBy.FAMILY;
		nearDuplicatesResemblanceThreshold = 0.85d;
	}
	
	@Override
	public void startTriggered() throws Exception {
		scope = executionContext.evalParameters(scope, this);
		tagName = executionContext.evalParameters(tagName, this);
		
		executionContext.closeAllTabs();
		
		countItemsProcessed = new AtomicLong(0);
		
		startTriggerThread = new Thread(() -> {
			try {
				// A stop requested before the thread gets going ends the run with no search and no
				// tag.
				if (stopRequested) {
					trackStopped();
					return;
				}
				
				if (matchItemsInScope) {
					addExecutionLog(iu.getString("TagItemsOperation.Log.MatchModeItemsInScope"));
				}
				if (matchDuplicatesOfItemsInScope) {
					addExecutionLog(iu.getFormattedString("TagItemsOperation.Log.MatchModeDuplicatedItemsInScope", duplicatesOfItemsInScopeBy.toString().toLowerCase()));
				}
				if (matchNearDuplicatesOfItemsInScope) {
					addExecutionLog(iu.getFormattedString("TagItemsOperation.Log.MatchModeNearDuplicatedItemsInScope", nearDuplicatesResemblanceThreshold));
				}
				addExecutionLog(iu.getFormattedString("TagItemsOperation.Log.ScopeQuery", scope));
				stageName = iu.getString("TagItemsOperation.Stage.MatchingItems");
				stageId = 0;
				// One base stage plus one per enabled match mode. With all three modes stageCount
				// is 4, but the in-scope step never advances stageId, so stageId is 3 during
				// tagging and the computed progress there is 75%.
				stageCount = 1;
				if (matchItemsInScope) {
					stageCount++;
				}
				if (matchDuplicatesOfItemsInScope) {
					stageCount++;
				}
				if (matchNearDuplicatesOfItemsInScope) {
					stageCount++;
				}
				
				Set<Item> scopeItems = executionContext.nuixCase.searchUnsorted(scope);
				// Concurrent sets because the parallel partitions below add to matchedItems from
				// several threads; an item found several times is held once.
				Set<Item> matchedItems = Collections.newSetFromMap(new ConcurrentHashMap<Item, Boolean>());
				Set<Item> itemsToTag = Collections.newSetFromMap(new ConcurrentHashMap<Item, Boolean>());
				
				addExecutionLog(iu.getNumeralString("TagItemsOperation.Log.ScopeCount", scopeItems.size()));
				countItemsToProcess = scopeItems.size();
				
				// With matchItemsInScope false, scope items are tagged only if they turn up among
				// duplicates or near-duplicates.
				if (matchItemsInScope) {
					matchedItems.addAll(scopeItems);
				}
				
				if (matchDuplicatesOfItemsInScope) {
					// Scope items are split into chunks of 1000 processed in parallel; each worker
					// returns early once stopRequested is set, and the check after the loop turns
					// that into trackStopped.
					Partitioner<Item> partitioner = new FixedSizeChunkPartitioner<>(scopeItems, 1000);
					Parallel.forEachPartitioned(partitioner, partition -> {
						Iterator<Item> iterator = (Iterator<Item>) partition;
						while (iterator.hasNext()) {
							if (stopRequested) {
								return;
							}
							Item item = iterator.next();
							switch (duplicatesOfItemsInScopeBy) {
								// Every duplicate of the item is matched, whatever its place in a
								// family.
								case INDIVIDUAL:
									List<Item> duplicates = item.getDuplicates();
									if (duplicates != null) {
										matchedItems.addAll(duplicates);
									}
									break;
								// For a top-level item only top-level duplicates count, so
								// duplicate families are represented by their top items.
								case FAMILY:
									if (item.isTopLevel()) {
										duplicates = item.getDuplicates();
										for (Item duplicate : duplicates) {
											if (duplicate.isTopLevel()) {
												matchedItems.add(duplicate);
											}
										}
									} else {
										// A non top-level duplicate counts only when its family's top-level item is also a duplicate
										Item topLevel = item.getTopLevelItem();
										if (topLevel != null) {
											String topLevelMd5 = topLevel.getDigests().getMd5();
											if (topLevelMd5 != null) {
												for (Item duplicate : item.getDuplicates()) {
													Item duplicateTopLevel = duplicate.getTopLevelItem();
													if (duplicateTopLevel != null) {
														// Duplicates within the same family are skipped, and
														// those without a top-level item or MD5 are dropped;
														// a child's duplicate under another top item with
														// the same MD5 is matched.
														if (!duplicateTopLevel.equals(topLevel)) {
															String duplicateMd5 = duplicateTopLevel.getDigests().getMd5();
															if (duplicateMd5 != null) {
																if (duplicateMd5.equals(topLevelMd5)) {
																	matchedItems.add(duplicate);
																}
															}
														}
													}
												}
											}
										}
									}
									break;
								default:
									break;
							}
							countItemsProcessed.incrementAndGet();
						}
					});
					if (stopRequested) {
						trackStopped();
						return;
					}
					
					stageId++;
				}

				if (matchNearDuplicatesOfItemsInScope) {
					// The processed counter restarts for this pass while countItemsToProcess still
					// holds the scope size, so the stage fraction again runs from 0 to 1.
					countItemsProcessed.set(0);
					Partitioner<Item> partitioner = new FixedSizeChunkPartitioner<>(scopeItems, 1000);
					Parallel.forEachPartitioned(partitioner, partition -> {
						Iterator<Item> iterator = (Iterator<Item>) partition;
						while (iterator.hasNext()) {
							if (stopRequested) {
								return;
							}
							Item item = iterator.next();
							
							Collection<Item> nearDuplicates = item.getNearDuplicates((float) nearDuplicatesResemblanceThreshold);
							matchedItems.addAll(nearDuplicates);
							countItemsProcessed.incrementAndGet();
						}
					});
					if (stopRequested) {
						trackStopped();
						return;
					}
					stageId++;
				}
				
				addExecutionLog(iu.getNumeralString("TagItemsOperation.Log.MatchCount", matchedItems.size()));
				
				stageName = iu.getString("TagItemsOperation.Stage.EvaluatingItemsInScope");
				countItemsProcessed.set(0);
				// With countItemsToProcess at 0 the stage fraction is 0 and the item count is
				// hidden, so from here progress moves only with stageId.
				countItemsToProcess = 0;
				
				addExecutionLog(iu.getFormattedString("TagItemsOperation.Log.TagScope", tagScope));
				// MATCHES reuses matchedItems; the other scopes pass it to the item utility. Any
				// other value leaves itemsToTag as the empty set made earlier, so nothing is
				// tagged unless empty tags are requested.
				switch (tagScope) {
					case MATCHES:
						itemsToTag = matchedItems;
						break;
					case ALL_FAMILIES:
						itemsToTag = executionContext.nuixUtilities.getItemUtility().findFamilies(matchedItems);
						break;
					case ALL_DESCENDANTS:
						itemsToTag = executionContext.nuixUtilities.getItemUtility().findDescendants(matchedItems);
						break;
					case MATCHES_DESCENDANTS:
						itemsToTag = executionContext.nuixUtilities.getItemUtility().findItemsAndDescendants(matchedItems);
						break;
					case TOP_LEVEL:
						itemsToTag = executionContext.nuixUtilities.getItemUtility().findTopLevelItems(matchedItems);
						break;
					default:
						break;
				}
				
				stageId++;
				countItemsProcessed.set(0);
				countItemsToProcess = 0;
				
				try {
					stageName = iu.getString("TagItemsOperation.Stage.TaggingItems");
					
					long countItemsTagged = itemsToTag.size();
					// createTag runs before addTag, so the tag exists even when itemsToTag is
					// empty.
					if (matchCreateEmptyTags || countItemsTagged > 0) {
						LOGGER.info("Tagging " + countItemsTagged + " items with " + tagName);
						executionContext.nuixCase.createTag(tagName);
						executionContext.nuixUtilities.getBulkAnnotater().addTag(tagName, itemsToTag);
					}
					
					addExecutionLog(iu.getNumeralString("TagItemsOperation.Log.TagCount", countItemsTagged));
					addExecutionLog(iu.getFormattedString("TagItemsOperation.Log.TagName", tagName));
				} catch (Exception e) {
					addWarning(iu.getFormattedString("TagItemsOperation.Warning.ErrorApplyingTag", tagName, e.getLocalizedMessage()));
					LOGGER.error("Error applying tag " + tagName, e);
				}
				
				trackFinished();
			} catch (Exception e) {
				LOGGER.error("Operation unchecked exception", e);
				exception = e;
				
				executionState = ExecutionState.ERROR;
			}
		});
		startTriggerThread.setName("Selmevik - Operation " + getName());
		startTriggerThread.start();
	}
	
	@Override
	public void resumeTriggered() {}
	
	@Override
	public void pauseTriggered() {}
	
	@Override
	public void stopTriggered() {}
	
	@Override
	public void updateState() {}
	
	@Override
	protected double getPercentageComplete() {
		double percentageComplete = 0;
		double stagePercent = 0;
		// Overall fraction is (stageId + stage fraction) / stageCount; stageId 1 with 500 of 1000
		// processed and stageCount 3 gives 0.5. Unless FINISHED the value is capped at 0.9999, and
		// unless NOT_STARTED it is at least 0.0001.
		if (countItemsToProcess > 0) {
			stagePercent = (double) countItemsProcessed.get() / (double) countItemsToProcess;
		}
		if (stageCount > 0) {
			percentageComplete = (stageId + stagePercent) / stageCount;
		}
		if (executionState != ExecutionState.FINISHED) {
			percentageComplete = Math.min(percentageComplete, 0.9999);
		}
		if (executionState != ExecutionState.NOT_STARTED) {
			percentageComplete = Math.max(percentageComplete, 0.0001);
		}
		return percentageComplete;
	}
	
	@Override
	public String getPrintablePercentageComplete() {
		String result = "";
		double percentageComplete = getNormalizedPercentageComplete();
		if (!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%", percentageComplete * 100);
		}
		// The processed count shows only while countItemsToProcess is above 0, which holds during
		// the matching passes.
		if (stageName != null && stageName.length() > 0) {
			if (result.length() > 0) {
				result += " / ";
			}
			result += stageName;
			
			if (countItemsToProcess > 0) {
				result += " / ";
				result += iu.getNumeralString("TagItemsOperation.Progress.ItemsProcessed", countItemsProcessed.get());
			}
		}
		return result;
	}
	
	@Override
	public String getName() {
		return iu.getString("TagItemsOperation.Property.Name");
	}
	
	@Override
	public String toString() {
		return getName();
	}
	
	@Override
	public void normalize() {}
	
	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		// Declares no prerequisites for any activity; the result is null, not a list.
		return null;
	}
}
