package kd.pmc;

import java.io.File;
import java.io.IOException;

import kd.bos.context.RequestContext;
import standin.DataFile;
import standin.Store;

/** Starts each test on a fresh stand-in store holding the example's sample data, user 10 signed in. */
public final class SampleData {

    private SampleData() {
    }

    public static void load() throws IOException {
        Store.reset();
        DataFile.load(new File("example/sample-data.json"));
        RequestContext.create(10L);
    }
}
