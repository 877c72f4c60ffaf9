/*
 * These tests cover the type checker in two ways. The first tests open a parsed design in an
 * AcmeEnvironment, where checking runs in the background. They wait for error counts or state
 * events, change the model through commands, and wait for the counts to settle again. The later
 * tests call the rule checker directly on expression strings, with self bound to the system of the
 * rule twoRoles, and compare values and error messages. Every test that opens a model closes it in
 * finally, and the first test then asserts that the checker's thread has stopped.
 */
package org.valrilor.acme.type;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.valrilor.acme.core.IAcmeType;
import org.valrilor.acme.element.IAcmeComponent;
import org.valrilor.acme.element.IAcmeConnector;
import org.valrilor.acme.element.IAcmeDesignRule;
import org.valrilor.acme.element.IAcmeElementType;
import org.valrilor.acme.element.IAcmeFamily;
import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.acme.element.property.IAcmeProperty;
import org.valrilor.acme.environment.AcmeEnvironment;
import org.valrilor.acme.environment.error.AcmeError;
import org.valrilor.acme.model.DefaultAcmeModel;
import org.valrilor.acme.model.IAcmeModel;
import org.valrilor.acme.model.event.AcmeEventListenerAdapter;
import org.valrilor.acme.model.event.AcmeTypecheckEvent;
import org.valrilor.acme.model.util.core.UMSetType;
import org.valrilor.acme.rule.SetType;
import org.valrilor.acme.rule.node.ExpressionNode;
import org.valrilor.armani.language.ArmaniLanguagePack;

/**
 * Type checking and design rules: the checker running on an open model (jobs 1 to 4 of the
 * type-checking issue), then the rules they rest on.
 */
class TypeCheckingTest {

    /**
     * server declares ServerT but lacks its port serve; link has one role where the invariant
     * asks for two; three components where the heuristic asks for at most two.
     */
    private static final String DESIGN = String.join("\n",
            "Family CS = {",
            "    Component Type BaseT;",
            "    Component Type ServerT extends BaseT with {",
            "        Port serve;",
            "        Property load : int;",
            "    }",
            "    Design Analysis twice(x : int) : int = x * 2;",
            "    Design Analysis down(n : int) : boolean = n <= 0 or down(n - 1);",
            "}",
            "System Sys : CS = {",
            "    Component server : ServerT = { Property load = 3; }",
            "    Component client = { Port call; }",
            "    Component spare;",
            "    Connector link = { Role from; }",
            "    Attachment client.call to link.from;",
            "    Design Rule twoRoles = Invariant forall k in self.connectors | size(k.roles) == 2;",
            "    Rule fewComponents = Heuristic size(self.components) <= 2;",
            "}");

    /**
     * These fields are filled only by design(), which each test that uses them calls first, since
     * there is no BeforeEach method.
     */
    private IAcmeModel model;
    private IAcmeSystem sys;
    private IAcmeComponent server;
    private IAcmeComponent client;
    private IAcmeConnector link;
    private IAcmeDesignRule twoRoles;
    private IAcmeDesignRule fewComponents;

    private void design() throws Exception {
        model = new ArmaniLanguagePack().readModel(new StringReader(DESIGN));
        sys = model.getSystems().iterator().next();
        server = sys.getComponent("server");
        client = sys.getComponent("client");
        link = sys.getConnector("link");
        twoRoles = sys.getDesignRule("twoRoles");
        fewComponents = sys.getDesignRule("fewComponents");
    }

    /**
     * This polls up to 500 times, 10 ms apart, which is about five seconds in all. It then asserts
     * once more, so a timeout fails with an assertion instead of hanging or passing silently.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void missingPortIsReportedAndAddingItClearsTheReport() throws Exception {
        design();
        // A copy-on-write list is used because events may be added by the checker's thread while
        // the test thread streams over the list.
        List<AcmeTypecheckEvent> events = new CopyOnWriteArrayList<AcmeTypecheckEvent>();
        model.addEventListener(new AcmeEventListenerAdapter() {
            @Override
            public void typecheckStateChanged(AcmeTypecheckEvent event) {
                events.add(event);
            }
        });
        List<TypeCheckingState> serverStates = new CopyOnWriteArrayList<TypeCheckingState>();
        AcmeEnvironment environment = AcmeEnvironment.openModel(model);
        try {
            // The listener is registered for the server only and records each new state it
            // reaches.
            environment.getTypeChecker().addListener((e, o, n) -> serverStates.add(n), server);
            await(() -> events.stream().anyMatch(e -> e.getElement() == server
                    && e.getNewState() == TypeCheckingState.DOES_NOT_TYPECHECK));
            // Before the fix, the server is expected to carry the count 2 from errorTypes.
            assertEquals(2, server.getContext().getEnvironment().errorTypes(server));

            // Adding the missing port serve through a command sets off a recheck. The server then
            // moves to TYPECHECKS and its count drops to 0.
            server.getCommandFactory().portCreateCommand(server, "serve", List.of(), List.of())
                    .execute();
            await(() -> serverStates.contains(TypeCheckingState.TYPECHECKS));
            assertEquals(0, environment.errorTypes(server));
            assertTrue(environment.getTypeChecker().typechecks(server));
        } finally {
            AcmeEnvironment.closeModel(model);
        }
        // The checker thread is found by its name among all live threads. After closeModel, none
        // with that name may still be alive.
        assertFalse(Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("ValriLor type checker") && t.isAlive()));
    }

    @Test
    void failingInvariantIsAnErrorFailingHeuristicAWarningUntilTheModelIsFixed() throws Exception {
        design();
        AcmeEnvironment environment = AcmeEnvironment.openModel(model);
        try {
            // At first, the system reports 3: the failing invariant twoRoles contributes 2 and the
            // failing heuristic fewComponents contributes 1.
            await(() -> environment.errorTypes(sys) == 3);
            assertEquals(2, environment.errorTypes(twoRoles));
            assertEquals(1, environment.errorTypes(fewComponents));
            assertFalse(environment.getTypeChecker().typechecks(twoRoles));

            // Giving link a second role satisfies the invariant, which leaves 1. Deleting spare
            // cuts the system to two components, so the heuristic holds, the count reaches 0 and
            // fewComponents reads TRUE.
            sys.getCommandFactory().roleCreateCommand(link, "dest", List.of(), List.of()).execute();
            await(() -> environment.errorTypes(sys) == 1);
            sys.getCommandFactory().componentDeleteCommand(sys.getComponent("spare")).execute();
            await(() -> environment.errorTypes(sys) == 0);
            assertEquals(TypeCheckingState.TRUE,
                    environment.getTypeChecker().getTypeCheckingState(fewComponents));
        } finally {
            AcmeEnvironment.closeModel(model);
        }
    }

    @Test
    void rulesOfTypesAndFamiliesHoldForTheirInstancesWithSelfBoundToThem() throws Exception {
        // Here the rules sit in types and in the family, not in the system. The port door has open
        // = false against invariant self.open, so it counts 2. hot has load 7 against a heuristic
        // of at most 5, so it counts 1. cool has load 3 and counts 0. Four components break the
        // family invariant of at most 3, so works counts 2.
        IAcmeModel loads = new ArmaniLanguagePack().readModel(new StringReader(String.join("\n",
                "Family Plant = {",
                "    Port Type GuardedT = { Property open : boolean; invariant self.open; };",
                "    Component Type HeavyT = { Property load : int; heuristic self.load <= 5; };",
                "    Component Type LoopT = { invariant satisfiesType(self, LoopT); };",
                "    invariant size(self.components) <= 3;",
                "};",
                "System works : Plant = {",
                "    Component hot : HeavyT = { Property load : int = 7; };",
                "    Component cool : HeavyT = { Property load : int = 3; };",
                "    Component gate = { Port door : GuardedT = { Property open : boolean = false; }; };",
                "    Component loop : LoopT;",
                "};")));
        IAcmeSystem works = loads.getSystems().iterator().next();
        IAcmeComponent hot = works.getComponent("hot");
        AcmeEnvironment environment = AcmeEnvironment.openModel(loads);
        try {
            await(() -> environment.errorTypes(hot) == 1 && environment.errorTypes(works) == 2
                    && environment.errorTypes(works.getComponent("gate").getPorts().iterator().next()) == 2);
            assertEquals(0, environment.errorTypes(works.getComponent("cool")));
            // A type rule that asks for its own type holds.
            assertEquals(0, environment.errorTypes(works.getComponent("loop")));

            IAcmeProperty cool = works.getComponent("cool").getProperty("load");
            // The property is replaced by a delete followed by a create that copies cool's type
            // and value, 3, so hot's heuristic then holds.
            hot.getCommandFactory().propertyDeleteCommand(hot.getProperty("load")).execute();
            hot.getCommandFactory().propertyCreateCommand(hot, "load", cool.getType(), cool.getValue()).execute();
            await(() -> environment.errorTypes(hot) == 0);
            // Removing gate leaves three components, which satisfies the family invariant, and
            // also removes the failing port.
            works.getCommandFactory().componentDeleteCommand(works.getComponent("gate")).execute();
            await(() -> environment.errorTypes(works) == 0);
        } finally {
            AcmeEnvironment.closeModel(loads);
        }
    }

    @Test
    void evaluatesAndTypechecksExpressionsHandedIn() throws Exception {
        design();
        // Here self is bound to the server, whose load is 3. So 3 + 1 == 4 gives TRUE, while
        // twice(3) = 6 > 6 gives FALSE, and a false result adds no error.
        SimpleModelTypeChecker checker = AcmeEnvironment.openModel(model).getTypeChecker();
        try {
            Stack<AcmeError> errors = new Stack<AcmeError>();
            assertEquals(TypeCheckingState.TRUE, checker.evaluateExpressionInContext(server,
                    ExpressionNode.toExpression("self.load + 1 == 4"), errors));
            assertEquals(TypeCheckingState.FALSE, checker.evaluateExpressionInContext(server,
                    ExpressionNode.toExpression("twice(self.load) > 6"), errors));
            assertTrue(errors.isEmpty());
            // Using an int where a boolean is needed gives DOES_NOT_TYPECHECK and pushes one
            // error, which pop removes again.
            assertEquals(TypeCheckingState.DOES_NOT_TYPECHECK, checker.evaluateExpressionInContext(
                    server, ExpressionNode.toExpression("self.load and true"), errors));
            assertEquals("Expected boolean in (self.load and true), found int",
                    errors.pop().getMessageText());

            // This only typechecks the expression. size(self.connectors) == 1 is a boolean, so it
            // gives TYPECHECKS whatever its value. A bare size gives DOES_NOT_TYPECHECK and leaves
            // exactly one error on the stack.
            assertEquals(TypeCheckingState.TYPECHECKS, checker.typecheckDesignRuleExpression(twoRoles,
                    ExpressionNode.toExpression("size(self.connectors) == 1"), errors));
            assertEquals(TypeCheckingState.DOES_NOT_TYPECHECK, checker.typecheckDesignRuleExpression(
                    twoRoles, ExpressionNode.toExpression("size(self.connectors)"), errors));
            assertEquals(1, errors.size());
        } finally {
            AcmeEnvironment.closeModel(model);
        }
    }

    /** Evaluates a rule about Sys, or returns the type error. */
    private String check(String expression) throws Exception {
        // A fresh checker is used, with no environment opened. The expression is parsed twice,
        // once for typechecking and once for evaluating.
        SimpleModelTypeChecker checker = new SimpleModelTypeChecker();
        RuleTypeChecker rules = checker.getRuleTypeChecker();
        TypecheckResult result = rules.typecheckNode(ExpressionNode.toExpression(expression),
                twoRoles, null, new RuleTypeChecker.NodeScopeLookup());
        // A type error ends the check before any evaluation. Errors that arise at run time, such
        // as division by zero, come from the evaluation step instead.
        if (!result.typechecks()) {
            return result.error.getMessageText();
        }
        Stack<AcmeError> errors = new Stack<AcmeError>();
        boolean value = rules.evaluateAsBoolean(twoRoles, null,
                ExpressionNode.toExpression(expression), errors, new RuleTypeChecker.NodeScopeLookup());
        return errors.isEmpty() ? String.valueOf(value) : errors.peek().getMessageText();
    }

    @Test
    void operatorsFunctionsAndReferencesGiveTheirValues() throws Exception {
        design();
        // Each entry must evaluate to true. For example, 7 / 2 == 3 shows integer division, while
        // 7.0 / 2 == 3.5 shows float division. {1, 2, 2} == {2, 1} shows that sets ignore
        // duplicates and order. collect with the variable typed ServerT keeps only the server,
        // giving {3}. down(2) recurses through 1 to 0.
        for (String holds : new String[] { "1 + 2 * 3 == 7", "7 / 2 == 3", "7 % 4 == 3",
            "7.0 / 2 == 3.5", "2 - 5 < -2", "!(1 > 2)", "1 <= 1 and 2 >= 1", "false or 1 != 2", "false -> false",
            "!(true -> false)", "(1 < 2) <-> true", "{1, 2, 2} == {2, 1}", "size({1, 2, 3}) == 3",
            "sum({1, 2, 3}) == 6", "forall x in {1, 2} | x > 0", "!(exists x in {1, 2} | x > 2)",
            "exists unique x in {1, 2} | x > 1", "forall x, y in {1, 2} | x + y <= 4",
            "size({select x in {1, 2, 3} | x > 1}) == 2",
            "{collect c.load : ServerT in self.components | c.load > 0} == {3}",
            "size(self.components) == 3", "forall c : ServerT in self.components | c == server",
            "declaresType(server, BaseT)", "!declaresType(client, ServerT)",
            "satisfiesType(server, BaseT) and !satisfiesType(client, ServerT)",
            "!connected(client, server)",
            "attached(client.call, link.from)", "hasValue(server.load) and !hasValue(client.load)",
            "twice(server.load) == 6", "server.load * 1.5 == 4.5", "down(2)" }) {
            assertEquals("true", check(holds), holds);
        }
        // Dividing by zero passes typechecking and is reported at evaluation. attached with two
        // components fails the typecheck. An untyped c gives no access to load, whereas the
        // ServerT-typed c in collect does.
        assertEquals("Division by zero in (1 / 0)", check("1 / 0 == 0"));
        assertEquals("attached takes a port and a role in attached(client, server)",
                check("attached(client, server)"));
        assertEquals("Cannot resolve c.load",
                check("forall c in self.components | c.load > 0"));
    }

    @Test
    void mistypedExpressionsAreRefusedWithTheirError() throws Exception {
        design();
        // Each case is refused during typechecking, and the exact message is compared.
        assertEquals("Expected int or float in (1 + true), found boolean", check("1 + true == 2"));
        assertEquals("Expected set or string in size(1), found int", check("size(1) == 1"));
        assertEquals("Cannot resolve self.nothing", check("self.nothing > 1"));
        assertEquals("Unknown function or design analysis nothing", check("nothing(1)"));
        assertEquals("Cannot compare int with string in (1 == \"a\")", check("1 == \"a\""));
        assertEquals("Unknown type NoT", check("declaresType(server, NoT)"));
        assertEquals("size takes 1 argument, found 2 in size(1, 2)", check("size(1, 2) > 0"));
        assertEquals("Argument true of twice is not of type int", check("twice(true) > 0"));
        assertEquals("[x] : int cannot range over members of type ComponentT in forall x : int in "
                + "self.components | true", check("forall x : int in self.components | true"));
        // Only the start of the message is compared here.
        assertTrue(check("forall x : ServerT in {1} | true").startsWith("[x] : ServerT cannot range"));
    }

    /**
     * Subtyping is judged with Sys as the context in which names are resolved.
     */
    private boolean subtype(IAcmeType sub, IAcmeType sup) {
        return SimpleModelTypeChecker.isLogicalSubtype(sys, sub, sup);
    }

    @Test
    void setTypesAndSubtypesAreAssignableAsAcmeSays() throws Exception {
        design();
        IAcmeFamily family = model.getFamilies().iterator().next();
        IAcmeType base = family.getType("BaseT");
        IAcmeType serverType = family.getType("ServerT");
        IAcmeType component = DefaultAcmeModel.defaultComponentType();
        IAcmeType integer = DefaultAcmeModel.defaultIntType();
        // ServerT extends BaseT, and set types follow their element types: a set of ServerT fits a
        // set of component, but not the reverse. An untyped set does not fit a set of int. SetType
        // and UMSetType are accepted for each other, and a set of int is not an int.
        assertTrue(subtype(serverType, base));
        assertFalse(subtype(base, serverType));
        assertTrue(subtype(new SetType(serverType), new SetType(component)));
        assertFalse(subtype(new SetType(component), new SetType(serverType)));
        assertTrue(subtype(integer, new SetType(null)));
        assertFalse(subtype(new SetType(null), new SetType(integer)));
        assertTrue(subtype(new SetType(integer), new UMSetType(integer)));
        assertTrue(subtype(new UMSetType(integer), new SetType(integer)));
        assertFalse(subtype(new SetType(integer), integer));

        List<AcmeError> errors = new ArrayList<AcmeError>();
        // The client lacks both what ServerT requires. Both failures are listed, property first,
        // and each names the element by its qualified name Sys.client.
        assertFalse(new SimpleModelTypeChecker().getElementTypeChecker().satisfies(client,
                (IAcmeElementType<?, ?>) serverType, errors));
        assertEquals(List.of("Sys.client lacks the property load that type ServerT requires",
                "Sys.client lacks the port serve that type ServerT requires"),
                errors.stream().map(AcmeError::getMessageText).toList());
    }
}
