/*
 * Holds the left and right navigation item lists, each built as NavItem elements from the matching
 * plist array.
 */
package com.prinorix.manager.configuration;

import com.prinorix.manager.configuration.plist.PListField;

import java.io.Serializable;
import java.util.List;

public final class Nav extends BaseConfigEntity implements Serializable {
    @PListField(listOf = NavItem.class, value = "left")
    private List<NavItem> left;

    @PListField(listOf = NavItem.class, value = "right")
    private List<NavItem> right;

    public final List<NavItem> getLeft() {
        return left;
    }

    public final List<NavItem> getRight() {
        return right;
    }
}
