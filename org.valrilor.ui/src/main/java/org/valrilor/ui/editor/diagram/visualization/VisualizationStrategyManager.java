/*
 * Finds visualization strategies contributed to an Eclipse extension point on first use and serves
 * them through static lookups by id, by instance and as a set. Every getter first checks
 * strategiesInitialized and calls initStrategies. That method instantiates each configuration
 * element's strategyClassName and records it in four linked collections that keep registration
 * order, then publishes them as unmodifiable views. A separate rectangle strategy serves as the
 * default and is returned without any scan. All state is static, so every caller shares one
 * registry.
 */
package org.valrilor.ui.editor.diagram.visualization;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.valrilor.ui.Debug;
import org.valrilor.ui.editor.diagram.visualization.strategy.RectangleVisualizationStrategy;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/**
 * Static access class to get visualization strategies, which provide functionality for models to be rendered.
 * The default is the rectangle.  User selectable elements are from IASVisualizationStrategy plugins.
 * 
 */
public class VisualizationStrategyManager {

  /** The visualization strategy map. */
  private static Map<String,IASVisualizationStrategy> visualizationStrategyMap = null;

  /**
   * Reverse lookup from a strategy instance to the id it was registered under, read by
   * getStrategyKey.
   */
  private static Map<IASVisualizationStrategy,String> visualizationStrategyKeyMap = null;
  
  /**
   * Maps each id to the displayName attribute of its configuration element.
   */
  private static Map<String,String> visualizationStrategyNames = null;
  
  private static Set<IASVisualizationStrategy> visualizationStrategySet = null;
  
  
  /**
   * Set only after the registry scan finishes without an outer exception; while it is false, each
   * getter runs initStrategies again.
   */
  private static boolean strategiesInitialized = false;
  
  
  private VisualizationStrategyManager() {
    // nothing to do
  }
  
  private static IASVisualizationStrategy defaultVisualizationStrategy = new RectangleVisualizationStrategy();
  
  /**
   * Results are built in local collections and copied to the static fields only at the end, so the
   * fields never show a half-filled map. They are assigned even after a failure, so getters see
   * whatever entries were loaded, or empty collections, rather than null.
   */
  private static void initStrategies()
  {
    if ( !strategiesInitialized )
    {
      Map<String, IASVisualizationStrategy> strategyMap = new LinkedHashMap<String, IASVisualizationStrategy>();
      Set<IASVisualizationStrategy> strategySet   = new LinkedHashSet<IASVisualizationStrategy>();
      Map<String, String> strategyNames = new LinkedHashMap<String,String>();
      Map<IASVisualizationStrategy, String> keyMap = new LinkedHashMap<IASVisualizationStrategy, String>();

      try
      {
        IExtensionRegistry reg = Platform.getExtensionRegistry();
        IExtensionPoint exp = reg.getExtensionPoint("org.valrilor.ui.VisualizationStrategy"); //$NON-NLS-1$
        if ( exp == null)
        {
          throw new Exception("org.valrilor.ui.ValriLorResourceProvider extension point not found!"); //$NON-NLS-1$
        }
    
        IExtension[] extensions = exp.getExtensions();
        if (extensions == null)
        {
          throw new Exception("No VisualizationStrategy extensions were discovered."); //$NON-NLS-1$
        }
        
        for (int i = 0; i < extensions.length; i++) {
          IConfigurationElement[] ices = extensions[i].getConfigurationElements();
          if (ices.length > 0)
          {
            for (int j = 0; j < ices.length; j++) {
              // Each element has its own try, so a failing class load or cast is logged and
              // skipped while the remaining contributions still load.
              try {
                IASVisualizationStrategy strategy = (IASVisualizationStrategy) ices[j].createExecutableExtension("strategyClassName"); //$NON-NLS-1$
                String displayName = ices[j].getAttribute("displayName"); //$NON-NLS-1$
                String id = ices[j].getAttribute("id"); //$NON-NLS-1$
                
                // If a later element has an id already seen, it replaces the earlier entry in the
                // id and name maps, while the earlier instance stays in the set and in the reverse
                // map.
                strategyMap.put(id, strategy);
                keyMap.put(strategy, id);
                strategySet.add(strategy);
                strategyNames.put(id, displayName);
              }
              catch (Exception e)
              {
                Debug.errorln("Encountered error while loading extension.");
                Debug.errorln(e);
              }
            }
          }
        }
        // Reached only when the extension point exists and returns a non-null array; otherwise the
        // flag stays false and the next getter call scans again.
        strategiesInitialized = true;
      }
      catch ( Exception e )
      {
        Debug.errorln("Loading VisualizationStrategy plpugins failed.");
        Debug.errorln(e);
      }
      visualizationStrategyMap = Collections.unmodifiableMap(strategyMap);
      visualizationStrategyKeyMap = Collections.unmodifiableMap(keyMap);
      visualizationStrategySet = Collections.unmodifiableSet(strategySet);
      visualizationStrategyNames = Collections.unmodifiableMap( strategyNames );
    }
  }
  
  /**
   * Returns an unmodifiable set in registration order, so callers cannot add strategies through
   * it.
   */
  public static Set<IASVisualizationStrategy> getVisualizationStrategies()
  {
    if ( ! strategiesInitialized )
    {
      initStrategies();
    }
    return visualizationStrategySet;
  }
  
  public static IASVisualizationStrategy getVisualizationStrategy(String key)
  {
    if ( ! strategiesInitialized )
    {
      initStrategies();
    }
    // Returns null for an id that no contribution registered; the rectangle default has to be
    // requested separately through getDefaultVisualizationStrategy.
    return visualizationStrategyMap.get( key );
  }
  
  /**
   * Needs no initialization check, because the default is created when the class loads and does
   * not depend on the extension registry.
   */
  public static IASVisualizationStrategy getDefaultVisualizationStrategy()
  {
    return defaultVisualizationStrategy;
  }
  
  public static Set<? extends String> getStrategyIDs()
  {
    if ( ! strategiesInitialized )
    {
      initStrategies();
    }
    // The key set is a view of the unmodifiable map, so it also rejects changes.
    return visualizationStrategyMap.keySet();
  }
  
  public static String getStrategyDisplayName(String id)
  {
    if ( ! strategiesInitialized )
    {
      initStrategies();
    }
    return visualizationStrategyNames.get( id );
  }
  
  public static String getStrategyKey(IASVisualizationStrategy strategy)
  {
    if ( !strategiesInitialized )
    {
      initStrategies();
    }
    return visualizationStrategyKeyMap.get( strategy );
  }

  
  /**
   * Performs the same id lookup as getVisualizationStrategy.
   */
  public static IASVisualizationStrategy getVisualizationStrategyPersistor(String id)
  {
    if ( !strategiesInitialized )
    {
      initStrategies();
    }
    return visualizationStrategyMap.get( id );
  }
}
