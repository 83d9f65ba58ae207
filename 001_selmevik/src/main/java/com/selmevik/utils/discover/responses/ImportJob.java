/*
 * Describes an import job by its numeric job id and the file transfer location information
 * returned with it.
 */
package com.selmevik.utils.discover.responses;

public class ImportJob {
    /**
     * This is a plain int, so a job id that is never set reads as 0 rather than null.
     */
    private int rdxJobId;
    private FileTransferLocationInformation fileTransferLocationInformation;

    public int getRdxJobId() {
        return rdxJobId;
    }

    public void setRdxJobId(int rdxJobId) {
        this.rdxJobId = rdxJobId;
    }

    public FileTransferLocationInformation getFileTransferLocationInformation() {
        return fileTransferLocationInformation;
    }

    public void setFileTransferLocationInformation(FileTransferLocationInformation fileTransferLocationInformation) {
        this.fileTransferLocationInformation = fileTransferLocationInformation;
    }
}
