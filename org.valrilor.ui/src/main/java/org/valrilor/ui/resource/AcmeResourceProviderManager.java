package org.valrilor.ui.resource;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.valrilor.ui.AcmeUIPlugin;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Finds the resource providers and language packs contributed to the plug-in's extension points,
 * and the resource provider each project uses. A project names its provider in its preferences;
 * a project that names none uses the first provider contributed.
 */
public class AcmeResourceProviderManager
{
    public static final String RESOURCE_PROVIDER_POINT = AcmeUIPlugin.PLUGIN_ID + ".ValriLorResourceProvider";

    public static final String LANGUAGE_PACK_POINT = AcmeUIPlugin.PLUGIN_ID + ".LanguagePack";

    /** The project preference that holds the unique id of the project's provider. */
    private static final String PROVIDER_KEY = "resourceProvider";

    /** The providers made so far, by the unique id of their extension. */
    private static final Map<String, IASResourceProvider> s_providers = new HashMap<String, IASResourceProvider>();

    /**
     * Returns the contributed resource providers, in the order of the registry.
     */
    public static Set<IExtension> availableResourceProviders()
    {
        // A LinkedHashSet keeps the registry's order, which decides the default "first provider".
        Set<IExtension> result = new LinkedHashSet<IExtension>();
        for (IExtension extension : Platform.getExtensionRegistry().getExtensionPoint(RESOURCE_PROVIDER_POINT)
                .getExtensions()) {
            result.add(extension);
        }
        return result;
    }

    /**
     * Returns the contributions of language packs.
     */
    public static IExtension[] getLanguagePacks()
    {
        return Platform.getExtensionRegistry().getExtensionPoint(LANGUAGE_PACK_POINT).getExtensions();
    }

    /**
     * Makes the project use the given provider.
     */
    public static void setResourceProviderForProject(IProject project, IExtension provider) throws CoreException
    {
        IEclipsePreferences node = new ProjectScope(project).getNode(AcmeUIPlugin.PLUGIN_ID);
        node.put(PROVIDER_KEY, provider.getUniqueIdentifier());
        try {
            // Without flush the choice would not be written to the project's settings. A store
            // failure reaches the caller as a CoreException.
            node.flush();
        } catch (BackingStoreException e) {
            throw new CoreException(new Status(IStatus.ERROR, AcmeUIPlugin.PLUGIN_ID, e.getMessage(), e));
        }
    }

    /**
     * Returns the provider the project uses.
     * @throws CoreException when the provider the project names is not installed, or none is
     */
    public static IASResourceProvider resourceProviderForProject(IProject project) throws CoreException
    {
        // null when the project names no provider.
        String id = new ProjectScope(project).getNode(AcmeUIPlugin.PLUGIN_ID).get(PROVIDER_KEY, null);
        for (IExtension extension : availableResourceProviders()) {
            // A null id takes the first provider. With no providers installed, the loop ends and
            // the exception below is thrown.
            if (id == null || id.equals(extension.getUniqueIdentifier())) {
                return provider(extension);
            }
        }
        throw new CoreException(new Status(IStatus.ERROR, AcmeUIPlugin.PLUGIN_ID, id == null
                ? "No resource provider is installed" : "The resource provider " + id + " is not installed"));
    }

    /**
     * Returns the provider of the project that holds the resource.
     */
    public static IASResourceProvider resourceProviderForResource(IResource resource) throws CoreException
    {
        return resourceProviderForProject(resource.getProject());
    }

    /**
     * Synchronized so that concurrent callers never create two instances for one extension. One
     * instance is shared by every project that names that extension.
     */
    private static synchronized IASResourceProvider provider(IExtension extension) throws CoreException
    {
        IASResourceProvider provider = s_providers.get(extension.getUniqueIdentifier());
        if (provider == null) {
            // Only the first configuration element is used. If creating it throws, nothing is
            // cached and the next call tries again.
            for (IConfigurationElement element : extension.getConfigurationElements()) {
                provider = (IASResourceProvider) element.createExecutableExtension("class");
                s_providers.put(extension.getUniqueIdentifier(), provider);
                break;
            }
        }
        // Reached when the extension has no configuration elements.
        if (provider == null) {
            throw new CoreException(new Status(IStatus.ERROR, AcmeUIPlugin.PLUGIN_ID,
                    "The resource provider " + extension.getUniqueIdentifier() + " names no class"));
        }
        return provider;
    }
}
