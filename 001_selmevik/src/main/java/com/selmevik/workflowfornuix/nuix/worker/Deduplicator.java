/*
 * Keeps a shared registry of item hashes so that workers can tell whether an item duplicates one
 * already seen. seenHashes first checks an item's hashes against an optional digest set, then
 * records them in a hash-to-GUID map. It returns the digest list name or the GUID that first
 * registered a matching hash, or null when the item is original. The class also hands its
 * Configuration only to callers with a matching protocol version, and tracks a single job in
 * progress.
 */
package com.selmevik.workflowfornuix.nuix.worker;

import com.selmevik.workflowfornuix.worker.Configuration;
import com.selmevik.workflowfornuix.worker.DeduplicatorStub;
import com.selmevik.workflowfornuix.worker.utils.Hash;
import com.selmevik.workflowfornuix.worker.utils.JobInfo;

import gnu.trove.THashMap;
import gnu.trove.THashSet;

import java.rmi.RemoteException;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class Deduplicator implements DeduplicatorStub {
	private static final transient Logger LOGGER = LogManager.getLogger(Deduplicator.class);
	private static final transient boolean DEBUG = false;
	/**
	 * Compared against the caller's version in getConfiguration; a caller sending 2 gets null and
	 * an error log.
	 */
	private static final long classProtocolVersion = 3;
	/**
	 * Maps each hash to the GUID of the first item that recorded it; while null, seenHashes
	 * records nothing and answers only from the digest set.
	 */
	private THashMap seenHashesOriginalGuids = null;
	/**
	 * While null, seenHashes skips the digest check.
	 */
	private THashSet digestListHashes = null;
	private Configuration configuration;
	private JobInfo jobInfo;
	private String digestListName = "Digest List";

	public String getDigestListName() {
		return this.digestListName;
	}

	public void setDigestListName(String digestListName) {
		this.digestListName = digestListName;
	}

	public THashMap getHashesToGuids() {
		return seenHashesOriginalGuids;
	}

	public void setHashesToGuids(THashMap hashesToGuids) {
		seenHashesOriginalGuids = hashesToGuids;
	}

	public THashSet getDigestListHashes() {
		return digestListHashes;
	}

	public void setDigestList(THashSet digestListHashes) {
		this.digestListHashes = digestListHashes;
	}

	@Override
	public int getSeenHashesSize() throws RemoteException {
		// The map takes precedence, so when both collections are set the digest set's size is not
		// reported.
		if (seenHashesOriginalGuids != null) {
			return seenHashesOriginalGuids.size();
		} else if (digestListHashes != null) {
			return digestListHashes.size();
		} else {
			return 0;
		}
	}

	@Override
	public Configuration getConfiguration(long protocolVersion) throws RemoteException {
		if (classProtocolVersion != protocolVersion) {
			LOGGER.error("Received configuration request from worker with invalid version. Expected: "
					+ classProtocolVersion + ", Received: " + protocolVersion);
			return null;
		}
		LOGGER.info("Received configuration request");
		return configuration;
	}

	@Override
	public void setConfiguration(Configuration configuration) throws RemoteException {
		this.configuration = configuration;
	}

	@Override
	public void jobStarted(String guid) throws RemoteException {
		// Replaces any previous job without checking it, so only the latest started job is
		// tracked.
		jobInfo = new JobInfo();
		jobInfo.jobName = guid;
		jobInfo.startDateTime = new DateTime();
	}

	@Override
	public void jobEnded(String guid) throws RemoteException {
		// A GUID other than the current job's leaves the job in progress.
		if (jobInfo != null && jobInfo.jobName.equals(guid)) {
			jobInfo = null;
		}
	}

	@Override
	public JobInfo getJobInProgress() throws RemoteException {
		return jobInfo;
	}

	@Override
	public long getProtocolVersion() throws RemoteException {
		return classProtocolVersion;
	}

	@Override
	public String seenHashes(List<Hash> hashes, String guid) throws RemoteException {
		// Must implement logic so that when client reconnects, it should get
		// back the same answer
		String originalGuid = null;

		// If a digest list is available, check for it
		if (digestListHashes != null) {
			// Only the first matching hash sets the answer; later matches leave it unchanged.
			for (Hash hash : hashes) {
				if (originalGuid == null) {
					if (digestListHashes.contains(hash)) {
						originalGuid = digestListName;
					}
				}
			}
		}

		if (seenHashesOriginalGuids != null) {
			// Locking the deduplicator makes checking and recording all hashes of one item a single
			// step across concurrent workers.
			synchronized (this) {
				for (Hash hash : hashes) {
					if (originalGuid == null) {
						// putIfAbsent returns null when the hash is newly recorded for this GUID,
						// otherwise the GUID already stored. For example, with hashes A and B
						// where A is new and B belongs to G1, A is recorded and the answer becomes
						// G1.
						originalGuid = (String) seenHashesOriginalGuids.putIfAbsent(hash, guid);
						// A hash already recorded under this same GUID means the request is a
						// repeat, so it gets the same original answer as before.
						if (originalGuid != null && originalGuid.equals(guid)) {
							LOGGER.warn("Worker re-issued deduplication request for GUID " + guid
									+ ", re-sending original response indicating item is original.");
							return null;
						}
					} else {
						// Once a duplicate is known, the remaining hashes are still registered to
						// this GUID, but only where absent, so existing owners are kept.
						seenHashesOriginalGuids.putIfAbsent(hash, guid);
					}
				}
				return originalGuid;
			}
		} else {
			return originalGuid;
		}
	}

	@Override
	public synchronized void clear() throws RemoteException {
		// The map is emptied and then replaced by a new one. A null map stays null, and the digest
		// set is untouched.
		if (seenHashesOriginalGuids != null) {
			seenHashesOriginalGuids.clear();
			seenHashesOriginalGuids = new THashMap();
		}
	}

}
