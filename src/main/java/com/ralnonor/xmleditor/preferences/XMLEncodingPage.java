/*
 * Builds the encoding check box, two radio buttons and charset combo into a host page's two-column
 * grid, seeding them from fInitial and later from fDefaults on reset. Changes to the radios or the
 * combo run validate, which reports an unsupported encoding to the host through
 * IAbstractPage.setMessages. getProps reads the controls back into a new Props.
 */
package com.ralnonor.xmleditor.preferences;

import com.ralnonor.util.Local;

import java.nio.charset.Charset;
import java.util.Iterator;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * The encoding controls of a page: honour the XML declaration, else the workbench encoding or a
 * given one (XMLEncodingHandler's order). Reports an unknown encoding to its host page.
 */
public class XMLEncodingPage {
    /**
     * fHonor: the XML declaration decides; fWorkbench: else the workbench encoding; fSpecified:
     * else this encoding.
     */
    public static class Props {
        public boolean fHonor;
        public boolean fWorkbench;
        /**
         * May be null; shown as empty text.
         */
        public String fSpecified;

        public Props() {
        }

        public Props(Props props) {
            fHonor = props.fHonor;
            fWorkbench = props.fWorkbench;
            fSpecified = props.fSpecified;
        }
    }

    private final IAbstractPage fHost;
    private final Props fInitial;
    private final Props fDefaults;
    private Button fHonor;
    private Button fWorkbench;
    private Button fSpecify;
    private Combo fEncoding;
    /**
     * Whether the last validate posted an error, so the next one knows to clear it.
     */
    private boolean fError;

    public XMLEncodingPage(IAbstractPage host, Props initial, Props defaults) {
        fHost = host;
        fInitial = initial;
        fDefaults = defaults;
    }

    /**
     * Fills parent, which has a two-column GridLayout.
     */
    public Control createContents(Composite parent) {
        fHonor = new Button(parent, SWT.CHECK);
        fHonor.setText(Local.getString("Use the encoding of the XML declaration"));
        GridData gd = new GridData();
        gd.horizontalSpan = 2;
        fHonor.setLayoutData(gd);

        fWorkbench = new Button(parent, SWT.RADIO);
        fWorkbench.setText(Local.format("Use the workbench encoding ({0})", ResourcesPlugin.getEncoding()));
        gd = new GridData();
        gd.horizontalSpan = 2;
        fWorkbench.setLayoutData(gd);

        fSpecify = new Button(parent, SWT.RADIO);
        fSpecify.setText(Local.getString("Use this encoding:"));
        fEncoding = new Combo(parent, SWT.DROP_DOWN);
        // The combo lists every charset name the runtime knows, but as a drop-down it also accepts
        // typed text, which validate has to check.
        for (Iterator iter = Charset.availableCharsets().keySet().iterator(); iter.hasNext(); )
            fEncoding.add((String)iter.next());

        show(fInitial);
        // Only the radio buttons and the combo are listened to; validate does not look at the
        // check box.
        MultiplexListener listener = new MultiplexListener() {
            public void action() {
                validate();
            }
        };
        fWorkbench.addSelectionListener(listener);
        fSpecify.addSelectionListener(listener);
        fEncoding.addModifyListener(listener);
        return parent;
    }

    /**
     * Restores fDefaults and revalidates, so a previous error is cleared or a default naming an
     * unsupported encoding is reported.
     */
    public void resetToDefault() {
        show(fDefaults);
        validate();
    }

    /**
     * fSpecified is the initial String itself while the encoding was not changed.
     */
    public Props getProps() {
        Props props = new Props();
        props.fHonor = fHonor.getSelection();
        props.fWorkbench = fWorkbench.getSelection();
        String encoding = fEncoding.getText().trim();
        props.fSpecified = encoding.equals(fInitial.fSpecified) ? fInitial.fSpecified : encoding;
        return props;
    }

    private void show(Props props) {
        fHonor.setSelection(props.fHonor);
        fWorkbench.setSelection(props.fWorkbench);
        // fSpecify is always the opposite of fWorkbench, so exactly one radio is on, and the combo
        // is editable only with fSpecify.
        fSpecify.setSelection(!props.fWorkbench);
        fEncoding.setText(props.fSpecified == null ? "" : props.fSpecified);
        fEncoding.setEnabled(!props.fWorkbench);
    }

    /**
     * Only clears the host's error when it was this page's.
     */
    private void validate() {
        fEncoding.setEnabled(fSpecify.getSelection());
        String error = null;
        String encoding = fEncoding.getText().trim();
        if (fSpecify.getSelection()) {
            // Charset.isSupported throws IllegalArgumentException for an illegal name such as "a
            // b"; both paths give the same message.
            try {
                if (!Charset.isSupported(encoding))
                    error = Local.format("Unsupported encoding: {0}", encoding);
            } catch (IllegalArgumentException e) {
                error = Local.format("Unsupported encoding: {0}", encoding);
            }
        }
        // Posts an error whenever there is one, but clears the host only when this page's own
        // error just went away, so a valid encoding never wipes another field's error. Example:
        // typing "a b" and then "UTF-8" makes the second call send null, null once, and later
        // calls send nothing.
        if (error != null || fError)
            fHost.setMessages(error, null);
        fError = error != null;
    }
}
