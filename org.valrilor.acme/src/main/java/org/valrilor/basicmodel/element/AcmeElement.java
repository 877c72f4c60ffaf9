package org.valrilor.basicmodel.element;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import org.valrilor.acme.core.IAcmeType;
import org.valrilor.acme.core.exception.AcmeIllegalNameException;
import org.valrilor.acme.core.exception.AcmeVisitorException;
import org.valrilor.acme.core.extension.IAcmeElementExtension;
import org.valrilor.acme.core.globals.AcmeLanguageConfig;
import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.element.IAcmeElementVisitor;
import org.valrilor.acme.model.DefaultAcmeModel;
import org.valrilor.acme.model.IAcmeCommandFactory;
import org.valrilor.acme.model.IAcmeContext;
import org.valrilor.acme.model.event.IAcmeEventListener;
import org.valrilor.acme.model.scope.IAcmeScope;
import org.valrilor.basicmodel.core.AcmeObject;
import org.valrilor.basicmodel.model.AcmeModel;

/**
 * Base of the named elements of a basic model. An element is a naming scope: its named children
 * (ports, properties, types, ...) are found by {@link #lookupName(String, boolean)}, and a new
 * child must have a legal name that none of them has. Children are attached with
 * {@link #addChild(AcmeObject)} and detached with {@link #removeChild(AcmeObject)}; the typed
 * create and add methods of the subclasses go through them. None of these methods fires events:
 * the commands of the model's command factory do.
 */
public abstract class AcmeElement extends AcmeObject implements IAcmeElement {

    /**
     * A letter or underscore, then letters, digits, underscores or hyphens. "rpc-caller" is legal;
     * "2nd" and "a.b" are not. Excluding dots keeps a name from being split by lookupName.
     */
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_\\-]*");

    private String m_name;
    private AcmeElement m_parent;
    private final Map<String, IAcmeElementExtension> m_userData =
            new HashMap<String, IAcmeElementExtension>();
    /**
     * Iterators over a copy-on-write list see a snapshot, so listeners may be added or removed
     * while the list is walked.
     */
    private final CopyOnWriteArrayList<IAcmeEventListener> m_listeners =
            new CopyOnWriteArrayList<IAcmeEventListener>();

    protected AcmeElement(AcmeModel model, String name) {
        super(model);
        m_name = name;
    }

    @Override
    public String getName() {
        return m_name;
    }

    /**
     * Renames the element without checking the name; see {@link #checkNewName(String, Object)}.
     */
    public void setName(String name) {
        // Children are collected afresh on every lookup, so the new name is found at once. It is
        // not checked against the parent's other children.
        m_name = name;
        markChanged();
    }

    @Override
    public AcmeElement getParent() {
        return m_parent;
    }

    /**
     * Sets the element this one is declared in. A removed element keeps its parent, so that it
     * can be put back.
     */
    public void setParent(AcmeElement parent) {
        m_parent = parent;
    }

    @Override
    public String getQualifiedName() {
        // A port send of component client in system S gives "S.client.send". An element with no
        // parent gives its bare name.
        return m_parent == null ? m_name : m_parent.getQualifiedName() + "." + m_name;
    }

    @Override
    public IAcmeCommandFactory getCommandFactory() {
        return getModel().getCommandFactory();
    }

    @Override
    public IAcmeContext getContext() {
        return getModel();
    }

    @Override
    public IAcmeElementExtension getUserData(String key) {
        return m_userData.get(key);
    }

    /**
     * Stores user data under the key; null removes it.
     */
    public void setUserData(String key, IAcmeElementExtension data) {
        if (data == null) {
            m_userData.remove(key);
        } else {
            m_userData.put(key, data);
        }
    }

    @Override
    public void addEventListener(IAcmeEventListener listener) {
        // Registered once however often it is added, so that one removal ends it.
        m_listeners.addIfAbsent(listener);
    }

    @Override
    public void removeEventListener(IAcmeEventListener listener) {
        m_listeners.remove(listener);
    }

    /**
     * Returns the listeners registered on this element.
     */
    public List<IAcmeEventListener> getEventListeners() {
        // This is the live list itself, so changes made through it change the registration.
        return m_listeners;
    }

    @Override
    public Map<String, Object> getNamedChildren() {
        // Built anew on each call. The insertion order follows the order in which subclasses add
        // children, and a later child with the same name replaces an earlier one.
        Map<String, Object> children = new LinkedHashMap<String, Object>();
        collectChildren(children);
        return children;
    }

    /**
     * Puts the named children of the element into the map, keyed by name.
     */
    protected void collectChildren(Map<String, Object> children) {
    }

    /**
     * Attaches a child (a port to a component, a property to a bearer, ...) and makes this element
     * its parent.
     * @throws IllegalArgumentException if the element cannot hold that kind of child
     */
    public void addChild(AcmeObject child) {
        // Each subclass handles its own kinds and passes the rest to super, so only a kind that
        // nothing accepts reaches this.
        throw new IllegalArgumentException(getCategory().toPrettyString() + " " + m_name
                + " cannot hold " + child);
    }

    /**
     * Detaches a child attached with {@link #addChild(AcmeObject)}.
     */
    public void removeChild(AcmeObject child) {
        throw new IllegalArgumentException(getCategory().toPrettyString() + " " + m_name
                + " does not hold " + child);
    }

    /**
     * Attaches an element child to the collection and to this element.
     */
    protected <E extends AcmeElement> void adopt(Collection<E> children, E child) {
        // The parent is set after the child is added. Both happen before the change is marked.
        children.add(child);
        child.setParent(this);
        markChanged();
    }

    /**
     * Detaches a child from the collection.
     */
    protected <E extends AcmeObject> void drop(Collection<E> children, E child) {
        // The parent is left set, so the child can be put back. A null child changes no collection
        // but still marks a change.
        children.remove(child);
        markChanged();
    }

    /**
     * Returns the element of the collection with the given name, or null.
     */
    protected static <E extends AcmeElement> E find(Collection<E> elements, String name) {
        // The first match wins. A null name matches nothing and gives null.
        for (E element : elements) {
            if (element.getName().equals(name)) {
                return element;
            }
        }
        return null;
    }

    /**
     * Checks that a name may be given to a new child of this element, or to the child
     * {@code renamed}: it must be an identifier, not an Acme or Armani keyword, and not the name
     * of another child.
     * @throws AcmeIllegalNameException if it may not
     */
    public void checkNewName(String name, Object renamed) throws AcmeIllegalNameException {
        checkLegalName(name);
        // Passing the child being renamed lets it keep or take back its own name. Any other holder
        // of the name is refused.
        Object taken = getNamedChildren().get(name);
        if (taken != null && taken != renamed) {
            throw new AcmeIllegalNameException("The name " + name + " is already used in "
                    + getQualifiedName());
        }
    }

    /**
     * Checks that a name is an identifier and not an Acme or Armani keyword.
     * @throws AcmeIllegalNameException if it is not
     */
    public static void checkLegalName(String name) throws AcmeIllegalNameException {
        // Null is refused as illegal rather than failing later.
        if (name == null || !IDENTIFIER.matcher(name).matches()) {
            throw new AcmeIllegalNameException("Not a legal Acme name: " + name);
        }
        if (AcmeLanguageConfig.isAcmeKeyword(name) || AcmeLanguageConfig.isArmaniKeyword(name)) {
            throw new AcmeIllegalNameException("A reserved word cannot be a name: " + name);
        }
    }

    /**
     * Makes an unchecked exception of a refused name, for the create methods whose callers have
     * checked the name already.
     */
    protected static IllegalArgumentException refused(AcmeIllegalNameException e) {
        // The checked exception is kept as the cause.
        return new IllegalArgumentException(e.getMessage(), e);
    }

    @Override
    public Object lookupName(String name) {
        return lookupName(name, false);
    }

    /**
     * Looks a dotted name up: its first part among the children, then (if transitive) among the
     * types visible here, in the enclosing elements, and in the model and the default family; the
     * other parts inside what the first part names.
     */
    @Override
    public Object lookupName(String name, boolean transitive) {
        // "client.send": "client" is looked up first, then "send" is looked up inside what
        // "client" names.
        int dot = name.indexOf('.');
        String head = dot < 0 ? name : name.substring(0, dot);
        Object found = getNamedChildren().get(head);
        if (found == null && transitive) {
            found = ownVisibleType(head);
            if (found == null) {
                if (m_parent != null) {
                    // The whole dotted name goes to the parent, which then resolves the full path
                    // from its own scope.
                    return m_parent.lookupName(name, true);
                }
                found = getModel().lookupName(name);
                // The default family is tried only for a simple name. A dotted name that the model
                // does not know gives null.
                return found != null || dot >= 0 ? found : DefaultAcmeModel.defaultFamily().getType(name);
            }
        }
        if (found == null || dot < 0) {
            return found;
        }
        // Later parts are looked up non-transitively, so they never leave the scope the first part
        // names. A non-scope gives null.
        return found instanceof IAcmeScope
                ? ((IAcmeScope) found).lookupName(name.substring(dot + 1), false) : null;
    }

    /**
     * Returns the type of the given simple name that this element itself makes visible (a family
     * its types and those of its super families, a system those of its families), or null.
     */
    protected IAcmeType ownVisibleType(String name) {
        return null;
    }

    /**
     * Finds the type a type name written in this element stands for: "Fam.T" in family Fam,
     * otherwise a type visible here or in an enclosing element, a family of the model, or a type
     * of the default family.
     * @return the type, or null if there is none
     */
    public IAcmeType findType(String name) {
        // "Fam.T" splits at the last dot. The qualifier is looked up only in the model and must be
        // an AcmeFamily. A name that starts with a dot takes the simple path.
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            Object scope = getModel().lookupName(name.substring(0, dot));
            return scope instanceof AcmeFamily ? ((AcmeFamily) scope).findType(name.substring(dot + 1))
                    : null;
        }
        // The innermost element is searched first, so a nearer type hides one of the same name
        // further out.
        for (AcmeElement element = this; element != null; element = element.m_parent) {
            IAcmeType type = element.ownVisibleType(name);
            if (type != null) {
                return type;
            }
        }
        AcmeFamily family = getModel().getFamily(name);
        // A family's name gives the family itself.
        return family != null ? family : DefaultAcmeModel.defaultFamily().getType(name);
    }

    /**
     * Resolves the name references the element holds again; the model's
     * {@link org.valrilor.basicmodel.model.ReferenceRevalidatorVisitor} calls it on every element.
     */
    public void revalidateReferences() {
    }

    @Override
    public void visit(IAcmeElementVisitor visitor, Object data) throws AcmeVisitorException {
        // Preorder, depth-first, in collectChildren order. Only children that are AcmeElements are
        // visited.
        visitor.preVisit(this, data);
        for (Object child : getNamedChildren().values()) {
            if (child instanceof AcmeElement) {
                ((AcmeElement) child).visit(visitor, data);
            }
        }
    }

    @Override
    public String toString() {
        return getCategory().toPrettyString() + " " + getQualifiedName();
    }
}
