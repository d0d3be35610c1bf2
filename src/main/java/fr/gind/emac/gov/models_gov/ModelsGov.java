package fr.gind.emac.gov.models_gov;

import jakarta.jws.WebService;

/**
 * The governance models service.
 */
@WebService(name = "ModelsGov", targetNamespace = "http://fr.belmerix.gind/gov/models_gov")
public interface ModelsGov {

}
