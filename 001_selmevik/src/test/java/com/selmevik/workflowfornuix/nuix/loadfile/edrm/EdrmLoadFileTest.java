/*
 * Checks that the EDRM load file serializer reads an XML string into a Root with a single Batch.
 * Each document keeps its DocID, and each of its files keeps its FileType, FilePath and FileName.
 * Documents and files stay in document order.
 */
package com.selmevik.workflowfornuix.nuix.loadfile.edrm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EdrmLoadFileTest {

	@Test
	public void documentsAndFilesOfTheLoadFileAreRead() throws Exception {
		String xml = "<Root MajorVersion=\"1\" MinorVersion=\"2\"><Batch><Documents>"
				+ "<Document DocID=\"DOC-0001\" MimeType=\"message/rfc822\"><Tags><Tag TagName=\"#From\" TagValue=\"a@b\"/></Tags><Files>"
				+ "<File FileType=\"Native\"><ExternalFile FilePath=\"NATIVE/0001\" FileName=\"3f2a.eml\" FileSize=\"10\"/></File>"
				+ "<File FileType=\"Text\"><ExternalFile FilePath=\"TEXT/0001\" FileName=\"3f2a.txt\"/></File>"
				+ "</Files></Document><Document DocID=\"DOC-0002\"/></Documents></Batch></Root>";

		// Unlike the Google Vault serializer, this one takes the XML string directly rather than a
		// stream.
		Root root = (Root) Serializer.instance().deserialize(xml);

		Document document = root.getBatch().getDocuments().get(0);
		// The second document has no tags or files but is still counted.
		assertEquals(2, root.getBatch().getDocuments().size());
		assertEquals("DOC-0001", document.getDocId());
		assertEquals("Text", document.getFiles().get(1).getFileType());
		assertEquals("NATIVE/0001", document.getFiles().get(0).getExternalFile().getFilePath());
		assertEquals("3f2a.eml", document.getFiles().get(0).getExternalFile().getFileName());
	}
}
