package fr.belmerix.gind.gov.core.client;

import fr.gind.emac.gov.core_gov.CoreGov;

import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;

public class CoreGovClient {

	/**
	 * A client of the governance core service published at the address.
	 */
	public static CoreGov createClient(String address) {
		JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
		factory.setAddress(address);
		return factory.create(CoreGov.class);
	}

}
