/*
 * Writes a ScanReport as indented JSON through one Gson instance whose only custom adapter handles
 * Instant, storing it as its ISO-8601 text and parsing that text back.
 */
package com.priviza.report;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.priviza.models.ScanReport;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;

/**
 * Exports a scan report as a pretty-printed JSON file.
 * Uses Gson with a TypeAdapter for {@link Instant} serialization.
 */
public final class JsonReportExporter implements ReportExporter {

    /**
     * Built once per exporter and reused for every export.
     */
    private final Gson gson = new GsonBuilder()
            .setPrettyPrinting()
            .registerTypeAdapter(Instant.class, new InstantAdapter())
            .create();

    @Override
    public String getFormat() { return "json"; }

    @Override
    public String getFileExtension() { return ".json"; }

    @Override
    public void export(ScanReport report, Path outputPath) throws IOException {
        // Gson serializes the report's fields recursively, so the health score, issues and
        // snapshot appear nested inline and every Instant goes through InstantAdapter.
        String json = gson.toJson(report);
        Files.writeString(outputPath, json, StandardCharsets.UTF_8);
    }

    /**
     * Gson adapter for java.time.Instant — serializes as ISO-8601 string.
     */
    private static final class InstantAdapter extends TypeAdapter<Instant> {
        @Override
        public void write(JsonWriter out, Instant value) throws IOException {
            // Instant.toString gives the ISO-8601 UTC form that Instant.parse reads back.
            out.value(value != null ? value.toString() : null);
        }

        @Override
        public Instant read(JsonReader in) throws IOException {
            String text = in.nextString();
            return text != null ? Instant.parse(text) : null;
        }
    }
}
