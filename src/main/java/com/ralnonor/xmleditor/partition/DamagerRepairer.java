package com.ralnonor.xmleditor.partition;

import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.ITokenScanner;

/**
 * Damages the whole partition: the colouring of a tag or declaration depends on what precedes the
 * change inside it (an attribute value may span lines), so it is rescanned from its start.
 */
public class DamagerRepairer extends DefaultDamagerRepairer {

    public DamagerRepairer(ITokenScanner scanner) {
        super(scanner);
    }

    public IRegion getDamageRegion(ITypedRegion partition, DocumentEvent e, boolean changed) {
        return partition;
    }

    /** The default damage: the changed lines, clipped to the partition. */
    protected IRegion getLineDamage(ITypedRegion partition, DocumentEvent e, boolean changed) {
        return super.getDamageRegion(partition, e, changed);
    }
}
