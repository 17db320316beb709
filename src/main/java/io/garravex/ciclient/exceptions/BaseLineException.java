/*
 * Checked exception for a failed baseline; its message names the test, then the project, then the
 * browser type.
 */
package io.garravex.ciclient.exceptions;

import com.syveza.garravex.apiclient.common.BrowserType;

public class BaseLineException extends Exception {

    public BaseLineException(String projectName, BrowserType browserType, String testName) {
        super(String.format("Baseline for test '%s' in '%s' for '%s' failed",
                testName,
                projectName,
                browserType
        ));
    }
}
