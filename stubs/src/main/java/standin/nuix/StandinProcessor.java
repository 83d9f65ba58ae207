// Stand-in for the Nuix engine (host program, not rebuilt): turns the files of evidence folders into case items and runs the worker callback.
package standin.nuix;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

import nuix.EvidenceContainer;
import nuix.Item;
import nuix.ItemProcessedCallback;
import nuix.LoadProcessingJob;
import nuix.Processor;
import nuix.WorkerItem;
import nuix.profile.ProcessingProfile;

public class StandinProcessor implements Processor {
    private static final Logger LOGGER = LogManager.getLogger(StandinProcessor.class);

    private final StandinCase kase;
    private final Map<String, Object> processingSettings = new LinkedHashMap<>();
    private final Map<String, Object> parallelProcessingSettings = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> mimeTypeSettings = new LinkedHashMap<>();
    private StandinProfile profile;
    private ItemProcessedCallback callback;
    final List<StandinEvidenceContainer> containers = new ArrayList<>();
    private final List<Map.Entry<StandinItem, File>> childFiles = new ArrayList<>();
    private final List<Map.Entry<StandinItem, File>> replacements = new ArrayList<>();

    StandinProcessor(StandinCase kase) {
        this.kase = kase;
    }

    @Override
    public Map<String, Object> getProcessingSettings() {
        return processingSettings;
    }

    @Override
    public void setProcessingSettings(Map<String, ?> settings) {
        Map<String, Object> copy = new LinkedHashMap<>(settings);
        processingSettings.clear();
        processingSettings.putAll(copy);
    }

    @Override
    public Map<String, Object> getParallelProcessingSettings() {
        return parallelProcessingSettings;
    }

    @Override
    public void setParallelProcessingSettings(Map<String, ?> settings) {
        Map<String, Object> copy = new LinkedHashMap<>(settings);
        parallelProcessingSettings.clear();
        parallelProcessingSettings.putAll(copy);
    }

    @Override
    public Map<String, Object> getMimeTypeProcessingSettings(String mimeType) {
        return mimeTypeSettings.getOrDefault(mimeType, new LinkedHashMap<>());
    }

    @Override
    public void setMimeTypeProcessingSettings(String mimeType, Map<String, ?> settings) {
        mimeTypeSettings.put(mimeType, new LinkedHashMap<>(settings));
    }

    @Override
    public void setPasswordDiscoverySettings(Map<String, ?> settings) {
        // Only logs the settings in this stub, unlike Nuix, which uses them to find passwords for
        // encrypted items while it processes evidence.
        LOGGER.info("Password discovery settings: " + settings);
    }

    @Override
    public void addPasswordList(String name, List<char[]> passwords) {
        // Only logs the list's name and entry count here; Nuix keeps the passwords and tries them
        // on encrypted items during processing.
        LOGGER.info("Password list " + name + " with " + passwords.size() + " entries");
    }

    @Override
    public void addKeyStore(File keyStore, Map<String, ?> options) {
        // Only logs the key store's path, and the options go unused; Nuix uses the store's keys to
        // decrypt items during processing.
        LOGGER.info("Key store " + keyStore);
    }

    @Override
    public ProcessingProfile getProcessingProfile() {
        return profile;
    }

    @Override
    public void setProcessingProfile(String profileName) {
        ProcessingProfile named = (ProcessingProfile) kase.getProcessingProfileStore().getProfile(profileName);
        setProcessingProfileObject(named != null ? named : (ProcessingProfile) StandinUtilities.userStore("Processing Profiles").getProfile(profileName));
    }

    @Override
    public void setProcessingProfileObject(ProcessingProfile processingProfile) {
        profile = (StandinProfile) processingProfile;
        if (profile != null) {
            processingSettings.putAll(profile.processingSettings);
            parallelProcessingSettings.putAll(profile.parallelProcessingSettings);
            mimeTypeSettings.putAll(profile.mimeTypeSettings);
        }
    }

    @Override
    public EvidenceContainer newEvidenceContainer(String name) {
        return new StandinEvidenceContainer(this, name);
    }

    @Override
    public void newEvidenceRepository(String location, Map<String, ?> options) {
        synchronized (kase) {
            kase.evidenceRepositories.add(new File(location).getAbsolutePath());
            kase.repositoryCustodianLevels.put(new File(location).getAbsolutePath(), options.get("custodianLevel"));
            kase.changed();
        }
    }

    /** Each folder or file in a repository that is not yet an evidence item of the case becomes new evidence; custodian level 1 names it the custodian. */
    @Override
    public List<EvidenceContainer> rescanEvidenceRepositories(boolean process) {
        List<EvidenceContainer> found = new ArrayList<>();
        for (String repository : kase.evidenceRepositories) {
            File[] entries = new File(repository).listFiles();
            for (File entry : entries == null ? new File[0] : entries) {
                if (kase.rootItems().stream().noneMatch(root -> root.getName().equals(entry.getName()))) {
                    StandinEvidenceContainer container = new StandinEvidenceContainer(this, entry.getName());
                    container.files.add(entry);
                    container.custodian = Integer.valueOf(1).equals(kase.repositoryCustodianLevels.get(repository)) ? entry.getName() : null;
                    container.save();
                    found.add(container);
                }
            }
        }
        return found;
    }

    @Override
    public void addChildItems(Item parent, List<File> files) {
        files.forEach(file -> childFiles.add(new SimpleEntry<>((StandinItem) parent, file)));
    }

    /** Items whose GUID or MD5 is the base name of a file in the folder get that file's content. */
    @Override
    public List<File> replaceItemsFromSourceData(String sourceFolder) {
        List<File> matched = new ArrayList<>();
        File[] files = new File(sourceFolder).listFiles();
        for (File file : files == null ? new File[0] : files) {
            String key = FilenameUtils.getBaseName(file.getName()).toLowerCase();
            for (StandinItem item : kase.allItems()) {
                if (key.equals(item.guid) || key.equals(item.md5)) {
                    replacements.add(new SimpleEntry<>(item, file));
                    matched.add(file);
                }
            }
        }
        return matched;
    }

    @Override
    public void reloadItemsFromSourceData(Set<Item> items) {
        items.stream().map(item -> (StandinItem) item).filter(item -> item.sourcePath != null)
                .forEach(item -> replacements.add(new SimpleEntry<>(item, new File(item.sourcePath))));
    }

    @Override
    public void whenItemProcessed(ItemProcessedCallback itemProcessedCallback) {
        callback = itemProcessedCallback;
    }

    @Override
    public void process() throws IOException {
        StandinJob job = (StandinJob) processAsync();
        job.waitUntilFinished();
        if (job.failure != null) {
            throw new IOException("Processing failed", job.failure);
        }
    }

    @Override
    public LoadProcessingJob processAsync() throws IOException {
        Object workerCount = parallelProcessingSettings.get("workerCount");
        return new StandinJob("local", workerCount instanceof Number ? ((Number) workerCount).intValue() : 1, this::run);
    }

    /** Loads the worker callback named by a "java:<class>" workerItemCallback setting, or runs a "python:<script>" one. */
    @SuppressWarnings("unchecked")
    private Consumer<WorkerItem> worker() throws ReflectiveOperationException, ScriptException {
        Object setting = processingSettings.get("workerItemCallback");
        if (setting == null || setting.toString().isEmpty()) {
            return null;
        }
        if (setting.toString().startsWith("python:")) {
            ScriptEngine python = new ScriptEngineManager().getEngineByName("python");
            python.eval(setting.toString().substring(7));
            return item -> {
                try {
                    ((Invocable) python).invokeFunction("nuixWorkerItemCallback", item);
                } catch (ScriptException | NoSuchMethodException e) {
                    throw new IllegalStateException(e);
                }
            };
        }
        if (!setting.toString().startsWith("java:")) {
            LOGGER.warn("Only java: and python: worker item callbacks run here, ignoring " + setting.toString().split(":")[0]);
            return null;
        }
        ClassLoader loader = Thread.currentThread().getContextClassLoader() != null ? Thread.currentThread().getContextClassLoader() : getClass().getClassLoader();
        return (Consumer<WorkerItem>) Class.forName(setting.toString().substring(5).trim(), true, loader).getDeclaredConstructor().newInstance();
    }

    private void run(StandinJob job) throws Exception {
        Consumer<WorkerItem> worker = worker();
        try {
            job.stage("processing");
            for (StandinEvidenceContainer container : containers) {
                for (File file : container.files) {
                    count(job, file);
                }
            }
            job.totalItems += childFiles.size() + replacements.size();
            for (StandinEvidenceContainer container : containers) {
                StandinItem root = new StandinItem(kase, null, UUID.randomUUID().toString(), container.name, "application/vnd.nuix-evidence");
                root.evidenceMetadata = new LinkedHashMap<>(container.customMetadata);
                root.custodian = container.custodian;
                root.date = System.currentTimeMillis();
                if (add(job, root, null, worker, container.custodian)) {
                    for (File file : container.files) {
                        addFile(job, root, file, worker, container.custodian);
                    }
                }
            }
            for (Map.Entry<StandinItem, File> child : childFiles) {
                addFile(job, child.getKey(), child.getValue(), worker, child.getKey().custodian);
            }
            for (Map.Entry<StandinItem, File> replacement : replacements) {
                synchronized (kase) {
                    replacement.getKey().mimeType = StandinType.forFileName(replacement.getValue().getName());
                    replacement.getKey().setText(read(replacement.getKey(), replacement.getValue()));
                    kase.changed();
                }
                job.step(replacement.getValue().length());
            }
        } finally {
            if (worker instanceof AutoCloseable) {
                ((AutoCloseable) worker).close();
            }
            synchronized (kase) {
                kase.batchLoads.add(new StandinBatchLoad(kase, job.guid));
                kase.event("loadData", "Batch load " + job.guid + ": " + job.getItemsProcessed() + " items");
                kase.save();
            }
        }
    }

    private static void count(StandinJob job, File file) {
        job.totalItems++;
        job.totalBytes += file.isFile() ? file.length() : 0;
        File[] children = file.listFiles();
        for (File child : children == null ? new File[0] : children) {
            count(job, child);
        }
    }

    private void addFile(StandinJob job, StandinItem parent, File file, Consumer<WorkerItem> worker, String custodian) throws IOException {
        StandinItem item = new StandinItem(kase, parent, UUID.randomUUID().toString(), file.getName(),
                file.isDirectory() ? "filesystem/directory" : StandinType.forFileName(file.getName()));
        String text = read(item, file);
        if (add(job, item, text, worker, custodian) && file.isDirectory()) {
            File[] children = file.listFiles();
            Arrays.sort(children == null ? new File[0] : children);
            for (File child : children == null ? new File[0] : children) {
                addFile(job, item, child, worker, custodian);
            }
        }
    }

    /** Reads name, size, MD5, dates, text and e-mail headers (with the Date header as item date) of a file into an item; returns the text. */
    private static String read(StandinItem item, File file) throws IOException {
        BasicFileAttributes attributes = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
        item.sourcePath = file.getAbsolutePath();
        item.created = attributes.creationTime().toMillis();
        item.modified = attributes.lastModifiedTime().toMillis();
        item.date = item.modified;
        if (file.isDirectory()) {
            return null;
        }
        item.fileSize = file.length();
        try (InputStream input = Files.newInputStream(file.toPath())) {
            item.md5 = DigestUtils.md5Hex(input);
        }
        if (!StandinType.isText(item.mimeType)) {
            return null;
        }
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        if (item.mimeType.equals("message/rfc822")) {
            item.communication = StandinCommunication.parse(text);
            for (String line : text.split("\r?\n\r?\n", 2)[0].split("\r?\n")) {
                if (line.regionMatches(true, 0, "Subject:", 0, 8)) {
                    item.properties.put("Subject", line.substring(8).trim());
                } else if (line.regionMatches(true, 0, "Date:", 0, 5)) {
                    item.date = ZonedDateTime.parse(line.substring(5).trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
                } else if (line.regionMatches(true, 0, "Message-ID:", 0, 11)) {
                    item.properties.put("Message-ID", line.substring(11).trim());
                }
            }
            text = text.contains("\n\n") || text.contains("\r\n\r\n") ? text.split("\r?\n\r?\n", 2)[1] : "";
        }
        return text;
    }

    /** Runs the worker callback on the item and adds it unless the callback drops it; returns whether to add its children. */
    private boolean add(StandinJob job, StandinItem item, String text, Consumer<WorkerItem> worker, String custodian) throws IOException {
        item.custodian = custodian;
        item.batchLoadGuid = job.guid;
        StandinWorkerItem workerItem = new StandinWorkerItem(item);
        if (worker != null) {
            worker.accept(workerItem);
        }
        if (!workerItem.processItem) {
            job.step(0);
            return false;
        }
        if (workerItem.properties != null) {
            item.properties.clear();
            workerItem.properties.forEach((key, value) -> {
                if (value instanceof String || value instanceof Number || value instanceof Boolean) {
                    item.properties.put(key, value);
                }
            });
        }
        kase.addItem(item);
        if (workerItem.processText && !Boolean.FALSE.equals(processingSettings.get("processText"))) {
            item.setText(text);
        }
        if (callback != null) {
            callback.itemProcessed(item);
        }
        job.step(item.fileSize == null ? 0 : item.fileSize);
        return workerItem.processEmbedded;
    }
}
