package com.ralnonor.xmleditor.preferences;

import com.ralnonor.xml.XMLCharacter;
import com.ralnonor.xml.io.Encoding;
import com.ralnonor.xml.io.RewindableInputStream;
import com.ralnonor.xmleditor.XMLConstants;
import com.ralnonor.xmleditor.XMLPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.editors.text.ILocationProvider;

/**
 * Resolves the character encoding for an editor input from the XML declaration, per-file
 * persistent properties and plugin preferences.
 */
public class XMLEncodingHandler
{
    public XMLEncodingHandler()
    {
    }

    /**
     * For a workspace file the order is: the XML declaration if honored, then the workbench
     * encoding if chosen, then the file's encoding property, then the encoding preference, then
     * "UTF-8". Storage and path inputs do not consult per-file properties.
     */
    public String getEncoding(Object o, IDocument idocument)
    {
	boolean flag = true;
	if(o instanceof IFileEditorInput) {
	    IFile file = ((IFileEditorInput)o).getFile();
	    String s = honorXmlDecl(file);
	    // When the file has a "honor" property set, it overrides the global preference, and any
	    // value other than "true" turns it off.
	    if(s != null)
		flag = s.equals("true");
	    else
		flag = honorXmlDecl();
	    String s2 = null;
	    // An open document is parsed as text. Otherwise the raw bytes are sniffed.
	    if(flag)
		if(idocument != null) {
		    s2 = getDocumentEncoding(idocument);
		} else {
		    Encoding encoding = new Encoding();
		    try {
			InputStream inputstream = file.getContents();
			try {
			    encoding.autoDetect(new RewindableInputStream(inputstream));
			    // An unreliable guess is dropped, so the settings below decide instead.
			    if(encoding.isReliableDetection())
				s2 = encoding.getJavaEncoding();
			} catch (IOException ioexception) {
			    XMLPlugin.log(ioexception);
			} finally {
			    // A failure while closing is caught and logged by the outer handler.
			    inputstream.close();
			}
		    } catch (CoreException coreexception) {
			XMLPlugin.log(coreexception);
		    } catch (IOException ioexception1) {
			XMLPlugin.log(ioexception1);
		    }
		}
	    if(s2 != null)
		return s2;
	    s = useWorkbenchDefault(file);
	    boolean workbenchDefault = useWorkbenchDefault();
	    flag = workbenchDefault;
	    // When the file has a workbench property set, it overrides the global setting.
	    if(s != null)
		flag = s.equals("true");
	    if(flag)
		return ResourcesPlugin.getEncoding();
	    s2 = getEncodingProperty(file);
	    String s5 = getEncodingPreference();
	    if(s2 != null)
		return s2;
	    // If the file opts out of the workbench default while the global setting is on, the global
	    // encoding preference is skipped, so the result is "UTF-8" unless the file has its own
	    // encoding.
	    if(s5 != null && !workbenchDefault)
		return s5;
	    else
		return "UTF-8";
	}
	if(o instanceof IStorageEditorInput) {
	    IStorage istorage = null;
	    try {
		istorage = ((IStorageEditorInput)o).getStorage();
	    } catch (CoreException coreexception1) {
		XMLPlugin.log(coreexception1);
	    }
	    // If getStorage failed, control falls through to the global fallback at the end.
	    if(istorage != null) {
		String s1 = null;
		if(honorXmlDecl())
		    if(idocument != null) {
			s1 = getDocumentEncoding(idocument);
		    } else {
			Encoding encoding1 = new Encoding();
			try {
			    InputStream inputstream1 = istorage.getContents();
			    try {
				encoding1.autoDetect(new RewindableInputStream(inputstream1));
				if(encoding1.isReliableDetection())
				    s1 = encoding1.getJavaEncoding();
			    } catch (IOException ioexception2) {
				XMLPlugin.log(ioexception2);
			    } finally {
				inputstream1.close();
			    }
			} catch (CoreException coreexception2) {
			    XMLPlugin.log(coreexception2);
			} catch (IOException ioexception3) {
			    XMLPlugin.log(ioexception3);
			}
		    }
		if(s1 != null)
		    return s1;
		else
		    return getEncodingPreference(s1);
	    }
	} else
	if(o instanceof ILocationProvider) {
	    // External files always use their declaration, whatever the honor preference says.
	    File file1 = ((ILocationProvider)o).getPath(o).toFile();
	    String s3 = null;
	    if(idocument != null) {
		s3 = getDocumentEncoding(idocument);
	    } else {
		Encoding encoding2 = new Encoding();
		try {
		    InputStream inputstream2 = new FileInputStream(file1);
		    try {
			encoding2.autoDetect(new RewindableInputStream(inputstream2));
			if(encoding2.isReliableDetection())
			    s3 = encoding2.getJavaEncoding();
		    } catch (IOException ioexception4) {
			XMLPlugin.log(ioexception4);
		    } finally {
			inputstream2.close();
		    }
		} catch (IOException ioexception5) {
		    XMLPlugin.log(ioexception5);
		}
	    }
	    if(s3 != null)
		return s3;
	    else
		return getEncodingPreference(s3);
	}
	// This is reached for other input kinds and for storage inputs whose storage could not be
	// obtained.
	if(useWorkbenchDefault())
	    return ResourcesPlugin.getEncoding();
	return getEncodingPreference();
    }

    /**
     * Global fallback: the workbench encoding if chosen, else the encoding preference, else
     * "UTF-8".
     */
    private String getEncodingPreference(String s)
    {
	if(useWorkbenchDefault())
	    return ResourcesPlugin.getEncoding();
	String s1 = getEncodingPreference();
	if(s1 != null)
	    return s1;
	else
	    return "UTF-8";
    }

    // Reads the encoding pseudo-attribute from the XML declaration in the first partition.
    private String getDocumentEncoding(IDocument idocument)
    {
	try {
	    ITypedRegion itypedregion = idocument.getPartition(0);
	    if(itypedregion != null) {
		String s = idocument.get(itypedregion.getOffset(), itypedregion.getLength());
		int j = s.length();
		// Example: for <?xml version="1.0" encoding = 'ISO-8859-1'?> this returns ISO-8859-1.
		// Whitespace around '=' is allowed.
		if(s.startsWith("<?xml")) {
		    int i1 = s.indexOf("encoding");
		    // Index 0 holds "<?xml", so any real match is past it.
		    if(i1 > 0) {
			int j1;
			for(j1 = i1 + "encoding".length(); j1 < j && XMLCharacter.isWhitespace(s.charAt(j1)); j1++);
			if(j1 < j && s.charAt(j1) == '=') {
			    for(j1++; j1 < j && XMLCharacter.isWhitespace(s.charAt(j1)); j1++);
			    if(j1 < j) {
				char c = s.charAt(j1);
				if(c == '\'' || c == '"') {
				    j1++;
				    StringBuffer stringbuffer = new StringBuffer();
				    while(j1 < j) {
					char c1 = s.charAt(j1);
					if(c1 == c)
					    break;
					j1++;
					stringbuffer.append(c1);
				    }

				    // A value with no closing quote, or an empty value, yields null.
				    if(j1 < j && stringbuffer.length() > 0)
					return stringbuffer.toString();
				}
			    }
			}
		    }
		}
	    }
	}
	catch(BadLocationException badlocationexception) {
	    XMLPlugin.log(badlocationexception);
	}
	return null;
    }

    public boolean useWorkbenchDefault()
    {
	return XMLPlugin.getDefault().getPreferenceStore().getBoolean("com.ralnonor.xmleditor.workbench");
    }

    public boolean honorXmlDecl()
    {
	return XMLPlugin.getDefault().getPreferenceStore().getBoolean("com.ralnonor.xmleditor.honor");
    }

    public String getEncodingPreference()
    {
	return XMLPlugin.getDefault().getPreferenceStore().getString("com.ralnonor.xmleditor.encoding");
    }

    public String useWorkbenchDefault(IFile ifile)
    {
	try {
	    return ifile.getPersistentProperty(XMLConstants.WORKBENCH);
	}
	catch(CoreException coreexception) {
	    XMLPlugin.log(coreexception);
	}
	return null;
    }

    public String honorXmlDecl(IFile ifile)
    {
	try {
	    // Unlike the other getters, a failed read here counts as honoring the declaration.
	    return ifile.getPersistentProperty(XMLConstants.HONOR);
	}
	catch(CoreException coreexception) {
	    return "true";
	}
    }

    public String getEncodingProperty(IFile ifile)
    {
	try {
	    return ifile.getPersistentProperty(XMLConstants.ENCODING);
	}
	catch(CoreException coreexception) {
	    XMLPlugin.log(coreexception);
	}
	return null;
    }

    public void setUseWorkBenchDefault(boolean flag)
    {
	XMLPlugin.getDefault().getPreferenceStore().setValue("com.ralnonor.xmleditor.workbench", flag);
    }

    public void setHonorXmlDecl(boolean flag)
    {
	XMLPlugin.getDefault().getPreferenceStore().setValue("com.ralnonor.xmleditor.honor", flag);
    }

    public void setEncodingPreference(String s)
    {
	XMLPlugin.getDefault().getPreferenceStore().setValue("com.ralnonor.xmleditor.encoding", s);
    }

    public void setUseWorkbenchDefault(IFile ifile, String s)
    {
	try {
	    ifile.setPersistentProperty(XMLConstants.WORKBENCH, s);
	}
	catch(CoreException coreexception) {
	    XMLPlugin.log(coreexception);
	}
    }

    public void setHonorXmlDecl(IFile ifile, String s)
    {
	try {
	    ifile.setPersistentProperty(XMLConstants.HONOR, s);
	}
	catch(CoreException coreexception) {
	    XMLPlugin.log(coreexception);
	}
    }

    public void setEncodingProperty(IFile ifile, String s)
    {
	try {
	    ifile.setPersistentProperty(XMLConstants.ENCODING, s);
	}
	catch(CoreException coreexception) {
	    XMLPlugin.log(coreexception);
	}
    }
}
