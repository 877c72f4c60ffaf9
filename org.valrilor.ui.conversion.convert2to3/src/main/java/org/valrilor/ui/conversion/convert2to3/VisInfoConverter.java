/*
 * Converts an old .visinfo file. An AcmeModel root with no version is stamped "3.0" and the file
 * is rewritten. For a "visualInformation" root, each "visualization" element becomes a
 * VisualInformation, or its port or role subtype, stored under "vis-information" on the model
 * element it names, and the file is left unchanged. getRequiredModelName drops a ".data/" folder
 * to find the matching .acme file, and any exception makes convert return false.
 */
package org.valrilor.ui.conversion.convert2to3;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.valrilor.acme.core.extension.IAcmeElementExtension;
import org.valrilor.acme.core.resource.datapersistence.IAcmePersistentXMLData;
import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.element.IAcmePort;
import org.valrilor.acme.element.IAcmeRole;
import org.valrilor.acme.model.IAcmeModel;
import org.valrilor.ui.conversion.IResourceConverter;
import org.valrilor.ui.editor.diagram.connection.ConnectionPatternXMLPersistence;
import org.valrilor.ui.editor.diagram.visinfo.PortVisualInformation;
import org.valrilor.ui.editor.diagram.visinfo.RoleVisualInformation;
import org.valrilor.ui.editor.diagram.visinfo.VisInfoXMLPersistence;
import org.valrilor.ui.editor.diagram.visinfo.VisualInformation;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class VisInfoConverter implements IResourceConverter {

  public boolean appliesToFile( IFile file ) {
    // The file must have an extension, since getFileExtension() can return null; the match ignores
    // case.
    return file.getFileExtension().equalsIgnoreCase( "visinfo" );
  }

  
  public boolean convert( IFile resource, IAcmeModel model ) {
    try {
      DocumentBuilder docBuilder;
  
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Do not resolve external entities or DTDs from the old files
      factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
      factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
      factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
      docBuilder = factory.newDocumentBuilder();
      Document doc = docBuilder.parse( resource.getContents() );
      Element docElem = doc.getDocumentElement();
      
      boolean needsConversion = false;
      // We have an AcmeModel document
      if ( docElem.getNodeName().equals( "AcmeModel" ) 
          && ( docElem.getAttribute( "version" ) == null || docElem.getAttribute( "version" ).equals( "" ) ) ) {
        docElem.setAttribute( "version", "3.0" );
        needsConversion = true;
      }
      // We have a visual information document
      else if ( docElem.getNodeName().equals( "visualInformation" ) ) {       
        // Import all the naming information from the visinfo element,
        // we already have the model object. We don't need ACME info.
        NodeList nodes = docElem.getElementsByTagName( "visualization" );
        for ( int i=0; i<nodes.getLength(); i++ ) { 
          Element visXML = (Element)nodes.item( i );
          VisualInformation visInfo = null;
     
          // Now we get a port or role object as we should...
          String visType = visXML.getAttribute( "type" );
          // The "type" attribute picks the first class: PORT and ROLE get their subtypes built
          // with null, and anything else gets a plain VisualInformation.
          if ( visType.equals( "PORT" ) ) {
            visInfo = new PortVisualInformation( null );
          }
          else if ( visType.equals( "ROLE" ) ) {
            visInfo = new RoleVisualInformation( null );
          }
          else {
            visInfo = new VisualInformation();
          }
          
          // Now lookup the name from the model
          String associatedElement = visXML.getAttribute( "element" );
          // An empty "element" attribute, or a name the model does not know, skips the element,
          // and no XML is imported for it.
          if ( !associatedElement.equals( "" ) ) {
            IAcmeElement acmeElement = (IAcmeElement)model.lookupName( associatedElement );
            if ( acmeElement != null ) {
              // The XML is read before any wrapping, so the wrappers below receive an already
              // filled object.
              visInfo.importFromXML( visXML );
              // The model element's kind wins over the "type" attribute: e.g. type COMPONENT
              // naming a role gives a plain VisualInformation, which is wrapped in a
              // RoleVisualInformation here.
              if ( acmeElement instanceof IAcmeRole && !( visInfo instanceof RoleVisualInformation ) ) {
                visInfo = new RoleVisualInformation( visInfo );
              }
              if ( acmeElement instanceof IAcmePort && !( visInfo instanceof PortVisualInformation ) ) {
                visInfo = new PortVisualInformation( visInfo );
              }
              
              acmeElement.getCommandFactory().setElementUserData( acmeElement, 
                                                                  "vis-information", 
                                                                  (IAcmeElementExtension) visInfo ).execute();
            }
          }
        }
        
        List<IAcmePersistentXMLData> exporters = new LinkedList<IAcmePersistentXMLData>(); 
        exporters.add( new VisInfoXMLPersistence() );
        exporters.add( new ConnectionPatternXMLPersistence() );
        // Visual information now lives on the model elements, so the visinfo file itself is not
        // rewritten.
        needsConversion = false;
      }
      if ( needsConversion ) {
        // The stamped DOM is serialised into memory by a default Transformer and written back over
        // the file with force and local history on.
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
    }
    // Reached only through the catch: any exception, from parsing to writing, yields false.
    return false;
  }


  /**
   * Cuts the first ".data/" from the project-relative path and swaps the extension for "acme":
   * "designs/.data/shop.visinfo" gives "designs/shop.acme"; a path without ".data/" changes only
   * its extension.
   */
  public String getRequiredModelName( IFile resource ) {
    IPath path = resource.getProjectRelativePath();
    StringBuffer fn = new StringBuffer( path.toString() );
    String datadir = ".data/";
    int index = fn.indexOf( datadir );
    if ( index != -1 ) {
      fn.delete( index, index+datadir.length() );
    }
    String extension = resource.getFileExtension();
    fn.replace( fn.length() - extension.length(), fn.length(), "acme" );
    return fn.toString();
  }

}
