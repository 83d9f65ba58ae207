package com.selmevik.utils.digestlist;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import nuix.Case;

import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Allows maintaining 3 different kinds of MD5 digest lists, one at a case level (stored within current case store), one at a
 * user level and one at a local computer level.
 * Since an MD5 is exactly 16 bytes long, digest list files store a header followed by only the raw bytes.
 */
public class DigestHelper {
    private static final Logger LOGGER = LogManager.getLogger(DigestHelper.class);
    /**
     * Thirteen bytes, written at the start of every list. Readers skip exactly 13 bytes and do not
     * compare them, so changing the length breaks reading existing lists.
     */
    private static final byte[] FILE_HEADER = new byte[]{0x46, 0x32, 0x44, 0x4C, 0x00, 0x00, 0x00, 0x01, 0x00, 0x03, 0x4D, 0x44, 0x35}; //F2DL..MD5

    /**
     * Keyed by name only and filled only at construction. A name present in several locations maps
     * to the directory scanned last, and lists created later are not in it, so name-based methods
     * cannot use them until a new helper is built.
     */
    private Map<String, Path> listNameToPath = new HashMap<>();
    /**
     * Insertion order fixes the scan order LOCAL_COMPUTER, USER, CASE, so a case list wins on a
     * name clash.
     */
    private Map<DigestLocation, Path> directoryLocationToPath = new LinkedHashMap<>(3);
    private volatile long itemsProcessed;
    private volatile long itemsToProcess;
    /**
     * Cleared by every resetState, so a stop requested before an operation starts has no effect on
     * it.
     */
    private volatile boolean stopRequested;

    /**
     * Ensures the digest list directories exist and populates the name and location mappings with existing digest lists.
     *
     * @param nuixCase The case to which the digest lists belong. This is optional and, if absent, no case level digest lists are
     *                 tracked.
     * @throws IOException Thrown if problems occur when checking digest list directories or reading digest lists
     */
    public DigestHelper(Case nuixCase) throws IOException {
        // A total of 1 keeps getExecutionProgress from dividing by zero before any operation runs.
        this.resetState(1);
        this.populateMaps(nuixCase);
    }

    /**
     * Creates an MD5 digest list in the designated location. Fails if a digest list with the same name already exists
     * there.
     *
     * @param listName The name for the list
     * @param location The location where the list should be created
     * @param md5SetToAdd A collection of MD5s to populate the list with
     * @throws IOException Thrown if input/output problems occur during list creation
     */
    public void createDigestList(String listName, DigestLocation location, Set<MD5Hash> md5SetToAdd) throws IOException {
        // Import without overwrite, so an existing list with this name throws
        // FileAlreadyExistsException.
        this.importDigestList(listName, location, md5SetToAdd, false);
    }

    /**
     * Adds a collection of MD5 hashes to an existing digest list.
     *
     * @param listName The name of the digest list to add the MD5s to
     * @param md5SetToAdd A collection of MD5s to add to the digest list
     * @return The number of MD5s added to the list
     * @throws IOException Thrown if input/output problems occur during MD5 addition
     */
    public int addToDigestList(String listName, Set<MD5Hash> md5SetToAdd) throws IOException {
        Path digestList = this.getPathFromMap(listName);
        // Copied so that removing already-present hashes leaves the caller's set unchanged.
        Set<MD5Hash> copyOfMd5SetToAdd = new HashSet<>(md5SetToAdd);
        // The total is the distinct hashes to add. Both hashes found on the list and hashes
        // appended count toward it.
        this.resetState(copyOfMd5SetToAdd.size());

        // Read the digest list and remove from the collection of MD5s to be added those that are already on the list
        try (BufferedInputStream bufferedInputStream = new BufferedInputStream(Files.newInputStream(digestList))) {
            // Only a file shorter than one byte is rejected. The header bytes are skipped, not
            // checked.
            if (bufferedInputStream.read(new byte[13], 0, 13) != -1) {
                byte[] buffer = new byte[16];
                MD5Hash md5Hash = new MD5Hash(buffer);
                while (bufferedInputStream.readNBytes(buffer, 0, 16) == 16) {
                    // If MD5 is found on digest list, remove it from set to add
                    if (copyOfMd5SetToAdd.remove(md5Hash)) { this.itemsProcessed++; }
                    // Stop processing MD5s to be added if all have been found on digest list or stop requested
                    if (stopRequested || copyOfMd5SetToAdd.isEmpty()) { return 0; }
                }
            } else {
                throw new EOFException("Unsupported file format");
            }
        }

        // Append all MD5s from the collection to be added that were not found on the digest list
        try (BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(Files.newOutputStream(digestList, StandardOpenOption.APPEND))) {
            int addedCount = 0;
            for (MD5Hash md5Hash : copyOfMd5SetToAdd) {
                // Hashes written before the stop stay on the list, because try-with-resources
                // flushes and closes the stream.
                if (stopRequested) { return addedCount; }
                byte[] md5ByteArray = md5Hash.getByteArray();
                bufferedOutputStream.write(md5ByteArray);
                this.itemsProcessed++;
                addedCount++;
            }
            return addedCount;
        }
    }

    /**
     * Removes a collection of MD5 hashes from a digest list.
     * Reads each MD5 from the target digest list and writes to a temp file, except for the ones in the collection of MD5s to be
     * removed; then overwrites the target digest list (using move and ReplaceExisting) with the temp file.
     *
     * @param listName The name of the digest list to remove the MD5s from
     * @param md5SetToRemove A collection of MD5s to be removed from the digest list
     * @return The number of MD5s removed from the list
     * @throws IOException Thrown if input/output problems occur during MD5 removal
     */
    public int removeFromDigestList(String listName, Set<MD5Hash> md5SetToRemove) throws IOException {
        Path digestList = this.getPathFromMap(listName);
        // Created in the default temp directory and moved over the list once copying ends.
        Path tempDigestList = Files.createTempFile(listName, ".hash");
        int removedCount = 0;
        // The header bytes fall into the estimate. For example 13 + 10 × 16 = 173 bytes gives 173
        // / 16 = 10 entries.
        this.resetState(Files.size(digestList) / 16);

        // Read old digest list and write surviving MD5s into the temp file
        try (BufferedInputStream digestListInputStream = new BufferedInputStream(Files.newInputStream(digestList));
             BufferedOutputStream tempDigestListOutputStream = new BufferedOutputStream(Files.newOutputStream(tempDigestList))) {

            if (digestListInputStream.read(new byte[13], 0, 13) != -1) { // Read and skip header;
                tempDigestListOutputStream.write(FILE_HEADER); // Write header into temp digest list
                // Iterate over the digest list adding MD5s that shall not be removed to the temp file
                byte[] buffer = new byte[16];
                MD5Hash md5Hash = new MD5Hash(buffer);
                while (digestListInputStream.readNBytes(buffer, 0, 16) == 16) {
                    // On a stop the current and unread entries are copied unchanged, so only the
                    // hashes removed so far leave the list.
                    if (stopRequested) { tempDigestListOutputStream.write(buffer); digestListInputStream.transferTo(tempDigestListOutputStream); break; }
                    // Every stored occurrence counts, so a hash stored twice adds 2 to
                    // removedCount.
                    if (md5SetToRemove.contains(md5Hash)) { removedCount++; }
                    else { tempDigestListOutputStream.write(buffer); }
                    this.itemsProcessed++;
                }
            } else {
                throw new EOFException("Unsupported file format");
            }
        }

        // Move the temp list into the old list location
        // REPLACE_EXISTING is required since destination already exists (old digest list)
        Files.move(tempDigestList, digestList, StandardCopyOption.REPLACE_EXISTING);
        return removedCount;
    }

    /**
     * Check if a particular digest list exists.
     * @return TRUE if the digest list exists, FALSE otherwise
     */
    public boolean getDigestListExists(final String digestListName, final DigestLocation resultLocation) {
        // Checks the disk directly rather than listNameToPath, so lists created after construction
        // are found.
        final Path resultList = this.getPathFromLocation(digestListName, resultLocation);
        return Files.exists(resultList);
    }

    /**
     * Applies union, intersection or subtraction operations on 2 existing digest lists, resulting in a new digest list
     *
     * @param listAName The name of the first digest list to operate on
     * @param listBName The name of the second digest list to operate with
     * @param operation The operation to be performed on the 2 given digest lists
     * @param resultName The name of the resulting digest list
     * @param resultLocation The location of the resulting digest list
     * @param overwriteIfExists Whether to overwrite the resulting digest list if it already exists or not - if not and resulting
     *                          list already exists function throws exception
     * @return The number of entries within the resulting digest list
     * @throws IOException Thrown if input/output problems occur during digest list management
     */
    public int manageDigestLists(String listAName, String listBName, DigestOperation operation, String resultName, DigestLocation resultLocation, boolean overwriteIfExists) throws IOException {
        Path digestListA = this.getPathFromMap(listAName);
        Path digestListB = this.getPathFromMap(listBName);
        // Inputs are resolved by name; the result is resolved by location and need not exist yet.
        Path resultList = this.getPathFromLocation(resultName, resultLocation);
        // If destination already exists and overwrite not allowed we cannot proceed
        if (Files.exists(resultList) && !overwriteIfExists) { throw new FileAlreadyExistsException("Resulting digest list already exists"); }
        // Reading the inputs reports progress through DigestHelperUtils. This helper's own
        // counters are reset only when writeDigestList starts.
        DigestHelperUtils.resetState();
        Set<MD5Hash> operateOnMd5s = DigestHelperUtils.getMd5HashSetFromFile(digestListA);
        Set<MD5Hash> operateWithMd5s = DigestHelperUtils.getMd5HashSetFromFile(digestListB);
        switch (operation) {
            case ADD:
                // List A's set is modified in place. Set semantics drop duplicates, so the
                // returned size counts distinct hashes even if a stop cut the write short.
                operateOnMd5s.addAll(operateWithMd5s);
                this.writeDigestList(resultList, operateOnMd5s);
                return operateOnMd5s.size();
            case SUBTRACT:
                operateOnMd5s.removeAll(operateWithMd5s);
                this.writeDigestList(resultList, operateOnMd5s);
                return operateOnMd5s.size();
            case INTERSECT:
                operateOnMd5s.retainAll(operateWithMd5s);
                this.writeDigestList(resultList, operateOnMd5s);
                return operateOnMd5s.size();
            default: throw new IllegalArgumentException("Given operation is not supported");
        }
    }

    /**
     * Imports a digest list which comes as a Set of MD5Hash values.
     */
    public void importDigestList(String listName, DigestLocation location, Set<MD5Hash> md5SetToImport, boolean overwriteIfExists) throws IOException {
        Path digestList = this.getPathFromLocation(listName, location);
        // With overwrite allowed, writeDigestList truncates the existing file before writing.
        if (Files.exists(digestList) && !overwriteIfExists) { throw new FileAlreadyExistsException("Digest list already exists"); }
        this.writeDigestList(digestList, md5SetToImport);
    }

    /**
     * Exports an existing digest list to a non-binary file (a text file containing MD5 hashes in hex format separated by newline
     * characters) at the given export path.
     *
     * @param listName The name of the digest list to be exported
     * @param exportFile The absolute path of the file where the digest list should be exported
     * @param overwriteIfExists Whether the export file can be overwritten
     * @throws IOException Thrown if input/output problems occur during digest list export
     */
    public void exportDigestList(String listName, String exportFile, boolean overwriteIfExists) throws IOException {
        Path digestList = this.getPathFromMap(listName);
        Path exportPath = Paths.get(exportFile);
        if (Files.exists(exportPath) && !overwriteIfExists) { throw new FileAlreadyExistsException("File with same name already exists"); }

        // Create export file parent directories if necessary
        Path exportParentDirectory = exportPath.getParent();
        if (!Files.exists(exportParentDirectory)) { Files.createDirectories(exportParentDirectory); }

        // Same size / 16 estimate as removeFromDigestList, header included.
        this.resetState(Files.size(digestList) / 16);

        try (BufferedInputStream inputStream = new BufferedInputStream(Files.newInputStream(digestList));
             BufferedWriter outputStream = Files.newBufferedWriter(exportPath)) {
            if (inputStream.read(new byte[13], 0, 13) != -1) { // Read and skip header
                byte[] md5ByteArray = new byte[16];
                String md5Hex;
                while (inputStream.readNBytes(md5ByteArray, 0, 16) == 16) {
                    if (stopRequested) { break; }
                    // Each 16-byte entry becomes one 32-character lowercase hex line.
                    md5Hex = Hex.encodeHexString(md5ByteArray);
                    outputStream.write(md5Hex);
                    outputStream.newLine();
                    this.itemsProcessed++;
                }
            } else {
                throw new EOFException("Unsupported file format");
            }
        }
    }

    /**
     * Deletes a given digest list from the set of locations.
     *
     * @param listName The name of the digest list to be deleted
     * @param locations The locations where to find and delete the digest list
     * @throws IOException Thrown if input/output problems occur during digest list delete
     */
    public void deleteDigestList(String listName, Set<DigestLocation> locations) throws IOException {
        // Progress counts locations, not hashes. A location without the file still counts as
        // processed.
        this.resetState(locations.size());
        for (DigestLocation location : locations) {
            if (stopRequested) { break; }

            Path digestList = this.getPathFromLocation(listName, location);
            // A missing list is not an error. listNameToPath keeps the deleted entry, so later
            // name lookups fail with NoSuchFileException.
            Files.deleteIfExists(digestList);
            this.itemsProcessed++;
        }
    }

    /**
     * Gets the execution progress of the digest list management method. Progress value is between 0 and 1.
     *
     * @return The execution progress of the digest list management method
     */
    public double getExecutionProgress() { return (double) this.itemsProcessed / this.itemsToProcess; }

    /**
     * Counts items finished in the current operation only; resetState sets it back to 0.
     */
    public long getItemsProcessed() { return this.itemsProcessed; }

    /**
     * Also stops DigestHelperUtils, so the set reads in manageDigestLists end early too.
     */
    public void requestStop() { this.stopRequested = true; DigestHelperUtils.requestStop(); }

    /////////////////////////////////////////////// Helper Methods /////////////////////////////////////////////////////

    /**
     * Writes the given collection of MD5 hashes into the given file.
     *
     * @param digestList The path to the existing or desired location where the digest list shall be created
     * @param md5HashSet The collection of MD5s to add to the list
     * @throws IOException Thrown if input/output problems occur during digest list creation
     */
    private void writeDigestList(Path digestList, Set<MD5Hash> md5HashSet) throws IOException {
        // newOutputStream creates the file or truncates an existing one.
        try (BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(Files.newOutputStream(digestList))) {
            // Reset after the file is opened, so for set operations progress covers only the write
            // stage.
            this.resetState(md5HashSet.size());
            bufferedOutputStream.write(FILE_HEADER); // Write header with format: F2DL..MD5
            for (MD5Hash md5Hash : md5HashSet) {
                if (stopRequested) { break; }

                byte[] md5ByteArray = md5Hash.getByteArray();
                bufferedOutputStream.write(md5ByteArray);
                this.itemsProcessed++;
            }
        }
    }

    /**
     * Uses the name as key within the listNameToPath to get the Path of a digest list.
     *
     * @param listName The name of the digest list to get the Path of
     * @return The Path of the given digest list
     * @throws NoSuchFileException Thrown when digest list is not found on disk
     */
    private Path getPathFromMap(String listName) throws NoSuchFileException {
        Path digestList = this.listNameToPath.get(listName);
        // A mapped list deleted from disk since construction is reported as not found.
        if (digestList != null && Files.exists(digestList)) { return digestList; }
        else { throw new NoSuchFileException("Digest list " + listName + " could not be found"); }
    }

    /**
     * Creates a Path to an existing or desired digest (based on a given name) specific to a given location.
     *
     * @param listName The name of the digest list to get the Path of
     * @return The desired path for the given digest list
     */
    private Path getPathFromLocation(String listName, DigestLocation location) {
        Path digestDir = this.directoryLocationToPath.get(location);
        if (digestDir == null) { throw new IllegalArgumentException("Given digest location doesn't exist"); }
        return digestDir.resolve(listName + ".hash");
    }

    /**
     * Populates the listNameToPath and directoryLocationToPath maps with the Path of every digest list for any given
     * DigestLocation. Also creates missing digest list directories.
     *
     * @param nuixCase The case to which the digest lists belong. It is optional and, if absent, no case level digest lists get
     *                 tracked.
     * @throws IOException Thrown if problems occur while attempting to create the directories or to list their content
     */
    private void populateMaps(Case nuixCase) throws IOException {
        // Ensure the digest list directories for each DigestLocation exist
        if (System.getProperty("os.name").contains("Windows")) {
            // Only Windows gets a LOCAL_COMPUTER entry. Elsewhere getPathFromLocation throws
            // IllegalArgumentException for that location.
            this.directoryLocationToPath.put(DigestLocation.LOCAL_COMPUTER, Paths.get(System.getenv("PROGRAMDATA"), "Nuix\\Digest Lists"));
            this.directoryLocationToPath.put(DigestLocation.USER, Paths.get(System.getenv("APPDATA"), "Nuix\\Digest Lists"));
        } else if (System.getProperty("user.home") != null) {
            this.directoryLocationToPath.put(DigestLocation.USER, Paths.get(System.getProperty("user.home"), ".nuix/Digest Lists"));
        }
        // Without a case there is no CASE entry, so case lists are neither listed nor creatable.
        if (nuixCase != null) { this.directoryLocationToPath.put(DigestLocation.CASE, nuixCase.getLocation().toPath().resolve("Stores/User Data/Digest Lists")); }

        // List the content of each digest list directory and build the listNameToPath map
        for (Path digestListDir : this.directoryLocationToPath.values()) {
            // Creates parent directories too, so each location is usable even on first run.
            if (!Files.exists(digestListDir)) { Files.createDirectories(digestListDir); }
            try (DirectoryStream<Path> pathStream = Files.newDirectoryStream(digestListDir)) {
                for (Path path : pathStream) {
                    String fileName = path.getFileName().toString();
                    if (fileName.endsWith(".hash")) {
                        // Removes every ".hash" in the name, not only the suffix: "a.hash.b.hash"
                        // becomes "a.b".
                        String listName = fileName.replace(".hash", "");
                        this.listNameToPath.put(listName, path); // Add name-path mapping
                    }
                }
            }
        }
    }

    /**
     * Resets the execution progress to start.
     *
     * @param total  The total items to be processed
     */
    private void resetState(long total) {
        // Callers set the total before counting, so progress is relative to the current operation
        // only.
        this.itemsToProcess = Math.max(total, 1);
        this.itemsProcessed = 0;
        this.stopRequested = false;
        DigestHelperUtils.resetState();
    }
}
