package fennenix.lib;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class Xml {
/** The file's document, or null when it is missing, empty or not XML. */
public static Document load(File file) {
	try { return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file); }
	catch (Exception e) { return null; }
}
public static Document make(String rootTag) {
	try {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		doc.appendChild(doc.createElement(rootTag));
		return doc;
	} catch (Exception e) { return null; }
}
public static boolean save(Document doc, File file) {
	try { TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(file)); return true; }
	catch (Exception e) { return false; }
}
/** The first element named tag below root with a child childTag holding text; with childTag null the first one named tag. */
public static Node find(Node root, String tag, String childTag, String text) {
	if (root == null) return null;
	NodeList lst = (root instanceof Document) ? ((Document) root).getElementsByTagName(tag) : ((Element) root).getElementsByTagName(tag);
	for (int i = 0; i < lst.getLength(); i++) {
		if (childTag == null) return lst.item(i);
		for (Node kid = lst.item(i).getFirstChild(); kid != null; kid = kid.getNextSibling())
			if (kid.getNodeName().equals(childTag) && kid.getTextContent().equals(text)) return lst.item(i);
	}
	return null;
}
}
