package org.valrilor.ui.util;

import java.util.HashMap;
import java.util.Map;

import org.valrilor.acme.core.resource.IAcmeLanguageHelper;
import org.valrilor.acme.core.resource.IAcmeStandaloneLanguagePack;
import org.valrilor.ui.Debug;
import org.valrilor.ui.editor.IAcmeSourceEditor;
import org.valrilor.ui.resource.AcmeResourceProviderManager;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;

/**
 * Loads the platform's registered language packs into memory, and provides
 * methods to interrogate them.
 *
 * 
 */
public class LanguagePackHelper {

	// map from file extension to configuration element for language pack classes
	private static Map<String, IConfigurationElement> languagePacks = new HashMap<String, IConfigurationElement>();

	// map from file extension to configuration element for language helper classes
	private static Map<String, IConfigurationElement> languageHelpers = new HashMap<String, IConfigurationElement>();
	
	// map from file extension to configuration element for source editors
	private static Map<String, IConfigurationElement> sourceEditors = new HashMap<String, IConfigurationElement>();
	
	// whether we've loaded
	private static boolean configured = false;

	/**
	 * Attribute names that give the class to create for each kind of contribution.
	 */
	public static final String LANGUAGE_PACK_KEY = "languagePackClass";

	public static final String LANGUAGE_HELPER_KEY = "languageHelperClass";

	public static final String SOURCE_EDITOR_KEY = "sourceEditorClass";

	private static IAcmeLanguageHelper defaultLanguageHelper;

	/**
	 * Requests a language pack instance from the plugin registry using the
	 * given file extension.
	 * 
	 * @param extension
	 *            The file extension who's associated language pack is being
	 *            requested.
	 * @return the associated language pack instance, or null if it was not found.
	 */
	public static IAcmeStandaloneLanguagePack languagePackForExtension(
			String extension) {
		configureLanguagePacks();

		try {
			IConfigurationElement element = languagePacks.get(extension);
			if (element == null) {
				// Reported the same way as a creation failure, so callers always get null when
				// nothing matches.
				throw new Exception("Could not find language pack for extension \"" + extension + "\"");
			}
			return (IAcmeStandaloneLanguagePack) element.createExecutableExtension(LANGUAGE_PACK_KEY);
		} catch (Exception e) {
			Debug.errorln( "Encountered Exception constructing a language pack.");
			Debug.errorln(e);
		}
		return null;
	}

	public static IAcmeLanguageHelper languageHelperForExtension(String extension) {
		configureLanguagePacks();
		try {
			// A missing extension makes get return null and causes a NullPointerException here,
			// which is caught and logged; null is returned.
			return (IAcmeLanguageHelper) languageHelpers.get(extension).createExecutableExtension(LANGUAGE_HELPER_KEY);
		}
		catch (Exception e) {
			Debug.errorln( "Encountered Exception constructing a language pack.");
			Debug.errorln(e);
		}
		return null;
	}

	/**
	 * Creates a source editor for the given file extension
	 */
	public static IAcmeSourceEditor sourceEditorForExtension(String extension) {
		configureLanguagePacks();
		try {
			return (IAcmeSourceEditor) sourceEditors.get(extension).createExecutableExtension(SOURCE_EDITOR_KEY);
		}
		catch (Exception e) {
			Debug.errorln("Encountered Exception constructing a language pack.");
			Debug.errorln(e);
		}
		return null;
	}

	/**
	 * Loads the platform's set of contributed language packs from the plugin
	 * registry into memory. This operation only needs to be done once; the
	 * results are kept in the maps keyed by file extension.
	 */
	private static synchronized void configureLanguagePacks() {
		// This first check runs under the class lock, so callers wait until loading has finished.
		if (configured)
			return;

		// store a flag so that the loading happens only once
		synchronized (LanguagePackHelper.class) {
			if (configured)
				return;
			// The flag is set before the maps are filled; concurrent callers wait on the method's
			// lock until filling completes.
			configured = true;
		}

		// get the contributions of the language pack extension point ...
		IExtension[] langExtensions = AcmeResourceProviderManager.getLanguagePacks();
		for (int i = 0; i < langExtensions.length; i++) {
			// mark the language pack class and the file extension when we see
			// it ...
			IConfigurationElement[] configElements = langExtensions[i]
					.getConfigurationElements();
			
			IConfigurationElement languagePack = null;
			IConfigurationElement languageHelper = null;
			IConfigurationElement sourceEditor = null;
			// When several FileExtension elements are present, the last one wins; if none is
			// present, entries go under a null key.
			String fileExtension = null;
			
			for (int j=0; j<configElements.length; j++) {
				if (configElements[j].getName().equals("LanguagePack")) {
					languagePack = configElements[j];
				} else if (configElements[j].getName().equals("SourceEditor")) {
					sourceEditor = configElements[j];
				} else if (configElements[j].getName().equals("LanguageHelper")) {
					languageHelper = configElements[j];
				} else if (configElements[j].getName().equals("FileExtension")) {
					fileExtension = configElements[j].getAttribute("extension");
				}
			}
			
			// Kinds missing from a contribution are stored as null and later fail in the lookup
			// methods, which then return null.
			languagePacks.put(fileExtension, languagePack);
			languageHelpers.put(fileExtension, languageHelper);
			sourceEditors.put(fileExtension, sourceEditor);
		}
	}
	
	/**
	 * Caches the first result; a null result is not cached, so the lookup runs again on the next
	 * call.
	 */
	public static IAcmeLanguageHelper defaultLanguageHelper() {
		if (defaultLanguageHelper == null)
			defaultLanguageHelper = languageHelperForExtension("acme");
		
		return defaultLanguageHelper;
	}
}
