package com.ralnonor.xmleditor.preferences;

import com.ralnonor.xmleditor.XMLConstants;
import com.ralnonor.xmleditor.XMLPlugin;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;

/**
 * The DTD a file is validated with, kept in the file's persistent properties. A file without
 * them follows the DTD preferences (its own DOCTYPE).
 */
public class XMLDTDSettings {
    private static final QualifiedName HOW = new QualifiedName(XMLConstants.PLUGIN_ID, "dtd.how");
    private static final QualifiedName PUB = new QualifiedName(XMLConstants.PLUGIN_ID, "dtd.pub");
    private static final QualifiedName SYS = new QualifiedName(XMLConstants.PLUGIN_ID, "dtd.sys");

    /**
     * fHow is "pref" (follow the preferences), "none" (no DTD), "auto" (a DTD generated from the
     * document) or "this" (the DTD with the ids fPub and fSys). No field is null.
     */
    public static class DTDProps {
        public String fHow = "pref";
        public String fPub = "";
        public String fSys = "";

        public DTDProps() {
        }

        public DTDProps(DTDProps props) {
            reset(props);
        }

        public void reset(DTDProps props) {
            fHow = props.fHow;
            fPub = props.fPub;
            fSys = props.fSys;
        }
    }

    public static DTDProps getDefaultProperties() {
        return new DTDProps();
    }

    /**
     * The file's settings, the defaults where it has none (file may be null).
     */
    public static DTDProps getCurrentProperties(IFile file) {
        DTDProps props = getDefaultProperties();
        if (file != null) {
            props.fHow = get(file, HOW, props.fHow);
            props.fPub = get(file, PUB, props.fPub);
            props.fSys = get(file, SYS, props.fSys);
        }
        return props;
    }

    public static void setCurrentProperties(IFile file, DTDProps props) {
        if (file == null)
            return;
        try {
            file.setPersistentProperty(HOW, props.fHow);
            file.setPersistentProperty(PUB, props.fPub);
            file.setPersistentProperty(SYS, props.fSys);
        } catch (CoreException e) {
            XMLPlugin.log(e);
        }
    }

    static String get(IFile file, QualifiedName name, String dflt) {
        try {
            String value = file.getPersistentProperty(name);
            return value == null ? dflt : value;
        } catch (CoreException e) {
            XMLPlugin.log(e);
            return dflt;
        }
    }
}
