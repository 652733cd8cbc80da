/*
 * Stand-in for org.eclipse.moved.HTMLTextPresenter, which no registry serves: the information
 * presenter that renders hover HTML. It hands on to the presenter jface.text serves.
 */
package org.eclipse.moved;

public class HTMLTextPresenter extends org.eclipse.jface.internal.text.html.HTMLTextPresenter
{
    /** With cutDown the text is cut to the lines the control can show. */
    public HTMLTextPresenter(boolean cutDown)
    {
        super(cutDown);
    }
}
