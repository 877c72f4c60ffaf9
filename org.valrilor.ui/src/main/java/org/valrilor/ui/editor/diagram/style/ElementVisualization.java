package org.valrilor.ui.editor.diagram.style;

import com.swtdesigner.SWTResourceManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.element.IAcmeElementInstance;
import org.valrilor.acme.element.IAcmeElementType;
import org.valrilor.acme.element.IAcmeElementTypeRef;
import org.valrilor.ui.AcmeUIPlugin;
import org.valrilor.ui.Debug;
import org.valrilor.ui.editor.diagram.figure.ElementColorConstants;
import org.valrilor.ui.editor.diagram.style.constant.HorizontalTextAlignmentOptions;
import org.valrilor.ui.editor.diagram.style.constant.LabelOptions;
import org.valrilor.ui.editor.diagram.style.constant.Shape;
import org.valrilor.ui.editor.diagram.style.constant.VerticalTextAlignmentOptions;
import org.valrilor.ui.editor.diagram.util.Constants;
import org.valrilor.ui.editor.diagram.util.IManagedImageListener;
import org.valrilor.ui.editor.diagram.util.ImageDisposedException;
import org.valrilor.ui.editor.diagram.util.ImageManager;
import org.valrilor.ui.editor.diagram.util.ManagedImage;
import org.valrilor.ui.editor.diagram.util.Utils;
import org.valrilor.ui.editor.diagram.visualization.IASVisualizationStrategy;
import org.valrilor.ui.editor.diagram.visualization.VisualizationStrategyManager;
import org.valrilor.ui.editor.diagram.visualization.strategy.OvalVisualizationStrategy;
import org.valrilor.ui.editor.diagram.visualization.strategy.RectangleVisualizationStrategy;
import org.valrilor.ui.editor.diagram.visualization.strategy.TriangleVisualizationStrategy;
import org.valrilor.ui.util.AttributeMap;
import org.valrilor.ui.util.IAttributeBearer;
import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.SWTGraphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Display;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A representation of the style information used when displayed to the user.
 */
public abstract class ElementVisualization extends Visualization implements IPropertyChangeListener,
		IManagedImageListener, IAttributeBearer {
	/** General representation */
	public static final String VIS_TYPE_GENERAL = "GENERAL";

	/** Component representation */
	public static final String VIS_TYPE_COMPONENT = "COMPONENT";

	/** Connector representation */
	public static final String VIS_TYPE_CONNECTOR = "CONNECTOR";

	/** Port representation */
	public static final String VIS_TYPE_PORT = "PORT";

	/** Role representation */
	public static final String VIS_TYPE_ROLE = "ROLE";

	/** A property name constant use to make an external change prop notification */
	public static final String PROP_IMAGES_DISPOSED = "$ImageDisposed";
	
	protected int _shape = 1;
	protected Image _image;
	/**
	 * Decoration grid indexed [xRegion][yRegion], each from 0 to 2. Setters ignore coordinates
	 * outside that range.
	 */
	protected ManagedImage[][] _decorations = new ManagedImage[3][3];
	protected boolean _replicateShape = false;
	protected Color _outlineColor = DEFAULT_OUTLINECOLOR;
	protected int _outlineStyle = 1;
	protected int _outlineWidth = 1;
	protected Color _fillColor = DEFAULT_FILLCOLOR;
	protected Color _textColor = DEFAULT_TEXTCOLOR;
	protected Dimension _size = DEFAULT_SIZE;
	protected boolean _preserveAspectRatio = false;
	protected boolean _widthResizeable = true;
	protected boolean _heightResizeable = true;
	protected Dimension _cornerSize = DEFAULT_CORNERSIZE;
	protected int _direction = DEFAULT_DIRECTION;
	protected int _internal_orientation = DEFAULT_INTERNAL_ORIENTATION;
	protected PointList _points = DEFAULT_POINTS;
	protected Font _font = DEFAULT_FONT;
	protected boolean _labelWordwrap = DEFAULT_WORDWRAP;
	protected String _labelValue = "";
	protected int _labelHorizontalAlignment = DEFAULT_HORIZONTAL_ALIGNMENT;
	protected int _labelVerticalAlignment = DEFAULT_VERTICAL_ALIGNMENT;
	protected int _labelMargin = DEFAULT_LABEL_MARGIN;
	protected int _labelSource = DEFAULT_LABEL_SOURCE;
	protected boolean _resizeToFitLabel = DEFAULT_RESIZETOFIT_LABEL;
	protected String _labelProperty = null;
	/**
	 * Order matters: getVariantToApply folds matching variants in list order, and addVariant keeps
	 * a replaced variant at its old position.
	 */
	protected List _variants = new Vector();

	/** Default general shape */
	public static final int DEFAULT_SHAPE = 1;
	/** Property for if the shape is default */
	protected static final long FLAG_DEFAULT_SHAPE = 0x00000001;
	/** Default general outline color */
	public static final Color DEFAULT_OUTLINECOLOR = ElementColorConstants.black;
	/** Property for if the outline color is default */
	protected static final long FLAG_DEFAULT_OUTLINECOLOR = 0x00000002;
	/** Default general outline style */
	public static final int DEFAULT_OUTLINESTYLE = SWT.LINE_SOLID;
	/** Property for if the outline style is default */
	protected static final long FLAG_DEFAULT_OUTLINESTYLE = 0x00000004;
	/** Default outine width */
	public static final int DEFAULT_OUTLINEWIDTH = 1;
	/** Property for if the outline width is default */
	protected static final long FLAG_DEFAULT_OUTLINE_WIDTH = 0x00000008;
	/** Default general fill color */
	public static final Color DEFAULT_FILLCOLOR = ElementColorConstants.backgroundColor;
	/** Property for if the fill color is default */
	protected static final long FLAG_DEFAULT_FILLCOLOR = 0x00000010;
	/** Default text color */
	public static final Color DEFAULT_TEXTCOLOR = ElementColorConstants.textColor;
	/** Property for if the text color is default */
	protected static final long FLAG_DEFAULT_TEXTCOLOR = 0x00000020;
	/** Default general size */
	public static final Dimension DEFAULT_SIZE = new Dimension(100, 50);
	/** Property for if the size is default */
	protected static final long FLAG_DEFAULT_SIZE = 0x00000040;
	/** Default corner size (e.g. for rounded rectangle decorations) */
	public static final Dimension DEFAULT_CORNERSIZE = new Dimension(8, 8);
	/** Property for if the corner size is default */
	protected static final long FLAG_DEFAULT_CORNERSIZE = 0x00000080;
	/** Default external orientation (e.g. for the role figure) */
	public static final int DEFAULT_DIRECTION = PositionConstants.EAST;
	/** Property for if the direction is default */
	protected static final long FLAG_DEFAULT_DIRECTION = 0x00000100;
	/** Default internal orientation */
	public static final int DEFAULT_INTERNAL_ORIENTATION = 0;
	/** Property for if the internal orientation is default */
	protected static final long FLAG_DEFAULT_INTERNAL_ORIENTATION = 0x00000200;
	/** Default point list for when the shape is set user-defined */
	public static final PointList DEFAULT_POINTS = new PointList(4);
	/** Default font, size 10 and straight plain attributes set */
	public static final Font DEFAULT_FONT = SWTResourceManager
			.getFont(AcmeUIPlugin.getDefaultFontName(), 10, SWT.NORMAL);

	/** Property for if the font is default */
	protected static final long FLAG_DEFAULT_FONT = 0x00000400;
	/** Default label word-wrap status */
	public static final boolean DEFAULT_WORDWRAP = false;
	/** Property for if the wordwrap is default */
	protected static final long FLAG_DEFAULT_WORDWRAP = 0x00000800;
	/** Default label horizontal alignment */
	public static final int DEFAULT_HORIZONTAL_ALIGNMENT = 2;
	/** Property for if the horizontal alignment is default */
	protected static final long FLAG_DEFAULT_HORIZONTAL_ALIGNMENT = 0x00001000;
	/** Default label vertical alignment */
	public static final int DEFAULT_VERTICAL_ALIGNMENT = 2;
	/** Property for if the vertical alignment is default */
	protected static final long FLAG_DEFAULT_VERTICAL_ALIGNMENT = 0x00004000;
	/** Default label margin */
	public static final int DEFAULT_LABEL_MARGIN = 10;
	/** Proprty for if the label margin is default */
	protected static final long FLAG_DEFAULT_LABEL_MARGIN = 0x00010000;
	/** Default source of label value */
	public static final int DEFAULT_LABEL_SOURCE = 2;
	/** Property for if the label source is default */
	protected static final long FLAG_DEFAULT_LABEL_SOURCE = 0x00040000;
	/** Default variable, does the shape need to be replicated due to, for example, multiple representations */
	public static final boolean DEFAULT_REPLICATESHAPE = false;
	/** Property for if the shape replication is default */
	public static final long FLAG_DEFAULT_REPLICATESHAPE = 0x00100000;
	/** Default variable, does the figure resize to fit the label */
	public static final boolean DEFAULT_RESIZETOFIT_LABEL = false;
	/** Property for if the resize to fit label is default */
	public static final long FLAG_DEFAULT_RESIZETOFIT_LABEL = 0x00400000;
	/** Last global flag in use */
	protected static final long LAST_DEFAULT_FLAG = 0x00400000;
	/**
	 * One bit per FLAG_DEFAULT_* constant. A set bit marks a part as default, which lets
	 * blendVisualization overwrite it from a super visualization. Each flag must stay a distinct
	 * single bit so the flags can be OR-ed. Starts at 0, so a visualization built with the
	 * no-argument constructor has no default parts.
	 */
	protected long _defaultFlags = 0;

	/** Component constant number */
	public static final int DEFAULT_COMPONENT = 1;
	/** Connector constant number */
	public static final int DEFAULT_CONNECTOR = 2;
	/** Port constant number */
	public static final int DEFAULT_PORT = 3;
	/** Role constant number */
	public static final int DEFAULT_ROLE = 4;
	/** System constant number */
	public static final int DEFAULT_SYSTEM = 5;
	public static final int DEFAULT_ELEMENT = 6;
	
	
	protected ManagedImage _preview = null;
	protected ManagedImage _previewNoLabel = null;
	private boolean _hideFromPalette = false;
	protected ManagedImage _smallImage;
	private boolean _isDefault = false;
	/**
	 * Incremented only by the style constructor and never decremented.
	 */
	private static int _numVisualizations = 0;
	/**
	 * Only $VisChanged$ events whose source is in this set are blended into this visualization
	 * (see propertyChange).
	 */
	private Set _superVisualizations = new HashSet();
	/**
	 * A set, so registering the same listener twice has no effect.
	 */
	private Set<IPropertyChangeListener> _imageListeners = new LinkedHashSet<IPropertyChangeListener>();
	private String _iconFilename;
	
	/**
	 * Register a listener interested in the disposal of the preview image.
	 * @param l The listener to register
	 */
	public void addImageDisposalListener(IPropertyChangeListener l) {
		this._imageListeners.add(l);
	}
	
	/**
	 * Unregister a listener which no longer wishes to be notified when the preview image has been disposed.
	 * 
	 * @param l The listener which is to be removed from the list of listeners notified if the image is disposed
	 */
	public void removeImageDisposalListener(IPropertyChangeListener l) {
		this._imageListeners.remove(l);
	}
	
	/**
	 * Marks the standard parts as default.
	 */
	protected void setAllDefaults() {
		// Assigns rather than ORs, so any flags set before are dropped. Text colour, size,
		// word-wrap, replication and resize-to-fit are left out, so after this call they count as
		// explicitly set and blending never changes them.
		_defaultFlags = FLAG_DEFAULT_SHAPE | FLAG_DEFAULT_OUTLINECOLOR | FLAG_DEFAULT_OUTLINESTYLE
				| FLAG_DEFAULT_OUTLINE_WIDTH | FLAG_DEFAULT_FILLCOLOR
				| FLAG_DEFAULT_CORNERSIZE | FLAG_DEFAULT_DIRECTION | FLAG_DEFAULT_INTERNAL_ORIENTATION | FLAG_DEFAULT_FONT
				| FLAG_DEFAULT_HORIZONTAL_ALIGNMENT | FLAG_DEFAULT_VERTICAL_ALIGNMENT
				| FLAG_DEFAULT_LABEL_MARGIN | FLAG_DEFAULT_LABEL_SOURCE;
	}

	/**
	 * Result is true if the part is default.
	 * 
	 * @param part 
	 * @return 
	 */
	protected boolean isDefaultPart(long part) {
		// With a mask of several flags, returns true if any one of them is default.
		if ((_defaultFlags & part) != 0)
			return true;
		return false;
	}

	/**
	 * Mark a part as default
	 * 
	 * @param part 
	 */
	protected void forceDefault(long part) {
		_defaultFlags |= part;
	}

	/**
	 * Creates a visuliaztion with the default attrbiutes for Components, Connectors, Ports and Roles correspodingly.
	 * 
	 * @param style The defaults to be used
	 */
	public ElementVisualization(int style) {
		_numVisualizations++;
		switch (style) {
		case DEFAULT_COMPONENT:
			_shape = Shape.RECTANGLE;
			_outlineColor = ElementColorConstants.componentOutlineColor;
			_fillColor = ElementColorConstants.componentFillColor;
			_textColor = ElementColorConstants.textColor;
			_size = new Dimension(100, 50);
			_isDefault = true;
			m_vis_strategy_key = "org.valrilor.ui.RectangleVisualizationStrategy";
			m_vis_strategy = new RectangleVisualizationStrategy();
			setAllDefaults();
			break;
		case DEFAULT_CONNECTOR:
			_shape = Shape.OVAL;
			_outlineColor = ElementColorConstants.connectorOutlineColor;
			_fillColor = ElementColorConstants.connectorFillColor;
			_textColor = ElementColorConstants.textColor;
			_labelSource = LabelOptions.NOLABEL;
			_size = new Dimension(30, 30);
			_resizeToFitLabel = false;
			_isDefault = true;
			m_vis_strategy_key = "org.valrilor.ui.OvalVisualizationStrategy";
			m_vis_strategy = new OvalVisualizationStrategy();
			setAllDefaults();
			break;
		case DEFAULT_PORT:
			_shape = Shape.RECTANGLE;
			_outlineColor = ElementColorConstants.portOutlineColor;
			_fillColor = ElementColorConstants.portFillColor;
			_textColor = ElementColorConstants.textColor;
			_labelSource = LabelOptions.NOLABEL;
			_size = new Dimension(10, 10);
			_isDefault = true;
			m_vis_strategy_key = "org.valrilor.ui.RectangleVisualizationStrategy";
			m_vis_strategy = new RectangleVisualizationStrategy();
			setAllDefaults();
			break;
		case DEFAULT_ROLE:
			_shape = Shape.TRIANGLE;
			_outlineColor = ElementColorConstants.roleOutlineColor;
			_fillColor = ElementColorConstants.roleFillColor;
			_textColor = ElementColorConstants.textColor;
			_size = new Dimension(12, 12);
			_labelSource = LabelOptions.NOLABEL;
			_isDefault = true;
			m_vis_strategy_key = "org.valrilor.ui.TriangleVisualizationStrategy";
			m_vis_strategy = new TriangleVisualizationStrategy();
			setAllDefaults();
			break;
		// Style 6 keeps the initial shape 1 and DEFAULT_SIZE, and differs mainly in its dashed
		// outline.
		case DEFAULT_ELEMENT:
			_outlineStyle = SWT.LINE_DASH;
			_labelSource = LabelOptions.NOLABEL;
			_isDefault = true;
			m_vis_strategy_key = "org.valrilor.ui.RectangleVisualizationStrategy";
			m_vis_strategy = new RectangleVisualizationStrategy();
			setAllDefaults();
			break;
		default:
			break;
		}
	}

	/**
	 * Not counted in _numVisualizations, and no flags are set. Import fills in everything
	 * afterwards.
	 */
	public ElementVisualization() {
		//used for deserialization
	}
	
	/**
	 * Set the internal shape representation
	 * 
	 * @param shape The shape id
	 */
	public void setShape(int shape) {
		// Like the other setters, it clears the default flag and fires only when the value
		// actually changes. Setting the same value again leaves the part default and avoids
		// rebuilding the preview.
		if (shape != _shape) {
			_shape = shape;
			_defaultFlags &= ~FLAG_DEFAULT_SHAPE;
			firePropertyChange("$VisChanged$", this);
		}
	}

	/**
	 * Get the internal shape id
	 * 
	 * @return 
	 */
	public int getShape() {
		return _shape;
	}

	/**
	 * Set the figure's outline color
	 * 
	 * @param outlineColor The new outline color
	 */
	public void setOutlineColor(Color outlineColor) {
		if (!_outlineColor.equals(outlineColor)) {
			_outlineColor = outlineColor;
			_defaultFlags &= ~FLAG_DEFAULT_OUTLINECOLOR;
			firePropertyChange("$VisChanged$", this);
		}
	}

	/**
	 * Get the figure's outline color
	 * 
	 * @return 
	 */
	public Color getOutlineColor() {
		return _outlineColor;
	}

	/**
	 * Set the figure's outline style
	 * 
	 * @param style The style value, solid, dotted etc.
	 */
	public void setOutlineStyle(int style) {
		if (style != _outlineStyle) {
			_outlineStyle = style;
			_defaultFlags &= ~FLAG_DEFAULT_OUTLINESTYLE;
			firePropertyChange("$VisChanged$", this);
		}
	}

	/**
	 * Get the figure's outline style
	 * 
	 * @return 
	 */
	public int getOutlineStyle() {
		return _outlineStyle;
	}

	/**
	 * Set the figure's fill color
	 * 
	 * @param fillColor The new fill color
	 */
	public void setFillColor(Color fillColor) {
		// fillColor must not be null; it is dereferenced before the comparison.
		if (!fillColor.equals(_fillColor)) {
			_fillColor = fillColor;
			_defaultFlags &= ~FLAG_DEFAULT_FILLCOLOR;
			firePropertyChange("$VisChanged$", this);
		}
	}

	/**
	 * Get the figure's fill color
	 * 
	 * @return 
	 */
	public Color getFillColor() {
		return _fillColor;
	}

	/**
	 * Set the color of the text that labels this visualization
	 * 
	 * @param textColor The new color
	 */
	public void setTextColor(Color textColor) {
		// textColor must not be null; it is dereferenced before the comparison.
		if (!textColor.equals(_textColor)) {
			_textColor = textColor;
			_defaultFlags &= ~FLAG_DEFAULT_TEXTCOLOR;
			firePropertyChange("$VisChanged$", this);
		}
	}

	/**
	 * Get the color of the text that labels this visualization
	 * 
	 * @return 
	 */
	public Color getTextColor() {
		return _textColor;
	}

	/**
	 * Set the default or user-defined size of the figure
	 * 
	 * @param size The dimensions
	 */
	public void setSize(Dimension size) {
		if (!_size.equals(size)) {
			_size = size;
			_defaultFlags &= ~FLAG_DEFAULT_SIZE;
			firePropertyChange("$VisChanged$", this);
		}
	}

	/**
	 * Get the default or user-defined size of the figure
	 * 
	 * @return 
	 */
	public Dimension getSize() {
		return _size;
	}

	/**
	 * Builds the shape bounds centred on the origin. When _resizeToFitLabel is set, each dimension
	 * grows to the label's extent but never shrinks. Example: a 100x50 shape with a 140x20 label
	 * gives 140x50. This reads the raw field, not shouldResizeToFitLabel. The unchanged result is
	 * a copy, so callers cannot alter _size.
	 */
	public Dimension getSizeWithLabel(IAcmeElement element) {
		Dimension origSize = this._size.getCopy();
		Point location = new Point(0, 0);
		Rectangle origBounds = new Rectangle(location.x - (_size.width / 2), location.y - (_size.height / 2), _size.width,
				_size.height);
		if (_resizeToFitLabel) {
			Rectangle labelBounds = getLabelBounds(element, origBounds);
			if (labelBounds.width > origBounds.width) {
				origBounds.width = labelBounds.width;
			}
			if (labelBounds.height > origBounds.height) {
				origBounds.height = labelBounds.height;
			}
			return origBounds.getSize();
		}
		return origSize;
	}

	/**
	 * Set the size of the diagonal of the rounded corner
	 * 
	 * @param size The size of the corner radius in both dimensions
	 */
	public void setCornerSize(Dimension size) {
		// Unlike the other setters, this one does not clear FLAG_DEFAULT_CORNERSIZE, so the corner
		// size stays blendable after being set.
		if (!_cornerSize.equals(size)) {
			_cornerSize = size;
			firePropertyChange("$VisChanged$", this);
		}
	}

	/**
	 * Get the size of the diagonal of the rounded corner
	 * 
	 * @return The size of the corner radius in both dimensions
	 */
	public Dimension getCornerSize() {
		return _cornerSize;
	}

	/**
	 * Set the default or user-defined external orientation of the figure
	 * 
	 * @param value The new direction of the shape
	 */
	public void setDirection(int value) {
		// Internal orientation follows the direction: north or south (any NORTH_SOUTH bit) gives
		// 1, anything else gives 0.
		if (_direction != value) {
			if ((value & PositionConstants.NORTH_SOUTH) != 0)
				_internal_orientation = 1;
			else
				_internal_orientation = 0;
			_direction = value;
			_defaultFlags &= ~FLAG_DEFAULT_DIRECTION;
			firePropertyChange("$VisChanged$", this);
		}
	}

	/**
	 * Get the default or user-defined external orientation of the figure
	 * 
	 * @return The orientation value e.g. South, East etc
	 */
	public int getDirection() {
		return _direction;
	}

	/**
	 * Set the inner orientation used, in and out, as opposed to horizontal and vertical
	 * 
	 * @param value The internal usable orientation
	 */
	public void setInnerUsedOrientation(int value) {
		// Switching from 1 to 0 maps NORTH to WEST and any other direction to EAST. Switching from
		// 0 to 1 maps WEST to NORTH and any other direction to SOUTH. Other values change nothing,
		// but the event still fires every time.
		if (_internal_orientation == 1 && value == 0) {
			if (_direction == PositionConstants.NORTH)
				setDirection(PositionConstants.WEST);
			else
				setDirection(PositionConstants.EAST);
		}
		if (_internal_orientation == 0 && value == 1) {
			if (_direction == PositionConstants.WEST)
				setDirection(PositionConstants.NORTH);
			else
				setDirection(PositionConstants.SOUTH);
		}
		firePropertyChange("$VisChanged$", this);
	}

	/**
	 * Get the inner used orientation
	 * 
	 * @return 
	 */
	public int getInnerUsedOrientation() {
		return _internal_orientation;
	}

	/**
	 * Get the wordwrap status of the label
	 * 
	 * @return 
	 */
	public boolean getWordwrap() {
		return _labelWordwrap;
	}

	/**
	 * Set the new word-wrap status of the label
	 * 
	 * @param labelWordwrap Should wrap
	 */
	public void setWordwrap(boolean labelWordwrap) {
		if (_labelWordwrap != labelWordwrap) {
			this._labelWordwrap = labelWordwrap;
			_defaultFlags &= ~FLAG_DEFAULT_WORDWRAP;
			firePropertyChange("$VisChanged$", this);
		}
	}

	/**
	 * This function is responsible for making a deep copy of the object. Every piece of data needs to be deeply copied
	 * such that clones are in no way connected
	 * 
	 * @return 
	 */
	public abstract ElementVisualization copy();

	/**
	 * The concrete class follows the element's category, whether instance or type. Any other
	 * category gets a GenericVisualization. This visualization is the source, and copyInto runs
	 * between beginChangeBlock and endChangeBlock.
	 */
	public ElementVisualization copy(IAcmeElement elementType) {
		ElementVisualization cp = null;
		switch (elementType.getCategory()) {
		case ACME_COMPONENT:
		case ACME_COMPONENT_TYPE:
			cp = new ComponentVisualization();
			cp.beginChangeBlock();
			cp.copyInto(this);
			break;
		case ACME_CONNECTOR:
		case ACME_CONNECTOR_TYPE:
			cp = new ConnectorVisualization();
			cp.beginChangeBlock();
			cp.copyInto(this);
			break;
		case ACME_PORT:
		case ACME_PORT_TYPE:
			cp = new PortVisualization();
			cp.beginChangeBlock();
			cp.copyInto(this);
			break;
		case ACME_ROLE:
		case ACME_ROLE_TYPE:
			cp = new RoleVisualization();
			cp.beginChangeBlock();
			cp.copyInto(this);
			break;
		default:
			cp = new GenericVisualization();
			cp.beginChangeBlock();
			cp.copyInto(this);
			break;
		}
		cp.endChangeBlock();
		return cp;
	}
	
	
	
	/**
	 * Label source codes: 2 is the name; 3 is "name : type", with "???" when the type reference is
	 * unsatisfied; 4 and 5 are the type name; 6 is the fixed label value. Code 1 and any other
	 * code give "". Sources 3–5 need an IAcmeElementInstance with at least one declared type and
	 * use the first one.
	 */
	public String buildLabel(IAcmeElement element) {
		String label = "";
		switch (_labelSource) {
		case 2:
			label = element.getName();
			break;
		case 3:
			IAcmeElementTypeRef tr = (IAcmeElementTypeRef) ((IAcmeElementInstance) element).getDeclaredTypes().iterator().next();
			label = element.getName() + " : " + (tr.isSatisfied() ? ((IAcmeElementType) tr.getTargetAsObject()).getName() : "???");
			break;
		case 4:
		case 5:
			tr = (IAcmeElementTypeRef) ((IAcmeElementInstance) element).getDeclaredTypes().iterator().next();
			label = ((IAcmeElementType) tr.getTargetAsObject()).getName();
			break;
		case 6:
			label = getLabelValue();
			break;
		}

		return (label).trim();
	}
	
	public void drawLabel(Graphics graphics, IAcmeElement element, Point location, Dimension size) {
		String text = buildLabel(element);
		Rectangle r = new Rectangle(location, size);
		drawLabel(graphics, r, text, _textColor);
	}
	
	/**
	 * Draws the label lightened toward white. The Color is created and disposed here because SWT
	 * colours hold native resources. pushState/popState keep the foreground change from leaking to
	 * the caller.
	 */
	public void drawLabel(Graphics graphics, IAcmeElement element, Point location, Dimension size, int transparency) {
		String text = buildLabel(element);
		Rectangle r = new Rectangle(location, size);
		graphics.pushState();
		Color color = new Color(null, lighten(transparency, _textColor.getRed()), lighten(
				transparency, _textColor.getGreen()), lighten(transparency, _textColor.getBlue()));
		graphics.setForegroundColor(color);
		drawLabel(graphics, r, text, color);
		color.dispose();
		graphics.popState();
	}
	
	/**
	 * Moves a channel toward 255 by transparency percent; multiplying before dividing keeps
	 * integer precision. Example: transparency 50 and col 100 gives 100 + 155*50/100 = 177.
	 * Transparency 0 keeps col, and 100 gives 255.
	 */
	private int lighten(int transparency, int col) {
		return col + (255 - col) * transparency / 100;
	}
	
	
	 private class NewLabelInfo {
		 public String _label;
		 public Dimension _size;
		 
	 }
	
	/**
	 * Wraps only when the text is wider than the inner width, word-wrap is on, and the text
	 * contains '_'. Breaks happen only at underscores, and each segment except the last keeps its
	 * trailing '_'. Without wrapping, the size is the single-line extent. Example: r.width 100
	 * with margin 10 gives an inner width of 80.
	 */
	private NewLabelInfo getLabelInfo(String text, Rectangle r) {
		String label = text;
		Dimension textSize = FigureUtilities.getStringExtents(label, _font);
		int innerWidth = r.width - 2 * _labelMargin;
		if (textSize.width > innerWidth && _labelWordwrap == true && label.indexOf("_") >= 0) {
			// String.split drops trailing empty strings, so "a_b_" yields only "a" and "b".
			String[] textSegments = text.split("_");
			label = "";
			int w = 0;
			int h = 0;
			int wMax = 0;
			int l = textSegments.length;
			boolean hasWord = false;
			for (int i = 0; i < l; i++) {
				String seg = textSegments[i];
				String segWithTail = new String(seg);
				if (i < l - 1)
					segWithTail += "_";
				Dimension segSize = FigureUtilities.getStringExtents(segWithTail, _font);
				w += segSize.width;
				if (w > innerWidth) {
					// When an earlier segment already sits on the line, the break goes before the
					// overflowing segment, which then starts the next line. Otherwise the segment
					// stays alone on its own line and the break follows it.
					if (hasWord) {
						w -= segSize.width;
						label += "\n";
						if (w > wMax)
							wMax = w;
						label += segWithTail;
						w = FigureUtilities.getStringExtents(segWithTail, _font).width;
					} else {
						label += segWithTail;
						label += "\n";
						if (w > wMax)
							wMax = w;
						w = 0;
					}
					h += segSize.height;
					if (w > wMax)
						wMax = w;
				} else {
					label += segWithTail;
					hasWord = true;
				}
			}
			textSize = new Dimension(wMax, h);
		}
		NewLabelInfo info = new NewLabelInfo();
		info._label = label.trim();
		info._size = textSize;
		return info;
	}
	
	public Rectangle getLabelBounds(IAcmeElement element, Rectangle rect) {
		Dimension size = getLabelInfo(buildLabel(element), rect)._size;
		return new Rectangle(getLabelLocation(rect, size), size);
	}
	
	public String getLabel(IAcmeElement element, Rectangle rect) {
		return getLabelInfo(buildLabel(element), rect)._label;
	}
	
	/**
	 * Source 1 means no label is drawn. When no font is set, the graphics font is adopted and kept
	 * in _font. The push/pop pair keeps font and colour changes local.
	 */
	protected void drawLabel(Graphics graphics, Rectangle r, String text, Color textColor) {
		if (text != null && _labelSource != 1) {
			graphics.pushState();
			if (_font != null)
				graphics.setFont(_font);
			else
				_font = graphics.getFont();
			graphics.setForegroundColor(textColor);
			NewLabelInfo info = getLabelInfo(text, r);
			Dimension textSize = info._size;
			String label = info._label;
			Point p = getLabelLocation(r, textSize);
			graphics.drawText(label, p);
			graphics.popState();
		}

	}

	/**
	 * Alignment codes: 1 places the text inside at the near edge; 3 inside at the far edge; 4
	 * outside before the rectangle; 5 outside after it; anything else centres it. Example: r.x 0,
	 * width 100, text 40, margin 10 gives 1→10, 3→50, 4→-50, 5→110, centre→30.
	 */
	protected Point getLabelLocation(Rectangle r, Dimension textSize) {
		int locX;
		switch (_labelHorizontalAlignment) {
		case 1:
			locX = r.x + _labelMargin;
			break;
		case 3:
			locX = r.x + r.width - textSize.width - _labelMargin;
			break;
		case 4:
			locX = r.x - textSize.width - _labelMargin;
			break;
		case 5:
			locX = r.x + r.width + _labelMargin;
			break;
		default:
			locX = r.x + ((r.width / 2) - (textSize.width / 2));
			break;
		}
		int locY;
		switch (_labelVerticalAlignment) {
		case 1:
			locY = r.y + _labelMargin;
			break;
		case 3:
			locY = r.y + r.height - textSize.height - _labelMargin;
			break;
		case 4:
			locY = r.y - textSize.height - _labelMargin;
			break;
		case 5:
			locY = r.y + r.height + _labelMargin;
			break;
		default:
			locY = r.y + ((r.height / 2) - (textSize.height / 2));
			break;
		}
		Point p = new Point(locX, locY);
		return p;
	}

	/**
	 * Get the width of outline around the shape
	 * 
	 * @return 
	 */
	public int getOutlineWidth() {
		return _outlineWidth;
	}

	/**
	 * Set the outline width
	 * 
	 * @param outlineWidth
	 */
	public void setOutlineWidth(int outlineWidth) {
		if (outlineWidth != _outlineWidth) {
			_outlineWidth = outlineWidth;
			_defaultFlags &= ~FLAG_DEFAULT_OUTLINE_WIDTH;
			firePropertyChange("$VisChanged$", this);
		}
	}

	/**
	 * Should the shape be replicated as in due to multiple representations
	 * 
	 * @return Should it be replicated
	 */
	public boolean getReplicateShape() {
		return _replicateShape;
	}

	/**
	 * Sets if the shape should be replicated, as in due to multiple representations
	 * 
	 * @param replicateShape The new value
	 */
	public void setReplicateShape(boolean replicateShape) {
		if (replicateShape != _replicateShape) {
			_replicateShape = replicateShape;
			_defaultFlags &= ~FLAG_DEFAULT_REPLICATESHAPE;
			firePropertyChange("$VisChanged$", this);
		}
	}

	/**
	 * Result is true if the container is resizeable in the vertical axis
	 * 
	 * @return 
	 */
	public boolean canResizeHeight() {
		return _heightResizeable;
	}

	/**
	 * Result is true of the aspect ratio must be preserved when resizing
	 * 
	 * @return 
	 */
	public boolean mustPreserveAspectRatio() {
		return _preserveAspectRatio;
	}

	/**
	 * Result is true if the container can be resized in the horizontal axis
	 * 
	 * @return 
	 */
	public boolean canResizeWidth() {
		return _widthResizeable;
	}

	/**
	 * Set value, true, if the figure can be resized vertically
	 * 
	 * @param _heightResizeable The new vertical resize state
	 */
	public void setHeightResizeable(boolean _heightResizeable) {
		this._heightResizeable = _heightResizeable;
		firePropertyChange("$VisChanged$", this);
	}

	/**
	 * Set value, true, if the aspect ratio must be preserved
	 * 
	 * @param _preserveAspectRatio
	 */
	public void setPreserveAspectRatio(boolean _preserveAspectRatio) {
		this._preserveAspectRatio = _preserveAspectRatio;
		firePropertyChange("$VisChanged$", this);
	}

	/**
	 * Set value, true, if it can be resized in the horizontal axis
	 * 
	 * @param _widthResizeable
	 */
	public void setWidthResizeable(boolean _widthResizeable) {
		this._widthResizeable = _widthResizeable;
		firePropertyChange("$VisChanged$", this);
	}

	/**
	 * Get the label's font
	 * 
	 * @return 
	 */
	public Font getFont() {
		return _font;
	}

	/**
	 * Set the label's font
	 * 
	 * @param font
	 */
	public void setFont(Font font) {
		// font must not be null; it is dereferenced before the comparison.
		if (!font.equals(_font)) {
			_font = font;
			_defaultFlags &= ~FLAG_DEFAULT_FONT;
			firePropertyChange("$VisChanged$", this);
		}
	}

	/**
	 * Get the horizontal alignment of the label
	 * 
	 * @return 
	 */
	public int getLabelHorizontalAlignment() {
		return _labelHorizontalAlignment;
	}

	/**
	 * Get the vertical alignment of the label
	 * 
	 * @return 
	 */
	public int getLabelVerticalAlignment() {
		return _labelVerticalAlignment;
	}

	/**
	 * Set the horizontal alignment of the label
	 * 
	 * @param labelHorizontalAlignment
	 */
	public void setLabelHorizontalAlignment(int labelHorizontalAlignment) {
		if (labelHorizontalAlignment != _labelHorizontalAlignment) {
			_labelHorizontalAlignment = labelHorizontalAlignment;
			_defaultFlags &= ~FLAG_DEFAULT_HORIZONTAL_ALIGNMENT;
			firePropertyChange("$VisChanged$", this);
		}
	}

	/**
	 * Set the vertical alignment of the label
	 * 
	 * @param labelVerticalAlignment
	 */
	public void setLabelVerticalAlignment(int labelVerticalAlignment) {
		if (labelVerticalAlignment != _labelVerticalAlignment) {
			_labelVerticalAlignment = labelVerticalAlignment;
			_defaultFlags &= ~FLAG_DEFAULT_VERTICAL_ALIGNMENT;
			firePropertyChange("$VisChanged$", this);
		}
	}

	/**
	 * Get the source property for family of the label
	 * 
	 * @return 
	 */
	public int getLabelSource() {
		return _labelSource;
	}

	/**
	 * Set the source (name, type etc.) of the label
	 * 
	 * @param labelSource The new source e.g. type, name
	 */
	public void setLabelSource(int labelSource) {
		if (labelSource != _labelSource) {
			_labelSource = labelSource;
			_defaultFlags &= ~FLAG_DEFAULT_LABEL_SOURCE;
			firePropertyChange("$VisChanged$", this);
		}
	}

	/**
	 * Get the label's property
	 * 
	 * @return 
	 */
	public String getLabelProperty() {
		return _labelProperty;
	}

	/**
	 * Set the label's property
	 * 
	 * @param _labelProperty
	 */
	public void setLabelProperty(String _labelProperty) {
		this._labelProperty = _labelProperty;
		firePropertyChange("$VisChanged$", this);
	}

	/**
	 * Get the label's value
	 * 
	 * @return 
	 */
	public String getLabelValue() {
		return _labelValue;
	}

	/**
	 * Set the label's new value
	 * 
	 * @param _labelValue
	 */
	public void setLabelValue(String _labelValue) {
		this._labelValue = _labelValue;
		firePropertyChange("$VisChanged$", this);
	}

	/**
	 * Get the label distance from edge
	 * 
	 * @return 
	 */
	public int getLabelMargin() {
		return _labelMargin;
	}

	/**
	 * Set the label distance from edge
	 * 
	 * @param labelMargin
	 */
	public void setLabelMargin(int labelMargin) {
		if (_labelMargin != labelMargin) {
			_labelMargin = labelMargin;
			_defaultFlags &= ~FLAG_DEFAULT_LABEL_MARGIN;
			firePropertyChange("$VisChanged$", this);
		}
	}

	/**
	 * Attach a decoration to a particular region of the figure
	 * 
	 * @param filename The filename to attach
	 * @param xRegion The horizontal position
	 * @param yRegion The vertical position
	 */
	public void setDecoration(String filename, int xRegion, int yRegion) {
		if (!(xRegion < 0 || xRegion > 2 || yRegion < 0 || yRegion > 2)) {
			Image img = ImageManager.createImage(filename, filename, false);
			_decorations[xRegion][yRegion] = new ManagedImage(img, this);
			firePropertyChange("$VisChanged$", this);
		}
	}
	
	/**
	 * Set a text decoration at the given location
	 * 
	 * @param xRegion
	 * @param yRegion
	 * @param text
	 */
	public void setDecoration(int xRegion, int yRegion, String text) {
		// The image is sized to the text in the current font and painted once on the current fill
		// colour. Later font or fill changes do not redraw it.
		if (!(xRegion < 0 || xRegion > 2 || yRegion < 0 || yRegion > 2)) {
			String key = "__textdecoration_" + text;
			Dimension textSize = FigureUtilities.getStringExtents(text, _font);
			Image img = ImageManager.createImage(key, textSize.width, textSize.height, false);
			ManagedImage mimg = new ManagedImage(img, this);
			drawTextImage(img, text);
			this._decorations[xRegion][yRegion] = mimg;
			this.firePropertyChange("$VisChanged$", this);
		}	
	}
	
	/**
	 * The GC holds a native resource, so it is disposed as soon as drawing ends.
	 */
	private void drawTextImage(Image img, String text) {
		GC gc = new GC(img);
		gc.setBackground(this.getFillColor());
		gc.fillRectangle(img.getBounds());
		if (_font != null) {
			gc.setFont(_font);
		}
		gc.drawString(text, 0, 0);
		gc.dispose();
	}

	/**
	 * Attach a decoration to a particular region of the figure
	 * 
	 * @param image The image to attach
	 * @param xRegion The horizontal position
	 * @param yRegion The vertical position
	 */
	public void setDecoration(ManagedImage image, int xRegion, int yRegion) {
		// Registers this as a listener so that imageDisposed clears the cell when the image goes
		// away. image must not be null.
		if (!(xRegion < 0 || xRegion > 2 || yRegion < 0 || yRegion > 2)) {
			image.addListener(this);
			_decorations[xRegion][yRegion] = image;
			firePropertyChange("$VisChanged$", this);
		}
	}

	/**
	 * Get the decoration for the given region
	 * 
	 * @param xRegion
	 * @param yRegion
	 * @return 
	 */
	public ManagedImage getDecoration(int xRegion, int yRegion) {
		// Returns null both for an empty cell and for coordinates out of range.
		if (!(xRegion < 0 || xRegion > 2 || yRegion < 0 || yRegion > 2)) {
			return _decorations[xRegion][yRegion];
		}
		return null;
	}

	/**
	 * Get the current icon
	 * 
	 * @return The image to be used as an icon
	 */
	public Image getIcon() {
		return _image;
	}

	/**
	 * Set the internal icon for the figure
	 * 
	 * @param filename The file providing the icon
	 */
	public void setIcon(String filename) {
		// The key depends on the current properties, so only an image stored under the current key
		// plus filename is disposed before the file is reloaded.
		String key = generateKey();
		ImageManager.disposeImage(key + filename);
		_image = ImageManager.createImage(key + filename, filename, false);
		_iconFilename = filename;
		firePropertyChange("$VisChanged$", this);
	}

	/**
	 * Set the internal icon for the figure
	 * 
	 * @param img The image to be used as an icon
	 */
	public void setIcon(Image img) {
		// _iconFilename is left unchanged.
		_image = img;
		firePropertyChange("$VisChanged$", this);
	}

	/**
	 * Add a new variant, will either update with the same name or add it if new
	 * 
	 * @param v The variant
	 */
	public void addVariant(VisualizationVariant v) {
		// A variant equal to an existing one replaces it at the same index; any other variant is
		// appended.
		int replacingIndex = -1;
		// overwrite the old one
		if (_variants.contains(v)) {
			replacingIndex = _variants.indexOf(v);
			_variants.remove(v);
		}
		if (replacingIndex != -1)
			_variants.add(replacingIndex, v);
		else
			_variants.add(v);
		firePropertyChange("$VisChanged$", this);
	}

	/**
	 * Remove all variants
	 */
	public void clearVariants() {
		// Unlike addVariant, this fires no change event.
		_variants.clear();
	}

	/**
	 * Get the list of variants applied to the visualization
	 * 
	 * @return 
	 */
	public List getVariants() {
		// Returns the live list, not a copy.
		return _variants;
	}

	/**
	 * Gets the appliable variants for the given element
	 * 
	 * @param e The element applying a variant
	 * @return The new visualization style
	 */
	public ElementVisualization getVariantToApply(IAcmeElement e) {
		// Matching variants are unified in list order, and the result is then unified with this
		// visualization. When nothing matches, this visualization itself is returned, not a copy.
		ElementVisualization appliedVariant = null;
		Iterator i = _variants.iterator();
		while (i.hasNext()) {
			VisualizationVariant v = (VisualizationVariant) i.next();
			if (v.appliesTo(e)) {
				if (appliedVariant == null)
					appliedVariant = v._style;
				else
					appliedVariant = appliedVariant.unify(v._style);
			}
		}
		if (appliedVariant != null)
			appliedVariant = appliedVariant.unify(this);
		else
			appliedVariant = this;
		return appliedVariant;
	}
	
	/**
	 * Renders lazily on the first request. A preview that was disposed without imageDisposed
	 * clearing it causes an exception rather than being silently rebuilt.
	 */
	public ManagedImage getPreviewImage(IAcmeElementType type) {
		if (_preview != null && _preview.isDisposed())
			throw new IllegalStateException("DISPOSED!");
		if (_preview == null)	
			resetPreview(type);
		if (_preview.isDisposed())
			throw new IllegalStateException("DISPOSED!");
		return _preview;
	}

	/**
	 * Get the preview image without the label
	 * 
	 * @return the preview image without the label
	 */
	public ManagedImage getLabellessPreviewImage(IAcmeElementType type) {
		// Stays null when the size is not positive, because resetPreview then renders nothing.
		if (_previewNoLabel == null)	
			resetPreview(type);
		return _previewNoLabel;
	}

	/**
	 * Rebuilt when missing or disposed. If it is still disposed after the rebuild, the error is
	 * only logged and the image is returned anyway.
	 */
	public ManagedImage getSmallImage(IAcmeElementType type) {
		if (_smallImage == null || _smallImage.isDisposed())
			resetSmallImage();
		if (_smallImage.isDisposed())
			Debug.errorln("ElementVisualization.getSmallImage: " + getSmallImageLabel(type) + " is disposed");
		return _smallImage;
	}

	/**
	 * Stored under generateKey()+"sm", so an existing image with the same key is reused and
	 * referenced instead of being drawn again.
	 */
	protected void resetSmallImage() {
		String key = generateKey() + "sm";
		if (ManagedImage.containsKey(key)) {
			ManagedImage mip = ManagedImage.get(key);
			_smallImage = mip;
			try {
				mip.reference(this);
			} catch (ImageDisposedException e) {
				Debug.errorln(e);
			}
		} else {
			int imageHeight = getSize().height;
			int imageWidth = getSize().width;
			float aspectRatio = (float) imageHeight / (float) imageWidth;
			// scale
			if (imageHeight > 12) {
				imageHeight = 12;
				imageWidth = Utils.zeroGuard((int) (12 / aspectRatio));
				if (imageWidth < 3)
					imageWidth = 20;
			}
			if (imageWidth > 20) {
				imageWidth = 20;
				imageHeight = Utils.zeroGuard((int) (20 * aspectRatio));
			}
			Image tempImage = new Image(null, imageWidth, imageHeight);
			GC gc = new GC(tempImage);
			SWTGraphics graphics = new SWTGraphics(gc);
			graphics.pushState();
				graphics.setForegroundColor(Constants.TRANSPARENT_COLOR);
				graphics.setBackgroundColor(Constants.TRANSPARENT_COLOR);
				graphics.fillRectangle(0, 0, imageWidth, imageHeight);
			graphics.popState();
			
			
			// One pixel smaller than the image, so the right and bottom outline pixels stay within
			// bounds.
			Rectangle rectangle = new Rectangle(0, 0, imageWidth - 1, imageHeight - 1);
			AttributeMap atts = new AttributeMap();
			atts.put("DRAWING_CENTER", rectangle.getCenter());
			atts.put("DRAWING_SIZE", rectangle.getSize());
			IASVisualizationStrategy strategy = getVisualizationStrategy();
			if (strategy.containsRequiredAttributes(atts)) {
				strategy.fillShape(graphics, this, null, atts);
				strategy.outlineShape(graphics, this, null, atts);
			} else {
				Debug.errorln("ElementVisualization.resetSmallImage was unable to paint due to missing attributes.");
			}
			
			
			ImageData data = tempImage.getImageData();
			// The background was filled with TRANSPARENT_COLOR, and marking that pixel value
			// transparent lets the diagram show through.
			data.transparentPixel = data.palette.getPixel(Constants.TRANSPARENT_COLOR.getRGB());
			Image smi = new Image(null, data);
			_smallImage = new ManagedImage(smi, this);
			_smallImage.store(key);
			tempImage.dispose();
			gc.dispose();
			graphics.dispose();
		}
	}

	/**
	 * Releases the old preview, label-less preview and small image first. Renders nothing when
	 * either dimension is not positive. A stored preview under the same key is reused; only
	 * previews that are still missing are rendered afresh.
	 */
	protected void resetPreview(IAcmeElementType type) {
		
		cleanUpPreviewImages();
		if (!(_size.width > 0 && _size.height > 0))
			return;

		String key = generateKey();
		boolean allOk = true;
		if (ManagedImage.containsKey(key)) {
			ManagedImage mip = ManagedImage.get(key);
			_preview = mip;
			try {
				mip.reference(this);
			} catch (ImageDisposedException e) {
				allOk = false;
				Debug.errorln(e);
				_preview = null;
			} catch (IllegalStateException e) {
			}
			mip = ManagedImage.get(key + "nl");
			_previewNoLabel = mip;
			if (mip != null)
				try {
					mip.reference(this);
				} catch (ImageDisposedException e) {
					allOk = false;
					_previewNoLabel = null;
					Debug.errorln(e);
				} catch (IllegalStateException e) {
				}
		} else
			allOk = false;

		if (allOk)
			return;
		
		String theLabel = generatePreviewLabel(type);
		Dimension size = new Dimension(_size);
		Point shapePoint = new Point(0, 0);
		if (theLabel != "") {
			Font font = getFont();
			Dimension textSize = FigureUtilities.getStringExtents(theLabel, font);
			// Widens and heightens the image for the label and offsets the shape. Horizontal
			// alignment 4 widens by text width + 20 and moves the shape right by that amount; 5
			// widens only; any other value uses the larger of width + 20 and text width + 20 and
			// centres the shape. Example: a 100x50 shape with a 60x15 label → width 120, shape x
			// offset 10, height 50.
			final int padding = 20;
			final int min = textSize.width + padding;
			switch (_labelHorizontalAlignment) {
			case 4:
				size.width = _size.width + min;
				shapePoint = shapePoint.translate(min, 0);  
				break;
			case 5:
				size.width = _size.width + min;
				break;
			default:
				size.width = _size.width + padding > min ? _size.width + padding : min;
				shapePoint = shapePoint.translate((size.width - _size.width)/2, 0);
				break;
			}
			switch (_labelVerticalAlignment) {
			case 4:
				size.height = _size.height + textSize.height + padding;
				shapePoint = shapePoint.translate(0, textSize.height + padding);
				break;
			case 5:
				size.height = _size.height + textSize.height + padding;
				break;
			default:
				size.height = _size.height > textSize.height + padding ? _size.height : textSize.height + padding;
				shapePoint = shapePoint.translate(0, (size.height - _size.height)/2);
				break;
			}
		}
		if (getReplicateShape()) {
			// The extra 8x8 holds the offset copies, which generatePreview draws up to 6 pixels
			// down and right.
			size = size.expand(8, 8);
		}
		adjustSize(size, shapePoint);
		
		
		if (this._preview == null) {
			Image pim_preview = new Image(Display.getDefault(), size.width, size.height);
			_preview = new ManagedImage(pim_preview, this);
			_preview.store(key);
			generatePreview(pim_preview, true, theLabel, shapePoint);
		}
		
		if (this._previewNoLabel == null) {
			Image pim_previewNoLabel = new Image(Display.getDefault(), size.width, size.height);
			_previewNoLabel = new ManagedImage(pim_previewNoLabel, this);
			_previewNoLabel.store(key + "nl");
			generatePreview(pim_previewNoLabel, false, theLabel, shapePoint);
		}
		
		
	}
	
	/**
	 * Hook that lets subclasses change the image size and the shape position in place before the
	 * images are allocated; the default does nothing.
	 */
	protected void adjustSize(Dimension size, Point shapePoint) {
	
	}
	
	/**
	 * Placeholder text that mirrors buildLabel's source codes, since there is no element to read
	 * from. Source 1 gives "".
	 */
	protected String generatePreviewLabel(IAcmeElementType type) {
		String theLabel = "";
		switch (getLabelSource()) {
		case 2:
			theLabel = "Identifier";
			break;
		case 3:
			theLabel = "id : ";
			if (type == null)
				theLabel += "type";
			else
				theLabel += type.getName();
			break;
		case 4:
			theLabel = "(";
			if (getLabelProperty() == null)
				theLabel += "value";
			else
				theLabel += getLabelProperty();
			theLabel += ")";
			break;
		case 5:
			theLabel = "<<";
			if (type == null)
				theLabel += "type";
			else
				theLabel += type.getName();
			theLabel += ">>";
			break;
		case 6:
			theLabel = getLabelValue();
			break;
		}
		return theLabel;
	}

	/**
	 * dispose(this) releases this visualization's hold, and nulling the fields makes the next
	 * request render again.
	 */
	protected void cleanUpPreviewImages() {
		if (_preview != null) {
			_preview.dispose(this);
			_preview = null;
		}
		if (_previewNoLabel != null) {
			_previewNoLabel.dispose(this);
			_previewNoLabel = null;
		}
		if (_smallImage != null) {
			_smallImage.dispose(this);
			_smallImage = null;
		}
	}
	
	/**
	 * Used only in the error message of getSmallImage.
	 */
	protected String getSmallImageLabel(IAcmeElementType type) {
		return type == null ? "" : type.getName() + "Visualization.smallImage" + this;
	}
	
	protected void generatePreview(Image preview, boolean doLabel, String theLabel, Point shapePoint) {
		GC previewGC = new GC(preview);
		SWTGraphics previewGraphics = new SWTGraphics(previewGC);
		previewGraphics.setBackgroundColor(ElementColorConstants.white);
		// The label is laid out in the shape's own rectangle, so alignments 4 and 5 put the text
		// in the padding that resetPreview added around the shape.
		Rectangle labelRect = new Rectangle(shapePoint.x, shapePoint.y, _size.width, _size.height);
		previewGraphics.fillRectangle(labelRect);
		Rectangle rect = new Rectangle(shapePoint, _size);
		
		
		AttributeMap atts = new AttributeMap();
		atts.put("DRAWING_SIZE", this._size);
		Point shapeCenter = shapePoint.getCopy().translate(_size.width/2, _size.height/2);
		
		IASVisualizationStrategy strategy = this.getVisualizationStrategy();
		atts.put("DRAWING_CENTER", shapeCenter);
		if (strategy.containsRequiredAttributes(atts)) {
			if (getReplicateShape()) {
				// draw the copies behind the main shape, offset down and right
				Point shadowPoint = shapeCenter.getCopy().translate(6, 6);
				atts.put("DRAWING_CENTER", shadowPoint);
				strategy.fillShape(previewGraphics, this, null, atts);
				strategy.outlineShape(previewGraphics, this, null, atts);
				// shadowPoint is the same object stored in atts, and translate moves it in place.
				// The second copy is therefore drawn at +3,+3 without storing it again.
				shadowPoint.translate(-3, -3);
				strategy.fillShape(previewGraphics, this, null, atts);
				strategy.outlineShape(previewGraphics, this, null, atts);
				
				
			}
			// The main shape is drawn last so that it sits on top of the copies.
			atts.put("DRAWING_CENTER", shapeCenter);
			strategy.fillShape(previewGraphics, this, null, atts);
			strategy.outlineShape(previewGraphics, this, null, atts);
		} else {
			Debug.errorln("ElementVisualization.generatePreview was unable to paint due to missing attributes.");
		}
		
		if (doLabel) {
			drawLabel(previewGraphics, labelRect, theLabel, this._textColor);
		}
		previewGraphics.dispose();
		previewGC.dispose();
	}

	/**
	 * Unify returns a new style with the properties of both, giving priority to super properties.
	 */
	public abstract ElementVisualization unify(ElementVisualization other);

	/**
	 * A helper method used to reduce the difference between the general, component, etc. subclasses
	 */
	protected void unify(ElementVisualization from, ElementVisualization to) {
		// For most fields this visualization's value wins, and from's value is used only when this
		// one is 0, null, or the same object as the DEFAULT_* constant. The identity checks (==)
		// mean that an equal but separate Color or Dimension counts as set. The boolean resize and
		// replicate options are OR-ed together. Corner size always comes from from.
		to._cornerSize = from._cornerSize;
		to._direction = (_direction == 0 ? from._direction : _direction);
		to._fillColor = (_fillColor == DEFAULT_FILLCOLOR ? from._fillColor : _fillColor);
		to._font = (_font == DEFAULT_FONT ? from._font : _font);
		to._heightResizeable = (_heightResizeable || from._heightResizeable);
		to._labelHorizontalAlignment = (_labelHorizontalAlignment == 0 ? from._labelHorizontalAlignment : _labelHorizontalAlignment);
		to._labelMargin = (_labelMargin == DEFAULT_LABEL_MARGIN ? from._labelMargin : _labelMargin);
		to._labelProperty = (_labelProperty == null ? from._labelProperty : _labelProperty);
		to._labelSource = (_labelSource == 0 ? from._labelSource : _labelSource);
		to._labelVerticalAlignment = (_labelVerticalAlignment == 0 ? from._labelVerticalAlignment : _labelVerticalAlignment);
		to._internal_orientation = (_internal_orientation == DEFAULT_INTERNAL_ORIENTATION ? from._internal_orientation : _internal_orientation);
		to._outlineColor = (_outlineColor == DEFAULT_OUTLINECOLOR ? from._outlineColor : _outlineColor);
		to._outlineStyle = (_outlineStyle == DEFAULT_OUTLINESTYLE ? from._outlineStyle : _outlineStyle);
		to._outlineWidth = (_outlineWidth == DEFAULT_OUTLINEWIDTH ? from._outlineWidth : _outlineWidth);
		to._points = (_points == null ? from._points : _points);
		to._preserveAspectRatio = (_preserveAspectRatio || from._preserveAspectRatio);
		to._replicateShape = (_replicateShape || from._replicateShape);
		to._shape = (_shape == 0 ? from._shape : _shape);
		to._size = (_size == DEFAULT_SIZE ? from._size : _size);
		to._textColor = (_textColor == DEFAULT_TEXTCOLOR ? from._textColor : _textColor);
		to._widthResizeable = (_widthResizeable || from._widthResizeable);
		// Decorations use the reverse priority: a decoration in from wins, and this one's fills
		// only the empty cells.
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				if (from._decorations[i][j] != null) {
					to._decorations[i][j] = from._decorations[i][j];
				} else
					to._decorations[i][j] = _decorations[i][j];
			}
		}
	}

	/**
	 * Blend only when the part is still default here but was set explicitly in vis. A part set
	 * explicitly here is never overwritten.
	 */
	protected boolean shouldBlendPart(ElementVisualization vis, long part) {
		isDefaultPart(part);
		vis.isDefaultPart(part);
		if (isDefaultPart(part) && !vis.isDefaultPart(part))
			return true;
		return false;
	}

	/**
	 * Results in this being updated with the properties of vis for every part that is default here and not
	 * default in vis. The blended parts stay marked as default.
	 */
	public void blendVisualization(ElementVisualization vis, boolean treatVisAsSuper) {
		// Setters clear a part's default flag, so forceDefault straight after each one puts the
		// flag back. That way the part keeps inheriting on later blends. A setter only fires when
		// the value really differs. Internal orientation is not blended directly; setDirection
		// recomputes it.
		_copying = true;
		if (shouldBlendPart(vis, FLAG_DEFAULT_CORNERSIZE)) {
			setCornerSize(vis.getCornerSize());
			forceDefault(FLAG_DEFAULT_CORNERSIZE);
		}
		if (shouldBlendPart(vis, FLAG_DEFAULT_DIRECTION)) {
			setDirection(vis.getDirection());
			forceDefault(FLAG_DEFAULT_DIRECTION);
		}
		if (shouldBlendPart(vis, FLAG_DEFAULT_FILLCOLOR)) {
			setFillColor(vis.getFillColor());
			forceDefault(FLAG_DEFAULT_FILLCOLOR);
		}
		if (shouldBlendPart(vis, FLAG_DEFAULT_FONT)) {
			setFont(vis.getFont());
			forceDefault(FLAG_DEFAULT_FONT);
		}
		if (shouldBlendPart(vis, FLAG_DEFAULT_HORIZONTAL_ALIGNMENT)) {
			setLabelHorizontalAlignment(vis.getLabelHorizontalAlignment());
			forceDefault(FLAG_DEFAULT_HORIZONTAL_ALIGNMENT);
		}
		if (shouldBlendPart(vis, FLAG_DEFAULT_LABEL_MARGIN)) {
			setLabelMargin(vis.getLabelMargin());
			forceDefault(FLAG_DEFAULT_LABEL_MARGIN);
		}
		if (shouldBlendPart(vis, FLAG_DEFAULT_LABEL_SOURCE)) {
			setLabelSource(vis.getLabelSource());
			forceDefault(FLAG_DEFAULT_LABEL_SOURCE);
		}
		if (shouldBlendPart(vis, FLAG_DEFAULT_OUTLINE_WIDTH)) {
			setOutlineWidth(vis.getOutlineWidth());
			forceDefault(FLAG_DEFAULT_OUTLINE_WIDTH);
		}
		if (shouldBlendPart(vis, FLAG_DEFAULT_OUTLINECOLOR)) {
			setOutlineColor(vis.getOutlineColor());
			forceDefault(FLAG_DEFAULT_OUTLINECOLOR);
		}
		if (shouldBlendPart(vis, FLAG_DEFAULT_OUTLINESTYLE)) {
			setOutlineStyle(vis.getOutlineStyle());
			forceDefault(FLAG_DEFAULT_OUTLINESTYLE);
		}
		if (shouldBlendPart(vis, FLAG_DEFAULT_REPLICATESHAPE)) {
			setReplicateShape(vis.getReplicateShape());
			forceDefault(FLAG_DEFAULT_REPLICATESHAPE);
		}
		if (shouldBlendPart(vis, FLAG_DEFAULT_RESIZETOFIT_LABEL)) {
			setResizeToFitLabel(vis.shouldResizeToFitLabel());
			forceDefault(FLAG_DEFAULT_RESIZETOFIT_LABEL);
		}
		if (shouldBlendPart(vis, FLAG_DEFAULT_SHAPE)) {
			setShape(vis.getShape());
			forceDefault(FLAG_DEFAULT_SHAPE);
		}
		if (shouldBlendPart(vis, FLAG_DEFAULT_SIZE)) {
			setSize(vis.getSize());
			forceDefault(FLAG_DEFAULT_SIZE);
		}
		if (shouldBlendPart(vis, FLAG_DEFAULT_TEXTCOLOR)) {
			setTextColor(vis.getTextColor());
			forceDefault(FLAG_DEFAULT_TEXTCOLOR);
		}
		if (shouldBlendPart(vis, FLAG_DEFAULT_VERTICAL_ALIGNMENT)) {
			setLabelVerticalAlignment(vis.getLabelVerticalAlignment());
			forceDefault(FLAG_DEFAULT_VERTICAL_ALIGNMENT);
		}
		if (shouldBlendPart(vis, FLAG_DEFAULT_WORDWRAP)) {
			setWordwrap(vis.getWordwrap());
			forceDefault(FLAG_DEFAULT_WORDWRAP);
		}
		_copying = false;
	}

	/**
	 * Copies the properties from the parameter into this. This sort of takes the place of a "super-child"
	 * approach, whereby when a parent changes, it notifies all of its children.
	 */
	public void copyInto(ElementVisualization from) {
		// Copies field by field and shares references: colours, fonts, points, decorations,
		// variants and the strategy are shared, and only the size is copied. The icon, icon
		// filename and palette-hidden flag are not copied.
		_copying = true;
		this._cornerSize = from._cornerSize;
		this._direction = from._direction;
		this._fillColor = from._fillColor;
		this._font = from._font;
		this._heightResizeable = from._heightResizeable;
		this._labelHorizontalAlignment = from._labelHorizontalAlignment;
		this._labelMargin = from._labelMargin;
		this._labelProperty = from._labelProperty;
		this._labelSource = from._labelSource;
		this._labelValue = from._labelValue;
		this._labelVerticalAlignment = from._labelVerticalAlignment;
		this._labelWordwrap = from._labelWordwrap;
		this._internal_orientation = from._internal_orientation;
		this._outlineColor = from._outlineColor;
		this._outlineStyle = from._outlineStyle;
		this._outlineWidth = from._outlineWidth;
		this._points = from._points;
		this._preserveAspectRatio = from._preserveAspectRatio;
		this._replicateShape = from._replicateShape;
		this._resizeToFitLabel = from._resizeToFitLabel;
		this._shape = from._shape;
		this._size = from._size.getCopy();
		this._textColor = from._textColor;
		this._widthResizeable = from._widthResizeable;
		// Intersects the flags, so a part stays default only if it is default both here and in
		// from.
		this._defaultFlags &= from._defaultFlags;
		this.m_vis_strategy_key = from.m_vis_strategy_key;
		this.m_vis_strategy = from.m_vis_strategy;
		// Only cells that from fills are overwritten; decorations already here in cells that are
		// empty in from are kept.
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				if (from._decorations[i][j] != null) {
					this._decorations[i][j] = from._decorations[i][j];
				}
			}
		}
		this._variants.clear();
		Iterator i = from._variants.iterator();
		while (i.hasNext()) {
			VisualizationVariant vis = (VisualizationVariant) i.next();
			this._variants.add(vis);
		}
		firePropertyChange("$VisChanged$", this);
		_copying = false;
		// Restored after the event fires, so the copy ends with the same dirty state as its
		// source.
		this.setDirty(from.isDirty());
	}

	/* ------------- Exporting and Importing ------------- */

	private static void exportColor(Color col, Element el) {
		el.setAttribute("red", new Integer(col.getRed()).toString());
		el.setAttribute("green", new Integer(col.getGreen()).toString());
		el.setAttribute("blue", new Integer(col.getBlue()).toString());
	}

	/**
	 * Import the color information and create new color
	 * 
	 * @param el Sub-tree to be imported
	 * @return The new color object
	 */
	private static Color importColor(Element el) {
		// A missing node gives null, and malformed numbers give black.
		if (el == null)
			return null;
		try {
			int r = Integer.parseInt(el.getAttribute("red"));
			int g = Integer.parseInt(el.getAttribute("green"));
			int b = Integer.parseInt(el.getAttribute("blue"));
			return SWTResourceManager.getColor(r, g, b);
		} catch (NumberFormatException e) {
			return SWTResourceManager.getColor(0, 0, 0);
		}
	}

	private static void exportSize(Dimension size, Element el) {
		el.setAttribute("width", new Integer(size.width).toString());
		el.setAttribute("height", new Integer(size.height).toString());
	}

	/**
	 * Import the size dimensions
	 * 
	 * @param el Sub-tree to be imported
	 * @return The new dimensions
	 */
	private static Dimension importSize(Element el) {
		// A missing node gives null. Malformed numbers give 0x0, which makes resetPreview render
		// nothing.
		if (el == null)
			return null;
		try {
			return new Dimension(Integer.parseInt(el.getAttribute("width")), Integer.parseInt(el.getAttribute("height")));
		} catch (NumberFormatException e) {
			return new Dimension(0, 0);
		}
	}

	private static void exportFont(Font font, Element el) {
		if (font == null)
			return;
		// Only the first FontData is saved. A null font writes no attributes, and import then
		// falls back to the default font name.
		FontData fd = font.getFontData()[0];
		el.setAttribute("name", fd.getName());
		el.setAttribute("height", new Integer(fd.getHeight()).toString());
		el.setAttribute("bold", (fd.getStyle() & SWT.BOLD) == 1 ? "true" : "false");
		el.setAttribute("italics", (fd.getStyle() & SWT.ITALIC) != 0 ? "true" : "false");
	}

	/**
	 * Import the font for the visualization
	 * 
	 * @param el Sub-tree to import
	 * @return The new font
	 */
	private static Font importFont(Element el) {
		// An empty name falls back to the plugin's default font, and a missing or bad height falls
		// back to 10.
		if (el == null)
			return null;
		String name = el.getAttribute("name");
		if (name.equals(""))
			name = AcmeUIPlugin.getDefaultFontName();
		int height = 10;
		try {
			height = Integer.parseInt(el.getAttribute("height"));
		} catch (NumberFormatException e) {
			height = 10;
		}
		int style = SWT.NORMAL;
		if (el.getAttribute("bold").equals("true"))
			style |= SWT.BOLD;
		if (el.getAttribute("italics").equals("true"))
			style |= SWT.ITALIC;
		if (style == 0)
			style = 0;
		return SWTResourceManager.getFont(name, height, style);
	}

	/**
	 * Case-insensitive; a null element gives false.
	 */
	static boolean importOn(Element el) {
		if (el != null && el.getAttribute("on").equalsIgnoreCase("true"))
			return true;
		return false;
	}

	/**
	 * "in" gives 0, "out" gives 1, and anything else, including a null element, gives -1.
	 */
	static int importOrientation(Element el) {
		if (el != null && el.getAttribute("orientation").equalsIgnoreCase("in"))
			return 0;
		else if (el != null && el.getAttribute("orientation").equalsIgnoreCase("out"))
			return 1;
		return -1;
	}

	/**
	 * Import the allowed types from the xml document
	 * 
	 * @param el Sub-tree to import
	 * @return The list of allowed types e.g. Web Application Component
	 */
	static LinkedList importAllowedTypes(Element el) {
		// A null element gives null. A missing attribute reads as "", which splits into a list
		// holding one empty string.
		LinkedList result = null;
		if (el != null) {
			String allowedTypes = el.getAttribute("allowedTypes");
			String[] typeList = allowedTypes.split(";");
			result = new LinkedList();
			for (int i = 0; i < typeList.length; i++)
				result.add(typeList[i]);
			return result;
		}
		return result;
	}

	/**
	 * Types are joined with ';' without escaping, so a type name that contains ';' comes back as
	 * two entries.
	 */
	static void exportAllowedTypes(Element el, LinkedList typeList) {
		if (el != null && typeList != null) {
			Iterator iter = typeList.iterator();
			String types = "";
			while (iter.hasNext()) {
				String type = (String) iter.next();
				types += (types.equals("") ? type : ";" + type);
			}
			el.setAttribute("allowedTypes", types);
		}
	}

	/**
	 * Combined or unknown directions give "None", which labelToDirection turns back into NONE.
	 */
	public static String directionToString(int direction) {
		String label = "None";
		switch (direction) {
		case PositionConstants.NORTH:
			label = "North";
			break;
		case PositionConstants.SOUTH:
			label = "South";
			break;
		case PositionConstants.WEST:
			label = "West";
			break;
		case PositionConstants.EAST:
			label = "East";
			break;
		}
		return label;
	}

	public static int labelToDirection(String label) {
		String l = label.toLowerCase();
		if (l.equals("north"))
			return PositionConstants.NORTH;
		else if (l.equals("south"))
			return PositionConstants.SOUTH;
		else if (l.equals("east"))
			return PositionConstants.EAST;
		else if (l.equals("west"))
			return PositionConstants.WEST;
		else
			return PositionConstants.NONE;
	}

	/**
	 * Unknown styles give "None", which labelToLineStyle turns into 0.
	 */
	public static String lineStyleToString(int style) {
		String label = "None";
		switch (style) {
		case SWT.LINE_SOLID:
			label = "Solid";
			break;
		case SWT.LINE_DASH:
			label = "Dash";
			break;
		case SWT.LINE_DOT:
			label = "Dot";
			break;
		case SWT.LINE_DASHDOT:
			label = "DashDot";
			break;
		case SWT.LINE_DASHDOTDOT:
			label = "DashDotDot";
			break;
		}
		return label;
	}

	public static int labelToLineStyle(String label) {
		String l = label.toLowerCase();
		if (l.equals("solid"))
			return SWT.LINE_SOLID;
		else if (l.equals("dash"))
			return SWT.LINE_DASH;
		else if (l.equals("dot"))
			return SWT.LINE_DOT;
		else if (l.equals("dashdot"))
			return SWT.LINE_DASHDOT;
		else if (l.equals("dashdotdot"))
			return SWT.LINE_DASHDOTDOT;
		else
			return 0;
	}

	/**
	 * Export the visualization to an XML tree represented as a body of text.
	 * 
	 * @param doc Root document
	 * @return Visualization entry document
	 */
	public Element export(Document doc) {
		// The shape, label, font and variant elements are written before any nested variant
		// visualization. The importer relies on this when it takes item(0) from
		// getElementsByTagName.
		Element root = doc.createElement("visualization");

		// shape
		Element shapeNode = doc.createElement("shape");
		shapeNode.setAttribute("type", (String) Shape.SHAPENAMES.get(_shape));
		shapeNode.setAttribute("direction", directionToString(_direction));
		shapeNode.setAttribute("replicate", _replicateShape ? "true" : "false");
		shapeNode.setAttribute("outlineStyle", lineStyleToString(_outlineStyle));
		shapeNode.setAttribute("outlineWidth", new Integer(_outlineWidth).toString());
		if (_image != null) {
			// Attach the image of the element
			ImageLoader iLoader = new ImageLoader();
			iLoader.data = new ImageData[] { _image.getImageData() };
			ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
			try {
				iLoader.save(imageStream, SWT.IMAGE_GIF);
			} catch (Exception e) {
				imageStream.reset();
			}
			// As with decorations, the icon is saved as BMP when GIF encoding throws or, as SWT
			// on GTK does for a 24/32-bit image, writes no bytes.
			if (imageStream.size() == 0)
				iLoader.save(imageStream, SWT.IMAGE_BMP);
			byte[] bytes = imageStream.toByteArray();
			// The encoded image is "length,b0,b1,...," with signed decimal bytes; for example, the
			// bytes {71, -1} become "2,71,-1,".
			String theBytes = new Integer(bytes.length).toString() + ",";
			for (byte b : bytes)
				theBytes += b + ",";
			CDATASection text = doc.createCDATASection(theBytes);
			Element imageNode = doc.createElement("image");
			imageNode.appendChild(text);
			imageNode.setAttribute("type", "icon");
			shapeNode.appendChild(imageNode);
		}
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				if (_decorations[i][j] != null) {
					ImageLoader iLoader = new ImageLoader();
					iLoader.data = new ImageData[] { _decorations[i][j].getImageData() };
					ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
					try {
						iLoader.save(imageStream, SWT.IMAGE_GIF);
					} catch (Exception e) {
						imageStream.reset();
					}
					// If saving as GIF throws or writes no bytes (SWT on GTK for a 24/32-bit
					// image), the decoration is saved as BMP instead; the importer accepts either
					// format.
					if (imageStream.size() == 0)
						iLoader.save(imageStream, SWT.IMAGE_BMP);
					byte[] bytes = imageStream.toByteArray();
					String theBytes = new Integer(bytes.length).toString() + ",";
					for (byte b : bytes) {
						theBytes += b + ",";
					}
					CDATASection text = doc.createCDATASection(theBytes);
					Element imageNode = doc.createElement("image");
					imageNode.appendChild(text);
					imageNode.setAttribute("type", "decoration");
					imageNode.setAttribute("xRegion", new Integer(i).toString());
					imageNode.setAttribute("yRegion", new Integer(j).toString());
					shapeNode.appendChild(imageNode);
				}
			}
		}

		Element fillColorNode = doc.createElement("fillColor");
		exportColor(_fillColor, fillColorNode);
		shapeNode.appendChild(fillColorNode);
		Element outlineColorNode = doc.createElement("outlineColor");
		exportColor(_outlineColor, outlineColorNode);
		shapeNode.appendChild(outlineColorNode);
		Element sizeNode = doc.createElement("size");
		exportSize(_size, sizeNode);
		sizeNode.setAttribute("heightResizeable", _heightResizeable ? "true" : "false");
		sizeNode.setAttribute("widthResizeable", _widthResizeable ? "true" : "false");
		sizeNode.setAttribute("preserveAspectRatio", _preserveAspectRatio ? "true" : "false");
		shapeNode.appendChild(sizeNode);

		root.appendChild(shapeNode);

		// label
		Element labelNode = doc.createElement("label");
		labelNode.setAttribute("source", (String) LabelOptions.LABELNAMES.get(_labelSource));
		labelNode.setAttribute("horizAlign", (String) HorizontalTextAlignmentOptions.HORIZALIGNNAMES.get(_labelHorizontalAlignment));
		labelNode.setAttribute("vertAlign", (String) VerticalTextAlignmentOptions.VERTALIGNNAMES.get(_labelVerticalAlignment));
		labelNode.setAttribute("wordwrap", getWordwrap() ? "true" : "false");
		labelNode.setAttribute("margin", new Integer(_labelMargin).toString());
		// The property is written only for source 4 and the value only for source 6, matching what
		// import reads back.
		if (_labelSource == 4)
			labelNode.setAttribute("property", _labelProperty);
		else if (_labelSource == 6)
			labelNode.setAttribute("value", _labelValue);
		Element labelColNode = doc.createElement("labelColor");
		exportColor(_textColor, labelColNode);
		labelNode.appendChild(labelColNode);
		root.appendChild(labelNode);

		// font
		Element fontNode = doc.createElement("font");
		exportFont(_font, fontNode);
		root.appendChild(fontNode);

		// variants
		Iterator i = _variants.iterator();
		while (i.hasNext()) {
			VisualizationVariant v = (VisualizationVariant) i.next();
			Element variantNode = doc.createElement("variant");
			variantNode.setAttribute("name", v._name);
			variantNode.setAttribute("exclusive", v._exclusive ? "true" : "false");
			Element conditionNode = doc.createElement("condition");
			if (v._type == 0) {
				conditionNode.setAttribute("property", v._property);
				conditionNode.setAttribute("operator", v._operator.toString());
				conditionNode.setAttribute("value", ((Object) v._value).toString());
			} else if (v._type == 1) {
				conditionNode.setAttribute("containedIn", v._contextType);
				conditionNode.setAttribute("type", "contextual");
			}
			variantNode.appendChild(conditionNode);
			variantNode.appendChild(v._style.export(doc));
			root.appendChild(variantNode);
		}

		// subclass-specific parts
		exportTypeSpecificVisualization(doc, root);

		root.setAttribute("hideFromPalette", _hideFromPalette ? "true" : "false");
		root.appendChild(exportDefaults(doc));
		return root;
	}
	
	/**
	 * Only the exact text "true" counts; a missing attribute reads as "" and gives false.
	 */
	protected static boolean getBooleanAttribute(Element defaults, String string) {
		String b = defaults.getAttribute(string);
		if ("true".equals(b))
			return true;
		return false;
	}
	
	/**
	 * The first child element of visElement with the tag, or null. A nested variant's own elements
	 * lie deeper, so they are not taken for the outer style's.
	 */
	protected static Element childElement(Element visElement, String tag) {
		for (Node n = visElement.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && n.getNodeName().equals(tag))
				return (Element) n;
		return null;
	}

	protected void setImportedDefault(ElementVisualization vis, Element defaults, String attribute, long flag) {
		if (getBooleanAttribute(defaults, attribute)) {
			vis.forceDefault(flag);
		}
	}
	
	/**
	 * Only ORs saved flags into vis and never clears any, so a flag that import cleared stays
	 * cleared unless the saved "defaults" element lists it. The attribute names must match the
	 * ones exportDefaults writes, including the lower-case "fillcolor" and "textcolor".
	 */
	protected void importDefaults(ElementVisualization vis, Element visElement) {
		NodeList dfs = visElement.getElementsByTagName("defaults");
		Element defaults = null;
		for (int i = 0; i < dfs.getLength(); i++)
			if (dfs.item(i).getParentNode() == visElement)
				defaults = (Element) dfs.item(i);
		if (defaults != null) {
			setImportedDefault(vis, defaults, "direction", FLAG_DEFAULT_DIRECTION);
			setImportedDefault(vis, defaults, "fillcolor", FLAG_DEFAULT_FILLCOLOR);
			setImportedDefault(vis, defaults,"font",FLAG_DEFAULT_FONT);
			setImportedDefault(vis, defaults,"horizAlign",FLAG_DEFAULT_HORIZONTAL_ALIGNMENT);
			setImportedDefault(vis, defaults,"labelMargin",FLAG_DEFAULT_LABEL_MARGIN);
			setImportedDefault(vis, defaults,"labelSource",FLAG_DEFAULT_LABEL_SOURCE);
			setImportedDefault(vis, defaults,"outlineWidth",FLAG_DEFAULT_OUTLINE_WIDTH);
			setImportedDefault(vis, defaults,"outlineColor",FLAG_DEFAULT_OUTLINECOLOR);
			setImportedDefault(vis, defaults,"outlineStyle",FLAG_DEFAULT_OUTLINESTYLE);
			setImportedDefault(vis, defaults,"replicateShape",FLAG_DEFAULT_REPLICATESHAPE);
			setImportedDefault(vis, defaults,"resizeToFitLabel", FLAG_DEFAULT_RESIZETOFIT_LABEL);
			setImportedDefault(vis, defaults,"shape",FLAG_DEFAULT_SHAPE);
			setImportedDefault(vis, defaults,"size",FLAG_DEFAULT_SIZE);
			setImportedDefault(vis, defaults,"textcolor",FLAG_DEFAULT_TEXTCOLOR);
			setImportedDefault(vis, defaults,"vertAlign",FLAG_DEFAULT_VERTICAL_ALIGNMENT);
			setImportedDefault(vis, defaults,"wordwrap",FLAG_DEFAULT_WORDWRAP);
			
		}
	}
	
	protected void exportDefaultAttribute(Element defaults, String attribute, long flag) {
		if (isDefaultPart(flag)) {
			defaults.setAttribute(attribute, "true");
		}
	}
	
	/**
	 * Exports which parts are set to default. Each default part gets an attribute with the value true; other
	 * parts get no attribute.
	 * 
	 * @param doc
	 * @return flag element that is a series of defaults
	 */
	public Element exportDefaults(Document doc) {
		// Flags for corner size and internal orientation are not written here, so they are not
		// restored on import. Every attribute name used here must match the one read in
		// importDefaults.
		Element defaults = doc.createElement("defaults");
		if (isDefaultPart(FLAG_DEFAULT_DIRECTION)) {
			defaults.setAttribute("direction", "true");
		}
		if (isDefaultPart(FLAG_DEFAULT_FILLCOLOR)) {
			defaults.setAttribute("fillcolor", "true");
		}
		if (isDefaultPart(FLAG_DEFAULT_FONT)) {
			defaults.setAttribute("font", "true");
		}
		if (isDefaultPart(FLAG_DEFAULT_HORIZONTAL_ALIGNMENT)) {
			defaults.setAttribute("horizAlign", "true");
		}
		if (isDefaultPart(FLAG_DEFAULT_LABEL_MARGIN)) {
			defaults.setAttribute("labelMargin", "true");
		}
		if (isDefaultPart(FLAG_DEFAULT_LABEL_SOURCE)) {
			defaults.setAttribute("labelSource", "true");
		}
		if (isDefaultPart(FLAG_DEFAULT_OUTLINE_WIDTH)) {
			defaults.setAttribute("outlineWidth", "true");
		}
		if (isDefaultPart(FLAG_DEFAULT_OUTLINECOLOR)) {
			defaults.setAttribute("outlineColor", "true");
		}
		if (isDefaultPart(FLAG_DEFAULT_OUTLINESTYLE)) {
			defaults.setAttribute("outlineStyle", "true");
		}
		if (isDefaultPart(FLAG_DEFAULT_REPLICATESHAPE)) {
			defaults.setAttribute("replicateShape", "true");
		}
		if (isDefaultPart(FLAG_DEFAULT_RESIZETOFIT_LABEL)) {
			defaults.setAttribute("resizeToFitLabel", "true");
		}
		if (isDefaultPart(FLAG_DEFAULT_SHAPE)) {
			defaults.setAttribute("shape", "true");
		}
		if (isDefaultPart(FLAG_DEFAULT_SIZE)) {
			defaults.setAttribute("size", "true");
		}
		if (isDefaultPart(FLAG_DEFAULT_TEXTCOLOR)) {
			defaults.setAttribute("textcolor", "true");
		}
		if (isDefaultPart(FLAG_DEFAULT_VERTICAL_ALIGNMENT)) {
			defaults.setAttribute("vertAlign", "true");
		}
		if (isDefaultPart(FLAG_DEFAULT_WORDWRAP)) {
			defaults.setAttribute("wordwrap", "true");
		}
		return defaults;
	}

	/**
	 * Exports the attributes specific to the subclass
	 * 
	 * @param doc Parent document
	 * @param root The root document to use as initial tree
	 */
	public void exportTypeSpecificVisualization(Document doc, Element root) {
		return;
	}

	/**
	 * Imports the visualization from the XML tree
	 * 
	 * @param visElement Starting point, parent
	 * @return The new visualization object
	 */
	public static ElementVisualization importVisualization(Element visElement) {
		// Rebuilds a visualization from the XML that export writes. Every setter below clears its
		// part's default flag, so importDefaults must run after all of them (see the end of this
		// method) to restore the flags that were saved. Each setter that changes a value also
		// fires $VisChanged$, which re-renders the previews. A missing or unrecognised "type"
		// attribute gives a GenericVisualization, because DOM getAttribute returns "" rather than
		// null.
		String visType = visElement.getAttribute("type");
		ElementVisualization vis = null;
		if (visType != null) {
			if (visType.equals(VIS_TYPE_PORT))
				vis = new PortVisualization();
			else if (visType.equals(VIS_TYPE_ROLE))
				vis = new RoleVisualization();
			else if (visType.equals(VIS_TYPE_COMPONENT))
				vis = new ComponentVisualization();
			else if (visType.equals(VIS_TYPE_CONNECTOR))
				vis = new ConnectorVisualization();
			else
				// VIS_TYPE_GENERAL
				vis = new GenericVisualization();
		}

		String hidden = visElement.getAttribute("hideFromPalette");
		if (hidden != null && hidden.equals("true"))
			vis._hideFromPalette = true;

		// getElementsByTagName searches all descendants in document order. item(0) finds the outer
		// shape because export writes it before any variant.
		Element shapeNode = (Element) visElement.getElementsByTagName("shape").item(0);
		vis.setShape(Shape.SHAPENAMES.indexOf(shapeNode.getAttribute("type")));
		// The diagram draws by the strategy, so the one registered under the shape's name is taken.
		for (String id : VisualizationStrategyManager.getStrategyIDs())
			if (shapeNode.getAttribute("type").equals(VisualizationStrategyManager.getStrategyDisplayName(id)))
				vis.setVisualizationStrategyKey(id);
		vis.setDirection(labelToDirection(shapeNode.getAttribute("direction")));
		// Boolean.valueOf is true only for "true", ignoring case.
		vis.setReplicateShape(Boolean.valueOf(shapeNode.getAttribute("replicate")));
		Integer outlineWidth = null;
		try {
			outlineWidth = Integer.valueOf(shapeNode.getAttribute("outlineWidth"));
		} catch (NumberFormatException e) {
			// absent or malformed: keep the current width
		}
		if (outlineWidth != null)
			vis.setOutlineWidth(outlineWidth);
		// An absent style (2.x style files) keeps the current one, as an absent width does.
		if (!shapeNode.getAttribute("outlineStyle").equals(""))
			vis.setOutlineStyle(labelToLineStyle(shapeNode.getAttribute("outlineStyle")));
		NodeList imageNodes = shapeNode.getElementsByTagName("image");
		for (int i = 0; i < imageNodes.getLength(); i++) {
			Element imageNode = (Element) imageNodes.item(i);
			if ((imageNode.getAttribute("type") != null && imageNode.getAttribute("type").equals("decoration"))
					|| !"".equals(imageNode.getAttribute("xRegion"))) {
				// Without region attributes, the decoration goes into the centre cell (1,1).
				int xRegion = 1;
				int yRegion = 1;
				if (imageNode.getAttribute("xRegion") != null && !"".equals(imageNode.getAttribute("xRegion"))) {
					xRegion = Integer.parseInt(imageNode.getAttribute("xRegion"));
					yRegion = Integer.parseInt(imageNode.getAttribute("yRegion"));
				}
				ByteArrayInputStream bis = importImageData(imageNode);
				ImageLoader iLoader = new ImageLoader();
				// Only the first frame that the loader returns is used.
				vis.setDecoration(new ManagedImage(new Image(Display.getDefault(), iLoader.load(bis)[0]), vis), xRegion, yRegion);
			} else {
				ByteArrayInputStream bis = importImageData(imageNode);
				ImageLoader iLoader = new ImageLoader();
				vis.setIcon(new Image(Display.getDefault(), iLoader.load(bis)[0]));
			}
		}

		Element fillColNode = (Element) shapeNode.getElementsByTagName("fillColor").item(0);
		vis.setFillColor(importColor(fillColNode));
		Element outlineColNode = (Element) shapeNode.getElementsByTagName("outlineColor").item(0);
		vis.setOutlineColor(importColor(outlineColNode));
		Element sizeNode = (Element) shapeNode.getElementsByTagName("size").item(0);
		vis.setSize(importSize(sizeNode));
		vis.setHeightResizeable(sizeNode.getAttribute("heightResizeable").equals("true"));
		// A non-empty "widtheResizeable" attribute takes precedence. Otherwise "widthResizeable",
		// the name export writes, is read.
		String s = sizeNode.getAttribute("widtheResizeable");
		if (s == null || s.length() == 0) {
			vis.setWidthResizeable(sizeNode.getAttribute("widthResizeable").equals("true"));
		}else {
			vis.setWidthResizeable(sizeNode.getAttribute("widtheResizeable").equals("true"));
		}
		vis.setPreserveAspectRatio(sizeNode.getAttribute("preserveAspectRatio").equals("true"));

		Element labelNode = (Element) visElement.getElementsByTagName("label").item(0);
		vis.setLabelSource(LabelOptions.LABELNAMES.indexOf(labelNode.getAttribute("source")));
		vis.setLabelHorizontalAlignment(HorizontalTextAlignmentOptions.HORIZALIGNNAMES.indexOf(labelNode
				.getAttribute("horizAlign")));
		vis.setLabelVerticalAlignment(VerticalTextAlignmentOptions.VERTALIGNNAMES.indexOf(labelNode
				.getAttribute("vertAlign")));
		vis.setWordwrap(labelNode.getAttribute("wordwrap").equals("true"));
		// A missing or non-numeric margin throws NumberFormatException out of the import.
		vis.setLabelMargin(Integer.parseInt(labelNode.getAttribute("margin")));
		if (vis.getLabelSource() == 4)
			vis.setLabelProperty(labelNode.getAttribute("property"));
		else if (vis.getLabelSource() == 6)
			vis.setLabelValue(labelNode.getAttribute("value"));
		fillColNode = (Element) labelNode.getElementsByTagName("labelColor").item(0);
		Color c = importColor(fillColNode);
		// Text colour and font are set only when present, so the class defaults stay otherwise.
		if (c != null)
			vis.setTextColor(c);

		Element fontNode = (Element) visElement.getElementsByTagName("font").item(0);
		Font f = importFont(fontNode);
		if (f != null)
			vis.setFont(f);

		// variants
		NodeList variants = visElement.getElementsByTagName("variant");
		for (int i = 0; i < variants.getLength(); i++) {
			Element variantNode = (Element) variants.item(i);
			String name = variantNode.getAttribute("name");
			String exclusive = variantNode.getAttribute("exclusive");
			Element condition = (Element) variantNode.getElementsByTagName("condition").item(0);
			VisualizationVariant var = new VisualizationVariant();
			var._name = name;
			var._exclusive = exclusive.equals("true");
			if (!condition.getAttribute("type").equals("contextual")) {
				var._operator = VisualizationVariant.OperatorT.operatorNameToValue(condition.getAttribute("operator"));
				var._property = condition.getAttribute("property");
				throw new RuntimeException("ElementVisualization.importVisualization dependancy on property value inspector must be reconciled.");
			} else {
				var._type = 1;
				var._contextType = condition.getAttribute("containedIn");
			}
			var._style = importVisualization((Element) variantNode.getElementsByTagName("visualization").item(0));
			vis.addVariant(var);
		}
		// subclass-specific parts
		vis.importTypeSpecificVisualization(visElement);
		// This must stay after every setter call above. Setters clear default flags, and
		// importDefaults only sets flags again, never clears them.
		vis.importDefaults(vis, visElement);
		vis.firePropertyChange("$VisChanged$", vis);
		return vis;
	}

	/**
	 * The image node's first child must be the CDATA written by export. Negative lengths are
	 * rejected. At most min(length, remaining tokens) bytes are read, so extra tokens are ignored
	 * and a short list gives a shorter array. Each number is narrowed to a byte, so "-1" and "255"
	 * both give 0xFF.
	 */
	private static ByteArrayInputStream importImageData(Element imageNode) {
		CDATASection imageData = (CDATASection) imageNode.getChildNodes().item(0);
		StringTokenizer tokens = new StringTokenizer(imageData.getData(), ",");
		int length = Integer.parseInt(tokens.nextToken());
		if (length < 0) {
			throw new IllegalArgumentException("Invalid image data length: " + length);
		}
		byte[] bytes = new byte[Math.min(length, tokens.countTokens())];
		int index = 0;
		while (tokens.hasMoreTokens() && index < bytes.length) {
			String s = tokens.nextToken();
			bytes[index++] = (byte) (Integer.parseInt(s));
		}
		ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
		return bis;
	}

	/**
	 * Any special attributes such as connector orientation to be extracted from the XML tree
	 * 
	 * @param visElement Parent
	 */
	public void importTypeSpecificVisualization(Element visElement) {
		return;
	}

	@Override
	public void firePropertyChange(String prop, Object newValue) {
		// Every property change rebuilds the preview and the small image before listeners are
		// told, so listeners always find images that match the new values. With a null type, the
		// preview label uses the placeholder "type".
		resetPreview(null);
		resetSmallImage();
		super.firePropertyChange(prop, newValue);
	}

	/**
	 * Clean up when the visualization style value is deleted
	 */
	public void dispose() {
		// Releases the previews, then only unlinks this from the decorations without disposing
		// them.
		if (_preview != null) {
			_preview.dispose(this);
		}
		if (_previewNoLabel != null) {
			_previewNoLabel.dispose(this);
		}
		if (_smallImage != null) {
			_smallImage.dispose(this);
		}
		_preview = null;
		_previewNoLabel = null;
		_smallImage = null;
		for (int i = 0; i < _decorations.length; i++) {
			for (int j = 0; j < _decorations[i].length; j++) {
				if (_decorations[i][j] != null) {
					_decorations[i][j].removeListener(this);
				}
			}
		}
	}

	/**
	 * Indicates if this visualization style should be hidden from the diagram palette
	 * 
	 * @return should be hidden
	 */
	public boolean isHiddenFromPalette() {
		return _hideFromPalette;
	}

	/**
	 * set if the visualization should be hidden from the palette
	 * 
	 * @param hide Should be discarded from palette
	 */
	public void setHiddenFromPalette(boolean hide) {
		// Fires even when the value does not change.
		_hideFromPalette = hide;
		firePropertyChange("$VisChanged$", this);
	}

	/**
	 * Should the container resize to fit the label
	 * 
	 * @return Should resize
	 */
	public boolean shouldResizeToFitLabel() {
		// The label cannot make the shape grow when there is no label (source 1) or when it sits
		// outside the shape (alignment 4 or 5).
		if (!_resizeToFitLabel || getLabelSource() == 1
				|| getLabelHorizontalAlignment() == 4
				|| getLabelHorizontalAlignment() == 5
				|| getLabelVerticalAlignment() == 4
				|| getLabelVerticalAlignment() == 5)
			return false;
		return true;
	}

	/**
	 * Set if the container should resize to fit the label
	 * 
	 * @param resizeToFitLabel
	 */
	public void setResizeToFitLabel(boolean resizeToFitLabel) {
		// Sets the field only: it fires no event and leaves the default flag untouched.
		this._resizeToFitLabel = resizeToFitLabel;
	}

	/**
	 * Only events from registered super visualizations are blended. Firing again afterwards passes
	 * the change down to visualizations that use this one as their super.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		// A super visualization is changing
		if (evt.getProperty().equals("$VisChanged$")) {
			if (_superVisualizations.contains(evt.getSource())) {
				blendVisualization((ElementVisualization) evt.getSource(), true);
				// notify subs that var has changed
				firePropertyChange("$VisChanged$", this);
			}
		}
	}

	/**
	 * Indicates if this visualization was created with built-in defaults
	 * 
	 * @return 
	 */
	public boolean isDefault() {
		return _isDefault;
	}

	/**
	 * Add a new super visualization, think of a generic visualization, for the generals. This can be thought of as a single
	 * linked-list of vis styles. However, this represents a tree of objects. See blendVisualization.
	 * 
	 * @param vis The visualization object to inherit properties from
	 */
	public void addSuperVisualization(ElementVisualization vis) {
		// A set, so adding the same super twice registers it only once here.
		_superVisualizations.add(vis);
		VisualizationManager.addChangeListener(vis, this);
	}

	/**
	 * Remove a super visualization
	 * 
	 * @param vis The vis to un-link
	 */
	public void removeSuperVisualization(ElementVisualization vis) {
		_superVisualizations.remove(vis);
		VisualizationManager.removeChangeListener(vis, this);
	}

	/**
	 * Generate a key, based on the current properties such that it is unique given the key. The key corresponds to an image
	 * possibly used as a preivew in the diagram representation to the shapes.
	 * 
	 * @return A unique string from style properties
	 */
	protected String generateKey() {
		// Two visualizations that build the same key share one stored preview and small image
		// through ManagedImage.store/get. Anything that changes the rendered image must be
		// appended here, or two differing styles would reuse the same cached picture. The label
		// value is appended only for source 6, the only source that draws it.
		StringBuffer key = new StringBuffer("vis");
		key.append(_cornerSize);
		key.append(_direction);
		key.append(_fillColor.toString());
		key.append(_font.toString());
		key.append(_labelHorizontalAlignment);
		key.append(_labelMargin);
		key.append(_labelSource);
		if (_labelSource == 6)
			key.append(_labelValue);
		if (_labelSource == 4)
			key.append(_labelProperty);
		key.append(_labelWordwrap);
		key.append(_replicateShape);
		key.append(_labelVerticalAlignment);
		key.append(_textColor.toString());
		key.append(_outlineColor.toString());
		key.append(_outlineStyle);
		key.append(_outlineWidth);

		key.append(_size.toString());
		key.append(_shape);
		
		key.append(this.getVisualizationStrategyKey());
		return key.toString();
	}

	/**
	 * Identity comparison; clearing the field makes the matching getter rebuild on its next call.
	 */
	public void imageDisposed(ManagedImage image) {
		if (image == _preview) {
			_preview = null;
		}

		if (image == _previewNoLabel) {
			_previewNoLabel = null;
		}

		if (image == _smallImage) {
			_smallImage = null;
		}
		
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				if (image == _decorations[i][j]) {
					_decorations[i][j] = null;
				}
			}
		}
	}
	
	private IAcmeElementType m_sourceType;
	public void setSource(IAcmeElementType type) {
		m_sourceType = type;
	}
	
	public IAcmeElementType getSource() {
		return m_sourceType;
	}
	
	/**
	 * Each release is guarded on its own, so a failure in one does not stop the others.
	 */
	@Override
	protected void finalize() throws Throwable {
		if (_smallImage != null) {
			try {
				_smallImage.dispose(this);
			} catch (Exception e) {
				Debug.errorln(e);
			}
		}
		_smallImage = null;
		if (_preview != null) {
			try {
				_preview.dispose(this);
			} catch (Exception e) {
				Debug.errorln(e);
			}
		}
		_preview = null;
		if (_previewNoLabel != null) {
			try {
				_previewNoLabel.dispose(this);
			} catch (Exception e) {
				Debug.errorln(e);
			}
		}
		_previewNoLabel = null;
		super.finalize();
	}

	/**
	 * Of the attributes, only DRAWING_SIZE is exposed; every other lookup reports that the key is
	 * absent.
	 */
	public boolean getBoolean(String key) {
		return false;
	}

	public Dimension getDimension(String key) {
		if (key.equals("DRAWING_SIZE")) {
			return this.getSize();
		}
		return null;
	}

	public double getDouble(String key) {
		return 0.0;
	}

	public Object getObject(String key) {
		return null;
	}

	public Point getPoint(String key) {
		return null;
	}

	public Rectangle getRectangle(String key) {
		return null;
	}

	public String getString(String key) {
		return null;
	}

	public boolean hasBoolean(String key) {
		return false;
	}

	public boolean hasDimension(String key) {
		if (key.equals("DRAWING_SIZE")) {
			return true;
		}
		return false;
	}

	public boolean hasDouble(String key) {
		return false;
	}

	public boolean hasObject(String key) {
		return false;
	}

	public boolean hasPoint(String key) {
		return false;
	}

	public boolean hasRectangle(String key) {
		return false;
	}

	public boolean hasString(String key) {
		return false;
	}
	
}
