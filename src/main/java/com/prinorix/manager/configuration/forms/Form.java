/*
 * Holds a form definition read from a plist: a title, an ordered list of RowInForm rows, two
 * Integer start values and a list of submission strings, each filled through its PListField key.
 * The getters return the stored lists themselves, and any field whose key was absent stays null.
 */
package com.prinorix.manager.configuration.forms;

import com.prinorix.manager.configuration.BaseConfigEntity;
import com.prinorix.manager.configuration.plist.PListField;

import java.util.List;

public class Form extends BaseConfigEntity {

    @PListField("title")
    private String title;
    @PListField(listOf = RowInForm.class, value = "rows")
    private List<RowInForm> rows;
    @PListField("start")
    private Integer start;
    @PListField("start_authenticated")
    private Integer startAuthenticated;
    @PListField(listOf = String.class, value = "submissions")
    private List<String> submissions;

    public String getTitle() {
        return title;
    }

    public Integer getStart() {
        return start;
    }

    public List<RowInForm> getRows() {
        return rows;
    }

    public Integer getStartAuthenticated() {
        return startAuthenticated;
    }

    public List<String> getSubmissions() {
        return submissions;
    }
}
