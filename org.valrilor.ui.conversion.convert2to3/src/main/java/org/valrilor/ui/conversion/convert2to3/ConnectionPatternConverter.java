/*
 * Moves port connection rules out of old .style and .visinfo XML files into user data on a model
 * element. convert parses the file and, from its root tag, picks the rule root and the target
 * element. processConnectionRules then imports every rule into one ConnectionPatternInformation
 * and stores it under "connection-patterns". getRequiredModelName names the .acme file whose model
 * the caller must pass to convert, and the source file itself is never rewritten.
 */
package org.valrilor.ui.conversion.convert2to3;

import org.valrilor.acme.core.exception.AcmeException;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.element.IAcmeFamily;
import org.valrilor.acme.model.IAcmeModel;
import org.valrilor.ui.Debug;
import org.valrilor.ui.conversion.IResourceConverter;
import org.valrilor.ui.editor.diagram.connection.ConnectionPattern;
import org.valrilor.ui.editor.diagram.connection.ConnectionPatternInformation;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ConnectionPatternConverter implements IResourceConverter {

  public boolean appliesToFile( IFile file ) {
    // Matching ignores case; the file must have an extension, since getFileExtension() can return
    // null.
    if ( !file.getFileExtension().equalsIgnoreCase( "style" ) && !file.getFileExtension().equalsIgnoreCase( "visinfo" ) ) {
      return false;
    }
    return true;
  }
  
  
  public boolean convert( IFile file, IAcmeModel model ) {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Do not resolve external entities or DTDs from the old files
      factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
      factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
      factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
      DocumentBuilder docBuilder = factory.newDocumentBuilder();
      Document doc = docBuilder.parse( file.getContents() );
      Element docElem = doc.getDocumentElement();
      
      // We have a visual information document
      if ( docElem.getNodeName().equals( "visualInformation" ) ) {
        // Visinfo rules go to the first system, else to the first family; a model with neither
        // gets nothing.
        IAcmeElement elem = null;
        if ( model.getSystems().size() > 0 )
          elem = model.getSystems().iterator().next();
        else if ( model.getFamilies().size() > 0 )
          elem = model.getFamilies().iterator().next();
        
        if ( elem != null ) {
          processConnectionRules( docElem, elem );
        }
      }
      // We have a visual style document
      else if ( docElem.getNodeName().equals( "visstyle" ) ) {
        // Only the first "layout" element counts; with none, item(0) is null and
        // processConnectionRules returns at once.
        Element layout = ( (Element)docElem.getElementsByTagName( "layout" ).item( 0 ) );
        // Rules from a style file attach to the first family of the model, if there is one.
        if ( model.getFamilies().size() > 0 ) {
          IAcmeFamily fam = model.getFamilies().iterator().next();
          processConnectionRules( layout, fam );
        }
      }
    }
    catch ( ParserConfigurationException e ) {
      Debug.errorln( e );
    }
    catch ( SAXException e ) {
      Debug.errorln( e );
    }
    catch ( IOException e ) {
      Debug.errorln( e );
    }
    catch ( CoreException e ) {
      Debug.errorln( e );
    }
    // True is returned even after a failure, which is only logged.
    return true;
  }

  
  /**
   * Collects every "portConnectionRule" descendant of root at any depth, in document order; with
   * zero rules nothing is written to elem.
   */
  private void processConnectionRules( Element root, IAcmeElement elem ) {
    if ( root == null ) {
      return;
    }
    
    NodeList pcrs = root.getElementsByTagName( "portConnectionRule" );
    if ( pcrs.getLength() > 0 ) {
      ConnectionPatternInformation cpi = new ConnectionPatternInformation();
      for ( int i=0; i<pcrs.getLength(); i++ ) {
        Element pcr = (Element) pcrs.item( i );
        ConnectionPattern cp = ConnectionPattern.importFromXMLElement( pcr );
        cp.resolve( elem );
        cpi.addConnectionPattern( cp );
      }
      try {
        // Runs once after all rules are imported and resolved, so a failure inside the loop stores
        // none of them.
        elem.getCommandFactory().setElementUserData( elem, "connection-patterns", cpi ).execute();
      }
      catch ( AcmeException e ) {
        Debug.errorln( e );
      }
    }
  }
  
  
  /**
   * Example: "designs/.data/shop.visinfo" loses its first ".data/" to become
   * "designs/shop.visinfo", then its last seven characters are replaced, giving
   * "designs/shop.acme".
   */
  public String getRequiredModelName( IFile file ) {
    IPath path = file.getProjectRelativePath();
    StringBuffer fn = new StringBuffer( path.toString() );
    String datadir = ".data/";
    int index = fn.indexOf( datadir );
    if ( index != -1 ) {
      fn.delete( index, index+datadir.length() );
    }
    String extension = file.getFileExtension();
    fn.replace( fn.length() - extension.length(), fn.length(), "acme" );
    return fn.toString();
  }

}
