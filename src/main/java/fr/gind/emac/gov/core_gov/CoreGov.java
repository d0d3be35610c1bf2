/*
 * Declares the SOAP contract of the governance core as a single query operation. The bare
 * parameter style makes the query element itself the request body and queryResponse the reply
 * body.
 */
package fr.gind.emac.gov.core_gov;

import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;

import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;
import jakarta.jws.soap.SOAPBinding;

/**
 * The governance core service: queries the graph of a knowledge space.
 */
@WebService(name = "CoreGov", targetNamespace = GJaxbQuery.NAMESPACE)
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface CoreGov {

	/**
	 * These element names and the GJaxbQuery namespace fix the wire format that implementations
	 * and clients must share.
	 */
	@WebResult(name = "queryResponse", targetNamespace = GJaxbQuery.NAMESPACE, partName = "parameters")
	GJaxbQueryResponse query(
			@WebParam(name = "query", targetNamespace = GJaxbQuery.NAMESPACE, partName = "parameters") GJaxbQuery parameters);

}
