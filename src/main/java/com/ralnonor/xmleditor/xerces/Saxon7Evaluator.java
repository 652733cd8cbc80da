/*
 * Checks and evaluates XPath expressions with Saxon for the editor, returning lists of ResultImpl
 * rows. check only compiles the expression against the prefixes in scope at a syntax-tree node.
 * evaluate reparses the editor text, locates the Saxon element matching the selected syntax-tree
 * node, uses it as context, and converts each result item into a row. Syntax or evaluation
 * failures become a single error row instead of an exception. Node matching relies on both trees
 * listing same-named elements in the same document order.
 */
package com.ralnonor.xmleditor.xerces;

import com.ralnonor.util.Local;
import com.ralnonor.xmleditor.XMLEditor;
import com.ralnonor.xmleditor.partition.XMLNode;
import com.ralnonor.xmleditor.partition.XMLNodeTree;
import com.ralnonor.xmleditor.partition.XMLTree;
import com.ralnonor.xmleditor.xpath.ResultImpl;
import com.ralnonor.xmleditor.xpath.XPathChecker;
import com.ralnonor.xmleditor.xpath.XPathRunner;

import java.io.CharArrayReader;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.transform.SourceLocator;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.Tokenizer;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.type.Type;
import net.sf.saxon.xpath.StandaloneContext;
import net.sf.saxon.xpath.XPathEvaluator;
import net.sf.saxon.xpath.XPathException;

import org.w3c.dom.Node;

/**
 * Evaluate XPaths using Saxon 7.
 * 
 */
public class Saxon7Evaluator implements XPathRunner, XPathChecker {

	// Node kinds, matched by index with fResultTypes
	private static final int[] fTypes = {
		Node.ELEMENT_NODE,
		Node.ATTRIBUTE_NODE,
		Node.TEXT_NODE,
		Node.PROCESSING_INSTRUCTION_NODE,
		Node.COMMENT_NODE,
		Node.DOCUMENT_NODE,
		Type.NAMESPACE };
		
	/**
	 * Row codes stored in ResultImpl for the node kind at the same index of fTypes; node kinds not
	 * in the table keep code 9, and atomic values use 8.
	 */
	private static final int[] fResultTypes = {
		1,
		2,
		3,
		4,
		5,
		6,
		7 };
		
	public Saxon7Evaluator() {
	}

	/**
	 * An empty list means the expression compiled; a failure yields exactly one error row.
	 */
	public List check(String expression, XMLNode current) { 
		LinkedList results = new LinkedList();

		try {
			StandaloneContext myCon = new StandaloneContext();
			
			addNamespaces(myCon, current);

			// Compiling is enough to surface syntax errors; the expression is never evaluated
			// here.
			ExpressionTool.make(expression, myCon, 0, Tokenizer.EOF);
		}
		catch (XPathException e) {
			addError(e, results);
		}

		return results;
	}

	private void addNamespaces(StandaloneContext myCon, XMLNode current) {
		// Only entries with both a non-empty prefix and a non-empty URI are declared, so a default
		// namespace declaration is never registered.
		XMLNode.Namespace namespaces = current.getNamespaceChain();
		while (namespaces != null) {
			if (namespaces.prefix != null && namespaces.prefix.length() > 0) {
				if (namespaces.uri != null && namespaces.uri.length() > 0) {
					myCon.declareNamespace(namespaces.prefix,
							namespaces.uri);
				}
			}
			
			namespaces = namespaces.next;
		}
	}

	public List evaluate(String expression, XMLEditor doc, XMLNode current) {
		LinkedList results = new LinkedList();
		XPathEvaluator eval = new XPathEvaluator();
		// Parsing the in-memory characters means unsaved edits are evaluated; the editor URL
		// becomes the system id for relative references.
		StreamSource source = new StreamSource(
				new CharArrayReader(doc.getContents()), doc.getUrl());

		try {
			NodeInfo startPoint = eval.setSource(source);

			// Use the node matching the current node as the context node
			if (current != null) {
				// When no match is found, setContextNode and namespace declaration are both
				// skipped, so the evaluator keeps the context that setSource established.
				startPoint = findNodeInDocument(startPoint, doc.getXMLTree(), current);
			
				if (startPoint != null) {
					eval.setContextNode(startPoint);
					
					StaticContext myCon = eval.getStaticContext();
					if (myCon instanceof StandaloneContext) {
						addNamespaces((StandaloneContext)myCon, current);
					}
				}
			}

			convertResults(eval.evaluate(expression), results);
		} catch (XPathException e) {
			addError(e, results);
		}

		return results;
	}

	private void addError(XPathException e, LinkedList results) {
		String error = e.getLocalizedMessage();
		if (error == null) {
			error = e.toString();
		}

		int column = 0;
		SourceLocator location = e.getLocator();
		if (location != null) {
			column = location.getColumnNumber();
		}

		// Error rows use code 0, a localized title, and the error column, or 0 when Saxon gave no
		// locator.
		results.add(new ResultImpl(0, Local
				.getString("Error"), error, column));
	}

	private void convertResults(List saxonResults, LinkedList results) {
		Iterator iter = saxonResults.iterator();
		while (iter.hasNext()) {
			Object result = iter.next();

			if (result instanceof NodeInfo) {
				Node actualNode;
				String name;
				String value;
				int type = 9;
				NodeInfo na = (NodeInfo) result;

				// Only nodes that also implement the DOM Node interface produce a row; other nodes
				// are skipped without a row.
				if (na instanceof Node) {
					actualNode = (Node) na;
					name = actualNode.getNodeName();
					value = actualNode.getNodeValue();
					if (value == null) {
						value = "";
					}

					int thisType = na.getNodeKind();

					for (int ix = 0; ix < fTypes.length; ix++) {
						if (thisType == fTypes[ix]) {
							type = fResultTypes[ix];
							break;
						}
					}
					
					// If the result is an element then the value is complicated by need to output the attributes
					if(type == 1){
						AxisIterator attrIterator = na.iterateAxis(Axis.ATTRIBUTE, new AnyNodeTest());
						StringBuffer buf = new StringBuffer();
						
						Item item;
						while ((item = attrIterator.next()) != null) {
							if (item instanceof NodeInfo && ((NodeInfo)item).getNodeKind() == Node.ATTRIBUTE_NODE) {
								NodeInfo attr = (NodeInfo)item;
								if (attr instanceof Node) {
									Node attrNode = (Node) attr;
									String attrName = attrNode.getNodeName();
									String attrValue = attrNode.getNodeValue();
									
									// Append the attribute/value pair
									if(buf.length() > 0){
										buf.append(' ');
									}
									buf.append(attrName).append('=').append('"').append(attrValue).append('"');
								}
							}
						}	
						value = buf.toString();
					}
					results.add(new ResultImpl(type, name, value, 0));
				}
			} else if (result instanceof Boolean) {
				// Atomic results get code 8, an XML Schema type name as the row name and their
				// string form; result objects of any other class produce no row.
				results.add(new ResultImpl(8,
						"xsd:boolean", result.toString(), 0));
			} else if (result instanceof String) {
				results.add(new ResultImpl(8,
						"xsd:string", result.toString(), 0));
			} else if (result instanceof BigDecimal) {
				results.add(new ResultImpl(8,
						"xsd:decimal", result.toString(), 0));
			} else if (result instanceof Long) {
				results.add(new ResultImpl(8,
						"xsd:integer", result.toString(), 0));
			} else if (result instanceof Double) {
				results.add(new ResultImpl(8,
						"xsd:double", result.toString(), 0));
			} else if (result instanceof Float) {
				results.add(new ResultImpl(8,
						"xsd:float", result.toString(), 0));
			} else if (result instanceof Date) {
				// A default SimpleDateFormat uses the default locale's short date-time pattern,
				// not an ISO form.
				SimpleDateFormat formatter = new SimpleDateFormat();
				results.add(new ResultImpl(8,
						"xsd:dateTime", formatter.format((Date) result), 0));
			}
		}
	}

	// Find a node in the xml document based on the node supplied
	// This method relies on the node traversal methods in NodeInfo to be
	// deterministic and thus
	// it can find the node corresponding to the input node by simply
	// enumerating
	// all the nodes in order with the correct name and then finding out which
	// index it is in the order
	// The index can then be used to find the corresponding definition of the
	// node on the node tree
	// of our xml document
	private NodeInfo findNodeInDocument(NodeInfo startPoint, XMLTree tree,
			XMLNode node) {
		String type;
		NodeInfo resultNode = null;
		
		type = node.getType();
		// Types are compared with ==, so this matches only when getType returns these same string
		// instances; any other node kind yields null.
		if (type == "com.ralnonor.xmlstarttag" || type == "com.ralnonor.xmlemptytag") {

			String localname = node.getLocalname();
			String namespace = node.getNamespace();
			// A null namespace becomes "" only for the name pool lookup, while the original value
			// is what the syntax-tree search compares against.
			String namespaceURI = namespace;

			if (namespaceURI == null) {
				namespaceURI = "";
			}

			NamePool pool = startPoint.getNamePool();

			int fingerprint = pool.getFingerprint(namespaceURI, localname);

			// A negative fingerprint is treated as the name not occurring in the parsed document,
			// giving null without walking the tree.
			if (fingerprint >= 0) {
				AxisIterator iter = startPoint.iterateAxis(Axis.DESCENDANT,
						new NameTest(Type.ELEMENT, fingerprint));

				Item elem;
				// First build a list of all the nodes of this type in the xml
				// tree stored
				// in the context iterator
				Iterator contextIter = getContextIterator(tree, localname,
						namespace);
				// Both sequences are walked in step, pairing the k-th Saxon element with the k-th
				// editor node; if the selected node is the third matching item, the loop stops at
				// Saxon's third. When the editor list runs out first, the result is null.
				while ((elem = iter.next()) != null) {
					if(elem instanceof NodeInfo
							&& ((NodeInfo) elem).getNodeKind() == Node.ELEMENT_NODE){
						if (contextIter.hasNext()) {
							XMLNode testNode = (XMLNode) contextIter.next();
							// Identity comparison: the exact XMLNode object passed in must be
							// found, not an equal one.
							if (testNode == node) {
								resultNode = (NodeInfo) elem;
								break;
							}
						} else {
							break;
						}
					}
				}
			}
		}

		return resultNode;
	}

	/**
	 * Recurse the syntax tree looking for nodes that match the localname and
	 * namespace.
	 */
	private Iterator getContextIterator(XMLTree tree, final String localname,
			final String namespaceURI) {
		final LinkedList nodes = new LinkedList();

		// Collection follows tree.visit order, which must be document order for the index pairing
		// in findNodeInDocument to hold.
		tree.visit(new XMLNodeTree.Visitor() {
			public void visit(XMLNode node) {
				String type = node.getType();

				if (type == "com.ralnonor.xmlstarttag"
						|| type == "com.ralnonor.xmlemptytag") {
					String nodeLocalname = node.getLocalname();
					String namespace = node.getNamespace();

					if (nodeLocalname.equals(localname)
							&& namespace.equals(namespaceURI)) {
						nodes.add(node);
					}
				}
			}
		});

		return nodes.iterator();
	}
}
