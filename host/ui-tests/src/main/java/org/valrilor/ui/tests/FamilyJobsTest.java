/*
 * Drives the design tool's editors and dialogs through their SWT widgets on the UI thread, then
 * checks the model, the editor tables, the saved file and the platform log. Setup writes a design
 * with one family and one component and opens it in the multi-page editor. Teardown closes every
 * editor without saving. Modal dialogs are worked by queuing a helper with asyncExec before the
 * call that opens them. The helper then runs inside the dialog's event loop, finds the dialog's
 * shell by its data, sets widgets, fires the events user input would send and presses the default
 * button; if no such dialog is found, it queues itself again. Edits are then undone, through a
 * compound command or the editor's command stack, and the earlier state is checked.
 */
package org.valrilor.ui.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.valrilor.acme.core.type.IAcmeIntValue;
import org.valrilor.acme.core.type.IAcmeRecordType;
import org.valrilor.acme.element.IAcmeComponent;
import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.element.IAcmeFamily;
import org.valrilor.acme.element.property.IAcmePropertyType;
import org.valrilor.acme.element.property.IAcmeProperty;
import org.valrilor.acme.model.command.IAcmeCommand;
import org.valrilor.acme.model.util.AcmeCompoundCommand;
import org.valrilor.ui.editor.ValriLorMultiPageEditor;
import org.valrilor.ui.editor.family.FamilyEditor;
import org.valrilor.ui.editor.family.command.NewPropertyTypeAction;
import org.valrilor.ui.editor.family.dialog.NewPropertyTypeDialog;
import org.valrilor.ui.util.LanguagePackHelper;
import org.valrilor.ui.view.element.dialog.ModifyPropertyDialog;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.FileEditorInput;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Editing a property's value through the Edit/Add property dialog, applied to the model through
 * its command factory and undone; the family editor listing a family's types and adding a property
 * type through New Property Type, undone on its command stack.
 */
class FamilyJobsTest extends UITestSupport
{

    /**
     * The component grep of the first system in the opened model; its int property width starts at
     * 70.
     */
    private IAcmeComponent m_grep;

    /**
     * The design file written in setup; the family editor tests open an editor on it, and the
     * record test reads it back after saving.
     */
    private IFile m_file;

    @BeforeEach
    void openDesign() throws Exception
    {
        // The family gives the family editor one component type, Filter, and one property type,
        // Weight, to list; the system gives grep the property that the dialog test edits.
        m_file = write(newProject("valrilor-family-test"), "pipe.acme",
                "Family Pipes = { Component Type Filter = { }; Property Type Weight = int; };\n"
                        + "System pipeline = { Component grep = { Property width : int = 70; }; };");
        m_page = activePage();
        ValriLorMultiPageEditor editor = (ValriLorMultiPageEditor) IDE.openEditor(m_page, m_file, true);
        // The first system the model yields is the only one the design declares, and grep is
        // looked up in it by name.
        m_grep = editor.getAcmeResource().getModel().getSystems().iterator().next().getComponent("grep");
    }

    @AfterEach
    void closeEditors()
    {
        // false closes editors without saving, so a test's changes reach the file only where the
        // test saves them itself.
        m_page.closeAllEditors(false);
    }

    @Test
    void editingAPropertyValueInTheDialogChangesTheModelAndUndoRestoresIt() throws Exception
    {
        IAcmeProperty width = m_grep.getProperty("width");
        ModifyPropertyDialog dialog = new ModifyPropertyDialog(Display.getCurrent().getActiveShell(), width, width,
                ModifyPropertyDialog.MODIFY_VALUE, (IAcmeElement) m_grep, LanguagePackHelper.defaultLanguageHelper(), null);
        // open blocks in the dialog's own event loop, so the typing is queued first; it runs once
        // that loop starts, types 95 and presses OK, which makes open return Window.OK.
        Display.getCurrent().asyncExec(() -> enterText(ModifyPropertyDialog.class, "95"));
        assertEquals(Window.OK, dialog.open());

        List<IAcmeCommand<?>> commands = new ArrayList<IAcmeCommand<?>>();
        // The edit is applied as removal of the old width followed by creation of a property from
        // the name, type and value the dialog returns, wrapped in one compound command so a single
        // undo reverses both.
        commands.add(m_grep.getCommandFactory().propertyDeleteCommand(width));
        commands.add(m_grep.getCommandFactory().propertyCreateCommand(m_grep, dialog.getModifiedPropertyName(),
                dialog.getModifiedPropertyType(), dialog.getModifiedPropertyValue()));
        AcmeCompoundCommand command = new AcmeCompoundCommand(commands);
        command.execute();
        assertEquals(95, ((IAcmeIntValue) m_grep.getProperty("width").getValue()).getValue());
        command.undo();
        assertEquals(70, ((IAcmeIntValue) m_grep.getProperty("width").getValue()).getValue());
    }

    @Test
    void theFamilyEditorListsTheFamilysTypesAndNewPropertyTypeAddsOneThatUndoRemoves() throws Exception
    {
        // MATCH_ID | MATCH_INPUT reuses an open editor only when both its ID and its input match;
        // otherwise a family editor is opened on the file.
        FamilyEditor editor = (FamilyEditor) m_page.openEditor(new FileEditorInput(m_file), FamilyEditor.ID, true,
                IWorkbenchPage.MATCH_ID | IWorkbenchPage.MATCH_INPUT);
        IAcmeFamily family = editor.getFamily();
        // Filter must show in a table of the workbench window as the editor opens; Weight only
        // after switching to the page named propertyTypes.
        assertTrue(tableItems(m_page.getWorkbenchWindow().getShell()).contains("Filter"));
        editor.setActivePage("propertyTypes");
        assertTrue(tableItems(m_page.getWorkbenchWindow().getShell()).contains("Weight"));

        Display.getCurrent().asyncExec(() -> enterText(NewPropertyTypeDialog.class, "Height"));
        editor.getAction(NewPropertyTypeAction.ID).run();
        // run returns only after the dialog closes, by which time the new type must be in the
        // family and in the shown table.
        assertTrue(family.getType("Height") instanceof IAcmePropertyType);
        assertTrue(tableItems(m_page.getWorkbenchWindow().getShell()).contains("Height"));
        // Undo on the command stack the editor hands out as an adapter must remove Height from the
        // family again.
        editor.getAdapter(CommandStack.class).undo();
        assertNull(family.getType("Height"));

        // Closed, its type lists hear no more of the styles their icons showed, which the style
        // preferences then replace.
        m_page.closeEditor(editor, false);
        // The preference page is opened by its ID with no parent shell, and setBlockOnOpen(false)
        // lets open return at once so the test can press Apply itself.
        PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(null,
                "org.valrilor.ui.preferences.DiagramVisPreferences", null, null);
        dialog.setBlockOnOpen(false);
        dialog.open();
        List<IStatus> logged = new ArrayList<IStatus>();
        // Any status logged anywhere in the platform while Apply runs is collected; the listener
        // is added only around the click and removed in finally, even when the button lookup
        // fails.
        ILogListener log = (status, plugin) -> logged.add(status);
        Platform.addLogListener(log);
        try {
            // Mnemonic ampersands are stripped before the label is compared, and reduce keeps the
            // last matching button when several read Apply; get throws if none does.
            controls(dialog.getShell()).stream().filter(c -> c instanceof Button && "Apply".equals(((Button) c).getText().replace("&", "")))
                    .reduce((first, last) -> last).get().notifyListeners(SWT.Selection, new Event());
        } finally {
            Platform.removeLogListener(log);
            dialog.close();
        }
        // An empty list means Apply ran without any status reaching the platform log.
        assertEquals(List.of(), logged);
    }

    @Test
    void aRecordFieldWhoseTypeIsChosenBeforeItsNameIsKeptInTheNewPropertyTypeAndSaved() throws Exception
    {
        FamilyEditor editor = (FamilyEditor) m_page.openEditor(new FileEditorInput(m_file), FamilyEditor.ID, true,
                IWorkbenchPage.MATCH_ID | IWorkbenchPage.MATCH_INPUT);
        editor.setActivePage("propertyTypes");
        // Queued before run, as with the text dialog, so the record is defined inside the modal
        // New Property Type dialog.
        Display.getCurrent().asyncExec(() -> defineRecord("Point", "x", "int"));
        editor.getAction(NewPropertyTypeAction.ID).run();
        // The new type's structure must be a record; each field is rendered as name : type, with
        // null where it has no type, so an untyped field would read x : null.
        IAcmeRecordType point = (IAcmeRecordType) ((IAcmePropertyType) editor.getFamily().getType("Point")).getTypeStructure();
        assertEquals(List.of("x : int"), point.getFields().stream().map(f -> f.getName() + " : "
                + (f.getType() == null ? null : f.getType().getName())).toList());
        // Saving must write the record in the design's text form; the check reads the file as
        // UTF-8.
        editor.doSave(new NullProgressMonitor());
        assertTrue(new String(m_file.getContents().readAllBytes(), StandardCharsets.UTF_8)
                .contains("Property Type Point = record [ x : int; ];"));

        // A field whose type is chosen but that is left without a name is no field of the type.
        Display.getCurrent().asyncExec(() -> defineRecord("Unnamed", "", "int"));
        editor.getAction(NewPropertyTypeAction.ID).run();
        // The unnamed row is dropped, leaving a record with no fields rather than one with an
        // empty-named field.
        assertEquals(List.of(), ((IAcmeRecordType) ((IAcmePropertyType) editor.getFamily().getType("Unnamed"))
                .getTypeStructure()).getFields());

        // Naming the next row keeps the row whose type was chosen, so it can still be named.
        Display.getCurrent().asyncExec(() -> defineRecord("Pair", "x", "int", "y", "string"));
        editor.getAction(NewPropertyTypeAction.ID).run();
        // Both fields must be kept in row order, even though the first row was named last.
        assertEquals(List.of("x : int", "y : string"), ((IAcmeRecordType) ((IAcmePropertyType) editor.getFamily()
                .getType("Pair")).getTypeStructure()).getFields().stream().map(f -> f.getName() + " : "
                + (f.getType() == null ? null : f.getType().getName())).toList());
    }

    /** The texts of the first column of every table in the composite. */
    private static List<String> tableItems(Composite composite)
    {
        List<String> result = new ArrayList<String>();
        // Only tables among the controls that controls yields for the composite are read; all
        // other controls are skipped.
        for (Control control : controls(composite)) {
            if (control instanceof Table) {
                for (TableItem item : ((Table) control).getItems()) {
                    // Where a row's first column is empty, the second column's text is taken
                    // instead.
                    result.add(item.getText(0).isEmpty() ? item.getText(1) : item.getText(0));
                }
            }
        }
        return result;
    }

    /**
     * In the open New Property Type dialog, names the type, picks the record kind, makes the dialog
     * larger, chooses the type of a field in the blank row and then names it, as the user does, and
     * presses OK.
     */
    private static void defineRecord(String name, String field, String fieldType)
    {
        // null for the second field makes the longer form fill in only one row.
        defineRecord(name, field, fieldType, null, null);
    }

    /**
     * As above; with a second field, chooses the first field's type, then names and types the second
     * row before naming the first.
     */
    private static void defineRecord(String name, String field, String fieldType, String field2, String fieldType2)
    {
        // Runs only from the event queue, so a shell whose data is a New Property Type dialog is
        // the one open; after working the first such shell, the method returns without looking at
        // the others.
        for (Shell shell : Display.getCurrent().getShells()) {
            if (shell.getData() instanceof NewPropertyTypeDialog) {
                try {
                    List<Control> controls = controls(shell);
                    ((Text) controls.stream().filter(Text.class::isInstance).findFirst().get()).setText(name);
                    Button record = (Button) controls.stream()
                            .filter(c -> c instanceof Button && "record".equals(((Button) c).getText())).findFirst().get();
                    // setSelection sends no event by itself, so the Selection event is fired by
                    // hand for the dialog to react to the record choice.
                    record.setSelection(true);
                    record.notifyListeners(SWT.Selection, new Event());
                    shell.setSize(shell.getSize().x + 40, shell.getSize().y + 40);
                    // Controls are collected again after the record choice, and only a visible
                    // table is taken.
                    Table fields = (Table) controls(shell).stream().filter(c -> c instanceof Table && c.isVisible())
                            .findFirst().get();
                    // The type of row 0 is chosen while the row still has no name, the order these
                    // tests check.
                    CCombo type = editCell(fields, 0, 1, CCombo.class);
                    // select takes the index of the wanted type's entry in the combo, and the
                    // Selection event is fired by hand, as for the record button.
                    type.select(type.indexOf(fieldType));
                    type.notifyListeners(SWT.Selection, new Event());
                    if (field2 != null) {
                        Text fieldName2 = editCell(fields, 1, 0, Text.class);
                        fieldName2.setText(field2);
                        // DefaultSelection is what a Text sends when Enter is pressed, committing
                        // the typed name.
                        fieldName2.notifyListeners(SWT.DefaultSelection, new Event());
                        CCombo type2 = editCell(fields, 1, 1, CCombo.class);
                        type2.select(type2.indexOf(fieldType2));
                        type2.notifyListeners(SWT.Selection, new Event());
                    }
                    // Row 0 is named last, after row 1 when a second field is given.
                    Text fieldName = editCell(fields, 0, 0, Text.class);
                    fieldName.setText(field);
                    fieldName.notifyListeners(SWT.DefaultSelection, new Event());
                    // Pressing the default button accepts the dialog.
                    shell.getDefaultButton().notifyListeners(SWT.Selection, new Event());
                } finally {
                    // Cancelled where a step failed, so the test goes on to fail.
                    if (!shell.isDisposed()) {
                        // After OK the shell is already disposed, so this runs only where a step
                        // threw.
                        shell.close();
                    }
                }
                return;
            }
        }
        // No dialog is open yet, so another attempt is queued for a later turn of the event loop.
        Display.getCurrent().asyncExec(() -> defineRecord(name, field, fieldType));
    }

    /** Clicks the cell of the table's row in the column and returns the editor it shows. */
    private static <T extends Control> T editCell(Table table, int row, int column, Class<T> editorClass)
    {
        // The row is selected first, then one left-button MouseDown is sent at the cell's top-left
        // corner moved 2 pixels inward on each axis; for a cell at (100, 20) that is (102, 22).
        table.setSelection(row);
        Rectangle cell = table.getItem(row).getBounds(column);
        Event click = new Event();
        click.x = cell.x + 2;
        click.y = cell.y + 2;
        click.button = 1;
        click.count = 1;
        table.notifyListeners(SWT.MouseDown, click);
        // The editor is the first visible control of the wanted class among those that controls
        // yields for the table; get throws when the click showed none.
        return controls(table).stream().filter(c -> editorClass.isInstance(c) && c.isVisible()).map(editorClass::cast)
                .findFirst().get();
    }

    /** Types text into the first enabled, shown field of the open dialog of the class and presses OK. */
    private static void enterText(Class<?> dialogClass, String value)
    {
        for (Shell shell : Display.getCurrent().getShells()) {
            // The dialog is recognized by the object set as its shell's data.
            if (dialogClass.isInstance(shell.getData())) {
                for (Control control : controls(shell)) {
                    // Only a shown and enabled Text is filled, so hidden or disabled fields are
                    // passed over; the first such Text found gets the value.
                    if (control instanceof Text && control.isVisible() && control.isEnabled()) {
                        ((Text) control).setText(value);
                        shell.getDefaultButton().notifyListeners(SWT.Selection, new Event());
                        return;
                    }
                }
            }
        }
        // Reached when no matching dialog, or no fillable field in it, was found, so the attempt
        // is queued again.
        Display.getCurrent().asyncExec(() -> enterText(dialogClass, value));
    }
}
