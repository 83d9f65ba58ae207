// Stand-in for the Nuix engine (host program, not rebuilt): writes items into a logical image, here a zip of their files with a listing.
package standin.nuix;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import nuix.Item;
import nuix.LogicalImageExporter;

public class StandinLogicalImageExporter implements LogicalImageExporter {
    private final ZipOutputStream zip;
    private final StringBuilder listing = new StringBuilder("guid,path,md5\n");

    StandinLogicalImageExporter(String exportFolder, String name) throws IOException {
        Files.createDirectories(new File(exportFolder).toPath());
        OutputStream output = Files.newOutputStream(new File(exportFolder, name + ".zip").toPath());
        zip = new ZipOutputStream(output);
    }

    @Override
    public void addItem(Item item) throws IOException {
        StandinItem standinItem = (StandinItem) item;
        String path = String.join("/", item.getPathNames());
        listing.append(item.getGuid()).append(',').append(path).append(',').append(standinItem.md5 == null ? "" : standinItem.md5).append('\n');
        if (standinItem.sourcePath != null && new File(standinItem.sourcePath).isFile()) {
            zip.putNextEntry(new ZipEntry(path));
            Files.copy(new File(standinItem.sourcePath).toPath(), zip);
            zip.closeEntry();
        }
    }

    @Override
    public void close() throws IOException {
        zip.putNextEntry(new ZipEntry("items.csv"));
        zip.write(listing.toString().getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
        zip.close();
    }
}
