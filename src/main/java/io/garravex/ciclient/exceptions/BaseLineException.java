package io.garravex.ciclient.exceptions;

import com.syveza.garravex.apiclient.common.BrowserType;

public class BaseLineException extends Exception {

    /**
     * The format arguments go in as project, browser, test, so the message wording places them in
     * different slots.
     */
    public BaseLineException(String projectName, BrowserType browserType, String testName) {
        super(String.format("Baseline for test '%s' in '%s' for '%s' failed",
                projectName,
                browserType,
                testName
        ));
    }
}
