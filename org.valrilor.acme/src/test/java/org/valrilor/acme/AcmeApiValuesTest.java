/*
 * These tests check the value classes of the model API without building a model. They cover
 * keyword lookup in the language configuration, the names that anonymous set, sequence and record
 * types give themselves, the typechecks predicate of TypeCheckingState, and a binding that has
 * only its outer end.
 */
package org.valrilor.acme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.valrilor.acme.core.globals.AcmeLanguageConfig;
import org.valrilor.acme.core.type.IAcmeRecordField;
import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.model.util.UMBinding;
import org.valrilor.acme.model.util.core.UMEnumType;
import org.valrilor.acme.model.util.core.UMRecordField;
import org.valrilor.acme.model.util.core.UMRecordType;
import org.valrilor.acme.model.util.core.UMSequenceType;
import org.valrilor.acme.model.util.core.UMSetType;
import org.valrilor.acme.type.TypeCheckingState;

/** The few rules the model API's own value classes carry. */
class AcmeApiValuesTest {

    /**
     * Acme keywords match in any case, so both "Component" and "SYSTEM" count. The Armani list is
     * separate: "component" is refused there even though it is an Acme keyword.
     */
    @Test
    void reservedWordsAreMatchedWithoutCase() {
        assertTrue(AcmeLanguageConfig.isAcmeKeyword("Component"));
        assertTrue(AcmeLanguageConfig.isAcmeKeyword("SYSTEM"));
        assertFalse(AcmeLanguageConfig.isAcmeKeyword("client"));
        assertTrue(AcmeLanguageConfig.isArmaniKeyword("ForAll"));
        assertFalse(AcmeLanguageConfig.isArmaniKeyword("component"));
    }

    @Test
    void anonymousTypesAreNamedInAcmeNotation() {
        // A LinkedHashMap keeps insertion order, so mode prints before tag in the record name.
        // With a HashMap the expected string could fail on field order alone.
        Map<String, IAcmeRecordField> fields = new LinkedHashMap<String, IAcmeRecordField>();
        fields.put("mode", new UMRecordField("mode",
                new UMSetType(new UMEnumType(Arrays.asList("a", "b"))), null));
        // A field with no type prints as its bare name followed by "; ", as the expected string
        // shows for tag.
        fields.put("tag", new UMRecordField("tag", null, null));
        assertEquals("record [mode : set {enum {a, b}}; tag; ]",
                new UMRecordType(fields).getName());

        // A sequence without a parameter type is named just "sequence". After the parameter is
        // set, the name is recomputed to "sequence <set>", where the untyped set prints without
        // braces.
        UMSequenceType sequence = new UMSequenceType(null);
        assertEquals("sequence", sequence.getName());
        sequence.setSequenceParameterType(new UMSetType(null));
        assertEquals("sequence <set>", sequence.getName());
    }

    @Test
    void onlyTypechecksAndTrueCountAsHolding() {
        // The loop runs over every enum constant, so any state added later is checked too. Only
        // TYPECHECKS and TRUE may report true, and the state's name labels any failure.
        for (TypeCheckingState state : TypeCheckingState.values()) {
            assertEquals(state == TypeCheckingState.TYPECHECKS || state == TypeCheckingState.TRUE,
                    state.typechecks(), state.name());
        }
    }

    @Test
    void unboundBindingPointHasNoInnerEnd() {
        // The proxy answers "p" to getName and null to every other method, which lets the outer
        // reference's name be checked against "p".
        IAcmeElement port = (IAcmeElement) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { IAcmeElement.class }, (proxy, method,
                        args) -> "getName".equals(method.getName()) ? "p" : null);
        // A null inner end leaves the inner reference unsatisfied with a null target, while the
        // outer reference is satisfied and points at the port.
        UMBinding binding = new UMBinding(port, null);
        assertTrue(binding.getOuterReference().isSatisfied());
        assertSame(port, binding.getOuterReference().getTarget());
        assertEquals("p", binding.getOuterReference().getReferencedName());
        assertFalse(binding.getInnerReference().isSatisfied());
        assertNull(binding.getInnerReference().getTarget());
    }
}
