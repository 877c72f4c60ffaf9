/*
 * These tests cover designs that import families. A design is parsed first, and its import paths
 * are then resolved through a lookup function that maps names to text, where null means not found.
 * The tests check the imported family and its types through the system's declared types and the
 * helper queries, the type checking of an instance against an imported type, and the saved text. A
 * model reference can also be added by command and undone.
 */
package org.valrilor.armani.language;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.valrilor.acme.ModelHelper;
import org.valrilor.acme.core.exception.AcmeException;
import org.valrilor.acme.element.IAcmeComponent;
import org.valrilor.acme.element.IAcmeFamily;
import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.acme.environment.AcmeEnvironment;
import org.valrilor.acme.model.IAcmeModel;
import org.valrilor.acme.model.command.IAcmeCommand;

/** Designs that import families: resolving the imports at load, saving, adding an import by command. */
class AcmeImportTest {

    /**
     * Filter requires a port named input, and the component f in the design lacks it, which gives
     * the type checker something to report.
     */
    private static final String FAMILY = "Family PipeFam = { Component Type Filter = { Port input; }; };";

    /**
     * The design names PipeFam only through its import path and contains no family of its own.
     */
    private static final String DESIGN = String.join("\n",
            "import \"families/styles.acme\";",
            "System sho : PipeFam = { Component f : Filter = { }; };");

    private static InputStream text(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Any name that is not in the map resolves to null, which leaves the import unresolved without
     * raising an error.
     */
    private static AcmeResource load(String design, Map<String, String> files) throws Exception {
        AcmeResource resource = AcmeResource.load(text(design), null, List.of());
        resource.resolveImports(name -> files.containsKey(name) ? text(files.get(name)) : null);
        return resource;
    }

    @Test
    void loadsImportedFamilyAndSavesTheDesignAlone() throws Exception {
        AcmeResource resource = load(DESIGN, Map.of("families/styles.acme", FAMILY));
        IAcmeModel model = resource.getModel();
        IAcmeSystem system = model.getSystems().iterator().next();
        IAcmeFamily family = (IAcmeFamily) system.getDeclaredTypes().iterator().next().getElementType();
        assertEquals("PipeFam", family.getName());
        IAcmeComponent filter = system.getComponent("f");
        // The component's declared type Filter resolves against the imported family.
        assertTrue(filter.getDeclaredTypes().iterator().next().isSatisfied());
        assertTrue(ModelHelper.gatherSuitableTypes(system).contains(family));
        assertTrue(ModelHelper.gatherSuitableTypes(filter).contains(family.getType("Filter")));
        // the type checker holds f to Filter: it fails without Filter's port, passes with it
        AcmeEnvironment environment = AcmeEnvironment.openModel(model);
        try {
            // f starts with errors because it lacks the port input. Creating that port by command
            // brings the count to 0.
            await(() -> environment.errorTypes(filter) > 0);
            filter.getCommandFactory().portCreateCommand(filter, "input", List.of(), List.of()).execute();
            await(() -> environment.errorTypes(filter) == 0);
            assertTrue(environment.getTypeChecker().typechecks(filter));
        } finally {
            AcmeEnvironment.closeModel(model);
        }

        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The design is written to the first stream, and the second stream is not examined here.
        // The text must begin with the import line and contain no Family, which shows the imported
        // family is not written inline.
        resource.save(saved, new ByteArrayOutputStream());
        String text = saved.toString(StandardCharsets.UTF_8);
        assertTrue(text.startsWith("import \"families/styles.acme\";"));
        assertFalse(text.contains("Family"));
    }

    @Test
    void missingImportStaysUnresolvedAndBrokenImportIsReported() throws Exception {
        // A missing import raises nothing. The system's declared type simply stays unsatisfied.
        IAcmeSystem system = load(DESIGN, Map.of()).getModel().getSystems().iterator().next();
        assertFalse(system.getDeclaredTypes().iterator().next().isSatisfied());

        // An import whose text cannot be read is an error, and its message starts by naming the
        // import path.
        AcmeException e = assertThrows(AcmeException.class,
                () -> load(DESIGN, Map.of("families/styles.acme", "Family PipeFam = {")));
        assertTrue(e.getMessage().startsWith("In the import families/styles.acme: "));
    }

    @Test
    void importCommandAddsResolvedImportAndUndoes() throws Exception {
        IAcmeModel model = load("System sho = { };", Map.of()).getModel();
        IAcmeSystem system = model.getSystems().iterator().next();
        IAcmeModel imported = AcmeResource.readModel(text(FAMILY));
        // The imported model is registered under the given path, and nothing changes until
        // execute.
        IAcmeCommand<?> command = model.getCommandFactory().modelReferenceAddCommand("/p/styles.acme", imported);

        command.execute();
        // After execute, qualified names resolve into the imported model, and the system's
        // suitable types are exactly the imported families. Adding the same path a second time
        // throws.
        assertSame(imported.getFamilies().iterator().next().getType("Filter"), model.lookupName("PipeFam.Filter"));
        assertEquals(imported.getFamilies(), ModelHelper.gatherSuitableTypes(system));
        assertThrows(AcmeException.class,
                () -> model.getCommandFactory().modelReferenceAddCommand("/p/styles.acme", imported).execute());
        // Undo removes the reference, so the family's name no longer resolves.
        command.undo();
        assertTrue(model.getReferencedModels().isEmpty());
        assertNull(model.lookupName("PipeFam"));
    }
}
