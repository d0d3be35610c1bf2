package fr.belmerix.gind.gov.models.client;

import fr.gind.emac.gov.models_gov.ModelsGov;

import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;

public class ModelsGovClient {

	/**
	 * A client of the governance models service published at the address.
	 */
	public static ModelsGov createClient(String address) {
		JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
		factory.setAddress(address);
		return factory.create(ModelsGov.class);
	}

}
