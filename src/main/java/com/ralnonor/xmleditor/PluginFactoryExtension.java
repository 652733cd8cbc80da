package com.ralnonor.xmleditor;

import com.ralnonor.util.Misc;
import com.ralnonor.xml.io.DefaultDocumentReaderFactory;
import com.ralnonor.xml.io.IDocumentReaderFactory;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.filebuffers.LocationKind;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Path;

/**
 * The document reader factory used inside the plugin. A workspace file open in an editor is read
 * from the editor's document, not from disk: BaseEditor.getMod dates such a file by its editor's
 * last change, so grammars cached from it must be rebuilt from the text being edited.
 */
public class PluginFactoryExtension extends DefaultDocumentReaderFactory
{
    private static final PluginFactoryExtension factory = new PluginFactoryExtension();

    public static IDocumentReaderFactory getFactory()
    {
        return factory;
    }

    public Reader createReader(String url) throws IOException
    {
        if (url.startsWith("file:")) {
            IFile file = FileBuffers.getWorkspaceFileAtLocation(new Path(Misc.fileUrlToPath(url)));
            ITextFileBuffer buffer = file == null ? null
                : FileBuffers.getTextFileBufferManager().getTextFileBuffer(file.getFullPath(), LocationKind.IFILE);
            if (buffer != null)
                return new StringReader(buffer.getDocument().get());
        }
        return super.createReader(url);
    }
}
