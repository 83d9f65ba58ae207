/*
 * Builds one volume record per mime-type for the items an operation will touch, by running count,
 * size and page queries on the case inside the subclass's scope query. getMimeTypeVolumes first
 * narrows the scope by item kind, then by each mime-type of a kind that has hits. For each
 * mime-type with items it records the item count, the physical file count and size, and the
 * audited count and size. For OCR and printed-image operations it also adds a page total gathered
 * in parallel chunks. getOperationUtilization marks the resulting utilization as an other-worker
 * operation.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.utils.nuix.NuixUtils;
import com.selmevik.workflowfornuix.utilization.MimeType;
import com.selmevik.workflowfornuix.utilization.MimeTypeVolume;
import com.selmevik.workflowfornuix.utilization.OperationType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import nuix.CaseStatistics;
import nuix.Item;
import nuix.ItemKind;
import nuix.ItemType;
import nuix.ItemTypeUtility;
import nuix.MutablePrintedImage;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;
import org.openimaj.util.parallel.partition.Partitioner;

public abstract class MimeTypeVolumesUtilizationOperation extends Operation{	// abstract class for operations whose utilization is mime-type volumes
	private static final Logger LOGGER = LogManager.getLogger(MimeTypeVolumesUtilizationOperation.class);

	/**
	 * Returns the search query that bounds what is measured; getMimeTypeVolumes joins every kind,
	 * mime-type and flag clause onto it with AND.
	 */
	public abstract String getUtilizationScopeQuery();	// to be implemented by inheriting class

	public MimeTypeVolumesUtilizationOperation() {
	}

	@Override
	public List<MimeTypeVolume> getMimeTypeVolumes() {
		List<MimeTypeVolume> volumes = new ArrayList<>();
		String utilizationScopeQuery = getUtilizationScopeQuery();
		try {
			LOGGER.info("Setting utilization from query "+utilizationScopeQuery);

			// retrieve statistics

			CaseStatistics caseStatistics = executionContext.nuixCase.getStatistics();

			// Counting per kind first lets a kind with no items in scope skip all of its mime-type
			// queries; a kind with 40 types and zero hits costs one query instead of 40.
			for (ItemKind itemKind:executionContext.nuixUtilities.getItemTypeUtility().getAllKinds()) {	// go through item kinds
				String kindCountQuery=NuixUtils.addAndQuery(utilizationScopeQuery, "kind:"+itemKind.getName());
				LOGGER.debug("Get count: "+kindCountQuery);
				long kindCount = executionContext.nuixCase.count(kindCountQuery);
				if (kindCount>0) {
					for (ItemType itemType:itemKind.getTypes()) {	// go through mime-types within kind
						// Built from the scope query rather than kindCountQuery, so the kind
						// clause is not repeated in the mime-type queries.
						String countQuery=NuixUtils.addAndQuery(utilizationScopeQuery, "mime-type:"+itemType.getName());
						LOGGER.debug("Get count: "+countQuery);
						long count = executionContext.nuixCase.count(countQuery);
						// Only mime-types with at least one item in scope produce a record; types
						// with zero items are left out of the list.
						if (count>0) {	// record volume
							MimeTypeVolume mimeTypeVolume = new MimeTypeVolume();
							mimeTypeVolume.setItemsCount(count);
							mimeTypeVolume.setMimeTypeId(itemType.getName());

							// physical
							String physicalQuery=NuixUtils.addAndQuery(countQuery, "flag:physical_file");
							LOGGER.debug("Get count: "+physicalQuery);
							long physicalCount = executionContext.nuixCase.count(physicalQuery);
							long physicalSize = 0;
							// The size lookup runs only when some physical file matched; otherwise
							// the size stays 0 and no statistics query is made.
							if (physicalCount>0) {
								LOGGER.debug("Get file size: "+physicalQuery);
								physicalSize=caseStatistics.getFileSize(physicalQuery);
							}
							mimeTypeVolume.setPhysicalCount(physicalCount);
							mimeTypeVolume.setPhysicalSize(physicalSize);

							// audited
							String auditedQuery=NuixUtils.addAndQuery(countQuery, "flag:audited");
							LOGGER.debug("Get count: "+auditedQuery);
							long auditedCount = executionContext.nuixCase.count(auditedQuery);
							long auditedSize = 0;
							// Same rule as the physical size: the audit size lookup runs only when
							// at least one audited item matched.
							if (auditedCount>0) {
								LOGGER.debug("Get audited size: "+auditedQuery);
								auditedSize=caseStatistics.getAuditSize(auditedQuery);
							}
							mimeTypeVolume.setAuditedCount(auditedCount);
							mimeTypeVolume.setAuditedSize(auditedSize);

							// pages
							if (this instanceof OcrOperation || this instanceof GeneratePrintedImagesOperation) {	// count pages only for OCR and generate printed images
								Set<Item> itemsInScope = executionContext.nuixCase.searchUnsorted(countQuery);
								// Splits the hits into chunks of 1000 items, each walked by one
								// parallel task; 2500 items give chunks of 1000, 1000 and 500.
								Partitioner<Item> partitioner = new FixedSizeChunkPartitioner<Item>(itemsInScope, 1000);
								Parallel.forEachPartitioned(partitioner, (Iterator<Item> it) -> {	// count pages in parallel
									while (it.hasNext()) {
										Item item=it.next();

										// get page count

										Integer itemPages=null;
										try {
											// Reads the Page Count property; a missing value
											// leaves itemPages null, and a value that does not
											// parse as an integer is logged and also leaves it
											// null.
											Object pageCount = item.getProperties().get("Page Count");
											if (pageCount!=null)
												itemPages = Integer.parseInt(pageCount.toString());
										} catch (Exception e) {
											LOGGER.error("Cannot get pages", e);
										}
										// An item with no readable page count is counted as one
										// page.
										if (itemPages==null) itemPages=1;

										try {
											if (itemPages==null) {
												MutablePrintedImage printedImage = item.getPrintedImage();
												if (printedImage!=null)
													itemPages=printedImage.getPageCount();
											}
										} catch (Exception e) {
											LOGGER.error("Cannot get pages", e);
										}
										if (itemPages==null) itemPages=1;

										// Adds this item's pages to the running total on the
										// record for the current mime-type.
										mimeTypeVolume.addPagesCount(itemPages.longValue());
									}
								});
							}
							// Records are appended in kind order, then in type order within each
							// kind.
							volumes.add(mimeTypeVolume);
						}
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error("Cannot get utilization", e);
		}
		return volumes;
	}

	private List<MimeType> getMimeTypes() {
		List<MimeType> mimeTypes = new ArrayList<MimeType>();
		if (executionContext!=null && executionContext.nuixUtilities!=null) {
			ItemTypeUtility itemTypeUtility = executionContext.nuixUtilities.getItemTypeUtility();
			for (ItemType itemType:itemTypeUtility.getAllTypes()) {
				MimeType mimeTypeModel = new MimeType();
				mimeTypeModel.setMimeTypeId(itemType.getName());
				mimeTypeModel.setFileType(itemType.getLocalisedName());
				mimeTypeModel.setFileKind(itemType.getKind().getLocalisedName());
				mimeTypeModel.setFilePreferredExtension(itemType.getPreferredExtension());
				mimeTypes.add(mimeTypeModel);
			}
		}
		return mimeTypes;
	}

	@Override
	public com.selmevik.workflowfornuix.utilization.Operation getOperationUtilization(String sessionId) {
		com.selmevik.workflowfornuix.utilization.Operation operation = super.getOperationUtilization(sessionId);
		// Keeps the utilization record built by the superclass and only sets its operation type.
		operation.setOperationType(OperationType.OTHER_WORKER);
		return operation;
	}
}
