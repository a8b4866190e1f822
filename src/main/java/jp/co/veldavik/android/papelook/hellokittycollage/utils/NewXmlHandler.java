package jp.co.veldavik.android.papelook.hellokittycollage.utils;

import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Turns SAX events into nested Bundles. Each element becomes a child Bundle stored in its parent
 * under its local name, its attributes become String entries, and a text-only element becomes a
 * plain String.
 */
public class NewXmlHandler extends DefaultHandler {
	private static final String TYPE_TAG = "type";

	// Key for the text of an element that also has attributes or children.
	private static final String kXMLReaderTextNodeKey = "text";

	// Stack to convert XML to Bundle of Android.
	private ArrayList<Bundle> dictionaryStack; // used to process xml.

	/* This is also defined as a class level variable because XMLReader reads a character string from an XML file in pieces. */
	private String textInProgress;

	/*** End Processing, Move to Return. ***/
	public Bundle getXmBundleData() {
		// Index 0 is the root Bundle made in startDocument, so the document element sits inside it
		// under its own name. This is only valid after a parse has started.
		return dictionaryStack.get(0);
	}

	public NewXmlHandler() {
		super();
	}

	/*** Start Processing. ***/
	@Override
	public void startDocument() throws SAXException {
		// Initialize collections.
		dictionaryStack = new ArrayList<Bundle>();
		// A root Bundle is needed so that the document element has a parent to be stored in.
		dictionaryStack.add(new Bundle());
		textInProgress = new String();
	}

	/*** End Processing. ***/
	@Override
	public void endDocument() throws SAXException {
		// Nothing to do
	}

	/*** Get tag name and attribute. ***/
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes attributes) throws SAXException {

		// Get current node.
		Bundle parentDict = dictionaryStack.get(dictionaryStack.size() - 1);

		// Create Bundle by tag name.
		Bundle childDict = new Bundle();
		for (int i = 0; i < attributes.getLength(); i++) {
			String key = attributes.getLocalName(i);
			String value;
			// For a "type" attribute (any letter case), only the part after the last colon is
			// kept. For example, "ns:item" becomes "item", and a value with no colon is kept
			// whole.
			if (key.equalsIgnoreCase(TYPE_TAG)) {
				String[] values = attributes.getValue(i).split(":");
				value = values[values.length - 1];
			} else {
				value = attributes.getValue(i);
			}
			childDict.putString(key, value);
		}

		// Store tag name
		if (parentDict.containsKey(localName)) {
			ParcelableBundleArrayList arrayBundle;
			Parcelable object = parentDict.getParcelable(localName);
			if (object instanceof ParcelableBundleArrayList) {
				arrayBundle = (ParcelableBundleArrayList) object;
			} else {
				arrayBundle = new ParcelableBundleArrayList();
				Bundle firstDict = parentDict.getBundle(localName);
				if (firstDict == null) {
					firstDict = new Bundle();
					firstDict.putString(kXMLReaderTextNodeKey, parentDict.getString(localName));
				}
				arrayBundle.add(firstDict);

				parentDict.remove(localName);
				parentDict.putParcelable(localName, arrayBundle);
			}

			arrayBundle.add(childDict);
		} else {
			parentDict.putBundle(localName, childDict);
		}

		// Set current node to "Bundle".
		dictionaryStack.add(childDict);
	}

	/*** Get tag. ***/
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		// Pick up item in list.
		Bundle dictInProgress = dictionaryStack
				.get(dictionaryStack.size() - 1);

		// 親要素に移動
		dictionaryStack.remove(dictionaryStack.size() - 1);

		// Text is applied only at the end of the element. An element with attributes or children
		// keeps it under "text", as does one of several same-named siblings. Otherwise the
		// element's Bundle in the parent is replaced by the String.
		if (textInProgress.length() > 0) {
			Bundle parentDict = dictionaryStack.get(dictionaryStack.size() - 1);
			if (dictInProgress.size() > 0
					|| parentDict.getParcelable(localName) instanceof ParcelableBundleArrayList) {
				dictInProgress.putString(kXMLReaderTextNodeKey, textInProgress);
			} else {
				dictInProgress = dictionaryStack.get(dictionaryStack.size() - 1);
				dictInProgress.remove(localName);
				dictInProgress.putString(localName, textInProgress);	
			}

			// Reset text buffer.
			textInProgress = new String();
		} else if (dictInProgress.size() == 0
				&& !(dictionaryStack.get(dictionaryStack.size() - 1).getParcelable(localName) instanceof ParcelableBundleArrayList)) {
			// An element with no attributes, children or text is dropped from its parent, unless
			// it is one of several same-named siblings.
			dictionaryStack.get(dictionaryStack.size() - 1).remove(localName);
		}
	}

	/*** Get the value of the element. ***/
	public void characters(char[] ch, int start, int length) {
		// Each piece is trimmed on its own, so whitespace-only pieces between tags add nothing.
		textInProgress += (new String(ch, start, length)).trim();
	}

}
