/*
 * Holds descriptive text for one MIME type: its id, file type, file kind and preferred extension.
 * It compares by object identity.
 */
package com.selmevik.workflowfornuix.utilization;

import java.io.Serializable;

public class MimeType implements Serializable {
	
	/**
	 * The fields are package-private, so classes in this package can read and write them directly
	 * as well as through the accessors.
	 */
	String mimeTypeId;
	String fileType;
	String fileKind;
	String filePreferredExtension;
	
	public String getMimeTypeId() {
		return mimeTypeId;
	}
	public void setMimeTypeId(String mimeTypeId) {
		this.mimeTypeId = mimeTypeId;
	}
	public String getFileType() {
		return fileType;
	}
	public void setFileType(String fileType) {
		this.fileType = fileType;
	}
	public String getFileKind() {
		return fileKind;
	}
	public void setFileKind(String fileKind) {
		this.fileKind = fileKind;
	}
	public String getFilePreferredExtension() {
		return filePreferredExtension;
	}
	public void setFilePreferredExtension(String filePreferredExtension) {
		this.filePreferredExtension = filePreferredExtension;
	}
	
}
