package org.valrilor.ui.editor.diagram.palette;

import org.valrilor.acme.element.IAcmeElementType;
import org.valrilor.acme.model.event.IAcmeEventListener;
import org.valrilor.ui.editor.diagram.style.VisualizationManager;
import org.eclipse.gef.Tool;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * This class is used to allow the elements in the Palette to Create Acme Elements. It does this by using {@link AcmeElementCreationTool}
 * 
 * <code>AcmeTypeToolEntry</code>
 */
public class AcmeTypeToolEntry extends ToolEntry{

  //.....................................................Fields
  
  /**
   * The IAcmeType to create when this tool is used
   */
  IAcmeElementType<?,?> m_type;

  /**
   * Listener associated with the element type.
   */
  IAcmeEventListener m_listener = null;
  
  /**
   * Image descriptor for this entry.
   */
  PaletteImageDescriptor m_image;

  //.................................................Constructor(s)

  public AcmeTypeToolEntry(IAcmeElementType<?,?> type, String label, String shortDesc, ImageDescriptor iconSmall, ImageDescriptor iconLarge){
    // Label, description and icons go to the GEF entry; the Acme type is kept for tool creation.
    super(label, shortDesc, iconSmall, iconLarge);
    m_type = type;    
    // Without icons of its own, the entry shows the small image of its type's style.
    if (iconSmall == null) {
      m_image = new PaletteImageDescriptor(VisualizationManager.getVisualization(type).getSmallImage(type));
      setSmallIcon(m_image);
      setLargeIcon(m_image);
    }
  }
  
  



  //................................................Public Methods

  public Tool createTool() {
    // Each call builds a new tool carrying this entry's type, which goes into every create
    // request.
    return new AcmeElementCreationTool(m_type);
  }
  
  public IAcmeElementType<?,?> getAcmeType(){
    return m_type;
  }
}
