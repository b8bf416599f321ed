/*
 * Supplies an HTMLEditorKit whose createDefaultDocument builds a DomDocument from the DOM given at
 * construction, using the base set beforehand. Each call builds a fresh document, which replaces
 * the one getDomDocument returns. Writing gives plain text, so the editor's text and the
 * document's text agree.
 */
package com.ibm.dharma.sgml.html.util;

import java.io.IOException;
import java.io.Writer;
import java.net.URL;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

import org.w3c.dom.html.HTMLDocument;

/**
 * An HTMLEditorKit whose document is a DomDocument of the given DOM.
 */
public class DomEditorKit extends HTMLEditorKit {
	private HTMLDocument dom;
	private URL base;
	private DomDocument document;

	public DomEditorKit(HTMLDocument dom) {
		this.dom = dom;
	}

	/**
	 * Sets the URL that relative references of the next document resolve against.
	 */
	public void setBase(URL base) {
		this.base = base;
	}

	public DomDocument getDomDocument() {
		return document;
	}

	public Document createDefaultDocument() {
		StyleSheet styles = new StyleSheet();
		// The kit's sheet is added to a new sheet, so rules this document adds stay out of the
		// kit's own.
		styles.addStyleSheet(getStyleSheet());
		document = new DomDocument(styles, dom);
		document.setBase(base);
		return document;
	}

	/**
	 * Writes the plain text of the range, so that offsets in it are document offsets.
	 */
	public void write(Writer out, Document doc, int pos, int len) throws IOException, BadLocationException {
		out.write(doc.getText(pos, len));
	}
}
