package com.jalvibex.library;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes each kept event straight into the writer as JSON, separated by commas ("a,b,c"); the
 * enclosing brackets are the caller's.
 */
class JsonEventWriter extends FilterStage {
    private final Writer writer;
    private boolean firstWritten;

    JsonEventWriter(Writer writer) {
        this.writer = writer;
    }

    public void writeEvent(JsonSerializable event) throws IOException {
        Object kept = process(event);
        if (kept != null) {
            write((JsonSerializable) kept);
        }
    }

    /** Writes the value as is, without the filter stage. */
    public void write(JsonSerializable value) throws IOException {
        if (firstWritten) {
            writer.append(',');
        }
        writer.append(value.toJsonObject().toString());
        firstWritten = true;
    }

    @Override
    public void add(Object item) {
        try {
            writeEvent((JsonSerializable) item);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
