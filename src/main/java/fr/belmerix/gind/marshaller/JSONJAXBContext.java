package fr.belmerix.gind.marshaller;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.module.jakarta.xmlbind.JakartaXmlBindAnnotationModule;

/**
 * Reads and writes the JAXB data classes as JSON, following their JAXB annotations: a QName is
 * written "{namespace}local", an @XmlIDREF as the id of the object that it points at.
 */
public class JSONJAXBContext {

	private static JSONJAXBContext INSTANCE = null;

	private final ObjectMapper mapper = new ObjectMapper().registerModule(new JakartaXmlBindAnnotationModule());

	private JSONJAXBContext() {
	}

	public static synchronized JSONJAXBContext getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new JSONJAXBContext();
		}
		return INSTANCE;
	}

	/**
	 * Reads a JSON object whose one key is the root element name of the class, such as
	 * {"genericModel": {...}}.
	 */
	public <T> T unmarshall(String json, Class<T> clazz) throws Exception {
		return mapper.readerFor(clazz).with(DeserializationFeature.UNWRAP_ROOT_VALUE).readValue(json);
	}

	/**
	 * Reads an object written by marshallAnyElement, with no root element around it.
	 */
	public <T> T unmarshallAnyElement(String json, Class<T> clazz) throws Exception {
		return mapper.readValue(json, clazz);
	}

	/**
	 * Writes the object itself, with no root element around it.
	 */
	public String marshallAnyElement(Object object) throws Exception {
		return mapper.writeValueAsString(object);
	}

}
