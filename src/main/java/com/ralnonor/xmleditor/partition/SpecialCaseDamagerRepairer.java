package com.ralnonor.xmleditor.partition;

import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.rules.ITokenScanner;

/**
 * For text and comment partitions, which can be long and whose colouring needs no context from
 * earlier lines: only the changed lines are damaged.
 */
public class SpecialCaseDamagerRepairer extends DamagerRepairer {

    public SpecialCaseDamagerRepairer(ITokenScanner scanner) {
        super(scanner);
    }

    public IRegion getDamageRegion(ITypedRegion partition, DocumentEvent e, boolean changed) {
        return getLineDamage(partition, e, changed);
    }
}
