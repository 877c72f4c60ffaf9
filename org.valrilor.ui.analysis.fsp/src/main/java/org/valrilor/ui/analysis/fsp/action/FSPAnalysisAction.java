/*
 * Builds an FSP text file for LTS analysis from an Acme system's properties and from annotations
 * on its elements, writes it next to the open Acme file, and opens it in an editor.
 * selectionChanged resolves the selected element to its system and caches that system and the
 * FSPMixinFam family in fields, and run depends on both. run fills one buffer in a fixed order:
 * constants, ranges, primitive processes, the composite process with its event renames, then LTSA
 * menus, fluents and asserts. Each export step reads named record fields and converts them through
 * the language helper. When a field is missing or a conversion throws, the step writes a comment
 * describing the problem in place of the FSP item.
 */
package org.valrilor.ui.analysis.fsp.action;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.valrilor.acme.ModelHelper;
import org.valrilor.acme.core.resource.IAcmeLanguageHelper;
import org.valrilor.acme.core.resource.RegionManager;
import org.valrilor.acme.core.type.IAcmeRecordField;
import org.valrilor.acme.core.type.IAcmeRecordValue;
import org.valrilor.acme.core.type.IAcmeSequenceValue;
import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.element.IAcmeElementInstance;
import org.valrilor.acme.element.IAcmeElementType;
import org.valrilor.acme.element.IAcmeFamily;
import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.acme.element.property.IAcmeProperty;
import org.valrilor.acme.element.property.IAcmePropertyValue;
import org.valrilor.ui.util.LanguagePackHelper;
import org.valrilor.ui.Debug;
import org.valrilor.ui.EclipseHelper;
import org.valrilor.ui.analysis.fsp.util.FSPHelper;
import org.valrilor.ui.editor.ValriLorMultiPageEditor;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.gef.EditPart;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.OpenFileAction;
import org.eclipse.ui.ide.ResourceUtil;

/**
 * Workbench action delegate whose state lives in three fields. init sets the shell,
 * selectionChanged sets the system and family, and run reads all three.
 */
public class FSPAnalysisAction implements IWorkbenchWindowActionDelegate {

	/* The FSP analysis action reads the fsp composite and model annotations
	 * to build a standard FSP input file that can be submitted to the LTS
	 * analysis tool. Some elements currently need to be added directly to
	 * the source (eg. we have no way to annotate families, so we instead
	 * embed the family-level specifications in a system property.
	 */

	public static final String DEFAULT_LTS_FILENAME = "FSPGen.lts";
	public static final String DEFAULT_LTS_EXTENSION = "lts";

	/**
	 * Parent shell for the error dialog shown when run has no system; set in init.
	 */
	private Shell _shell = null;
	/**
	 * System of the most recent selection that resolved to an Acme element; it is null when that
	 * element has no system. A selection that is not an Acme element leaves the previous value in
	 * place.
	 */
	private IAcmeSystem _system;
	/**
	 * Family found by name in the most recent system whose lookup returned one; run takes the
	 * FSPElemT and FSPEventMapperRoleT types from it.
	 */
	private IAcmeFamily _fspFam;

	public void init(IWorkbenchWindow window) {
		_shell = window.getShell();
	}

	public void dispose() {

	}

	public void selectionChanged(IAction action, ISelection selection) {
		// Only enable the action if the selection belongs to a system that
		// declares the FSP mixin family.

		action.setEnabled(false);

		Object model = null;

		if (selection instanceof IStructuredSelection) {
			IStructuredSelection iSel = (IStructuredSelection) selection;

			// Graphical edit parts wrap the model element, so the model is unwrapped. A direct
			// Acme element is used as is.
			if (iSel.getFirstElement() instanceof EditPart) {
				model = ((EditPart) iSel.getFirstElement()).getModel();
			} else if (iSel.getFirstElement() instanceof IAcmeElement) {
				model = iSel.getFirstElement();
			}

			if ((model != null) && (model instanceof IAcmeElement)) {
				// Assigned before the null check, so a selection without a system leaves the field
				// null and run reports the error instead of using an older system.
				_system = ModelHelper.getAcmeSystem((IAcmeElement) model);

				if (_system == null) {
					action.setEnabled(false);
					return;
				}

				Object fam;

				// The family is found by its name within the system's scope rather than through a
				// type reference.
				fam = _system.lookupName("FSPMixinFam", true);

				if ((fam != null) && (fam instanceof IAcmeFamily)) {
					// if we have an FSPMixinFam, enable the action if the system declares it
					action.setEnabled(_system.declaresType((IAcmeFamily) fam));
					// The family is cached even when the system does not declare it; the action
					// stays disabled in that case.
					_fspFam = (IAcmeFamily) fam;
				} else {
					action.setEnabled(false);
				}
			}
		}
	}

	public void run(IAction action) {
		// Guards against run being invoked before any selection resolved to a system.
		if (_system == null) {
			MessageDialog.openError(_shell, "FSP Analysis Error", "No system selected for FSP generation!");
			return;
		}
		// One buffer collects the whole file. Each section is followed by a newline separator,
		// which keeps the sections apart in the output.
		StringBuffer fspOutput = new StringBuffer();

		// Extract model-wide value lists (FSPConstants and FSPRanges) from
		// their homes in the Acme system's property list
		IAcmeLanguageHelper lh = LanguagePackHelper.defaultLanguageHelper();

		// A single region manager is shared by every value-to-string conversion in this run.
		RegionManager rm = new RegionManager();

		// FSPConstant and FSPRanges list for the entire model (contained in system properties)
		exportFSPConstants(fspOutput, lh, rm);
		fspOutput.append(FSPHelper.NL);

		exportFSPRanges(fspOutput, lh, rm);
		fspOutput.append(FSPHelper.NL);

		// We'll want to keep track of all elements instantiating the "FSPEventMapperRoleT" so we can pull out the renamings
		Set<IAcmeElementInstance<?, ?>> mapperElems = new HashSet<IAcmeElementInstance<?, ?>>();

		// Export all primitive processes
		IAcmeElementType<?, ?> fspElemType = (IAcmeElementType<?, ?>) _fspFam.getType("FSPElemT");
		IAcmeElementType<?, ?> fspMapperType = (IAcmeElementType<?, ?>) _fspFam.getType("FSPEventMapperRoleT");

		// Walks every element of the system. Because of the else-if, an element that declares both
		// types is exported only as a primitive process and never contributes renames.
		for (IAcmeElement element : ModelHelper.collectAllElements(_system)) {
			// Only element instances can carry the FSP properties
			IAcmeElementInstance<?, ?> elemInst = ModelHelper.getElementAsInstance(element);

			// Elements that are not instances cannot be tested for declared types and are skipped.
			if (elemInst == null) continue;

			if (ModelHelper.declaresType(elemInst, fspElemType)) {
				// Export FSP for this element
				exportFSPPrimitiveProcesses(fspOutput, lh, rm, elemInst);
			} else if (ModelHelper.declaresType(elemInst, fspMapperType)) {
				mapperElems.add(elemInst);
			}
		}

		// The composite specification gathers all the primitive processes together
		exportFSPCompositeProcess(fspOutput, lh, rm, mapperElems);
		fspOutput.append(FSPHelper.NL);

		// Model-wide LTSA menus, fluents and asserts are stored in system properties
		IAcmeProperty menuListProp = _system.getProperty("LTSAMenu");
		// A null value is passed through; exportLTSASpec then writes a "No menus defined." comment
		// instead of entries.
		IAcmePropertyValue newMenuList = menuListProp.getValue();
		exportLTSASpec(fspOutput, lh, rm, "menu", newMenuList);
		fspOutput.append(FSPHelper.NL);

		IAcmeProperty fluentListProp = _system.getProperty("LTSAFluents");
		IAcmePropertyValue newFluentList = fluentListProp.getValue();
		exportLTSASpec(fspOutput, lh, rm, "fluent", newFluentList);
		fspOutput.append(FSPHelper.NL);

		IAcmeProperty assertListProp = _system.getProperty("LTSAAsserts");
		IAcmePropertyValue newAssertList = assertListProp.getValue();
		exportLTSASpec(fspOutput, lh, rm, "assert", newAssertList);

		// Write the accumulated string to an Eclipse IFile in the local
		// project mirroring the container structure of the original Acme file.

		ByteArrayInputStream bais = new ByteArrayInputStream(fspOutput.toString().getBytes());
		ValriLorMultiPageEditor mpe = EclipseHelper.getCurrentAcmeEditor();

		// Fallback name, used when no Acme editor is active or its input is not a workspace file.
		String ltsOutFile = DEFAULT_LTS_FILENAME;

		if (mpe != null) {
			IResource acmeResource = ResourceUtil.getFile(mpe.getEditorInput());
			if (acmeResource != null && acmeResource.exists()) {
				IPath acmePath = acmeResource.getProjectRelativePath();
				// Keeps the Acme file's folder and swaps the extension; for example
				// models/sys.acme becomes models/sys.lts, resolved in the current Acme project.
				ltsOutFile = acmePath.removeFileExtension().addFileExtension(DEFAULT_LTS_EXTENSION).toOSString();
			}
		}

		IFile file = EclipseHelper.getCurrentAcmeProject().getFile(ltsOutFile);

		try {
			// If the file already exists, replace its contents while keeping local history.
			if (file.exists()) {
				// Refreshing first brings the workspace in line with the file system, because
				// setContents without the FORCE flag throws when the resource is out of sync.
				file.refreshLocal(IResource.DEPTH_ONE, null);
				file.setContents(bais, IResource.KEEP_HISTORY, null);
			} else {
				// create throws a CoreException, caught below, if the parent folder does not
				// exist.
				file.create(bais, IResource.KEEP_HISTORY, null);
			}
			// A second refresh lets the workspace and editors see the new contents before the file
			// is opened.
			file.refreshLocal(IResource.DEPTH_ONE, null);

			// Open the newly-written FSP in an editor
			OpenFileAction ofa = new OpenFileAction(PlatformUI.getWorkbench().getActiveWorkbenchWindow()
					.getActivePage());
			// OpenFileAction opens whatever its current selection holds, so the new file must be
			// selected before run.
			ofa.selectionChanged(new StructuredSelection(file));
			ofa.setEnabled(true);
			ofa.run();
		} catch (CoreException e) {
			// Failures are only logged; the user sees no dialog, and the file is neither written
			// nor opened.
			Debug.errorln(e);
		}
	}

	/**
	 * Writes one line per record in the system's FSPConstants sequence. Each record needs
	 * upperIdentifier and intValue fields. If the property has no value, a single "No constant
	 * defined." comment is written instead.
	 */
	private void exportFSPConstants(StringBuffer fspOutput, IAcmeLanguageHelper lh, RegionManager rm) {
		IAcmeProperty constListProp = _system.getProperty("FSPConstants");
		IAcmePropertyValue newConstList = constListProp.getValue();

		if (newConstList != null) {
			// Casts assume a sequence of records. A different value type throws
			// ClassCastException, which no handler here catches.
			for (IAcmePropertyValue propVal : ((IAcmeSequenceValue) newConstList).getValues()) {
				boolean hasProblem = false;
				StringBuffer issueBuf = new StringBuffer("// Const with ");

				IAcmeRecordValue recVal = (IAcmeRecordValue) propVal;
				// Null entries are skipped and produce no line at all.
				if (recVal == null) continue;

				IAcmeRecordField nameField = recVal.getField("upperIdentifier");
				IAcmeRecordField intField = recVal.getField("intValue");

				String nameStr = null;
				String intStr = null;

				// Any exception during conversion marks the record as a problem, so it is written
				// as a comment and never as half-built FSP.
				try {
					// Build the name part of the const
					if (nameField == null) {
						issueBuf.append("no name");
						hasProblem = true;
					} else {
						nameStr = ModelHelper.massageForInternalStorage(lh.propertyValueToString(nameField.getValue(),
								rm));
						issueBuf.append("name '").append(nameStr).append("'");
					}

					// Build the int value part of the const
					if (intField == null) {
						issueBuf.append("and no int value");
						hasProblem = true;
					} else {
						intStr = ModelHelper.massageForInternalStorage(lh.propertyValueToString(intField.getValue(), rm));
						issueBuf.append("and value '").append(intStr).append("'");
					}
				} catch (Exception e) {
					Debug.errorln(e);
					hasProblem = true;
				}
				issueBuf.append("!");

				// Each record yields either the problem comment or the constant, and always
				// exactly one newline.
				if (hasProblem) {
					fspOutput.append(issueBuf);
				} else {
					fspOutput.append(FSPHelper.exportConstant(nameStr, intStr));
				}
				fspOutput.append(FSPHelper.NL);
			}
		} else {
			fspOutput.append("// No constant defined.");
			fspOutput.append(FSPHelper.NL);
		}
	}

	/**
	 * Same scheme as exportFSPConstants, but each record needs three fields: upperIdentifier,
	 * lowerBound and upperBound. For example, a record named R with no lowerBound and an
	 * upperBound of 5 becomes "// Range with name 'R', no FROM value, and TO value '5'!".
	 */
	private void exportFSPRanges(StringBuffer fspOutput, IAcmeLanguageHelper lh, RegionManager rm) {
		IAcmeProperty rangeListProp = _system.getProperty("FSPRanges");
		IAcmePropertyValue newRangeList = rangeListProp.getValue();

		if (newRangeList != null) {
			for (IAcmePropertyValue propVal : ((IAcmeSequenceValue) newRangeList).getValues()) {
				boolean hasProblem = false;
				StringBuffer issueBuf = new StringBuffer("// Range with ");

				IAcmeRecordValue recVal = (IAcmeRecordValue) propVal;
				if (recVal == null) continue;

				IAcmeRecordField nameField = recVal.getField("upperIdentifier");
				IAcmeRecordField fromField = recVal.getField("lowerBound");
				IAcmeRecordField toField = recVal.getField("upperBound");

				String nameStr = null;
				String fromStr = null;
				String toStr = null;

				try {
					// Build the name part of the range
					if (nameField == null) {
						issueBuf.append("no name");
						hasProblem = true;
					} else {
						nameStr = ModelHelper.massageForInternalStorage(lh.propertyValueToString(nameField.getValue(),
								rm));
						issueBuf.append("name '").append(nameStr).append("'");
					}

					// Build the from value part of the range
					if (fromField == null) {
						issueBuf.append(", no FROM value");
						hasProblem = true;
					} else {
						fromStr = ModelHelper
								.massageForInternalStorage(lh.propertyValueToString(fromField.getValue(), rm));
						issueBuf.append(", FROM value '").append(fromStr).append("'");
					}

					// Build the to value part of the range
					if (toField == null) {
						issueBuf.append(", and no TO value");
						hasProblem = true;
					} else {
						toStr = ModelHelper.massageForInternalStorage(lh.propertyValueToString(toField.getValue(), rm));
						issueBuf.append(", and TO value '").append(toStr).append("'");
					}

				} catch (Exception e) {
					Debug.errorln(e);
					hasProblem = true;
				}
				issueBuf.append("!");

				if (hasProblem) {
					fspOutput.append(issueBuf);
				} else {
					fspOutput.append(FSPHelper.exportRange(nameStr, fromStr, toStr));
				}
				fspOutput.append(FSPHelper.NL);
			}
		} else {
			fspOutput.append("// No range defined.");
			fspOutput.append(FSPHelper.NL);
		}
	}

	/**
	 * Exports the FSPProcess record of one element as a primitive process from its upperIdentifier
	 * and primitiveProcessBody. A null property value returns without writing anything.
	 */
	private void exportFSPPrimitiveProcesses(StringBuffer fspOutput, IAcmeLanguageHelper lh, RegionManager rm,
			IAcmeElementInstance<?, ?> elemInst) {
		boolean hasProblem = false;
		// Problems are written as a block comment, because the quoted body is placed inside it.
		StringBuffer issueBuf = new StringBuffer("/* Primitive process named ");

		IAcmeProperty procProp = elemInst.getProperty("FSPProcess");
		IAcmeRecordValue recVal = (IAcmeRecordValue) procProp.getValue();
		if (recVal == null) return;

		IAcmeRecordField uidenField = recVal.getField("upperIdentifier");
		IAcmeRecordField bodyField = recVal.getField("primitiveProcessBody");

		String uidenStr = null;
		String bodyStr = null;

		try {
			// Build the name part of the primitive process
			if (uidenField == null) {
				issueBuf.append("unknown");
				hasProblem = true;
			} else {
				uidenStr = ModelHelper.massageForInternalStorage(lh.propertyValueToString(uidenField.getValue(), rm));
				issueBuf.append("'").append(uidenStr).append("'");
			}

			// Build the body part of the primitive process
			if (bodyField == null) {
				issueBuf.append(" has no process body");
				hasProblem = true;
			} else {
				bodyStr = ModelHelper.massageForInternalStorage(lh.propertyValueToString(bodyField.getValue(), rm));
				issueBuf.append(" has body {").append(bodyStr).append("}");
			}
		} catch (Exception e) {
			Debug.errorln(e);
			hasProblem = true;
		}
		issueBuf.append("! */");

		if (hasProblem) {
			fspOutput.append(issueBuf);
		} else {
			fspOutput.append(FSPHelper.exportPrimitiveProcess(uidenStr, bodyStr));
		}
		// Two newlines leave a blank line between consecutive processes.
		fspOutput.append(FSPHelper.NL).append(FSPHelper.NL);
	}

	/**
	 * Exports the system's FSPCompositeProcess record, built from upperIdentifier and
	 * compositeBody, together with the renames found on the mapper elements. When the value is
	 * missing, a single comment is written instead.
	 */
	private void exportFSPCompositeProcess(StringBuffer fspOutput, IAcmeLanguageHelper lh, RegionManager rm,
			Set<IAcmeElementInstance<?, ?>> mapperElems) {
		IAcmeProperty compProcessProp = _system.getProperty("FSPCompositeProcess");

		if (compProcessProp.getValue() == null) {
			fspOutput.append("// No composite specification defined!");
			fspOutput.append(FSPHelper.NL);
		} else {
			boolean hasProblem = false;
			StringBuffer issueBuf = new StringBuffer("/* Composite process named ");

			IAcmeRecordValue recVal = (IAcmeRecordValue) compProcessProp.getValue();

			if (recVal == null) {
				fspOutput.append("// No composite specification defined!");
			} else {
				IAcmeRecordField uidenField = recVal.getField("upperIdentifier");
				IAcmeRecordField bodyField = recVal.getField("compositeBody");

				String uidenStr = null;
				String bodyStr = null;

				try {
					// Build the name part of the composite process
					if (uidenField == null) {
						issueBuf.append("unknown");
						hasProblem = true;
					} else {
						uidenStr = ModelHelper.massageForInternalStorage(lh.propertyValueToString(uidenField.getValue(),
								rm));
						issueBuf.append("'").append(uidenStr).append("'");
					}

					// Build the body part of the composite process
					if (bodyField == null) {
						issueBuf.append(" has no process body");
						hasProblem = true;
					} else {
						bodyStr = ModelHelper.massageForInternalStorage(lh.propertyValueToString(bodyField.getValue(), rm));
						issueBuf.append(" has body {").append(bodyStr).append("}");
					}
				} catch (Exception e) {
					Debug.errorln(e);
					hasProblem = true;
				}

				issueBuf.append("! */");

				if (hasProblem) {
					fspOutput.append(issueBuf);
				} else {
					// Renames are gathered only when the composite itself is valid, so a faulty
					// composite never touches the mapper elements.
					List<String> renames = new ArrayList<String>();
					extractEventRenames(renames, lh, rm, mapperElems);

					fspOutput.append(FSPHelper.exportCompositeProcess(uidenStr, bodyStr, renames));
				}
			}
			fspOutput.append(FSPHelper.NL);
		}
	}

	/**
	 * Appends one "renamed/hidden" string for each FSPEventRenames record on each mapper element;
	 * for example, renamedEvent a with hiddenEvent b gives "a/b". Records with a missing field or
	 * a failed conversion are dropped without any note. The set is a HashSet, so the order of the
	 * renames follows hash iteration order.
	 */
	private void extractEventRenames(List<String> renames, IAcmeLanguageHelper lh, RegionManager rm,
			Set<IAcmeElementInstance<?, ?>> mapperElems) {
		// Iterate through all potential mapper elements looking for their renamings
		for (IAcmeElementInstance<?, ?> elem : mapperElems) {
			IAcmeProperty renameProp = elem.getProperty("FSPEventRenames");
			IAcmeSequenceValue renameList = (IAcmeSequenceValue) renameProp.getValue();

			// Mappers with no rename list contribute nothing.
			if (renameList == null) continue;

			for (IAcmePropertyValue propVal : renameList.getValues()) {
				boolean hasProblem = false;

				IAcmeRecordValue recVal = (IAcmeRecordValue) propVal;
				if (recVal == null) continue;

				IAcmeRecordField renamedEventField = recVal.getField("renamedEvent");
				IAcmeRecordField hiddenEventField = recVal.getField("hiddenEvent");

				String renamedEventStr = null;
				String hiddenEventStr = null;

				try {
					// Build the renamed event part of the renaming
					if (renamedEventField == null) {
						hasProblem = true;
					} else {
						renamedEventStr = ModelHelper.massageForInternalStorage(lh.propertyValueToString(
								renamedEventField.getValue(), rm));
					}

					// Build the hidden event part of the renaming
					if (hiddenEventField == null) {
						hasProblem = true;
					} else {
						hiddenEventStr = ModelHelper.massageForInternalStorage(lh.propertyValueToString(
								hiddenEventField.getValue(), rm));
					}
				} catch (Exception e) {
					Debug.errorln(e);
					hasProblem = true;
				}

				if (!hasProblem) {
					renames.add(renamedEventStr + "/" + hiddenEventStr);
				}
			}
		}
	}

	/**
	 * Shared exporter for menus, fluents and asserts. The label names the LTSA item kind and goes
	 * into every comment it writes. Each record needs identifier and spec fields. For example, the
	 * label fluent with a null list writes "// No fluents defined.".
	 */
	private void exportLTSASpec(StringBuffer fspOutput, IAcmeLanguageHelper lh, RegionManager rm, String label,
			IAcmePropertyValue newItemList) {
		if (newItemList != null) {
			for (IAcmePropertyValue propVal : ((IAcmeSequenceValue) newItemList).getValues()) {
				boolean hasProblem = false;
				// The label is built into the problem comment; for example, a menu record becomes
				// "// menu with ...!".
				StringBuffer issueBuf = new StringBuffer("// ").append(label).append(" with ");

				IAcmeRecordValue recVal = (IAcmeRecordValue) propVal;
				if (recVal == null) continue;

				IAcmeRecordField idenField = recVal.getField("identifier");
				IAcmeRecordField specField = recVal.getField("spec");

				String idenStr = null;
				String specStr = null;

				try {
					// Build the name part of the item
					if (idenField == null) {
						issueBuf.append("no name");
						hasProblem = true;
					} else {
						idenStr = ModelHelper.massageForInternalStorage(lh.propertyValueToString(idenField.getValue(), rm));
						issueBuf.append("name '").append(idenStr).append("'");
					}

					// Build the spec part of the item
					if (specField == null) {
						issueBuf.append("and no spec");
						hasProblem = true;
					} else {
						specStr = ModelHelper
								.massageForInternalStorage(lh.propertyValueToString(specField.getValue(), rm));
						issueBuf.append("and spec '").append(specStr).append("'");
					}
				} catch (Exception e) {
					Debug.errorln(e);
					hasProblem = true;
				}
				issueBuf.append("!");

				if (hasProblem) {
					fspOutput.append(issueBuf);
				} else {
					// The label is passed on so the helper can emit the matching kind of item.
					fspOutput.append(FSPHelper.exportLTSAGeneric(label, idenStr, specStr));
				}
				fspOutput.append(FSPHelper.NL);
			}
		} else {
			fspOutput.append("// No ").append(label).append("s defined.");
			fspOutput.append(FSPHelper.NL);
		}
	}
}
