// Stand-in for the Nuix engine (host program, not rebuilt): the utilities object a script gets, the entry to the stand-in services.
package standin.nuix;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;

import nuix.BatchExporter;
import nuix.BulkAnnotater;
import nuix.CaseFactory;
import nuix.ItemSorter;
import nuix.ItemTypeUtility;
import nuix.ItemUtility;
import nuix.Licence;
import nuix.LogicalImageExporter;
import nuix.MetadataProfileStore;
import nuix.MultipleItemExporter;
import nuix.OcrProcessor;
import nuix.Utilities;
import nuix.profile.ImagingProfileStore;
import nuix.profile.OcrProfileStore;
import nuix.profile.ProcessingProfileBuilder;
import nuix.profile.ProcessingProfileStore;
import nuix.profile.ProductionProfileStore;

/**
 * System properties: standin.nuix.userData (folder of the user's profile folders, default
 * ~/.nuix/standin), standin.nuix.licence (licence short name), standin.nuix.workers (licensed
 * workers, default 2), standin.nuix.features (comma-separated licence features).
 */
public class StandinUtilities implements Utilities {
    /**
     * The engine version is this fixed value, given to the case factory and the case subset
     * exporter, where Nuix reports the version actually running.
     */
    public static final String VERSION = "9.10.0";

    /**
     * The licence is built from system properties, with all five listed features granted unless
     * standin.nuix.features says otherwise, rather than acquired from a licence source as Nuix
     * does.
     */
    private final Licence licence = new StandinLicence(System.getProperty("standin.nuix.licence", "enterprise-workstation"),
            Integer.getInteger("standin.nuix.workers", 2), new LinkedHashSet<>(Arrays.asList(System.getProperty("standin.nuix.features",
                    "CASE_CREATION,EXPORT_ITEMS,OCR_PROCESSING,PRODUCTION_SET,ANALYSIS").split(","))));
    private final StandinItemUtility itemUtility = new StandinItemUtility();

    static StandinProfileStore userStore(String folder) {
        return new StandinProfileStore(new File(System.getProperty("standin.nuix.userData", System.getProperty("user.home") + "/.nuix/standin"), folder));
    }

    @Override
    public CaseFactory getCaseFactory() {
        return new StandinCaseFactory(VERSION);
    }

    @Override
    public Licence getLicence() {
        return licence;
    }

    @Override
    public BulkAnnotater getBulkAnnotater() {
        return new StandinBulkAnnotater();
    }

    @Override
    public ItemUtility getItemUtility() {
        return itemUtility;
    }

    @Override
    public ItemTypeUtility getItemTypeUtility() {
        return StandinType.of("application/octet-stream");
    }

    @Override
    public ItemSorter getItemSorter() {
        return itemUtility;
    }

    @Override
    public BatchExporter createBatchExporter(String exportFolder) {
        return new StandinBatchExporter(exportFolder);
    }

    @Override
    public MultipleItemExporter getCaseSubsetExporter() {
        return new StandinCaseSubsetExporter(VERSION);
    }

    @Override
    public LogicalImageExporter createLogicalImageExporter(String exportFolder, String name, Map<String, ?> options) {
        // The options map is ignored in this stub, while Nuix applies those options to the
        // exporter it creates.
        try {
            return new StandinLogicalImageExporter(exportFolder, name);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public OcrProcessor createOcrProcessor() {
        return new StandinOcrProcessor();
    }

    @Override
    public MetadataProfileStore getMetadataProfileStore() {
        return userStore("Metadata Profiles");
    }

    @Override
    public ProcessingProfileStore getProcessingProfileStore() {
        return userStore("Processing Profiles");
    }

    @Override
    public ProcessingProfileBuilder getProcessingProfileBuilder() {
        return new StandinProfileBuilder();
    }

    @Override
    public ProductionProfileStore getProductionProfileStore() {
        return userStore("Production Profiles");
    }

    @Override
    public OcrProfileStore getOcrProfileStore() {
        return userStore("OCR Profiles");
    }

    @Override
    public ImagingProfileStore getImagingProfileStore() {
        return userStore("Imaging Profiles");
    }
}
