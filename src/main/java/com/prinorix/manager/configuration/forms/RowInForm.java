/*
 * Describes one row of a form as read from a plist: type, text, link, style, parameter,
 * placeholder, validation, keyboard and autofill strings, plus Boolean switches such as secure,
 * optional, age restriction, submit and date. Every field is a boxed type, so a key missing from
 * the plist leaves null rather than false or an empty string, and callers must treat null as
 * unset. Each field is filled by the loader through the key in its PListField annotation, not
 * through its Java name.
 */
package com.prinorix.manager.configuration.forms;

import com.prinorix.manager.configuration.BaseConfigEntity;
import com.prinorix.manager.configuration.plist.PListField;
import com.google.gson.annotations.SerializedName;

public class RowInForm extends BaseConfigEntity {
    @PListField("secure")
    private Boolean secure;
    @PListField("age_restricted")
    private Boolean ageRestricted;
    @PListField("submit")
    private Boolean submit;
    @PListField("type")
    private String type;
    /**
     * The key is "return", a Java keyword that cannot be a field name, so both the plist
     * annotation and the Gson name map it onto mReturn.
     */
    @PListField("return")
    @SerializedName("return")
    private String mReturn;
    @PListField("optional")
    private Boolean optional;
    @PListField("placeholder")
    private String placeholder;
    @PListField("parameter")
    private String parameter;
    @PListField("style")
    private String style;
    @PListField("link")
    private String link;
    @PListField("text")
    private String text;
    @PListField("error")
    private String error;
    /**
     * The plist key is all lower case while the field is camel case; the loader looks up the
     * annotation value, never the field name.
     */
    @PListField("screenname")
    private Boolean screenName;
    @PListField("validation")
    private String validation;
    @PListField("keyboard")
    private String keyboard;
    @PListField("date")
    private Boolean date;
    @PListField("autofill")
    private String autoFill;

    public String getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public String getLink() {
        return link;
    }

    public String getStyle() {
        return style;
    }

    public String getParameter() {
        return parameter;
    }

    public String getPlaceHolder() {
        return placeholder;
    }

    public Boolean getOptional() {
        return optional;
    }

    public String getReturn() {
        return mReturn;
    }

    public Boolean getSecure() {
        return secure;
    }

    public Boolean getAgeRestricted() {
        return ageRestricted;
    }

    public Boolean getSubmit() {
        return submit;
    }

    public String getError() {
        return error;
    }

    public Boolean getScreenName() {
        return screenName;
    }

    public String getValidation() {
        return validation;
    }

    public String getKeyboard() {
        return keyboard;
    }

    public Boolean getDate() {
        return date;
    }

    public String getAutoFill() {
        return autoFill;
    }
}
