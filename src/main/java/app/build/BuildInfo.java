/*
 * Reads the build time once, at class load, from build.properties beside this class and keeps it
 * in buildDate.
 */
package app.build;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

/**
 * Facts about this build: its date comes from build.properties, which the build writes.
 */
public final class BuildInfo {
    public static final Date buildDate = readBuildDate();

    private BuildInfo() {
    }

    /** The build's UTC time, "yyyyMMddHHmmss"; the epoch when it is unknown. */
    private static Date readBuildDate() {
        Properties properties = new Properties();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The name is relative, so it is looked up in this class's own package; a missing resource
        // is null, and try-with-resources skips closing a null.
        try (InputStream in = BuildInfo.class.getResourceAsStream("build.properties")) {
            if (in != null) {
                properties.load(in);
            }
            // Without the file, the default string parses to the epoch as well.
            return format.parse(properties.getProperty("date", "19700101000000"));
        } catch (IOException | ParseException e) {
            return new Date(0);
        }
    }
}
