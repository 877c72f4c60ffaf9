/*
 * Runs the UI test classes inside a live IDE workbench. start launches the IDE application on the
 * calling thread while a daemon thread waits for a workbench window. That thread runs the JUnit
 * tests on the UI thread through syncExec, stores the summary and then closes the workbench, which
 * lets start return. The exit code comes from the stored summary.
 */
package org.valrilor.ui.tests;

import static org.junit.platform.engine.discovery.DiscoverySelectors.selectClass;

import java.io.PrintWriter;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.engine.JupiterTestEngine;
import org.junit.platform.launcher.Launcher;
import org.junit.platform.launcher.core.LauncherConfig;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.junit.platform.launcher.listeners.SummaryGeneratingListener;
import org.junit.platform.launcher.listeners.TestExecutionSummary;

/**
 * Starts the Eclipse IDE workbench with the project's bundles, runs the editor tests on its UI
 * thread once its window is open, prints "N passed, N failed", closes the workbench and exits
 * with 1 when a test failed (or none ran).
 */
public class UITestApplication implements IApplication
{
    /** The longest wait for the workbench window, in milliseconds. */
    private static final long STARTUP_TIMEOUT = 180000;

    /**
     * Written on the UI thread by runTests and read by start after the workbench returns; volatile
     * makes the write visible across threads.
     */
    private volatile TestExecutionSummary m_summary;

    @Override
    public Object start(IApplicationContext context) throws Exception
    {
        IApplication workbench = createIdeApplication();
        // The tests wait on a separate thread because workbench.start below runs the workbench
        // until it closes.
        Thread runner = new Thread(this::runTestsWhenReady, "ValriLor UI tests");
        // A daemon thread does not hold the JVM open if it is still waiting when start ends.
        runner.setDaemon(true);
        runner.start();
        workbench.start(context);
        // A null summary (startup timeout or interrupt) or zero tests found counts as failure, as
        // does any failed test.
        boolean passed = m_summary != null && m_summary.getTestsFoundCount() > 0
                && m_summary.getTotalFailureCount() == 0;
        return passed ? EXIT_OK : Integer.valueOf(1);
    }

    @Override
    public void stop()
    {
    }

    /**
     * Returns the IDE's own application, the one the start command runs.
     */
    private static IApplication createIdeApplication() throws CoreException
    {
        // Looks up the IDE application extension and creates the class named in the first run
        // element found; with no run element it throws IllegalStateException.
        for (IConfigurationElement element : Platform.getExtensionRegistry()
                .getExtension("org.eclipse.core.runtime.applications", "org.eclipse.ui.ide.workbench")
                .getConfigurationElements()) {
            for (IConfigurationElement run : element.getChildren("run")) {
                return (IApplication) run.createExecutableExtension("class");
            }
        }
        throw new IllegalStateException("The IDE application is not installed");
    }

    private void runTestsWhenReady()
    {
        long deadline = System.currentTimeMillis() + STARTUP_TIMEOUT;
        try {
            // Polls every 200 ms, for up to 180 seconds, until the workbench runs and has an
            // active window.
            while (!PlatformUI.isWorkbenchRunning() || !hasWindow()) {
                if (System.currentTimeMillis() > deadline) {
                    System.out.println("The workbench did not start");
                    return;
                }
                Thread.sleep(200);
            }
            // syncExec runs the tests on the UI thread, which they need for Display.getCurrent,
            // and blocks this thread until they end.
            Display.getDefault().syncExec(this::runTests);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            // Closing in finally also covers the timeout and interrupt paths, so start can return
            // in those cases too.
            if (PlatformUI.isWorkbenchRunning()) {
                Display.getDefault().syncExec(() -> PlatformUI.getWorkbench().close());
            }
        }
    }

    private static boolean hasWindow()
    {
        // A one-element array lets the lambda run on the UI thread hand its result back.
        boolean[] open = new boolean[1];
        Display.getDefault().syncExec(() -> open[0] = PlatformUI.getWorkbench().getActiveWorkbenchWindow() != null);
        return open[0];
    }

    private void runTests()
    {
        // The context class loader is set to this bundle's loader, so JUnit resolves the test
        // classes through it.
        Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
        // With every auto-registration off, only the Jupiter engine added here runs, and no
        // listeners or filters are picked up from the class path.
        Launcher launcher = LauncherFactory.create(LauncherConfig.builder().enableTestEngineAutoRegistration(false)
                .enableLauncherSessionListenerAutoRegistration(false).enableLauncherDiscoveryListenerAutoRegistration(false)
                .enablePostDiscoveryFilterAutoRegistration(false).enableTestExecutionListenerAutoRegistration(false)
                .addTestEngines(new JupiterTestEngine()).build());
        SummaryGeneratingListener listener = new SummaryGeneratingListener();
        // The test classes are listed by hand; a class not named here does not run.
        launcher.execute(LauncherDiscoveryRequestBuilder.request()
                .selectors(selectClass(EditorJobsTest.class), selectClass(LegendJobsTest.class), selectClass(AnnotationJobsTest.class), selectClass(AssistantJobsTest.class), selectClass(WizardJobsTest.class), selectClass(ImportJobsTest.class), selectClass(CreationJobsTest.class), selectClass(ActionJobsTest.class), selectClass(ClipboardJobsTest.class), selectClass(FamilyJobsTest.class), selectClass(AnalysisJobsTest.class)).build(),
                listener);
        m_summary = listener.getSummary();
        // Prints each failure with at most 20 stack trace lines.
        m_summary.printFailuresTo(new PrintWriter(System.out), 20);
        System.out.println(m_summary.getTestsSucceededCount() + " passed, " + m_summary.getTotalFailureCount()
                + " failed");
    }
}
