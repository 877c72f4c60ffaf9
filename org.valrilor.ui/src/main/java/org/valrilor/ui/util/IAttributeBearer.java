package org.valrilor.ui.util;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * This interface represents an api to retrieve generic tagged
 * data from an object, such as types that are supported here.
 * The api queried in that fashion allows for a series of tests
 * to be made as to whether the detail of a given type is present
 * before trying to retrieve it.
 * 
 * The data retrievable from getter methods follows the format
 * 'get[Type]' where the return type is that of which is being
 * queried.
 * 
 *
 */
public interface IAttributeBearer
{
    /**
     * @param tag
     * @return true if this node has a boolean value identified by 'tag'
     */
    public boolean hasBoolean(String tag);
    
    /**
     * get the boolean content with the cookie 'tag' from this node.
     * @param tag, the cookie use for this attribute
     * @return the boolean attribute associated with the cookie tag.
     */
    public boolean getBoolean(String tag);
  
    /**
     * @param tag
     * @return true if this node has a dimension (height, width) index by 'tag'
     */
    public boolean hasDimension(String tag);
    
    /**
     * Get the dimensional information (height, width) for the tag in question.
     * @param tag, the tag of the dimension required
     * @return return the dimension identified with the tag.
     */
    public Dimension getDimension(String tag);
  
    /**
     * @param tag
     * @return true if this node has a rectangle index by 'tag'
     */
    public boolean hasRectangle(String tag);
    
    /**
     * get the rectangle identified by the 'tag'
     * @param tag, the tag indicating the parameter that was stored.
     * @return the rectangle identified with the tag.
     */
    public Rectangle getRectangle(String tag);
  
    /**
     * @param tag
     * @return true if this node has a String value identified by 'tag'
     */
    public boolean hasString(String tag);
    
    /**
     * get the String content with the cookie 'tag' from this node.
     * @param tag, the cookie use for this attribute
     * @return the String attribute associated with the cookie tag.
     */
    public String getString(String tag);
  
    /**
     * @param tag
     * @return true if this node has a point identified by 'tag'
     */
    public boolean hasPoint(String tag);
    
    /**
     * get the point content with the cookie 'tag' from this node.
     * @param tag, the cookie use for this attribute
     * @return the point attribute associated with the cookie tag.
     */
    public Point getPoint(String tag);
    
    /**
     * @param tag
     * @return true if this node has a double value identified by 'tag'
     */
    public boolean hasDouble(String tag);

    /**
     * get the double content with the cookie 'tag' from this node.
     * @param tag, the cookie use for this attribute
     * @return the double attribute associated with the cookie tag.
     */
    public double getDouble(String tag);

    /**
     * @param tag
     * @return true if this node has an object value identified by 'tag'
     */
    public boolean hasObject(String tag);

    /**
     * get the object content with the cookie 'tag' from this node.
     * @param tag, the cookie use for this attribute
     * @return the object attribute associated with the cookie tag.
     */
    public Object getObject(String tag);

}
