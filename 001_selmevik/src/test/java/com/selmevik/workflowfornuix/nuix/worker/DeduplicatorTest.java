/*
 * Tests the Deduplicator that the worker callback reaches over RMI. loadThroughWorker binds a
 * Deduplicator in a registry, processes two identical files with the Worker class as callback, and
 * reads which GUID the second item was marked a duplicate of. The tests check that duplicates are
 * found only when the protocol versions agree, that configuration is handed out only for the
 * matching version, and that a repeated job end is ignored.
 */
package com.selmevik.workflowfornuix.nuix.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.selmevik.workflowfornuix.WorkflowRun;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;
import com.selmevik.workflowfornuix.worker.Configuration;

import gnu.trove.THashMap;

import java.io.File;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.ExportException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Map;

import nuix.Case;
import nuix.EvidenceContainer;
import nuix.Processor;
import nuix.SimpleCase;

import org.junit.Test;

public class DeduplicatorTest {

	/**
	 * Loads two files with the same content through the host's processor and the worker; returns the
	 * first one's GUID and the GUID the worker marked the second one a duplicate of (null if none).
	 */
	private static String[] loadThroughWorker(Deduplicator deduplicator) throws Exception {
		Configuration configuration = new Configuration();
		// MD5 deduplication starts with an empty hash map, so b.txt, which has the same content as
		// a.txt, is expected to match a.txt's recorded hash.
		configuration.deduplicationMethodMD5 = true;
		deduplicator.setConfiguration(configuration);
		deduplicator.setHashesToGuids(new THashMap());
		Registry registry;
		try {
			// createRegistry throws ExportException when a registry is already exported on that
			// port, for example by the earlier call in the same JVM. The existing registry is then
			// looked up instead.
			registry = LocateRegistry.createRegistry(55151);
		} catch (ExportException e) {
			registry = LocateRegistry.getRegistry(55151);
		}
		// rebind replaces any earlier binding under the name. The finally block unbinds and
		// unexports it, so the next call can export a new Deduplicator.
		registry.rebind("RFN-Deduplicator", UnicastRemoteObject.exportObject(deduplicator, 0));
		try {
			ExecutionContext context = WorkflowRun.context();
			File folder = Files.createTempDirectory("evidence").toFile();
			Files.write(new File(folder, "a.txt").toPath(), "same".getBytes());
			Files.write(new File(folder, "b.txt").toPath(), "same".getBytes());
			Processor processor = ((SimpleCase) context.nuixCase).createProcessor();
			// The Worker class is named as the worker item callback, so processing runs each item
			// through it.
			processor.setProcessingSettings(Map.of("workerItemCallback", "java:com.selmevik.workflowfornuix.worker.Worker"));
			EvidenceContainer evidence = processor.newEvidenceContainer("Evidence");
			evidence.addFile(folder);
			evidence.save();
			processor.process();
			Case kase = context.nuixCase;
			// The Load duplicate of property is null when the worker marked no duplicate.
			return new String[] { kase.search("name:a.txt").get(0).getGuid(), (String) kase.search("name:b.txt").get(0).getProperties().get("Load duplicate of") };
		} finally {
			registry.unbind("RFN-Deduplicator");
			UnicastRemoteObject.unexportObject(deduplicator, true);
		}
	}

	@Test
	public void workerAndDeduplicatorWorkTogetherOnlyOnTheSameProtocolVersion() throws Exception {
		String[] loaded = loadThroughWorker(new Deduplicator());
		assertEquals(loaded[0], loaded[1]);

		// A Deduplicator reporting protocol version 4 must not be used by the worker, so b.txt
		// gets no duplicate property.
		loaded = loadThroughWorker(new Deduplicator() {
			@Override
			public long getProtocolVersion() {
				return 4;
			}
		});
		assertNull(loaded[1]);

		Deduplicator deduplicator = new Deduplicator();
		Configuration configuration = new Configuration();
		deduplicator.setConfiguration(configuration);
		// Asked with 3, it hands back the same configuration object. Asked with 2, it returns
		// null.
		assertSame(configuration, deduplicator.getConfiguration(3));
		assertNull(deduplicator.getConfiguration(2));
	}

	@Test
	public void aRepeatedJobEndNoticeIsIgnored() throws Exception {
		Deduplicator deduplicator = new Deduplicator();
		deduplicator.jobStarted("job");
		deduplicator.jobEnded("job");
		// The second end notice for the same job must not throw, and no job stays in progress.
		deduplicator.jobEnded("job");
		assertNull(deduplicator.getJobInProgress());
	}
}
