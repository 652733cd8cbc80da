/*
 * Plugin activator holding state shared by all the editors. The constructor publishes the instance
 * that getDefault and log use. The encoding handler and the XML and RNC colouring environments are
 * made on first request and then shared; synchronization makes concurrent first calls get one
 * object. The RNC environment colours partitions by their integer type through rncColour. It also
 * reads the outline preference, instantiates plugin classes by name and supplies preference
 * defaults.
 */
package com.ralnonor.xmleditor;

import com.ralnonor.rnceditor.RNCConstants;
import com.ralnonor.xmleditor.preferences.XMLEncodingHandler;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The plugin's activator: preference defaults, logging, shared handlers and classes loaded by name.
 */
public class XMLPlugin extends AbstractUIPlugin
{
    /**
     * Set when the platform constructs the plugin; it is null before that, a case log handles.
     */
    private static XMLPlugin fPlugin;
    private static XMLEncodingHandler fEncodingHandler;

    public XMLPlugin()
    {
        fPlugin = this;
    }

    public static XMLPlugin getDefault()
    {
        return fPlugin;
    }

    public static IWorkspace getWorkspace()
    {
        return ResourcesPlugin.getWorkspace();
    }

    /**
     * Synchronized on the class, so threads racing on the first call share one handler.
     */
    public static synchronized XMLEncodingHandler getEncodingHandler()
    {
        if (fEncodingHandler == null)
            fEncodingHandler = new XMLEncodingHandler();
        return fEncodingHandler;
    }

    /** Logs to the platform log; callable from any thread. */
    public static void log(Throwable t)
    {
        // An exception without a message, such as a bare NullPointerException, is logged with
        // toString, which gives at least its class name.
        String message = t.getMessage() == null ? t.toString() : t.getMessage();
        IStatus status = new Status(IStatus.ERROR, XMLConstants.PLUGIN_ID, IStatus.OK, message, t);
        // Before the plugin instance exists there is no platform log, so the trace goes to
        // standard error.
        if (fPlugin != null)
            fPlugin.getLog().log(status);
        else
            t.printStackTrace();
    }

    private XMLEditorEnvironment fXMLEnvironment;

    /** The environment shared by all XML editors. */
    public synchronized XMLEditorEnvironment getXMLEditorEnvironment()
    {
        // Synchronized on the instance; callers after the first get the environment made here.
        if (fXMLEnvironment == null)
            fXMLEnvironment = new XMLEditorEnvironment();
        return fXMLEnvironment;
    }

    private BaseEditorEnvironment fRNCEnvironment;

    /** The environment shared by all RNC editors: colours per RNC partition type. */
    public synchronized BaseEditorEnvironment getRNCEditorEnvironment()
    {
        if (fRNCEnvironment == null)
            fRNCEnvironment = new BaseEditorEnvironment()
            {
                protected RuleBasedScanner createScanner(String type)
                {
                    RuleBasedScanner scanner = super.createScanner(type);
                    // The partition name is turned into RNCConstants' integer type. Types that
                    // rncColour does not map keep the base scanner's default token.
                    RGB colour = rncColour(RNCConstants.getIntType(type));
                    if (colour != null)
                        scanner.setDefaultReturnToken(token(colour));
                    return scanner;
                }
            };
        return fRNCEnvironment;
    }

    // comments, literals and datatypes, defines, annotations, keywords
    private static RGB rncColour(int type)
    {
        // The colours repeat XMLEditorEnvironment's COMMENT, VALUE, TAG, PI and JASP values, in
        // that order. A new RGB is returned on each call.
        switch (type) {
        case 0: case 31:
            return new RGB(63, 127, 95);
        case 22:
            return new RGB(42, 0, 255);
        case 21:
            return new RGB(0, 0, 128);
        case 19: case 20: case 33:
            return new RGB(128, 128, 128);
        case 3: case 4: case 5: case 6: case 13: case 14: case 15: case 18: case 24: case 25: case 26: case 27:
        case 28: case 29: case 30: case 32:
            return new RGB(127, 0, 85);
        default:
            return null;
        }
    }

    public boolean getSyncOutline()
    {
        return getPreferenceStore().getBoolean("com.ralnonor.xmleditor.syncoutline");
    }

    /** A new instance of a class of this plugin, loaded by name. */
    public Object loadInternalClass(String className)
    {
        try {
            // The class is resolved through this plugin's class loader, and true runs its static
            // initializers. It needs a no-argument constructor accessible from here.
            return Class.forName(className, true, XMLPlugin.class.getClassLoader())
                .getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException e) {
            // Any reflective failure becomes an unchecked exception naming the class, including a
            // missing class, a missing constructor or an exception thrown by the constructor.
            throw new RuntimeException("Cannot load " + className, e);
        }
    }

    /**
     * AbstractUIPlugin calls this when the preference store is first used. These values apply only
     * to keys that have no stored value.
     */
    @Override
    protected void initializeDefaultPreferences(IPreferenceStore store)
    {
        store.setDefault("com.ralnonor.xmleditor.tabwidth", 4);
        store.setDefault("com.ralnonor.xmleditor.spaces", false);
        store.setDefault("com.ralnonor.xmleditor.wrapmax", 0);
        store.setDefault("com.ralnonor.xmleditor.flowlong", false);
        store.setDefault("com.ralnonor.xmleditor.flowshort", false);
        store.setDefault("com.ralnonor.xmleditor.validateonchange", true);
        store.setDefault("com.ralnonor.xmleditor.validateonsave", true);
        store.setDefault(XMLConstants.ID_VALIDATE_DELAY, 1000);
        store.setDefault("com.ralnonor.xmleditor.showattr", true);
        store.setDefault("com.ralnonor.xmleditor.showtext", true);
        // getSyncOutline returns true until the user changes this key.
        store.setDefault("com.ralnonor.xmleditor.syncoutline", true);
        store.setDefault("com.ralnonor.xmleditor.autoassist", true);
        store.setDefault("com.ralnonor.xmleditor.assistdelay", 500);
        store.setDefault("com.ralnonor.xmleditor.autoinsert", true);
        store.setDefault("com.ralnonor.xmleditor.indente", true);
        store.setDefault("com.ralnonor.xmleditor.indentc", true);
        store.setDefault("com.ralnonor.xmleditor.indentas", true);
        store.setDefault("com.ralnonor.xmleditor.workbench", false);
        store.setDefault("com.ralnonor.xmleditor.honor", true);
        store.setDefault("com.ralnonor.xmleditor.encoding", "UTF-8");
    }
}
