/*
 * Works out which character encoding to use for an XML editor input, and reads and writes the
 * preference-store settings and per-file persistent properties behind that choice. getEncoding
 * picks a branch by input kind: workspace file, other storage, or a plain filesystem location.
 * Each branch first tries the encoding named in the document's XML declaration. When no document
 * is given, it sniffs the raw bytes instead. Only then does it fall back to the workbench
 * encoding, a per-file or global encoding setting, or UTF-8. The getters and setters come in pairs
 * over the same keys, so values written by the setters are the ones getEncoding reads.
 */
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

public class XMLEncodingHandler
{
    public XMLEncodingHandler()
    {
    }

    public String getEncoding(Object input, IDocument document)
    {
	boolean enabled = true;
	if(input instanceof IFileEditorInput) {
	    IFile file = ((IFileEditorInput)input).getFile();
	    // The per-file honor property wins over the global preference; it is null when unset, and
	    // honorXmlDecl(IFile) turns a read failure into "true".
	    String property = honorXmlDecl(file);
	    if(property != null)
		enabled = property.equals("true");
	    else
		enabled = honorXmlDecl();
	    String charset = null;
	    if(enabled)
		if(document != null) {
		    charset = getDocumentEncoding(document);
		} else {
		    Encoding encoding = new Encoding();
		    try {
			InputStream in = file.getContents();
			try {
			    encoding.autoDetect(new RewindableInputStream(in));
			    if(encoding.isReliableDetection())
				charset = encoding.getJavaEncoding();
			} catch (IOException e) {
			    XMLPlugin.log(e);
			} finally {
			    // Closing in finally releases the stream even when detection fails; an IOException
			    // from close itself is caught by the outer handler.
			    in.close();
			}
		    } catch (CoreException e) {
			XMLPlugin.log(e);
		    } catch (IOException e) {
			XMLPlugin.log(e);
		    }
		}
	    if(charset != null)
		return charset;
	    // When set, the per-file workbench property overrides the global flag for this decision
	    // only; workbenchDefault keeps the global value for the preference check further down.
	    property = useWorkbenchDefault(file);
	    boolean workbenchDefault = useWorkbenchDefault();
	    enabled = workbenchDefault;
	    if(property != null)
		enabled = property.equals("true");
	    if(enabled)
		return ResourcesPlugin.getEncoding();
	    charset = getEncodingProperty(file);
	    String preference = getEncodingPreference();
	    if(charset != null)
		return charset;
	    // Example: the global workbench flag is on but the file property is "false", so the
	    // workbench encoding is skipped above; with no file encoding property, the global
	    // preference is skipped here too and the result is UTF-8.
	    if(preference != null && !workbenchDefault)
		return preference;
	    else
		return "UTF-8";
	}
	// IFileEditorInput inputs never reach here, because every path in the branch above returns.
	if(input instanceof IStorageEditorInput) {
	    IStorage storage = null;
	    try {
		storage = ((IStorageEditorInput)input).getStorage();
	    } catch (CoreException e) {
		XMLPlugin.log(e);
	    }
	    // A null storage, left by a failed getStorage, falls through to the global
	    // workbench/preference choice at the end of the method.
	    if(storage != null) {
		String charset = null;
		// Only the global honor flag applies here; no per-file properties are read for storage
		// inputs.
		if(honorXmlDecl())
		    if(document != null) {
			charset = getDocumentEncoding(document);
		    } else {
			Encoding encoding = new Encoding();
			try {
			    InputStream in = storage.getContents();
			    try {
				encoding.autoDetect(new RewindableInputStream(in));
				if(encoding.isReliableDetection())
				    charset = encoding.getJavaEncoding();
			    } catch (IOException e) {
				XMLPlugin.log(e);
			    } finally {
				in.close();
			    }
			} catch (CoreException e) {
			    XMLPlugin.log(e);
			} catch (IOException e) {
			    XMLPlugin.log(e);
			}
		    }
		// Otherwise falls back to the workbench encoding, then the global preference, then UTF-8.
		if(charset != null)
		    return charset;
		else
		    return getEncodingPreference(charset);
	    }
	} else
	if(input instanceof ILocationProvider) {
	    // For filesystem inputs the declaration or byte sniffing is used without consulting the
	    // honor preference.
	    File file = ((ILocationProvider)input).getPath(input).toFile();
	    String charset = null;
	    if(document != null) {
		charset = getDocumentEncoding(document);
	    } else {
		Encoding encoding = new Encoding();
		try {
		    InputStream in = new FileInputStream(file);
		    try {
			encoding.autoDetect(new RewindableInputStream(in));
			if(encoding.isReliableDetection())
			    charset = encoding.getJavaEncoding();
		    } catch (IOException e) {
			XMLPlugin.log(e);
		    } finally {
			in.close();
		    }
		} catch (IOException e) {
		    XMLPlugin.log(e);
		}
	    }
	    if(charset != null)
		return charset;
	    else
		return getEncodingPreference(charset);
	}
	// Any other input type uses the global workbench flag, then the global encoding preference.
	if(useWorkbenchDefault())
	    return ResourcesPlugin.getEncoding();
	return getEncodingPreference();
    }

    /**
     * Same fallback order as the end of getEncoding, with UTF-8 when the stored preference is
     * null.
     */
    private String getEncodingPreference(String s)
    {
	if(useWorkbenchDefault())
	    return ResourcesPlugin.getEncoding();
	String preference = getEncodingPreference();
	if(preference != null)
	    return preference;
	else
	    return "UTF-8";
    }

    // Reads the encoding pseudo-attribute from the XML declaration in the first partition.
    private String getDocumentEncoding(IDocument document)
    {
	try {
	    ITypedRegion region = document.getPartition(0);
	    if(region != null) {
		String text = document.get(region.getOffset(), region.getLength());
		int len = text.length();
		// Only a first partition that opens with <?xml is searched, and the first "encoding"
		// anywhere in it is taken. Example: <?xml version="1.0" encoding = 'ISO-8859-1'?> skips
		// the spaces around '=', reads up to the closing single quote and returns ISO-8859-1.
		if(text.startsWith("<?xml")) {
		    int index = text.indexOf("encoding");
		    if(index > 0) {
			int pos;
			for(pos = index + "encoding".length(); pos < len && XMLCharacter.isWhitespace(text.charAt(pos)); pos++);
			if(pos < len && text.charAt(pos) == '=') {
			    for(pos++; pos < len && XMLCharacter.isWhitespace(text.charAt(pos)); pos++);
			    if(pos < len) {
				char quote = text.charAt(pos);
				if(quote == '\'' || quote == '"') {
				    pos++;
				    StringBuffer value = new StringBuffer();
				    while(pos < len) {
					char ch = text.charAt(pos);
					if(ch == quote)
					    break;
					pos++;
					value.append(ch);
				    }

				    // An empty value, or a missing closing quote that lets pos reach len, yields
				    // null rather than a partial name.
				    if(pos < len && value.length() > 0)
					return value.toString();
				}
			    }
			}
		    }
		}
	    }
	}
	catch(BadLocationException e) {
	    XMLPlugin.log(e);
	}
	// Null means no usable declaration, so callers move on to their fallbacks.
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

    /**
     * Returns the raw per-file string, null when unset or on a read error; getEncoding compares it
     * against "true".
     */
    public String useWorkbenchDefault(IFile file)
    {
	try {
	    return file.getPersistentProperty(XMLConstants.WORKBENCH);
	}
	catch(CoreException e) {
	    XMLPlugin.log(e);
	}
	return null;
    }

    /**
     * Unlike the other property readers, a read failure here gives "true" rather than null, so the
     * declaration is honored.
     */
    public String honorXmlDecl(IFile file)
    {
	try {
	    return file.getPersistentProperty(XMLConstants.HONOR);
	}
	catch(CoreException e) {
	    return "true";
	}
    }

    public String getEncodingProperty(IFile file)
    {
	try {
	    return file.getPersistentProperty(XMLConstants.ENCODING);
	}
	catch(CoreException e) {
	    XMLPlugin.log(e);
	}
	return null;
    }

    public void setUseWorkBenchDefault(boolean on)
    {
	XMLPlugin.getDefault().getPreferenceStore().setValue("com.ralnonor.xmleditor.workbench", on);
    }

    public void setHonorXmlDecl(boolean on)
    {
	XMLPlugin.getDefault().getPreferenceStore().setValue("com.ralnonor.xmleditor.honor", on);
    }

    public void setEncodingPreference(String encoding)
    {
	XMLPlugin.getDefault().getPreferenceStore().setValue("com.ralnonor.xmleditor.encoding", encoding);
    }

    /**
     * A null value removes the property from the file, so getEncoding falls back to the global
     * flag again.
     */
    public void setUseWorkbenchDefault(IFile file, String value)
    {
	try {
	    file.setPersistentProperty(XMLConstants.WORKBENCH, value);
	}
	catch(CoreException e) {
	    XMLPlugin.log(e);
	}
    }

    public void setHonorXmlDecl(IFile file, String value)
    {
	try {
	    file.setPersistentProperty(XMLConstants.HONOR, value);
	}
	catch(CoreException e) {
	    XMLPlugin.log(e);
	}
    }

    public void setEncodingProperty(IFile file, String encoding)
    {
	try {
	    file.setPersistentProperty(XMLConstants.ENCODING, encoding);
	}
	catch(CoreException e) {
	    XMLPlugin.log(e);
	}
    }
}
