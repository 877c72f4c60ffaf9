/*
 * Exercises the basic Acme model, with each test working on its own AcmeModel field under JUnit's
 * default per-method lifecycle. buildDesign fills the model with family CS and system Sys, which
 * hold types, prototypes, attachments, a representation, properties of every value kind and user
 * data. snapshot flattens the model into one text line per element, so two states can be compared
 * as strings. recorder turns listener callbacks into "callback TYPE" strings. The tests change the
 * design through the factory's commands, then check the results against snapshots, heard events,
 * the unified model or name look-ups.
 */
package org.valrilor.basicmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.valrilor.acme.core.IAcmeType;
import org.valrilor.acme.core.exception.AcmeException;
import org.valrilor.acme.core.exception.AcmeIllegalNameException;
import org.valrilor.acme.core.extension.IAcmeElementExtension;
import org.valrilor.acme.core.type.IAcmeRecordField;
import org.valrilor.acme.core.type.IAcmeRecordValue;
import org.valrilor.acme.element.AbstractAcmeElementVisitor;
import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.element.IAcmeElementInstance;
import org.valrilor.acme.element.IAcmeElementTypeRef;
import org.valrilor.acme.element.IAcmeComponent;
import org.valrilor.acme.element.IAcmePort;
import org.valrilor.acme.element.property.IAcmeProperty;
import org.valrilor.acme.element.property.IAcmePropertyValue;
import org.valrilor.acme.element.representation.IAcmeRepresentation;
import org.valrilor.acme.element.representation.IAcmeRepresentationBinding;
import org.valrilor.acme.model.DefaultAcmeModel;
import org.valrilor.acme.model.IAcmeCommandFactory;
import org.valrilor.acme.model.command.IAcmeCommand;
import org.valrilor.acme.model.event.AcmeEvent;
import org.valrilor.acme.model.event.IAcmeEventListener;
import org.valrilor.acme.model.util.AcmeCompoundCommand;
import org.valrilor.acme.model.util.core.UMBooleanValue;
import org.valrilor.acme.model.util.core.UMEnumType;
import org.valrilor.acme.model.util.core.UMEnumValue;
import org.valrilor.acme.model.util.core.UMFloatValue;
import org.valrilor.acme.model.util.core.UMIntValue;
import org.valrilor.acme.model.util.core.UMRecordField;
import org.valrilor.acme.model.util.core.UMRecordValue;
import org.valrilor.acme.model.util.core.UMSequenceValue;
import org.valrilor.acme.model.util.core.UMSetType;
import org.valrilor.acme.model.util.core.UMSetValue;
import org.valrilor.acme.model.util.core.UMStringValue;
import org.valrilor.basicmodel.element.AcmeComponent;
import org.valrilor.basicmodel.element.AcmeComponentType;
import org.valrilor.basicmodel.element.AcmeConnector;
import org.valrilor.basicmodel.element.AcmeConnectorType;
import org.valrilor.basicmodel.element.AcmeElement;
import org.valrilor.basicmodel.element.AcmeFamily;
import org.valrilor.basicmodel.element.AcmePort;
import org.valrilor.basicmodel.element.AcmePortType;
import org.valrilor.basicmodel.element.AcmePropertyBearer;
import org.valrilor.basicmodel.element.AcmeSystem;
import org.valrilor.basicmodel.element.property.AcmeProperty;
import org.valrilor.basicmodel.element.representation.AcmeRepresentation;
import org.valrilor.basicmodel.model.AcmeModel;
import org.valrilor.basicmodel.model.AcmeUnificationManager;

/** The jobs of the basic model: build, change by commands, events, unification, look-ups. */
class AcmeModelTest {

    /** User data as tools store it. */
    static class Note implements IAcmeElementExtension {
        /**
         * The text that assertions read back to tell one stored Note from another.
         */
        final String m_text;

        Note(String text) {
            m_text = text;
        }

        @Override
        public boolean isPersistent() {
            // Always reports true, for every Note.
            return true;
        }

        @Override
        public boolean isDistinctInDerivedViews() {
            return false;
        }

        /**
         * Builds a new Note with the same text, so a copy carries equal m_text but is a separate
         * object.
         */
        @Override
        public Object clone() {
            return new Note(m_text);
        }
    }

    /**
     * The model under test, which buildDesign fills and snapshot reads.
     */
    final AcmeModel model = new AcmeModel();
    /**
     * Taken once from the model, so every command built in a test acts on this same model.
     */
    final IAcmeCommandFactory factory = model.getCommandFactory();

    /**
     * Casts the bearer to AcmePropertyBearer, so only elements of that class can be passed. It
     * sets the type before the value, and the type may be null, as for hops and origin.
     */
    static AcmeProperty property(AcmeElement bearer, String name, IAcmeType type, IAcmePropertyValue value) {
        AcmeProperty property = ((AcmePropertyBearer) bearer).createProperty(name);
        property.setPropertyType(type);
        property.setValue(value);
        return property;
    }

    /** Family CS (BaseT, ClientT extends BaseT, SendT, CallerT, RpcT, Rate, Level) and system Sys of CS. */
    AcmeSystem buildDesign() throws AcmeException {
        AcmeFamily family = model.createFamily("CS");
        family.createPropertyType("Rate", DefaultAcmeModel.defaultIntType());
        // Enum of two literals; the system's "level" property below takes the value "high".
        UMEnumType level = new UMEnumType(Arrays.asList("low", "high"));
        family.createPropertyType("Level", level);
        AcmePortType send = family.createPortType("SendT");
        property(send.getPrototype(), "protocol", DefaultAcmeModel.defaultStringType(), new UMStringValue("rpc"));
        AcmeComponentType base = family.createComponentType("BaseT");
        base.getPrototype().createPort("log");
        property(base.getPrototype(), "load", DefaultAcmeModel.defaultFloatType(), new UMFloatValue(0.5f));
        AcmeComponentType client = family.createComponentType("ClientT");
        // ClientT names BaseT as its super type, which is how the unified client later shows
        // BaseT's "log" port and "load" property.
        client.addSuperType("BaseT");
        AcmePort sendProto = client.getPrototype().createPort("send");
        sendProto.addDeclaredType("SendT");
        // The prototype port is both declared and instantiated as SendT, while the client's own
        // send port further down only declares it.
        sendProto.addInstantiatedType("SendT");
        // Typed by the family's Rate; the value 3 is what the unified client shows for "retries"
        // unless its own value overrides it.
        property(client.getPrototype(), "retries", family.getType("Rate"), new UMIntValue(3));
        family.createRoleType("CallerT");
        AcmeConnectorType rpc = family.createConnectorType("RpcT");
        // The caller role declares CallerT; the unified test checks this on a connector that only
        // instantiates RpcT.
        rpc.getPrototype().createRole("caller").addDeclaredType("CallerT");
        rpc.getPrototype().createRole("callee");
        property(rpc.getPrototype(), "sync", DefaultAcmeModel.defaultBooleanType(), new UMBooleanValue(true));

        AcmeSystem system = model.createSystem("Sys");
        // Declaring CS lets the build test assert that this type reference is satisfied.
        system.addDeclaredType("CS");
        AcmeComponent c = system.createComponent("client");
        c.addDeclaredType("ClientT");
        // Instantiating ClientT, not only declaring it, is what the unified tests rely on;
        // removing it drops the inherited "log" port.
        c.addInstantiatedType("ClientT");
        c.createPort("send").addDeclaredType("SendT");
        AcmeComponent s = system.createComponent("server");
        s.createPort("receive");
        AcmeConnector k = system.createConnector("rpc");
        k.addDeclaredType("RpcT");
        k.addInstantiatedType("RpcT");
        k.createRole("caller");
        k.createRole("callee");
        // Attachments are given as dotted "component.port" and "connector.role" names and are
        // resolved inside this system.
        system.createAttachment("client.send", "rpc.caller");
        system.createAttachment("server.receive", "rpc.callee");
        // Eight properties follow (count, ratio, secure, owner, level, openPorts, hops, origin),
        // which is the total the build test asserts.
        property(system, "count", DefaultAcmeModel.defaultIntType(), new UMIntValue(2));
        property(system, "ratio", DefaultAcmeModel.defaultFloatType(), new UMFloatValue(1.5f));
        property(system, "secure", DefaultAcmeModel.defaultBooleanType(), new UMBooleanValue(false));
        property(system, "owner", DefaultAcmeModel.defaultStringType(), new UMStringValue("ops"));
        property(system, "level", family.getType("Level"), new UMEnumValue("high"));
        // LinkedHashSet keeps 80 before 443, so the set's printed form in snapshot stays in the
        // same order.
        property(system, "openPorts", new UMSetType(DefaultAcmeModel.defaultIntType()),
                new UMSetValue(new LinkedHashSet<>(Arrays.asList(new UMIntValue(80), new UMIntValue(443)))));
        property(system, "hops", null, new UMSequenceValue(Arrays.asList(new UMStringValue("a"), new UMStringValue("b"))));
        Map<String, IAcmeRecordField> fields = new LinkedHashMap<>();
        fields.put("x", new UMRecordField("x", DefaultAcmeModel.defaultIntType(), new UMIntValue(7)));
        // Record with one field x of int value 7, read back through getField("x") in the build
        // test.
        property(system, "origin", null, new UMRecordValue(fields));
        AcmeRepresentation inner = s.createRepresentation("inner");
        inner.getSystem().createComponent("worker").createPort("input");
        // Binds the server's outer "receive" port to "worker.input" inside the representation's
        // own system.
        inner.createBinding("receive", "worker.input");
        // Stored under key "note"; snapshot prints this key for every element, and commands later
        // replace it.
        c.setUserData("note", new Note("first"));
        return system;
    }

    /** One line per element, attachment and binding, so that states can be compared. */
    String snapshot() throws Exception {
        List<String> lines = new ArrayList<>();
        // The visitor's preVisit gives one line per visited element, headed by its qualified name.
        model.visit(new AbstractAcmeElementVisitor() {
            @Override
            public void preVisit(IAcmeElement element, Object data) {
                StringBuilder line = new StringBuilder(element.getQualifiedName());
                if (element instanceof IAcmeElementInstance) {
                    IAcmeElementInstance<?, ?> instance = (IAcmeElementInstance<?, ?>) element;
                    // Declared types are marked " :" and instantiated ones " =", so moving a type
                    // between the two lists still changes the line.
                    instance.getDeclaredTypes().forEach(r -> line.append(" :").append(r.getReferencedName()));
                    instance.getInstantiatedTypes().forEach(r -> line.append(" =").append(r.getReferencedName()));
                }
                if (element instanceof IAcmeProperty) {
                    // Type and value are joined with no gap; only equality of the whole line
                    // matters.
                    line.append(" ").append(((IAcmeProperty) element).getType()).append(((IAcmeProperty) element).getValue());
                }
                // StringBuilder.append(Object) writes "null" when no note is stored, so every
                // element still gets a comparable field.
                line.append(" ").append(element.getUserData("note"));
                // Attachments and views are listed on their system's line, so adding or removing
                // one alters that line even when no element is visited for it.
                if (element instanceof AcmeSystem) {
                    ((AcmeSystem) element).getAttachments().forEach(a -> line.append(" ").append(a));
                    ((AcmeSystem) element).getViews().forEach(v -> line.append(" view ").append(v.getName()));
                }
                // Bindings likewise go on the representation's line, which makes binding deletion
                // visible to the comparisons.
                if (element instanceof IAcmeRepresentation) {
                    ((IAcmeRepresentation) element).getBindings().forEach(b -> line.append(" ").append(b));
                }
                lines.add(line.toString());
            }
        }, null);
        // Each family's property types are appended after the visit, so creating or deleting one
        // (the Size and first-type steps) changes the snapshot.
        model.getFamilies().forEach(f -> f.getPropertyTypes().forEach(t -> lines.add(t.toString())));
        // Tests treat two equal joined strings as equal model states.
        return String.join("\n", lines);
    }

    /** Records "callback TYPE" for each event a listener hears. */
    static IAcmeEventListener recorder(List<String> heard) {
        // A dynamic proxy records any callback whose first argument is an AcmeEvent as method name
        // plus event type, and returns null for it.
        return (IAcmeEventListener) Proxy.newProxyInstance(IAcmeEventListener.class.getClassLoader(),
                new Class<?>[] { IAcmeEventListener.class }, (proxy, method, args) -> {
                    if (args != null && args[0] instanceof AcmeEvent) {
                        heard.add(method.getName() + " " + ((AcmeEvent) args[0]).getType());
                        return null;
                    }
                    // Calls with no event are answered by identity: equals compares the proxy
                    // itself, and any other such call returns the proxy's identity hash code.
                    return method.getName().equals("equals") ? proxy == args[0] : (Object) System.identityHashCode(proxy);
                });
    }

    @Test
    void buildsADesignWithEveryKindOfContent() throws Exception {
        AcmeSystem system = buildDesign();
        AcmeComponent client = system.getComponent("client");
        IAcmeElementTypeRef<?> clientType = client.getDeclaredTypeRef("ClientT");
        assertSame(model.getFamily("CS").getType("ClientT"), clientType.getElementType());
        assertTrue(system.getDeclaredTypeRef("CS").isSatisfied());
        // The first attachment iterated is the one created first, so its port is the client's send
        // port.
        assertSame(client.getPort("send"), system.getAttachments().iterator().next().getPort());
        // Only one of the two attachments touches rpc.caller.
        assertEquals(1, system.getAttachments(system.getConnector("rpc").getRole("caller")).size());
        IAcmeRepresentationBinding binding = system.getComponent("server").getRepresentation("inner")
                .getBindings().iterator().next();
        // The binding's outer reference resolves to the server's actual receive port object.
        assertSame(system.getComponent("server").getPort("receive"), binding.getOuterReference().getTarget());
        assertTrue(binding.getInnerReference().isSatisfied());
        // Counts the eight properties added to the system in buildDesign.
        assertEquals(8, system.getProperties().size());
        assertEquals(7, ((UMIntValue) ((IAcmeRecordValue) system.getProperty("origin").getValue()).getField("x").getValue()).getValue());
        // A value knows the property that holds it, and its type is the shared default int type
        // object itself.
        assertSame(system.getProperty("count"), system.getProperty("count").getValue().getEnclosingProperty());
        assertSame(DefaultAcmeModel.defaultIntType(), system.getProperty("count").getValue().getType());
        assertEquals("first", ((Note) client.getUserData("note")).m_text);
        // The default family hands out the same unspecified type object that
        // defaultUnspecifiedType returns.
        assertSame(DefaultAcmeModel.defaultUnspecifiedType(), DefaultAcmeModel.defaultFamily().getType("unspecified"));
    }

    @Test
    void commandsChangeTheDesignAndUndoRedoRestoreEachState() throws Exception {
        AcmeSystem system = buildDesign();
        AcmeComponent client = system.getComponent("client");
        AcmeConnector rpc = system.getConnector("rpc");
        AcmeFamily family = model.getFamily("CS");
        // done, results and states are kept in step: after step i, states[i + 1] is the snapshot,
        // and states[0] is the state before any step.
        List<IAcmeCommand<?>> done = new ArrayList<>();
        List<Object> results = new ArrayList<>();
        List<String> states = new ArrayList<>();
        states.add(snapshot());
        // Each step is a Callable so that its command is built only when it runs, after earlier
        // steps have made targets such as component "cache", its port "get" or role "observer"
        // exist.
        List<java.util.concurrent.Callable<IAcmeCommand<?>>> steps = Arrays.asList(
                () -> factory.componentCreateCommand(system, "cache", Arrays.asList("ClientT"), Collections.emptyList()),
                () -> factory.portCreateCommand(system.getComponent("cache"), "get", null, null),
                () -> factory.roleCreateCommand(rpc, "observer", null, null),
                () -> factory.attachmentCreateCommand(system.getComponent("cache").getPort("get"), rpc.getRole("observer")),
                () -> factory.attachmentDeleteCommand(system.getAttachments(rpc.getRole("caller")).iterator().next()),
                () -> factory.elementRenameCommand(system.getComponent("cache"), "store"),
                () -> factory.declaredTypeAddCommand(system.getComponent("server"), "BaseT"),
                () -> factory.instantiatedTypeRemoveCommand(client, "ClientT"),
                () -> factory.declaredTypeRemoveCommand(client, "ClientT"),
                () -> factory.propertyCreateCommand(client, "weight", DefaultAcmeModel.defaultIntType(), new UMIntValue(9)),
                () -> factory.propertyDeleteCommand(system.getProperty("owner")),
                () -> factory.setElementUserData(client, "note", new Note("second")),
                () -> factory.representationCreateCommand(client, "detail", Arrays.asList("CS"), null),
                () -> factory.representationBindingDeleteCommand(system.getComponent("server").getRepresentation("inner"),
                        system.getComponent("server").getRepresentation("inner").getBindings().iterator().next()),
                () -> factory.viewCreateCommand(system, "overview", "ViewT"),
                () -> factory.propertyTypeCreateCommand(family, "Size", DefaultAcmeModel.defaultFloatType()),
                () -> factory.propertyTypeDeleteCommand(family.getPropertyTypes().iterator().next()),
                () -> factory.copyElementCommand(family, DefaultAcmeModel.defaultComponentType()),
                () -> factory.elementTypeDeleteCommand((AcmeComponentType) family.getType("BaseT")),
                () -> factory.connectorDeleteCommand(rpc),
                () -> factory.componentDeleteCommand(system.getComponent("store")));
        // Each step must change the snapshot, with the command label as message, so a command that
        // does nothing fails at once.
        for (java.util.concurrent.Callable<IAcmeCommand<?>> step : steps) {
            IAcmeCommand<?> command = step.call();
            results.add(command.execute());
            done.add(command);
            String state = snapshot();
            assertFalse(state.equals(states.get(states.size() - 1)), command.getLabel());
            states.add(state);
        }
        // The last step removed the renamed component.
        assertNull(system.getComponent("store"));
        // Undo runs newest first; undoing done[i] must restore states[i]. With 21 steps, undoing
        // done[20] gives states[20], the state before the delete.
        for (int i = done.size() - 1; i >= 0; i--) {
            done.get(i).undo();
            assertEquals(states.get(i), snapshot(), done.get(i).getLabel());
        }
        // Redo runs oldest first; redoing done[i] must reach states[i + 1], ending at the fully
        // changed state.
        for (int i = 0; i < done.size(); i++) {
            done.get(i).redo();
            assertEquals(states.get(i + 1), snapshot(), done.get(i).getLabel());
        }
        done.get(done.size() - 1).undo();
        // Undoing the delete brings back the very object the first command returned, through
        // rename and deletion alike.
        assertSame(results.get(0), system.getComponent("store"));
        // done[0] has already run and been redone, so running it again must throw
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> done.get(0).execute());
    }

    @Test
    void anInstanceCreatedFromATypeGetsTheTypesStructureOnce() throws Exception {
        AcmeSystem system = buildDesign();
        // Declared and instantiated as ClientT, so the new component takes the type's structure.
        IAcmeCommand<IAcmeComponent> create = factory.componentCreateCommand(system, "cache",
                Arrays.asList("ClientT"), Arrays.asList("ClientT"));
        AcmeComponent cache = (AcmeComponent) create.execute();
        // Sorted because only the set of names is checked: "log" comes through BaseT and "send"
        // from ClientT.
        assertEquals(Arrays.asList("log", "send"), cache.getPorts().stream().map(AcmePort::getName).sorted().toList());
        create.undo();
        assertNull(system.getComponent("cache"));
        create.redo();
        assertSame(cache, system.getComponent("cache"));
        // Still two ports after undo and redo, so redo does not add the type's structure a second
        // time.
        assertEquals(2, cache.getPorts().size());
    }

    @Test
    void illegalAndClashingNamesAreRefusedAndChangeNothing() throws Exception {
        AcmeSystem system = buildDesign();
        AcmeComponent client = system.getComponent("client");
        String before = snapshot();
        // Each command clashes with a name in use or uses a refused name: server, rpc and owner
        // are taken in Sys, send is a port on client, CS is the family, ClientT and BaseT are CS
        // types.
        for (IAcmeCommand<?> command : Arrays.<IAcmeCommand<?>>asList(
                factory.componentCreateCommand(system, "server", null, null),
                factory.componentCreateCommand(system, "rpc", null, null),
                factory.componentCreateCommand(system, "owner", null, null),
                factory.componentCreateCommand(system, "System", null, null),
                factory.portCreateCommand(client, "forall", null, null),
                factory.portCreateCommand(client, "2nd", null, null),
                factory.propertyCreateCommand(client, "send", null, null),
                factory.elementRenameCommand(client, "server"),
                factory.elementRenameCommand(system, "CS"),
                factory.propertyTypeCreateCommand(model.getFamily("CS"), "ClientT", null),
                factory.copyElementCommand(model.getFamily("CS"), (AcmeComponentType) model.getFamily("CS").getType("BaseT")))) {
            // The refusal only shows on execute; canExecute still returns true for every one of
            // these commands.
            assertThrows(AcmeIllegalNameException.class, command::execute, command.getLabel());
            assertTrue(command.canExecute());
        }
        // The direct API refuses a clash too, but createSystem signals it with
        // IllegalArgumentException, not AcmeIllegalNameException.
        assertThrows(AcmeIllegalNameException.class, () -> model.getFamily("CS").createRoleType("SendT"));
        assertThrows(IllegalArgumentException.class, () -> model.createSystem("CS"));
        // None of the refused attempts left a trace in the snapshot.
        assertEquals(before, snapshot());
        // Renaming an element to its current name is accepted without an exception.
        factory.elementRenameCommand(client, "client").execute();
        // CS is already declared on the system, so adding it again throws.
        assertThrows(AcmeException.class, () -> factory.declaredTypeAddCommand(system, "CS").execute());
    }

    @Test
    void listenersHearEachChangeInOrderThroughTheDispatcherAdapter() throws Exception {
        AcmeSystem system = buildDesign();
        AcmeComponent client = system.getComponent("client");
        List<String> modelHeard = new ArrayList<>();
        List<String> clientHeard = new ArrayList<>();
        // The model's listener hears every event below; the client's listener hears only those
        // about the client or its content.
        model.addEventListener(recorder(modelHeard));
        client.addEventListener(recorder(clientHeard));
        IAcmeCommand<?> delete = factory.componentDeleteCommand(client);
        // Deleting the client is heard as its attachment removal first, then the component
        // removal; undo reverses this, component before attachment.
        delete.execute();
        delete.undo();
        factory.elementRenameCommand(system, "Main").execute();
        factory.elementRenameCommand(model.getFamily("CS"), "ClientServer").execute();
        factory.elementRenameCommand(client.getPort("send"), "push").execute();
        // Declaring type "Other" on the system is heard as two events: the assignment, then a type
        // visibility change.
        factory.declaredTypeAddCommand(system, "Other").execute();
        factory.declaredTypeAddCommand(client, "BaseT").execute();
        factory.setElementUserData(client, "note", new Note("x")).execute();
        factory.propertyCreateCommand(client, "weight", null, new UMIntValue(1)).execute();
        // Copying the default component type into the family likewise pairs ADD_COMPONENT_TYPE
        // with a visibility change.
        factory.copyElementCommand(model.getFamily("ClientServer"), DefaultAcmeModel.defaultComponentType()).execute();
        factory.representationCreateCommand(client, "detail", null, null).execute();
        assertEquals(Arrays.asList("attachmentDeleted REMOVE_ATTACHMENT", "componentDeleted REMOVE_COMPONENT",
                "componentCreated ADD_COMPONENT", "attachmentCreated ADD_ATTACHMENT",
                "systemRenamed SET_NAME", "familyRenamed SET_NAME", "elementRenamed SET_NAME",
                "systemDeclaredTypeAdded ASSIGN_DECLARED_TYPE", "typeVisibilityChanged TYPE_VISIBILITY_CHANGED",
                "componentDeclaredTypeAdded ASSIGN_DECLARED_TYPE", "userDataSet SET_USER_DATA",
                "propertyCreated ADD_PROPERTY", "componentTypeCreated ADD_COMPONENT_TYPE",
                "typeVisibilityChanged TYPE_VISIBILITY_CHANGED", "representationCreated ADD_REPRESENTATION"),
                modelHeard);
        // The client's listener misses the system and family renames and both visibility changes,
        // but hears its port's rename.
        assertEquals(Arrays.asList("attachmentDeleted REMOVE_ATTACHMENT", "componentDeleted REMOVE_COMPONENT",
                "componentCreated ADD_COMPONENT", "attachmentCreated ADD_ATTACHMENT", "elementRenamed SET_NAME",
                "componentDeclaredTypeAdded ASSIGN_DECLARED_TYPE", "userDataSet SET_USER_DATA",
                "propertyCreated ADD_PROPERTY", "representationCreated ADD_REPRESENTATION"), clientHeard);
        // After dispose nothing more reaches the model listener, so its count stays at the 15
        // events listed above.
        model.getEventDispatcher().dispose();
        factory.propertyCreateCommand(client, "quiet", null, null).execute();
        assertEquals(15, modelHeard.size());
    }

    @Test
    void deletingAPropertyIsHeardAsADeletion() throws Exception {
        AcmeSystem system = buildDesign();
        List<String> heard = new ArrayList<>();
        model.addEventListener(recorder(heard));
        factory.propertyDeleteCommand(system.getProperty("owner")).execute();
        // Deleting a property gives exactly one event, REMOVE_PROPERTY, and nothing else.
        assertEquals(Arrays.asList("propertyDeleted REMOVE_PROPERTY"), heard);
    }

    @Test
    void unifiedModelShowsInheritedStructureAndFollowsItsSource() throws Exception {
        AcmeSystem system = buildDesign();
        // rpc2 is only instantiated as RpcT, with no declared types, yet later shows RpcT's roles,
        // role types and property.
        factory.connectorCreateCommand(system, "rpc2", null, Arrays.asList("RpcT")).execute();
        // unify builds a separate model whose elements show inherited structure; getLocalVariant
        // leads back to source elements.
        AcmeUnificationManager manager = AcmeUnificationManager.unify(model);
        AcmeModel unified = manager.getUnifiedModel();
        AcmeSystem sys = unified.getSystem("Sys");
        AcmeComponent client = sys.getComponent("client");
        // Own ports come first, then inherited ones, hence send before log.
        assertEquals(Arrays.asList("send", "log"), names(client.getPorts()));
        assertSame(system.getComponent("client").getPort("send"), manager.getLocalVariant(client.getPort("send")));
        // The inherited log port has no source counterpart, so the result is null.
        assertNull(manager.getLocalVariant(client.getPort("log")));
        assertTrue(client.getPort("log").isInherited());
        AcmeProperty load = client.getProperty("load");
        assertEquals(0.5f, ((UMFloatValue) load.getValue()).getValue());
        // Neither type nor value of load is set on the client itself; both come from BaseT's
        // prototype.
        assertTrue(load.isValueInherited() && load.isTypeInherited());
        assertEquals(3, ((UMIntValue) client.getProperty("retries").getValue()).getValue());
        assertEquals("rpc", ((UMStringValue) client.getPort("send").getProperty("protocol").getValue()).getValue());
        AcmeConnector rpc2 = sys.getConnector("rpc2");
        assertEquals(Arrays.asList("caller", "callee"), names(rpc2.getRoles()));
        assertTrue(rpc2.getRole("caller").declaresType("CallerT"));
        assertEquals(true, ((UMBooleanValue) rpc2.getProperty("sync").getValue()).getValue());
        // The representation's binding is carried over with its inner reference still resolved in
        // the unified model.
        assertTrue(sys.getComponent("server").getRepresentation("inner").getBindings().iterator().next()
                .getInnerReference().isSatisfied());

        List<String> heard = new ArrayList<>();
        unified.addEventListener(recorder(heard));
        AcmeComponent server = sys.getComponent("server");
        // The command acts on the source model, and the unified model follows the change.
        IAcmeCommand<?> delete = factory.componentDeleteCommand(system.getComponent("server"));
        delete.execute();
        assertNull(sys.getComponent("server"));
        // Of the two original attachments only client's remains; rpc2 was created with none.
        assertEquals(1, sys.getAttachments().size());
        assertTrue(heard.contains("componentDeleted REMOVE_COMPONENT"));
        delete.undo();
        // Undo brings back the same unified server object, not a copy.
        assertSame(server, sys.getComponent("server"));
        // An own value of 2 on the source client replaces the inherited 0.5 and is no longer
        // marked inherited.
        factory.propertyCreateCommand(system.getComponent("client"), "load", null, new UMFloatValue(2f)).execute();
        assertEquals(2f, ((UMFloatValue) client.getProperty("load").getValue()).getValue());
        assertFalse(client.getProperty("load").isValueInherited());
        // Without instantiating ClientT, the client loses the inherited log port and keeps only
        // its own send.
        factory.instantiatedTypeRemoveCommand(system.getComponent("client"), "ClientT").execute();
        assertEquals(Arrays.asList("send"), names(client.getPorts()));
    }

    /**
     * Keeps iteration order, so assertions on its result check order as well as content.
     */
    static List<String> names(Iterable<? extends IAcmeElement> elements) {
        List<String> names = new ArrayList<>();
        elements.forEach(e -> names.add(e.getName()));
        return names;
    }

    @Test
    void namesAreLookedUpByQualifiedNameAndThroughVisibleScopes() throws Exception {
        AcmeSystem system = buildDesign();
        AcmeComponent client = system.getComponent("client");
        // A qualified name from the model root and a name relative to the system reach the same
        // port.
        assertSame(client.getPort("send"), model.lookupName("Sys.client.send"));
        assertSame(client.getPort("send"), system.lookupName("client.send"));
        assertSame(system.getProperty("count"), system.lookupName("count"));
        assertSame(model.getFamily("CS").getType("ClientT"), model.lookupName("CS.ClientT"));
        // The "prototype" segment reaches into a type's prototype element.
        assertSame(((AcmeComponentType) model.getFamily("CS").getType("BaseT")).getPrototype().getPort("log"),
                model.lookupName("CS.BaseT.prototype.log"));
        // Without the scope flag the client finds only its own content, so ClientT is not found.
        assertNull(client.lookupName("ClientT"));
        // With the flag, look-up also reaches visible scopes: family types, sibling components and
        // the default family's types.
        assertSame(model.getFamily("CS").getType("ClientT"), client.lookupName("ClientT", true));
        assertSame(model.getFamily("CS").getType("Rate"), client.getPort("send").lookupName("CS.Rate", true));
        assertSame(system.getComponent("server"), client.lookupName("server", true));
        assertSame(DefaultAcmeModel.defaultIntType(), client.lookupName("int", true));
        assertSame(DefaultAcmeModel.defaultComponentType(), client.lookupName("ComponentT", true));
        // A missing name under an existing element yields null rather than an exception.
        assertNull(client.lookupName("client.nothing", true));
        // The path goes through the representation, then the system it holds, and the found
        // element's qualified name repeats that path.
        assertEquals("Sys.server.inner.inner.worker.input", ((IAcmeElement) system.lookupName("server.inner.inner.worker.input")).getQualifiedName());
        assertSame(model.getFamily("CS").getType("SendT"), client.getPort("send").getDeclaredTypeRef("SendT").getElementType());
    }

    @Test
    void aCompoundCommandRunsAsOneAndRollsBackWhenAPartFails() throws Exception {
        AcmeSystem system = buildDesign();
        String before = snapshot();
        AcmeCompoundCommand ok = new AcmeCompoundCommand(Arrays.asList(
                factory.componentCreateCommand(system, "a", null, null),
                factory.componentCreateCommand(system, "b", null, null)));
        ok.execute();
        String after = snapshot();
        ok.undo();
        assertEquals(before, snapshot());
        ok.redo();
        assertEquals(after, snapshot());
        AcmeCompoundCommand failing = new AcmeCompoundCommand(Arrays.asList(
                factory.componentCreateCommand(system, "c", null, null),
                factory.componentCreateCommand(system, "c", null, null)));
        // The second create of "c" fails after the first has run.
        assertThrows(AcmeIllegalNameException.class, failing::execute);
        // The state equals the one before the failing compound, so the first "c" was rolled back.
        assertEquals(after, snapshot());
    }

    @Test
    void inheritedStructureComesFromFamilyAndTypePrototypesAndOwnDeclarationsWin() throws Exception {
        AcmeSystem system = buildDesign();
        AcmeFamily family = model.getFamily("CS");
        AcmeSystem prototype = family.getPrototype();
        // Content of the family's prototype system appears in systems that instantiate CS, as the
        // instantiation below sets up.
        prototype.createComponent("monitor").createPort("watch");
        prototype.createConnector("link").createRole("end");
        prototype.createAttachment("monitor.watch", "link.end");
        AcmeComponentType base = (AcmeComponentType) family.getType("BaseT");
        base.getPrototype().createRepresentation("impl").getSystem().createComponent("core").createPort("p");
        base.getPrototype().getRepresentation("impl").createBinding("log", "core.p");
        // Sets the client's own retries of 5 without a type, over ClientT's 3.
        property(system.getComponent("client"), "retries", null, new UMIntValue(5));
        system.addInstantiatedType("CS");
        AcmeModel unified = AcmeUnificationManager.unify(model).getUnifiedModel();
        AcmeSystem sys = unified.getSystem("Sys");
        // The family prototype's monitor follows the system's own components.
        assertEquals(Arrays.asList("client", "server", "monitor"), names(sys.getComponents()));
        assertEquals(3, sys.getAttachments().size());
        // The third attachment, monitor.watch to link.end, comes from the family prototype and is
        // marked inherited.
        assertTrue(new ArrayList<>(sys.getAttachments()).get(2).isInherited());
        AcmeComponent client = sys.getComponent("client");
        // BaseT's prototype representation reaches the client through ClientT's super type, with
        // its inner system intact.
        assertTrue(client.getRepresentation("impl").getSystem().lookupName("core.p") instanceof IAcmePort);
        assertEquals(5, ((UMIntValue) client.getProperty("retries").getValue()).getValue());
        assertFalse(client.getProperty("retries").isValueInherited());
        // The own value wins while the Rate type is still inherited from ClientT.
        assertTrue(client.getProperty("retries").isTypeInherited());
        // Look-up in the unified model finds the unified family's type, not the source family's.
        assertSame(unified.getFamily("CS").getType("Rate"), unified.lookupName("CS.Rate"));
    }
}
