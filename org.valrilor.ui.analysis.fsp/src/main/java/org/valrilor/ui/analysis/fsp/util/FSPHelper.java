package org.valrilor.ui.analysis.fsp.util;

import java.util.List;

/**
 * Writes the statements of an FSP specification, the input language of the LTSA analysis tool:
 * constants, ranges, primitive and composite processes, and the LTSA menus, fluents and asserts.
 * Each method returns one statement without a trailing line separator.
 */
public class FSPHelper {

    /** The line separator between statements. */
    public static final String NL = System.getProperty("line.separator");

    /**
     * Returns a constant definition, e.g. "const N = 3".
     */
    public static String exportConstant(String name, String value) {
        return "const " + name + " = " + value;
    }

    /**
     * Returns a range definition, e.g. "range R = 0..3".
     */
    public static String exportRange(String name, String lower, String upper) {
        return "range " + name + " = " + lower + ".." + upper;
    }

    /**
     * Returns a primitive process definition, e.g. "P = (a -> P).".
     */
    public static String exportPrimitiveProcess(String name, String body) {
        // Process definitions end with "."; constants, ranges and LTSA statements here carry no
        // terminator.
        return name + " = " + body + ".";
    }

    /**
     * Returns a composite process definition relabelled by the given "new/old" renames, e.g.
     * "||SYS = (P || Q)/{x/a, y/b}."; with no renames the relabelling is left out.
     */
    public static String exportCompositeProcess(String name, String body, List<String> renames) {
        // The body is parenthesised even without renames, e.g. "||SYS = (P || Q).", so a
        // relabelling appended next applies to the whole composition.
        StringBuilder sb = new StringBuilder("||").append(name).append(" = (").append(body).append(")");
        // renames must not be null; an empty list is the way to ask for no relabelling.
        if (!renames.isEmpty()) {
            sb.append("/{").append(String.join(", ", renames)).append("}");
        }
        return sb.append(".").toString();
    }

    /**
     * Returns an LTSA statement introduced by the keyword, e.g. "menu RUN = {a, b}" or
     * "fluent F = <a, b>".
     */
    public static String exportLTSAGeneric(String keyword, String name, String spec) {
        return keyword + " " + name + " = " + spec;
    }
}
