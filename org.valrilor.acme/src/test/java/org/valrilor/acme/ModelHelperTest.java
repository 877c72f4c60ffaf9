/*
 * These tests build a small model afresh before each test and query it through ModelHelper,
 * AcmeTypeHelper and CommandHelper. Attachments, views, type assignments and deletions are all
 * made through command objects, and each test then checks the helper's answer against the model's
 * new shape. The fields hold only the elements that later assertions compare by identity.
 * Everything else is reached by name.
 */
package org.valrilor.acme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.valrilor.acme.core.globals.AcmeCategory;
import org.valrilor.acme.model.DefaultAcmeModel;
import org.valrilor.acme.model.command.IAcmeCommand;
import org.valrilor.acme.model.util.core.UMSetType;
import org.valrilor.acme.type.AcmeTypeHelper;
import org.valrilor.basicmodel.element.AcmeComponent;
import org.valrilor.basicmodel.element.AcmeComponentType;
import org.valrilor.basicmodel.element.AcmeConnector;
import org.valrilor.basicmodel.element.AcmeFamily;
import org.valrilor.basicmodel.element.AcmePort;
import org.valrilor.basicmodel.element.AcmeRole;
import org.valrilor.basicmodel.element.AcmeSystem;
import org.valrilor.basicmodel.element.representation.AcmeRepresentation;
import org.valrilor.basicmodel.model.AcmeModel;

/**
 * ModelHelper, AcmeTypeHelper and CommandHelper on a model with two families (Fam extends Base)
 * and a system of Fam: client.send and server.receive, joined by the connector rpc.
 */
class ModelHelperTest {

    private AcmeFamily m_base;
    private AcmeFamily m_fam;
    private AcmeComponentType m_baseT;
    private AcmeComponentType m_clientT;
    private AcmeSystem m_sys;
    private AcmeComponent m_client;
    private AcmePort m_send;
    private AcmePort m_receive;
    private AcmeRole m_caller;

    /**
     * The order of steps matters. Each family, type and system is created before it is named as a
     * super family, super type or declared type. BaseT lives in Base, not in Fam, so naming it as
     * a super type of ClientT only resolves because Fam extends Base.
     */
    @BeforeEach
    void build() throws Exception {
        AcmeModel model = new AcmeModel();
        m_base = model.createFamily("Base");
        m_baseT = m_base.createComponentType("BaseT");
        m_fam = model.createFamily("Fam");
        m_fam.addSuperFamily("Base");
        m_clientT = m_fam.createComponentType("ClientT");
        m_clientT.addSuperType("BaseT");
        m_fam.createPortType("SendT");
        m_sys = model.createSystem("Sys");
        m_sys.addDeclaredType("Fam");
        m_client = m_sys.createComponent("client");
        m_client.addDeclaredType("ClientT");
        m_send = m_client.createPort("send");
        // The server component is not kept in a field and is fetched later with
        // getComponent("server").
        m_receive = m_sys.createComponent("server").createPort("receive");
        // Both roles of rpc start unattached, so that the first assertions in the attachment test
        // see no attachment at all.
        AcmeConnector rpc = m_sys.createConnector("rpc");
        m_caller = rpc.createRole("caller");
        rpc.createRole("callee");
    }

    @Test
    void attachmentsOfPortsAndRoles() throws Exception {
        // Without any attachment, findAttachment gives null and the port counts as available.
        assertNull(ModelHelper.findAttachment(m_caller));
        assertTrue(ModelHelper.isAvailablePort(m_send));
        assertFalse(ModelHelper.arePortsAttached(m_send, m_receive));

        AcmeConnector rpc = m_sys.getConnector("rpc");
        // Attaching send to caller makes send unavailable. The two ports count as attached to each
        // other only once receive is also attached to the other role of the same connector.
        m_sys.getCommandFactory().attachmentCreateCommand(m_send, m_caller).execute();
        assertSame(m_send, ModelHelper.findAttachment(m_caller).getPort());
        assertFalse(ModelHelper.isAvailablePort(m_send));
        assertFalse(ModelHelper.arePortsAttached(m_send, m_receive));

        m_sys.getCommandFactory().attachmentCreateCommand(m_receive, rpc.getRole("callee")).execute();
        assertTrue(ModelHelper.arePortsAttached(m_send, m_receive));
    }

    @Test
    void systemOfAnElement() throws Exception {
        // For a port, the answer is the enclosing system, and for a system it is the system
        // itself. A type belongs to a family, so asking for its system yields null.
        assertSame(m_sys, ModelHelper.getAcmeSystem(m_send));
        assertSame(m_sys, ModelHelper.getAcmeSystem(m_sys));
        assertNull(ModelHelper.getAcmeSystem(m_clientT));

        // A representation holds its own system. getAcmeSystem stops at that inner system,
        // getRootAcmeSystem climbs to Sys, and collectAllElements descends into the
        // representation.
        AcmeRepresentation rep = m_client.createRepresentation("inside");
        AcmePort inner = rep.getSystem().createComponent("worker").createPort("p");
        assertSame(rep.getSystem(), ModelHelper.getAcmeSystem(inner));
        assertSame(m_sys, ModelHelper.getRootAcmeSystem(inner));
        assertTrue(ModelHelper.collectAllElements(m_sys).contains(inner));
    }

    @Test
    void suitableTypesComeFromTheDeclaredFamiliesAndTheirSuperFamilies() {
        // For an instance, the super families are its system's family, that family's supers
        // transitively, and the default family. For a family, the family itself is left out.
        assertEquals(Set.of(m_fam, m_base, DefaultAcmeModel.defaultFamily()),
                ModelHelper.gatherSuperFamilies(m_client));
        assertEquals(Set.of(m_base, DefaultAcmeModel.defaultFamily()),
                ModelHelper.gatherSuperFamilies(m_fam));

        // The suitable component types come from both families plus the default component type. A
        // component gets the same set as its system, and a port gets the port types.
        Set<?> components = ModelHelper.gatherSuitableTypes(m_sys, AcmeCategory.ACME_COMPONENT_TYPE);
        assertEquals(Set.of(m_clientT, m_baseT, DefaultAcmeModel.defaultComponentType()), components);
        assertEquals(components, ModelHelper.gatherSuitableTypes(m_client));
        assertEquals(Set.of(m_fam.getType("SendT"), DefaultAcmeModel.defaultPortType()),
                ModelHelper.gatherSuitableTypes(m_send));
        // For a system, the suitable types are its families, and the default family is not among
        // them, unlike the result of gatherSuperFamilies.
        assertEquals(Set.of(m_fam, m_base), ModelHelper.gatherSuitableTypes(m_sys));

        assertTrue(ModelHelper.isDefaultType(DefaultAcmeModel.defaultComponentType()));
        assertFalse(ModelHelper.isDefaultType(m_clientT));
    }

    @Test
    void uniqueNames() throws Exception {
        // A free name comes back unchanged, and a taken one gets the suffix 1. nextAvailableName
        // always numbers, starting at view1. Once view1 exists, it moves on to view2.
        assertEquals("p", ModelHelper.getUniqueName(m_client, "p"));
        assertEquals("send1", ModelHelper.getUniqueName(m_client, "send"));
        assertEquals("view1", ModelHelper.nextAvailableName(m_sys, "view"));
        m_sys.getCommandFactory().viewCreateCommand(m_sys, "view1", "view").execute();
        assertEquals("view2", ModelHelper.nextAvailableName(m_sys, "view"));
    }

    @Test
    void subtypesFollowSuperTypesAndStructure() {
        // With the flag true, a type is not counted as a subtype of itself. The default component
        // type is a supertype of every component type, and a family is a subtype of its super
        // family. A set of int fits an untyped set but not a set of string.
        assertTrue(AcmeTypeHelper.isLogicalSubtype(m_clientT, m_baseT, false));
        assertFalse(AcmeTypeHelper.isLogicalSubtype(m_baseT, m_clientT, false));
        assertFalse(AcmeTypeHelper.isLogicalSubtype(m_clientT, m_clientT, true));
        assertTrue(AcmeTypeHelper.isLogicalSubtype(m_clientT, DefaultAcmeModel.defaultComponentType(), false));
        assertTrue(AcmeTypeHelper.isLogicalSubtype(m_fam, m_base, false));
        assertTrue(AcmeTypeHelper.isLogicalSubtype(new UMSetType(DefaultAcmeModel.defaultIntType()),
                new UMSetType(null), false));
        assertFalse(AcmeTypeHelper.isLogicalSubtype(new UMSetType(DefaultAcmeModel.defaultIntType()),
                new UMSetType(DefaultAcmeModel.defaultStringType()), false));

        // declaresType follows super types. The client declares ClientT, which extends BaseT,
        // while the server declares nothing.
        assertTrue(ModelHelper.declaresType(m_client, m_baseT));
        assertFalse(ModelHelper.declaresType(m_sys.getComponent("server"), m_baseT));
    }

    @Test
    void typeCommandsAssignUnassignAndUndo() throws Exception {
        AcmeComponent server = m_sys.getComponent("server");
        // Each CommandHelper call only builds a command, and nothing changes until execute.
        // Undoing the unassignment brings the declaration back.
        IAcmeCommand<?> assign = CommandHelper.generateAddDeclaredTypeCommand(server, m_clientT);
        assign.execute();
        assertTrue(ModelHelper.declaresType(server, m_clientT));

        IAcmeCommand<?> unassign = CommandHelper.generateRemoveDeclaredTypeCommand(server, m_clientT);
        unassign.execute();
        assertFalse(ModelHelper.declaresType(server, m_clientT));
        unassign.undo();
        assertTrue(ModelHelper.declaresType(server, m_clientT));

        CommandHelper.generateDeleteInstanceCommand(server).execute();
        assertNull(m_sys.getComponent("server"));
        // ClientT is removed from Fam even though the client still declares it.
        CommandHelper.generateRemoveTypeCommand(m_fam, m_clientT).execute();
        assertNull(m_fam.getType("ClientT"));
    }

    @Test
    void quotedValueTextLosesQuotesAndEscapes() {
        // Surrounding quotes are stripped and each escaped quote becomes a plain quote. Text
        // without quotes, such as "3", comes back unchanged.
        assertEquals("P = (a -> \"b\")", ModelHelper.massageForInternalStorage("\"P = (a -> \\\"b\\\")\""));
        assertEquals("3", ModelHelper.massageForInternalStorage("3"));
    }
}
