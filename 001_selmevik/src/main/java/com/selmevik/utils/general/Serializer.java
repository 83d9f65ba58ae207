/*
 * Converts workflows, their operations, option types and update catalogue data to and from XML
 * through one XStream instance, which the constructor sets up with short element aliases and a
 * type allowlist before any call. Serializing takes XStream's output, re-indents it with
 * formatXml, and either returns the text or writes it to a file that starts with a byte order
 * mark. Deserializing from a string or a file first runs patchXml to rename outdated element
 * names, then lets XStream build the object graph. The URL overload hands parsing straight to
 * XStream. Unknown elements are ignored, so XML carrying fields a class no longer has still loads.
 */
package com.selmevik.utils.general;

import com.selmevik.utils.digestlist.DigestLocation;
import com.selmevik.workflowfornuix.execution.operations.AddEvidenceOperation;
import com.selmevik.workflowfornuix.execution.operations.AddEvidenceRepositoryOperation;
import com.selmevik.workflowfornuix.execution.operations.AddItemsToClusterRunOperation;
import com.selmevik.workflowfornuix.execution.operations.AddItemsToDigestListOperation;
import com.selmevik.workflowfornuix.execution.operations.AddToCompoundCaseOperation;
import com.selmevik.workflowfornuix.execution.operations.AddToItemSetOperation;
import com.selmevik.workflowfornuix.execution.operations.AddToProductionSetOperation;
import com.selmevik.workflowfornuix.execution.operations.AssignCustomMetadataOperation;
import com.selmevik.workflowfornuix.execution.operations.AssignDataSetMetadataOperation;
import com.selmevik.workflowfornuix.execution.operations.AssociateGoogleVaultMetadataOperation;
import com.selmevik.workflowfornuix.execution.operations.CaseSubsetExportOperation;
import com.selmevik.workflowfornuix.execution.operations.CloseCaseOperation;
import com.selmevik.workflowfornuix.execution.operations.CloseNuixOperation;
import com.selmevik.workflowfornuix.execution.operations.ConfigurationOperation;
import com.selmevik.workflowfornuix.execution.operations.DateRangeFilterOperation;
import com.selmevik.workflowfornuix.execution.operations.DeleteDigestListOperation;
import com.selmevik.workflowfornuix.execution.operations.DeleteItemSetOperation;
import com.selmevik.workflowfornuix.execution.operations.DeleteItemsOperation;
import com.selmevik.workflowfornuix.execution.operations.DeleteProductionSetOperation;
import com.selmevik.workflowfornuix.execution.operations.DetectAndAssignCustodiansOperation;
import com.selmevik.workflowfornuix.execution.operations.DetectThreadingAttachmentImpliedOperation;
import com.selmevik.workflowfornuix.execution.operations.DigestListExportOperation;
import com.selmevik.workflowfornuix.execution.operations.DigestListImportOperation;
import com.selmevik.workflowfornuix.execution.operations.ExcludeItemsOperation;
import com.selmevik.workflowfornuix.execution.operations.ExportItemsOperation;
import com.selmevik.workflowfornuix.execution.operations.FilterEmailsOperation;
import com.selmevik.workflowfornuix.execution.operations.FindItemsWithWordsOperation;
import com.selmevik.workflowfornuix.execution.operations.GenerateDomainFieldsOperation;
import com.selmevik.workflowfornuix.execution.operations.GenerateDuplicateCustodiansFieldOperation;
import com.selmevik.workflowfornuix.execution.operations.GenerateDuplicateFieldsOperation;
import com.selmevik.workflowfornuix.execution.operations.GeneratePrintedImagesOperation;
import com.selmevik.workflowfornuix.execution.operations.IncludeItemsOperation;
import com.selmevik.workflowfornuix.execution.operations.LegalExportOperation;
import com.selmevik.workflowfornuix.execution.operations.ListRelativityDocumentsOperation;
import com.selmevik.workflowfornuix.execution.operations.LogicalImageExportOperation;
import com.selmevik.workflowfornuix.execution.operations.ManageDigestListsOperation;
import com.selmevik.workflowfornuix.execution.operations.MatchItemsOperation;
import com.selmevik.workflowfornuix.execution.operations.MetadataExportOperation;
import com.selmevik.workflowfornuix.execution.operations.MetadataToSqlOperation;
import com.selmevik.workflowfornuix.execution.operations.NotifyOperation;
import com.selmevik.workflowfornuix.execution.operations.OcrOperation;
import com.selmevik.workflowfornuix.execution.operations.PlaceholderOperation;
import com.selmevik.workflowfornuix.execution.operations.PopulateBinaryStoreOperation;
import com.selmevik.workflowfornuix.execution.operations.ProcessingReportOperation;
import com.selmevik.workflowfornuix.execution.operations.PromoteToDiscoverOperation;
import com.selmevik.workflowfornuix.execution.operations.QueryFromSqlOperation;
import com.selmevik.workflowfornuix.execution.operations.RedactTextOperation;
import com.selmevik.workflowfornuix.execution.operations.RelativityCreateFoldersOperation;
import com.selmevik.workflowfornuix.execution.operations.RelativityCsvOverlayOperation;
import com.selmevik.workflowfornuix.execution.operations.RelativityLoadfileUploadOperation;
import com.selmevik.workflowfornuix.execution.operations.RelativityMetadataOverlayOperation;
import com.selmevik.workflowfornuix.execution.operations.RelativityPropertyQueryOperation;
import com.selmevik.workflowfornuix.execution.operations.ReloadItemsOperation;
import com.selmevik.workflowfornuix.execution.operations.RemoveCustomMetadataOperation;
import com.selmevik.workflowfornuix.execution.operations.RemoveFromItemSetOperation;
import com.selmevik.workflowfornuix.execution.operations.RemoveItemsFromDigestListOperation;
import com.selmevik.workflowfornuix.execution.operations.RemoveTextOperation;
import com.selmevik.workflowfornuix.execution.operations.ReplaceItemsOperation;
import com.selmevik.workflowfornuix.execution.operations.ReplaceTextOperation;
import com.selmevik.workflowfornuix.execution.operations.RescanEvidenceRepositoriesOperation;
import com.selmevik.workflowfornuix.execution.operations.RunExternalApplicationOperation;
import com.selmevik.workflowfornuix.execution.operations.ScanCaseStatisticsOperation;
import com.selmevik.workflowfornuix.execution.operations.ScriptOperation;
import com.selmevik.workflowfornuix.execution.operations.SearchAndAssignCustodiansOperation;
import com.selmevik.workflowfornuix.execution.operations.SearchAndTagOperation;
import com.selmevik.workflowfornuix.execution.operations.SqlCommandOperation;
import com.selmevik.workflowfornuix.execution.operations.SwitchLicenceOperation;
import com.selmevik.workflowfornuix.execution.operations.TagItemsOperation;
import com.selmevik.workflowfornuix.execution.operations.TreeCountSizeReportOperation;
import com.selmevik.workflowfornuix.execution.operations.UntagItemsOperation;
import com.selmevik.workflowfornuix.execution.operations.UseCaseOperation;
import com.selmevik.workflowfornuix.execution.operations.UseDiscoverCaseOperation;
import com.selmevik.workflowfornuix.execution.operations.UseRelativityWorkspaceOperation;
import com.selmevik.workflowfornuix.execution.operations.WordListExportOperation;
import com.selmevik.workflowfornuix.execution.options.configuration.PasswordSettingsType;
import com.selmevik.workflowfornuix.execution.options.export.LegalExportType;
import com.selmevik.workflowfornuix.execution.options.report.ReportView;
import com.selmevik.workflowfornuix.execution.options.report.SizeMethod;
import com.selmevik.workflowfornuix.execution.options.report.SizeUnit;
import com.selmevik.workflowfornuix.execution.options.sorting.SortDirection;
import com.selmevik.workflowfornuix.execution.options.sorting.SortField;
import com.selmevik.workflowfornuix.execution.workflow.StaticParameter;
import com.selmevik.workflowfornuix.execution.workflow.Workflow;
import com.selmevik.workflowfornuix.update.Library;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.xml.sax.InputSource;

/**
 * Each instance owns its own configured XStream. The constructor is package-private, so instances
 * can only be created from within this package.
 */
public class Serializer {
    
    private final static Logger LOGGER = LogManager.getLogger(Serializer.class);    
    
    /**
     * PureJavaReflectionProvider makes XStream create and fill objects through standard Java
     * reflection. Every alias and permission set in the constructor applies to this one field.
     */
    private XStream xstream = new XStream(new PureJavaReflectionProvider());

    /**
     * The alias strings are the element names written into saved files and read back from them.
     * Changing one stops existing files from loading under that name unless patchXml maps the old
     * name to the new one. The order of registration has no effect.
     */
    Serializer() {
        LOGGER.info("Initializing XStream");
        
        // An element with no matching field is skipped instead of raising an error, so files
        // written with extra or removed fields still load.
        xstream.ignoreUnknownElements();
        // Adds every class in com.selmevik and its subpackages to XStream's allowed types. During
        // deserialization, any other class is rejected unless XStream already permits it by
        // default.
        xstream.allowTypesByWildcard(new String[] { "com.selmevik.**" });
        
        // Each alias maps a short element name to a class in both directions; for example, an
        // AddEvidenceOperation is written as <addEvidence> and <addEvidence> is read back as that
        // class.
        xstream.alias("addEvidence", AddEvidenceOperation.class);
        
        xstream.alias("addEvidenceRepository", AddEvidenceRepositoryOperation.class);
        xstream.alias("rescanEvidenceRepositories", RescanEvidenceRepositoriesOperation.class);
        
        xstream.alias("addToCompoundCase", AddToCompoundCaseOperation.class);
        
        xstream.alias("addItemsToClusterRun", AddItemsToClusterRunOperation.class);
        
        // Alias casing need not follow the class name: AddToItemSetOperation is written as
        // <addToItemset>, with a lower-case "s", and only that exact spelling is read back.
        xstream.alias("addToItemset", AddToItemSetOperation.class);
        xstream.alias("removeFromItemset", RemoveFromItemSetOperation.class);
        xstream.alias("deleteItemset", DeleteItemSetOperation.class);
        
        xstream.alias("addItemsToDigestList", AddItemsToDigestListOperation.class);
        xstream.alias("removeItemsFromDigestList", RemoveItemsFromDigestListOperation.class);
        xstream.alias("manageDigestLists", ManageDigestListsOperation.class);
        xstream.alias("deleteDigestList", DeleteDigestListOperation.class);
        xstream.alias("digestListExport", DigestListExportOperation.class);
        xstream.alias("digestListImport", DigestListImportOperation.class);
        // Helper and option types such as digest locations, sort settings and password settings
        // also get aliases, so values nested inside operations use short names too.
        xstream.alias("digestLocation", DigestLocation.class);
        
        xstream.alias("addToProductionSet", AddToProductionSetOperation.class);
        
        xstream.alias("sortField", SortField.class);
        xstream.alias("sortDirection", SortDirection.class);
        
        xstream.alias("assignCustomMetadata", AssignCustomMetadataOperation.class);
        xstream.alias("assignDataSetMetadata", AssignDataSetMetadataOperation.class);
        xstream.alias("removeCustomMetadata", RemoveCustomMetadataOperation.class);
        
        xstream.alias("configuration", ConfigurationOperation.class);
        xstream.alias("passwordSettings", PasswordSettingsType.class);
        
        xstream.alias("closeCase", CloseCaseOperation.class);
        xstream.alias("closeNuix", CloseNuixOperation.class);
        
        xstream.alias("deleteProductionSet", DeleteProductionSetOperation.class);
        
        // DetectAndAssignCustodiansOperation is stored as <assignCustodian>, so a file depends on
        // this string, not on the class name.
        xstream.alias("assignCustodian", DetectAndAssignCustodiansOperation.class);
        
        xstream.alias("detectThreadingAttachmentImplied", DetectThreadingAttachmentImpliedOperation.class);
        
        xstream.alias("excludeItems", ExcludeItemsOperation.class);
        
        xstream.alias("includeItems", IncludeItemsOperation.class);
        
        xstream.alias("filterEmail", FilterEmailsOperation.class);
        
        xstream.alias("generateDuplicateFields", GenerateDuplicateFieldsOperation.class);
        
        xstream.alias("populateBinaryStore", PopulateBinaryStoreOperation.class);
        
        xstream.alias("dateRangeFilter", DateRangeFilterOperation.class);
        
        xstream.alias("generateDuplicateCustodiansField", GenerateDuplicateCustodiansFieldOperation.class);
        
        xstream.alias("generateDomainFields", GenerateDomainFieldsOperation.class);
        
        xstream.alias("generatePrintedImages", GeneratePrintedImagesOperation.class);

        xstream.alias("useDiscoverCase", UseDiscoverCaseOperation.class);
        
        xstream.alias("promoteToDiscover", PromoteToDiscoverOperation.class);
        
        // The Relativity operations have their own aliases; UseRelativityWorkspaceOperation is
        // stored as <setRelativityWorkspaceAndFolder>.
        xstream.alias("setRelativityWorkspaceAndFolder", UseRelativityWorkspaceOperation.class);
        xstream.alias("listRelativityDocuments", ListRelativityDocumentsOperation.class);
        xstream.alias("createRelativityFolders", RelativityCreateFoldersOperation.class);
        xstream.alias("relativityMetadataOverlay", RelativityMetadataOverlayOperation.class);
        xstream.alias("relativityCsvOverlay", RelativityCsvOverlayOperation.class);
        xstream.alias("relativityLoadfileUpload", RelativityLoadfileUploadOperation.class);
        xstream.alias("relativityPropertyQuery", RelativityPropertyQueryOperation.class);
        
        xstream.alias("legalExport", LegalExportOperation.class);
        
        xstream.alias("caseSubsetExport", CaseSubsetExportOperation.class);

        xstream.alias("logicalImageExport", LogicalImageExportOperation.class);

        xstream.alias("exportItems", ExportItemsOperation.class);
        
        xstream.alias("metadataExport", MetadataExportOperation.class);
        xstream.alias("metadataToSql", MetadataToSqlOperation.class);
        xstream.alias("queryFromSql", QueryFromSqlOperation.class);
        xstream.alias("sqlCommand", SqlCommandOperation.class);
        
        // Short generic names such as match, notify, ocr and report are full element names in the
        // saved format and must stay unique among all the aliases.
        xstream.alias("match", MatchItemsOperation.class);
        
        xstream.alias("notify", NotifyOperation.class);
        
        xstream.alias("ocr", OcrOperation.class);
        
        xstream.alias("report", ProcessingReportOperation.class);
        
        // replaceItems is also the name patchXml produces from the misspelled <replacetems>, so
        // that rewrite has to change if this alias changes.
        xstream.alias("reloadItems", ReloadItemsOperation.class);
        xstream.alias("replaceItems", ReplaceItemsOperation.class);
        xstream.alias("deleteItems", DeleteItemsOperation.class);
        
        xstream.alias("scanCaseStatistics", ScanCaseStatisticsOperation.class);
        
        xstream.alias("removeText", RemoveTextOperation.class);
        xstream.alias("replaceText", ReplaceTextOperation.class);
        xstream.alias("redactText", RedactTextOperation.class);
        
        xstream.alias("script", ScriptOperation.class);
        
        xstream.alias("runExternalApplication", RunExternalApplicationOperation.class);
        
        xstream.alias("searchAndAssignCustodian", SearchAndAssignCustodiansOperation.class);
        
        xstream.alias("searchAndTag", SearchAndTagOperation.class);
        
        xstream.alias("switchLicence", SwitchLicenceOperation.class);
        
        // untagItems is the name patchXml gives to old <removeTag> elements, so the two must stay
        // in step.
        xstream.alias("tagItems", TagItemsOperation.class);
        xstream.alias("untagItems", UntagItemsOperation.class);
        
        xstream.alias("treeCountSizeReport", TreeCountSizeReportOperation.class);
        
        xstream.alias("useCase", UseCaseOperation.class);
        
        xstream.alias("placeholder", PlaceholderOperation.class);
        
        xstream.alias("wordListExport", WordListExportOperation.class);
        
        xstream.alias("findItemsWithWords", FindItemsWithWordsOperation.class);
        
        xstream.alias("associateGoogleVaultMetadata", AssociateGoogleVaultMetadataOperation.class);
        
        xstream.alias("legalExportType", LegalExportType.class);
        
        // workflow is the root element of a saved workflow. Aliasing String as item writes each
        // string entry in a collection as an <item> element.
        xstream.alias("workflow", Workflow.class);
        xstream.alias("item", String.class);
        
        xstream.alias("reportView", ReportView.class);
        xstream.alias("sizeMethod", SizeMethod.class);
        xstream.alias("sizeUnit", SizeUnit.class);
        
        // library and package cover the update catalogue types. Package is written with its full
        // name because the bare name would mean java.lang.Package, which every Java file imports
        // implicitly.
        xstream.alias("library", Library.class);
        xstream.alias("package", com.selmevik.workflowfornuix.update.Package.class);
        
        xstream.alias("parameter", StaticParameter.class);
    }
    
    /**
     * Re-indents XML by running it through an identity Transformer with no stylesheet. The input
     * is encoded as UTF-8 bytes and the output decoded the same way, so non-ASCII text survives
     * the round trip. Any exception, such as one raised on malformed XML, returns the input
     * unchanged, so callers always get a string back.
     */
    public static String formatXml(String xml) {
        try {
            final Transformer serializer = SAXTransformerFactory.newInstance().newTransformer();
            serializer.setOutputProperty(OutputKeys.INDENT, "yes");
            // OutputKeys.INDENT only switches indenting on; this namespaced property sets the step
            // to two spaces per nesting level.
            serializer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

            final Source xmlSource = new SAXSource(new InputSource(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
            final StreamResult res = new StreamResult(new ByteArrayOutputStream());            

            // OMIT_XML_DECLARATION is not set, so the formatted text normally begins with an XML
            // declaration that XStream's raw output lacks.
            serializer.transform(xmlSource, res);
            
            // res was built around a ByteArrayOutputStream two lines above, so this cast always
            // holds.
            return new String(((ByteArrayOutputStream)res.getOutputStream()).toByteArray(), StandardCharsets.UTF_8);
        }
        catch(Exception e){
            return xml;
        }
    }

    /**
     * Creates or overwrites the file and writes the formatted XML as UTF-8. Try-with-resources
     * closes the writer even when writing throws, and the IOException still reaches the caller.
     */
    public void serialize(Object object, File file) throws IOException {
        String xmlText = xstream.toXML(object);
        xmlText = formatXml(xmlText);
        
        try (BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file.getAbsolutePath()), StandardCharsets.UTF_8))) {
            // U+FEFF written through the UTF-8 writer becomes the three bytes EF BB BF at the very
            // start of the file.
            bufferedWriter.write('\ufeff');  // UTF-8 byte order mark
            bufferedWriter.write(xmlText);
        }
    }
    
    /**
     * Produces the same XStream output and formatting as the file overload, but returns it with no
     * byte order mark.
     */
    public String serialize(Object object) throws IOException {
        String xmlText = xstream.toXML(object);
        xmlText = formatXml(xmlText);
        
        return xmlText;
    }
    
    /**
     * Reads the whole file as UTF-8 and passes it to the string overload, so files get the same
     * legacy-name rewriting.
     */
    public Object deserialize(File file) throws IOException {
        String xml = org.apache.commons.io.FileUtils.readFileToString(file, "UTF-8");
        return deserialize(xml);
    }

    /**
     * patchXml runs before parsing so that workflows saved with old element names resolve to the
     * current aliases.
     */
    public Object deserialize(String xml) throws IOException {
        return xstream.fromXML(patchXml(xml));
    }

    /**
     * XStream reads the URL's content itself here, so patchXml's rewriting is not applied on this
     * path.
     */
    public Object deserialize(URL url) throws IOException {
        return xstream.fromXML(url);
    }

    // Rewrites outdated element and class names in older workflow XML to their current names
    private String patchXml(String xml) {
        // The replacements are plain substring swaps applied in order. For example, the old fully
        // qualified class name com.selmevik.rfn.scheduler.operations.GenerateDomainFieldsOperation
        // becomes the alias generateDomainFields registered in the constructor. Each tag is
        // matched literally, so only tags written exactly as shown, without attributes, are
        // renamed.
        xml = xml.replace("com.selmevik.rfn.scheduler.operations.GenerateDomainFieldsOperation", "generateDomainFields");
        xml = xml.replace("<replacetems>", "<replaceItems>");
        xml = xml.replace("</replacetems>", "</replaceItems>");
        // This pair renames a field element, not an aliased type, so it applies wherever an
        // element of that name occurs in the text.
        xml = xml.replace("<promptForPlaceholdersAtExecution>", "<promptAtExecution>");
        xml = xml.replace("</promptForPlaceholdersAtExecution>", "</promptAtExecution>");
        xml = xml.replace("<removeTag>", "<untagItems>");
        xml = xml.replace("</removeTag>", "</untagItems>");

        return xml;
    }
}
