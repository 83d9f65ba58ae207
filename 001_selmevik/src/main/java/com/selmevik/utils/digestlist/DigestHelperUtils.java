package com.selmevik.utils.digestlist;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import nuix.Item;

import org.apache.commons.codec.DecoderException;
import org.apache.log4j.Logger;

/**
 * Loads sets of MD5 hashes from Nuix items or from hash files. All progress, stop and
 * invalid-count state is static and shared by every caller, so each load overwrites the progress
 * of the one before it.
 */
public class DigestHelperUtils {

    private static final Pattern md5Pattern = Pattern.compile("^[A-Fa-f0-9]{32}$");
    private static Logger LOGGER;
    private static int invalidMd5sCount;
    private static volatile long itemsProcessed = 0;
    /**
     * Starts at 1 so progress reads 0.0 before any load has set a total.
     */
    private static volatile long itemsToProcess = 1;
    private static volatile boolean stopRequested = false;

    public static void setLogger(Logger logger) {
        LOGGER = logger;
    }

    // Return a count of the invalid md5s found by DigestHelperUtils
    public static int getInvalidMd5sCount() {
        return invalidMd5sCount;
    }
    public static double getExecutionProgress() {
        // Ratio of processed to expected entries; for example, 250 of 1000 gives 0.25. Text loads
        // count only valid lines, so this can finish below 1.0.
        return (double) itemsProcessed / itemsToProcess;
    }
    public static long getItemsProcessed() {
        return itemsProcessed;
    }
    /**
     * The flag stays set until resetState() clears it. The per-load reset leaves it alone, so a
     * stop also ends any later load at once.
     */
    static void requestStop() {
        stopRequested = true;
    }

    /**
     * Full reset between runs. It also clears the invalid count and the stop flag, which the
     * per-load reset keeps.
     */
    public static void resetState() {
        invalidMd5sCount = 0;
        itemsProcessed = 0;
        itemsToProcess = 1;
        stopRequested = false;
    }

    /**
     * Takes a set of Items and returns a HashSet of MD5Hash objects for the valid md5 of the items found.
     *
     * @param items         the set of Items from which MD5Hash will be extracted
     * @return              valid md5 found in the items set in the form of a HashSet<MD5Hash>,
     *                      empty set if no valid md5 found in the items set
     */
    public static Set<MD5Hash> getMd5HashSetFromItems(Set<Item> items) {
        // Sets only the expected total, so invalid counts from earlier loads keep adding up.
        resetState(items.size());
        Set<MD5Hash> md5HashSet = new HashSet<>(items.size());

        for (Item item : items) {
            try {
                // Exit if requested
                if (stopRequested) {
                    return md5HashSet;
                }

                String md5Hex = item.getDigests().getMd5();

                if (md5Hex == null) {
                    // Thrown only to share the catch block's logging and counting.
                    throw new DecoderException();
                }
                else {
                    MD5Hash md5Hash = new MD5Hash(md5Hex);
                    md5HashSet.add(md5Hash);
                }
            }
            catch (DecoderException e) {
                if (LOGGER != null) LOGGER.info("Item " + item.getGuid() + " md5 is null");
                invalidMd5sCount++;
            }
            // Both valid and null digests advance progress here, so this load can reach 1.0.
            itemsProcessed++;
        }

        return md5HashSet;
    }


    /**
     * Accepts a file path String and returns a set of MD5Hash objects of the valid md5s found in the given file.
     * File can be one of .txt, .csv, .tsv and .hash (Nuix-compatible).
     *
     * @param md5FilePath   String file path of the file containing the md5 hashes
     * @return              A set of MD5Hash objects of the valid md5 hashes found in the file
     * @throws IOException  IOException from anywhere in the method and NoSuchFileException
     *                      if the given file does not exist
     */
    public static Set<MD5Hash> getMd5HashSetFromFile(String md5FilePath) throws IOException {
        return getMd5HashSetFromFile(Paths.get(md5FilePath));
    }


    /**
     * Accepts a file path Path and returns a set of MD5Hash objects of the valid md5s found in the text file.
     * File can be one of .txt, .csv, .tsv and .hash (Nuix-compatible).
     *
     * @param md5File       Path of the .txt, .csv, .tsv or .hash (Nuix-compatible) file containing the md5 hashes
     * @return              a set of MD5Hash objects of the valid md5 hashes found in the file
     * @throws IOException  IOException from anywhere in the method and NoSuchFileException
     *                      if the given file does not exist
     */
    static Set<MD5Hash> getMd5HashSetFromFile(Path md5File) throws IOException {
        if (!Files.exists(md5File)) {
            throw new NoSuchFileException("Given md5 file does not exist");
        }

        // The extension is the text after the last dot in the whole path, and the match is
        // case-sensitive. "in.v2.csv" gives "csv", while "/a.b/list" gives "b/list" and "LIST.TXT"
        // gives "TXT", so both of those are rejected.
        String[] fileNameSplit = md5File.toString().split("\\.");
        String fileExtension = fileNameSplit[fileNameSplit.length - 1];

        return switch (fileExtension) {
            case "hash" -> fromNuixHashFile(md5File);
            case "tsv", "csv", "txt" -> fromTextFile(md5File);
            default -> throw new IllegalArgumentException("Given file type is not supported");
        };
    }


    /**
     * Creates a set of MD5Hash from a Nuix-compatible hash file (.hash).
     *
     * @param hashFile      Path of the Nuix-compatible file containing the md5 hashes
     * @return              A set of MD5Hash objects of the md5 found in the file
     * @throws IOException  If {@code hashFile} cannot be accessed
     */
    private static Set<MD5Hash> fromNuixHashFile(Path hashFile) throws IOException {
        // This is only an estimate, since it ignores the 13-byte header. For example, 61 bytes
        // (header plus three hashes) gives 61 / 16 = 3.
        int md5sInFile = (int) Files.size(hashFile) / 16;

        resetState(md5sInFile);
        Set<MD5Hash> md5HashSet = new HashSet<>(md5sInFile);

        try (BufferedInputStream bufferedInputStream = new BufferedInputStream(Files.newInputStream(hashFile))) {
            // Skip the 13-byte header
            if (bufferedInputStream.read(new byte[13], 0, 13) == -1) {
                // Only an empty file reaches this line; the header bytes themselves are not
                // checked.
                throw new EOFException("Unsupported file format");
            }

            // Read the rest of the file, 16 bytes at a time (one md5 hash) and create an MD5Hash object
            byte[] buffer = new byte[16];
            // The stop flag is tested after each read, so the loop ends with the hashes gathered
            // so far.
            while(bufferedInputStream.readNBytes(buffer, 0, 16) == 16 && !stopRequested) {
                // Every read reuses the buffer, so each hash gets its own copy.
                byte[] md5ByteArray = Arrays.copyOf(buffer,16);

                MD5Hash md5Hash = new MD5Hash(md5ByteArray);
                md5HashSet.add(md5Hash);

                itemsProcessed++;
            }
        }

        return md5HashSet;
    }


    /**
     * Creates a set of MD5Hash from the given md5 hash file.
     * File is a text file with one hash per line, or a comma- or tab-separated file with a header naming the md5 column.
     * We validate the md5s found using a regex.
     *
     * @param textFile      Path of the .txt, .csv, .tsv file containing the md5 hashes
     * @return              A set of MD5Hash objects of the md5 found in the file
     * @throws IOException  If {@code textFile} cannot be accessed
     */
    private static Set<MD5Hash> fromTextFile(Path textFile) throws IOException {
        Set<MD5Hash> md5HashSet = new HashSet<>();

        // Check if CSV, TSV, TXT with header containing md5
        // If yes then determine the index of the md5 col
        int md5ColIndex = getTextFileMd5ColIndex(textFile);
        // A first line with any column containing "md5" marks a header. Otherwise every line, the
        // first included, is read as a bare hash.
        boolean hasHeader = md5ColIndex >= 0;

        // Get number of lines in the text file
        try (BufferedReader bufferedReader = new BufferedReader(
                new InputStreamReader(new FileInputStream(textFile.toFile()), StandardCharsets.UTF_8))
        ) {
            // This counts every line, including the header and invalid lines, but only valid
            // hashes advance itemsProcessed. A header plus 4 lines with 1 invalid ends at 3 / 5 =
            // 0.6.
            long totalLines = bufferedReader.lines().count();
            resetState(totalLines);
        }

        // Store into set and validate each line
        try (BufferedReader bufferedReader = new BufferedReader(
                new InputStreamReader(new FileInputStream(textFile.toFile()), StandardCharsets.UTF_8))
        ) {
            String line;
            if (hasHeader) {
                // Skip the header
                bufferedReader.readLine();

                while ((line = bufferedReader.readLine()) != null && !stopRequested) {
                    // Splits on commas or tabs with any surrounding spaces and strips every double
                    // quote, so a quoted field loses its quotes. Each row needs at least
                    // md5ColIndex + 1 fields.
                    String[] fields = line.split("\\s*[,\\t]\\s*");
                    String md5Hex = fields.length > md5ColIndex ? fields[md5ColIndex].replace("\"","") : null;

                    validateAndAddMd5Hash(md5HashSet, md5Hex);
                }
            }
            else {
                while ((line = bufferedReader.readLine()) != null && !stopRequested) {
                    // Lines are not trimmed, so leading or trailing spaces make a hash invalid.
                    validateAndAddMd5Hash(md5HashSet, line);
                }
            }
        }

        return md5HashSet;
    }


    /**
     * Takes a text-based file (txt/csv/tsv) and checks if it contains a header.
     * If it does the method returns the index of the header col containing the string "md5"
     * If there is no header the method returns -1.
     *
     * @param textFile          Path of the .txt, .csv, .tsv file containing the md5 hashes
     * @return                  the index of the header col containing the string "md5", -1 if there is no header
     * @throws IOException      if {@code textFile} cannot be accessed
     */
    private static int getTextFileMd5ColIndex(Path textFile) throws IOException {
        // Find hash header
        try (BufferedReader bufferedReader = new BufferedReader(
                new InputStreamReader(new FileInputStream(textFile.toFile()), StandardCharsets.UTF_8))
        ) {
            String header = bufferedReader.readLine();
            // An empty file has no header and gives -1.
            if (header == null) {
                return -1;
            }
            // Uses the same comma or tab split as the data rows, so the index lines up with row
            // fields. The first matching column wins: "Name, MD5 Digest, md5" gives 1.
            String[] headerSplit = header.split("\\s*[,\\t]\\s*");

            for (int i = 0; i < headerSplit.length; i++) {
                String col = headerSplit[i];
                if (col.toLowerCase().contains("md5")) {
                    return i;
                }
            }
            return -1;
        }
    }


    /**
     * Validates the md5Hex string using a regular expression matcher.
     * Creates an MD5Hash object from the md5Hex String and adds it in the given Set.
     *
     * @param md5HashSet        The set where md5 is stored and passed by reference
     * @param md5Hex            The md5 hash string to be validated, in hexadecimal format
     */
    private static void validateAndAddMd5Hash(Set<MD5Hash> md5HashSet, String md5Hex) {
        try {
            // The value must be exactly 32 hex digits, in either case, with nothing else around
            // it.
            if (md5Hex != null && md5Pattern.matcher(md5Hex).matches()) {
                MD5Hash md5Hash = new MD5Hash(md5Hex);
                md5HashSet.add(md5Hash);
                // Only accepted hashes advance progress; rejected ones go to the invalid count.
                itemsProcessed++;
            } else {
                // Sends rejects through the same catch block as a failed decode.
                throw new DecoderException();
            }
        }
        catch (DecoderException e) {
            if (LOGGER != null) LOGGER.info("Invalid MD5: " + md5Hex);
            invalidMd5sCount++;
        }
    }

    /**
     * Resets only the total and the processed count; invalidMd5sCount and stopRequested carry
     * over.
     */
    private static void resetState(long total) {
        itemsToProcess = Math.max(total, 1);
        itemsProcessed = 0;
    }

}
