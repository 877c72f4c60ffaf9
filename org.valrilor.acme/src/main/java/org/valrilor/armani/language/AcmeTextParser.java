package org.valrilor.armani.language;

import java.io.Reader;
import java.util.LinkedHashSet;
import java.util.Set;

import org.valrilor.acme.core.exception.AcmeException;
import org.valrilor.armani.parser.ASTAcmeCompUnit;
import org.valrilor.armani.parser.ArmaniParser;
import org.valrilor.armani.parser.ParseException;
import org.valrilor.armani.parser.SimpleNode;
import org.valrilor.armani.parser.Token;
import org.valrilor.armani.parser.TokenMgrError;

/**
 * Reads a whole design or a single property value with the ArmaniParser, and turns its syntax
 * errors into AcmeExceptions whose message names the line, the column, what was found and what
 * was expected.
 */
public class AcmeTextParser extends ArmaniParser {

    public AcmeTextParser(Reader reader) {
        super(reader);
    }

    /**
     * Parses a whole .acme text.
     */
    public ASTAcmeCompUnit design() throws AcmeException {
        try {
            return AcmeCompUnit();
        } catch (ParseException e) {
            throw syntaxError(e);
        } catch (TokenMgrError e) {
            // TokenMgrError is an Error, not a ParseException, so it needs its own catch. Its
            // message already names where the text could not be split into tokens.
            throw new AcmeException("Syntax error: " + e.getMessage());
        }
    }

    /**
     * Parses a text that holds one property value and nothing else, and returns its
     * AcmePropertyElement node.
     */
    public SimpleNode value() throws AcmeException {
        try {
            AcmePropertyElement();
            // getToken(1) looks at the next token without consuming it. AcmePropertyElement stops
            // after one complete value, so without this check any text after the value would be
            // ignored.
            Token next = getToken(1);
            if (next.kind != EOF) {
                throw new AcmeException("Syntax error at line " + next.beginLine + ", column "
                        + next.beginColumn + ": found \"" + next.image + "\", expected the end of the value");
            }
            // This is the node that AcmePropertyElement left on the tree stack.
            return (SimpleNode) jjtree.rootNode();
        } catch (ParseException e) {
            throw syntaxError(e);
        } catch (TokenMgrError e) {
            throw new AcmeException("Syntax error: " + e.getMessage());
        }
    }

    private static AcmeException syntaxError(ParseException e) {
        // currentToken is null when the exception holds only a message, so no position can be
        // named.
        if (e.currentToken == null) {
            return new AcmeException("Syntax error: " + e.getMessage());
        }
        // currentToken is the last token the parser accepted, so the token that failed is the one
        // after it.
        Token found = e.currentToken.next;
        // Only the first token of each expected sequence is named. The LinkedHashSet drops repeats
        // from sequences that start alike and keeps the parser's order.
        Set<String> expected = new LinkedHashSet<String>();
        for (int[] sequence : e.expectedTokenSequences) {
            expected.add(e.tokenImage[sequence[0]]);
        }
        return new AcmeException("Syntax error at line " + found.beginLine + ", column "
                + found.beginColumn + ": found "
                + (found.kind == EOF ? "the end of the text" : "\"" + found.image + "\"")
                + ", expected " + (expected.size() == 1 ? "" : "one of ") + String.join(", ", expected));
    }
}
