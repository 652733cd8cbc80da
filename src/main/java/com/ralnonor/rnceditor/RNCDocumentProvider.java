/*
 * Builds the documents the RNC editor edits and attaches a partitioner to each one, so its text is
 * split into the RNC content types. Documents come either from an editor input through the base
 * provider or from a plain string, and both paths go through setPartitioner. Each document gets a
 * new partitioner, but all partitioners share one partition scanner that is created on first use.
 * Inputs that implement IReaderStorage are read from a character reader instead of through the
 * base provider's charset-based loading.
 */
package com.ralnonor.rnceditor;

import com.ralnonor.rnceditor.partition.RNCPartitionScanner;
import com.ralnonor.rnceditor.partition.RNCPartitioner;
import com.ralnonor.util.Misc;
import com.ralnonor.xmleditor.BaseDocumentProvider;
import com.ralnonor.xmleditor.BaseEditorEnvironment;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.actions.IReaderStorage;

import java.io.IOException;
import java.io.Reader;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.ui.IEditorInput;

public class RNCDocumentProvider extends BaseDocumentProvider {

	protected IDocument createDocument(Object element) throws CoreException {
		// The base provider loads the content first, so the partitioner connected afterwards
		// partitions the loaded text.
		IDocument document= super.createDocument(element);
		try {
			setPartitioner(document);
		} catch (Throwable e) {
			XMLPlugin.log(e);
			if (e instanceof CoreException)
				throw (CoreException)e;
			else if (e instanceof Error)
				throw (Error)e;
		}
		return document;
	}

	/**
	 * Creates a document using the RNC document partitioner
	 */
	public static IDocument createXMLDocument(String contents) {
		IDocument document = new Document(contents);
		try {
			setPartitioner(document);
		} catch (Throwable e) {
			XMLPlugin.log(e);
			if (e instanceof Error)
				throw (Error)e;
		}
		return document;
	}
	
	/**
	 * Set the RNC partitioner of a document
	 */
	private static void setPartitioner(IDocument document) {
			// A null document is ignored. Connecting before setDocumentPartitioner lets the
			// partitioner work from the document's current text.
			if (document != null) {
				IDocumentPartitioner partitioner = createRNCPartitioner();
				partitioner.connect(document);
				document.setDocumentPartitioner(partitioner);
			}
	}

	/**
	 * Create an RNC partitioner
	 * @return a new partitioner over the RNC content types
	 */
	public static IDocumentPartitioner createRNCPartitioner() {
		// Each call yields a new partitioner, but every one shares the single scanner from
		// getRNCPartitionScanner. RNCConstants.TYPES lists the content types it may assign.
		return new RNCPartitioner(
			getRNCPartitionScanner(), RNCConstants.TYPES );
	}

	/**
	 * Stays null until the first getRNCPartitionScanner call, then is kept for all later
	 * partitioners.
	 */
	private static RNCPartitionScanner fScanner = null;
	
	/**
	 * Return a partition scanner
	 * @return the shared partition scanner
	 */
	public static RNCPartitionScanner getRNCPartitionScanner() {
		if (fScanner == null) {
			// create scanner on demand
			fScanner = new RNCPartitionScanner();
		}
		return fScanner;
	}

	protected boolean setDocumentContent(
		IDocument document,
		IEditorInput editorInput,
		String charset)
			throws CoreException {
		// IReaderStorage inputs supply characters directly, so the charset plays no part for them.
		if (editorInput instanceof IReaderStorage)
			return setDocumentContent(
				document,
				((IReaderStorage) editorInput).getCharContents());
		else
			return super.setDocumentContent(document, editorInput, charset);
	}

	protected boolean setDocumentContent(
		IDocument document,
		IEditorInput editorInput)
			throws CoreException {
		if (editorInput instanceof IReaderStorage)
			return setDocumentContent(
				document,
				((IReaderStorage) editorInput).getCharContents());
		else
			return super.setDocumentContent(document, editorInput);
	}

	protected String getPersistedEncoding(
		Object ei) {
		return super.getPersistedEncoding(ei);
	}

	// reads the whole reader into the document
	protected boolean setDocumentContent(
		IDocument document,
		Reader contentReader) {
		try {
			// The reader is read to the end in one call. On IOException the document keeps its
			// previous text and false reports that loading failed.
			document.set(Misc.read(contentReader));
		} catch (IOException x) {
			XMLPlugin.log(x);
			return false;
		}
		return true;
	}

	protected BaseEditorEnvironment getEditorEnvironment() {
		return XMLPlugin.getDefault().getRNCEditorEnvironment();
	}

}
