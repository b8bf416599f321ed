/*
 * Opens one page as an internal frame. The URL is parsed with NekoHTML into an HTML DOM, which
 * feeds both a JTree of every DOM node and an HTMLWysiwygView. The find field and the tree's popup
 * menu drive the view through focus, selectNode and selectNodeOnModel, then force the editor's
 * selection to be shown. A DOMSubtreeModified listener on the document passes each DOM change to
 * the view and rebuilds the tree. Closing the frame closes the view, and switchToTreeView lets
 * other code jump from a node back to the tree.
 */
package com.ibm.dharma.sgml.html.viewer;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;

import javax.swing.JEditorPane;
import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.text.Caret;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.cyberneko.html.parsers.DOMParser;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.html.HTMLDocument;
import org.xml.sax.SAXException;

/**
 * One page in the viewer: a "TreeView" tab with the DOM, the view's tabs, and a find field.
 */
class HTMLInternalFrame extends JInternalFrame {
	private URL url;
	private JTabbedPane tabbedPane = new JTabbedPane();
	private JTree tree;
	private JScrollPane treePane;
	private HTMLWysiwygView view;

	HTMLInternalFrame(URL url) throws IOException, SAXException {
		super(url.toString(), true, true, true, true);
		this.url = url;
		DOMParser parser = new DOMParser();
		parser.parse(url.toString());
		final HTMLDocument doc = (HTMLDocument)parser.getDocument();

		// The tree holds every DOM node, blank text and comments included, each
		// DefaultMutableTreeNode carrying its DOM node as user object.
		tree = new JTree(treeNode(doc));
		treePane = new JScrollPane(tree);
		tabbedPane.addTab("TreeView", treePane);
		view = new HTMLWysiwygView(this, doc);
		// The caret taken below relies on the view's first component being a JScrollPane around a
		// JEditorPane.
		tabbedPane.addTab("Wysiwyg", view);
		// The focus stays in the find field or the tree, so the view's selection is kept shown.
		final Caret caret = ((JEditorPane)((JScrollPane)view.getComponent(0)).getViewport().getView()).getCaret();

		final JTextField find = new JTextField();
		find.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				tabbedPane.setSelectedComponent(view);
				view.focus(find.getText());
				// Selection display is forced after the view has moved the selection, since the
				// editor does not hold the focus.
				caret.setSelectionVisible(true);
			}
		});
		getContentPane().add(tabbedPane, BorderLayout.CENTER);
		getContentPane().add(find, BorderLayout.SOUTH);

		final JPopupMenu menu = new JPopupMenu();
		JMenuItem item = new JMenuItem("Wysiwyg");
		menu.add(item);
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				tabbedPane.setSelectedComponent(view);
				view.selectNode(selectedNode());
				caret.setSelectionVisible(true);
			}
		});
		item = new JMenuItem("WysiwygModel");
		menu.add(item);
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				view.selectNodeOnModel(selectedNode());
			}
		});
		tree.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				// Popup triggers come on press on some platforms and on release on others, so both
				// go through the same check.
				mouseReleased(e);
			}

			public void mouseReleased(MouseEvent e) {
				if(e.isPopupTrigger()) {
					// Right-clicking a row selects it first, so the menu acts on that row; off any
					// row the earlier selection stays.
					TreePath path = tree.getPathForLocation(e.getX(), e.getY());
					if(path != null)
						tree.setSelectionPath(path);
					// Without a selection selectedNode would fail, so the menu is not shown.
					if(!tree.isSelectionEmpty())
						menu.show(tree, e.getX(), e.getY());
				}
			}
		});

		// The target of DOMSubtreeModified is the changed node; it is sent after the change.
		((EventTarget)doc).addEventListener("DOMSubtreeModified", new EventListener() {
			// Text and comment changes go to changeUpdate, and any other change goes to updateView
			// with the changed node. Afterwards the tree model is built again from the whole DOM.
			public void handleEvent(Event evt) {
				Node node = (Node)evt.getTarget();
				if(node instanceof CharacterData)
					view.changeUpdate(node);
				else
					view.updateView(node);
				((DefaultTreeModel)tree.getModel()).setRoot(treeNode(doc));
			}
		}, false);

		addInternalFrameListener(new InternalFrameAdapter() {
			public void internalFrameClosed(InternalFrameEvent e) {
				view.close();
			}
		});
		setSize(640, 480);
	}

	private static DefaultMutableTreeNode treeNode(Node node) {
		DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode(node);
		// Every child is added, so rows exist for nodes that have no element in the view.
		for(Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
			treeNode.add(treeNode(child));
		return treeNode;
	}

	/**
	 * The DOM node selected in the TreeView: the one under the pointer, else the one selected before.
	 */
	private Node selectedNode() {
		return (Node)((DefaultMutableTreeNode)tree.getLastSelectedPathComponent()).getUserObject();
	}

	URL getURL() {
		return url;
	}

	JTabbedPane getTabbedPane() {
		return tabbedPane;
	}

	/**
	 * Shows the TreeView tab with node selected and scrolled into view.
	 */
	void switchToTreeView(Node node) {
		tabbedPane.setSelectedComponent(treePane);
		Enumeration<TreeNode> e = ((DefaultMutableTreeNode)tree.getModel().getRoot()).depthFirstEnumeration();
		while(e.hasMoreElements()) {
			DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)e.nextElement();
			// Each DOM node has one tree node, so at most one row matches and is selected.
			if(treeNode.getUserObject() == node) {
				TreePath path = new TreePath(treeNode.getPath());
				tree.setSelectionPath(path);
				tree.scrollPathToVisible(path);
			}
		}
	}
}
