/*
 * Static helpers for working with a Nuix case. They find production set items, simple cases inside
 * compound cases and evidence containers, rename a leftover processing queue folder, combine query
 * strings, and resolve production, metadata, imaging, OCR and processing profiles by name. Profile
 * lookups try the case first and fall back to the global Utilities stores. Imaging, OCR and
 * processing lookups first call buildCaseProfiles, which fills the shared caseProfiles map that
 * getProfile then searches. Mime types and the processing-settings format check are worked out
 * once and kept in static fields for all later calls.
 */
package com.selmevik.utils.nuix;

import com.nuix.filetype.MimeType;
import com.selmevik.utils.general.ConfigurationParser;
import com.selmevik.utils.general.FormattingUtils;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;
import com.selmevik.workflowfornuix.nuix.Version;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nuix.Case;
import nuix.CompoundCase;
import nuix.Item;
import nuix.MetadataProfile;
import nuix.ProductionSet;
import nuix.ProductionSetItem;
import nuix.SimpleCase;
import nuix.Utilities;
import nuix.profile.ImagingProfile;
import nuix.profile.ImagingProfileBuilder;
import nuix.profile.ImagingProfileStore;
import nuix.profile.OcrProfile;
import nuix.profile.OcrProfileBuilder;
import nuix.profile.OcrProfileStore;
import nuix.profile.ProcessingProfile;
import nuix.profile.ProcessingProfileBuilder;
import nuix.profile.ProcessingProfileStore;
import nuix.profile.ProductionProfile;
import nuix.profile.ProductionProfileStore;
import nuix.profile.Profile;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class NuixUtils {
    private final static transient Logger LOGGER = LogManager.getLogger(NuixUtils.class);

    //region Private variables

    private static Collection<MimeType> mimeTypes;
    /**
     * Null until getProcessingSettingsSetAsProfile first runs. After that the stored answer is
     * returned on every call, whatever execution context is passed.
     */
    private static Boolean processingSettingsSetAsProfile = null;
    /**
     * Profiles loaded from the case's User Data folder, rebuilt by buildCaseProfiles on each
     * imaging, OCR or processing lookup. It stays null when there is no case or no User Data
     * folder, and getProfile then finds nothing.
     */
    private static Map<ProfileTypeNuix, Set<Profile>> caseProfiles = null;

    //endregion

    public static ProductionSetItem getProductionSetItem(Item item, ProductionSet productionSet) {
        // Matches on the production set GUID and returns the first hit, or null when the item is
        // not in that set.
        for (ProductionSetItem productionSetItem : item.getProductionSetItems()) {
            if (productionSetItem.getProductionSetGuid().equals(productionSet.getGuid())) {
                return productionSetItem;
            }
        }

        return null;
    }

    /**
     * Moves the case's "Stores/PersistentQueue/processing" folder aside so a new run does not pick
     * up a leftover queue. Returns true only after the move succeeds. A missing folder or any
     * exception gives false, and the error is logged rather than thrown.
     */
    public static boolean disablePreviousProcessingQueue(String caseLocation) throws IOException {
        //Disable previous unfinished processing queue
        try {
            Path processingQueuePath = Paths.get(caseLocation, "Stores", "PersistentQueue", "processing");
            File processingQueueFile = processingQueuePath.toFile();
            if (!processingQueueFile.exists()) {
                return false;
            }

            // The renamed folder stays beside the original path, suffixed with ".disabled-" and
            // the current UTC time as formatted by FormattingUtils.
            File renameToFile = new File(processingQueueFile.getAbsolutePath() + ".disabled-"
                                            + FormattingUtils.dateTimeToInternationalDateTimeString(DateTime.now(DateTimeZone.UTC)));

            LOGGER.warn("Remaining previous processing queue " + processingQueueFile.getAbsolutePath() + " to " + renameToFile.getAbsolutePath());

            Files.move(processingQueuePath, renameToFile.toPath());

            return true;
        } catch (Exception e) {
            LOGGER.error("Cannot handle previous processing queue", e);
            return false;
        }
    }

    /**
     * Returns the case itself when it is already simple. For a compound case it recurses into the
     * first child only, so a compound whose first child is another compound whose first child is
     * simple yields that simple case. An empty compound, or any other case type, is logged and
     * raises an Exception.
     */
    public static SimpleCase getSimpleCase(Case nuixCase) throws Exception {
        LOGGER.info("Attempting to get simple case from " + nuixCase.getClass().toString() + " " + nuixCase.getName());
        if (nuixCase instanceof SimpleCase) {
            return (SimpleCase) nuixCase;
        }

        if (nuixCase instanceof CompoundCase) {
            List<Case> cases = ((CompoundCase) nuixCase).getChildCases();
            if (cases.size() == 0) {
                LOGGER.error("Compound case " + nuixCase.getName() + " does not contain any child cases");
                throw new Exception("Compound case " + nuixCase.getName() + " does not contain any child cases");
            }
            
            return getSimpleCase(cases.get(0));
        }

        LOGGER.error("Case " + nuixCase + " is neither a Simple case nor a Complex case");
        throw new Exception("Case " + nuixCase + " is neither a Simple case nor a Complex case");
    }

    /**
     * Resets caseProfiles, then loads every file in the case's OCR, Imaging and Processing profile
     * subfolders under "Stores/User Data/" using the matching builder from the case. A file that
     * fails to load is logged and skipped, so one bad file does not drop the others. A missing
     * subfolder leaves that type out of the map.
     */
    private static void buildCaseProfiles(Case nuixCase) {
        // Cleared first so that a map from an earlier case is not searched when this case has no
        // User Data folder.
        caseProfiles = null;
        if (nuixCase == null) {
            //Nuix case is not initialized
            LOGGER.warn("Nuix case is not initialized");
            return;
        }

        Path userDataFolder = nuixCase.getLocation().toPath().resolve("Stores/User Data/");
        if (!userDataFolder.toFile().exists()) {
            //Cannot resolve case profiles
            return;
        }

        caseProfiles = new HashMap<>();

        //Resolve ocr profiles
        OcrProfileBuilder ocrProfileBuilder = nuixCase.getOcrProfileBuilder();
        Path ocrProfileFolder = userDataFolder.resolve("OCR Profiles/");
        if (ocrProfileFolder.toFile().exists()) {
            File[] ocrProfileFiles = ocrProfileFolder.toFile().listFiles();
            if (ocrProfileFiles != null) {
                Set<Profile> currentProfiles = caseProfiles.get(ProfileTypeNuix.OCR);
                if (currentProfiles == null) {
                    currentProfiles = new HashSet<>();
                }
                for (File ocrProfileFile : ocrProfileFiles) {
                    try {
                        currentProfiles.add(ocrProfileBuilder.load(ocrProfileFile.getAbsolutePath()));
                    } catch (Exception e) {
                        LOGGER.error("Failed to load OCR profile " + ocrProfileFile.getName() + " from case", e);
                    }
                }
                caseProfiles.put(ProfileTypeNuix.OCR, currentProfiles);
            }
        }

        //Resolve imaging profiles
        ImagingProfileBuilder imagingProfileBuilder = nuixCase.getImagingProfileBuilder();
        Path imagingProfileFolder = userDataFolder.resolve("Imaging Profiles/");
        if (imagingProfileFolder.toFile().exists()) {
            File[] imagingProfileFiles = imagingProfileFolder.toFile().listFiles();
            if (imagingProfileFiles != null) {
                Set<Profile> currentProfiles = caseProfiles.get(ProfileTypeNuix.IMAGING);
                if (currentProfiles == null) {
                    currentProfiles = new HashSet<>();
                }
                for (File imagingProfileFile : imagingProfileFiles) {
                    try {
                        currentProfiles.add(imagingProfileBuilder.load(imagingProfileFile.getAbsolutePath()));
                    } catch (Exception e) {
                        LOGGER.error("Failed to load imaging profile " + imagingProfileFile.getName() + " from case", e);
                    }
                }
                caseProfiles.put(ProfileTypeNuix.IMAGING, currentProfiles);
            }
        }

        //Resolve processing profiles
        ProcessingProfileBuilder processingProfileBuilder = nuixCase.getProcessingProfileBuilder();
        Path processingProfileFolder = userDataFolder.resolve("Processing Profiles/");
        if (processingProfileFolder.toFile().exists()) {
            File[] processingProfileFiles = processingProfileFolder.toFile().listFiles();
            if (processingProfileFiles != null) {
                Set<Profile> currentProfiles = caseProfiles.get(ProfileTypeNuix.PROCESSING);
                if (currentProfiles == null) {
                    currentProfiles = new HashSet<>();
                }
                for (File processingProfileFile : processingProfileFiles) {
                    try {
                        currentProfiles.add(processingProfileBuilder.load(processingProfileFile.getAbsolutePath()));
                    } catch (Exception e) {
                        LOGGER.error("Failed to load processing profile " + processingProfileFile.getName() + " from case", e);
                    }
                }
                caseProfiles.put(ProfileTypeNuix.PROCESSING, currentProfiles);
            }
        }
    }

    /**
     * Linear search by exact, case-sensitive name in the set built by the last buildCaseProfiles
     * call. Returns null when the map, the type's set or the name is missing.
     */
    private static Profile getProfile(ProfileTypeNuix profileType, String profileName) {
        if (caseProfiles != null
            && caseProfiles.get(profileType) != null) {
            for (Profile caseProfile : caseProfiles.get(profileType)) {
                if (caseProfile.getName().equals(profileName)) {
                    return caseProfile;
                }
            }
        }

        return null;
    }

    /**
     * Checks the case's production profile store, then the global store from Utilities; the first
     * store that lists the name wins. Errors in the case lookup are logged and fall through to the
     * global store, but errors from the global store propagate to the caller. Returns null, with a
     * warning, when neither store has the name.
     */
    public static ProductionProfile getProductionProfile(Case nuixCase, Utilities nuixUtilities, String productionProfileName) {
        try {
            if (nuixCase != null) {
                //Try to get profile from case
                ProductionProfileStore productionProfileStore = nuixCase.getProductionProfileStore();
                boolean profileFound = productionProfileStore.getProfileNames().contains(productionProfileName);
                if (profileFound) {
                    return (ProductionProfile) productionProfileStore.getProfile(productionProfileName);
                }
            }
        } catch (Throwable t) {
            //Cannot resolve case profiles
            LOGGER.warn("Cannot resolve case profiles", t);
        }

        if (nuixUtilities != null) {
            ProductionProfileStore productionProfileStore = nuixUtilities.getProductionProfileStore();
            boolean profileFound = productionProfileStore.getProfileNames().contains(productionProfileName);
            if (profileFound) {
                return (ProductionProfile) productionProfileStore.getProfile(productionProfileName);
            }
        }

        //Did not find this profile
        LOGGER.warn("Cannot find production profile " + productionProfileName);
        return null;
    }

    /**
     * Returns the union of case and global metadata profile names, with duplicates removed by the
     * set: case {A} and global {A, B} give {A, B}. A failure reading the case store is logged, and
     * only the global names are returned. A failure reading the global store propagates.
     */
    public static Set<String> getMetadataProfileNames(Case nuixCase, Utilities nuixUtilities) {
        Set<String> metadataProfilesNames = new HashSet<>();
        LOGGER.info("Available metadata profiles:");

        //Resolve case profiles first

        try {
            if (nuixCase != null) {
                List<MetadataProfile> metadataProfiles = nuixCase.getMetadataProfileStore().getMetadataProfiles();
                for (MetadataProfile metadataProfile : metadataProfiles) {
                    LOGGER.debug("# " + metadataProfile.getName());
                    metadataProfilesNames.add(metadataProfile.getName());
                }
            }
        } catch (Throwable t) {
            //Cannot resolve case profiles
            LOGGER.warn("Cannot resolve case profiles", t);
        }

        //Resolve global utilities second
        if (nuixUtilities != null) {
            List<MetadataProfile> metadataProfiles = nuixUtilities.getMetadataProfileStore().getMetadataProfiles();
            for (MetadataProfile metadataProfile : metadataProfiles) {
                LOGGER.debug("# " + metadataProfile.getName());
                metadataProfilesNames.add(metadataProfile.getName());
            }
        } else {
            LOGGER.warn("# Nuix utilities not available");
        }

        //Fall back to the Default option when no profiles were found
        if (metadataProfilesNames.size() == 0) {
            // When neither source yields a name, the caller still gets one choice, "Default".
            metadataProfilesNames.add("Default");
        }

        return metadataProfilesNames;
    }

    /**
     * Uses the same case-then-global order as getMetadataProfileNames but returns the first
     * profile whose name equals metadataProfileName exactly. A case profile therefore shadows a
     * global one with the same name. Returns null when neither source has it.
     */
    public static MetadataProfile getMetadataProfile(Case nuixCase, Utilities nuixUtilities, String metadataProfileName) {
        //Resolve case profiles first
        try {
            if (nuixCase != null) {
                List<MetadataProfile> metadataProfiles = nuixCase.getMetadataProfileStore().getMetadataProfiles();

                for (MetadataProfile metadataProfile : metadataProfiles) {
                    if (metadataProfile.getName().equals(metadataProfileName)) {
                        return metadataProfile;
                    }
                }
            }
        } catch (Throwable t) {
            //Cannot resolve case profiles
            LOGGER.warn("Cannot resolve case profiles", t);
        }

        //Resolve global utilities second
        if (nuixUtilities != null) {
            List<MetadataProfile> metadataProfiles = nuixUtilities.getMetadataProfileStore().getMetadataProfiles();
            for (MetadataProfile metadataProfile : metadataProfiles) {
                if (metadataProfile.getName().equals(metadataProfileName)) {
                    return metadataProfile;
                }
            }
        } else {
            LOGGER.warn("# Nuix utilities not available");
        }

        //Did not find this profile
        LOGGER.warn("Cannot find metadata profile " + metadataProfileName);
        return null;
    }

    /**
     * Uses the configured default metadata profile name, or "Default" when the configuration
     * returns null.
     */
    public static String getDefaultMetadataProfileName() {
        ConfigurationParser configurationParser = new ConfigurationParser();
        String defaultMetadataProfileName = configurationParser.getDefaultMetadataProfileName();
        if (defaultMetadataProfileName == null) {
            return "Default";
        }

        return defaultMetadataProfileName;
    }

    /**
     * Case profiles are reloaded from disk on every call. The global imaging store is consulted
     * only when the case has no profile with that name. A failure while loading case profiles is
     * logged, and the global store is still tried.
     */
    public static ImagingProfile getImagingProfile(Case nuixCase, Utilities nuixUtilities, String imagingProfileName) {
        try {
            buildCaseProfiles(nuixCase);

            Profile profile = getProfile(ProfileTypeNuix.IMAGING, imagingProfileName);
            if (profile != null) {
                return (ImagingProfile) profile;
            }
        } catch (Throwable t) {
            //Cannot resolve case profiles
            LOGGER.warn("Cannot resolve case profiles", t);
        }

        if (nuixUtilities != null) {
            ImagingProfileStore imagingProfileStore = nuixUtilities.getImagingProfileStore();
            boolean profileFound = imagingProfileStore.getProfileNames().contains(imagingProfileName);
            if (profileFound) {
                return (ImagingProfile) imagingProfileStore.getProfile(imagingProfileName);
            }
        }

        //Did not find this profile
        LOGGER.warn("Cannot find imaging profile " + imagingProfileName);
        return null;
    }

    /**
     * Same flow as getImagingProfile, for OCR: reload the case profiles, search the OCR set, then
     * fall back to the global OCR store.
     */
    public static OcrProfile getOcrProfile(Case nuixCase, Utilities nuixUtilities, String ocrProfileName) {
        try {
            buildCaseProfiles(nuixCase);

            Profile profile = getProfile(ProfileTypeNuix.OCR, ocrProfileName);
            if (profile != null) {
                return (OcrProfile) profile;
            }
        } catch (Throwable t) {
            //Cannot resolve case profiles
            LOGGER.warn("Cannot resolve case profiles", t);
        }

        if (nuixUtilities != null) {
            OcrProfileStore ocrProfileStore = nuixUtilities.getOcrProfileStore();
            boolean profileFound = ocrProfileStore.getProfileNames().contains(ocrProfileName);
            if (profileFound) {
                return (OcrProfile) ocrProfileStore.getProfile(ocrProfileName);
            }
        }

        //Did not find this profile
        LOGGER.warn("Cannot find ocr profile " + ocrProfileName);
        return null;
    }

    /**
     * Same flow as getImagingProfile, for processing: reload the case profiles, search the
     * processing set, then fall back to the global processing store.
     */
    public static ProcessingProfile getProcessingProfile(Case nuixCase, Utilities nuixUtilities, String processingProfileName) {
        try {
            buildCaseProfiles(nuixCase);

            Profile profile = getProfile(ProfileTypeNuix.PROCESSING, processingProfileName);
            if (profile != null) {
                return (ProcessingProfile) profile;
            }
        } catch (Throwable t) {
            //Cannot resolve case profiles
            LOGGER.warn("Cannot resolve case profiles", t);
        }

        if (nuixUtilities != null) {
            ProcessingProfileStore processingProfileStore = nuixUtilities.getProcessingProfileStore();
            boolean profileFound = processingProfileStore.getProfileNames().contains(processingProfileName);
            if (profileFound) {
                return (ProcessingProfile) processingProfileStore.getProfile(processingProfileName);
            }
        }

        //Did not find this profile
        LOGGER.warn("Cannot find processing profile " + processingProfileName);
        return null;
    }

    /**
     * Compares each root item's name exactly with evidenceContainer, so only top-level items
     * count. Any exception, including one caused by a null case, is logged and reported as false.
     */
    public static boolean caseContainsEvidenceContainer(Case nuixCase, String evidenceContainer) {
        LOGGER.info("Checking if case " + nuixCase + " contains evidence container " + evidenceContainer);

        try {
            List<Item> items = nuixCase.getRootItems();
            for (Item item : items) {
                if (item.getName().equals(evidenceContainer)) {
                    return true;
                }
            }

            return false;
        } catch (Exception e) {
            LOGGER.error("Error during caseContainsEvidenceContainer() ", e);
            return false;
        }
    }

    /**
     * Treats null or whitespace-only operands as absent: ("kind:email", " ") gives "kind:email",
     * and ("a", "b") gives "(a) AND (b)". Each side is wrapped in parentheses so an OR inside an
     * operand keeps its grouping. When the left side is blank, the right value is returned
     * unchanged, even if it is null.
     */
    public static String addAndQuery(String queryLeft, String queryRight) {
        if (queryLeft == null
            || queryLeft.trim().length() == 0) {
            return queryRight;
        } else if (queryRight == null
            || queryRight.trim().length() == 0) {
            return queryLeft;
        }

        return "(" + queryLeft + ") AND (" + queryRight + ")";
    }

    /**
     * Unlike addAndQuery, a blank or null operand on either side makes the result "": ("a", null)
     * gives "". Only two non-blank operands give "(a) OR (b)".
     */
    public static String addOrQueryString(String queryLeft, String queryRight) {
        if (queryLeft == null
            || queryLeft.trim().length() == 0) {
            return "";
        } else if (queryRight == null
            || queryRight.trim().length() == 0) {
            return "";
        }

        return "(" + queryLeft + ") OR (" + queryRight + ")";
    }

    /**
     * Built on the first call and cached. It combines the constants of MimeType, when that class
     * is an enum, with the values of the public fields of classes com.nuix.filetype.mimetype.a
     * through z. The HashSet drops a type found by both routes, and missing classes are logged at
     * debug level and skipped.
     */
    public static Collection<MimeType> getAllMimeTypes() {
        if (mimeTypes == null) {
            mimeTypes = new HashSet<>();

            //Mime types defined as enum constants
            try {
                Class c = Class.forName("com.nuix.filetype.MimeType");
                if (c.isEnum()) {
                    for (Object enumConstant : c.getEnumConstants()) {
                        if (enumConstant instanceof MimeType) {
                            mimeTypes.add((MimeType) enumConstant);
                        }
                    }
                }
            } catch (ClassNotFoundException e) {
                LOGGER.debug("Cannot find class com.nuix.filetype.MimeType");
            }

            LOGGER.info("Discovered " + mimeTypes.size() + " mime types from enums");

            //Mime types defined as public fields of the single letter classes
            for (char className = 'a'; className <= 'z'; className++) {
                try {
                    Class c = Class.forName("com.nuix.filetype.mimetype." + className);
                    for (Field field : c.getFields()) {
                        try {
                            // Passing null reads a static field. Only IllegalAccessException is
                            // handled at this level.
                            MimeType mimeType = (MimeType) field.get(null);
                            mimeTypes.add(mimeType);
                        } catch (IllegalAccessException e) {
                            LOGGER.debug("Cannot get field " + field.getName());
                        }
                    }
                } catch (ClassNotFoundException e) {
                    LOGGER.debug("Cannot find class com.nuix.filetype.mimetype." + className, e);
                }
            }

            LOGGER.info("Discovered " + mimeTypes.size() + " mime types from enums and subclasses");
        }

        return mimeTypes;
    }

    /**
     * Lists the case's "Stores/User Data/Metadata Profiles" folder and keeps each file name up to
     * its first dot, so "Review.profile" gives "Review". A missing folder makes
     * Files.newDirectoryStream throw an IOException to the caller, and a null case gives an empty
     * set.
     */
    public static Set<String> getCaseMetadataProfileNamesFromFolder(Case nuixCase) throws IOException {
        Set<String> metadataProfileNames = new HashSet<>();

        if (nuixCase != null) {
            //Get metadata profile names from the case folder
            Path metadataProfilesPath = nuixCase.getLocation().toPath().resolve("Stores/User Data/Metadata Profiles");
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(metadataProfilesPath)) {
                for (Path metadataProfilePath : stream) {
                    metadataProfileNames.add(metadataProfilePath.getFileName().toString().split("\\.")[0]);
                }
            }
        }

        return metadataProfileNames;
    }

    /**
     * Versions at or above 9.0.0, as ordered by Version.compareTo, answer true without looking at
     * any profiles. For earlier versions, the first case processing profile that returns non-null
     * disabled mime types decides: true if that value is a Set. No such profile, or any error,
     * gives false, and the answer is cached in processingSettingsSetAsProfile.
     */
    public static boolean getProcessingSettingsSetAsProfile(ExecutionContext executionContext) {
        if (processingSettingsSetAsProfile != null) {
            return processingSettingsSetAsProfile;
        }

        if (executionContext.nuixVersion.compareTo(new Version("9.0.0")) >= 0) {
            processingSettingsSetAsProfile = true;
            return processingSettingsSetAsProfile;
        }

        try {
            for (String profileName : executionContext.nuixCase.getProcessingProfileStore().getProfileNames()) {
                ProcessingProfile profile = (ProcessingProfile) executionContext.nuixCase.getProcessingProfileStore().getProfile(profileName);
                Object disabledMimeTypes = profile.getDisabledMimeTypes();
                if (disabledMimeTypes != null) {
                    processingSettingsSetAsProfile = disabledMimeTypes instanceof Set;
                    return processingSettingsSetAsProfile;
                }
            }
        } catch (Throwable e) {
            LOGGER.warn("Cannot determine disabled mime-types required format", e);
        }

        processingSettingsSetAsProfile = false;
        return processingSettingsSetAsProfile;
    }
}
