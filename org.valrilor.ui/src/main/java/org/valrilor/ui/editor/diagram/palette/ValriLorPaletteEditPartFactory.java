/*
 * Maps palette model objects to edit parts. The custom model types are checked first, and any
 * other model is passed to the GEF default factory.
 */
package org.valrilor.ui.editor.diagram.palette;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.ui.palette.PaletteEditPartFactory;

/**
 * 
 * {@link ValriLorPaletteEditPartFactory} is an edit part factory extending from the GEF one.
 * <code>ValriLorPaletteEditPartFactory</code>
 */
public class ValriLorPaletteEditPartFactory extends PaletteEditPartFactory {

  @Override
  public EditPart createEditPart(EditPart parentEditPart, Object model) {
    if (model instanceof PaletteTree) { return createPaletteTreeEditPart(parentEditPart, model); }
    if (model instanceof ValriLorPaletteSeparator) { return createSeparatorEditPart(parentEditPart, model); }
    if (model instanceof PaletteTab) { return createPaletteTabEditPart(parentEditPart, model); }
    
    // Tool entries for Acme types get their own edit part, while other tool entries fall through
    // to the default.
    if (model instanceof AcmeTypeToolEntry) { return  createPaletteTypeToolEntry(parentEditPart, model); }
    return super.createEditPart(parentEditPart, model);
  }
  
  
  
  private EditPart createPaletteTypeToolEntry(EditPart parentEditPart, Object model) {
    return new AcmeTypeToolEntryEditPart((AcmeTypeToolEntry) model);
  }



  protected EditPart createPaletteTreeEditPart(EditPart parentEditPart, Object model) {
    return new PaletteTreeEditPart((PaletteTree) model);
  }

  protected EditPart createPaletteTabEditPart(EditPart parent, Object model)
  {
      return new PaletteTabEditPart((PaletteTab) model);
  }
  
  /**
   * Reached from createEditPart above and from the superclass for its own separators, so any model
   * that is not a ValriLorPaletteSeparator is handed back to the superclass.
   */
  @Override
  protected EditPart createSeparatorEditPart(EditPart parentEditPart, Object model) {
    if(model instanceof ValriLorPaletteSeparator )
      return new ValriLorPaletteSeparatorEditPart( (ValriLorPaletteSeparator) model );
    else
      return super.createSeparatorEditPart(parentEditPart, model);
  }
  

}
