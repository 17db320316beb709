/*
 * Resolves CI client settings from three layers. A JVM system property with the setting's key wins
 * if it is non-empty. Otherwise the value loaded from ci.properties, or later put in by
 * setProjects or addProperties, is used, and failing that the enum default. Every typed accessor
 * goes through getValueAsString, so this precedence is the same for all settings, and list
 * settings are split on commas. The properties file is read once, in the static initializer,
 * before any accessor runs.
 */
package io.garravex.ciclient;

import com.syveza.garravex.apiclient.common.BrowserType;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import static io.garravex.ciclient.CiConfiguration.ConfigurationProperty.*;

public class CiConfiguration {
    private static final String PROJECT_ARCHIVE_EXTENSION = ".zip";
    private static final String LIST_PROPERTY_SEPARATOR = ",";

    /**
     * Each constant pairs a property key with its default; defaults are kept as Object and turned
     * into text with toString, so numeric and boolean defaults are parsed back by getValueAsLong
     * and getValueAsBoolean.
     */
    public enum ConfigurationProperty {
        HOST("host", "http://localhost:7070"),
        PROJECT_NAME("project.name", "Garravex_tests"),

        CHECK_PROJECT_STATUS_DELAY_MS("delay.first", 60000),
        CHECK_PROJECT_STATUS_RETRIES("retries.count", 20),
        /**
         * In milliseconds: 1000 * 60 is one minute, the same as the first delay.
         */
        CHECK_PROJECT_STATUS_RETRY_DELAY_MS("retries.delay", 1000 * 60),

        CI_REPORT_SOURCE_TEMPLATE_PATH("report.template.path", "/ci/CiReport.html"),
        CI_REPORT_OUTPUT_PATH("report.output.path", "reports/"),

        USER_EMAIL("user", "ci.user@example.com"),
        USER_PASSWORD("password", "YOUR_PASSWORD"),

        EXPORTED_PROJECT_PATH("project.exported.path", "resources/"),
        /**
         * Names must match BrowserType constant names exactly, in lower case, because browsers()
         * looks them up with valueOf.
         */
        BROWSER_NAME("browser.name", "firefox,chrome"),
        FULL_FILE_BACKUP_ENABLED("full.file.backup.enabled", false),
        IMPORT_PROJECT_ENABLED("project.import.enabled", false);

        public final String propertyName;
        public final Object propertyValue;

        ConfigurationProperty(String propertyName, Object propertyValue) {
            this.propertyName = propertyName;
            this.propertyValue = propertyValue;
        }
    }

    private static final Properties properties = new Properties();

    static {
        try {
            // The relative path is resolved against the current working directory; if no file is
            // there, only defaults and system properties apply.
            final File ciProps = new File("src/main/resources/ci/ci.properties");
            if (ciProps.exists()) {
                final FileReader reader = new FileReader(ciProps);
                try {
                    properties.load(reader);
                } finally {
                    reader.close();
                }
            }
        } catch (IOException e) {
            // A read failure is only printed, and the class still initialises with whatever was
            // loaded.
            e.printStackTrace();
        }
    }

    public static String host() {
        return getValueAsString(HOST);
    }

    public static Boolean isFullFileBackupEnabled() {
        return getValueAsBoolean(FULL_FILE_BACKUP_ENABLED);
    }

    public static Boolean isProjectImportEnabled() {
        return getValueAsBoolean(IMPORT_PROJECT_ENABLED);
    }

    public static String[] projects() {
        // No trimming happens here, e.g. 'a, b' yields 'a' and ' b'; CiManager trims each name.
        return getValueAsString(PROJECT_NAME).split(LIST_PROPERTY_SEPARATOR);
    }

    public static void setProjects(String value){
        // Stored in the file layer, so a non-empty project.name system property still overrides
        // it.
        properties.setProperty(PROJECT_NAME.propertyName,value);
    }

    public static long checkProjectStatusDelayInMS() {
        return getValueAsLong(CHECK_PROJECT_STATUS_DELAY_MS);
    }

    public static long checkProjectStatusRetryDelayInMS() {
        return getValueAsLong(CHECK_PROJECT_STATUS_RETRY_DELAY_MS);
    }

    public static long checkProjectStatusRetries() {
        return getValueAsLong(CHECK_PROJECT_STATUS_RETRIES);
    }

    public static String ciReportSourceTemplatePath() {
        return getValueAsString(CI_REPORT_SOURCE_TEMPLATE_PATH);
    }
    public static String ciReportOutputPath() {
        return getValueAsString(CI_REPORT_OUTPUT_PATH);
    }

    public static String userEmail() {
        return getValueAsString(USER_EMAIL);
    }

    public static String userPassword() {
        return getValueAsString(USER_PASSWORD);
    }

    public static String exportedProjectFilePath(String projectName) {
        final String path = getValueAsString(EXPORTED_PROJECT_PATH);
        // E.g. the default 'resources/' and project 'Demo' give 'resources/Demo.zip'; the
        // configured path must end with its own separator.
        return new StringBuilder(path).append(projectName).append(PROJECT_ARCHIVE_EXTENSION).toString();
    }

    /**
     * Creates list of BrowserType specified with config
     */
    public static List<BrowserType> browsers() {
        // Names are not trimmed, so 'firefox, chrome' makes valueOf(' chrome') throw
        // IllegalArgumentException.
        final String[] browsersNames = getValueAsString(BROWSER_NAME).split(LIST_PROPERTY_SEPARATOR);

        List<BrowserType> browserTypes = new ArrayList<BrowserType>();
        for (String browserName : browsersNames) {
            browserTypes.add(BrowserType.valueOf(browserName));
        }
        return browserTypes;
    }

    private static String getValueAsString(ConfigurationProperty property) {
        String cmdProperty = System.getProperty(property.propertyName);
        // An empty system property is ignored instead of overriding the file value.
        if (cmdProperty != null && !cmdProperty.isEmpty()) return cmdProperty;
        // The enum default is used only when the key is absent from the loaded properties.
        return properties.getProperty(property.propertyName, property.propertyValue.toString());
    }

    private static long getValueAsLong(ConfigurationProperty property) {
        // Throws NumberFormatException for a non-numeric value.
        return Long.parseLong(getValueAsString(property));
    }

    private static Boolean getValueAsBoolean(ConfigurationProperty configurationProperty) {
        // Any text other than 'true', in any letter case, gives false.
        return Boolean.valueOf(getValueAsString(configurationProperty));
    }

    public static void addProperties(Map<String ,String > props) {
        // Entries added here share the file layer, replace file values with the same key, and
        // still lose to system properties.
        properties.putAll(props);
    }
}
