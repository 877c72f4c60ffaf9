package org.valrilor.ui;

import org.valrilor.acme.core.IAcmeType;
import org.valrilor.ui.editor.ValriLorMultiPageEditor;
import org.valrilor.ui.editor.diagram.DiagramEditor;
import org.valrilor.ui.view.element.part.propertyEditor.ComplexPropertyValueEditor;
import org.eclipse.core.resources.IProject;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Viewport;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Finds the ValriLor editors of the active workbench page and runs commands in them.
 */
public class EclipseHelper
{
    /**
     * Returns the active editor of the active workbench page, or null.
     */
    private static IEditorPart getActiveEditor()
    {
        // Without this check, getWorkbench would fail when no workbench is running.
        if (!PlatformUI.isWorkbenchRunning()) {
            return null;
        }
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        // There may be no active window, for example off the UI thread, so each step can give
        // null.
        IWorkbenchPage page = window == null ? null : window.getActivePage();
        return page == null ? null : page.getActiveEditor();
    }

    /**
     * Returns the active editor when it is a ValriLor editor, or null.
     */
    public static ValriLorMultiPageEditor getCurrentAcmeEditor()
    {
        IEditorPart editor = getActiveEditor();
        return editor instanceof ValriLorMultiPageEditor ? (ValriLorMultiPageEditor) editor : null;
    }

    /**
     * Returns the diagram page of the active ValriLor editor, or null.
     */
    public static DiagramEditor getCurrentDiagramEditor()
    {
        ValriLorMultiPageEditor editor = getCurrentAcmeEditor();
        return editor == null ? null : editor.getAdapter(DiagramEditor.class);
    }

    /**
     * Returns the project of the design in the active ValriLor editor, or null.
     */
    public static IProject getCurrentAcmeProject()
    {
        ValriLorMultiPageEditor editor = getCurrentAcmeEditor();
        // Inputs that are not workspace files have no project, so the result is null.
        if (editor != null && editor.getEditorInput() instanceof IFileEditorInput) {
            return ((IFileEditorInput) editor.getEditorInput()).getFile().getProject();
        }
        return null;
    }

    /**
     * Runs the command on the command stack of the active editor, so that it can be undone there;
     * runs it directly when the active editor has no command stack.
     */
    public static void execute(Command command)
    {
        IEditorPart editor = getActiveEditor();
        // Adapting through the editor lets a multi-page editor hand out its page's stack.
        CommandStack stack = editor == null ? null : editor.getAdapter(CommandStack.class);
        if (stack != null) {
            stack.execute(command);
        } else if (command.canExecute()) {
            command.execute();
        }
    }

    /**
     * Undoes (or redoes) the commands of the stack back to its last save: an editor closed unsaved
     * leaves nothing in a model that others share.
     */
    public static void undoToSave(CommandStack stack)
    {
        // The first loop undoes back to the save point. If the save point lies ahead, this loop
        // runs to the bottom of the stack and the second loop redoes up to it. Example: saved at
        // 5, now at 3: undo down to 0, then redo 5 commands.
        while (stack.isDirty() && stack.canUndo()) {
            stack.undo();
        }
        while (stack.isDirty() && stack.canRedo()) {
            stack.redo();
        }
    }

    /**
     * Returns the first of the editors that edits values of the type, or null.
     */
    public static ComplexPropertyValueEditor getAppropriateComplexValueEditor(IAcmeType type,
            ComplexPropertyValueEditor[] editors)
    {
        if (editors != null) {
            for (ComplexPropertyValueEditor editor : editors) {
                // Null entries are skipped. Array order sets priority, because the first match
                // wins.
                if (editor != null && editor.appliesToType(type)) {
                    return editor;
                }
            }
        }
        return null;
    }

    /**
     * Returns the nearest viewport that holds the figure, or null.
     */
    public static Viewport getViewport(IFigure figure)
    {
        // The search starts at the parent, so a viewport passed in is not returned for itself.
        for (IFigure f = figure == null ? null : figure.getParent(); f != null; f = f.getParent()) {
            if (f instanceof Viewport) {
                return (Viewport) f;
            }
        }
        return null;
    }
}
