/*
 * Turns a type name into a fresh annotation model object for a GEF creation request. Each call to
 * getNewObject builds a new instance for one of six names, gives label and note annotations
 * default text, and returns null for any other name.
 */
package org.valrilor.ui.editor.diagram.annotation.model.command;

import org.valrilor.ui.editor.diagram.annotation.model.EllipseAnnotation;
import org.valrilor.ui.editor.diagram.annotation.model.LabelAnnotation;
import org.valrilor.ui.editor.diagram.annotation.model.LineAnnotation;
import org.valrilor.ui.editor.diagram.annotation.model.NoteAnnotation;
import org.valrilor.ui.editor.diagram.annotation.model.RectangleAnnotation;
import org.valrilor.ui.editor.diagram.annotation.model.RoundedRectangleAnnotation;
import org.eclipse.gef.requests.CreateRequest;

public class AnnotationCreateRequest extends CreateRequest {
		
	private final String _type;
		
	/**
	 * The type must not be null, since getNewObject calls equals on it; the comparison is
	 * case-sensitive, so "rectangle" yields null.
	 */
	public AnnotationCreateRequest(String type) {
		_type = type;
	}
		
	@Override
	public Object getNewObject() {
		if (_type.equals("Rectangle")) { //$NON-NLS-1$
			RectangleAnnotation rectangle = new RectangleAnnotation();
			return rectangle;
		}
		else if (_type.equals("Ellipse")) { //$NON-NLS-1$
			EllipseAnnotation ellipse = new EllipseAnnotation();
			return ellipse;
		}
		else if (_type.equals("RoundedRectangle")) { //$NON-NLS-1$
			RoundedRectangleAnnotation rr = new RoundedRectangleAnnotation();
			return rr;
		}
		else if (_type.equals("Label")) { //$NON-NLS-1$
			LabelAnnotation la = new LabelAnnotation();
			la.setLabel("label"); //$NON-NLS-1$
			return la;
		}
		else if (_type.equals("Note")) { //$NON-NLS-1$
			NoteAnnotation na = new NoteAnnotation();
			na.setLabel("note"); //$NON-NLS-1$
			return na;
		}
		else if (_type.equals("Line")) { //$NON-NLS-1$
			LineAnnotation line = new LineAnnotation();
			return line;
		}
		
		// Creation commands in this package turn a null result into IllegalArgumentException
		// through their instanceof checks.
		return null;
	}
	
}
