/*
 * Converts older layout data kept in the vis-x, vis-y, vis-width, vis-height and vis-bendpoints
 * properties into the diagram's visual information, for every element of the selected system. run
 * shows ConvertVisinfoDialog; on OK it gathers the system's elements in pre-order and sorts them
 * by category: system, then components, ports, connectors and roles. It then converts each one
 * inside a WorkspaceModifyOperation under a progress dialog. Components go before ports, so a port
 * first carried along with its component can then take its own stored place. placePort also drags
 * along the ends of the roles attached to the port. Afterwards the command stack is flushed and
 * the editor is marked changed.
 */
package org.valrilor.ui.editor.diagram.action;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.valrilor.acme.ModelElementAggregator;
import org.valrilor.acme.ModelElementAggregator.Order;
import org.valrilor.acme.ModelHelper;
import org.valrilor.acme.core.globals.AcmeCategory;
import org.valrilor.acme.core.type.IAcmeFloatValue;
import org.valrilor.acme.core.type.IAcmeIntValue;
import org.valrilor.acme.core.type.IAcmeStringValue;
import org.valrilor.acme.element.IAcmeAttachment;
import org.valrilor.acme.element.IAcmeComponent;
import org.valrilor.acme.element.IAcmeConnector;
import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.element.IAcmePort;
import org.valrilor.acme.element.IAcmeRole;
import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.acme.element.property.IAcmeProperty;
import org.valrilor.acme.element.property.IAcmePropertyBearer;
import org.valrilor.acme.element.property.IAcmePropertyValue;
import org.valrilor.ui.Debug;
import org.valrilor.ui.editor.diagram.DiagramEditor;
import org.valrilor.ui.editor.diagram.dialog.ConvertVisinfoDialog;
import org.valrilor.ui.editor.diagram.figure.FigureHelper;
import org.valrilor.ui.editor.diagram.part.SystemEditPart;
import org.valrilor.ui.editor.diagram.util.ImageManager;
import org.valrilor.ui.editor.diagram.visinfo.VisInfoManager;
import org.valrilor.ui.editor.diagram.visinfo.VisualInformation;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.actions.WorkspaceModifyOperation;

public class ConvertVisInfoAction extends SelectionAction implements IWorkbenchWindowActionDelegate {
	/**
	 * Used both as the action's text and as its id.
	 */
	public static final String CONVERT_VISINFO = "Convert Visinfo";
	
	public ConvertVisInfoAction (IWorkbenchPart part, int style) {
		super(part, style);
		this.setImageDescriptor(ImageManager.getSmallImageDescriptor("ID_CONVERT_VISINFO"));
		this.setText(CONVERT_VISINFO);
		this.setId(CONVERT_VISINFO);
	}
	
	public ConvertVisInfoAction(IWorkbenchPart part) {
		super(part);
		this.setImageDescriptor(ImageManager.getSmallImageDescriptor("ID_CONVERT_VISINFO"));
		this.setText(CONVERT_VISINFO);
		this.setId(CONVERT_VISINFO);
	}

	@Override
	protected boolean calculateEnabled() {
		List parts = getSelectedObjects();
		// Enabled only when exactly one part is selected and it is the system part, because the
		// conversion works on a whole system.
		if (parts.size() == 1 && parts.get(0) instanceof SystemEditPart) {
			return true;
		}
		return false;
	}
	
	@Override
	public void init(IWorkbenchWindow window) {
		// Do nothing
	}

	/**
	 * The window delegate entry does nothing, so conversion happens only through run() with no
	 * arguments.
	 */
	@Override
	public void run(IAction action) {
		// Do nothing
	}

	/**
	 * Collections.sort is stable, so elements of the same rank keep the order the set iterates in.
	 */
	private List<IAcmeElement> sort(Set<IAcmeElement> elements) {
		ArrayList<IAcmeElement> result = new ArrayList<IAcmeElement>(elements);
		Collections.sort(result, ElementComparator.instance());
		return result;
	}
	
	@Override
	public void run() {
		List parts = getSelectedObjects();
		if (parts.size() == 1 && parts.get(0) instanceof SystemEditPart) {
			SystemEditPart part = (SystemEditPart) parts.get(0);
			Object o = part.getModel();
			if (o instanceof IAcmeSystem) {
				try {
					Shell shell = Display.getDefault().getActiveShell();
					ConvertVisinfoDialog cvd = new ConvertVisinfoDialog(shell, (IAcmeSystem)o);
					// Nothing is converted or flushed unless the dialog ends with OK.
					if (cvd.open() == Dialog.OK) {
						final boolean deleteProperties = cvd.getDeleteOldProperties();
						final IAcmeElement scope = (IAcmeSystem)o;
						ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
						WorkspaceModifyOperation op = new WorkspaceModifyOperation() {

							@Override
							protected void execute(IProgressMonitor monitor) throws CoreException,
									InvocationTargetException, InterruptedException {
								// The 110 units are 10 for gathering elements and up to 100, in
								// steps of 10, for the loop below.
								monitor.beginTask("Converting User Data: ", 110);
								monitor.subTask("Gathering elements");
								List<IAcmeElement> elements = sort(ModelElementAggregator.getElementSet(scope, Order.PRE));
								int size = elements.size();
								monitor.worked(10);
								int nextVal = 1;
								monitor.subTask("Iterating over elements");
								for (int count = 0; count < size; count++) {
									convertElement(elements.get(count), deleteProperties);
									// The bar advances by 10 each time count passes another tenth
									// of size. For 50 elements that happens at counts 6, 11, …,
									// 46, which is nine steps; done() completes the rest.
									if (count * 10 > nextVal * size) {
										monitor.worked(10);
										nextVal++;
									}
								}
								monitor.done();
							}
						};
						try {
							// The first false runs the operation in the UI thread and the second
							// makes it not cancelable. Failures are only logged, and the flush
							// below still happens.
							dialog.run(false, false, op);
						} catch (Exception e) {
							Debug.errorln(e);
						}
						// The layout is changed outside the command stack: the design is to be saved, and the
						// commands before can no longer be undone.
						((DiagramEditor) getWorkbenchPart()).getCommandStack().flush();
						((DiagramEditor) getWorkbenchPart()).markChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		// Do nothing
	}

	/**
	 * A property pair is converted only when both properties exist, both values are non-null, and
	 * each value is an int or a float. Otherwise the element's layout and its properties are left
	 * as they are. Errors while setting layout are swallowed, and the old properties are still
	 * deleted when asked.
	 */
	public void convertElement(IAcmeElement element, boolean deleteOldPropData) {
		// The box of a component before it is moved and sized, for its ports to follow.
		Point oldCenter = element instanceof IAcmeComponent ? VisInfoManager.getLocation(element, true) : null;
		// Read before any change, so portPlace can map ports from the old box to the new one.
		Dimension oldSize = VisInfoManager.getSize(element);
		if (element instanceof IAcmePropertyBearer) {
			IAcmePropertyBearer bearer = (IAcmePropertyBearer) element;
			IAcmeProperty visx = bearer.getProperty("vis-x");
			IAcmeProperty visy = bearer.getProperty("vis-y");

			if (visx != null && visy != null) {
				IAcmePropertyValue vx = visx.getValue();
				IAcmePropertyValue vy = visy.getValue();
				if (vx != null && vy != null) {
					float x = 0, y = 0;
					boolean xSet = false, ySet = false;
					if (vx instanceof IAcmeIntValue) {
						x = ((IAcmeIntValue) vx).getValue();
						xSet = true;
					} else if (vx instanceof IAcmeFloatValue) {
						x = ((IAcmeFloatValue) vx).getValue();
						xSet = true;
					}

					if (vy instanceof IAcmeIntValue) {
						y = ((IAcmeIntValue) vy).getValue();
						ySet = true;
					} else if (vy instanceof IAcmeFloatValue) {
						y = ((IAcmeFloatValue) vy).getValue();
						ySet = true;
					}

					if (xSet && ySet) {
						try {
							// Ports go through placePort, so the attached role ends move with
							// them.
							if (element instanceof IAcmePort) {
								placePort((IAcmePort) element, new Point(x, y));
							} else {
								VisInfoManager.setLocation(element, new Point(x, y));
							}
						} catch (Exception e) {
						}
						if (deleteOldPropData) {
							try {
								// The deletes are executed directly, not through the editor's
								// command stack.
								bearer.getCommandFactory().propertyDeleteCommand(
										visx).execute();
								bearer.getCommandFactory().propertyDeleteCommand(
										visy).execute();
							} catch (Exception e) {
							}
						}
					}
				}
			}

			IAcmeProperty visw = bearer.getProperty("vis-width");
			IAcmeProperty vish = bearer.getProperty("vis-height");

			if (visw != null && vish != null) {
				IAcmePropertyValue vw = visw.getValue();
				IAcmePropertyValue vh = vish.getValue();
				if (vw != null && vh != null) {
					float w = 0, h = 0;
					boolean wSet = false, hSet = false;
					if (vw instanceof IAcmeIntValue) {
						w = ((IAcmeIntValue) vw).getValue();
						wSet = true;
					} else if (vw instanceof IAcmeFloatValue) {
						w = ((IAcmeFloatValue) vw).getValue();
						wSet = true;
					}

					if (vh instanceof IAcmeIntValue) {
						h = ((IAcmeIntValue) vh).getValue();
						hSet = true;
					} else if (vh instanceof IAcmeFloatValue) {
						h = ((IAcmeFloatValue) vh).getValue();
						hSet = true;
					}

					if (wSet && hSet) {
						try {
							// Float sizes are truncated by the cast; for example, 12.7 becomes 12.
							VisInfoManager.setSize(element, new Dimension((int) w, (int) h));
						} catch (Exception e) {
						}
						if (deleteOldPropData) {
							try {
								bearer.getCommandFactory().propertyDeleteCommand(
										visw).execute();
								bearer.getCommandFactory().propertyDeleteCommand(
										vish).execute();
							} catch (Exception e) {
							}
						}
					}

				}
			}
		}

		if (element instanceof IAcmeComponent) {
			// The ports keep their places relative to the component's box, so ports on its border
			// stay there; ports with vis-x/vis-y of their own are converted after the components.
			Point center = VisInfoManager.getLocation(element, true);
			Dimension size = VisInfoManager.getSize(element);
			for (IAcmePort port : ((IAcmeComponent) element).getPorts()) {
				VisualInformation info = VisInfoManager.getVisualInformation(port, false);
				// Only ports that already have both coordinates stored are moved with the
				// component.
				if (info != null && info.getX() != VisualInformation.NO_POS_VALUE && info.getY() != VisualInformation.NO_POS_VALUE) {
					placePort(port, portPlace(new Point(info.getX(), info.getY()), oldCenter, oldSize, center, size));
				}
			}
		}

		if (element instanceof IAcmeRole) {
			IAcmeRole role = (IAcmeRole) element;
			// Bendpoints are cleared first, so a role without vis-bendpoints, or with none that
			// parse, ends with no bendpoints.
			FigureHelper.clearBendpoints((IAcmeRole) element);
			IAcmeProperty bendpoints = ((IAcmeRole) element).getProperty("vis-bendpoints");
			if (bendpoints != null) {
				IAcmePropertyValue val = bendpoints.getValue();
				if (val instanceof IAcmeStringValue) {
					String bps = ((IAcmeStringValue) val).getValue();
					if (bps != null) {
						PointList pl = new PointList();
						
						// The expected form is "x,y" pairs separated by single spaces. Tokens with
						// no comma, or with parts that are not integers, are skipped, and parts
						// after the second are ignored. For example, "10,20 abc 30,40,5" gives
						// (10,20) and (30,40).
						String[] ps = bps.split(" ");
						for (int i = 0; i < ps.length; i++) {
							String p = ps[i];
							String[] xy = p.split(",");
							if (xy.length >= 2) {
								try {
									int x = Integer.parseInt(xy[0]);
									int y = Integer.parseInt(xy[1]);
									Point bendpoint = new Point(x, y);
									pl.addPoint(bendpoint);
								} catch (Exception e) {
								}
							}
						}
						if (pl.size() > 0) {
							FigureHelper.setBendpoints(role, pl);
						}
					}
				}
				// The property is deleted whenever it exists, even when its value was not a string
				// or no point could be parsed.
				if (deleteOldPropData) {
					try {
						role.getCommandFactory().propertyDeleteCommand(
								bendpoints).execute();
					} catch (Exception e) {
					}
				}
			}
			// Drawn at once, as moved and sized elements are.
			VisInfoManager.getVisualInformation(role).notifyObservers();
		}
	}
	
	/**
	 * Puts the port at place; the stored ends of the roles attached to it go with it, as when its
	 * component is moved.
	 */
	private static void placePort(IAcmePort port, Point place) {
		// from is read before the port is moved, because each role end is shifted by place minus
		// from. For a port moving from (10,10) to (30,5), the end moves by (20,-5). Only roles
		// attached to this port whose visual information has a DRAWING_CENTER point are moved; the
		// roles searched are those of every connector in the port's system.
		Point from = VisInfoManager.getLocation(port, true);
		for (IAcmeConnector connector : ModelHelper.getAcmeSystem(port).getConnectors()) {
			for (IAcmeRole role : connector.getRoles()) {
				IAcmeAttachment attachment = ModelHelper.findAttachment(role);
				VisualInformation end = VisInfoManager.getVisualInformation(role);
				if (attachment != null && attachment.getPort() == port && end.hasPoint("DRAWING_CENTER")) {
					VisInfoManager.setLocation(role, end.getLocation().getTranslated(place.x - from.x, place.y - from.y));
				}
			}
		}
		VisInfoManager.setLocation(port, place);
	}

	/**
	 * Where a port at port goes when the box of its component, centred at oldCenter and oldSize
	 * large, is moved to center and sized to size: the same place relative to the box, so a port
	 * on its border stays on its border.
	 */
	public static Point portPlace(Point port, Point oldCenter, Dimension oldSize, Point center, Dimension size) {
		// Multiplication comes before the integer division, which keeps precision. For example,
		// with old centre (100,100), old size 40x20, new centre (200,150) and new size 80x40, a
		// port at (120,110) goes to (240,170). A zero old width or height makes the division throw
		// ArithmeticException.
		return new Point(center.x + (port.x - oldCenter.x) * size.width / oldSize.width,
				center.y + (port.y - oldCenter.y) * size.height / oldSize.height);
	}

	/**
	 * Orders elements by category rank: system 0, component 1, port 2, connector 3, role 4, and
	 * anything else 100. The ranks are small, so subtracting them in compare cannot overflow.
	 */
	static class ElementComparator implements Comparator<IAcmeElement> {

		private static ElementComparator instance = null;
		
		/**
		 * The comparator is created on first use and shared after that.
		 */
		public static ElementComparator instance() {
			if (instance == null) {
				instance = new ElementComparator();
			}
			return instance;
		}
		
		private ElementComparator() {
			
		}
		@Override
		public int compare(IAcmeElement o1, IAcmeElement o2) {
			return rank(o1) - rank(o2);
		}
		
		private int rank (IAcmeElement el) {
			switch (el.getCategory()) {
			case ACME_COMPONENT:
				return 1;
			case ACME_CONNECTOR:
				return 3;
			case ACME_PORT: 
				return 2;
			case ACME_ROLE:
				return 4;
			case ACME_SYSTEM:
				return 0;
			default: 
				return 100;
			}
		}
	}
	}
