package org.valrilor.acme.core.globals;

/**
 * The kind of an Acme model element, as returned by {@code IAcmeElement.getCategory()}.
 */
public enum AcmeCategory {
    ACME_SYSTEM("System"),
    ACME_COMPONENT("Component"),
    ACME_CONNECTOR("Connector"),
    ACME_PORT("Port"),
    ACME_ROLE("Role"),
    ACME_ELEMENT("Element"),
    ACME_FAMILY("Family"),
    /**
     * Each kind has a type category. gatherSuitableTypes maps an instance kind to it.
     */
    ACME_COMPONENT_TYPE("Component Type"),
    ACME_CONNECTOR_TYPE("Connector Type"),
    ACME_PORT_TYPE("Port Type"),
    ACME_ROLE_TYPE("Role Type"),
    ACME_ELEMENT_TYPE("Element Type"),
    ACME_PROPERTY("Property"),
    ACME_REPRESENTATION("Representation"),
    ACME_DESIGN_RULE("Design Rule"),
    ACME_VIEW("View"),
    ACME_GROUP("Group");

    /**
     * The label for people; name() still gives the constant, e.g. ACME_PORT_TYPE.
     */
    private final String m_prettyString;

    private AcmeCategory(String prettyString) {
        m_prettyString = prettyString;
    }

    /**
     * Returns the name of the category for people, e.g. "Component Type".
     */
    public String toPrettyString() {
        return m_prettyString;
    }
}
