/*
 * Installs a partitioner on each XML document: setup creates an XMLPartitioner over one shared
 * scanner and the XML content types, sets it on the document and then connects it.
 */
package com.ralnonor.xmleditor.extensions;

import com.ralnonor.xmleditor.XMLConstants;
import com.ralnonor.xmleditor.partition.XMLPartitionScanner;
import com.ralnonor.xmleditor.partition.XMLPartitioner;

import org.eclipse.core.filebuffers.IDocumentSetupParticipant;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;

public class XMLDocumentSetupParticipant implements IDocumentSetupParticipant {
    /**
     * Static, so all partitioners created here share this one scanner instance.
     */
    private static XMLPartitionScanner fScanner = new XMLPartitionScanner();

    public void setup(IDocument document) {
        IDocumentPartitioner partitioner = createXMLPartitioner();
        document.setDocumentPartitioner(partitioner);
        partitioner.connect(document);
    }

    private static IDocumentPartitioner createXMLPartitioner() {
        return new XMLPartitioner(fScanner, XMLConstants.TYPES);
    }
}
