/*
 * Keeps one Observer attached to the VisualInformation stored under each watched element's
 * "vis-information" user data. activate records the element's current object and listens to the
 * element. When that user data changes, the observer is moved from the old object to the new one
 * on the SWT display thread. deactivate detaches from one element or from all of them.
 */
package org.valrilor.ui.editor.diagram.part;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observer;

import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.model.event.AcmeEventListenerAdapter;
import org.valrilor.acme.model.event.AcmeUserDataEvent;
import org.valrilor.ui.editor.diagram.visinfo.VisualInformation;
import org.eclipse.swt.widgets.Display;

/**
 * Makes sure that an Observer is always observing the currently set VisualInformation attached via the "vis-information" UserData key.
 */
public class VisInfoObservableBearer extends AcmeEventListenerAdapter {

  Observer observer = null;
  /**
   * Maps each watched element to the object the observer is attached to, or to null when there is
   * none; the keys mark which elements are watched.
   */
  Map<IAcmeElement, VisualInformation> observables = new LinkedHashMap<IAcmeElement,VisualInformation>();

  public VisInfoObservableBearer(Observer observer) {
    this.observer = observer;
  }

  // Re-attaches the observer when the element's VisualInformation is replaced
  private void handleEvent (AcmeUserDataEvent event) {
    if (event.getKey()=="vis-information" && observables.containsKey(event.getElement())) {
      Object userData = event.getUserData();
      VisualInformation vinfo = observables.get(event.getElement()); 
      // Setting the same object again changes nothing; a value that is not a VisualInformation
      // leaves the entry null and the observer detached.
      if (vinfo != userData) {
        if (vinfo != null) vinfo.deleteObserver(observer);
        observables.put(event.getElement(),null); // Clear the entry before attaching the new VisualInformation
        if (userData instanceof VisualInformation) {
          VisualInformation visinfo = (VisualInformation) userData;
          observables.put(event.getElement(),visinfo);
          visinfo.addObserver(observer);
        }
      }
    }
  }
  
  @Override
  public void userDataSet(final AcmeUserDataEvent event) {
    // Events from other threads are handed to the display thread with asyncExec, so the change is
    // handled there later and the sender is not blocked.
    if (Thread.currentThread()==(Display.getDefault().getThread()))
      handleEvent(event);
    else Display.getDefault().asyncExec(new Runnable(){

      @Override
      public void run() {
        handleEvent(event);
      }});
  }
  
  public void activate (IAcmeElement element) {
    // An element already watched is ignored, so a second call adds neither the observer nor the
    // listener again.
    if (!observables.containsKey(element)) {
      VisualInformation visinfo = (VisualInformation) element.getUserData("vis-information");
      observables.put(element,visinfo);
      if (visinfo != null) visinfo.addObserver(observer);
      element.addEventListener(this);
    }
  }
  
  public void deactivate () {
    // Removes this listener from every watched element and the observer from every recorded
    // object, then empties the map.
    for (Map.Entry<IAcmeElement, VisualInformation> entry : observables.entrySet()) {
      entry.getKey().removeEventListener(this);
      if (entry.getValue() != null) entry.getValue().deleteObserver(observer);
    }
    observables.clear();
  }
  
  public void deactivate (IAcmeElement element) {
    if (observables.containsKey(element)) {
      VisualInformation visinfo = observables.get(element);
      if (visinfo != null) {
        visinfo.deleteObserver(observer);
      }
      observables.remove(element);
      element.removeEventListener(this);
    }
  }
  
}
