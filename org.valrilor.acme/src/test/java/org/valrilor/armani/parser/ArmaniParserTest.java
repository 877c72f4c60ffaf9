/*
 * Tests the generated ArmaniParser directly, without building a model. Text is parsed either as a
 * whole compilation unit (AcmeCompUnit) or as one expression (DesignRuleExpression). Subtrees are
 * found with find and turned into text by Renderer, a visitor that writes each node in preVisit
 * and closes its children in postVisit, and that text is compared with the expected form.
 * collectKinds walks the whole tree and counts the distinct node kinds. Syntax errors are checked
 * through the messages of the ParseException the parser throws.
 */
package org.valrilor.armani.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.valrilor.armani.visitor.AbstractArmaniParserVisitor;
import org.valrilor.armani.visitor.ArmaniParserVisitorException;

/** Parses Acme text and Armani expressions and checks the trees built. */
class ArmaniParserTest {

    private static final String DESIGN = String.join("\n",
            "import \"shared/types.acme\";",
            "import $AS_GLOBAL_PATH/families/base-fam.acme;",
            "Property Type Weight = float;",
            "Element Type Named = { Property label : string; };",
            "Element Type Labelled extends Named;",
            "/* the family */",
            "Family ClientServer extends BaseFam with {",
            "    Port Type RequestT = { Property protocol : string = \"rpc\"; };",
            "    Role Type CallerT = { Property blocking : boolean = false; };",
            "    Component Type ClientT = {",
            "        Port send : RequestT;",
            "        Property load : int = 0;",
            "        invariant size(self.ports) > 0;",
            "    };",
            "    component type FastClientT extends ClientT with { heuristic load < 10; };",
            "    Connector Type RpcT = { Roles { caller : CallerT; callee; } };",
            "    Property Type Mode = Enum { sync, async };",
            "    Property Type Endpoint = Record [ host : string; number : int; ];",
            "    Property Type Hosts = Set { string };",
            "    Property Type Trace = Sequence <int>;",
            "    Property Type Anything = any;",
            "    View Type Deployment = { Property tier : int; };",
            "    Design Analysis loaded(c : Component, limit : int) : boolean = c.load > limit;",
            "    design invariant forall c : ClientT in self.components | c.load >= 0",
            "        -> !(c.load * 2 % 3 - -1 + 1 / 1 < 5) <-> c.load != 1 and true or {1, 2} == {2};",
            "};",
            "System shop : ClientServer = new ClientServer extended with {",
            "    Component client : ClientT = new ClientT extended with {",
            "        Port send : RequestT = new RequestT extended with { Property timeout : float = 1.5; };",
            "        Representation detail = {",
            "            System inner = { Component worker; };",
            "            Bindings { send to worker.input; };",
            "        };",
            "    };",
            "    Component server = { Ports { receive; } };",
            "    Connector rpc : RpcT = new RpcT;",
            "    Connector link = { Role a; Role b : CallerT = new CallerT; };",
            "    Attachment client.send to rpc.caller; // a comment",
            "    Attachments { server.receive to rpc.callee; };",
            "    Property mode : Mode = async;",
            "    Properties {",
            "        hosts : Hosts = {\"a\", \"b\\\"c\"};",
            "        endpoint : Endpoint = [ host = \"h\"; number = 80 ];",
            "        trace = <1, -2, 3>;",
            "        ratio = -0.5 << units : string = \"%\"; >>;",
            "        log : sequence << shown = true; >>;",
            "    };",
            "    View deploy : Deployment = new Deployment;",
            "    rule oneServer = invariant size({select s : Component in self.components | declaresType(s, ServerT)}) == 1;",
            "    heuristic exists unique c in {collect r.name : Role in self.connectors.roles | true} | c == \"caller\"",
            "        << weight : int = 2; >>;",
            "};");

    @Test
    void parsesADesignWithEveryConstruct() throws Exception {
        ASTAcmeCompUnit unit = new ArmaniParser(new StringReader(DESIGN)).AcmeCompUnit();

        Set<String> kinds = new TreeSet<>();
        collectKinds(unit, kinds);
        // The set keeps only distinct names, so this counts node kinds, not nodes. The kinds are
        // passed as the message so that a failure lists them.
        assertEquals(94, kinds.size(), kinds.toString());

        // Child 1 is the second import. The unquoted path is split into Identifier and
        // PathSeparator children, base-fam stays one identifier, and the dot before acme leaves no
        // node of its own.
        assertEquals("AcmeImportDeclaration(Filename=$AS_GLOBAL_PATH/families/base-fam.acme("
                + "Identifier=AS_GLOBAL_PATH PathSeparator=/ Identifier=families PathSeparator=/"
                + " Identifier=base-fam Identifier=acme))", render(unit.jjtGetChild(1)));
        // Child 0 of a family is its name and child 1 is the family it extends.
        SimpleNode family = find(unit, ArmaniParserTreeConstants.JJTACMEFAMILYDECLARATION).get(0);
        assertEquals("Identifier=ClientServer AcmeFamilyRef=BaseFam",
                render(family.jjtGetChild(0)) + " " + render(family.jjtGetChild(1)));
        // Index 1 is FastClientT, because ClientT comes first in document order. This shows that
        // lower-case keywords parse and that a heuristic is accepted in a type body.
        assertEquals("AcmeComponentTypeDeclaration(Identifier=FastClientT AcmeComponentTypeRef=ClientT "
                + "AcmeComponentBody(DesignRule=heuristic(DesignRuleExpression(DRRelationalExpression=<("
                + "Reference=load LiteralConstant=10)))))",
                render(find(unit, ArmaniParserTreeConstants.JJTACMECOMPONENTTYPEDECLARATION).get(1)));
        // Index 2 is Endpoint, because find also counts the top-level Weight (index 0) before
        // Mode.
        assertEquals("AcmePropertyTypeDeclaration(Identifier=Endpoint AcmePropertyTypeRecord("
                + "AcmePropertyRecordFieldDescription(Identifier=host AcmePropertyTypeString) "
                + "AcmePropertyRecordFieldDescription(Identifier=number AcmePropertyTypeInt)))",
                render(find(unit, ArmaniParserTreeConstants.JJTACMEPROPERTYTYPEDECLARATION).get(2)));

        SimpleNode system = find(unit, ArmaniParserTreeConstants.JJTACMESYSTEMDECLARATION).get(0);
        // "new ClientServer" adds a third child, the instantiated family, after the declared one.
        assertEquals("Identifier=shop AcmeFamilyRef=ClientServer AcmeFamilyInstantiationRef=ClientServer",
                render(system.jjtGetChild(0)) + " " + render(system.jjtGetChild(1)) + " "
                        + render(system.jjtGetChild(2)));
        // The parser accepts the binding to worker.input although worker declares no ports.
        assertEquals("AcmeRepresentationDeclaration(Identifier=detail AcmeSystemDeclaration("
                + "Identifier=inner AcmeSystemBody(AcmeComponentDeclaration(Identifier=worker))) "
                + "AcmeBindingsMapDeclaration(AcmeBindingDeclaration(AcmeInstanceRef=send "
                + "AcmeInstanceRef=worker.input)))",
                render(find(unit, ArmaniParserTreeConstants.JJTACMEREPRESENTATIONDECLARATION).get(0)));
        assertEquals("AcmeAttachmentDeclaration(AcmeInstanceRef=client.send AcmeInstanceRef=rpc.caller)",
                render(find(unit, ArmaniParserTreeConstants.JJTACMEATTACHMENTDECLARATION).get(0)));

        // Collects every property declaration under the system in document order. The units entry
        // inside ratio's block and the weight entry on the heuristic are block entries, not
        // property declarations, so they are left out.
        List<String> properties = new ArrayList<>();
        for (SimpleNode property : find(system, ArmaniParserTreeConstants.JJTACMEPROPERTYDECLARATION)) {
            properties.add(render(property));
        }
        // String values appear without quotes and with their escapes decoded, as in a and b"c. A
        // property with no declared type, such as trace, has no AcmePropertyTypeRef child.
        assertEquals(List.of(
                "AcmePropertyDeclaration(Identifier=timeout AcmePropertyTypeRef(AcmePropertyTypeFloat) "
                        + "AcmePropertyValueDeclaration(AcmePropertyElement=1.5))",
                "AcmePropertyDeclaration(Identifier=mode AcmePropertyTypeRef(AcmePropertyTypeDeclarationRef=Mode) "
                        + "AcmePropertyValueDeclaration(AcmePropertyElement(EnumIdentifier=async)))",
                "AcmePropertyDeclaration(Identifier=hosts AcmePropertyTypeRef(AcmePropertyTypeDeclarationRef=Hosts) "
                        + "AcmePropertyValueDeclaration(AcmePropertyElement(AcmePropertyCompoundElement("
                        + "AcmePropertySet(AcmePropertyElement=a AcmePropertyElement=b\"c)))))",
                "AcmePropertyDeclaration(Identifier=endpoint AcmePropertyTypeRef(AcmePropertyTypeDeclarationRef=Endpoint) "
                        + "AcmePropertyValueDeclaration(AcmePropertyElement(AcmePropertyCompoundElement("
                        + "AcmePropertyRecord(AcmePropertyRecordEntry(Identifier=host AcmePropertyElement=h) "
                        + "AcmePropertyRecordEntry(Identifier=number AcmePropertyElement=80))))))",
                "AcmePropertyDeclaration(Identifier=trace AcmePropertyValueDeclaration(AcmePropertyElement("
                        + "AcmePropertyCompoundElement(AcmePropertySequence(AcmePropertyElement=1 "
                        + "AcmePropertyElement=-2 AcmePropertyElement=3)))))",
                "AcmePropertyDeclaration(Identifier=ratio AcmePropertyValueDeclaration(AcmePropertyElement=-0.5) "
                        + "AcmePropertyBlock(AcmePropertyBlockEntry(Identifier=units "
                        + "AcmePropertyTypeRef(AcmePropertyTypeString) "
                        + "AcmePropertyValueDeclaration(AcmePropertyElement=%))))",
                "AcmePropertyDeclaration(Identifier=log AcmePropertyTypeRef(AcmePropertyTypeSequence) "
                        + "AcmePropertyBlock(AcmePropertyBlockEntry(Identifier=shown "
                        + "AcmePropertyValueDeclaration(AcmePropertyElement=true))))"), properties);
        // Index 5 is ratio. Its child 1 is the value declaration, and child 0 of that is the
        // element holding -0.5.
        SimpleNode ratio = (SimpleNode) find(system, ArmaniParserTreeConstants.JJTACMEPROPERTYDECLARATION).get(5)
                .jjtGetChild(1).jjtGetChild(0);
        // A float literal is stored as a Double, with its sign included.
        assertEquals(Double.valueOf(-0.5), ratio.jjtGetValue());
        assertEquals(45, ratio.jjtGetFirstToken().beginLine);
    }

    @Test
    void expressionsFollowArmaniPrecedence() throws Exception {
        // -> groups to the right, a -> (b -> ...), and <-> binds tighter than ->.
        assertEquals("DesignRuleExpression(DRImpliesExpression=->(Reference=a DRImpliesExpression=->("
                + "Reference=b DRIffExpression=<->(Reference=c Reference=d))))", expression("a -> b -> c <-> d"));
        // OR is read whatever its case. Both or and and use DRAndExpression nodes, with the
        // operator as the value. and binds tighter than or, and ! covers the whole c == d.
        assertEquals("DesignRuleExpression(DRAndExpression=or(Reference=a DRAndExpression=and(Reference=b "
                + "DRNegateExpression=!(DREqualityExpression===(Reference=c Reference=d)))))",
                expression("a OR b and !c == d"));
        // Unary minus binds tightest, then * and %, then + and -, then <=, then !=. Operators of
        // equal rank group to the left. Parentheses stay in the tree as a ParentheticalExpression
        // node.
        assertEquals("DesignRuleExpression(DREqualityExpression=!=(DRRelationalExpression=<=("
                + "DRAdditiveExpression=-(DRAdditiveExpression=+(LiteralConstant=1 DRMultiplicativeExpression=%("
                + "DRMultiplicativeExpression=*(LiteralConstant=2 DRNegativeExpression=-(Reference=x)) "
                + "LiteralConstant=3)) LiteralConstant=4) LiteralConstant=5) ParentheticalExpression("
                + "DRRelationalExpression=>(LiteralConstant=6 LiteralConstant=7))))",
                expression("1 + 2 * -x % 3 - 4 <= 5 != (6 > 7)"));
        // Two variables can share one type and set. A function call is a Reference whose child is
        // ActualParams.
        assertEquals("DesignRuleExpression(QuantifiedExpression=forall(VariableSetDeclaration(Identifier=x "
                + "Identifier=y AcmeTypeRef=component SetReference=self.components) DRAndExpression=and("
                + "Reference=connected(ActualParams(Reference=x Reference=y)) DREqualityExpression=!=("
                + "Reference=x Reference=y))))",
                expression("forall x, y : Component in self.components | connected(x, y) and x != y"));
        // A collect over a nested select, with a set{int} variable type and a float literal in the
        // condition.
        assertEquals("DesignRuleExpression(Reference=size(ActualParams(SetExpression(SetConstructor=collect("
                + "Reference=p.load VariableSetDeclaration(Identifier=p AcmeTypeRef=set(AcmeTypeRef=int) "
                + "SetExpression(SetConstructor=select(VariableSetDeclaration(Identifier=q SetReference=self.ports) "
                + "LiteralConstant=true))) DRRelationalExpression=>(Reference=p.load LiteralConstant=2.5))))))",
                expression("size({collect p.load : set{int} in {select q in self.ports | true} | p.load > 2.5})"));
    }

    @Test
    void syntaxErrorsNameTheLineAndWhatWasExpected() {
        ParseException missingSemicolon = assertThrows(ParseException.class, () -> new ArmaniParser(
                new StringReader("System s = {\n  Component c : T\n  Component d;\n};")).AcmeCompUnit());
        assertTrue(missingSemicolon.getMessage().contains("at line 3, column 3"), missingSemicolon.getMessage());
        assertTrue(missingSemicolon.getMessage().contains("\";\""), missingSemicolon.getMessage());

        // A character the grammar does not know also surfaces as a ParseException, at its own
        // position.
        ParseException strayCharacter = assertThrows(ParseException.class, () -> new ArmaniParser(
                new StringReader("System s = {\n  # };")).AcmeCompUnit());
        assertTrue(strayCharacter.getMessage().contains("at line 2, column 3"), strayCharacter.getMessage());

        ParseException tooBig = assertThrows(ParseException.class, () -> new ArmaniParser(
                new StringReader("System s = {\n\n  Property p = 99999999999; };")).AcmeCompUnit());
        assertTrue(tooBig.getMessage().startsWith("Integer out of range at line 3"), tooBig.getMessage());
    }

    @Test
    void visitorSkipsChildrenWhenPreVisitSaysSo() throws Exception {
        // Only ActualParams nodes have their children skipped.
        Renderer renderer = new Renderer(ASTActualParams.class);
        new ArmaniParser(new StringReader("size(x) > 1")).DesignRuleExpression().jjtAccept(renderer, null);
        // The pruned node is still written and, having children, gets "(". Its children are
        // skipped, so it shows as ActualParams().
        assertEquals("DesignRuleExpression(DRRelationalExpression=>(Reference=size(ActualParams()) "
                + "LiteralConstant=1))", renderer.text.toString());
    }

    private static String expression(String text) throws Exception {
        // Parses only an expression, starting at the DesignRuleExpression rule rather than a whole
        // compilation unit.
        return render(new ArmaniParser(new StringReader(text)).DesignRuleExpression());
    }

    private static String render(Node node) throws Exception {
        // A new Renderer for each call, so text from earlier renders never carries over.
        Renderer renderer = new Renderer(null);
        node.jjtAccept(renderer, null);
        return renderer.text.toString();
    }

    private static void collectKinds(Node node, Set<String> kinds) {
        // A node's toString is the kind name that Renderer also prints.
        kinds.add(node.toString());
        for (int i = 0; i < node.jjtGetNumChildren(); i++) {
            collectKinds(node.jjtGetChild(i), kinds);
        }
    }

    /** The nodes of the given kind under node, in document order. */
    private static List<SimpleNode> find(Node node, int id) {
        // The node itself is included when it matches, and children are searched in order, so
        // results come out in preorder.
        List<SimpleNode> found = new ArrayList<>();
        if (node.getId() == id) {
            found.add((SimpleNode) node);
        }
        for (int i = 0; i < node.jjtGetNumChildren(); i++) {
            found.addAll(find(node.jjtGetChild(i), id));
        }
        return found;
    }

    /** Writes a tree as Name=value(children ...), leaving out the children of one node class. */
    private static class Renderer extends AbstractArmaniParserVisitor {
        /**
         * Read by the callers once the visit is done.
         */
        final StringBuilder text = new StringBuilder();
        /**
         * The one node class whose children are not visited. Null means nothing is pruned.
         */
        private final Class<?> pruned;

        Renderer(Class<?> pruned) {
            this.pruned = pruned;
        }

        @Override
        public void preVisit(SimpleNode node, Object data) throws ArmaniParserVisitorException {
            // Puts a space between siblings, but not at the start of the text or right after an
            // opening "(".
            if (text.length() > 0 && text.charAt(text.length() - 1) != '(') {
                text.append(' ');
            }
            // A node with no value is written as its name alone.
            text.append(node).append(node.jjtGetValue() == null ? "" : "=" + node.jjtGetValue());
            text.append(node.jjtGetNumChildren() > 0 ? "(" : "");
            // The class must match exactly, so subclasses of the pruned class are still visited.
            if (node.getClass() == pruned) {
                doNotVisitChildren();
            }
        }

        @Override
        public void postVisit(SimpleNode node, Object data) {
            // Closes a "(" only if preVisit opened one, using the same child count test, so
            // brackets always balance.
            text.append(node.jjtGetNumChildren() > 0 ? ")" : "");
        }
    }
}
