package io.garravex.api.model.runs;

/**
 * Equal by test name alone, so one test's results group together across browsers.
 */
public class RunResult {
    private String testName;
    private boolean successful;

    public RunResult(String testName, boolean successful) {
        this.testName = testName;
        this.successful = successful;
    }

    public String getTestName() {
        return testName;
    }

    public boolean isSuccessful() {
        return successful;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        String otherName = ((RunResult) o).testName;
        return testName == null ? otherName == null : testName.equals(otherName);
    }

    @Override
    public int hashCode() {
        return testName == null ? 0 : testName.hashCode();
    }
}
