// Part of the platform stand-in: reads metadata.json (entities, operations, forms) from the class path.
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public final class Metadata {
    private static JsonNode root;

    private Metadata() {
    }

    public static synchronized JsonNode root() {
        // The file is kept after the first read; a missing or unreadable file throws, and each
        // later call tries again.
        if (root == null) {
            try (InputStream in = Metadata.class.getClassLoader().getResourceAsStream("metadata.json")) {
                if (in == null) {
                    throw new IllegalStateException("metadata.json is not on the class path");
                }
                root = new ObjectMapper().readTree(in);
            } catch (IOException e) {
                throw new IllegalStateException("cannot read metadata.json", e);
            }
        }
        return root;
    }
}
