/*
 * Runs the FSP export action and the project conversion action against a fresh project created
 * before each test. Both action delegates are called directly, with an empty Action receiving
 * their enablement and a StructuredSelection as their input, rather than being reached through
 * menus. Each test that covers a delegate first checks that its class is contributed to a
 * workbench extension point, then feeds it a selection and runs it. Files are written into the
 * project beforehand and checked afterwards. Before a conversion, tests either set the conversion
 * plugin's AutoConvert preference to true or reset it and queue an answer to the conversion
 * prompt.
 */
package org.valrilor.ui.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.valrilor.acme.element.IAcmeComponent;
import org.valrilor.ui.AcmeUIPlugin;
import org.valrilor.ui.analysis.fsp.action.FSPAnalysisAction;
import org.valrilor.ui.conversion.convert2to3.Convert2to3Plugin;
import org.valrilor.ui.conversion.convert2to3.ConvertToValriLorAction;
import org.valrilor.ui.editor.ValriLorMultiPageEditor;
import org.valrilor.ui.editor.diagram.DiagramEditor;
import org.valrilor.ui.editor.diagram.figure.AcmeVisElement;
import org.valrilor.ui.editor.diagram.visinfo.VisInfoManager;
import org.valrilor.ui.editor.diagram.visinfo.VisualInformation;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Platform;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The analysis and conversion jobs: exporting a design's FSP annotations for LTSA, and converting
 * a ValriLor 2.2.x project.
 */
class AnalysisJobsTest extends UITestSupport
{
    /**
     * The design covers every export section: two FSP constants (one with no name), a range
     * bounded by a constant, a process, a composite process, an LTSA menu, an empty fluents
     * property, an assertion and an event rename on a role.
     */
    private static final String FSP = String.join("\n",
            "Family FSPMixinFam = {",
            "    Component Type FSPElemT = { };",
            "    Role Type FSPEventMapperRoleT = { };",
            "};",
            "System sys : FSPMixinFam = new FSPMixinFam extended with {",
            "    Property FSPConstants = <[upperIdentifier = \"N\"; intValue = 3], [intValue = 4]>;",
            "    Property FSPRanges = <[upperIdentifier = \"R\"; lowerBound = 0; upperBound = \"N\"]>;",
            "    Property FSPCompositeProcess = [upperIdentifier = \"SYS\"; compositeBody = \"P || Q\"];",
            "    Property LTSAMenu = <[identifier = \"RUN\"; spec = \"{a, b}\"]>;",
            "    Property LTSAFluents;",
            "    Property LTSAAsserts = <[identifier = \"SAFE\"; spec = \"[]!a\"]>;",
            "    Component p : FSPElemT = new FSPElemT extended with {",
            "        Property FSPProcess = [upperIdentifier = \"P\"; primitiveProcessBody = \"(a -> P)\"];",
            "    };",
            "    Connector c = {",
            "        Role r : FSPEventMapperRoleT = new FSPEventMapperRoleT extended with {",
            "            Property FSPEventRenames = <[renamedEvent = \"x\"; hiddenEvent = \"a\"]>;",
            "        };",
            "    };",
            "};");

    /**
     * A new project is created for each test, and the conversion action is pointed at it by
     * selection.
     */
    private IProject m_project;

    @BeforeEach
    void createProject() throws Exception
    {
        m_project = newProject("valrilor-analysis-test");
        // m_page is set here because these tests open their editors themselves; closeEditors uses
        // it after each test.
        m_page = activePage();
    }

    @AfterEach
    void closeEditors()
    {
        m_page.closeAllEditors(false);
        processEvents();
    }

    private IFile write(String name, String text) throws Exception
    {
        return write(m_project, name, text);
    }

    /** Opens the design and hands the action the diagram's top system as the window selection. */
    private IAction selectTopSystem(FSPAnalysisAction fsp, String design) throws Exception
    {
        // The design is always written as sys.acme, so the export lands in sys.lts beside it.
        ValriLorMultiPageEditor editor = openEditor(write("sys.acme", design));
        // The empty Action receives the enablement that selectionChanged sets, and the caller
        // reads it back.
        IAction action = new Action() { };
        // The selection is the diagram's root system edit part, the same input as selecting the
        // top system in the editor.
        fsp.selectionChanged(action,
                new StructuredSelection(editor.getAdapter(DiagramEditor.class).getRootSystemEditPart()));
        return action;
    }

    /** Tells whether an action of the class is contributed to the extension point. */
    private static boolean registered(String point, Class<?> delegate)
    {
        // Searches every action child of every contribution to the point for a class attribute
        // equal to the delegate's fully qualified class name.
        return Arrays.stream(Platform.getExtensionRegistry().getConfigurationElementsFor(point))
                .flatMap(e -> Arrays.stream(e.getChildren("action")))
                .anyMatch(e -> delegate.getName().equals(e.getAttribute("class")));
    }

    @Test
    void fspExportWritesTheLtsTextBesideTheDesign() throws Exception
    {
        assertTrue(registered("org.eclipse.ui.actionSets", FSPAnalysisAction.class));
        FSPAnalysisAction fsp = new FSPAnalysisAction();
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        // The delegate is given the active window before it sees any selection or runs.
        fsp.init(window);
        IAction action = selectTopSystem(fsp, FSP);
        assertTrue(action.isEnabled());
        fsp.run(action);
        processEvents();

        IFile lts = m_project.getFile("sys.lts");
        String text = new String(lts.getContents().readAllBytes(), StandardCharsets.UTF_8);
        String nl = System.lineSeparator();
        // The lines are joined with the platform line separator. The nameless constant [intValue =
        // 4] turns into a comment line, the role's rename of hidden event a to x is appended to
        // SYS as /{x/a}, and the empty LTSAFluents yields a no-fluents comment.
        assertEquals(String.join(nl, "const N = 3", "// Const with no nameand value '4'!", "", "range R = 0..N", "",
                "P = (a -> P).", "", "||SYS = (P || Q)/{x/a}.", "", "menu RUN = {a, b}", "", "// No fluents defined.",
                "", "assert SAFE = []!a", ""), text);
        // After the export, the written .lts file is open in the active editor.
        assertEquals("sys.lts", m_page.getActiveEditor().getEditorInput().getName());
    }

    @Test
    void fspExportIsDisabledWithoutTheFspFamily() throws Exception
    {
        FSPAnalysisAction fsp = new FSPAnalysisAction();
        fsp.init(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
        // Without the FSPMixinFam family, the same top-system selection leaves the action
        // disabled.
        assertFalse(selectTopSystem(fsp, "System sys = { Component p; };").isEnabled());
    }

    @Test
    void convertingAnOldProjectStoresItsVisinfoLayoutOnTheDesign() throws Exception
    {
        assertTrue(registered("org.eclipse.ui.popupMenus", ConvertToValriLorAction.class));
        // The families folder is present here; convertingAProjectWithoutFamiliesOnlyAddsTheNature
        // leaves it out and expects only the nature.
        m_project.getFolder("families").create(true, true, null);
        IFile design = write("pipe.acme", "System pipeline = { Component grep; };");
        // A file without an extension is left alone, and neither a design that cannot be read nor a
        // style beside a design without a family stops the conversion.
        write("README", "notes");
        write("broken.acme", "System broken = { Component ");
        write("pipe.style", "<visstyle/>");
        m_project.getFolder(".data").create(true, true, null);
        // The visinfo entry names the element by its qualified name pipeline.grep and gives it a
        // box at (140, 90) sized 70 by 50.
        IFile visinfo = write(".data/pipe.visinfo", "<visualInformation><visualization element=\"pipeline.grep\""
                + " type=\"COMPONENT\" x=\"140\" y=\"90\" width=\"70\" height=\"50\" zOrder=\"2\"/></visualInformation>");
        IFile broken = write(".data/broken.visinfo", "<visualInformation/>");
        // AutoConvert is set to true, so convert() runs with no prompt answer queued.
        Convert2to3Plugin.getDefault().getPreferenceStore().setValue("AutoConvert", true);
        convert();

        IAcmeComponent grep = openEditor(design).getAcmeResource().getModel().getSystems().iterator().next()
                .getComponent("grep");
        // After the conversion, the layout is attached to grep as user data and reads back as
        // (140, 90).
        assertTrue(grep.getUserData(VisualInformation.KEY) instanceof VisualInformation);
        assertEquals(new Point(140, 90), VisInfoManager.getLocation(grep, false));
        // The converted pipe.visinfo is removed, broken.visinfo stays because its design could not
        // be read, and a pipe.acme.mtd file appears beside the design.
        assertFalse(visinfo.exists());
        assertTrue(broken.exists());
        assertTrue(m_project.getFile("pipe.acme.mtd").exists());
    }

    @Test
    void convertingAProjectWithoutFamiliesOnlyAddsTheNature() throws Exception
    {
        convert();
        // With no families folder and no prompt answer queued, the conversion still leaves the
        // project with the ValriLor nature.
        assertTrue(m_project.hasNature(AcmeUIPlugin.VALRILOR_NATURE));
    }

    @Test
    void aYesWithTheToggleTickedIsKeptAsTheAutoConvertChoice() throws Exception
    {
        m_project.getFolder("families").create(true, true, null);
        IPreferenceStore store = Convert2to3Plugin.getDefault().getPreferenceStore();
        // AutoConvert is reset to its default, and the answer is queued before convert() so it can
        // find the prompt by its title, which quotes the project name.
        store.setToDefault("AutoConvert");
        Display.getCurrent().asyncExec(() -> tickAndConfirm("Convert old project \"" + m_project.getName() + "\""));
        convert();
        // The preference page and the next Convert read this boolean.
        assertTrue(store.getBoolean("AutoConvert"));
    }

    @Test
    void aConvertedFamilyStyleKeepsItsPageShape() throws Exception
    {
        m_project.getFolder("families").create(true, true, null);
        write("families/PipeFam.acme", "Family PipeFam = { Component Type FilterT = { }; };");
        // The style for FilterT uses a Page shape of 60 by 40 with a centred identifier label.
        write("families/PipeFam.style", "<visstyle><visualization association=\"FilterT\" type=\"COMPONENT\">"
                + "<shape type=\"Page\"><fillColor red=\"255\" green=\"255\" blue=\"200\"/>"
                + "<outlineColor red=\"0\" green=\"0\" blue=\"0\"/><size width=\"60\" height=\"40\"/></shape><label"
                + " source=\"Acme Identifier\" horizAlign=\"Center\" vertAlign=\"Center\" margin=\"2\"/>"
                + "</visualization></visstyle>");
        IFile design = write("pipe.acme", "import \"families/PipeFam.acme\";\n"
                + "System pipeline : PipeFam = { Component grep : FilterT = { }; };");
        m_project.getFolder(".data").create(true, true, null);
        write(".data/pipe.visinfo", "<visualInformation/>");
        Convert2to3Plugin.getDefault().getPreferenceStore().setValue("AutoConvert", true);
        convert();

        // The design opened right after the conversion draws its component in the converted style.
        ValriLorMultiPageEditor editor = openEditor(design);
        IAcmeComponent grep = editor.getAcmeResource().getModel().getSystems().iterator().next().getComponent("grep");
        AcmeVisElement figure = (AcmeVisElement) ((GraphicalEditPart) editor.getAdapter(DiagramEditor.class)
                .getEditPart(grep)).getFigure();
        // The Page shape must come out as the PageVisualizationStrategy key on grep's figure.
        assertEquals("org.valrilor.ui.PageVisualizationStrategy", figure.getVisualization().getVisualizationStrategyKey());
    }

    private void convert()
    {
        // A new delegate is used each time; it is given the project as its selection and then run
        // with an empty Action.
        ConvertToValriLorAction convert = new ConvertToValriLorAction();
        IAction action = new Action() { };
        convert.selectionChanged(action, new StructuredSelection(m_project));
        convert.run(action);
    }
}
