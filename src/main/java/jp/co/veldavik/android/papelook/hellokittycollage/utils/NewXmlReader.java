/*
 * Parses an XML string into nested Bundles by running a SAX parser with NewXmlHandler as its
 * content handler, then returns the handler's root Bundle. Each call builds its own parser and
 * handler, so no state carries over between calls.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.utils;

import android.os.Bundle;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class NewXmlReader {
	// Constructor
	public NewXmlReader() {
	}

	/*** XML 読み込み処理. ***/
	public Bundle getBundleFromXML(String xml) {
		Bundle root = null;

		try {
			SAXParserFactory spfactory = SAXParserFactory.newInstance();
			SAXParser parser = spfactory.newSAXParser();

			XMLReader xmlreader = parser.getXMLReader();

			// Do not resolve external entities.
			xmlreader.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					// Every external entity resolves to empty input, so entities referenced by the
					// XML read as empty text instead of being loaded.
					return new InputSource(new StringReader(""));
				}
			});

			NewXmlHandler xHandler = new NewXmlHandler();
			xmlreader.setContentHandler(xHandler);

			InputSource is = new InputSource();
			is.setEncoding("UTF-8");			
			is.setCharacterStream(new StringReader(xml));
			xmlreader.parse(is);
			
			// This line runs only when parse returns normally. Any exception leaves root null, so
			// callers must handle a null result.
			root = xHandler.getXmBundleData();
		} catch (Exception e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
		}

		return root;
	}
}
