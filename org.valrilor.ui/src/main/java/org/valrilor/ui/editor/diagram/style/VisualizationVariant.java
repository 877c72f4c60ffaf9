package org.valrilor.ui.editor.diagram.style;

import org.valrilor.acme.core.type.IAcmeBooleanValue;
import org.valrilor.acme.core.type.IAcmeEnumValue;
import org.valrilor.acme.core.type.IAcmeFloatValue;
import org.valrilor.acme.core.type.IAcmeIntValue;
import org.valrilor.acme.core.type.IAcmeStringValue;
import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.element.IAcmeElementInstance;
import org.valrilor.acme.element.property.IAcmeProperty;
import org.valrilor.acme.element.property.IAcmePropertyBearer;
import org.valrilor.acme.element.property.IAcmePropertyValue;

/**
 * A conditional style: _style is folded into an element's style when the element meets the
 * condition, either a comparison of one of its properties with a value (_type 0), or being
 * contained in an element that declares a type (_type 1, contextual).
 */
public class VisualizationVariant {

    /**
     * The comparison of a property condition; toString gives the symbol written in the style XML.
     */
    public enum OperatorT {
        /**
         * These symbols are written to and read from the style XML, so changing one stops saved
         * conditions from being read back.
         */
        EQUAL("=="), NOT_EQUAL("!="), LESS("<"), LESS_EQUAL("<="), GREATER(">"), GREATER_EQUAL(">=");

        private final String m_symbol;

        OperatorT(String symbol) {
            m_symbol = symbol;
        }

        @Override
        public String toString() {
            return m_symbol;
        }

        /**
         * @return the operator written as name (its symbol or its constant name), or null
         */
        public static OperatorT operatorNameToValue(String name) {
            for (OperatorT op : values()) {
                // Both the symbol and the constant name match, so "<=" and "LESS_EQUAL" both give
                // LESS_EQUAL. The match is case-sensitive.
                if (op.m_symbol.equals(name) || op.name().equals(name)) {
                    return op;
                }
            }
            return null;
        }

        /**
         * comparison has the sign of a compareTo result: it is negative when the actual value is
         * below the wanted one.
         */
        boolean holds(int comparison) {
            switch (this) {
                case EQUAL:
                    return comparison == 0;
                case NOT_EQUAL:
                    return comparison != 0;
                case LESS:
                    return comparison < 0;
                case LESS_EQUAL:
                    return comparison <= 0;
                case GREATER:
                    return comparison > 0;
                // GREATER_EQUAL is the only constant left.
                default:
                    return comparison >= 0;
            }
        }
    }

    public String _name;

    public boolean _exclusive;

    /** 0: property condition; 1: contextual condition */
    public int _type = 0;

    public String _property;

    public OperatorT _operator;

    public IAcmePropertyValue _value;

    /** For a contextual condition: the type an enclosing element must declare. */
    public String _contextType;

    public ElementVisualization _style;

    /**
     * @return whether e meets the condition of this variant
     */
    public boolean appliesTo(IAcmeElement e) {
        if (_type == 1) {
            // Only the ancestors are checked, all the way to the root; the element itself is not.
            for (IAcmeElement p = e.getParent(); p != null; p = p.getParent()) {
                if (p instanceof IAcmeElementInstance && ((IAcmeElementInstance<?, ?>) p).declaresType(_contextType)) {
                    return true;
                }
            }
            return false;
        }
        // A condition whose operator or value could not be read on import has null here and never
        // applies.
        if (_operator == null || _value == null || !(e instanceof IAcmePropertyBearer)) {
            return false;
        }
        IAcmeProperty property = ((IAcmePropertyBearer) e).getProperty(_property);
        if (property == null || property.getValue() == null) {
            return false;
        }
        Object actual = plain(property.getValue());
        Object wanted = plain(_value);
        // Int and float values are both compared as doubles, so an int 3 equals a float 3.0.
        if (actual instanceof Number && wanted instanceof Number) {
            return _operator.holds(Double.compare(((Number) actual).doubleValue(), ((Number) wanted).doubleValue()));
        }
        if (actual instanceof String && wanted instanceof String) {
            // Strings compare lexicographically and case-sensitively, so "10" is less than "9".
            return _operator.holds(((String) actual).compareTo((String) wanted));
        }
        // Values of other or mixed kinds support only equality. A Boolean against a String makes
        // EQUAL false and NOT_EQUAL true.
        if (_operator == OperatorT.EQUAL || _operator == OperatorT.NOT_EQUAL) {
            return _operator.holds(actual.equals(wanted) ? 0 : 1);
        }
        return false;
    }

    /**
     * The Java value of a simple property value (Number, String or Boolean), else the value itself.
     */
    private static Object plain(IAcmePropertyValue v) {
        if (v instanceof IAcmeIntValue) {
            return ((IAcmeIntValue) v).getValue();
        }
        if (v instanceof IAcmeFloatValue) {
            return ((IAcmeFloatValue) v).getValue();
        }
        if (v instanceof IAcmeStringValue) {
            return ((IAcmeStringValue) v).getValue();
        }
        if (v instanceof IAcmeEnumValue) {
            return ((IAcmeEnumValue) v).getValue();
        }
        if (v instanceof IAcmeBooleanValue) {
            return ((IAcmeBooleanValue) v).getValue();
        }
        // Any other value is returned unchanged and compared with equals in appliesTo.
        return v;
    }
}
