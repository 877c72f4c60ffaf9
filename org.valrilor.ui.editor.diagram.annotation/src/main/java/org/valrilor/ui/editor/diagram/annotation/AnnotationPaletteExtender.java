/*
 * Contributes annotation drawing tools to a diagram palette and answers the editor's questions
 * about annotation drops. createPaletteChildren adds one creation entry per annotation kind to the
 * given group. The other methods build no edit parts or creation factories of their own, accept
 * drops only of AnnotationElement models, and switch the whole extender on or off through the
 * annotations preference.
 */
package org.valrilor.ui.editor.diagram.annotation;

import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.ui.editor.diagram.annotation.model.AnnotationElement;
import org.valrilor.ui.editor.diagram.annotation.model.EllipseAnnotation;
import org.valrilor.ui.editor.diagram.annotation.model.LabelAnnotation;
import org.valrilor.ui.editor.diagram.annotation.model.LineAnnotation;
import org.valrilor.ui.editor.diagram.annotation.model.NoteAnnotation;
import org.valrilor.ui.editor.diagram.annotation.model.RectangleAnnotation;
import org.valrilor.ui.editor.diagram.annotation.model.RoundedRectangleAnnotation;
import org.valrilor.ui.editor.diagram.annotation.palette.LineCreationToolEntry;
import org.valrilor.ui.editor.diagram.annotation.palette.ShapeCreationToolEntry;
import org.valrilor.ui.editor.diagram.palette.extension.IPaletteExtender;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.palette.CombinedTemplateCreationEntry;
import org.eclipse.gef.palette.PaletteGroup;
import org.eclipse.gef.requests.CreationFactory;
import org.eclipse.gef.requests.SimpleFactory;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * 
 * Palette extender for annotations on the architecture editor
 *
 */
public class AnnotationPaletteExtender implements IPaletteExtender {
	
	
	/**
	 * Adds six tools in a fixed order. The shapes, label and note use ShapeCreationToolEntry, the
	 * line uses LineCreationToolEntry. Each factory builds a new
	 * instance of the class it is given.
	 */
	public void createPaletteChildren(PaletteGroup parentGroup, IAcmeSystem targetSystem) {
		
		
		// Each entry pairs a label and tooltip with the model class, a SimpleFactory that
		// instantiates that class, and an icon loaded from a path resolved relative to
		// AnnotationsPlugin's class location.
		CombinedTemplateCreationEntry component = new ShapeCreationToolEntry("Rectangle",
								  "Create a rectangular shape",
								  RectangleAnnotation.class,
								  new SimpleFactory(RectangleAnnotation.class),
								  ImageDescriptor.createFromFile(
										  AnnotationsPlugin.class,
											"icons/rectangle16.gif"),
										  null);
		
		// Entries show in the palette in the order they are added, so moving an add call reorders
		// the tools.
		parentGroup.add(component);

		component = new ShapeCreationToolEntry("Ellipse",
				"Create an elliptical shape",
				EllipseAnnotation.class,
				new SimpleFactory(EllipseAnnotation.class),
				ImageDescriptor.createFromFile(
						AnnotationsPlugin.class,
					"icons/ellipse16.gif"), null);
		
		parentGroup.add(component);

		component = new ShapeCreationToolEntry("RoundedRect",
				"Create a rounded rectangle",
				RoundedRectangleAnnotation.class,
				new SimpleFactory(RoundedRectangleAnnotation.class),
				ImageDescriptor.createFromFile(
						AnnotationsPlugin.class,
							"icons/rounded_rectangle16.gif"),
				null);
		
		parentGroup.add(component);


		// The line tool differs from the others only in its entry class; its arguments follow the
		// same pattern.
		component = new LineCreationToolEntry("Line",
				"Create a line",
				LineAnnotation.class,
				new SimpleFactory(LineAnnotation.class),
				ImageDescriptor.createFromFile(
						AnnotationsPlugin.class,
							"icons/line16.gif"),
				null);
		
		parentGroup.add(component);
		
		
		component = new ShapeCreationToolEntry("Label",
				"Create a label",
				LabelAnnotation.class,
				new SimpleFactory(LabelAnnotation.class),
				ImageDescriptor.createFromFile(
						AnnotationsPlugin.class,
							"icons/label16.gif"),
				null);
		
		parentGroup.add(component);

		// The component variable is reused for every entry, which works because each entry is
		// added to the group before the variable is reassigned.
		component = new ShapeCreationToolEntry("Note",
				"Create a note",
				NoteAnnotation.class,
				new SimpleFactory(NoteAnnotation.class),
				ImageDescriptor.createFromFile(
						AnnotationsPlugin.class,
							"icons/note16.gif"),
				null);
		
		parentGroup.add(component);
	}


	/**
	 * Returns null for every model, so this extender never supplies edit parts itself.
	 */
	public EditPart createEditPart(EditPart parentEditPart, Object model) {
		return null;
	}


	/**
	 * Accepts any AnnotationElement whatever the target part is; every other object is refused.
	 */
	public boolean canDrop(Object toDrop, EditPart over) {
		return toDrop instanceof AnnotationElement;
	}


	/**
	 * Offers no factory for drops; the palette entries above carry their own SimpleFactory.
	 */
	public CreationFactory getCreationFactory(Object toDrop) {
		return null;
	}


	/**
	 * Reads the flag that AnnotationPrefs edits; once AnnotationPrefs.setDefaults has run it is
	 * true until the user turns it off. The system argument plays no part.
	 */
	public boolean isApplicable(IAcmeSystem system) {
		return  AnnotationsPlugin.getDefault().getPreferenceStore().getBoolean(AnnotationPrefs.ENABLE_ANNOTATIONS_PREF);
	}

}
