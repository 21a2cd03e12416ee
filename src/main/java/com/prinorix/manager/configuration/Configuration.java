/*
 * Root of the loaded configuration tree, where each field is filled from one plist key and points
 * on to further entities such as requests, forms, sections, menu items, services, categories and
 * the scheme. Every field also has a setter, so the tree can be built or patched in code as well
 * as loaded.
 */
package com.prinorix.manager.configuration;

import android.support.annotation.Nullable;

import com.prinorix.manager.configuration.forms.Form;
import com.prinorix.manager.configuration.plist.PListField;

import java.util.List;
import java.util.Map;

@SuppressWarnings("WeakerAccess")
public final class Configuration extends BaseConfigEntity {

    @PListField("routing_protocol")
    private String routingProtocol;

    /**
     * mapOf names the value class of the map, matching the generic type, so each entry can be
     * built as a Request; forms, services and categories follow the same pattern.
     */
    @PListField(mapOf = Request.class, value = "requests")
    private Map<String, Request> requests;

    @PListField(mapOf = Form.class, value = "forms")
    private Map<String, Form> forms;

    /**
     * listOf names the element class in the same way for list fields such as sections and menu.
     */
    @PListField(listOf = Section.class, value = "sections")
    private List<Section> sections;

    @PListField(listOf = MenuItem.class, value = "menu")
    private List<MenuItem> menu;

    @PListField(mapOf = Service.class, value = "services")
    private Map<String, Service> services;

    @PListField("authentication")
    private Authentication authentication;

    @PListField("authentication_web_example")
    private AuthenticationWebExample authenticationWebExample;

    @PListField(mapOf = Category.class, value = "categories")
    private Map<String, Category> categories;

    @PListField("scheme")
    private Scheme scheme;

    /**
     * Boxed, so it stays null when nothing sets it rather than falling back to zero.
     */
    @PListField("refresh_interval")
    private Integer refreshInterval;

    public final void setRoutingProtocol(String value) {
        this.routingProtocol = value;
    }

    public final String getRoutingProtocol() {
        return routingProtocol;
    }

    /**
     * Setters store the given reference itself, so later changes to a passed map or list show
     * through the matching getter.
     */
    public final void setRequests(Map<String, Request> value) {
        this.requests = value;
    }

    public final Map<String, Request> getRequests() {
        return requests;
    }

    public final void setSections(List<Section> value) {
        this.sections = value;
    }

    public final List<Section> getSections() {
        return sections;
    }

    public final void setMenu(List<MenuItem> value) {
        this.menu = value;
    }

    public final List<MenuItem> getMenu() {
        return menu;
    }

    public final void setServices(Map<String, Service> value) {
        this.services = value;
    }

    public final Map<String, Service> getServices() {
        return services;
    }

    public final void setAuthentication(Authentication value) {
        this.authentication = value;
    }

    public final Authentication getAuthentication() {
        return authentication;
    }

    public final void setAuthenticationWebExample(AuthenticationWebExample value) {
        this.authenticationWebExample = value;
    }

    public final AuthenticationWebExample getAuthenticationWebExample() {
        return authenticationWebExample;
    }

    public final void setCategories(Map<String, Category> value) {
        this.categories = value;
    }

    public final Map<String, Category> getCategories() {
        return categories;
    }

    public final void setScheme(Scheme value) {
        this.scheme = value;
    }

    public final Scheme getScheme() {
        return scheme;
    }

    public final void setRefreshInterval(Integer value) {
        this.refreshInterval = value;
    }

    /**
     * No default is applied here, so callers must handle null.
     */
    @Nullable
    public final Integer getRefreshInterval() {
        return refreshInterval;
    }

    public final void setForms(Map<String, Form> forms) {
        this.forms = forms;
    }

    public final Map<String, Form> getForms() {
        return forms;
    }
}
