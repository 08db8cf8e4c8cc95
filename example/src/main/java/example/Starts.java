package example;

import java.io.File;
import java.io.IOException;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.stub.DataStore;

/**
 * What every start shares: reading the example's JSON files and loading the data file into the
 * platform stand-in's store.
 */
public final class Starts {
    public static final ObjectMapper JSON = new ObjectMapper();

    private Starts() {
    }

    public static JsonNode read(String path) throws IOException {
        return JSON.readTree(new File(path));
    }

    /** Loads the data file that the parameters name under "data", relative to the parameters file. */
    public static JsonNode load(String paramsPath) throws IOException {
        JsonNode params = read(paramsPath);
        DataStore.load(new File(new File(paramsPath).getParentFile(), params.path("data").asText()).getPath());
        return params;
    }
}
