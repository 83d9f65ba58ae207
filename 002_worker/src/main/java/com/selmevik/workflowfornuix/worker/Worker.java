/*
 * Marks duplicate top-level items as each one is loaded, using a shared remote deduplicator. The
 * constructor finds the RMI registry and checks the protocol version, then fetches the
 * Configuration and builds a Hasher. accept then hashes each item and asks the deduplicator
 * whether any of its hashes was seen before. Configuration is set only after a successful
 * handshake, and accept does nothing without it, so a failed connection lets every item through
 * unchanged.
 */
package com.selmevik.workflowfornuix.worker;

import com.selmevik.workflowfornuix.worker.utils.Hash;
import com.selmevik.workflowfornuix.worker.utils.Hasher;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import nuix.SourceItem;
import nuix.WorkerItem;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class Worker implements Consumer<WorkerItem>, AutoCloseable {
    public Worker() {
        LOGGER.info("Initializing worker...");
        try {
            LOGGER.info("Getting registry");
            // getRegistry(int) addresses a registry on the local host at this port; the lookup
            // below throws if nothing is bound under that name.
            Registry registry = LocateRegistry.getRegistry(55151);
            LOGGER.info("Got: " + registry.toString());
            LOGGER.info("Getting stub");
            deduplicatorStub = (DeduplicatorStub) registry.lookup("RFN-Deduplicator");
            LOGGER.info("Got: " + deduplicatorStub.toString());
            long deduplicatorProtocolVersion = deduplicatorStub.getProtocolVersion();
            // On a mismatch, configuration and hasher stay null, which makes accept a no-op for
            // every item.
            if (deduplicatorProtocolVersion != protocolVersion) {
                LOGGER.error("Mismatch of deduplicator protocol version, received " + deduplicatorProtocolVersion + ", expected " + protocolVersion);
            } else {
                LOGGER.error("Deduplicator protocol version " + deduplicatorProtocolVersion + " matches expected version");
                configuration = deduplicatorStub.getConfiguration(protocolVersion);
                hasher = new Hasher(configuration);
            }
        } catch (Exception e) {
            // A lookup or remote failure is only logged, leaving the worker constructed but
            // inactive.
            LOGGER.error(e);
        }
        LOGGER.info("Worker initialized");
    }
    public long getProtocolVersion() { return protocolVersion; }

    private static final long protocolVersion = 3;
    private static final boolean DEBUG = false;
    private static final Logger LOGGER = LogManager.getLogger(Worker.class);
    private static final String pathSeparator = "/";
    private Hasher hasher;
    private Configuration configuration;
    private DeduplicatorStub deduplicatorStub = null;

    @Override
    public void accept(WorkerItem workerItem)
    {
        // Null when the constructor's handshake failed, in which case hasher is null too.
        if (configuration == null)
        {
            return;
        }
        try {
            SourceItem sourceItem = workerItem.getSourceItem();

            // Only top-level items are checked; their children are never looked up on their own.
            if (sourceItem.isTopLevel())
                {
                    List<Hash> hashes = hasher.getHashes(workerItem);
                    // With no hash there is nothing to compare, so no remote call is made and the
                    // item is left as it is.
                    if (hashes.size() > 0)
                    {
                        try
                        {
                            String originalGuid = deduplicatorStub.seenHashes(hashes, workerItem.getItemGuid());
                            boolean itemIsNew = originalGuid == null;

                            if (!configuration.deduplicationActionSkipEntirely)
                            {
                                // For a duplicate, the properties are replaced by a new map
                                // holding only the two markers: Load original false and Load
                                // duplicate of the original's GUID.
                                if (!itemIsNew)
                                {
                                    // keep the item, but do not process its content
                                    workerItem.setProcessEmbedded(false);
                                    workerItem.setProcessText(false);
                                    workerItem.setStoreBinary(false);

                                    Map<String, Object> itemProperties = new HashMap<>();
                                    itemProperties.put("Load original", itemIsNew);
                                    itemProperties.put("Load duplicate of", originalGuid);
                                    workerItem.setItemProperties(itemProperties);
                                }
                                else
                                {
                                    // For a new item, the source properties plus Load original
                                    // true become the item properties.
                                    Map<String, Object> itemProperties = sourceItem.getProperties();
                                    itemProperties.put("Load original", itemIsNew);
                                    workerItem.setItemProperties(itemProperties);
                                }
                            }
                            else
                            {
                                if (!itemIsNew)
                                {
                                    // do not add item to case at all
                                    workerItem.setProcessItem(false);
                                }
                            }
                        }
                        catch (RemoteException e)
                        {
                            LOGGER.error(e);
                        }
                    }
                }
        } catch (Exception e) {
            LOGGER.error("Error handling item", e);
        } catch (java.lang.NoSuchMethodError e) {
            // NoSuchMethodError is an Error, not an Exception, so it needs its own clause to keep
            // one item's failure from escaping accept.
            LOGGER.error("Error handling item", e);
        }
    }

    @Override
    public void close() throws Exception {
        LOGGER.info("Shutting down worker");
    }
}
