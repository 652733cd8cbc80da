/*
 * Funnels widget selection, default selection and text modification into the one abstract action,
 * so a single listener object can be registered as both a SelectionListener and a ModifyListener.
 */
package com.ralnonor.xmleditor.preferences;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

/**
 * One action for selections and text changes alike.
 */
public abstract class MultiplexListener implements SelectionListener, ModifyListener {
    public abstract void action();

    public void widgetSelected(SelectionEvent e) {
        action();
    }

    public void widgetDefaultSelected(SelectionEvent e) {
        action();
    }

    public void modifyText(ModifyEvent e) {
        action();
    }
}
