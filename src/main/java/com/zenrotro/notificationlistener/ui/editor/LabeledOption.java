/*
 * Pairs an integer value with a label for list display; toString returns the label so adapters
 * show it, and enabled starts true until setEnabled changes it.
 */
package com.zenrotro.notificationlistener.ui.editor;

public class LabeledOption {
    private int value;
    private String label;
    private boolean enabled;

    public LabeledOption(int value, String label) {
        this.value = value;
        this.label = label;
        enabled = true;
    }

    public void setEnabled(boolean state) {
        enabled = state;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String toString() {
        return label;
    }

    public int getValue() {
        return value;
    }
}
