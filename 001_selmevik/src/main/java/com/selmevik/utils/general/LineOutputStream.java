package com.selmevik.utils.general;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Collects written bytes and hands each completed line, without its line end, to the listeners.
 * Bytes are decoded with the platform charset, the one a PrintWriter on this stream encodes with.
 * A last line without line end is handed on when the stream is closed.
 */
public class LineOutputStream extends OutputStream {

	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private final List<OutputListener> listeners = new CopyOnWriteArrayList<>();

	public void addListener(OutputListener listener) {
		listeners.add(listener);
	}

	@Override
	public synchronized void write(int b) {
		if (b == '\n') {
			emitLine();
		} else {
			buffer.write(b);
		}
	}

	@Override
	public synchronized void close() {
		if (buffer.size() > 0) {
			emitLine();
		}
	}

	private void emitLine() {
		String line = new String(buffer.toByteArray(), Charset.defaultCharset());
		buffer.reset();
		if (line.endsWith("\r")) {
			line = line.substring(0, line.length() - 1);
		}
		for (OutputListener listener : listeners) {
			listener.lineOutputted(line);
		}
	}
}
