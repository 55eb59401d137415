package com.zenrotro.notificationlistener.ui;

import android.widget.ArrayAdapter;

/**
 * A spinner entry: the label it shows and the value it stands for.
 */
public class ActionItem {

    private final String label;
    private final int value;

    public ActionItem(String label, int value) {
        this.label = label;
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public int getActionId() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return label;
    }

    /**
     * The position of the item with this value, or 0 when none has it.
     */
    public static int findPosition(ArrayAdapter<ActionItem> adapter, int value) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).getValue() == value) return i;
        }
        return 0;
    }
}
