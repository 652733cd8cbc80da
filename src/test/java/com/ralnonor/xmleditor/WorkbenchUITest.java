package com.ralnonor.xmleditor;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

public class WorkbenchUITest
{
    @Test
    public void workbenchRunsWithThePlugin()
    {
        assertNotNull(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
        assertNotNull(org.eclipse.core.runtime.Platform.getBundle(XMLConstants.PLUGIN_ID));
    }
}
