// Stand-in for the Nuix engine (host program, not rebuilt): exports item files (products) and load files to a folder.
package standin.nuix;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.commons.io.FilenameUtils;

import nuix.BatchExporter;
import nuix.ExportProcessingJob;
import nuix.Item;
import nuix.ItemEventCallback;
import nuix.MetadataItem;
import nuix.MetadataProfile;
import nuix.ProductionSet;
import nuix.profile.ImagingProfile;

public class StandinBatchExporter implements BatchExporter {
    private final File folder;
    private final Map<String, Map<String, ?>> products = new LinkedHashMap<>();
    private final Map<String, Map<String, ?>> loadFiles = new LinkedHashMap<>();
    private final Map<String, Object> numberingOptions = new LinkedHashMap<>();
    private final Map<String, Object> parallelProcessingSettings = new LinkedHashMap<>();
    private ItemEventCallback callback;

    StandinBatchExporter(String folder) {
        this.folder = new File(folder);
    }

    @Override
    public void addProduct(String product, Map<String, ?> options) {
        products.put(product, options);
    }

    @Override
    public void addLoadFile(String type, Map<String, ?> options) {
        loadFiles.put(type, options);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setNumberingOptions(Map<?, ?> options) {
        numberingOptions.putAll((Map<String, Object>) options);
    }

    /**
     * Empty in this stub: the traversal options have no effect, so exactly the items passed in are
     * exported, whereas Nuix uses these options to choose which related items go into the export.
     */
    @Override
    public void setTraversalOptions(Map<String, ?> options) {
    }

    /**
     * Empty in this stub: the named production profile is ignored, whereas Nuix takes its export
     * settings from that profile.
     */
    @Override
    public void setProductionProfile(String profileName) {
    }

    /**
     * Empty in this stub: the imaging profile is ignored, and the images are the fixed
     * placeholders drawn in write().
     */
    @Override
    public void setImagingProfileObject(ImagingProfile profile) {
    }

    @Override
    public Map<String, Object> getParallelProcessingSettings() {
        return parallelProcessingSettings;
    }

    @Override
    public void setParallelProcessingSettings(Map<String, ?> settings) {
        parallelProcessingSettings.putAll(settings);
    }

    @Override
    public void whenItemEventOccurs(ItemEventCallback itemEventCallback) {
        callback = itemEventCallback;
    }

    @Override
    public ExportProcessingJob exportItemsAsync(List<Item> items) {
        return exportItemsAsync(null, items);
    }

    @Override
    public ExportProcessingJob exportItemsAsync(ProductionSet productionSet, List<Item> items) {
        Object workers = parallelProcessingSettings.get("workerCount");
        return new StandinJob("export", workers instanceof Number ? ((Number) workers).intValue() : 1, job -> export(job, productionSet, items));
    }

    private void export(StandinJob job, ProductionSet productionSet, List<Item> items) throws IOException {
        job.totalItems = items.size();
        StandinProductionSet numbering = new StandinProductionSet();
        numbering.numberingOptions.putAll(numberingOptions);
        List<Map<String, String>> rows = new ArrayList<>();
        for (int index = 0; index < items.size(); index++) {
            StandinItem item = (StandinItem) items.get(index);
            Map<String, String> row = new LinkedHashMap<>();
            Object number = productionSet == null || ((StandinProductionSet) productionSet).entry(item) == null ? numbering.number(index)
                    : ((StandinProductionSet) productionSet).entry(item).getDocumentNumber();
            row.put("DOCID", number.toString());
            row.put("GUID", item.guid);
            rows.add(row);
        }
        for (Map.Entry<String, Map<String, ?>> product : products.entrySet()) {
            String name = product.getKey();
            job.stage(name.equals("tiff") ? "image" : name.equals("thumbnail") ? "thumbnails" : name.equals("xhtml_report") ? "xhtml_reports" : name);
            for (int index = 0; index < items.size(); index++) {
                StandinItem item = (StandinItem) items.get(index);
                try {
                    rows.get(index).put(name.toUpperCase() + "_PATH", write(name, product.getValue(), item, rows.get(index).get("DOCID")));
                    event(item, null, job);
                } catch (IOException e) {
                    job.failed.incrementAndGet();
                    event(item, e, job);
                }
            }
        }
        job.stage("load_files");
        for (Map.Entry<String, Map<String, ?>> loadFile : loadFiles.entrySet()) {
            writeLoadFile(loadFile.getKey(), loadFile.getValue(), items, rows);
        }
        if (!items.isEmpty()) {
            ((StandinItem) items.get(0)).kase.event("export", "Exported " + items.size() + " items to " + folder);
        }
    }

    private void event(StandinItem item, Exception failure, StandinJob job) {
        if (callback != null) {
            callback.itemEventOccurred(new StandinItemEvent(item, failure, job.getCurrentStage(), job.getCurrentStageExportedItemsCount()));
        }
        job.step(0);
    }

    /** Writes one product file of an item and returns its path relative to the export folder. */
    private String write(String product, Map<String, ?> options, StandinItem item, String documentId) throws IOException {
        String naming = options.get("naming") == null ? "document_id" : options.get("naming").toString();
        String base = switch (naming) {
            case "guid" -> item.guid;
            case "md5" -> item.md5 == null ? item.guid : item.md5;
            case "item_name" -> FilenameUtils.getBaseName(item.name);
            case "item_name_with_path" -> String.join("/", item.getPathNames().subList(0, item.getPathNames().size() - 1)) + "/" + FilenameUtils.getBaseName(item.name);
            default -> documentId;
        };
        // An HTML mail export here holds only the From line and the item text inside <pre>, not a
        // rendering of the message.
        boolean mailHtml = product.equals("native") && item.communication != null && "html".equals(options.get("mailFormat"));
        String extension = switch (product) {
            case "native" -> mailHtml ? "html" : item.getOriginalExtension().isEmpty() ? item.getCorrectedExtension() : item.getOriginalExtension();
            case "text" -> "txt";
            case "tiff" -> "tif";
            case "thumbnail" -> "png";
            case "xhtml_report" -> "html";
            default -> product;
        };
        String prefix = (options.get("path") == null ? product.toUpperCase() : options.get("path").toString()) + "/" + base;
        String relative = prefix + (extension.isEmpty() ? "" : "." + extension);
        for (int copy = 1; new File(folder, relative).exists(); copy++) {
            relative = prefix + "_" + copy + (extension.isEmpty() ? "" : "." + extension);
        }
        File file = new File(folder, relative);
        Files.createDirectories(file.getParentFile().toPath());
        switch (product) {
            case "native" -> {
                if (mailHtml) {
                    Files.write(file.toPath(), ("<html><body><p>From: " + escape(String.join(", ", item.communication.from.stream().map(address -> address.toDisplayString()).toList())) + "</p><pre>"
                            + escape(item.text()) + "</pre></body></html>").getBytes(StandardCharsets.UTF_8));
                } else if (item.sourcePath != null && new File(item.sourcePath).isFile()) {
                    Files.copy(new File(item.sourcePath).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } else {
                    Files.write(file.toPath(), item.text().getBytes(StandardCharsets.UTF_8));
                }
            }
            case "text" -> Files.write(file.toPath(), item.text().getBytes(StandardCharsets.UTF_8));
            // Writes a one-page placeholder that shows only the item name (from pdf()), not a
            // rendering of the item as Nuix produces. Printed image pages are then set to at least
            // 1.
            case "pdf" -> {
                Files.write(file.toPath(), pdf(item.name).getBytes(StandardCharsets.ISO_8859_1));
                synchronized (item.kase) {
                    item.printedImagePages = Math.max(item.printedImagePages, 1);
                    item.kase.changed();
                }
            }
            case "tiff", "thumbnail" -> {
                // Unlike Nuix, which images the item's content, this stub draws only the item name
                // on a white 850x1100 page for tiff or a 128x160 picture for thumbnail.
                BufferedImage image = new BufferedImage(product.equals("tiff") ? 850 : 128, product.equals("tiff") ? 1100 : 160, BufferedImage.TYPE_INT_RGB);
                Graphics2D graphics = image.createGraphics();
                graphics.setColor(Color.WHITE);
                graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
                graphics.setColor(Color.BLACK);
                graphics.drawString(item.name, 10, 20);
                graphics.dispose();
                ImageIO.write(image, product.equals("tiff") ? "tiff" : "png", file);
            }
            case "xhtml_report" -> Files.write(file.toPath(), ("<html><body><h1>" + escape(item.name) + "</h1><p>" + item.guid + "</p><pre>"
                    + escape(item.text()) + "</pre></body></html>").getBytes(StandardCharsets.UTF_8));
            // Only native, text, pdf, tiff, thumbnail and xhtml_report produce files in this stub.
            // Any other product fails with an IOException for each item, which the caller counts
            // as failed.
            default -> throw new IOException("Product " + product + " is not supported");
        }
        return relative;
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A one-page PDF showing the item name. */
    static String pdf(String title) {
        String content = "BT /F1 12 Tf 72 720 Td (" + title.replaceAll("[()\\\\]", "\\\\$0").replaceAll("[^\\x20-\\x7e]", "?") + ") Tj ET";
        String[] objects = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>" };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int index = 0; index < objects.length; index++) {
            offsets.add(pdf.length());
            pdf.append(index + 1).append(" 0 obj\n").append(objects[index]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        offsets.forEach(offset -> pdf.append(String.format("%010d 00000 n \n", offset)));
        return pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n").toString();
    }

    /** Moves the load file and the product files into loadfile.zip. */
    private void zip(List<Map<String, String>> rows) throws IOException {
        List<String> entries = new ArrayList<>(List.of("loadfile.xml"));
        rows.forEach(row -> row.forEach((key, value) -> {
            if (key.endsWith("_PATH")) {
                entries.add(value);
            }
        }));
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(new File(folder, "loadfile.zip").toPath()))) {
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
                Files.copy(new File(folder, entry).toPath(), zip);
                Files.delete(new File(folder, entry).toPath());
            }
        }
    }

    /** An XHTML table of the exported items: a heading row, then per item its paths and the fields of the metadata profile. */
    private void summary(List<MetadataItem> fields, List<Item> items, List<Map<String, String>> rows) throws IOException {
        List<String> header = new ArrayList<>(rows.isEmpty() ? List.of("DOCID") : rows.get(0).keySet());
        fields.forEach(field -> header.add(field.getLocalisedName()));
        try (PrintWriter writer = new PrintWriter(new File(folder, "summary-report.html"), StandardCharsets.UTF_8)) {
            writer.println("<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><table>");
            writer.println("<tr><th>" + String.join("</th><th>", header.stream().map(StandinBatchExporter::escape).toList()) + "</th></tr>");
            for (int index = 0; index < rows.size(); index++) {
                List<String> values = new ArrayList<>(rows.get(index).values());
                for (MetadataItem field : fields) {
                    values.add(field.evaluate(items.get(index)));
                }
                writer.println("<tr><td>" + String.join("</td><td>", values.stream().map(StandinBatchExporter::escape).toList()) + "</td></tr>");
            }
            writer.println("</table></body></html>");
        }
    }

    private void writeLoadFile(String type, Map<String, ?> options, List<Item> items, List<Map<String, String>> rows) throws IOException {
        Files.createDirectories(folder.toPath());
        if (type.startsWith("edrm_xml")) {
            try (PrintWriter writer = new PrintWriter(new File(folder, "loadfile.xml"), StandardCharsets.UTF_8)) {
                writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                writer.println("<Root DataInterchangeType=\"Update\"><Batch><Documents>");
                for (Map<String, String> row : rows) {
                    writer.println("<Document DocID=\"" + escape(row.get("DOCID")) + "\"><Files>");
                    for (Map.Entry<String, String> path : row.entrySet()) {
                        if (path.getKey().endsWith("_PATH")) {
                            String product = path.getKey().substring(0, path.getKey().length() - 5);
                            File file = new File(path.getValue());
                            writer.println("<File FileType=\"" + product.charAt(0) + product.substring(1).toLowerCase() + "\"><ExternalFile FilePath=\""
                                    + escape(file.getParent() == null ? "" : file.getParent()) + "\" FileName=\""
                                    + escape(file.getName()) + "\"/></File>");
                        }
                    }
                    writer.println("</Files></Document>");
                }
                writer.println("</Documents></Batch></Root>");
            }
            if (type.equals("edrm_xml_zip")) {
                zip(rows);
            }
            return;
        }
        Object profileOption = options == null ? null : options.get("metadataProfile");
        MetadataProfile profile = profileOption instanceof MetadataProfile ? (MetadataProfile) profileOption
                : StandinUtilities.userStore("Metadata Profiles").getMetadataProfile(profileOption == null ? "Default" : profileOption.toString());
        List<MetadataItem> fields = profile == null ? List.of() : profile.getMetadata();
        boolean csv = type.startsWith("csv");
        if (type.startsWith("xhtml")) {
            summary(fields, items, rows);
            return;
        }
        String separator = csv ? "," : "\u0014";
        String quote = csv ? "\"" : "\u00fe";
        try (PrintWriter writer = new PrintWriter(new File(folder, csv ? "loadfile.csv" : "loadfile.dat"), StandardCharsets.UTF_8)) {
            List<String> header = new ArrayList<>(rows.isEmpty() ? List.of("DOCID") : rows.get(0).keySet());
            fields.forEach(field -> header.add(field.getLocalisedName()));
            writer.print(quote + String.join(quote + separator + quote, header) + quote + "\r\n");
            for (int index = 0; index < rows.size(); index++) {
                List<String> values = new ArrayList<>(rows.get(index).values());
                for (MetadataItem field : fields) {
                    values.add(field.evaluate(items.get(index)).replace(quote, quote + quote));
                }
                writer.print(quote + String.join(quote + separator + quote, values) + quote + "\r\n");
            }
        }
    }
}
