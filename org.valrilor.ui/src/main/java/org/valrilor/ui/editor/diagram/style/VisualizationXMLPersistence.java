/*
 * Converts a diagram element's visualization style to and from a "visualization" XML subtree, and
 * rebuilds the style object from that subtree. The reader picks a visualization subclass from the
 * root's "type" attribute. It then reads shape, label, font and variant data, reading each
 * variant's nested style by calling itself, and finishes with the subclass-specific settings. The
 * writer follows the same steps in reverse, and its type-specific exporters set the "type"
 * attribute. The reader nearly always takes the first element of a tag name in document order.
 * Because of that, the order in which the writer appends children decides which element each read
 * finds. The static helpers come in matching import/export pairs, so each value's text form must
 * be the same on both sides.
 */
package org.valrilor.ui.editor.diagram.style;

import com.swtdesigner.SWTResourceManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;

import org.valrilor.acme.core.extension.IAcmeElementExtension;
import org.valrilor.acme.core.resource.datapersistence.IAcmePersistentXMLData;
import org.valrilor.ui.AcmeUIPlugin;
import org.valrilor.ui.editor.diagram.style.constant.HorizontalTextAlignmentOptions;
import org.valrilor.ui.editor.diagram.style.constant.LabelOptions;
import org.valrilor.ui.editor.diagram.style.constant.Orientation;
import org.valrilor.ui.editor.diagram.style.constant.SideOptions;
import org.valrilor.ui.editor.diagram.style.constant.VerticalTextAlignmentOptions;
import org.valrilor.ui.editor.diagram.util.ManagedImage;
import org.valrilor.ui.util.LanguagePackHelper;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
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
 * This class is an <code>IAcmePersistentXMLData</code> that stores element
 * visualization styles as XML under the user data key
 * "element-visualization".
 */
public class VisualizationXMLPersistence implements IAcmePersistentXMLData
  {
    /**
     * Written to the root's "type" attribute by the matching type-specific exporter and compared
     * on read. Any other value, including the empty string DOM returns for a missing attribute,
     * gives a GenericVisualization.
     */
    private static final String VIS_TYPE_PORT = "PORT";
    
    private static final String VIS_TYPE_ROLE = "ROLE";
    
    private static final String VIS_TYPE_COMPONENT = "COMPONENT";
    
    private static final String VIS_TYPE_CONNECTOR = "CONNECTOR";
    
    /**
     * Attribute name for the strategy key on the "shape" element. The writer and the reader both
     * use this constant.
     */
    private static final String VISUALIZATION_STRATEGY_KEY = "visualizationStrategyKey";
    public static final String VERSION_NUMBER = "3.0";
    
    @Override
    public String getUserDataKey()
      {
        return "element-visualization";
      }
    
    @Override
    public String getResourceType()
      {
        return "mtd";
      }
    
    @Override
    public int getPersistorVersion()
      {
        // The reader does not look at the version number itself. It only passes it on unchanged to
        // the nested variant reads.
        return 1;
      }
    
    @Override
    public IAcmeElementExtension updateUserDataFromXML(IAcmeElementExtension userData, Element xmlElement, int version)
      {
        // expects a <visualization type="..."> child element holding shape, label, font
        // and variant elements plus the type-specific settings
        Element root = ((Element) xmlElement.getElementsByTagName("visualization").item(0));
        String visType = root.getAttribute("type");
        ElementVisualization vis = null;
        // DOM getAttribute returns "" rather than null for a missing attribute, so the test here
        // always passes. For example, type="CONNECTOR" gives a ConnectorVisualization, while a
        // style written with no type attribute falls through to GenericVisualization.
        if ( visType != null )
          {
            if ( visType.equals(VIS_TYPE_PORT) )
                vis = new PortVisualization();
            else if ( visType.equals(VIS_TYPE_ROLE) )
                vis = new RoleVisualization();
            else if ( visType.equals(VIS_TYPE_COMPONENT) )
                vis = new ComponentVisualization();
            else if ( visType.equals(VIS_TYPE_CONNECTOR) )
                vis = new ConnectorVisualization();
            else vis = new GenericVisualization();
          }
        // Only the exact text "true" hides the style from the palette. "false", any other text or
        // a missing attribute leave the style's existing setting.
        String hidden = root.getAttribute("hideFromPalette");
        if ( hidden != null && hidden.equals("true") )
            vis.setHiddenFromPalette(true);
                
        // The writer appends the root's own "shape" before any variant, and variants hold their
        // own shapes, so the first match in document order is the root's.
        Element shapeNode = (Element) root.getElementsByTagName("shape").item(0);
        vis.setVisualizationStrategyKey(shapeNode.getAttribute(VISUALIZATION_STRATEGY_KEY));
        vis.setDirection(labelToDirection(shapeNode.getAttribute("direction")));
        // Boolean.valueOf is true only for "true", ignoring case, so a missing attribute reads as
        // false.
        vis.setReplicateShape(Boolean.valueOf(shapeNode.getAttribute("replicate")));
        Integer outlineWidth = null;
        try
          {
            // A missing attribute gives "", which throws here and leaves outlineWidth null.
            outlineWidth = Integer.valueOf(shapeNode.getAttribute("outlineWidth"));
          }
        catch (NumberFormatException e)
          {
            // missing or malformed width keeps the default
          }
        if ( outlineWidth != null ) vis.setOutlineWidth(outlineWidth);
        vis.setOutlineStyle(labelToLineStyle(shapeNode.getAttribute("outlineStyle")));
        // Every "image" element below the shape is visited, so each stored decoration slot and the
        // icon are all restored in one pass.
        NodeList imageNodes = shapeNode.getElementsByTagName("image");
        for ( int i = 0; i < imageNodes.getLength(); i++ )
          {
            Element imageNode = (Element) imageNodes.item(i);
            // Decorations are written with type "decoration" and region attributes; the icon is
            // written with type "icon" and no region. Either test picks out a decoration.
            if ( imageNode.getAttribute("type") != null && imageNode.getAttribute("type").equals("decoration")
                || !"".equals(imageNode.getAttribute("xRegion")) )
              {
                // Region 1,1 is used when a decoration has no region attributes. When xRegion is
                // present, yRegion is parsed too and must be numeric. For example, xRegion="2" and
                // yRegion="0" call setDecoration(..., 2, 0), the slot the writer took from
                // _decorations[2][0].
                int xRegion = 1, yRegion = 1;
                if ( imageNode.getAttribute("xRegion") != null && !("".equals(imageNode.getAttribute("xRegion"))) )
                  {
                    xRegion = Integer.parseInt(imageNode.getAttribute("xRegion"));
                    yRegion = Integer.parseInt(imageNode.getAttribute("yRegion"));
                  }
                // ImageLoader finds the format from the bytes, so GIF and BMP fallback data both
                // load. Only the first frame [0] is used, and the image is created on the default
                // display.
                ByteArrayInputStream bis = importImageData(imageNode);
                ImageLoader iLoader = new ImageLoader();
                vis.setDecoration(new ManagedImage(new Image(Display.getDefault(), iLoader.load(bis)[0]), vis), xRegion, yRegion);
              }
            else
              {
                ByteArrayInputStream bis = importImageData(imageNode);
                ImageLoader iLoader = new ImageLoader();
                vis.setIcon(new Image(Display.getDefault(), iLoader.load(bis)[0]));
              }
          }
        // importColor returns null when the element is missing, and black when a channel is not
        // numeric.
        Element fillColNode = (Element) shapeNode.getElementsByTagName("fillColor").item(0);
        vis.setFillColor(importColor(fillColNode));
        Element outlineColNode = (Element) shapeNode.getElementsByTagName("outlineColor").item(0);
        vis.setOutlineColor(importColor(outlineColNode));
        // importSize returns 0x0 for non-numeric width or height. The next lines then read the
        // resize flags from this same element.
        Element sizeNode = (Element) shapeNode.getElementsByTagName("size").item(0);
        vis.setSize(importSize(sizeNode));
        // Only "true" turns the flag on. A missing attribute reads as "", which is false.
        vis.setHeightResizeable(sizeNode.getAttribute("heightResizeable").equals("true"));
        String s = sizeNode.getAttribute("widthResizeable");
        if ( s == null || s.length() == 0 )
          {
            vis.setWidthResizeable(sizeNode.getAttribute("widthResizeable").equals("true"));
          }
        else
          vis.setWidthResizeable(sizeNode.getAttribute("widthResizeable").equals("true"));
        // Same rule: only the exact text "true" sets preserveAspectRatio.
        vis.setPreserveAspectRatio(sizeNode.getAttribute("preserveAspectRatio").equals("true"));
        
        Element labelNode = (Element) root.getElementsByTagName("label").item(0);
        // The writer stores the name at a list position and this reads it back with indexOf, so
        // the list order must be the same on both sides. A name that is not in the list gives -1.
        vis.setLabelSource(LabelOptions.LABELNAMES.indexOf(labelNode.getAttribute("source")));
        vis.setLabelHorizontalAlignment(HorizontalTextAlignmentOptions.HORIZALIGNNAMES.indexOf(labelNode
                .getAttribute("horizAlign")));
        vis.setLabelVerticalAlignment(VerticalTextAlignmentOptions.VERTALIGNNAMES.indexOf(labelNode
            .getAttribute("vertAlign")));
        vis.setWordwrap(labelNode.getAttribute("wordwrap").equals("true"));
        // The margin must be numeric. A missing or malformed value throws NumberFormatException
        // out of this reader.
        vis.setLabelMargin(Integer.parseInt(labelNode.getAttribute("margin")));
        // Source index 4 carries a "property" attribute and index 6 a literal "value" attribute.
        // The writer stores neither for any other source.
        if ( vis.getLabelSource() == 4 )
          {
            vis.setLabelProperty(labelNode.getAttribute("property"));
          }
        else if ( vis.getLabelSource() == 6 )
          {
            vis.setLabelValue(labelNode.getAttribute("value"));
          }
        fillColNode = (Element) labelNode.getElementsByTagName("labelColor").item(0);
        // A null color means no labelColor element was found, and then the text color keeps its
        // default.
        Color color = importColor(fillColNode);
        if ( color != null )
            vis.setTextColor(color);
        
        Element fontNode = (Element) root.getElementsByTagName("font").item(0);
        // importFont returns null only when there is no font element. An empty font element still
        // yields a font with default name and size.
        Font font = importFont(fontNode);
        if ( font != null )
            vis.setFont(font);
        
        // variants
        NodeList variants = root.getElementsByTagName("variant");
        // getElementsByTagName matches "variant" elements at any depth below root, in document
        // order.
        for ( int i = 0; i < variants.getLength(); i++ )
          {
            Element variantNode = (Element) variants.item(i);
            String name = variantNode.getAttribute("name");
            String exclusive = variantNode.getAttribute("exclusive");
            Element condition = (Element) variantNode.getElementsByTagName("condition").item(0);
            
            VisualizationVariant variant = new VisualizationVariant();
            variant._name = name;
            // Only the exact text "true" makes the variant exclusive.
            variant._exclusive = exclusive.equals("true");
            // The writer sets type="contextual" only for contextual conditions. A property
            // condition has no type attribute, reads as "", and takes the else branch.
            if ( condition.getAttribute("type").equals("contextual") )
              {
                variant._type = 1;
                variant._contextType = condition.getAttribute("containedIn");
              }
            else
              {
                // The operator name is turned back into its value by
                // VisualizationVariant.OperatorT, the counterpart of the operator's toString
                // output that the writer stores.
                variant._operator = VisualizationVariant.OperatorT.operatorNameToValue(condition
                    .getAttribute("operator"));
                variant._property = condition.getAttribute("property");
                try 
                  {
                    variant._value = LanguagePackHelper.defaultLanguageHelper().propertyValueFromString(condition.getAttribute("value"), null);
                  }
                catch (Exception e) 
                  {   
                    // There was an error parsing value. Will leave null.
                  }
              }
            // Each variant's style is read recursively from the "visualization" element nested in
            // the variant (the reader looks below the element it is given), with the same version.
            variant._style = (ElementVisualization) updateUserDataFromXML(null, variantNode, version);
            vis.addVariant(variant);

          }
        
        // The instanceof chain matches the type attribute checked above. A GenericVisualization
        // has no type-specific settings to read.
        if ( vis instanceof ComponentVisualization )
          {
            importComponentSpecificVisualization(root, (ComponentVisualization) vis);
          }
        else if ( vis instanceof ConnectorVisualization )
          {
            importConnectorSpecificVisualization(root, (ConnectorVisualization) vis);
          }
        else if ( vis instanceof PortVisualization )
          {
            importPortSpecificVisualization(root, (PortVisualization) vis);
          }
        else if ( vis instanceof RoleVisualization )
          {
            importRoleSpecificVisualization(root, (RoleVisualization) vis);
          }
        
        // Runs after every field above has been read, with the same root element, so it sees the
        // fully loaded style.
        vis.importDefaults(vis, root);
        // Fired once the style is complete, so listeners see every setting loaded above together.
        vis.firePropertyChange("$VisChanged$", vis);
        return vis;
      }
    
    @Override
    public void updateXMLFromUserData(IAcmeElementExtension userData, Element xmlElement)
      {
        // writes a <visualization> child element holding shape (images as comma-separated
        // byte lists in CDATA, colors, size), label, font, variants and type-specific settings
        
        ElementVisualization viz = (ElementVisualization) userData;

        // The element is created in xmlElement's owner document and appended at once, so each call
        // adds one more "visualization" child. The reader only uses the first.
        Document doc = xmlElement.getOwnerDocument();
        Element root = doc.createElement("visualization");
        xmlElement.appendChild(root);
        
        Element shapeNode = doc.createElement("shape");
        shapeNode.setAttribute(VISUALIZATION_STRATEGY_KEY, viz.getVisualizationStrategyKey());
        // The direction and line style go through the string helpers below. A value those helpers
        // do not recognise is written as "None" and reads back as 0.
        shapeNode.setAttribute("direction", directionToString(viz._direction));
        shapeNode.setAttribute("replicate", viz._replicateShape ? "true" : "false");
        shapeNode.setAttribute("outlineStyle", lineStyleToString(viz._outlineStyle));
        // Written as a plain decimal string, which the reader parses with Integer.valueOf.
        shapeNode.setAttribute("outlineWidth", new Integer(viz._outlineWidth).toString());
        // Only a set icon is written. The reader treats an "image" element as the icon when it is
        // neither typed "decoration" nor given an xRegion.
        if ( viz._image != null )
          {
            ImageLoader iLoader = new ImageLoader();
            // ImageLoader saves the frames in its data array; here that array holds the icon's
            // single ImageData.
            iLoader.data = new ImageData[] { viz._image.getImageData() };
            ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
            try
              {
                iLoader.save(imageStream, SWT.IMAGE_GIF);
              }
            catch (Exception ex)
              {
                // Clearing the stream drops any partial GIF bytes, so the size check below sees 0
                // and saves BMP instead.
                imageStream.reset();
              }
            // As with decorations, the icon is stored as BMP when GIF encoding throws or, as SWT
            // on GTK does for a 24/32-bit image, writes no bytes.
            if ( imageStream.size() == 0 )
                iLoader.save(imageStream, SWT.IMAGE_BMP);
            // The encoding is the byte count and then each signed byte, each followed by a comma.
            // For example, bytes {-1, 0, 12} become "3,-1,0,12,". importImageData casts each value
            // back with (byte).
            byte[] bytes = imageStream.toByteArray();
            String theBytes = new Integer(bytes.length).toString() + ",";
            for (int k = 0; k < bytes.length; k++)
              theBytes += bytes[k] + ",";
            CDATASection text = doc.createCDATASection(theBytes);
            Element imageNode = doc.createElement("image");
            imageNode.appendChild(text);
            imageNode.setAttribute("type", "icon");
            shapeNode.appendChild(imageNode);
          }
        
        // The decorations form a 3x3 grid. The first index is written as xRegion and the second as
        // yRegion, and only non-null slots are stored.
        for (int i = 0; i < 3; i++)
          {
            for (int j = 0; j < 3; j++)
              {
                if ( viz._decorations[i][j] != null )
                  {
                    ImageLoader iLoader = new ImageLoader();
                    iLoader.data = new ImageData[] { viz._decorations[i][j].getImageData() };
                    ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
                    try
                      {
                        iLoader.save(imageStream, SWT.IMAGE_GIF);
                      }
                    catch (Exception ex)
                      {
                        imageStream.reset();
                      }
                    // If GIF encoding throws for this image data, or writes no bytes (SWT on GTK
                    // for a 24/32-bit image), the decoration is stored as BMP instead. The reader
                    // detects the format from the bytes, so either form loads.
                    if ( imageStream.size() == 0 )
                        iLoader.save(imageStream, SWT.IMAGE_BMP);
                    // Same "count,b0,b1,..." encoding as the icon, so importImageData reads both.
                    byte[] bytes = imageStream.toByteArray();
                    String theBytes = new Integer(bytes.length).toString() + ",";
                    for (int k = 0; k < bytes.length; k++)
                      {
                        byte b = bytes[k];
                        theBytes += b + ",";
                      }
                    CDATASection text = doc.createCDATASection(theBytes);
                    Element imageNode = doc.createElement("image");
                    imageNode.appendChild(text);
                    imageNode.setAttribute("type", "decoration");
                    // The slot indices are stored so that the reader puts the decoration back into
                    // the same grid slot.
                    imageNode.setAttribute("xRegion", new Integer(i).toString());
                    imageNode.setAttribute("yRegion", new Integer(j).toString());
                    shapeNode.appendChild(imageNode);
                  }
              }
          }

        Element fillColorNode = doc.createElement("fillColor");
        // exportColor reads the color's channels directly, so the fill, outline and text colors
        // must all be non-null when this runs.
        exportColor(viz._fillColor, fillColorNode);
        shapeNode.appendChild(fillColorNode);
        Element outlineColorNode = doc.createElement("outlineColor");
        exportColor(viz._outlineColor, outlineColorNode);
        shapeNode.appendChild(outlineColorNode);
        
        Element sizeNode = doc.createElement("size");
        // exportSize reads width and height from the Dimension, so _size must be non-null.
        exportSize(viz._size, sizeNode);
        sizeNode.setAttribute("heightResizeable", viz._heightResizeable ? "true" : "false");
        sizeNode.setAttribute("widthResizeable", viz._widthResizeable ? "true" : "false");
        sizeNode.setAttribute("preserveAspectRatio", viz._preserveAspectRatio ? "true" : "false");
        shapeNode.appendChild(sizeNode);
        root.appendChild(shapeNode);
        
        Element labelNode = doc.createElement("label");
        // Each index is turned into a name with get, and the reader turns the name back with
        // indexOf. The index must be a valid position in its list.
        labelNode.setAttribute("source", (String) LabelOptions.LABELNAMES.get(viz._labelSource));
        labelNode.setAttribute("horizAlign", (String) HorizontalTextAlignmentOptions.HORIZALIGNNAMES
            .get(viz._labelHorizontalAlignment));
        labelNode.setAttribute("vertAlign", (String) VerticalTextAlignmentOptions.VERTALIGNNAMES
            .get(viz._labelVerticalAlignment));
        labelNode.setAttribute("wordwrap", viz.getWordwrap() ? "true" : "false");
        labelNode.setAttribute("margin", new Integer(viz._labelMargin).toString());
        // These are the same source indices the reader checks: 4 stores the property name and 6
        // the literal value.
        if ( viz._labelSource == 4 )
          {
            labelNode.setAttribute("property", viz._labelProperty);
          }
        else if ( viz._labelSource == 6 )
          {
            labelNode.setAttribute("value", viz._labelValue);
          }
        Element labelColNode = doc.createElement("labelColor");
        exportColor(viz._textColor, labelColNode);
        labelNode.appendChild(labelColNode);
        root.appendChild(labelNode);
        
        Element fontNode = doc.createElement("font");
        // exportFont writes nothing for a null font. The empty element that results reads back as
        // the plugin's default font name at height 10.
        exportFont(viz._font, fontNode);
        root.appendChild(fontNode);
        
        // variants
        for (Iterator i = viz._variants.iterator(); i.hasNext();)
          {
            // Each variant becomes a "variant" element holding a "condition" element and the
            // variant's own nested style.
            VisualizationVariant v = (VisualizationVariant) i.next();
            
            Element variantNode = doc.createElement("variant");
            variantNode.setAttribute("name", v._name);
            variantNode.setAttribute("exclusive", v._exclusive ? "true" : "false");
            Element conditionNode = doc.createElement("condition");
            // Type 0 writes a property condition with no "type" attribute, which the reader's else
            // branch handles. Type 1 writes type="contextual". Any other type leaves an empty
            // condition, which reads back as a property condition.
            if ( v._type == 0 )
              {
                conditionNode.setAttribute("property", v._property);
                conditionNode.setAttribute("operator", v._operator.toString());
                
                try 
                  {
                    // The value is turned into text by the default language helper. If that
                    // throws, no "value" attribute is written.
                    conditionNode.setAttribute("value", LanguagePackHelper.defaultLanguageHelper().propertyValueToString(v._value, null));
                  }
                catch (Exception e) 
                  {   
                    // The value could not be converted; the attribute is left unset.
                  }
              }
            else if ( v._type == 1 )
              {
                conditionNode.setAttribute("containedIn", v._contextType);
                conditionNode.setAttribute("type", "contextual");
              }
            variantNode.appendChild(conditionNode);
            // The reader looks for a "visualization" element inside each variant, so the exported
            // style must supply one.
            variantNode.appendChild(v._style.export(doc));
            root.appendChild(variantNode);
          }
        
        // These exporters append their settings after the variants and set the root's "type"
        // attribute. A GenericVisualization gets neither.
        if ( viz instanceof ComponentVisualization )
          {
            exportComponentSpecificVisualization(doc, root, (ComponentVisualization) viz);
          }
        else if ( viz instanceof ConnectorVisualization )
          {
            exportConnectorSpecificVisualization(doc, root, (ConnectorVisualization) viz);
          }
        else if ( viz instanceof PortVisualization )
          {
            exportPortSpecificVisualization(doc, root, (PortVisualization) viz);
          }
        else if ( viz instanceof RoleVisualization )
          {
            exportRoleSpecificVisualization(doc, root, (RoleVisualization) viz);
          }
        // The variants are moved behind the type-specific settings: the reader finds those by tag
        // name anywhere below the root, so the variants' own must come after them.
        LinkedList<Node> variantNodes = new LinkedList<Node>();
        // The variants are collected first because appendChild moves a node to the end. Moving one
        // during the sibling walk would leave getNextSibling null, and the walk would stop after
        // the first variant.
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
            if ( n.getNodeName().equals("variant") ) variantNodes.add(n);
        for (Node n : variantNodes)
            root.appendChild(n);
        // Set last, on the root element. The reader checks it for the exact text "true".
        root.setAttribute("hideFromPalette", viz.isHiddenFromPalette() ? "true" : "false");
      }
    
    /**
     * Each channel is written as a decimal number, 0 to 255 for an SWT Color. col must not be
     * null.
     */
    private static void exportColor(Color col, Element el)
      {
        el.setAttribute("red", new Integer(col.getRed()).toString());
        el.setAttribute("green", new Integer(col.getGreen()).toString());
        el.setAttribute("blue", new Integer(col.getBlue()).toString());
      }
    
    /**
     * A missing element gives null. Any channel that does not parse gives black. For example,
     * red="255" green="0" blue="" returns getColor(0,0,0).
     */
    private static Color importColor(Element el)
      {
        if ( el == null ) return null;
        try
          {
            int r = Integer.parseInt(el.getAttribute("red"));
            int g = Integer.parseInt(el.getAttribute("green"));
            int b = Integer.parseInt(el.getAttribute("blue"));
            return SWTResourceManager.getColor(r,g,b);
          }
        catch (NumberFormatException e)
          {
            return SWTResourceManager.getColor(0,0,0);
          }
      }
    
    /**
     * Writes width and height as decimal attributes, which importSize parses back.
     */
    private static void exportSize(Dimension size, Element el)
      {
        el.setAttribute("width", new Integer(size.width).toString());
        el.setAttribute("height", new Integer(size.height).toString());
      }
    
    /**
     * A missing element gives null. A non-numeric width or height gives a 0x0 Dimension, not an
     * exception.
     */
    private static Dimension importSize(Element el)
      {
        if ( el == null ) return null;
        try
          {
            return new Dimension(Integer.parseInt(el.getAttribute("width")), Integer.parseInt(el
                .getAttribute("height")));
          }
        catch (NumberFormatException e)
          {
            return new Dimension(0, 0);
          }
      }
    
    /**
     * Only the first FontData is stored. A null font writes no attributes at all, and importFont
     * fills in defaults for them.
     */
    private static void exportFont(Font font, Element el)
      {
        if ( font == null ) return;
        FontData fd = font.getFontData()[0];
        String name = fd.getName();
        try
          {
            name = new String(name.getBytes("utf-8"));
          }
        catch (Exception e)
          {
            e.printStackTrace();
          }
        el.setAttribute("name", name);
        el.setAttribute("height", new Integer(fd.getHeight()).toString());
        el.setAttribute("bold", ((fd.getStyle() & SWT.BOLD) == 1 ? "true" : "false"));
        el.setAttribute("italics", ((fd.getStyle() & SWT.ITALIC) != 0 ? "true" : "false"));
      }
    
    /**
     * Missing values fall back to defaults. For example, name="" height="" bold="true" italics=""
     * gives getFont(the plugin default font name, 10, SWT.BOLD).
     */
    private static Font importFont(Element el)
      {
        if ( el == null ) return null;
        String name = el.getAttribute("name");
        if ( name.equals("") ) name = AcmeUIPlugin.getDefaultFontName();
        int height = 10;
        try
          {
            height = Integer.parseInt(el.getAttribute("height"));
          }
        catch (NumberFormatException e)
          {
            height = 10;
          }
        int style = 0x00;
        if ( el.getAttribute("bold").equals("true") )
          {
            style |= SWT.BOLD;
          }
        if ( el.getAttribute("italics").equals("true") )
          {
            style |= SWT.ITALIC;
          }
        if ( style == 0 ) style = SWT.NORMAL;
        return SWTResourceManager.getFont(name, height, style);
      }
    
    /**
     * Returns true only for a present element whose "on" attribute is "true", ignoring case. A
     * null element reads as false.
     */
    static boolean importOn(Element el)
      {
        if ( el != null && el.getAttribute("on").equalsIgnoreCase("true") )
            return true;
        else
            return false;
      }
    
    /**
     * Reads the "orientation" attribute: 0 for "in", 1 for "out", -1 otherwise.
     */
    static int importOrientation(Element el)
      {
        if ( el != null && el.getAttribute("orientation").equalsIgnoreCase("in") )
            return 0;
        else if ( el != null && el.getAttribute("orientation").equalsIgnoreCase("out") )
            return 1;
        else return -1;
      }
    
    /**
     * Splits the semicolon-separated "allowedTypes" attribute; null if the element is missing.
     */
    static LinkedList importAllowedTypes(Element el)
      {
        // For example, "a;b" gives [a, b]. An empty attribute splits to a list holding one empty
        // string, and a missing element gives null.
        LinkedList result = null;
        if ( el != null )
          {
            String allowedTypes = el.getAttribute("allowedTypes");
            String[] typeList = allowedTypes.split(";");
            result = new LinkedList();
            for (int i = 0; i < typeList.length; i++)
              {
                result.add(typeList[i]);
              }
          }
        return result;
      }
    
    /**
     * Joins the names with ";", so [a, b] becomes "a;b". A null element or list writes nothing.
     */
    static void exportAllowedTypes(Element el, LinkedList typeList)
      {
        if ( el != null && typeList != null )
          {
            Iterator iter = typeList.iterator();
            String types = "";
            while (iter.hasNext())
              {
                String type = (String) iter.next();
                types += (types.equals("") ? type : ";" + type);
              }
            el.setAttribute("allowedTypes", types);
          }
      }
    
    // direction values: 1 north, 4 south, 8 west, 16 east
    public static String directionToString(int direction)
      {
        String label = "None";
        switch (direction)
          {
            case 1:
              label = "North";
              break;
            case 4:
              label = "South";
              break;
            case 16:
              label = "East";
              break;
            case 8:
              label = "West";
              break;
            default:
              break;
          }
        return label;
      }
    
    /**
     * The case-insensitive inverse of directionToString. For example, "west" gives 8. "None" or
     * any unknown text gives 0, which is written as "None" again.
     */
    public static int labelToDirection(String label)
      {
        String l = label.toLowerCase();
        if ( l.equals("north") )
            return 1;
        else if ( l.equals("south") )
            return 4;
        else if ( l.equals("east") )
            return 16;
        else if ( l.equals("west") )
            return 8;
        else return 0;
      }
    
    /**
     * Maps the five SWT line-style constants to names. Any other value, including 0, is written as
     * "None".
     */
    public static String lineStyleToString(int style)
      {
        String label = "None";
        switch (style)
          {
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
            default:
              break;
          }
        return label;
      }
    
    /**
     * Case-insensitive inverse of lineStyleToString. "none" or unknown text gives 0, which
     * lineStyleToString writes as "None" again.
     */
    public static int labelToLineStyle(String label)
      {
        String l = label.toLowerCase();
        if ( l.equals("solid") )
            return SWT.LINE_SOLID;
        else if ( l.equals("dash") )
            return SWT.LINE_DASH;
        else if ( l.equals("dot") )
            return SWT.LINE_DOT;
        else if ( l.equals("dashdot") )
            return SWT.LINE_DASHDOT;
        else if ( l.equals("dashdotdot") )
            return SWT.LINE_DASHDOTDOT;
        else return 0;
      }
    
    /**
     * Appends three flag elements to root: restrictPortType with allowed types, forcePortPlacement
     * with placement rules, and resizeToFitPorts. It then marks the root as a component.
     */
    public void exportComponentSpecificVisualization(Document doc, Element root, ComponentVisualization viz)
      {
        Element restrictNode = doc.createElement("restrictPortType");
        restrictNode.setAttribute("on", viz.restrictPortTypes() ? "true" : "false");
        exportAllowedTypes(restrictNode, viz.getAllowedPortTypes());
        Element ruleNode = doc.createElement("forcePortPlacement");
        ruleNode.setAttribute("on", viz.forcePortPlacement() ? "true" : "false");
        exportPortPlacementRules(doc, ruleNode, viz.getPortPlacementRules());
        Element resizeNode = doc.createElement("resizeToFitPorts");
        resizeNode.setAttribute("on", viz.resizeToFitPorts() ? "true" : "false");
        root.appendChild(restrictNode);
        root.appendChild(ruleNode);
        root.appendChild(resizeNode);

        root.setAttribute("type", VIS_TYPE_COMPONENT);
      }
    
    /**
     * Each lookup takes the first match anywhere below visElement. That is why the writer moves
     * the variants, which may hold the same tags, behind these elements.
     */
    public void importComponentSpecificVisualization(Element visElement, ComponentVisualization viz)
      {
        Element restrictNode = (Element) visElement.getElementsByTagName("restrictPortType").item(0);
        viz.setRestrictPortTypes(importOn(restrictNode));
        viz.setAllowedPortTypes(importAllowedTypes(restrictNode));
        Element ruleNode = (Element) visElement.getElementsByTagName("forcePortPlacement").item(0);
        viz.setForcePortPlacement(importOn(ruleNode));
        viz.setPortPlacementRules(importPortPlacementRules(ruleNode));
        Element resizeNode = (Element) visElement.getElementsByTagName("resizeToFitPorts").item(0);
        viz.setResizeToFitPorts(importOn(resizeNode));
      }
    
    /**
     * Side and alignment names are looked up in the SIDES and ALIGNMENTS maps. These must agree
     * with the SIDENAMES and ALIGNMENTNAMES lists the exporter uses. A missing element gives a
     * null rule list.
     */
    static LinkedList importPortPlacementRules(Element el)
      {
        LinkedList result = null;
        if ( el != null )
          {
            NodeList elements = el.getElementsByTagName("portPlacementRule");
            result = new LinkedList();
            for (int i = 0; i < elements.getLength(); i++)
              {
                Element e = (Element) elements.item(i);
                PlacementRule rule = new PlacementRule();
                rule._type = e.getAttribute("portType");
                rule._side = ((Integer) SideOptions.SIDES.get(e.getAttribute("side"))).intValue();
                rule._alignment = ((Integer) AlignmentOptions.ALIGNMENTS.get(e.getAttribute("alignment"))).intValue();
                result.add(rule);
              }
          }
        return result;
      }
    
    /**
     * Each rule becomes a "portPlacementRule" element. Its side and alignment indices are turned
     * into names through the name lists.
     */
    static void exportPortPlacementRules(Document doc, Element el, LinkedList rules)
      {
        if ( rules != null )
          {
            Iterator iter = rules.iterator();
            while (iter.hasNext())
              {
                PlacementRule rule = (PlacementRule) iter.next();
                Element e = doc.createElement("portPlacementRule");
                e.setAttribute("portType", rule._type);
                e.setAttribute("side", (String) SideOptions.SIDENAMES.get(rule._side));
                e.setAttribute("alignment", (String) AlignmentOptions.ALIGNMENTNAMES.get(rule._alignment));
                el.appendChild(e);
              }
          }
      }
    
    /**
     * The allowed role types go under the element name "restrictPortType", the same name the
     * component exporter uses, and the connector reader looks for that name. The "forceRoleRoute"
     * element holds only rules and has no "on" flag.
     */
    public void exportConnectorSpecificVisualization(Document doc, Element root, ConnectorVisualization viz)
      {
        Element restrictNode = doc.createElement("restrictPortType");
        restrictNode.setAttribute("on", viz.restrictRoleTypes() ? "true" : "false");
        exportAllowedTypes(restrictNode, viz.getAllowedRoleTypes());
        Element ruleNode = doc.createElement("forceRoleRoute");
        exportRoleRouteRules(doc, ruleNode, viz.getRoleRouteRules());
        Element roleCountNode = doc.createElement("defaultRoleCount");
        roleCountNode.setAttribute("value", Integer.toString(viz._defaultRoleCount));
        Element autoCenterNode = doc.createElement("autoCenterBinaryConnector");
        autoCenterNode.setAttribute("on", viz.autoCenterBinaryConnectors() ? "true" : "false");
        root.appendChild(restrictNode);
        root.appendChild(ruleNode);
        root.appendChild(roleCountNode);
        root.appendChild(autoCenterNode);
        root.setAttribute("type", VIS_TYPE_CONNECTOR);
      }
    
    /**
     * A negative count from importDefaultRoleCount leaves the connector's current default role
     * count. getElementsByTagName returns a list even when nothing matches; item(0) is then null,
     * and importOn reads that as false.
     */
    public void importConnectorSpecificVisualization(Element visElement, ConnectorVisualization viz)
      {
        Element restrictNode = (Element) visElement.getElementsByTagName("restrictPortType").item(0);
        viz.setRestrictRoleTypes(importOn(restrictNode));
        viz.setAllowedRoleTypes(importAllowedTypes(restrictNode));
        Element ruleNode = (Element) visElement.getElementsByTagName("forceRoleRoute").item(0);
        viz.setRoleRouteRules(importRoleRouteRules(ruleNode));
        Element numberNode = (Element) visElement.getElementsByTagName("defaultRoleCount").item(0);
        int count = ConnectorVisualization.importDefaultRoleCount(numberNode);
        if ( count >= 0 )
            viz.setDefaultRoleCount(count);
        NodeList autoCenterNode = visElement.getElementsByTagName("autoCenterBinaryConnector");
        if ( autoCenterNode != null )
            viz.setAutoCenterBinaryConnector(importOn((Element) autoCenterNode.item(0)));
      }
    
    /**
     * The route name is lowercased before the ROUTES lookup. A rule whose route is not found is
     * dropped, not added. A missing element gives null.
     */
    static LinkedList importRoleRouteRules(Element el)
      {
        LinkedList result = null;
        if ( el != null )
          {
            NodeList elements = el.getElementsByTagName("roleRouteRule");
            result = new LinkedList();
            for (int i = 0; i < elements.getLength(); i++)
              {
                Element e = (Element) elements.item(i);
                ConnectorVisualization.RoleRouteRule rule = new ConnectorVisualization.RoleRouteRule();
                rule._roleType = e.getAttribute("roleType");
                Integer route = (Integer) ConnectorVisualization.RoleRouteOptions.ROUTES.get(e.getAttribute("route").toLowerCase());
                if ( route != null )
                  {
                    rule._roleRoute = route.intValue();
                    result.add(rule);
                  }
                
              }
          }
        return result;
      }
    
    /**
     * Route indices are written as names through ROUTENAMES, which the reader looks up,
     * lowercased, in ROUTES.
     */
    static void exportRoleRouteRules(Document doc, Element el, LinkedList rules)
      {
        if ( rules != null )
          {
            Iterator iter = rules.iterator();
            while (iter.hasNext())
              {
                ConnectorVisualization.RoleRouteRule rule = (ConnectorVisualization.RoleRouteRule) iter.next();
                Element e = doc.createElement("roleRouteRule");
                e.setAttribute("roleType", rule._roleType);
                e.setAttribute("route", (String) ConnectorVisualization.RoleRouteOptions.ROUTENAMES.get(rule._roleRoute));
                el.appendChild(e);
              }
          }
      }
    
    /**
     * Missing elements read as false for both flags. A missing "pointer" element reads as
     * orientation -1.
     */
    public void importPortSpecificVisualization(Element visElement, PortVisualization viz)
      {
        Element rotateNode = (Element) visElement.getElementsByTagName("rotateAroundComponentCenter").item(0);
        boolean rotate = importOn(rotateNode);
        viz.setRotatePort(rotate);
        Element alignNode = (Element) visElement.getElementsByTagName("alignWithAttachedRole").item(0);
        boolean align = importOn(alignNode);
        viz.setAlignPort(align);
        Element orientationNode = (Element) visElement.getElementsByTagName("pointer").item(0);
        viz.setOrientation(importOrientation(orientationNode));
      }
    
    /**
     * The "pointer" element is written only for a non-negative orientation. When it is absent,
     * importOrientation gives -1, so the value read back is the same.
     */
    public void exportPortSpecificVisualization(Document doc, Element root, PortVisualization viz)
      {
        Element rotateNode = doc.createElement("rotateAroundComponentCenter");
        rotateNode.setAttribute("on", viz.rotatePort() ? "true" : "false");
        root.appendChild(rotateNode);
        Element alignNode = doc.createElement("alignWithAttachedRole");
        alignNode.setAttribute("on", viz.alignPort() ? "true" : "false");
        root.appendChild(alignNode);
        if ( viz.getOrientation() >= 0 )
          {
            Element orientationNode = doc.createElement("pointer");
            orientationNode.setAttribute("orientation", (String) Orientation.ORIENTATIONNAMES.get(viz.getOrientation()));
            root.appendChild(orientationNode);
          }
        root.setAttribute("type", VIS_TYPE_PORT);
      }
    
    /**
     * Reads the rotate flag and the orientation the same way as the port reader, using the
     * connector-center element name.
     */
    public void importRoleSpecificVisualization(Element visElement, RoleVisualization viz)
      {
        Element rotateNode = (Element) visElement.getElementsByTagName("rotateAroundConnectorCenter").item(0);
        boolean rotate = importOn(rotateNode);
        viz.setRotateRole(rotate);
        Element orientationNode = (Element) visElement.getElementsByTagName("pointer").item(0);
        viz.setOrientation(importOrientation(orientationNode));
      }
    
    /**
     * Like the port exporter, it skips "pointer" for a negative orientation, which reads back as
     * -1.
     */
    public void exportRoleSpecificVisualization(Document doc, Element root, RoleVisualization viz)
      {
        Element rotateNode = doc.createElement("rotateAroundConnectorCenter");
        rotateNode.setAttribute("on", viz.rotateRole() ? "true" : "false");
        root.appendChild(rotateNode);
        if ( viz.getOrientation() >= 0 )
          {
            Element orientationNode = doc.createElement("pointer");
            orientationNode.setAttribute("orientation", (String) Orientation.ORIENTATIONNAMES.get(viz.getOrientation()));
            root.appendChild(orientationNode);
          }
        root.setAttribute("type", VIS_TYPE_ROLE);
      }
    
    // decodes the "length,b0,b1,..." byte list stored in the first CDATA child
    private static ByteArrayInputStream importImageData(Element imageNode)
      {
        // Only the first CDATA child is decoded. With no CDATA child, an empty stream is returned.
        NodeList childNodes = imageNode.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++)
          {
            Node n = childNodes.item(i);
            if ( n instanceof CDATASection )
              {
                CDATASection imageData = (CDATASection) n;
                StringTokenizer tokens = new StringTokenizer(imageData.getData(), ",");
                // The declared count and the number of tokens left both limit the array size. For
                // example, "5,-1,0,12," gives a 3-byte array, and a negative count gives 0 bytes.
                // A token that is not a number throws NumberFormatException.
                int length = Integer.parseInt(tokens.nextToken());
                int available = tokens.countTokens();
                byte[] bytes = new byte[Math.max(0, Math.min(length, available))];
                int index = 0;
                while (tokens.hasMoreTokens() && index < bytes.length)
                  bytes[index++] = (byte) Integer.parseInt(tokens.nextToken());
                ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
                return bis;
              }
          }
        return new ByteArrayInputStream(new byte[0]);
      }
    
  }
