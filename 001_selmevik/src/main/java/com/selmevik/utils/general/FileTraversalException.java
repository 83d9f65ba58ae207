/*
 * Checked IOException thrown by the FileUtils path-joining helpers when a segment is not a direct
 * child.
 */
package com.selmevik.utils.general;

import java.io.IOException;

public class FileTraversalException extends IOException {
	
	public FileTraversalException(String message) {
		super(message);
	}
	
}
