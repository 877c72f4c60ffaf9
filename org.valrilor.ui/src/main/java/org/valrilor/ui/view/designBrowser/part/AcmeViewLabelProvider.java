/*
 * Gives design browser tree rows their text and icon. getText delegates to the public static
 * getLabel, so other code can get the same name without a provider instance, and getImage asks
 * ImageManager for a small icon chosen by the object's type.
 */
package org.valrilor.ui.view.designBrowser.part;

import org.valrilor.acme.core.IAcmeType;
import org.valrilor.acme.element.IAcmeDesignAnalysisDeclaration;
import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.element.property.IAcmeProperty;
import org.valrilor.acme.element.representation.IAcmeRepresentation;
import org.valrilor.ui.editor.diagram.util.ImageManager;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class AcmeViewLabelProvider extends LabelProvider
{
  
  @Override
  public String getText(Object obj)
  {
    return AcmeViewLabelProvider.getLabel(obj);
  }
  
  public static String getLabel(Object obj)
  {
    // Checks run in order, so an object matching several interfaces takes the name from the first
    // match; an unmatched object gets an empty label, never null.
    String label = "";
    
    if (obj instanceof IAcmeElement)
    {
      label = ((IAcmeElement)obj).getName();
    }
    else if (obj instanceof IAcmeType)
    {
      label = ((IAcmeType)obj).getName();
    }
    else if (obj instanceof IAcmeProperty)
    {
      label = ((IAcmeProperty)obj).getName();
    }
    else if (obj instanceof IAcmeRepresentation)
    {
      label = ((IAcmeRepresentation)obj).getName();
    }
    else if (obj instanceof IAcmeDesignAnalysisDeclaration)
    {
      label = ((IAcmeDesignAnalysisDeclaration)obj).getName();
    }
    
    return label;
  }
  
  @Override
  public Image getImage(Object obj)
  {
    Image img = null; 
    // The icon comes solely from ImageManager's lookup on the object.
    if (img == null) img = ImageManager.getSmallImageByType(obj);
    
    return img;
  }
}
