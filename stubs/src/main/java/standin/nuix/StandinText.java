// Stand-in for the Nuix engine (host program, not rebuilt): an item's text, stored in the case's Stores/Text folder.
package standin.nuix;

import java.nio.file.Files;
import java.nio.file.Path;

import nuix.Text;

public class StandinText implements Text {
    private final String text;
    private final Path path;

    StandinText(String text, Path path) {
        this.text = text;
        this.path = path;
    }

    @Override
    public boolean isStored() {
        return Files.exists(path);
    }

    @Override
    public Path getStoredPath() {
        return path;
    }

    @Override
    public int length() {
        return text.length();
    }

    @Override
    public char charAt(int index) {
        return text.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return text.subSequence(start, end);
    }

    @Override
    public String toString() {
        return text;
    }
}
