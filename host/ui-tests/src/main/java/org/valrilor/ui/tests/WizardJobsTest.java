/*
 * Drives the File > New wizards for ValriLor projects and designs through a live wizard dialog
 * that does not block. Each test opens a Dialog on a wizard and types into the page's Text
 * controls, found by walking the SWT tree in creation order. It sends check and button events by
 * hand, presses Finish, then checks the workspace, the project preferences and the Acme model of
 * the editor that opened. m_projects and m_dialog carry state over to cleanUp, which runs after
 * every test whether it passed or failed.
 */
package org.valrilor.ui.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.valrilor.acme.element.IAcmeElementTypeRef;
import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.acme.model.IAcmeModel;
import org.valrilor.acme.model.IAcmeModelRef;
import org.valrilor.ui.AcmeUIPlugin;
import org.valrilor.ui.editor.ValriLorMultiPageEditor;
import org.valrilor.ui.wizard.ValriLorNewDesignWizard;
import org.valrilor.ui.wizard.ValriLorNewProjectWizard;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.ResourceUtil;
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The File &gt; New wizards of ValriLor, run in the IDE workbench through their dialogs, as the
 * user fills them in.
 */
class WizardJobsTest extends UITestSupport
{
    /**
     * Projects are added here before they exist, as in
     * newProjectHasTheNatureTheChosenProviderAndTheFamilyFolder, so cleanUp also deletes projects
     * that the wizard itself creates.
     */
    private final List<IProject> m_projects = new ArrayList<IProject>();

    private Dialog m_dialog;

    @AfterEach
    void cleanUp() throws Exception
    {
        // Window.close sets the shell to null, so after a successful finish the dialog is already
        // closed and is skipped here.
        if (m_dialog != null && m_dialog.getShell() != null) {
            m_dialog.close();
        }
        // Passing false closes the editors the design wizard opened without asking to save them.
        activePage().closeAllEditors(false);
        for (IProject project : m_projects) {
            // The first true deletes the project's contents on disk. The second forces the delete
            // even if the workspace is out of sync with the files.
            project.delete(true, true, null);
        }
    }

    /** A wizard dialog that lets the test press Finish and see whether it is enabled. */
    private static class Dialog extends WizardDialog
    {
        /**
         * The wizard gets its selection before the dialog opens; the design page fills its
         * container field from the selected project, giving "/wizard-checks" in
         * designPageChecksKeepFinishDisabledWithTheirMessage. Without setBlockOnOpen(false), open
         * would not return until the dialog closed, and the test could not go on.
         */
        Dialog(BasicNewResourceWizard wizard, Object selected)
        {
            super(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
            wizard.init(PlatformUI.getWorkbench(),
                    selected == null ? StructuredSelection.EMPTY : new StructuredSelection(selected));
            setBlockOnOpen(false);
            open();
            processEvents();
        }

        boolean canFinish()
        {
            // Reads the enabled state of the Finish button, which the dialog updates from the
            // wizard after each page change.
            return getButton(IDialogConstants.FINISH_ID).isEnabled();
        }

        void finish()
        {
            // Calls the dialog's own handler instead of clicking the button. If the wizard refuses
            // to finish, the dialog stays open on a page, which the last test relies on.
            finishPressed();
            processEvents();
        }

        void next()
        {
            nextPressed();
            processEvents();
        }
    }

    /** Returns the controls of the class in the page, in the order they were made. */
    private static <T extends Control> List<T> controls(IWizardPage page, Class<T> type)
    {
        List<T> found = new ArrayList<T>();
        // The walk is depth-first, with each parent before its children. So Text index 0 on the
        // design page is the container and index 1 is the file name, as the tests assume.
        collect(page.getControl(), type, found);
        return found;
    }

    private static <T extends Control> void collect(Control control, Class<T> type, List<T> found)
    {
        if (type.isInstance(control)) {
            found.add(type.cast(control));
        }
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                collect(child, type, found);
            }
        }
    }

    /**
     * Returns the named project, creating it, opening it and adding the ValriLor nature only when
     * it does not exist yet. It is registered for deletion either way.
     */
    private IProject project(String name) throws Exception
    {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        m_projects.add(project);
        if (!project.exists()) {
            project.create(null);
            project.open(null);
            AcmeUIPlugin.addValriLorNature(project);
        }
        return project;
    }

    private static IFile write(IFile file, String text) throws Exception
    {
        // The parent folder must already exist, which is why the design test creates "families"
        // before writing into it.
        file.create(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), true, null);
        return file;
    }

    @Test
    void newProjectHasTheNatureTheChosenProviderAndTheFamilyFolder() throws Exception
    {
        // This project is only registered, not created, so that the wizard makes it.
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("wizard-project");
        m_projects.add(project);
        m_dialog = new Dialog(new ValriLorNewProjectWizard(), null);
        // With the project name still empty, Finish starts disabled.
        assertFalse(m_dialog.canFinish());
        controls(m_dialog.getCurrentPage(), Text.class).get(0).setText(project.getName());
        assertTrue(m_dialog.canFinish());
        m_dialog.finish();

        assertTrue(project.isOpen());
        assertTrue(project.hasNature(AcmeUIPlugin.VALRILOR_NATURE));
        assertTrue(project.getFolder("families").exists());
        // The wizard stores the chosen resource provider as a project-scoped preference of the
        // plugin.
        assertEquals("org.valrilor.ui.WorkspaceResourceProvider",
                new ProjectScope(project).getNode(AcmeUIPlugin.PLUGIN_ID).get("resourceProvider", null));
    }

    @Test
    void newDesignDeclaresTheChosenFamiliesAndOpensInTheEditor() throws Exception
    {
        IProject project = project("wizard-design");
        project.getFolder("families").create(true, true, null);
        write(project.getFile("families/styles.acme"), "Family PipeFam = { };\nFamily LayerFam = { };\n");
        m_dialog = new Dialog(new ValriLorNewDesignWizard(), project);
        controls(m_dialog.getCurrentPage(), Text.class).get(1).setText("shop");
        // The family page is reached with getNextPage without turning to it. Its table can still
        // be used because JFace makes the controls of every page when the dialog opens.
        IWizardPage familyPage = m_dialog.getCurrentPage().getNextPage();
        Table table = controls(familyPage, Table.class).get(0);
        for (TableItem item : table.getItems()) {
            if (item.getText(0).equals("PipeFam")) {
                // setChecked fires no event, so a Selection event with detail CHECK is sent by
                // hand; the page's listener then records PipeFam as chosen.
                item.setChecked(true);
                Event event = new Event();
                event.item = item;
                event.detail = SWT.CHECK;
                table.notifyListeners(SWT.Selection, event);
            }
        }
        // Both families in styles.acme are listed, but only PipeFam was checked.
        assertEquals(2, table.getItemCount());
        m_dialog.finish();

        IFile file = project.getFile("shop.acme");
        assertTrue(file.exists());
        IEditorPart editor = activePage().getActiveEditor();
        assertTrue(editor instanceof ValriLorMultiPageEditor, String.valueOf(editor));
        assertEquals(file, ResourceUtil.getFile(editor.getEditorInput()));
        IAcmeModel model = ((ValriLorMultiPageEditor) editor).getAcmeResource().getModel();
        IAcmeSystem system = model.getSystems().iterator().next();
        assertEquals("shop", system.getName());
        List<String> families = new ArrayList<String>();
        for (IAcmeElementTypeRef<?> ref : system.getDeclaredTypes()) {
            families.add(ref.getReferencedName());
        }
        assertEquals(List.of("PipeFam"), families);
        List<String> imports = new ArrayList<String>();
        for (IAcmeModelRef ref : model.getReferencedModels()) {
            imports.add(ref.getReferencedName());
        }
        // Besides declaring the chosen family, the new design imports the file that defines it,
        // named by its workspace path.
        assertEquals(List.of("/wizard-design/families/styles.acme"), imports);
    }

    @Test
    void refreshingTheFamilyListLeavesNoFamilyChosen() throws Exception
    {
        IProject project = project("wizard-refresh");
        write(project.getFile("styles.acme"), "Family PipeFam = { };\n");
        m_dialog = new Dialog(new ValriLorNewDesignWizard(), project);
        controls(m_dialog.getCurrentPage(), Text.class).get(1).setText("shop");
        IWizardPage familyPage = m_dialog.getCurrentPage().getNextPage();
        Table table = controls(familyPage, Table.class).get(0);
        table.getItem(0).setChecked(true);
        Event event = new Event();
        event.item = table.getItem(0);
        event.detail = SWT.CHECK;
        table.notifyListeners(SWT.Selection, event);
        Button refresh = controls(familyPage, Button.class).stream()
                .filter(b -> b.getText().equals("Refresh")).findFirst().orElseThrow();
        // Refresh reloads the family list and, as asserted below, drops the check made above. The
        // design then declares no family.
        refresh.notifyListeners(SWT.Selection, new Event());
        assertFalse(table.getItem(0).getChecked());
        m_dialog.finish();

        IAcmeModel model = ((ValriLorMultiPageEditor) activePage().getActiveEditor()).getAcmeResource().getModel();
        assertTrue(model.getSystems().iterator().next().getDeclaredTypes().isEmpty());
    }

    @Test
    void designPageChecksKeepFinishDisabledWithTheirMessage() throws Exception
    {
        IProject project = project("wizard-checks");
        write(project.getFile("old.acme"), "System old = { };\n");
        m_dialog = new Dialog(new ValriLorNewDesignWizard(), project);
        IWizardPage page = m_dialog.getCurrentPage();
        Text container = controls(page, Text.class).get(0);
        Text name = controls(page, Text.class).get(1);
        assertEquals("/wizard-checks", container.getText());
        // Each row holds a container, a file name and the error message the page must show for
        // them.
        String[][] cases = {
            { "/wizard-checks", "", "File name must be specified" },
            { "/wizard-checks", "old", "File /wizard-checks/old.acme already exists" },
            { "/no-such-project", "fresh", "The Project \"no-such-project\" does not exist!" },
            { "/wizard-checks/no-folder", "fresh", "The Project folder path /wizard-checks/no-folder does not exist" },
            { "", "fresh", "File container must be specified" },
            { "/", "fresh", "File container must be specified" },
        };
        for (String[] c : cases) {
            // Every case starts from a valid container and name, and Finish must be enabled with
            // no error. That proves the next message comes from this case alone.
            container.setText("/wizard-checks");
            name.setText("fresh");
            assertTrue(m_dialog.canFinish());
            assertNull(page.getErrorMessage());
            container.setText(c[0]);
            name.setText(c[1]);
            assertEquals(c[2], page.getErrorMessage());
            assertFalse(m_dialog.canFinish(), c[2]);
        }

        // a name the page lets through but Acme refuses is refused at Finish on the family page,
        // shown on the design page, and nothing is made
        container.setText("/wizard-checks");
        // "System" passes the page's checks, since no System.acme exists, but it is a reserved
        // word in Acme.
        name.setText("System");
        m_dialog.next();
        m_dialog.finish();
        // After Finish fails on the family page, the dialog turns back to the design page and
        // shows the error there.
        assertSame(page, m_dialog.getCurrentPage());
        assertEquals("A reserved word cannot be a name: System", m_dialog.getErrorMessage());
        assertFalse(project.getFile("System.acme").exists());
    }
}
