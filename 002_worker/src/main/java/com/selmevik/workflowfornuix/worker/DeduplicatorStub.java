/*
 * Remote interface of the deduplication service that a worker looks up in an RMI registry. Every
 * method can throw RemoteException when the remote call fails.
 */
package com.selmevik.workflowfornuix.worker;

import com.selmevik.workflowfornuix.worker.utils.Hash;
import com.selmevik.workflowfornuix.worker.utils.JobInfo;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

public interface DeduplicatorStub extends Remote {
    /**
     * Worker treats a null result as a new item, and otherwise stores the returned string as the
     * GUID of the original.
     */
    String seenHashes(List<Hash> hashes, String itemGuid) throws RemoteException;
    void clear() throws RemoteException;
    int getSeenHashesSize() throws RemoteException;
    Configuration getConfiguration(long requesterProtocolVersion) throws RemoteException;
    void setConfiguration(Configuration configuration) throws RemoteException;
    void jobStarted(String jobName) throws RemoteException;
    void jobEnded(String jobName) throws RemoteException;
    JobInfo getJobInProgress() throws RemoteException;
    long getProtocolVersion() throws RemoteException;
}
