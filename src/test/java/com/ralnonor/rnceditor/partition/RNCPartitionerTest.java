package com.ralnonor.rnceditor.partition;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ralnonor.rnceditor.RNCDocumentProvider;
import com.ralnonor.rnceditor.RNCNode;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.junit.jupiter.api.Test;

class RNCPartitionerTest
{
    static String partitions(IDocument doc) throws Exception
    {
        StringBuilder b = new StringBuilder();
        Position[] ps = doc.getPositions("com.ralnonor.partition_category");
        for (int i = 0; i < ps.length; i++)
            b.append(ps[i].getOffset()).append('+').append(ps[i].getLength()).append(((RNCNode)ps[i]).getType()).append(' ');
        return b.toString();
    }

    /** Edits that join partitions before the edit into one are repartitioned as a fresh scan would. */
    @Test
    void editsRepartitionAsAFreshScan() throws Exception
    {
        IDocument doc = RNCDocumentProvider.createXMLDocument("include \"x\" inherit = {\n}\nn = text >> \nx |=y");
        doc.replace(doc.get().indexOf("= {") + 2, 0, "a ");   // the include takes "inherit = a {" in
        doc.replace(doc.get().indexOf(">> ") + 3, 0, "a:b [ ]");  // ">>" becomes a follow annotation
        doc.replace(doc.get().indexOf("|=") + 1, 0, " ");  // "x |" and "=" come apart
        doc.replace(doc.get().indexOf("x |"), 0, "\"\"\"");  // an unterminated literal runs to the end
        assertEquals(partitions(RNCDocumentProvider.createXMLDocument(doc.get())), partitions(doc));
    }
}
