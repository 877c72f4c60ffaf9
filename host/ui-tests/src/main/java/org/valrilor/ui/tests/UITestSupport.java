package org.valrilor.ui.tests;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.valrilor.acme.element.IAcmeRole;
import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.ui.editor.ValriLorMultiPageEditor;
import org.valrilor.ui.editor.diagram.DiagramEditor;
import org.valrilor.ui.view.designBrowser.DesignBrowser;
import org.valrilor.ui.editor.diagram.figure.RoleFigure;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.SWT;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.views.contentoutline.ContentOutline;

/**
 * The setup the UI test classes share: a fresh project with design files, the designs opened in
 * the workbench's editor, pending UI events processed, mouse clicks on a diagram's canvas.
 */
abstract class UITestSupport
{
    IWorkbenchPage m_page;

    DiagramEditor m_diagram;

    IAcmeSystem m_system;

    /**
     * Opens the design, as file pipe.acme of a fresh project of the name, and keeps the active
     * page, the design's diagram and its top system.
     */
    void openDesign(String project, String design) throws Exception
    {
        m_page = activePage();
        keep(openEditor(write(newProject(project), "pipe.acme", design)));
    }

    /** Saves the design, closes its editor and opens it again. */
    void saveAndReopen() throws Exception
    {
        IEditorPart editor = m_page.getActiveEditor();
        editor.doSave(new NullProgressMonitor());
        // Closes without prompting since the design was just saved. The editor object is kept to
        // find its file after closing.
        m_page.closeAllEditors(false);
        processEvents();
        keep(openEditor(((IFileEditorInput) editor.getEditorInput()).getFile()));
    }

    private void keep(ValriLorMultiPageEditor editor)
    {
        m_diagram = editor.getAdapter(DiagramEditor.class);
        // Takes the model's first system; iterator().next() throws when the model has none.
        m_system = editor.getAcmeResource().getModel().getSystems().iterator().next();
    }

    /** Returns the workspace project of the name, made anew and open. */
    static IProject newProject(String name) throws Exception
    {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        if (project.exists()) {
            // A forced delete of the project and its contents, so write can create pipe.acme.
            // IFile.create fails on an existing file.
            project.delete(true, true, null);
        }
        project.create(null);
        project.open(null);
        return project;
    }

    static IFile write(IProject project, String name, String text) throws Exception
    {
        IFile file = project.getFile(name);
        file.create(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), true, null);
        return file;
    }

    static IWorkbenchPage activePage()
    {
        return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    }

    /** Opens the design in the editor of the active page and lets it show. */
    static ValriLorMultiPageEditor openEditor(IFile file) throws Exception
    {
        ValriLorMultiPageEditor editor = (ValriLorMultiPageEditor) IDE.openEditor(activePage(), file, true);
        processEvents();
        return editor;
    }

    /** Shows the Outline view and returns its page: the design browser of the active editor. */
    DesignBrowser showOutline() throws Exception
    {
        ContentOutline outline = (ContentOutline) m_page.showView(IPageLayout.ID_OUTLINE);
        processEvents();
        return (DesignBrowser) outline.getCurrentPage();
    }

    static void processEvents()
    {
        // Must run on the UI thread, where Display.getCurrent is not null. readAndDispatch returns
        // false once the queue is empty.
        while (Display.getCurrent().readAndDispatch()) {
            // run what is queued
        }
    }

    /**
     * Depth first, each parent before its children.
     */
    static List<Control> controls(Composite composite)
    {
        List<Control> result = new ArrayList<Control>();
        for (Control control : composite.getChildren()) {
            result.add(control);
            if (control instanceof Composite) {
                result.addAll(controls((Composite) control));
            }
        }
        return result;
    }

    /**
     * Presses OK in the open dialog with the given title, as the user does.
     */
    static void confirmDialog(String title)
    {
        for (Shell shell : Display.getCurrent().getShells()) {
            if (title.equals(shell.getText()) && shell.getDefaultButton() != null) {
                shell.getDefaultButton().notifyListeners(SWT.Selection, new Event());
                return;
            }
        }
        // While a modal dialog is opening, its open call blocks the caller, so the shell may not
        // exist yet. The check is queued again and runs inside the dialog's event loop. It keeps
        // re-queuing until a shell with that title and a default button appears.
        Display.getCurrent().asyncExec(() -> confirmDialog(title));
    }

    /**
     * Waits for the shell titled title, ticks its check boxes (telling their listeners) and presses
     * its default button.
     */
    static void tickAndConfirm(String title)
    {
        for (Shell shell : Display.getCurrent().getShells()) {
            if (title.equals(shell.getText()) && shell.getDefaultButton() != null) {
                for (Control control : controls(shell)) {
                    if (control instanceof Button && (control.getStyle() & SWT.CHECK) != 0) {
                        ((Button) control).setSelection(true);
                        control.notifyListeners(SWT.Selection, new Event());
                    }
                }
                shell.getDefaultButton().notifyListeners(SWT.Selection, new Event());
                return;
            }
        }
        // Retried through the event queue like confirmDialog, until the shell shows.
        Display.getCurrent().asyncExec(() -> tickAndConfirm(title));
    }

    /**
     * Runs the direct-edit action (Rename, F2) on the selection and enters the name in its editor.
     */
    static void rename(DiagramEditor diagram, String name)
    {
        processEvents();
        diagram.getActionRegistry().getAction(GEFActionConstants.DIRECT_EDIT).run();
        processEvents();
        // The first Text under the viewer's control is taken as the direct-edit editor. get()
        // throws if none opened.
        Text text = (Text) controls((Composite) diagram.getGraphicalViewer().getControl()).stream()
                .filter(Text.class::isInstance).findFirst().get();
        text.setText(name);
        // DefaultSelection is what Enter sends; it commits the name.
        text.notifyListeners(SWT.DefaultSelection, new Event());
        processEvents();
    }

    /**
     * Moves the mouse to the given point of the diagram's canvas and clicks the left button there.
     */
    static void clickAt(DiagramEditor diagram, Point at)
    {
        MouseEvent click = mouseAt(diagram, at);
        // The move comes first so the active tool sees the pointer at the point before the press.
        diagram.getEditDomain().mouseMove(click, diagram.getGraphicalViewer());
        diagram.getEditDomain().mouseDown(click, diagram.getGraphicalViewer());
        diagram.getEditDomain().mouseUp(click, diagram.getGraphicalViewer());
    }

    /**
     * Presses the left button at one point of the diagram's canvas, drags the mouse there in four
     * steps to the other point and releases it.
     */
    static void drag(DiagramEditor diagram, Point from, Point to)
    {
        diagram.getEditDomain().mouseMove(mouseAt(diagram, from), diagram.getGraphicalViewer());
        diagram.getEditDomain().mouseDown(mouseAt(diagram, from), diagram.getGraphicalViewer());
        for (int step = 1; step <= 4; step++) {
            // Integer steps that end exactly on the target. From (0,0) to (10,6) they give (2,1),
            // (5,3), (7,4), (10,6).
            Point at = new Point(from.x + (to.x - from.x) * step / 4, from.y + (to.y - from.y) * step / 4);
            diagram.getEditDomain().mouseDrag(mouseAt(diagram, at), diagram.getGraphicalViewer());
        }
        diagram.getEditDomain().mouseUp(mouseAt(diagram, to), diagram.getGraphicalViewer());
        processEvents();
    }

    private static MouseEvent mouseAt(DiagramEditor diagram, Point at)
    {
        Event event = new Event();
        event.widget = diagram.getGraphicalViewer().getControl();
        event.display = Display.getCurrent();
        // Button 1 is the left button.
        event.button = 1;
        event.x = at.x;
        event.y = at.y;
        return new MouseEvent(event);
    }

    /**
     * The point of the role's line nearest its end where nothing covers it, in the viewer's
     * canvas: where the user grabs the role.
     */
    static Point grip(DiagramEditor diagram, IAcmeRole role)
    {
        GraphicalEditPart part = (GraphicalEditPart) diagram.getEditPart(role);
        RoleFigure figure = (RoleFigure) part.getFigure();
        Point end = figure.getEnd();
        Point start = figure.getLastBendpoint();
        for (int i = 0; i < 40; i++) {
            // Samples 40 points from the end (i = 0) toward the last bendpoint, never reaching the
            // bendpoint itself. Each is translated to viewer coordinates and hit-tested. The first
            // point whose hit is the role's own part wins; null if other figures cover all of
            // them.
            Point point = new Point(end.x + (start.x - end.x) * i / 40, end.y + (start.y - end.y) * i / 40);
            figure.translateToAbsolute(point);
            if (diagram.getGraphicalViewer().findObjectAt(point) == part) {
                return point;
            }
        }
        return null;
    }
}
