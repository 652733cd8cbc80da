/*
 * Installs a partitioner on each RNC document: setup builds a new RNCPartitioner over the shared
 * scanner and the RNC content types, connects it to the document, then registers it as the
 * document's partitioner.
 */
package com.ralnonor.xmleditor.extensions;

import com.ralnonor.rnceditor.RNCConstants;
import com.ralnonor.rnceditor.partition.RNCPartitionScanner;
import com.ralnonor.rnceditor.partition.RNCPartitioner;

import org.eclipse.core.filebuffers.IDocumentSetupParticipant;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;

public class RNCDocumentSetupParticipant implements IDocumentSetupParticipant {
    /**
     * Static, so every partitioner this class creates shares this one scanner.
     */
    private static RNCPartitionScanner fScanner = new RNCPartitionScanner();

    public void setup(IDocument document) {
        // A null document is skipped and nothing is installed.
        if (document != null) {
            IDocumentPartitioner partitioner = createRNCPartitioner();
            partitioner.connect(document);
            document.setDocumentPartitioner(partitioner);
        }
    }

    private static IDocumentPartitioner createRNCPartitioner() {
        return new RNCPartitioner(fScanner, RNCConstants.TYPES);
    }
}
