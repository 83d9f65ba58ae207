/*
 * Removes tags from the items matched by a scope query, either every tag or one tag plus the tags
 * nested under it with "|", and in UNTAG_AND_DELETE mode then deletes matching tags that no item
 * in the case carries any more. startTriggered does all the work on a background thread. That
 * thread updates the stage name and tag counters, which the progress methods read. A stop request
 * is checked before each tag in both loops.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.utils.nuix.NuixUtils;
import com.selmevik.workflowfornuix.execution.options.untagitems.TagsToRemove;
import com.selmevik.workflowfornuix.execution.options.untagitems.UntagItemsMethod;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class UntagItemsOperation extends Operation {
	private static final Logger LOGGER = LogManager.getLogger(UntagItemsOperation.class);
	public String scope;
	public String tagPrefix;
	public TagsToRemove tagsToRemove;
	public UntagItemsMethod untagItemsMethod = UntagItemsMethod.UNTAG;
	/**
	 * Progress state written by the worker thread and read by the progress methods; transient
	 * keeps it out of serialized operation settings.
	 */
	private transient String stageName;
	private transient int stageCount;
	private transient long countTagsToProcess;
	private transient long countTagsProcessed;

	public UntagItemsOperation() {
		super();
		tagsToRemove = TagsToRemove.BY_PREFIX;
		tagPrefix = "Items of Interest";
		scope = "";
	}

	@Override
	public void startTriggered() throws Exception {
		executionContext.closeAllTabs();
		// Runs the work on its own thread so startTriggered returns at once; any exception is
		// stored and the state set to ERROR instead of being thrown to the caller.
		startTriggerThread = new Thread(() -> {
			try {
				if (stopRequested) {
					trackStopped();
					return;
				}

				// The evaluated scope overwrites the field, so every query built below uses the
				// resolved text.
				scope = executionContext.evalParameters(scope, this);
				var scopeCount = executionContext.nuixCase.count(scope);
				addExecutionLog(iu.getFormattedString("UntagItemsOperation.Log.ScopeQuery", scope));
				addExecutionLog(iu.getNumeralString("UntagItemsOperation.Log.ScopeCount", scopeCount));

				var effectiveTagPrefix = executionContext.evalParameters(tagPrefix, this).trim();

				// Only one trailing "|" is removed, so "Review|Hot|" becomes "Review|Hot" before
				// the "|" separator is appended in the queries below.
				if (effectiveTagPrefix.endsWith("|")) {
					effectiveTagPrefix = effectiveTagPrefix.substring(0, effectiveTagPrefix.length() - 1);
				}

				var caseTags = executionContext.nuixCase.getAllTags();
				countTagsToProcess = caseTags.size();
				countTagsProcessed = 0;
				var removeAllTags = tagsToRemove == TagsToRemove.ALL;
				var removeByPrefix = tagsToRemove == TagsToRemove.BY_PREFIX;

				// Work starts only when there is a prefix (or ALL mode) and the case has tags;
				// otherwise the else branch picks the warning that matches the failed condition.
				if ((effectiveTagPrefix.length() > 0 || removeAllTags) && countTagsToProcess > 0) {
					var bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();

					// Remove the matching tags from items in scope
					stageName = iu.getString("UntagItemsOperation.Stage.RemovingTags");
					stageCount = 1;
					addExecutionLog(iu.getFormattedString("UntagItemsOperation.Log.TagsToRemove", tagsToRemove));

					if (removeByPrefix) {
						addExecutionLog(iu.getFormattedString("UntagItemsOperation.Log.TagsPrefix", effectiveTagPrefix));
					}

					addExecutionLog(
							iu.getFormattedString("UntagItemsOperation.Log.RemoveTagMethod", untagItemsMethod));

					// Escape the tag string since we're going to be searching for it
					var escapedTagPrefix = escapeLucene(effectiveTagPrefix);
					long countItemsUntagged = 0;

					// This count only decides whether the untag loop runs and feeds the summary
					// log; the actual removal is done per tag below.
					if (removeAllTags) {
						var rightQuery = "has-tag:1";
						var query = NuixUtils.addAndQuery(scope, rightQuery);
						countItemsUntagged = executionContext.nuixCase.count(query);
					} else if (removeByPrefix) {
						// For prefix "A|B" this gives tag:("A|B" OR "A|B|*"), which matches the
						// tag itself and its descendants but not a sibling such as "A|BC".
						var rightQuery = "tag:(\"" + escapedTagPrefix + "\" OR \"" + escapedTagPrefix + "|*\")";
						var query = NuixUtils.addAndQuery(scope, rightQuery);
						countItemsUntagged = executionContext.nuixCase.count(query);
					}

					if (countItemsUntagged > 0) {
						LOGGER.info("Removing previous tags");
						addExecutionLog(iu.getString("UntagItemsOperation.Log.TagsRemoved"));

						// Loops over every tag in the case, not just those on scoped items, and
						// runs a separate scoped search for each matching tag.
						for (var caseTag : caseTags) {
							if (stopRequested) {
								trackStopped();
								return;
							}

							if (removeByPrefix) {
								LOGGER.info("Checking tag " + caseTag + " vs prefix " + effectiveTagPrefix);
							}

							// With prefix "Review", this matches "Review" and "Review|Hot" but not
							// "Reviewed"; in ALL mode every tag matches.
							if (caseTag.equals(effectiveTagPrefix) || caseTag.startsWith(effectiveTagPrefix + "|")
									|| removeAllTags) {
								LOGGER.info("Removing tag: " + caseTag);
								stageName = iu.getFormattedString("UntagItemsOperation.Stage.UntaggingItems", caseTag);

								// Escape
								var tagQuery = "tag:\"" + escapeLucene(caseTag) + "\"";
								var query = NuixUtils.addAndQuery(scope, tagQuery);
								LOGGER.info("- Searching for " + tagQuery);
								var taggedItems = executionContext.nuixCase.searchUnsorted(query);

								if (!taggedItems.isEmpty()) {
									LOGGER.info("- Untagging " + taggedItems.size() + " items");
									bulkAnnotater.removeTag(caseTag, taggedItems);
									addExecutionLog("\t" + iu.getFormattedString("UntagItemsOperation.Log.CaseTag",
											caseTag));
								}

								// Counted even when the scoped search found no items, so progress
								// reflects tags checked rather than tags actually removed.
								countTagsProcessed++;
							}
						}
						addExecutionLog(iu.getNumeralString("UntagItemsOperation.Log.TagsRemovedFrom",
								countItemsUntagged));
						// Reset so the delete stage reports its own count starting from zero.
						countTagsProcessed = 0;
					} else {
						addExecutionLog(iu.getString("UntagItemsOperation.Log.NoItemsToUntag"));
					}

					// Now delete the tags from the case

					if (untagItemsMethod == UntagItemsMethod.UNTAG_AND_DELETE) {
						stageName = iu.getString("UntagItemsOperation.Stage.DeletingTags");
						addExecutionLog(iu.getString("UntagItemsOperation.Log.TagsDeleted"));

						for (var caseTag : caseTags) {
							if (stopRequested) {
								trackStopped();
								return;
							}
							// Escape
							var tagQuery = "tag:\"" + escapeLucene(caseTag) + "\"";
							// This count is not limited to the scope, so a tag is deleted only
							// when no item anywhere in the case still carries it.
							var isTagEmpty = executionContext.nuixCase.count(tagQuery) == 0;

							if (caseTag.equals(effectiveTagPrefix) || caseTag.startsWith(effectiveTagPrefix + "|")
									|| removeAllTags) {
								if (isTagEmpty) {
									LOGGER.info("Delete tag " + caseTag);
									stageName = iu.getFormattedString("UntagItemsOperation.Stage.DeletingTag", caseTag);

									// Only successful deletions are counted and logged.
									if (executionContext.nuixCase.deleteTag(caseTag)) {
										countTagsProcessed++;
										addExecutionLog("\t" + iu.getFormattedString(
												"UntagItemsOperation.Log.CaseTag", caseTag));
									}
								}
							}
						}
					}
				} else {
					if (countTagsToProcess <= 0) {
						addWarning(iu.getString("UntagItemsOperation.Warning.NoTagsInCase"));
					} else {
						addWarning(iu.getString("UntagItemsOperation.Warning.TagNullOrBlank"));
					}
				}

				trackFinished();
			} catch (Exception ex) {
				LOGGER.error("Operation unchecked exception", ex);
				exception = ex;
				executionState = ExecutionState.ERROR;
			}
		});
		startTriggerThread.setName("Selmevik - Operation " + getName());
		startTriggerThread.start();
	}

	// Escapes characters that are special inside a quoted Lucene term
	private String escapeLucene(String query) {
		var sb = new StringBuilder();
		for (var i = 0; i < query.length(); i++) {
			var ch = query.charAt(i);

			if (ch == '\\' || ch == '"' || ch == '*' || ch == '?') {
				sb.append('\\');
			}

			sb.append(ch);
		}

		return sb.toString();
	}

	@Override
	public void resumeTriggered() {

	}

	@Override
	public void pauseTriggered() {

	}

	@Override
	public void stopTriggered() {

	}

	@Override
	public void updateState() {

	}

	@Override
	protected double getPercentageComplete() {
		// Progress is the tags processed divided by the tags in the case, then divided by the
		// stage count. For example, 3 of 12 tags with one stage gives 0.25.
		var percentageComplete = 0.0;
		var percentProcessed = 0.0;

		if (countTagsToProcess > 0) {
			percentProcessed = (double) countTagsProcessed / (double) countTagsToProcess;
		}

		if (stageCount > 0) {
			percentageComplete = percentProcessed / (double) stageCount;
		}

		// The value is capped at 0.9999 until the state is FINISHED, and raised to at least 0.0001
		// once started, so a running operation never shows 0% or 100%.
		if (executionState != ExecutionState.FINISHED) {
			// Ensure percentage never hits 100% unless we're actually finished
			percentageComplete = Math.min(percentageComplete, 0.9999);
		}

		if (executionState != ExecutionState.NOT_STARTED) {
			percentageComplete = Math.max(percentageComplete, 0.0001);
		}

		return percentageComplete;
	}

	@Override
	public String getPrintablePercentageComplete() {
		var result = "";
		var percentageComplete = getNormalizedPercentageComplete();

		// A NaN value leaves the percentage part empty. The stage name and the processed-tag count
		// are still appended when a stage is set.
		if (!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%", percentageComplete * 100);
		}

		if (stageName != null && stageName.length() > 0) {
			result += " / " + stageName;
			result += " / ";
			result += iu.getNumeralString("UntagItemsOperation.Progress.TagsProcessed", countTagsProcessed);
		}

		return result;
	}

	@Override
	public String getName() {
		return iu.getString("UntagItemsOperation.Property.Name");
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public void normalize() {

	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		var prerequisites = new ArrayList<String>();

		// A blank prefix only blocks the run in BY_PREFIX mode. This checks the raw text before
		// parameter evaluation; the run itself checks the evaluated, trimmed prefix again.
		if (tagPrefix.trim().length() == 0 && tagsToRemove == TagsToRemove.BY_PREFIX) {
			prerequisites.add(iu.getString("UntagItemsOperation.Prerequisites.TagCannotBeBlank"));
		}

		return prerequisites;
	}
}
