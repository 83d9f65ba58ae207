/*
 * Replaces the text of items selected by a search query with the contents of .txt files whose base
 * names match each item's MD5 or GUID. startTriggered evaluates the parameters and starts a
 * background thread. That thread first scans the folder tree into a name-to-file map. It then
 * searches the case under write access and handles the items in a parallel stream, passing each
 * match to ReplaceTextItemModifierCallback. Atomic counters that the stream workers share feed the
 * progress methods. stopRequested is checked before each scan call, after the search and before
 * each item.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import nuix.Case;
import nuix.Item;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ReplaceTextOperation extends Operation {
	private static final Logger LOGGER = LogManager.getLogger(ReplaceTextOperation.class);
	
	/**
	 * Query with parameters evaluated once in startTriggered; only items it returns are
	 * considered.
	 */
	public String scope = "mime-type:application/pdf AND NOT content:*";
	/**
	 * getPrerequisites reports an error when both matching flags are false, since no candidate
	 * names could then be built.
	 */
	public boolean matchItemsByMD5 = true;
	public boolean matchItemsByGUID = true;
	/**
	 * Root folder scanned recursively for .txt files; a blank value is reported by
	 * getPrerequisites.
	 */
	public String sourceTextFilesFolder = "";
	
	/**
	 * Plain long written by the background thread after the search; it stays 0 until then, so
	 * progress falls back to the clamped minimum.
	 */
	private long countItemsToProcess;
	/**
	 * Both counters are atomic because every parallel stream worker increments them; they are null
	 * until startTriggered.
	 */
	private AtomicLong countItemsProcessed;
	private AtomicLong countItemsTextReplaced;

	/**
	 * Keys are lowercased file names without ".txt". A name found in two subfolders keeps
	 * whichever file was put last.
	 */
	private Map<String, File> textFiles;
	private void scanTextFiles(File location) {
		if (stopRequested) {
			trackStopped();
			return;
		}
		if (textFiles == null) {
			textFiles = new HashMap<>();
		}
		// A stop request ends this call before any file is read, and recursion stops at the next
		// call.
		location.listFiles((FilenameFilter) (d, name) -> {
			return name.toLowerCase().endsWith(".txt");
		});
		File[] files = location.listFiles();
		// Missing or unreadable folder: nothing to scan
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isFile()) {
				if (file.getName().toLowerCase().endsWith(".txt")) {
					// Example: "ABC-123.TXT" passes the lowercased suffix check and the last four
					// characters are cut, giving the key "abc-123".
					textFiles.put(file.getName().substring(0, file.getName().length() - 4).toLowerCase(), file);
				}
			} else {
				// Anything that is not a file is scanned as a folder; if listFiles returns null
				// there, the null check above ends that call.
				scanTextFiles(file);
			}
		}
	}
	
	@Override
	public void startTriggered() throws Exception {
		// Evaluated results overwrite the fields, so later reads see the resolved query and path.
		scope = executionContext.evalParameters(scope, this);
		sourceTextFilesFolder = executionContext.evalParameters(sourceTextFilesFolder, this);
		
		executionContext.closeAllTabs();

		// Counters are created before the thread starts, so the null check in
		// getPrintablePercentageComplete passes from here on.
		countItemsProcessed = new AtomicLong(0);
		countItemsTextReplaced = new AtomicLong(0);
		
		addExecutionLog(iu.getFormattedString("ReplaceTextOperation.Log.ScopeQuery", scope));

		startTriggerThread = new Thread(() -> {
			Case writableCase = executionContext.nuixCase;
			
			LOGGER.info("Scanning for text files");
			
			// The scan finishes before the search, so the map is only read during the parallel
			// stream.
			scanTextFiles(new File(sourceTextFilesFolder));
			
			executionContext.nuixCase.withWriteAccess(() -> {
				try {
					LOGGER.info("Searching for items");
					
					Set<Item> items = writableCase.searchUnsorted(scope);
					countItemsToProcess = items.size();
					addExecutionLog(iu.getNumeralString("ReplaceTextOperation.Log.ScopeCount", countItemsToProcess));
					
					if (stopRequested) {
						trackStopped();
						return;
					}
					
					String matchBy = "" + (matchItemsByMD5 ? "MD5" : "");
					// Both flags set gives "MD5;GUID"; only GUID gives "GUID".
					if (matchItemsByGUID) matchBy += (matchBy.length() > 0 ? ";" : "") + "GUID";
					addExecutionLog(iu.getFormattedString("ReplaceTextOperation.Log.MatchBy", matchBy));
					
					LOGGER.info("Assigning text");
					
					items.parallelStream()
					.forEach(item -> {
						// The return ends only this item's lambda, so each remaining item skips
						// its work here and is not counted as processed.
						if (stopRequested) {
							trackStopped();
							return;
						}

						try {
							// Candidate order is MD5, then the GUID with hyphens, then the GUID
							// without hyphens, and the first hit wins. A GUID "ab-cd" tries
							// "ab-cd", then "abcd".
							List<String> replacementTextFileCandidateNames = new ArrayList<>();
							
							if (matchItemsByMD5) {
								String md5 = item.getDigests().getMd5();
								if (md5 != null) replacementTextFileCandidateNames.add(md5);
							}
							
							if (matchItemsByGUID) {
								replacementTextFileCandidateNames.add(item.getGuid());
								replacementTextFileCandidateNames.add(item.getGuid().replace("-", ""));
							}
							
							File textFileMatch = null;
							for (String replacementTextFileCandidateName : replacementTextFileCandidateNames) {
								// Candidates are lowercased to match the lowercased map keys.
								textFileMatch = textFiles.get(replacementTextFileCandidateName.toLowerCase());
								if (textFileMatch != null) {
									break;
								}
							}
							
							if (textFileMatch != null) {
								item.modify(new ReplaceTextItemModifierCallback(item, textFileMatch, StandardCharsets.UTF_8));
								countItemsTextReplaced.incrementAndGet();
							} else {
								LOGGER.debug("Cannot find text replacement match for item with guid " + item.getGuid());
							}
						} catch (Exception e1) {
	    					LOGGER.error("Cannot process item " + item.getGuid(), e1);
						}
						
						// Counted whether the item matched, had no match or failed, so the
						// progress ratio reaches 1 when every item has been tried.
						countItemsProcessed.incrementAndGet();
					});

					addExecutionLog(iu.getNumeralString("ReplaceTextOperation.Log.MatchedCount", countItemsTextReplaced.get()));
				}  catch (Exception e) {
					LOGGER.error("Operation unchecked exception", e);
					exception = e;
					executionState = ExecutionState.ERROR;
				}
			});
			// Reached after the write-access block on every path: normal end, stop return or error
			// branch.
			trackFinished();
		});
		startTriggerThread.setName("Selmevik - Operation " + getName());
	    startTriggerThread.start();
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
	public void updateState()
	{
	}
	
	@Override
	protected double getPercentageComplete() {
		double percentageComplete = 0;
		
		if (countItemsToProcess > 0) {
			// Example: 50 of 200 items processed gives 0.25.
			percentageComplete = ((double) countItemsProcessed.get()) / ((double) countItemsToProcess);
		}
		
		// Held at 0.9999 until FINISHED and at least 0.0001 once started, so 100% shows only when
		// done and 0% only before starting.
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
		// A NaN value leaves the percentage text empty.
		if (!Double.isNaN(percentageComplete))
		{
			result = String.format("%.2f%%", percentageComplete * 100.0);
		}

		// Null before startTriggered, when only the percentage text is returned.
		if (countItemsTextReplaced != null) {
			result += iu.getNumeralString("ReplaceTextOperation.Progress.ReplacedTextFor", countItemsTextReplaced.get());
		}
		
		return result;
	}
	
	@Override
	public String getName() {
		return iu.getString("ReplaceTextOperation.Property.Name");
	}
	
	@Override
	public String toString() {
		return getName();
	}
	
	@Override
	public void normalize() {
	}
	
	@Override
	public List<String> getPrerequisites(Operation.PrerequisitesActivity activity) {
		List<String> prerequisites = new ArrayList<>();
		
		if (!matchItemsByMD5 && !matchItemsByGUID) {
			prerequisites.add(iu.getString("ReplaceTextOperation.Prerequisites.AtLeastOneMatchMustBeSelected"));
		}
		
		if (sourceTextFilesFolder.trim().length() == 0) {
			prerequisites.add(iu.getString("ReplaceTextOperation.Prerequisites.SourceTextFilesMustBeSpecified"));
		}
		
		return prerequisites;
	}
}
