/*
 * Converts an old .style file. If its root is an AcmeModel with no version, the root is stamped
 * with version "3.0" and the file is rewritten. If its root is "visstyle", each "visualization"
 * element becomes an ElementVisualization stored as user data on the same-named type of the
 * model's first family, and the file is left as is. Any exception is logged and makes convert
 * return false.
 */
package org.valrilor.ui.conversion.convert2to3;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.valrilor.acme.element.IAcmeElementType;
import org.valrilor.acme.element.IAcmeFamily;
import org.valrilor.acme.model.IAcmeModel;
import org.valrilor.ui.Debug;
import org.valrilor.ui.conversion.IResourceConverter;
import org.valrilor.ui.editor.diagram.style.ElementVisualization;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StyleConverter implements IResourceConverter {
  
  /**
   * The file must have an extension, since getFileExtension() can return null; matching ignores
   * case.
   */
  public boolean appliesToFile( IFile file ) { return file.getFileExtension().equalsIgnoreCase( "style" ); }

  public boolean convert( IFile resource, IAcmeModel model ) {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Do not resolve external entities or DTDs from the old files
      factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
      factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
      factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
      DocumentBuilder docBuilder = factory.newDocumentBuilder();
      Document doc = docBuilder.parse( resource.getContents() );
      Element docElem = doc.getDocumentElement();
      
      boolean needsConversion = false;
      // We have an AcmeModel document
      if ( docElem.getNodeName().equals( "AcmeModel" ) 
          && ( docElem.getAttribute( "version" ) == null || docElem.getAttribute( "version" ).equals( "" ) ) ) {
        docElem.setAttribute( "version", "3.0" );
        needsConversion = true;
      }
      // We have a visual style document
      else if ( docElem.getNodeName().equals( "visstyle" ) ) {
        // A model with no family makes next() throw, which the catch turns into a false result.
        IAcmeFamily fam = model.getFamilies().iterator().next();
        NodeList nodes = docElem.getElementsByTagName( "visualization" );
        
        // for every "visualization" element...
        for ( int i=0; i<nodes.getLength(); i++ ) { 
          Element visXML = (Element)nodes.item( i );
          if ( visXML.getNodeName().equals( "visualization" ) ) {    
            // Create a new ElementVisualization from the old XML
            ElementVisualization vis = ElementVisualization.importVisualization( visXML );
            
            // The "association" attribute names the type within the family; a name not found only
            // prints a message, and the loop goes on with the next element.
            IAcmeElementType type = (IAcmeElementType) fam.lookupName( visXML.getAttribute( "association" ) );
            if ( type != null ) { 
              // Each visualization is stored under "element-visualization" by its own command.
              type.getCommandFactory().setElementUserData( type, "element-visualization", vis ).execute(); 
            } else {
              System.err.println( "Could not bind to type " + visXML.getAttribute( "association" ));
            }
          }
        }
        // Style data now lives on the types, so the visstyle file is not rewritten.
        needsConversion = false;
      }
        
      if ( needsConversion ) {
        // The edited DOM is serialised into memory with a default Transformer and written back
        // over the file with force and local history on.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
  
        TransformerFactory tFact = TransformerFactory.newInstance();
        Transformer t = tFact.newTransformer();
        DOMSource source = new DOMSource( doc );
        StreamResult result = new StreamResult( baos );
        t.transform( source, result );
  
        ByteArrayInputStream bais = new ByteArrayInputStream( baos.toByteArray() );
        resource.setContents( bais, true, true, null );
      }
      return true;
    }
    catch (Exception e) {
      Debug.errorln( e );
      return false;
    }
  }
  
  
  private static String getFamilyNameFromFileName( String name ) {
    int index = name.indexOf(".");
    return name.substring( 0, index );
  }
  
  
  private Element createTypeRootElement( Document newDoc, Element visXML ) {
    Element typeElement = null;
    String type = visXML.getAttribute( "type" );
    if ( type.equals( "CONNECTOR" ) ) {
      typeElement = newDoc.createElement( "connector-type" );
    }
    else if ( type.equals( "COMPONENT" ) ) {
      typeElement = newDoc.createElement( "component-type" );
    }
    else if ( type.equals( "ROLE" ) ) {
      typeElement = newDoc.createElement( "role-type" );
    }
    else if ( type.equals( "PORT" ) ) {
      typeElement = newDoc.createElement( "port-type" );
    }
    return typeElement;
  }

  
  /**
   * The path is kept as is and only the extension is swapped: "families/Client.style" gives
   * "families/Client.acme".
   */
  public String getRequiredModelName( IFile file ) {
    IPath path = file.getProjectRelativePath();
    StringBuffer fn = new StringBuffer( path.toString() );
    String extension = file.getFileExtension();
    fn.replace( fn.length() - extension.length(), fn.length(), "acme" );
    return fn.toString();
  }
  
}
