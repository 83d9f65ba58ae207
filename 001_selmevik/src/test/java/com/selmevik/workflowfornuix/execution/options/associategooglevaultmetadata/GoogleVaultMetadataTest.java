/*
 * Checks that the Google Vault metadata serializer reads an XML export into Root, Batch, Document,
 * Tag and File objects. It reads the attributes such as TagName, TagDataType, TagValue and
 * FileName, and keeps batches, documents and tags in document order.
 */
package com.selmevik.workflowfornuix.execution.options.associategooglevaultmetadata;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class GoogleVaultMetadataTest {

	@Test
	public void batchesDocumentsAndTagsAreRead() {
		String xml = "<Root DataInterchangeType=\"Update\"><Batch name=\"Export\"><Documents><Document DocID=\"1\"><Tags>"
				+ "<Tag TagName=\"#Author\" TagDataType=\"Text\" TagValue=\"jane@example.com\"/>"
				+ "<Tag TagName=\"#DateCreated\" TagDataType=\"DateTime\" TagValue=\"2020-01-02T03:04:05Z\"/>"
				+ "</Tags><Files><File FileType=\"Native\"><ExternalFile FileName=\"Report.docx\" FileSize=\"12\"/></File></Files>"
				+ "</Document></Documents></Batch><Batch><Documents><Document DocID=\"2\"/></Documents></Batch></Root>";

		Root root = (Root) Serializer.instance().deserialize(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));

		Document document = root.getBatches().get(0).getDocuments().get(0);
		assertEquals(2, root.getBatches().size());
		// The FileName attribute is exposed through getFilename, with a lower-case n.
		assertEquals("Report.docx", document.getFiles().get(0).getExternalFile().getFilename());
		assertEquals("#DateCreated", document.getTags().get(1).getTagName());
		assertEquals("DateTime", document.getTags().get(1).getTagDataType());
		assertEquals("jane@example.com", document.getTags().get(0).getTagValue());
	}
}
