/*
 * Converts an older project in place. It decides whether to convert, asking the user unless
 * AutoConvert is set, gathers every file in the project, and pairs each file a converter accepts
 * with the existing .acme model file that converter names. Each distinct model is opened once,
 * every applicable converter runs on each file against it, and all models are saved. Old files are
 * then deleted if DeleteOld is set, and models opened here are released. setConverters must be
 * called before convertProject.
 */
package org.valrilor.ui.conversion.convert2to3;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.valrilor.acme.core.resource.IAcmeResource;
import org.valrilor.ui.Debug;
import org.valrilor.ui.conversion.IConversionManager;
import org.valrilor.ui.conversion.IResourceConverter;
import org.valrilor.ui.resource.AcmeResourceProviderManager;
import org.valrilor.ui.resource.IASResourceProvider;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;

public class ConversionManager implements IConversionManager {
  
  /**
   * Null until setConverters is called; convertProject iterates it without a check.
   */
  private Set<IResourceConverter> converters;
  
  public boolean convertProject( IProject project, IProgressMonitor monitor ) {
    IASResourceProvider iasrp = null;
    try { 
      iasrp = AcmeResourceProviderManager.resourceProviderForProject( project ); 
    }
    catch ( CoreException ce ) { 
      // Without a resource provider nothing can be loaded or saved, so the checked failure becomes
      // an unchecked one before any work starts.
      throw new IllegalArgumentException( "Cannot convert a project with no resource provider!" );
    }

    // Bring the workspace view of the project up to date with the file system
    if (!project.isSynchronized(IResource.DEPTH_INFINITE)) {
      try {
        // A failed refresh is only logged, and conversion goes on with whatever members() then
        // reports.
        project.refreshLocal(IResource.DEPTH_INFINITE, null);
      } 
      catch ( CoreException e ) {
        Debug.errorln( e );
      }
    }
    
    // Determine whether we may convert or not.
    boolean convert = false;
    
    IPreferenceStore preferenceStore = Convert2to3Plugin.getDefault().getPreferenceStore();
    
    MessageDialogWithToggle toggle = null;
    // When AutoConvert is off, the user is asked. A Yes with the toggle ticked sets "AutoConvert",
    // the boolean the preference page shows.
    if ( !preferenceStore.getBoolean( "AutoConvert" ) ) {
      // Display.getCurrent() is null off the UI thread, so when AutoConvert is off convertProject
      // must be called on that thread.
      toggle = MessageDialogWithToggle.openYesNoCancelQuestion ( 
                  Display.getCurrent().getActiveShell(), 
                  "Convert old project \"" + project.getName() + "\"", 
                  "Project \"" + project.getName() + "\" appears to be from an older version of ValriLor. " +
                    "You will need to convert this project in order to maintain various visual properties of " +
                    "your files in this project.\n" +
                    "Do you want to convert?", 
                  "Automatically do conversion from now on", 
                  false, 
                  null, 
                  null 
                  );
      // With the JFace dialog constants, 2 is Yes and 1 is Cancel. Cancel returns at once, while
      // No (3) leaves convert false and reaches the final return false. The toggle is saved only
      // with Yes.
      convert = ( toggle.getReturnCode() == 2 );
      if ( toggle.getReturnCode() == 1 ) { return false; }
      if ( convert && toggle.getToggleState() ) { preferenceStore.setValue( "AutoConvert", true ); }
    }
    else {
      convert = true;
    }
    if ( convert ) {
      monitor.subTask( "Converting project...Gathering resources" );
      Set<IFile> filesInProject = new HashSet<IFile>();
      try {
        IResource[] resources = project.members();
        for ( IResource resource : resources ) {
          if ( resource instanceof IFolder ) {
            recurseGetFiles( (IFolder)resource, filesInProject );
          }
          else if ( resource instanceof IFile ) {
            filesInProject.add( (IFile)resource );
          }
        }
      } 
      catch (CoreException e1) {
        Debug.errorln( e1 );
        return false;
      }

      // Collect the files some converter applies to, with the model file each one needs
      Map<IFile,IFile> convertableFiles = new LinkedHashMap<IFile,IFile>();
      for ( IFile file : filesInProject ) {
        // Every converter reads the extension, so files without one (e.g. README) are skipped.
        if ( file.getFileExtension() == null ) continue;
        for ( IResourceConverter converter : converters ) {
          if ( converter.appliesToFile( file ) ) {
            String requiredModel = converter.getRequiredModelName( file );
            if ( requiredModel != null ) {
              IFile modelFile = project.getFile( requiredModel );
              if ( modelFile.exists() ) {
                // Files whose model file is absent are dropped. If several converters apply, the
                // last one's model file overwrites the earlier value, while the key keeps its
                // first place in the LinkedHashMap.
                convertableFiles.put( file, modelFile );
              }
            }
          }
        }
      }

      // If we have files to convert...
      if ( !convertableFiles.isEmpty() ) {
        // Several old files can share one model, e.g. shop.visinfo and shop.style both needing
        // shop.acme, so each model is loaded once.
        Set<IFile> uniqueModelFiles = new LinkedHashSet<IFile>( convertableFiles.values() );

        Map<IFile,IAcmeResource> modelFiles = new HashMap<IFile,IAcmeResource>();
        // The models loaded here are released once saved, so that a design opened next is read
        // again with the converted data of the designs it imports.
        Set<IAcmeResource> loaded = new HashSet<IAcmeResource>();
        // One unit per old file plus one per model: three old files over two models give five
        // units.
        SubProgressMonitor newMonitor = new SubProgressMonitor( monitor, convertableFiles.size() + uniqueModelFiles.size() );
        for ( IFile modelFile : uniqueModelFiles ) {
          try {
            newMonitor.subTask( "Reading Acme file " + modelFile );
            if ( modelFile.exists() ) {
              // A resource the provider already holds is reused and kept out of loaded, so it
              // stays open afterwards.
              IAcmeResource acmeResource = iasrp.acmeResourceForResource( modelFile );
              if ( acmeResource == null ) {
                acmeResource = iasrp.loadAcmeResource( modelFile, newMonitor );
                loaded.add( acmeResource );
              }
              modelFiles.put( modelFile, acmeResource );
            }
          } 
          catch ( Exception e ) {
            // A model that fails to load is logged and left out of modelFiles, so its old files
            // are skipped below; the finally still counts its unit.
            Debug.errorln( e );
          }
          finally {
            newMonitor.worked( 1 );
          }
        }
        Set<IFile> oldFiles = new LinkedHashSet<IFile>();
        try {
          for ( Map.Entry<IFile,IFile> convertableFile : convertableFiles.entrySet() ) {
            newMonitor.beginTask( "Converting " + convertableFile.getKey().getFullPath().toString(), 1 );
            if ( modelFiles.get( convertableFile.getValue() ) == null ) {
              newMonitor.worked( 1 );
              continue;
            }
            // Every converter that accepts the file runs against the same model, in the converter
            // set's iteration order; their results are ignored.
            for ( IResourceConverter converter : converters ) {
              if ( converter.appliesToFile( convertableFile.getKey() ) ) {
                IAcmeResource resource = modelFiles.get( convertableFile.getValue() );
                converter.convert( convertableFile.getKey(), resource.getModel() );
              }
            }
            // The old file is deleted only after all models are saved.
            if ( Convert2to3Plugin.getDefault().getPreferenceStore().getBoolean( "DeleteOld" ) ) {
              oldFiles.add( convertableFile.getKey() );
            }
            newMonitor.worked( 1 );
          }
          
          // Every model touched is saved, including ones already open before conversion.
          for ( Map.Entry<IFile,IAcmeResource> entry : modelFiles.entrySet() ) {
            iasrp.saveAutopersistedData( entry.getValue(), newMonitor );
          }
          // A failed delete is logged, and the remaining old files are still deleted.
          for ( IFile oldFile : oldFiles ) {
            try {
              oldFile.delete( true, true, newMonitor );
            }
            catch ( CoreException e ) {
              Debug.errorln( e );
            }
          }
          for ( IAcmeResource resource : loaded ) {
            iasrp.releaseAcmeResource( resource );
          }
          return true;
        }
        finally {
          newMonitor.done();
        }
      }
      
      // Nothing matched, yet the call still reports success.
      monitor.subTask( "No files found to convert!" );
      return true;
    }
    
    return false;

  }
  
  
  /**
   * Walks folders depth first and adds every file; a CoreException from any level propagates, and
   * convertProject then logs it and returns false.
   */
  private static void recurseGetFiles( IFolder folder, Set<IFile> files ) throws CoreException {
    IResource[] resources = folder.members();
    for ( IResource resource : resources ) {
      if ( resource instanceof IFolder ) {
        recurseGetFiles( (IFolder)resource, files );
      }
      else if ( resource instanceof IFile ) {
        files.add( (IFile)resource );
      }
    }
  }


  /**
   * Stores the given set itself, so later changes to it are seen by convertProject.
   */
  public void setConverters( Set<IResourceConverter> converters ) {
    this.converters = converters;
  }
}
