/*
 * Tests the Armani language pack end to end: Acme text from DESIGN is read into a model through
 * ArmaniLanguagePack, its elements are checked, and AcmeTextWriter writes it back so it can be
 * read again. Other tests change a model through its command factory and check that the changes
 * survive a save and reload. They also round-trip single property values and types through
 * ArmaniLanguageHelper, and check the messages raised for bad input. The last two tests cover
 * views and user data, which AcmeResource writes to a separate mtd stream through a persistor.
 * Each test reads its own model, so no model state is shared between tests.
 */
package org.valrilor.armani.language;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.valrilor.acme.core.exception.AcmeException;
import org.valrilor.acme.core.extension.IAcmeElementExtension;
import org.valrilor.acme.core.resource.datapersistence.IAcmePersistentXMLData;
import org.valrilor.acme.core.type.IAcmeEnumType;
import org.valrilor.acme.core.type.IAcmeFloatValue;
import org.valrilor.acme.core.type.IAcmeRecordValue;
import org.valrilor.acme.core.type.IAcmeSetValue;
import org.valrilor.acme.core.type.IAcmeStringValue;
import org.valrilor.acme.element.IAcmeComponent;
import org.valrilor.acme.element.IAcmeComponentType;
import org.valrilor.acme.element.IAcmeConnectorType;
import org.valrilor.acme.element.IAcmeDesignRule;
import org.valrilor.acme.element.IAcmeFamily;
import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.acme.element.property.IAcmeProperty;
import org.valrilor.acme.element.property.IAcmePropertyType;
import org.valrilor.acme.element.property.IAcmePropertyValue;
import org.valrilor.acme.element.representation.IAcmeRepresentation;
import org.valrilor.acme.model.IAcmeModel;
import org.valrilor.armani.parser.ASTDesignRuleExpression;
import org.valrilor.basicmodel.element.AcmeView;
import org.w3c.dom.Element;

/** Loads .acme text into the model, saves it, reloads it; values, errors and the mtd data. */
class AcmeLanguageTest {

    /**
     * One design that uses most of the language. It has family inheritance, every kind of property
     * type, port, role, component and connector types, and an analysis and invariant that mix all
     * the operators. It also has a representation with bindings, attachments in single and block
     * form, properties of each value kind, a named rule and an unnamed heuristic. The Java escape
     * "b\\\"c" puts b\"c in the Acme text. The reader decodes it to b"c.
     */
    private static final String DESIGN = String.join("\n",
            "import \"shared/types.acme\";",
            "Family Base = { Property Type Weight = float; Port Type BaseT; };",
            "Family ClientServer extends Base with {",
            "    Property Type Endpoint = Record [ host : string; number : Count; ];",
            "    Property Type Count = int;",
            "    Property Type Mode = Enum { sync, async };",
            "    Property Type Hosts = Set { string };",
            "    Property Type Trace = Sequence <int>;",
            "    Property Type Anything = any;",
            "    Property Type Flag = boolean;",
            "    Port Type RequestT extends BaseT with { Property protocol : string = \"rpc\"; };",
            "    Role Type CallerT = { Property blocking : boolean = false; };",
            "    Component Type ClientT = {",
            "        Port send : RequestT;",
            "        Property load : Count = 0;",
            "        invariant size(self.ports) > 0;",
            "    };",
            "    Connector Type RpcT = { Roles { caller : CallerT; callee; } };",
            "    Element Type Named = { Property label : string; };",
            "    Design Analysis loaded(c : Component, limit : int) : boolean = c.load > limit;",
            "    design invariant forall c : ClientT in self.components | c.load >= 0",
            "        -> !(c.load * 2 % 3 - -1 + 1 / 1 < 5) <-> c.load != 1 and true or {1, 2} == {2};",
            "};",
            "System shop : ClientServer = new ClientServer extended with {",
            "    Component client : ClientT = new ClientT extended with {",
            "        Port send : RequestT = new RequestT extended with { Property timeout : float = 1.5; };",
            "        Representation detail = {",
            "            System inner = { Component worker = { Port input; }; };",
            "            Bindings { send to worker.input; };",
            "        };",
            "    };",
            "    Component server = { Ports { receive; } };",
            "    Connector rpc : RpcT = new RpcT;",
            "    Attachment client.send to rpc.caller;",
            "    Attachments { server.receive to rpc.callee; };",
            "    Property mode : Mode = async;",
            "    Properties {",
            "        hosts : Hosts = {\"a\", \"b\\\"c\"};",
            "        endpoint : Endpoint = [ host = \"h\"; number : int = 80; ];",
            "        trace = <1, -2, 3>;",
            "        ratio : Weight = -0.5 << units : string = \"%\"; >>;",
            "        open : Flag = true;",
            "        log : sequence << shown = true; >>;",
            "        nested : sequence <set {enum {a, b}}> = <{a}>;",
            "    };",
            "    rule oneServer = invariant size({select s : Component in self.components | declaresType(s, ClientT)}) == 1;",
            "    heuristic exists unique c in {collect r.name : Role in self.connectors.roles | true} | c == \"caller\";",
            "};");

    /**
     * Reads text into models and writes models back to text.
     */
    private final ArmaniLanguagePack m_pack = new ArmaniLanguagePack();

    /**
     * Converts single property values and types to and from text. Its second argument gives the
     * family used to resolve type names, or null for none.
     */
    private final ArmaniLanguageHelper m_helper = new ArmaniLanguageHelper();

    @Test
    void loadsSavesAndReloadsADesign() throws Exception {
        IAcmeModel model = m_pack.readModel(new StringReader(DESIGN));

        // The import is kept as a reference by name, with the quotes removed.
        assertEquals("shared/types.acme", model.getReferencedModels().iterator().next().getReferencedName());
        IAcmeFamily family = (IAcmeFamily) model.lookupName("ClientServer");
        assertEquals("Base", family.getSuperFamilies().iterator().next().getReferencedName());
        // Seven is the number declared in ClientServer itself. Weight, declared in Base, is not
        // counted here.
        assertEquals(7, family.getPropertyTypes().size());
        // Enum values keep their declaration order.
        assertEquals(List.of("sync", "async"), ((IAcmeEnumType) ((IAcmePropertyType)
                family.getType("Mode")).getTypeStructure()).getValues());
        // The writer prints the parameter type keyword in lower case, so Component becomes
        // component. It also leaves out the "Design Analysis" keywords.
        assertEquals("loaded(c : component, limit : int) : boolean = c.load > limit",
                AcmeTextWriter.expressionToString(family.getDesignAnalyses().iterator().next().getDesignAnalysis()));
        // The one rule on the family prototype is the design invariant. The invariant inside
        // ClientT belongs to that type, not to the family.
        assertEquals(1, family.getPrototype().getDesignRules().size());

        IAcmeSystem shop = model.getSystems().iterator().next();
        assertTrue(shop.declaresType("ClientServer"));
        IAcmeComponent client = shop.getComponent("client");
        assertEquals("ClientT", client.getInstantiatedTypes().iterator().next().getReferencedName());
        // The only port is send, and its own extension adds timeout.
        IAcmeProperty timeout = client.getPorts().iterator().next().getProperty("timeout");
        assertEquals(1.5f, ((IAcmeFloatValue) timeout.getValue()).getValue());
        IAcmeRepresentation detail = client.getRepresentation("detail");
        assertEquals("inner", detail.getSystem().getName());
        // The inner end of the binding keeps its dotted name as a single reference.
        assertEquals("worker.input", detail.getBindings().iterator().next().getInnerReference().getReferencedName());
        // One attachment comes from the single Attachment form and one from the Attachments block.
        assertEquals(2, shop.getAttachments().size());
        // "new T" gives the instance the structure of T that it does not declare itself.
        assertEquals(2, shop.getConnector("rpc").getRoles().size());
        // load comes from ClientT and keeps the family's type name Count, not the underlying int.
        assertEquals("Count", client.getProperty("load").getType().getName());
        IAcmeProperty ratio = shop.getProperty("ratio");
        // Weight is declared in Base and still resolves for a system of ClientServer.
        assertEquals("Weight", ratio.getType().getName());
        // A << >> block becomes sub-properties of ratio. The string value is printed back with its
        // quotes.
        assertEquals("\"%\"", m_helper.propertyValueToString(ratio.getProperty("units").getValue(), null));
        // Index 1 relies on the set keeping the order in which its elements were written.
        assertEquals("b\"c", ((IAcmeStringValue) ((IAcmeSetValue) shop.getProperty("hosts").getValue())
                .getValues().toArray(new IAcmePropertyValue[0])[1]).getValue());
        // An anonymous nested type is printed with lower-case keywords, whatever case the source
        // used.
        assertEquals("sequence <set {enum {a, b}}>",
                m_helper.propertyTypeToString(shop.getProperty("nested").getType(), null));
        // A record field written with an explicit type gets that type, even where the Endpoint
        // type says Count.
        assertEquals("int", ((IAcmeRecordValue) shop.getProperty("endpoint").getValue()).getField("number")
                .getType().getName());
        // The heuristic has no name in the text, so it is found under the generated name
        // heuristic1.
        IAcmeDesignRule heuristic = shop.getDesignRule("heuristic1");
        assertEquals(IAcmeDesignRule.DesignRuleType.HEURISTIC, heuristic.getDesignRuleType());
        // The rule expression is kept as the parser's tree node, not converted to another form.
        assertInstanceOf(ASTDesignRuleExpression.class, heuristic.getDesignRuleExpression());

        // Saved text is compared with saved text rather than with DESIGN, so only the writer's
        // output has to be stable across a reload.
        String saved = AcmeTextWriter.modelToString(model);
        IAcmeModel reloaded = m_pack.readModel(new StringReader(saved));
        assertEquals(saved, AcmeTextWriter.modelToString(reloaded));
        IAcmeFamily reloadedFamily = (IAcmeFamily) reloaded.lookupName("ClientServer");
        // Type prototypes also come back from the saved text.
        assertEquals("send", ((IAcmeComponentType) reloadedFamily.getType("ClientT")).getPrototype().getPorts()
                .iterator().next().getName());
        assertEquals(2, ((IAcmeConnectorType) reloadedFamily.getType("RpcT")).getPrototype().getRoles().size());
        // The reloaded model still finds the heuristic as heuristic1, and its quantifier body
        // prints unchanged.
        assertTrue(AcmeTextWriter.expressionToString(((IAcmeSystem) reloaded.lookupName("shop"))
                .getDesignRule("heuristic1").getDesignRuleExpression()).endsWith("| c == \"caller\""));
    }

    @Test
    void savesChangesMadeThroughCommands() throws Exception {
        IAcmeModel model = m_pack.readModel(new StringReader(DESIGN));
        IAcmeSystem shop = model.getSystems().iterator().next();
        // Adds a component cache that declares ClientT. Each command acts only once execute is
        // called.
        model.getCommandFactory().componentCreateCommand(shop, "cache", List.of("ClientT"), List.of()).execute();
        model.getCommandFactory().elementRenameCommand(shop.getComponent("server"), "backend").execute();
        // After the rename, server no longer names a component, so rpc is the only connector
        // removed here.
        model.getCommandFactory().connectorDeleteCommand(shop.getConnector("rpc")).execute();

        StringWriter saved = new StringWriter();
        // writeModel writes to a Writer, so its output can be read back through a StringReader.
        m_pack.writeModel(model, saved);
        IAcmeSystem reloaded = m_pack.readModel(new StringReader(saved.toString())).getSystems().iterator().next();
        assertTrue(reloaded.getComponent("cache").declaresType("ClientT"));
        // Renaming keeps the element's ports.
        assertEquals("receive", reloaded.getComponent("backend").getPorts().iterator().next().getName());
        assertNull(reloaded.getComponent("server"));
        // The deleted connector is not written out, and rpc was the only connector.
        assertTrue(reloaded.getConnectors().isEmpty());
    }

    @Test
    void readsAndWritesEachValueKind() throws Exception {
        // Each text must print back exactly as written. The cases include signs, an exponent,
        // escaped quotes and a newline, a bare enum name, an empty set, a nested sequence, records
        // with and without field types, and an empty record.
        for (String text : List.of("42", "-7", "1.5", "-0.25", "1.0E10", "true", "false", "\"say \\\"hi\\\"\\n\"",
                "async", "{1, 2}", "{}", "<\"a\", <1>>", "[ x = 1; y : float = 2.0; ]", "[ ]")) {
            assertEquals(text, m_helper.propertyValueToString(m_helper.propertyValueFromString(text, null), null));
        }
        IAcmeModel model = m_pack.readModel(new StringReader(DESIGN));
        IAcmeFamily family = (IAcmeFamily) model.lookupName("ClientServer");
        // With the family as context, the field type name Count resolves to the family's type.
        assertEquals("Count", ((IAcmeRecordValue) m_helper.propertyValueFromString("[ n : Count = 1; ]", family))
                .getField("n").getType().getName());
        // A type structure prints as its full definition, with lower-case keywords, not as its
        // name.
        assertEquals("record [ host : string; number : Count; ]", m_helper.propertyTypeToString(
                ((IAcmePropertyType) family.getType("Endpoint")).getTypeStructure(), null));
    }

    @Test
    void refusesTextThatIsNotAcme() {
        AcmeException missing = assertThrows(AcmeException.class, () -> m_pack.readModel(new StringReader(
                "System s = {\n  Component c = { Port p }\n};")));
        // The message gives the token found and every token that could have come next.
        assertEquals("Syntax error at line 2, column 26: found \"}\", expected one of \";\", \":\", \"=\"",
                missing.getMessage());
        assertTrue(assertThrows(AcmeException.class, () -> m_pack.readModel(new StringReader(
                "System s = { };\n/* never closed"))).getMessage().contains("line 2"));
        // Errors found after parsing use a "Line n:" form, not the parser's line and column form.
        assertEquals("Line 1: No property type Missing", assertThrows(AcmeException.class,
                () -> m_pack.readModel(new StringReader("System s = { Property p : Missing; };"))).getMessage());
        // A second element with the same name in one system is refused.
        assertTrue(assertThrows(AcmeException.class, () -> m_pack.readModel(new StringReader(
                "System s = { Component c; Component c; };"))).getMessage().startsWith("Line 1: The name c"));
        // The grammar accepts View Type declarations, as the parser test shows, but reading them
        // into a model is refused.
        assertEquals("Line 2: View types are not supported", assertThrows(AcmeException.class,
                () -> m_pack.readModel(new StringReader("Family f = {\n View Type v; };"))).getMessage());
        // Any token after a complete value is an error. Here "2" is column 3 of "1 2".
        assertEquals("Syntax error at line 1, column 3: found \"2\", expected the end of the value",
                assertThrows(AcmeException.class, () -> m_helper.propertyValueFromString("1 2", null)).getMessage());
    }

    @Test
    void writesAndReadsViewsWithTheirSystems() throws Exception {
        // v1 has its own components, connectors, attachment and property. v2 has only a type name,
        // which nothing in the text declares.
        IAcmeModel model = m_pack.readModel(new StringReader(
                "System s = { View v1 = { Component c = { Port p; }; Connector k = { Role r; };"
                + " Attachment c.p to k.r; Property shown : boolean = true; }; View v2 : OverviewT; };"));
        IAcmeSystem system = model.getSystems().iterator().next();
        // as Add View... makes one
        model.getCommandFactory().viewCreateCommand(system, "view1", "view").execute();

        String saved = AcmeTextWriter.modelToString(model);
        IAcmeModel reloaded = m_pack.readModel(new StringReader(saved));
        assertEquals(saved, AcmeTextWriter.modelToString(reloaded));
        // A view is looked up by its qualified name under its system.
        AcmeView view = (AcmeView) reloaded.lookupName("s.view1");
        assertEquals("view", view.getViewType());
        // The view owns its system: the system's parent is the view itself.
        assertSame(view, view.getSystem().getParent());
        // The created view's system is also named view1, so its qualified name repeats that name.
        assertEquals("s.view1.view1", view.getSystem().getQualifiedName());
        // A view's type name is kept as plain text even though no such type is declared.
        assertEquals("OverviewT", ((AcmeView) reloaded.lookupName("s.v2")).getViewType());
        IAcmeSystem v1 = ((AcmeView) reloaded.lookupName("s.v1")).getSystem();
        assertNotNull(v1.getProperty("shown"));
        assertNotNull(v1.getConnector("k"));
        // The attachment resolves to the same port object as the component's own port, within the
        // view's system.
        assertSame(v1.getComponent("c").getPorts().iterator().next(),
                v1.getAttachments().iterator().next().getPort());
    }

    @Test
    void keepsUserDataInTheMtdResource() throws Exception {
        IAcmeModel model = m_pack.readModel(new StringReader(DESIGN));
        IAcmeComponent client = ((IAcmeSystem) model.lookupName("shop")).getComponent("client");
        // User data is set through a command, so it is part of the model as saved.
        model.getCommandFactory().setElementUserData(client, Note.KEY, new Note("left of server")).execute();
        ByteArrayOutputStream acme = new ByteArrayOutputStream();
        ByteArrayOutputStream mtd = new ByteArrayOutputStream();
        // The model text goes to acme and the persistor's XML goes to mtd. Load must be given the
        // same list of persistors to read that data back.
        new AcmeResource(model, List.of(new NotePersistor())).save(acme, mtd);

        IAcmeModel loaded = AcmeResource.load(new ByteArrayInputStream(acme.toByteArray()),
                new ByteArrayInputStream(mtd.toByteArray()), List.of(new NotePersistor())).getModel();
        Note note = (Note) ((IAcmeSystem) loaded.lookupName("shop")).getComponent("client").getUserData(Note.KEY);
        // The " v1" suffix shows that load passed the persistor's version, 1, to
        // updateUserDataFromXML. The note is saved even though isPersistent returns false.
        assertEquals("left of server v1", note.m_text);
        // The mtd data names each element by its qualified name.
        assertTrue(new String(mtd.toByteArray(), StandardCharsets.UTF_8).contains("name=\"shop.client\""));
    }

    /** User data of the test: a text. */
    private static class Note implements IAcmeElementExtension {
        /**
         * Key under which a Note is stored as user data and under which NotePersistor finds it.
         */
        static final String KEY = "note";

        final String m_text;

        Note(String text) {
            m_text = text;
        }

        /** Like VisualInformation: saved by its handler all the same. */
        @Override
        public boolean isPersistent() {
            return false;
        }

        @Override
        public boolean isDistinctInDerivedViews() {
            return false;
        }

        @Override
        public Object clone() {
            // The copy shares the text, which is a String and cannot change.
            return new Note(m_text);
        }
    }

    /** Keeps a Note as an attribute, and marks what it read with the version. */
    private static class NotePersistor implements IAcmePersistentXMLData {
        @Override
        public String getUserDataKey() {
            // Ties this persistor to user data stored under Note.KEY.
            return Note.KEY;
        }

        @Override
        public String getResourceType() {
            // Makes this persistor write into the mtd stream, not the Acme text.
            return AcmeResource.MTD_RESOURCE_TYPE;
        }

        @Override
        public int getPersistorVersion() {
            // This number comes back as the version argument when the data is read. The test
            // checks for it as the " v1" suffix.
            return 1;
        }

        @Override
        public IAcmeElementExtension updateUserDataFromXML(IAcmeElementExtension userData, Element xmlElement,
                int version) {
            // The userData argument is ignored; a new Note is built from the attribute, with the
            // version appended.
            return new Note(xmlElement.getAttribute("text") + " v" + version);
        }

        @Override
        public void updateXMLFromUserData(IAcmeElementExtension userData, Element xmlElement) {
            // The cast assumes the data under Note.KEY is always a Note.
            xmlElement.setAttribute("text", ((Note) userData).m_text);
        }
    }
}
