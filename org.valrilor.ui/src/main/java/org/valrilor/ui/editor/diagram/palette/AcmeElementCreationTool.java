package org.valrilor.ui.editor.diagram.palette;

import org.valrilor.acme.element.IAcmeElementType;
import org.valrilor.ui.editor.diagram.request.RequestExtendedDataType;
import org.eclipse.gef.Request;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.gef.requests.CreationFactory;
import org.eclipse.gef.tools.CreationTool;

/**
 * This is the tool that is used from the palette in order to create new Acme Elements
 * 
 * <code>AcmeElementCreationTool</code>
 */
public class AcmeElementCreationTool extends CreationTool
{

	//.....................................................Fields

	/**
	 * The Acme Type that this tool creates.
	 */
	IAcmeElementType<?,?> m_type;

	//.................................................Constructor(s)

	/**
	 * @param type
	 */
	public AcmeElementCreationTool( IAcmeElementType<?,?> type )
	{
		m_type = type;
	}

	//................................................Public Methods

	//
	// CreateTool Overrides
	//

	@Override
	protected Request createTargetRequest()
	{
		return getCreateAcmeElementRequest(m_type);
	}

	/**
	 * The type goes into the request's extended data under AcmeType. The factory keeps this same
	 * request, so getNewObject returns whatever is later stored under CreatedObject.
	 */
	public static Request getCreateAcmeElementRequest( IAcmeElementType t )
	{
		CreateRequest request = new CreateRequest();
		request.getExtendedData().put( RequestExtendedDataType.AcmeType, t );
		request.setFactory( new AcmeRequestCreationFactory(t, request) );
		return request;
	}

	//...............................Public Static Inner Classes

	/**
	 * Creation factory class for acme request
	 * 
	 * <code>AcmeRequestCreationFactory</code>
	 */
	static public class AcmeRequestCreationFactory implements CreationFactory
	{

		//.....................................................Fields

		/**
		 * The request this factory creates objects for.
		 */
		Request m_request;

		IAcmeElementType<?,?> m_type;

		//.................................................Constructor(s)

		/**
		 * @param type
		 * @param request
		 */
		public AcmeRequestCreationFactory( IAcmeElementType type, Request request )
		{
			m_request = request;
			m_type = type;
		}

		//................................................Public Methods

		/**
		 * {@inheritDoc}
		 */
		public Object getNewObject()
		{
			// Nothing is created here; the object is read back from the request, where it was
			// stored during creation.
			return m_request.getExtendedData().get( RequestExtendedDataType.CreatedObject );
		}

		/**
		 * {@inheritDoc}
		 */
		public Object getObjectType()
		{
			// Reports the Acme element type this factory's request was built for.
			return m_type;
			
		}

	}
}
