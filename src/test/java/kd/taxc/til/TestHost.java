package kd.taxc.til;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;

import kd.bos.host.FormHost;

/** Starts the form host over a test data file and reads what it showed. */
public final class TestHost {
    private TestHost() {
    }

    public static FormHost start(String dataFile) {
        try (InputStream in = TestHost.class.getResourceAsStream("/" + dataFile);
             Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name())) {
            return new FormHost(scanner.useDelimiter("\\A").next());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The last notification, message or confirm shown. */
    public static String last(FormHost host) {
        List<String> messages = host.messages();
        return messages.isEmpty() ? "" : messages.get(messages.size() - 1);
    }
}
