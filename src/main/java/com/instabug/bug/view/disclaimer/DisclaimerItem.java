/*
 * Serializable key-value pair for one disclaimer row with a clickable flag; setters return this so
 * calls chain, as in new DisclaimerItem(k, v).setClickable(true).
 */
package com.instabug.bug.view.disclaimer;

import java.io.Serializable;

public class DisclaimerItem implements Serializable {
    private String key;
    private String value;
    /**
     * Defaults to false, so rows show their value unless marked clickable.
     */
    private boolean clickable = false;

    public DisclaimerItem(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public DisclaimerItem setClickable(boolean clickable) {
        this.clickable = clickable;
        return this;
    }

    public String getValue() {
        return value;
    }

    public boolean isClickable() {
        return clickable;
    }

    public DisclaimerItem setKey(String key) {
        this.key = key;
        return this;
    }

    public String getKey() {
        return key;
    }
}
