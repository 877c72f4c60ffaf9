package org.valrilor.ui.editor.diagram.visinfo;

import org.valrilor.acme.core.exception.AcmeException;
import org.valrilor.acme.core.globals.AcmeCategory;
import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.element.IAcmeElementType;
import org.valrilor.acme.element.IAcmePort;
import org.valrilor.acme.element.IAcmeRole;
import org.valrilor.acme.model.util.UMElement;
import org.valrilor.ui.editor.diagram.style.ElementVisualization;
import org.valrilor.ui.editor.diagram.style.VisualizationManager;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * 
 * VisInfoManager is responsible for communications between an ACME element and
 * the VisualInformation object that it gets non-semantic visual information
 * from.
 * 
 */
public class VisInfoManager {
	/**
	 * Gets the size with associated label for a given element.
	 * 
	 * Will get user define size or default style size if no user defined size
	 * exists.
	 * 
	 * 
	 * @param element
	 * @return
	 */
	public static Dimension getSize(IAcmeElement element) {
		// Visual information lives in the element's user data under the key vis-information; this
		// read never creates it.
		VisualInformation vis = (VisualInformation) element.getUserData("vis-information");

		// A zero or negative height or width counts as unset and falls back to the style size;
		// null if the element has no visualization either.
		if (vis != null && vis.getHeight() > 0 && vis.getWidth() > 0) {
			return vis.getSize();
		} else {
			ElementVisualization viz = VisualizationManager.getVisualization(element);
			if (viz != null) {
				return viz.getSizeWithLabel(element);
			}
		}
		return null;
	}

	/**
	 * Never returns null; unknown categories get plain VisualInformation.
	 */
	public static VisualInformation getVisInfoForCategory(AcmeCategory category) {
		switch (category) {
		case ACME_COMPONENT:
			return new VisualInformation();
		case ACME_CONNECTOR:
			return new VisualInformation();
		case ACME_PORT:
			return new PortVisualInformation(null);
		case ACME_ROLE:
			return new RoleVisualInformation(null);
		default:
			return new VisualInformation();
		}
	}

	/**
	 * Unlike getVisInfoForCategory, other categories give null, and the bounds are then not read.
	 */
	public static VisualInformation visInfo(AcmeCategory category, Rectangle bounds) {
		VisualInformation result = null;
		switch (category) {
		case ACME_COMPONENT:
			result = new VisualInformation();
			break;
		case ACME_CONNECTOR:
			result = new VisualInformation();
			break;
		case ACME_PORT:
			result = new PortVisualInformation(null);
			break;
		case ACME_ROLE:
			result = new RoleVisualInformation(null);
			break;
		}

		if (result != null) {
			result.setLocation(bounds.getLocation());
			result.setSize(bounds.getSize());
		}

		return result;
	}

	/**
	 * The location of the given element
	 * 
	 * @param acmeElement
	 *            - the acme element that will be queried using the category of
	 *            the element
	 * @param shouldSetValue
	 *            - if no location stored for the element should the new location
	 *            be set/stored
	 * @return the location of the element
	 */
	public static Point getLocation(IAcmeElement acmeElement, boolean shouldSetValue) {

		if (acmeElement instanceof IAcmeElementType) {
		}

		// With shouldSetValue true the information is created when absent, so the random placement
		// below is reached only when it is false and nothing is stored.
		VisualInformation vis = getVisualInformation(acmeElement, shouldSetValue);
		if (vis != null) {
			return vis.getLocation();
		}

		// otherwise, create random location

		// if it is a role, try to pick reasonable numbers from the parent
		if (acmeElement instanceof IAcmeRole) {
			Point pL = getLocation(acmeElement.getParent(), shouldSetValue);
			Dimension pS = getSize(acmeElement.getParent());
			// Offset is in [-100, 100) from the parent. Example: parent x 50, width 80, offset -30
			// gives 20; the distance 30 is under 80, so x becomes 20 + 90 = 110.
			int xValue = (int) (Math.random() * 200 - 100);
			xValue += pL.x;
			if (Math.abs(xValue - pL.x) < pS.width) {
				xValue += pS.width + 10;
			}
			int yValue = (int) (Math.random() * 200 - 100);
			yValue += pL.y;
			if (Math.abs(yValue - pL.y) < pS.height) {
				yValue += pS.height + 10;
			}
			return new Point(xValue, yValue);
		}

		// Each coordinate is uniform in [0, 1000) and differs on each call.
		return new Point(Math.random() * 1000, Math.random() * 1000);

	}

	/**
	 * Gets the bounds for a given element. Will query getLocation to get the
	 * location and getSize to get the size.
	 * 
	 * @param element
	 * @return
	 * @see getLocation
	 * @see getSize
	 */
	public static Rectangle getBounds(IAcmeElement element) {
		// Passes false, so no visual information is stored for the element and an unstored
		// location may change between calls.
		return new Rectangle(getLocation(element, false), getSize(element));
	}

	/**
	 * Gets the visual information for the given element
	 * 
	 * @param element
	 * @return
	 */
	public static VisualInformation getVisualInformation(IAcmeElement element) {
		return getVisualInformation(element, true);
	}

	/**
	 * Gets the visInformation.
	 * 
	 * If shouldSetValue is true, then shall set the findings. If shouldSetValue
	 * set then stores what is found under the element as the value for key
	 * vis-information
	 * 
	 * @param element
	 * @param shouldSetValue
	 * @return
	 */
	public static VisualInformation getVisualInformation(IAcmeElement element, boolean shouldSetValue) {
		if (element == null)
			throw new IllegalArgumentException();
		// get the information
		VisualInformation vis = (VisualInformation) element.getUserData("vis-information");

		// Created lazily and stored, so later calls return the same object.
		if (vis == null && shouldSetValue) {
			vis = getVisInfoForCategory(element.getCategory());
			if (vis == null) {
				vis = new VisualInformation();
			}

			// UMElement data is set directly; other elements go through the model's command
			// factory, whose checked AcmeException is wrapped as a RuntimeException.
			if (element instanceof UMElement) {
				UMElement ue = (UMElement) element;
				ue.setUserData("vis-information", vis);
			} else {
				try {
					element.getContext().getModel().getCommandFactory()
							.setElementUserData(element, "vis-information", vis).execute();
				} catch (AcmeException ade) {
					throw new RuntimeException(ade);
				}
			}

		}

		if (vis != null) {
			// The delegate is refreshed on every fetch so it follows the element's current
			// visualization.
			ElementVisualization viz = VisualizationManager.getVisualization(element);
			vis.setDelegate(viz);
		}

		return vis;
	}

	/**
	 * Sets the visual information set for a given element. Throws an exception
	 * if the element and properties do not match types.
	 * 
	 * @param element
	 * @param visInfo
	 */
	public static void setVisualInformation(IAcmeElement element, VisualInformation visInfo) {
		try {
			// Only ports are type-checked; any other element accepts any VisualInformation.
			if (element instanceof IAcmePort && !(visInfo instanceof PortVisualInformation)) {
				throw new IllegalArgumentException("Types do not match!");
			}

			if (element instanceof UMElement) {
				((UMElement) element).setUserData("vis-information", visInfo);
			} else {
				element.getCommandFactory().setElementUserData(element, "vis-information", visInfo).execute();
			}
		} catch (AcmeException ade) {
			throw new RuntimeException(ade);
		}
	}

	/**
	 * Sets the size for a given element.
	 * 
	 * @param element
	 * @param size
	 */
	public static void setSize(IAcmeElement element, Dimension size) {
		// The one-argument fetch creates the information when absent, so vis is not null here.
		VisualInformation vis = getVisualInformation(element);
		VisualizationManager.getVisualization(element);
		vis.setHeight(size.height);
		vis.setWidth(size.width);
		vis.notifyObservers("DRAWING_SIZE");

	}

	/**
	 * Sets the location of the given element
	 * 
	 * @param element
	 * @param location
	 */
	public static void setLocation(IAcmeElement element, Point location) {
		VisualInformation vis = getVisualInformation(element);
		if (vis == null) {
			vis = getVisInfoForCategory(element.getCategory());
		}

		vis.setX(location.x);
		vis.setY(location.y);
		vis.notifyObservers();
	}

	/**
	 * Sets the bounds for the given element
	 * 
	 * @param element
	 * @param bounds
	 */
	public static void setBounds(IAcmeElement element, Rectangle bounds) {
		VisualInformation vis = getVisualInformation(element);
		if (vis == null) {
			vis = getVisInfoForCategory(element.getCategory());
		}

		vis.setX(bounds.x);
		vis.setY(bounds.y);
		vis.setWidth(bounds.width);
		vis.setHeight(bounds.height);
		vis.notifyObservers();
	}

	/**
	 * Sets the order of the given port
	 * 
	 * @param element
	 * @param order
	 */
	public static void setOrder(IAcmePort element, int order) {
		VisualInformation vis = getVisualInformation(element);
		PortVisualInformation pVis = null;
		// Non-port information is replaced by a port copy keeping its size and position, stored
		// through the command factory.
		if (vis != null && vis instanceof PortVisualInformation) {
			pVis = (PortVisualInformation) vis;
		} else {
			pVis = new PortVisualInformation(vis);
			try {
				element.getContext().getModel().getCommandFactory()
						.setElementUserData(element, "vis-information", pVis).execute();
			} catch (AcmeException ade) {
				throw new RuntimeException(ade);
			}
		}
		pVis.setOrder(order);
		vis.notifyObservers();
	}

	/**
	 * obtains the order of the given element in the parent
	 * 
	 * @param acmeElement
	 * @return -1 if no order, or not a port, order of the port if successful
	 */
	public static int getOrder(IAcmePort acmeElement) {
		VisualInformation vis = getVisualInformation(acmeElement);

		if (vis instanceof PortVisualInformation) {
			return ((PortVisualInformation) vis).getOrder();
		}

		// -1 also covers a port whose order was never set.
		return -1;
	}

	public static void setX(IAcmeElement element, int x) {

		VisualInformation vis = getVisualInformation(element);
		vis.setX(x);
		vis.notifyObservers();
	}

	public static void setY(IAcmeElement element, int x) {

		VisualInformation vis = getVisualInformation(element);
		vis.setY(x);
		vis.notifyObservers();
	}

	public static int getX(IAcmeElement element) {

		VisualInformation vis = getVisualInformation(element);
		return vis.getX();
	}

	public static int getY(IAcmeElement element) {

		VisualInformation vis = getVisualInformation(element);
		return vis.getY();
	}

	public static Point getPortRelativeLocation(IAcmePort port) {
		VisualInformation vis = getVisualInformation(port);

		if (vis instanceof PortVisualInformation) {
			return ((PortVisualInformation) vis).getParentRelativePosition();
		}

		return new Point(0, 0);
	}

	public static void setPortRelativeLocation(IAcmePort port, Point relativePosition) {
		// To ensure persistence of user edits,
		// we need to use the element's user data
		VisualInformation vis = getVisualInformation(port);
		if (!(vis instanceof PortVisualInformation)) {
			vis = new PortVisualInformation(vis);
		}
		((PortVisualInformation) vis).setParentRelativePosition(relativePosition);
		vis.notifyObservers();

	}

	public static void setRotation(IAcmeElement element, double rotation) {
		VisualInformation vis = getVisualInformation(element);
		// Observers are notified only when the rotation actually changes.
		if (vis.getRotation() != rotation) {
			vis.setRotation(rotation);
			vis.notifyObservers();
		}
	}

	public static double getRotation(IAcmeElement element) {
		VisualInformation visinfo = getVisualInformation(element);
		return visinfo.getRotation();
	}

	public static int getZOrder(IAcmeElement element) {
		VisualInformation info = getVisualInformation(element);
		int zOrder = info.getZOrder();
		// Integer.MAX_VALUE is reported as 0.
		return zOrder == Integer.MAX_VALUE ? 0 : zOrder;
	}

	public static void setZOrder(IAcmeElement element, int order) {
		VisualInformation info = getVisualInformation(element);
		// Observers are notified only when the order actually changes.
		if (info.getZOrder() != order) {
			info.setZOrder(order);
			info.notifyObservers();
		}
	}

	public static void translatePort(IAcmePort port, Point delta) {
		VisualInformation vinfo = getVisualInformation(port);

		PortVisualInformation vis = null;
		if (!(vinfo instanceof PortVisualInformation)) {
			vis = new PortVisualInformation(vinfo);
			try {
				port.getCommandFactory().setElementUserData(port, "vis-information", vis).execute();
			} catch (AcmeException ade) {
				throw new RuntimeException(ade);
			}
		} else {
			vis = (PortVisualInformation) vinfo;
		}

		// translate changes the copy in place and returns it. Example: relative (5,5) with delta
		// (10,-2) becomes (15,3), and the absolute location moves by the same delta.
		Point relativePosition = vis.getParentRelativePosition();
		Point position = vis.getLocation();
		position.translate(delta);
		vis.setX(position.x);
		vis.setY(position.y);
		vis.setParentRelativePosition(relativePosition.translate(delta));
		vis.notifyObservers();

	}

	/**
	 * Returns the bendpoints for a given role.
	 * 
	 * @param role
	 * @return
	 */
	public static PointList getBendpoints(IAcmeRole role) {
		VisualInformation vinfo = getVisualInformation(role);

		if (vinfo instanceof RoleVisualInformation) {
			RoleVisualInformation vis = (RoleVisualInformation) vinfo;
			return vis.getBendPoints();
		}

		// An empty list when the information is not role information; a role with no bend points
		// still gives null.
		return new PointList();
	}
}
