package com.prinorix.ui.assets;

import com.prinorix.entity.CODESContentObject;

/**
 * Implemented by assets screens whose header shows the data of a child list.
 */
public interface OnUpdateInfoListener {
    void updateHeaderData(CODESContentObject object);
}
