/*
 * Reads the CSV named by the parameters file's file entry, resolved beside that file, after
 * Starts.load has filled DataStore. Each line after the header is split on commas with limit -1,
 * so trailing empty cells still get an index, and each trimmed cell is keyed by its column number.
 * AccResultImportNewPlugin.dataImport reports into the ProgressHandler, whose row errors and
 * counts are printed, followed by every hsas_accresult row.
 */
package example;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.stub.DataStore;
import kd.swc.hsas.formplugin.web.accumulator.accresultlist.AccResultImportNewPlugin;
import kd.swc.hsbp.formplugin.imports.ProgressHandler;

/**
 * The platform's import reads the uploaded CSV file (after its header line) into rows keyed
 * by column index and hands them to AccResultImportNewPlugin.dataImport.
 */
public final class AccResultImport {
    public static void main(String[] args) throws Exception {
        JsonNode params = Starts.load(args[0]);
        File csv = new File(new File(args[0]).getParentFile(), params.path("file").asText());
        List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
        List<Map<Integer, String>> rows = new ArrayList<>();
        // A file with only its header yields no rows, but a completely empty file makes subList(1,
        // 0) throw.
        for (String line : lines.subList(1, lines.size())) {
            String[] cells = line.split(",", -1);
            Map<Integer, String> row = new HashMap<>();
            for (int i = 0; i < cells.length; i++) {
                row.put(i, cells[i].trim());
            }
            rows.add(row);
        }
        ProgressHandler progress = new ProgressHandler();
        new AccResultImportNewPlugin().dataImport(rows, progress);
        progress.getRowErrors().forEach((index, errors) -> System.out.println("row " + index + " " + errors));
        System.out.println("success " + progress.getSuccessCount() + ", failed " + progress.getFailCount());
        DataStore.rows("hsas_accresult").forEach(System.out::println);
    }
}
