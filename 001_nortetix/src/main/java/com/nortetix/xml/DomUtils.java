package com.nortetix.xml;

import com.nortetix.shared.Bool;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

public class DomUtils {
	private static final Logger log = Logger.getLogger(DomUtils.class.getName());
	/**
	 * Shared factory, configured once in the static block. Each parse creates its own
	 * DocumentBuilder from it.
	 */
	public static final DocumentBuilderFactory DOCUMENT_BUILDER_FACTORY = DocumentBuilderFactory.newInstance();

	static {
		// Keep parsing from resolving external entities and DTDs.
		try {
			DOCUMENT_BUILDER_FACTORY.setFeature("http://xml.org/sax/features/external-general-entities", false);
			DOCUMENT_BUILDER_FACTORY.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DOCUMENT_BUILDER_FACTORY.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			// The failure is only logged, and parsing continues with the factory's defaults for
			// these features.
			log.log(Level.WARNING, "Could not disable external entities for XML parsing", e);
		}
		DOCUMENT_BUILDER_FACTORY.setXIncludeAware(false);
	}

	/**
	 * Searches all descendants, not just direct children, and returns the first match in document
	 * order. Returns null when there is none.
	 */
	public static String getRecursiveChildText(Element xml, String childTag) {
		NodeList nodeList = xml.getElementsByTagName(childTag);
		if (nodeList.getLength() == 0) {
			return null;
		} else {
			return nodeList.item(0).getTextContent();
		}
	}

	/**
	 * Gets the first child node of a DOM element, and returns its textContent
	 */
	public static String getChildText(@NotNull Element xml) {
		// Throws NullPointerException if the element has no child. Only the first node's text is
		// returned, even when other children follow it.
		return xml.getFirstChild().getTextContent();
	}

	public static String getChildText(@Nullable Element xml, String childTag) {
		return getChildText(xml, childTag, true);
	}

	/**
	 * Gets the child element with a particular name, then gets its textContent.
	 *
	 * @param xml                            a parent xml element.
	 * @param childTag                       the name of a child xml element to get.
	 * @param validateThatRecursiveCallMatches validate that the result of a recursive search is the same as the shallow result,
	 *                                       and log a message if it is not.
	 * @return the text of the child xml node, or null in case the child XML node was not found.
	 */
	public static String getChildText(@Nullable Element xml, String childTag, boolean validateThatRecursiveCallMatches) {
		String result;
		// Looks only at direct children; the first match wins.
		Iterator<Element> iterator = getChildElements(xml, childTag).iterator();
		if (iterator.hasNext()) {
			Element next = iterator.next();
			result = next.getTextContent();
		} else {
			result = null;
		}

		// A second, deep search is used only for comparison. A mismatch is logged at INFO with a
		// stack trace and the whole element dumped; the returned value stays the shallow one.
		if (validateThatRecursiveCallMatches && xml != null) {
			String recursiveResult = getRecursiveChildText(xml, childTag);
			if (!Bool.equals(result, recursiveResult)) {
				log.log(Level.INFO, "Recursive result for child tag '" + childTag + "' is not the same as shallow result. This is not generally a problem, but it could be for legacy classes that assumed that all calls are recursive.\n" +
						"Shallow result: " + result + "\n" +
						"Recursive result: " + recursiveResult + "\n" +
						"XML input: " + dumpXml(xml), new RuntimeException("Stack trace"));
			}
		}
		return result;
	}

	/**
	 * Retrieves an iterator over the elements descending from an XML node along a path of names.
	 *
	 * @param parent     a parent node.
	 * @param childNames the tags of the descendent nodes, one per generation.  If null, then gets all child elements.
	 * @return an iterable over the elements located at the given path of XML names.  If no elements are found, the iterator is empty.
	 */
	public static Iterable<Element> getChildElements(@Nullable final Node parent, @Nullable final String... childNames) {
		// A null parent gives an empty result rather than an exception.
		if (parent == null) return Collections.emptyList();

		List<Element> result = new LinkedList<>();
		getChildElements(parent, result, childNames);
		return result;
	}

	private static void getChildElements(@NotNull final Node parent, List<Element> result, @Nullable final String... childName) {
		// The path tail is built once per level. For example, {"a","b","c"} yields {"b","c"} for
		// the recursion into each matching "a".
		String[] descendents = null;
		// Callers pass null or at least one name; an empty array would throw at childName[0] on
		// the first child element.
		if (childName != null && childName.length > 1) {
			descendents = new String[childName.length - 1];
			System.arraycopy(childName, 1, descendents, 0, descendents.length);
		}

		NodeList nodeList = parent.getChildNodes();
		for (int n = 0; n < nodeList.getLength(); n++) {
			Node item = nodeList.item(n);
			// Text, comment and other non-element nodes are skipped.
			if (item instanceof Element) {
				if (childName == null) {
					// Add this child.
					result.add((Element) item);
				} else {
					// getNodeName includes any namespace prefix, so a "p:a" element does not match
					// "a".
					if (item.getNodeName().equals(childName[0])) {
						if (childName.length == 1) {
							result.add((Element) item);
						} else {
							getChildElements(item, result, descendents);
						}
					}
				}
			}
		}
	}

	/**
	 * Gets all child elements of a node.
	 */
	public static Iterable<Element> getChildElements(@Nullable final Node parent) {
		// The cast makes childNames itself null, meaning all children. A plain null String would
		// instead become the array {null}.
		return getChildElements(parent, (String[]) null);
	}

	public static void writeXml(@NotNull Element element, @NotNull OutputStream outputStream, String characterEncoding, boolean indent) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// "indent" and "encoding" are the standard OutputKeys property names.
			transformer.setOutputProperty("indent", indent ? "yes" : "no");
			transformer.setOutputProperty("encoding", characterEncoding);

			transformer.transform(new DOMSource(element), new StreamResult(outputStream));
		} catch (TransformerException e) {
			throw new RuntimeException(e);
		}
	}

	public static String dumpXml(@NotNull Element element) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty("indent", "yes");
			transformer.setOutputProperty("encoding", "UTF-8");
			try (StringWriter sw = new StringWriter()) {
				transformer.transform(new DOMSource(element), new StreamResult(sw));
				return sw.toString();
			}
		} catch (IOException | TransformerException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Dumps the given element, or the document's root element if the element is null.
	 */
	public static String dumpXml(Document document, @Nullable Element element) {
		return dumpXml(element == null ? document.getDocumentElement() : element);
	}

	/**
	 * The stream is not closed here; it stays owned by the caller.
	 */
	public static Document parse(InputStream xml, Charset charset) throws SAXParseException {
		return parse(new InputSource(new InputStreamReader(xml, charset)));
	}

	public static Document parse(File xml, Charset charset) throws SAXParseException, IOException {
		try (Reader reader = new InputStreamReader(Files.newInputStream(xml.toPath()), charset)) {
			return parse(new InputSource(reader));
		}
	}

	public static Document parse(String xml) throws SAXParseException {
		return parse(new InputSource(new StringReader(xml)));
	}

	public static Document parse(InputSource xml) throws SAXParseException {
		try {
			DocumentBuilder documentBuilder = DOCUMENT_BUILDER_FACTORY.newDocumentBuilder();
			return documentBuilder.parse(xml);
		} catch (SAXParseException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Pre-order depth-first walk: each node is visited before its children. The recursion depth
	 * equals the tree's depth.
	 */
	public static void visit(Node node, Consumer<Node> visitorFunction) {
		visitorFunction.accept(node);

		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			visit(children.item(i), visitorFunction);
		}
	}
}
