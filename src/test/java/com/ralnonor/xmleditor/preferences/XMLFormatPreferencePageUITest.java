package com.ralnonor.xmleditor.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnonor.xmleditor.BaseEditor;
import com.ralnonor.xmleditor.XMLPlugin;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class XMLFormatPreferencePageUITest {
    private Shell shell;
    private XMLFormatPreferencePage page;
    private Text tabWidth;

    @BeforeEach
    public void createPage() {
        shell = new Shell();
        page = new XMLFormatPreferencePage();
        page.init(PlatformUI.getWorkbench());
        page.createControl(shell);
        tabWidth = (Text)find(page.getControl(), Text.class).get(0);
    }

    /** The controls of the type under c, in creation order. */
    public static List find(Control c, Class type) {
        List found = new ArrayList();
        if (type.isInstance(c))
            found.add(c);
        if (c instanceof Composite) {
            Control[] children = ((Composite)c).getChildren();
            for (int i = 0; i < children.length; i++)
                found.addAll(find(children[i], type));
        }
        return found;
    }

    @AfterEach
    public void dispose() throws Exception {
        shell.dispose();
        XMLPlugin.getDefault().getPreferenceStore().setToDefault("com.ralnonor.xmleditor.tabwidth");
        PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("format");
        if (project.exists())
            project.delete(true, null);
    }

    @Test
    public void tabWidthTwoReachesTheOpenEditor() throws Exception {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("format");
        project.create(null);
        project.open(null);
        IFile file = project.getFile("a.xml");
        file.create(new ByteArrayInputStream("<a>\n\t<b/>\n</a>\n".getBytes("UTF-8")), true, null);
        IWorkbenchPage wpage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        IEditorPart editor = IDE.openEditor(wpage, file, "com.ralnonor.xmleditor.XMLEditor");

        tabWidth.setText("2");
        assertTrue(page.isValid());
        assertTrue(page.performOk());
        assertEquals(2, XMLPlugin.getDefault().getPreferenceStore().getInt("com.ralnonor.xmleditor.tabwidth"));
        assertEquals(2, ((BaseEditor)editor).getViewer().getTextWidget().getTabs());
    }

    @Test
    public void outOfRangeWidthShowsTheErrorAndDisablesOk() {
        String[] bad = {"1", "17", "x", ""};
        for (int i = 0; i < bad.length; i++) {
            tabWidth.setText(bad[i]);
            assertFalse(page.isValid(), bad[i]);
            assertNotNull(page.getErrorMessage(), bad[i]);
        }
        tabWidth.setText("16");
        assertTrue(page.isValid());
        assertNull(page.getErrorMessage());
    }
}
