/*
 * Lists the browsers a run can target, each with a display title, a short name that toString
 * returns, and an active flag that getActiveBrowsers filters on.
 */
package com.syveza.garravex.apiclient.common;

import java.util.ArrayList;
import java.util.List;

public enum BrowserType {

    firefox("Mozilla Firefox", "Firefox", true),
    ie("Internet Explorer", "IE", true),
    chrome("Google Chrome", "Chrome", true),
    safari("Apple Safari", "Safari", false),
    fake("Fake", "Fake", false);

    public String title;
    public String shortName;
    public boolean active;

    BrowserType(String title, String shortName, boolean active) {
        this.title = title;
        this.shortName = shortName;
        this.active = active;
    }

    @Override
    public String toString() {
        // Logs and assertion messages that print a BrowserType show this short name, e.g.
        // 'Chrome', not the constant name 'chrome'.
        return shortName;
    }

    /**
     * Returns a new list in declaration order, which with the flags above is firefox, ie, chrome.
     */
    public static List<BrowserType> getActiveBrowsers() {
        List<BrowserType> browserTypes = new ArrayList<BrowserType>();
        for (BrowserType browserType : BrowserType.values()) {
            if (browserType.active) {
                browserTypes.add(browserType);
            }
        }
        return browserTypes;
    }

}
