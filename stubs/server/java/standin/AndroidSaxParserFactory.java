/*
 * Stand-in for the host's default SAX parser factory (tests only). Android's default factory processes
 * namespaces, so a handler gets each element's local name; the JDK's default does not (local names come
 * empty). Named in src/test/resources/META-INF/services/javax.xml.parsers.SAXParserFactory, so that the
 * app's SAXParserFactory.newInstance() under Robolectric parses as on the device.
 */
package standin;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXException;

public class AndroidSaxParserFactory extends SAXParserFactory {

	private final SAXParserFactory mJdk = SAXParserFactory.newDefaultInstance();

	public AndroidSaxParserFactory() {
		setNamespaceAware(true);
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		mJdk.setNamespaceAware(isNamespaceAware());
		mJdk.setValidating(isValidating());
		return mJdk.newSAXParser();
	}

	@Override
	public void setFeature(String name, boolean value)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		mJdk.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return mJdk.getFeature(name);
	}
}
