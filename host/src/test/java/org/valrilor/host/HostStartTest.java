/*
 * Boots an Equinox framework inside the test JVM, using the bundle list and default start level
 * read from target/configuration/config.ini. The configuration and instance areas are fresh
 * temporary directories, and no application is run. Tests then inspect the running framework
 * through the shared BundleContext. That context is set once before all tests, and the framework
 * is shut down after all of them, so every test sees the same started bundles. Project classes and
 * the extension registry are reached by reflection through each bundle's class loader rather than
 * by direct references.
 */
package org.valrilor.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Starts the Eclipse runtime that run.sh assembled (its config.ini bundle list), without the workbench, and
 * checks that the ValriLor bundles resolve and start and that the extension points they read are registered.
 */
class HostStartTest {

    /**
     * Set by startFramework and read by every test and by bundle(); it stays null until the
     * framework has started.
     */
    private static BundleContext context;

    @BeforeAll
    static void startFramework() throws Exception {
        Properties config = new Properties();
        // The path is relative, so it resolves against the working directory; a missing file fails
        // setup with FileNotFoundException before any test runs.
        try (InputStream in = new FileInputStream("target/configuration/config.ini")) {
            config.load(in);
        }
        // A new temporary directory on each run gives the configuration and instance areas no
        // state from earlier runs.
        Path tmp = Files.createTempDirectory("valrilor-host");
        Map<String, String> props = new HashMap<>();
        // Only these two keys are copied from config.ini; the two areas below point into the
        // temporary directory instead.
        props.put("osgi.bundles", config.getProperty("osgi.bundles"));
        props.put("osgi.bundles.defaultStartLevel", config.getProperty("osgi.bundles.defaultStartLevel"));
        props.put("osgi.configuration.area", tmp.resolve("configuration").toUri().toString());
        props.put("osgi.instance.area", tmp.resolve("workspace").toUri().toString());
        // eclipse.ignoreApp keeps startup from running an application, and osgi.noShutdown keeps
        // the framework running after startup returns, so the tests can use the context.
        props.put("eclipse.ignoreApp", "true");
        props.put("osgi.noShutdown", "true");
        // The initial properties have to be set before startup reads them.
        EclipseStarter.setInitialProperties(props);
        context = EclipseStarter.startup(new String[0], null);
    }

    @AfterAll
    static void stopFramework() throws Exception {
        EclipseStarter.shutdown();
    }

    /**
     * Linear search by symbolic name in which the first match wins. An absent bundle fails the
     * calling test with an AssertionError instead of returning null.
     */
    private static Bundle bundle(String name) {
        for (Bundle b : context.getBundles()) {
            if (b.getSymbolicName().equals(name)) {
                return b;
            }
        }
        throw new AssertionError(name + " is not installed");
    }

    @Test
    void projectBundlesResolveAndUiActivatesWhenItsClassesLoad() throws Exception {
        for (String name : new String[] { "org.valrilor.acme", "org.valrilor.ui",
                "org.valrilor.ui.editor.diagram.annotation", "org.valrilor.ui.editor.diagram.assistants",
                "org.valrilor.ui.legend", "org.valrilor.ui.analysis.fsp",
                "org.valrilor.ui.conversion.convert2to3" }) {
            Bundle b = bundle(name);
            // Bundle states are bit flags, so the mask accepts resolved, starting or active, and a
            // bundle that is only installed fails.
            assertEquals(true, (b.getState() & (Bundle.RESOLVED | Bundle.STARTING | Bundle.ACTIVE)) != 0,
                    name + " is not resolved");
        }
        Bundle ui = bundle("org.valrilor.ui");
        // Loading AcmeUIPlugin through the bundle and calling its static getDefault must leave the
        // bundle ACTIVE; the state is read after this call, so the order matters.
        Object plugin = ui.loadClass("org.valrilor.ui.AcmeUIPlugin").getMethod("getDefault").invoke(null);
        assertEquals(Bundle.ACTIVE, ui.getState());
        assertNotNull(plugin);
        // The static getResourceString is expected to map the key ValriLor.family.subdir to
        // families.
        assertEquals("families", ui.loadClass("org.valrilor.ui.AcmeUIPlugin")
                .getMethod("getResourceString", String.class).invoke(null, "ValriLor.family.subdir"));
    }

    @Test
    void extensionPointsAreRegistered() throws Exception {
        // RegistryFactory is loaded through the equinox.registry bundle, so the registry is the
        // one that bundle serves inside the framework.
        Object registry = bundle("org.eclipse.equinox.registry").loadClass("org.eclipse.core.runtime.RegistryFactory")
                .getMethod("getRegistry").invoke(null);
        for (String id : new String[] { "DiagramEditorPaletteTab", "DiagramElementFactory", "ElementEditPolicy",
                "VisualizationStrategy" }) {
            // getExtensionPoint returns null for an unknown id, and passing the id as the
            // assertion message names the missing point.
            Object point = registry.getClass().getMethod("getExtensionPoint", String.class)
                    .invoke(registry, "org.valrilor.ui." + id);
            assertNotNull(point, id);
        }
    }
}
