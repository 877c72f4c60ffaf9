/*
 * Tests the rules that styles rest on, using model objects built as dynamic proxies. It covers
 * whether a variant applies to a component, by comparing a property or by the enclosing system's
 * type. It also covers how operators are looked up, how a visualization batches change events and
 * stays silent while copying, and how an attribute map falls back to its delegate.
 */
package org.valrilor.ui.editor.diagram.style;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.valrilor.acme.core.type.IAcmeIntValue;
import org.valrilor.acme.core.type.IAcmeStringValue;
import org.valrilor.acme.element.IAcmeComponent;
import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.acme.element.property.IAcmeProperty;
import org.valrilor.acme.element.property.IAcmePropertyValue;
import org.valrilor.ui.editor.diagram.style.VisualizationVariant.OperatorT;
import org.valrilor.ui.util.AttributeMap;
import org.eclipse.draw2d.geometry.Point;
import org.junit.jupiter.api.Test;

/**
 * The rules styles rest on: which variants apply to an element, when style changes are
 * announced, and how drawing attributes fall back to a delegate.
 */
class StyleRulesTest {

    /** An object of the given interface answering the named methods (others give null). */
    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, Map<String, Function<Object[], Object>> answers) {
        // Answers are looked up by method name alone, so overloads share one answer. hashCode and
        // equals get fixed answers, 0 and identity. Any other method returns null, which a Proxy
        // turns into a NullPointerException when the method returns a primitive.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, args) -> {
            Function<Object[], Object> answer = answers.get(m.getName());
            return answer != null ? answer.apply(args) : m.getName().equals("hashCode") ? 0 : m.getName().equals("equals") ? p == args[0] : null;
        });
    }

    private static IAcmePropertyValue intValue(int v) {
        return fake(IAcmeIntValue.class, Map.of("getValue", a -> v));
    }

    /** A component in a system of type "Secure" with the property load = 7 and name = "db". */
    private static IAcmeComponent component() {
        // The system declares only the type Secure. The component answers getProperty with load or
        // name, and null for any other name.
        IAcmeSystem system = fake(IAcmeSystem.class, Map.of("declaresType", a -> "Secure".equals(a[0])));
        IAcmeProperty load = fake(IAcmeProperty.class, Map.of("getValue", a -> intValue(7)));
        IAcmeProperty name = fake(IAcmeProperty.class,
                Map.of("getValue", a -> fake(IAcmeStringValue.class, Map.of("getValue", b -> "db"))));
        return fake(IAcmeComponent.class, Map.of("getParent", a -> system,
                "getProperty", a -> "load".equals(a[0]) ? load : "name".equals(a[0]) ? name : null));
    }

    private static VisualizationVariant propertyVariant(String property, String operator, IAcmePropertyValue value) {
        VisualizationVariant v = new VisualizationVariant();
        v._property = property;
        // The fields are set directly, and an unknown operator name leaves _operator null.
        v._operator = OperatorT.operatorNameToValue(operator);
        v._value = value;
        return v;
    }

    @Test
    void variantsApplyByPropertyComparisonOrEnclosingType() {
        IAcmeComponent c = component();
        // With load = 7, both 7 > 5 and 7 <= 7 hold, while 7 == 8 does not. The name "db" != "web"
        // holds, so string values compare too.
        assertTrue(propertyVariant("load", ">", intValue(5)).appliesTo(c));
        assertTrue(propertyVariant("load", "<=", intValue(7)).appliesTo(c));
        assertFalse(propertyVariant("load", "==", intValue(8)).appliesTo(c));
        assertTrue(propertyVariant("name", "!=", fake(IAcmeStringValue.class, Map.of("getValue", a -> "web"))).appliesTo(c));
        // a missing property, value or operator never applies
        assertFalse(propertyVariant("size", ">", intValue(0)).appliesTo(c));
        // The component has no size property and ~ names no operator, so both cases give false
        // rather than throwing.
        assertFalse(propertyVariant("load", "~", intValue(0)).appliesTo(c));
        VisualizationVariant contextual = new VisualizationVariant();
        // With _type 1, the variant tests the enclosing system through declaresType: Secure is
        // declared and Public is not.
        contextual._type = 1;
        contextual._contextType = "Secure";
        assertTrue(contextual.appliesTo(c));
        contextual._contextType = "Public";
        assertFalse(contextual.appliesTo(c));
    }

    @Test
    void operatorsAreReadBySymbolOrName() {
        // Both the symbol and the constant's name are accepted, toString gives the symbol, and an
        // unknown word gives null.
        assertEquals(OperatorT.GREATER_EQUAL, OperatorT.operatorNameToValue(">="));
        assertEquals(OperatorT.NOT_EQUAL, OperatorT.operatorNameToValue("NOT_EQUAL"));
        assertEquals("<", OperatorT.LESS.toString());
        assertNull(OperatorT.operatorNameToValue("like"));
    }

    /** A style whose copy is a new style; it records what it announces. */
    private static class Recorded extends Visualization {
        final List<Object> heard = new ArrayList<Object>();

        Recorded() {
            // Each instance registers its own listener, so a copy records into its own list.
            VisualizationManager.addChangeListener(this, e -> heard.add(e.getProperty()));
        }

        @Override
        public Visualization copy() {
            return new Recorded();
        }
    }

    @Test
    void changesAreAnnouncedOnceABlockEndsAndNotWhileCopying() {
        Recorded vis = new Recorded();
        // Blocks nest, so the two changes fired inside are announced once, only after the outer
        // end, which also marks the style dirty.
        vis.beginChangeBlock();
        vis.beginChangeBlock();
        vis.firePropertyChange("$VisChanged$", vis);
        vis.firePropertyChange("$VisChanged$", vis);
        vis.endChangeBlock();
        assertTrue(vis.heard.isEmpty());
        vis.endChangeBlock();
        assertEquals(List.of("$VisChanged$"), vis.heard);
        assertTrue(vis.isDirty());

        vis.setDirty(false);
        // While _copying is set, a fired change is neither announced nor marks the style dirty.
        vis._copying = true;
        vis.firePropertyChange("$VisChanged$", vis);
        assertEquals(1, vis.heard.size());
        assertFalse(vis.isDirty());
        // a block without changes announces nothing
        vis._copying = false;
        vis.beginChangeBlock();
        vis.endChangeBlock();
        assertEquals(1, vis.heard.size());
        // Expects clone to yield the subclass that the overridden copy builds.
        assertTrue(vis.clone() instanceof Recorded);
    }

    @Test
    void attributesFallBackToTheDelegateOnlyForKeysTheMapLacks() {
        AttributeMap delegate = new AttributeMap();
        delegate.put("DRAWING_CENTER", new Point(1, 2));
        delegate.put("DRAWING_ROTATION", 0.5);
        delegate.put("SIGNAL_ERROR", Boolean.TRUE);
        AttributeMap map = new AttributeMap();
        map.setDelegate(delegate);
        // The map overrides two of the delegate's three keys: DRAWING_CENTER with a point and
        // SIGNAL_ERROR with a string.
        map.put("DRAWING_CENTER", new Point(3, 4));
        map.put("SIGNAL_ERROR", "yes");

        // The map's own value wins, while DRAWING_ROTATION exists only in the delegate and is read
        // from there.
        assertEquals(new Point(3, 4), map.getPoint("DRAWING_CENTER"));
        assertEquals(0.5, map.getDouble("DRAWING_ROTATION"));
        // a key held with a value of another kind hides the delegate's value
        assertFalse(map.hasBoolean("SIGNAL_ERROR"));
        // Once the map no longer holds the key, the delegate's TRUE is found.
        map.remove("SIGNAL_ERROR");
        assertTrue(map.getBoolean("SIGNAL_ERROR"));
        assertFalse(map.hasDimension("DRAWING_SIZE"));
    }
}
