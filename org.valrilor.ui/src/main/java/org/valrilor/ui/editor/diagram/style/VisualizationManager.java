package org.valrilor.ui.editor.diagram.style;

import java.util.EnumMap;
import java.util.Map;

import org.valrilor.acme.core.extension.IAcmeElementExtension;
import org.valrilor.acme.core.globals.AcmeCategory;
import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.element.IAcmeElementInstance;
import org.valrilor.acme.element.IAcmeElementType;
import org.valrilor.acme.element.IAcmeElementTypeRef;
import org.valrilor.acme.model.DefaultAcmeModel;
import org.valrilor.ui.AcmeUIPlugin;
import org.valrilor.ui.editor.diagram.style.preference.VisPreferences;
import org.eclipse.jface.util.IPropertyChangeListener;

/**
 * Finds the style an element is drawn with, and registers listeners to style changes. An element's
 * own "element-visualization" user data wins; an instance otherwise takes the style of its first
 * declared type that has one, a type the style of its first super type that has one, and the
 * rest the default style of their category (see defaultVisualization). The variants of the
 * style that apply to an instance are folded in.
 */
public class VisualizationManager {

    /** The user-data key under which styles are stored (see VisualizationXMLPersistence). */
    public static final String KEY = "element-visualization";

    /**
     * Holds the defaults built so far, keyed by category and guarded by the synchronized
     * defaultVisualization. Entries are never replaced, so preferences read once stay in use for
     * the life of the class.
     */
    private static final Map<AcmeCategory, ElementVisualization> DEFAULTS = new EnumMap<>(AcmeCategory.class);

    private VisualizationManager() {
    }

    /**
     * @return the style to draw element with; null for an element drawn without one (a system or
     *         a representation, for example) that has none of its own
     */
    public static ElementVisualization getVisualization(IAcmeElement element) {
        ElementVisualization vis = findVisualization(element);
        if (vis == null) {
            vis = defaultVisualization(element.getCategory());
        }
        // Only instances get variants folded in. A type is drawn with its plain style.
        if (vis != null && element instanceof IAcmeElementInstance) {
            vis = vis.getVariantToApply(element);
        }
        return vis;
    }

    /**
     * The style stored on the element itself or inherited from its types, or null.
     */
    private static ElementVisualization findVisualization(IAcmeElement element) {
        IAcmeElementExtension data = element.getUserData(KEY);
        if (data instanceof ElementVisualization) {
            return (ElementVisualization) data;
        }
        // Instances search their declared types and types search their super types. Other elements
        // inherit nothing.
        Iterable<? extends IAcmeElementTypeRef<?>> types = null;
        if (element instanceof IAcmeElementInstance) {
            types = ((IAcmeElementInstance<?, ?>) element).getDeclaredTypes();
        }
        else if (element instanceof IAcmeElementType) {
            types = ((IAcmeElementType<?, ?>) element).getSuperTypes();
        }
        if (types != null) {
            for (IAcmeElementTypeRef<?> ref : types) {
                // An unsatisfied reference has no type to ask. A reference back to the element
                // itself is skipped because it would recurse without end.
                if (ref.isSatisfied() && ref.getElementType() != element) {
                    ElementVisualization vis = findVisualization(ref.getElementType());
                    if (vis != null) {
                        return vis;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The style of a category for elements without one: the style stored on the model's default
     * type of the category (by the style preference pages), else the one the preferences hold for
     * components, connectors, ports and roles, else for generic elements the generic built-in
     * style; other categories have no default style (null).
     */
    static synchronized ElementVisualization defaultVisualization(AcmeCategory category) {
        // 6 selects the GenericVisualization case. The other values are the style numbers handed
        // to VisPreferences.visFromStore.
        int style = 6;
        IAcmeElement defaultType = null;
        switch (category) {
            case ACME_COMPONENT:
            case ACME_COMPONENT_TYPE:
                style = 1;
                defaultType = DefaultAcmeModel.defaultComponentType();
                break;
            case ACME_CONNECTOR:
            case ACME_CONNECTOR_TYPE:
                style = 2;
                defaultType = DefaultAcmeModel.defaultConnectorType();
                break;
            case ACME_PORT:
            case ACME_PORT_TYPE:
                style = 3;
                defaultType = DefaultAcmeModel.defaultPortType();
                break;
            case ACME_ROLE:
            case ACME_ROLE_TYPE:
                style = 4;
                defaultType = DefaultAcmeModel.defaultRoleType();
                break;
            case ACME_ELEMENT:
            case ACME_ELEMENT_TYPE:
                break;
            // Every category outside these five pairs has no default style.
            default:
                return null;
        }
        // A style stored on the default type takes precedence over the cache and is not cached, so
        // edits to it take effect at once.
        if (defaultType != null && defaultType.getUserData(KEY) instanceof ElementVisualization) {
            return (ElementVisualization) defaultType.getUserData(KEY);
        }
        // Kept under the default type's category, so that the instances and the types of a kind
        // share the style the preference pages tell of its replacement.
        AcmeCategory key = defaultType != null ? defaultType.getCategory() : category;
        ElementVisualization vis = DEFAULTS.get(key);
        if (vis == null) {
            // Generic elements have no default type, so they are keyed by their own category.
            // ACME_ELEMENT and ACME_ELEMENT_TYPE therefore get separate generic instances.
            vis = style == 6 ? new GenericVisualization()
                    : VisPreferences.visFromStore(AcmeUIPlugin.getDefault().getPreferenceStore(), style, false);
            DEFAULTS.put(key, vis);
        }
        return vis;
    }

    /**
     * listener hears of every change of vis.
     */
    public static void addChangeListener(Visualization vis, IPropertyChangeListener listener) {
        vis.addChangeListener(listener);
    }

    public static void removeChangeListener(Visualization vis, IPropertyChangeListener listener) {
        vis.removeChangeListener(listener);
    }
}
