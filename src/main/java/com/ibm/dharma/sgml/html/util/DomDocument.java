/*
 * Keeps a Swing HTML document whose text and element tree follow a W3C DOM, so Swing's HTML views
 * can lay the DOM out. text() builds the shown text of a subtree. build() then walks the same
 * shown children in the same order, so each element's offsets fall exactly on its own text.
 * rebuild() swaps a whole subtree, while change() swaps only one text node's text and keeps its
 * leaf. Both run under the write lock and end with one CHANGE event. A DomNode's revalidate() and
 * revalidateChange() let callers push a DOM change in.
 */
package com.ibm.dharma.sgml.html.util;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.DocumentEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;
import javax.swing.tree.TreeNode;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A Swing HTML document that mirrors a DOM. Each DOM element and each non-blank text node is shown
 * by one DomNode element; the text is the text nodes' text in document order, and an element with
 * nothing shown holds one space.
 */
public class DomDocument extends HTMLDocument {
	/** The attribute key under which an element keeps its DOM node; pieces split off keep it too. */
	private static final Object NODE = new Object();
	/**
	 * The DOM whose document element revalidate() rebuilds from; it is set only in the
	 * constructor.
	 */
	private org.w3c.dom.html.HTMLDocument dom;

	/**
	 * An element that shows a DOM node.
	 */
	public interface DomNode extends Element, TreeNode {
		default Node getNode() {
			return (Node)getAttributes().getAttribute(NODE);
		}

		/** Rebuilds this element and all below it from the DOM. */
		default void revalidate() {
			((DomDocument)getDocument()).rebuild(this, getNode());
		}

		/** Takes over a change of a text node's text, keeping this element. */
		default void revalidateChange() {
			((DomDocument)getDocument()).change(this);
		}
	}

	class Branch extends BlockElement implements DomNode {
		Branch(Element parent, AttributeSet a) {
			super(parent, a);
		}
	}

	class Leaf extends RunElement implements DomNode {
		Leaf(Element parent, AttributeSet a, int p0, int p1) {
			super(parent, a, p0, p1);
		}
	}

	public DomDocument(StyleSheet styles, org.w3c.dom.html.HTMLDocument dom) {
		super(styles);
		this.dom = dom;
		revalidate();
	}

	/**
	 * Returns the first element that shows node, or null.
	 */
	public DomNode getElement(Node node) {
		return find(getDefaultRootElement(), node);
	}

	private static DomNode find(Element e, Node node) {
		// Nodes match by identity, and a parent is checked before its children, so the first match
		// in document order wins. Blank text nodes and other nodes that are neither elements nor
		// text get no element, so they give null.
		if(e instanceof DomNode && ((DomNode)e).getNode() == node)
			return (DomNode)e;
		for(int i = 0; i < e.getElementCount(); i++) {
			DomNode found = find(e.getElement(i), node);
			if(found != null)
				return found;
		}
		return null;
	}

	/**
	 * Rebuilds the whole element tree below the default root from the DOM.
	 */
	public void revalidate() {
		// The DOM's document element takes the place of the default root's first child. rebuild
		// works out from that child's end offset whether it covers the final newline.
		rebuild(getDefaultRootElement().getElement(0), dom.getDocumentElement());
	}

	/**
	 * AbstractDocument's own edits, such as splitting a leaf during insertString, create elements
	 * through these two factories, so those elements are DomNodes too.
	 */
	protected Element createBranchElement(Element parent, AttributeSet a) {
		return new Branch(parent, a);
	}

	protected Element createLeafElement(Element parent, AttributeSet a, int p0, int p1) {
		return new Leaf(parent, a, p0, p1);
	}

	/**
	 * Replaces old by a new element of node, and tells the listeners.
	 */
	private void rebuild(Element old, Node node) {
		writeLock();
		try {
			BranchElement parent = (BranchElement)old.getParentElement();
			int index = parent.getIndex((TreeNode)old);
			String text = text(node);
			// The content always ends in a newline past getLength(), so an end offset beyond
			// getLength() means old covers that newline.
			boolean last = old.getEndOffset() > getLength();
			int start = replaceText(old, text);
			// at[1] is -1 when old stops short of the end, so no leaf matches it and none takes
			// the newline.
			Element[] added = { build(parent, node, new int[] { start, last ? start + text.length() : -1 }) };
			// The children are swapped before the event is fired, so listeners reading the
			// ElementEdit already see the new tree.
			parent.replace(index, 1, added);
			fire(start, text.length(), new ElementEdit(parent, index, new Element[] { old }, added));
		} catch(BadLocationException e) {
			throw new IllegalStateException(e);
		} finally {
			writeUnlock();
		}
	}

	/**
	 * Puts a text node's new text into its leaf.
	 */
	private void change(DomNode e) {
		writeLock();
		try {
			// Newlines become spaces as in text(), which keeps the length equal to the DOM value's
			// length. For a leaf over "cd" at 9..11 set to "CDE", the insert at 11 moves the
			// leaf's end to 14, and removing 9..11 leaves it at 9..12, so no ElementEdit is
			// needed.
			replaceText(e, e.getNode().getNodeValue().replace('\n', ' '));
			fire(e.getStartOffset(), e.getEndOffset() - e.getStartOffset(), null);
		} catch(BadLocationException ex) {
			throw new IllegalStateException(ex);
		} finally {
			writeUnlock();
		}
	}

	/**
	 * Puts text in place of the element's text and returns where it starts. It goes in at the old
	 * text's end, which moves the positions there behind it, and then the old text is removed. The
	 * content's final newline stays.
	 */
	private int replaceText(Element e, String text) throws BadLocationException {
		int start = e.getStartOffset();
		// An element holding the final newline ends at getLength()+1. Clamping puts the insert
		// before that newline and keeps it out of the removed range.
		int end = Math.min(e.getEndOffset(), getLength());
		getContent().insertString(end, text);
		getContent().remove(start, end - start);
		return start;
	}

	private void fire(int offset, int length, ElementEdit edit) {
		// The event covers only the new text; edit is null when the structure stayed the same.
		DefaultDocumentEvent event = new DefaultDocumentEvent(offset, length, DocumentEvent.EventType.CHANGE);
		if(edit != null)
			event.addEdit(edit);
		fireChangedUpdate(event);
	}

	/**
	 * Makes the element of node over the text from at[0] on, and moves at[0] past it. The leaf
	 * that ends at at[1] also takes the content's final newline, so the root covers all content.
	 */
	private Element build(Element parent, Node node, int[] at) {
		AttributeSet a = attributes(node);
		// The children kept here are exactly those whose text text() joins for node, so the leaves
		// below move at[0] forward by text(node).length() in total.
		List<Node> shown = new ArrayList<Node>();
		for(Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			// An element is always shown; this spares building its subtree's text here.
			if(child.getNodeType() == Node.ELEMENT_NODE || text(child) != null)
				shown.add(child);
		}
		// A node with nothing shown becomes one leaf: a text node over its text, an element over
		// the single space text() gives it. For example, a BR reached at offset 12 gets the leaf
		// 12..13.
		if(shown.isEmpty()) {
			int p0 = at[0];
			at[0] += text(node).length();
			// The leaf that ends where at[1] marks the content's end is stretched by one over the
			// final newline, so the root spans the whole content.
			return createLeafElement(parent, a, p0, at[0] == at[1] ? at[0] + 1 : at[0]);
		}
		BranchElement branch = (BranchElement)createBranchElement(parent, a);
		Element[] children = new Element[shown.size()];
		// All children share at, so each one starts where its previous sibling ended.
		for(int i = 0; i < children.length; i++)
			children[i] = build(branch, shown.get(i), at);
		branch.replace(0, 0, children);
		return branch;
	}

	/**
	 * The shown text of node, or null if it is not shown.
	 */
	private static String text(Node node) {
		// Blank text is not shown at all, and "a\nb" becomes "a b", one character for each
		// character of the node value.
		if(node.getNodeType() == Node.TEXT_NODE)
			return node.getNodeValue().trim().length() == 0 ? null : node.getNodeValue().replace('\n', ' ');
		if(node.getNodeType() != Node.ELEMENT_NODE)
			return null;
		StringBuilder text = new StringBuilder();
		for(Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			String t = text(child);
			if(t != null)
				text.append(t);
		}
		// An element whose children show nothing gets one space, so it still has a non-empty leaf.
		return text.length() == 0 ? " " : text.toString();
	}

	private static AttributeSet attributes(Node node) {
		SimpleAttributeSet a = new SimpleAttributeSet();
		a.addAttribute(NODE, node);
		if(node.getNodeType() == Node.TEXT_NODE) {
			a.addAttribute(StyleConstants.NameAttribute, HTML.Tag.CONTENT);
			return a;
		}
		// HTML.getTag is looked up by lower-case name, while DOM names may be upper case such as
		// "B". A name it does not know becomes an UnknownTag, so the element still has a name.
		String name = node.getNodeName().toLowerCase();
		HTML.Tag tag = HTML.getTag(name);
		a.addAttribute(StyleConstants.NameAttribute, tag != null ? tag : new HTML.UnknownTag(name));
		NamedNodeMap map = node.getAttributes();
		for(int i = 0; i < map.getLength(); i++) {
			// DOM attributes with no HTML.Attribute key are dropped.
			HTML.Attribute key = HTML.getAttributeKey(map.item(i).getNodeName().toLowerCase());
			if(key != null)
				a.addAttribute(key, map.item(i).getNodeValue());
		}
		return a;
	}
}
