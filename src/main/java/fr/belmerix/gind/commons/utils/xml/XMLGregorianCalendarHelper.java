/*
 * Lazily builds one shared helper around a single DatatypeFactory and turns lexical xsd:dateTime
 * strings into XMLGregorianCalendar values.
 */
package fr.belmerix.gind.commons.utils.xml;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

public class XMLGregorianCalendarHelper {

	/**
	 * Set by the first getInstance call, under that method's lock.
	 */
	private static XMLGregorianCalendarHelper INSTANCE = null;

	private final DatatypeFactory factory;

	private XMLGregorianCalendarHelper() throws DatatypeConfigurationException {
		factory = DatatypeFactory.newInstance();
	}

	/**
	 * If the factory cannot be created, the exception propagates and INSTANCE stays null, so a
	 * later call tries again.
	 */
	public static synchronized XMLGregorianCalendarHelper getInstance() throws DatatypeConfigurationException {
		if (INSTANCE == null) {
			INSTANCE = new XMLGregorianCalendarHelper();
		}
		return INSTANCE;
	}

	/**
	 * The calendar of a lexical xsd:dateTime, such as 2024-05-01T10:00:00.
	 */
	public XMLGregorianCalendar getNewCalendar(String lexicalRepresentation) {
		return factory.newXMLGregorianCalendar(lexicalRepresentation);
	}

}
