/*
 * A configured section, filled from the plist, holding display fields, its rows and nested child
 * sections, so sections form a tree. Rows may come from either the "rows" or the "columns" key.
 */
package com.prinorix.manager.configuration;

import com.prinorix.manager.configuration.plist.PListField;

import java.io.Serializable;
import java.util.List;

public class Section extends BaseConfigEntity implements Serializable
{
    @PListField("title") private String title;
    @PListField("section") private String section;
    @PListField("service") private String service;
    @PListField("icon") private String icon;
    @PListField("icon_back") private String iconBack;
    @PListField("color") private String color;
    @PListField("logo") private String logo;
    @PListField("link") private String link;
    @PListField(value = "rows", listOf = Row.class) private List<Row> rows;
    @PListField(value = "columns", listOf = Row.class) private List<Row> columns;
    /**
     * Children are Sections themselves, so each may have its own rows and children.
     */
    @PListField(value = "children", listOf = Section.class) private List<Section> children;
    @PListField("scheme") private Scheme scheme;
    @PListField("nav") private Nav nav;

    public String getSection() { return section; }

    public String getTitle() { return title; }

    public String getIcon() { return icon; }

    public String getIconBack() { return iconBack; }

    public String getService() { return service; }

    public String getColor() { return color; }

    public String getLogo() { return logo; }

    public String getLink() { return link; }

    public Nav getNav() { return nav; }

    public Scheme getScheme() { return scheme; }

    /**
     * When only "columns" is set, that list is adopted and kept as rows. If both keys are present,
     * "rows" wins. If neither is, the result is null.
     */
    public List<Row> getRows()
    {
        if (columns != null && rows == null) rows = columns;
        return rows;
    }

    public List<Section> getChildren() { return children; }
}
