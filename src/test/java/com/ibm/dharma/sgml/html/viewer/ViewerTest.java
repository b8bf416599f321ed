/*
 * Opens small generated pages in an HTMLInternalFrame and checks, through the frame's own tabs,
 * several behaviours. The DomDocument's text and offsets must follow the DOM, find and node
 * selection must land on the right text, and DOM mutations must reach the editor. Each test calls
 * open first, which fills the fields from the new frame. Lookups use the upper-case element names
 * the parsed DOM carries.
 */
package com.ibm.dharma.sgml.html.viewer;

import static org.junit.Assert.*;

import com.ibm.dharma.sgml.html.util.DomDocument;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.DocumentEvent;
import javax.swing.text.Element;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.Test;
import org.w3c.dom.Node;
import org.w3c.dom.Document;

public class ViewerTest {
	private HTMLInternalFrame frame;
	private HTMLWysiwygView view;
	private JEditorPane editor;
	private DomDocument doc;
	private Document dom;

	private void open(String body) throws Exception {
		File file = File.createTempFile("page", ".html");
		file.deleteOnExit();
		Files.write(file.toPath(), ("<html><body>" + body + "</body></html>").getBytes());
		frame = new HTMLInternalFrame(file.toURI().toURL());
		// The view is expected at tab 2, with an editor pane in its first component's viewport
		// whose document is the DomDocument.
		view = (HTMLWysiwygView)frame.getTabbedPane().getComponentAt(2);
		editor = (JEditorPane)((JScrollPane)view.getComponent(0)).getViewport().getView();
		doc = (DomDocument)editor.getDocument();
		// The DOM is reached through the node of the leaf at offset 0, whose owner document is the
		// parsed page.
		dom = ((DomDocument.DomNode)doc.getCharacterElement(0)).getNode().getOwnerDocument();
	}

	private Node node(String tag, int i) {
		return dom.getElementsByTagName(tag).item(i);
	}

	private Object selected(int tab) {
		// The tab at the given index must be a scroll pane around a JTree with a selection.
		JTree tree = (JTree)((JScrollPane)frame.getTabbedPane().getComponentAt(tab)).getViewport().getView();
		return tree.getSelectionPath().getLastPathComponent();
	}

	@Test
	public void startSwitchesToTreeViewAndCloses() throws Exception {
		open("<p>ab <b>cd</b></p>");
		Node b = node("B", 0);
		frame.getTabbedPane().setSelectedIndex(2);
		// Starting on tab 2, jumping to B must bring back tab 0 with B's row selected. Closing the
		// frame must then leave no "WysiwygModel" tab.
		frame.switchToTreeView(b);
		assertEquals(0, frame.getTabbedPane().getSelectedIndex());
		assertSame(b, ((DefaultMutableTreeNode)selected(0)).getUserObject());
		frame.setClosed(true);
		assertEquals(-1, frame.getTabbedPane().indexOfTab("WysiwygModel"));
	}

	@Test
	public void documentMirrorsDom() throws Exception {
		open("<h1>Title</h1>\n<p>ab <b>cd</b>x<br>y<img src=i.png></p>");
		// The leading space is an element with nothing shown ahead of the heading, the newline
		// between H1 and P is blank and dropped, and BR and IMG show one space each. So "cd"
		// starts at 1 + 5 + 3 = 9.
		assertEquals(" Titleab cdx y ", doc.getText(0, doc.getLength()));
		assertEquals(doc.getText(0, doc.getLength()), editor.getText());
		Node cd = node("B", 0).getFirstChild();
		assertEquals(9, doc.getElement(cd).getStartOffset());
		assertEquals(11, doc.getElement(cd).getEndOffset());
		assertSame(cd, doc.getElement(cd).getNode());
		assertEquals(12, doc.getElement(node("BR", 0)).getStartOffset());
		assertEquals(13, doc.getElement(node("BR", 0)).getEndOffset());
		// Inserting through HTMLDocument's own edit path splits leaves, yet every character must
		// still map to a DOM node.
		doc.insertString(3, "x\ny", doc.getCharacterElement(3).getAttributes());
		for(int i = 0; i < doc.getLength(); i++)
			assertNotNull(((DomDocument.DomNode)doc.getCharacterElement(i)).getNode());
	}

	@Test
	public void frameJoinsFindSelectAndChanges() throws Exception {
		open("<p>ab</p><p>ab <i>cd</i></p>");
		String found = "";
		for(int i = 0; i < 4; i++)
			found += view.focus("ab") ? editor.getSelectionStart() + " " : "none ";
		// Repeated finds of "ab" are expected to go to 1, then 3, then report none, then start
		// over at 1.
		assertEquals("1 3 none 1 ", found);
		view.selectNode(node("I", 0));
		assertEquals("cd", editor.getSelectedText());
		// selectNodeOnModel is expected to select I's element in the tree on tab 1.
		view.selectNodeOnModel(node("I", 0));
		assertSame(doc.getElement(node("I", 0)), selected(1));

		// Three mutations follow: text appended to BODY, the "ab " text removed from the second P,
		// and I's text changed through the changeUpdate path. The editor must then read "
		// abCDEef".
		node("BODY", 0).appendChild(dom.createTextNode("ef"));
		node("P", 1).removeChild(node("P", 1).getFirstChild());
		((org.w3c.dom.Text)node("I", 0).getFirstChild()).setData("CDE");
		assertEquals(" abCDEef", editor.getText());
		assertSame(doc.getElement(node("BODY", 0)), editor.getUI().getRootView(editor).getView(0).getView(0).getView(1).getElement());
	}

	@Test
	public void createDocumentEventsSkipsNodesWithoutElement() throws Exception {
		open("<p>ab</p><p>cd</p> <div><p>x</p><p>ef</p></div>");
		Node blank = node("P", 1).getNextSibling();
		// The first two paragraphs are expected as one event over "abcd" at offset 1. The blank
		// text node is skipped, and the P inside the DIV gets its own event naming index 1 in its
		// parent element.
		DocumentEvent[] events = view.createDocumentEvents(DocumentEvent.EventType.INSERT,
			new Node[] { node("P", 0), node("P", 1), blank, node("P", 3) });
		assertEquals(2, events.length);
		assertEquals(1, events[0].getOffset());
		assertEquals(4, events[0].getLength());
		Element p3 = doc.getElement(node("P", 3));
		assertEquals(p3.getStartOffset(), events[1].getOffset());
		assertEquals(1, events[1].getChange(p3.getParentElement()).getIndex());
		// A removal naming only the blank node yields no event.
		assertEquals(0, view.createDocumentEvents(DocumentEvent.EventType.REMOVE, new Node[] { blank }).length);
	}
}
