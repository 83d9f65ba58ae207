/*
 * Checks the bundled English report template. The workbook is copied from the classpath into a
 * temp file and loaded with Aspose Cells. For every TemplateWorksheetName value, the test copies
 * the sheet of that name and checks that the copy contains a __START__ marker cell.
 */
package com.selmevik.workflowfornuix.execution.options.report;

import static org.junit.Assert.assertNotNull;

import com.aspose.cells.FindOptions;
import com.aspose.cells.LoadOptions;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

public class ReportTemplateTest {

	@Test
	public void bundledTemplateHasEverySheetTheReportsCopyWithItsStartCell() throws Exception {
		File templateFile = File.createTempFile("template", ".xlsx");
		templateFile.deleteOnExit();
		try (InputStream stream = getClass().getResourceAsStream("/reports/template_en_US.xlsx")) {
			// REPLACE_EXISTING is needed because createTempFile has already created the empty
			// file.
			Files.copy(stream, templateFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		Workbook workbook = new Workbook(templateFile.getAbsolutePath(), new LoadOptions(6));
		FindOptions findOptions = new FindOptions();
		findOptions.setLookAtType(0);
		findOptions.setLookInType(1);
		for (TemplateWorksheetName name : TemplateWorksheetName.values()) {
			// addCopy returns the index of the new sheet, which is then used to fetch it.
			Worksheet worksheet = workbook.getWorksheets().get(workbook.getWorksheets().addCopy(name.toString()));
			// The assertion message is the sheet name, so a failure shows which sheet lacks the
			// marker.
			assertNotNull(name.toString(), worksheet.getCells().find("__START__", null, findOptions));
		}
	}
}
