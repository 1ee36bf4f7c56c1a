package com.nortetix.mirror.config.client;

import javax.swing.DefaultListSelectionModel;

/**
 * A list selection model that never selects anything, for lists that are only shown.
 */
public class UnselectableListSelectionModel extends DefaultListSelectionModel {

    @Override
    public void setSelectionInterval(int index0, int index1) {
    }

    @Override
    public void addSelectionInterval(int index0, int index1) {
    }

    @Override
    public void setLeadSelectionIndex(int leadIndex) {
    }

    @Override
    public void setAnchorSelectionIndex(int anchorIndex) {
    }
}
