/*
 * Runs the diagram's assign and unassign menus for types and families. Objects built by the
 * constructor are group actions: they decide whether the submenu is enabled and build it. Objects
 * created inside buildMenu are per-type child actions. For assigning, buildMenu offers the
 * suitable types that the selection does not already share. For unassigning, it offers the
 * satisfied declared types that every selected element shares. Each child stores its target type,
 * its action type and the selection at build time. When run, it builds one compound command that
 * adds or removes that type on each selected element.
 */
package org.valrilor.ui.editor.diagram.action;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.valrilor.acme.CommandHelper;
import org.valrilor.acme.ModelHelper;
import org.valrilor.acme.element.IAcmeComponent;
import org.valrilor.acme.element.IAcmeConnector;
import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.element.IAcmeElementInstance;
import org.valrilor.acme.element.IAcmeElementType;
import org.valrilor.acme.element.IAcmeElementTypeRef;
import org.valrilor.acme.element.IAcmeFamily;
import org.valrilor.acme.element.IAcmePort;
import org.valrilor.acme.element.IAcmeRole;
import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.acme.model.command.IAcmeCommand;
import org.valrilor.acme.model.util.AcmeCompoundCommand;
import org.valrilor.ui.editor.IAcmeEditorPart;
import org.valrilor.ui.editor.diagram.command.WrapperCommand;
import org.valrilor.ui.editor.diagram.part.ElementEditPart;
import org.valrilor.ui.editor.diagram.part.RoleEditPart;
import org.valrilor.ui.editor.diagram.part.SystemEditPart;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.AbstractEditPart;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPart;

public class TypeAssignmentMenuAction extends SelectionAction implements IAcmeMenuBuilder {

	public static final String ASSIGN_TYPE = "TypeAssignmentMenuAction.ASSIGN_TYPE";

	public static final String UNASSIGN_TYPE = "TypeAssignmentMenuAction.UNASSIGN_TYPE";

	public static final String UNASSIGN_FAMILY = "TypeAssignmentMenuAction.UNASSIGN_FAMILY";

	public static final String ASSIGN_FAMILY = "TypeAssignmentMenuAction.ASSIGN_FAMILY";

	/**
	 * Assign children keyed by type, so later menu builds reuse the same action objects. Each
	 * build refreshes their targets and text.
	 */
	private Map<IAcmeElement, SelectionAction> _assignActionCache = new Hashtable<IAcmeElement, SelectionAction>();

	/**
	 * Unassign children, kept in the same way as the assign cache.
	 */
	private Map<IAcmeElement, SelectionAction> _unassignActionCache = new Hashtable<IAcmeElement, SelectionAction>();

	private Request _request; // could be either ASSIGN_TYPE or UNASSIGN_TYPE or ASSIGN_FAMILY or UNASSIGN_FAMILY;

	/**
	 * True for actions built by the constructor; setIndividualAction clears it on children. Group
	 * actions return no command and do nothing on run, while children are always enabled.
	 */
	private boolean isGroupAction = true;

	/**
	 * Type that a child adds or removes; only children have it set.
	 */
	private IAcmeElementType _targetType;

	/**
	 * Selection taken at the last menu build; getCommand skips entries that are not EditParts and
	 * models that are not element instances.
	 */
	private List<Object> _targetElements;

	private String _actionType = null; // ASSIGN_TYPE or UNASSIGN_TYPE or ASSIGN_FAMILY or UNASSIGN_FAMILY

	/**
	 * Only the four constants get a label. Any other string still sets the id and request but
	 * leaves the text unset. A null type throws at the first equals call.
	 */
	public TypeAssignmentMenuAction(IWorkbenchPart editor, String type) {
		super(editor);
		if(type.equals(ASSIGN_TYPE))
			setText("Assign Type");
		else if(type.equals(UNASSIGN_TYPE))
			setText("Unassign Type");
		else if(type.equals(UNASSIGN_FAMILY))
			setText("Unassign Family");
		else if(type.equals(ASSIGN_FAMILY))
			setText("Assign Family");
		setId(type);
		_request = new Request(type);
	}

	/**
	 * The group action is enabled when either the family check or the element check passes.
	 */
	@Override
	protected boolean calculateEnabled() {

		if(!isGroupAction)
			return true;

		if(!calculateFamilyEnabled() && !calculateElementEnabled())
			return false;

		return true;

	}
	
	/**
	 * Applies only when nothing is selected or the single selection is a SystemEditPart. For the
	 * group ASSIGN_FAMILY action it returns true without looking at the editor's system. Otherwise
	 * assigning needs at least one suitable type, and unassigning needs at least one type declared
	 * on the system.
	 */
	protected boolean calculateFamilyEnabled() {
		if(getSelectedObjects().size()==0
				|| (getSelectedObjects().size()==1 && getSelectedObjects().get(0) instanceof SystemEditPart)) {
			if(isGroupAction && _request.getType().equals(ASSIGN_FAMILY))
				return true;
			IWorkbenchPart ep = this.getWorkbenchPart();
			if(ep instanceof IAcmeEditorPart && ((IAcmeEditorPart)ep).getSystem()!=null) {
				IAcmeSystem system = ((IAcmeEditorPart)ep).getSystem();
				if(_request.getType().equals(ASSIGN_FAMILY)) {
					if(getAvailableTypes(system).size()!=0)
						return true;
				}else if(_request.getType().equals(UNASSIGN_FAMILY)){
					if(system.getDeclaredTypes().size()!=0)
						return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * The first selection must be an ElementEditPart or RoleEditPart whose model is a non-system
	 * element instance that has a parent and at least one suitable type. Family requests never
	 * pass this check.
	 */
	protected boolean calculateElementEnabled() {
		
		if(getSelectedObjects().size() > 0) {
			Object selObj = getSelectedObjects().get(0);
			IAcmeElementInstance<IAcmeFamily, ?> selection = null;
			if(!(selObj instanceof ElementEditPart || selObj instanceof RoleEditPart))
				return false;
			Object obj = ((EditPart) selObj).getModel();
			
			if(!(obj instanceof IAcmeElementInstance) || obj instanceof IAcmeSystem)
					return false;
			
			selection = (IAcmeElementInstance<IAcmeFamily, ?>)obj;
			
			if(selection.getParent()==null || getAvailableTypes(selection).size()==0)
				return false;
			
			// make sure the selection type will match the request
			if(selection instanceof IAcmeComponent || selection instanceof IAcmeConnector
					|| selection instanceof IAcmePort || selection instanceof IAcmeRole) {
				// make sure the multiselections are all of the same category
				if(_request.getType().equals(ASSIGN_TYPE)) {
					// For ASSIGN_TYPE, every selected model must have exactly the same runtime
					// class as the first. For example, two components enable the menu, but a
					// component plus a connector does not. Each selection is cast to EditPart.
					if(getSelectedObjects().size() <= 1)
						return true;
					EditPart ep = (EditPart) getSelectedObjects().get(0);
					if(ep.getModel() instanceof IAcmeElementInstance) {
						IAcmeElementInstance<?,?> same = (IAcmeElementInstance<?,?>) ep.getModel();					
						boolean ok = true;
						for(int i=1; i< getSelectedObjects().size(); i++) {
							ep = (EditPart) getSelectedObjects().get(i);
							if(!ep.getModel().getClass().equals(same.getClass()))
								ok = false;
						}
						return ok;
					}
						
				}else if(_request.getType().equals(UNASSIGN_TYPE)){
					// UNASSIGN_TYPE needs at least one satisfied type common to the whole
					// selection.
					if(getSharedTypes(getSelectedObjects()).size()>0)
						return true;
				}
			}
		}
		return false;
	}

	protected void setIndividualAction() {
		this.isGroupAction = false;
	}

	protected Set<? extends IAcmeElementType> getAvailableTypes(IAcmeElement element) {
		return ModelHelper.gatherSuitableTypes(element);
	}

	/**
	 * Starts from the satisfied declared types of the first selection and intersects them with
	 * each later one. For example, {A,B} and then {A,C} give {A}. An empty list gives an empty
	 * set. The first entry is cast unchecked, while later entries that are not edit parts with
	 * element-instance models are skipped and do not narrow the result.
	 */
	protected Set getSharedTypes(List selections) {
		Set<IAcmeElement> sharedTypes = new HashSet<IAcmeElement>();
		if(selections.size() > 0) {
			IAcmeElementInstance<?, ?> baseElement = (IAcmeElementInstance<?, ?>) ((EditPart) selections.get(0)).getModel();
			Set<? extends IAcmeElementTypeRef> refs = baseElement.getDeclaredTypes();
			for(IAcmeElementTypeRef<?> ref: refs) {
				if(ref.isSatisfied())
					sharedTypes.add(ref.getElementType());
			}
			for(int i = 1; i < selections.size(); i++) {
				Object model = null;
				if (selections.get(i) instanceof AbstractEditPart) {
					AbstractEditPart ep = (AbstractEditPart) selections.get(i);
					model = ep.getModel();
					if(model != null && model instanceof IAcmeElementInstance<?,?>) {
					IAcmeElementInstance<?,?> elem = (IAcmeElementInstance<?,?>) model;
					Set types = new HashSet();
					for(IAcmeElementTypeRef ref: elem.getDeclaredTypes()) {
						if(ref.isSatisfied())
							types.add(ref.getElementType());
					}
					sharedTypes = intersect(sharedTypes,types);
				}	
			}
			}
			return sharedTypes;
		}
		return sharedTypes;
	}

	/**
	 * Builds a new set holding the members of set1 that set2 contains; neither argument is
	 * changed.
	 */
	private static Set intersect(Set set1, Set set2) {
		Set ret = new HashSet();
		Iterator i = set1.iterator();
		while(i.hasNext()) {
			Object o = i.next();
			if(set2.contains(o))
				ret.add(o);
		}
		return ret;
	}

	/**
	 * Assign actions add the declared type, and ASSIGN_TYPE also adds the instantiated type. Other
	 * action types remove the declared type, and UNASSIGN_TYPE also removes the instantiated type.
	 * Family actions therefore touch declared types only. Wrapping everything in one compound
	 * command makes the whole selection execute and undo as one step. If any command fails to
	 * generate, the trace is printed and null is returned.
	 */
	protected Command getCommand() {
		// only the individual per-type actions produce a command
		if(isGroupAction)
			return null;

		try {

			List<IAcmeCommand<?>> commands = new LinkedList<IAcmeCommand<?>>();
			
			for(Object targetEditPart : _targetElements) { //foreach selected EditPart
				if (targetEditPart instanceof EditPart) {
					Object targetElement = ((EditPart) targetEditPart).getModel();

					
					if (targetElement instanceof IAcmeElementInstance<?, ?>) { //foreach selected element
						IAcmeElementInstance targetElementInstance = (IAcmeElementInstance)targetElement;
						
						// add/remove types to the selected elements
						if(_actionType==ASSIGN_TYPE || _actionType==ASSIGN_FAMILY){
							commands.add(CommandHelper.generateAddDeclaredTypeCommand(targetElementInstance, _targetType));
							if(_actionType==ASSIGN_TYPE) 
								commands.add(CommandHelper.generateAddInstantiatedTypeCommand(targetElementInstance, _targetType));
						} else {
							commands.add(CommandHelper.generateRemoveDeclaredTypeCommand(targetElementInstance, _targetType));
							if(_actionType== UNASSIGN_TYPE)
								commands.add(CommandHelper.generateRemoveInstantiatedTypeCommand(targetElementInstance, _targetType));
						}
						
					}			
				}
			}
			return new WrapperCommand(new AcmeCompoundCommand(commands));
	
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * The menu takes this action's text as its label. It stays empty unless the first selection is
	 * an element or role edit part with an element model.
	 */
	public IMenuManager buildMenu() {
		MenuManager manager = new MenuManager(getText());
		if(getSelectedObjects().size()==0)
			return manager;

		if(getSelectedObjects().get(0) instanceof ElementEditPart || getSelectedObjects().get(0) instanceof RoleEditPart) {
			EditPart ep = (EditPart) getSelectedObjects().get(0);
			if(ep.getModel() instanceof IAcmeElement) {
				List actions = new ArrayList();
				IAcmeElement element = (IAcmeElement) ep.getModel();
				if(_request.getType().equals(UNASSIGN_TYPE) && (!(element instanceof IAcmeSystem) || !(element instanceof IAcmeFamily))
						|| _request.getType().equals(UNASSIGN_FAMILY) && (element instanceof IAcmeSystem || element instanceof IAcmeFamily)) {
					// Unassign candidates are the shared types, minus default types.
					Set types = getSharedTypes(getSelectedObjects());
					Iterator i = types.iterator();
					while(i.hasNext()) {
						IAcmeElementType type = (IAcmeElementType) i.next();
						if(!ModelHelper.isDefaultType(type)) {
							TypeAssignmentMenuAction action = null;
							if(_unassignActionCache.containsKey(type)) {
								action = (TypeAssignmentMenuAction) _unassignActionCache.get(type);

							} else {
								action = new TypeAssignmentMenuAction(getWorkbenchPart(), (String) _request.getType());
								action.setIndividualAction();
								action._targetType = type;
								this._unassignActionCache.put(type, action);
								action._actionType = (String) _request.getType();
							}
							// Both cached and new children get the current selection and the type
							// name as text, so a reused child acts on this build's selection.
							action._targetElements = getSelectedObjects();
							action.setText(type.getName());
							actions.add(action);
						}
					}
				} else if(_request.getType().equals(ASSIGN_TYPE) && (!(element instanceof IAcmeSystem) || !(element instanceof IAcmeFamily))
						|| _request.getType().equals(ASSIGN_FAMILY) && (element instanceof IAcmeSystem || element instanceof IAcmeFamily)) {
					// Suitable types come only from the first element. Defaults and types shared
					// by all selected elements are removed. For example, suitable {A,B,C} with A
					// on every element offers B and C.
					Set<? extends IAcmeElementType> availableTypes = getAvailableTypes(element);
					Set sharedTypes = getSharedTypes(getSelectedObjects());
					Set<IAcmeElementType> types = new HashSet<IAcmeElementType>();
					for(IAcmeElementType type : availableTypes) {
						if(!ModelHelper.isDefaultType(type) && !sharedTypes.contains(type))
							types.add(type);
					}
					for(IAcmeElementType type : types) {
						TypeAssignmentMenuAction action = null;
						if(_assignActionCache.containsKey(type)) {
							action = (TypeAssignmentMenuAction) _assignActionCache.get(type);
						} else {
							action = new TypeAssignmentMenuAction(getWorkbenchPart(), (String) _request.getType());
							action.setIndividualAction();
							action._targetType = type;
							_assignActionCache.put(type, action);
							Object requestType = _request.getType();
							if(requestType instanceof String)
								action._actionType = (String) requestType;
						}
						action._targetElements = getSelectedObjects();
						action.setText(type.getName());
						actions.add(action);
					}
					// The import entry is added to the manager before the sorted type actions, so
					// it appears first.
					if(_request.getType().equals(ASSIGN_FAMILY)) {
						ImportFamilyAction action = new ImportFamilyAction(this.getWorkbenchPart());
						manager.add(action);
					}
				}

				// Sorts by text with String.compareTo, which is case-sensitive; entries that are
				// not actions compare equal.
				Collections.sort(actions, new Comparator() {
					public int compare(Object o1, Object o2) {
						if(o1 instanceof IAction && o2 instanceof IAction) {
							return ((IAction) o1).getText().compareTo(((IAction) o2).getText());
						}
						return 0;
					}
				});
				for(IAction action : (Iterable<IAction>) actions) {
					manager.add(action);
				}
				return manager;
			}
		}
		return manager;
	}

	/**
	 * Group actions do nothing here. UNASSIGN_FAMILY asks for confirmation first, and cancelling
	 * executes nothing.
	 */
	@Override
	public void run() {
		if(!isGroupAction) {
			if(_request.getType().equals(UNASSIGN_FAMILY)) {
				if(MessageDialog.openConfirm(Display.getDefault().getActiveShell(),
						"Command confirm", "This command cannot be undone")) {
					this.execute(this.getCommand());
				}
			} else {
				this.execute(this.getCommand());
			}
		}
	}

}
