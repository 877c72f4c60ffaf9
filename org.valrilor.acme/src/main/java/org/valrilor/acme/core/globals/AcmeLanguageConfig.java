package org.valrilor.acme.core.globals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The reserved words of the Acme language and of its Armani design-rule language (the keywords of
 * the grammar in src/main/jjtree/ArmaniParser.jjt; keep both in step). A reserved word
 * cannot name an element, since the design could then not be read back. Words are matched without
 * regard to case, as the parser does.
 */
public class AcmeLanguageConfig {

    /**
     * Entries must be lower case, since lookups lower-case the word first. An entry with a capital
     * would never match.
     */
    private static final Set<String> ACME_KEYWORDS = new HashSet<String>(Arrays.asList(
            "analysis", "any", "attachment", "attachments", "bindings", "boolean", "component",
            "connector", "design", "element", "enum", "extended", "extends", "false", "family",
            "float", "heuristic", "import", "int", "invariant", "new", "port", "ports",
            "properties", "property", "record", "representation", "role", "roles", "rule",
            "sequence", "set", "string", "style", "system", "to", "true", "type", "view", "with"));

    private static final Set<String> ARMANI_KEYWORDS = new HashSet<String>(Arrays.asList(
            "and", "collect", "exists", "forall", "in", "or", "select", "unique"));

    private AcmeLanguageConfig() {
    }

    /**
     * Whether the word is reserved in Acme, e.g. "component" or "Port".
     */
    public static boolean isAcmeKeyword(String word) {
        // Locale.ROOT keeps the check independent of the default locale; under a Turkish locale
        // "INT" would lower to a dotless i and miss. A null word throws NullPointerException.
        return ACME_KEYWORDS.contains(word.toLowerCase(Locale.ROOT));
    }

    /**
     * Whether the word is reserved in Armani design-rule expressions, e.g. "forall".
     */
    public static boolean isArmaniKeyword(String word) {
        return ARMANI_KEYWORDS.contains(word.toLowerCase(Locale.ROOT));
    }
}
