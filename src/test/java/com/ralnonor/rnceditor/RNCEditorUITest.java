/*
 * Checks that RNCEditor.setDependencies reports a schema's include and external URIs to the
 * DependencyManager.
 */
package com.ralnonor.rnceditor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ralnonor.xmleditor.actions.DependencyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** RNCEditor is a text editor: its class needs the UI bundles, so this runs in the UI harness. */
class RNCEditorUITest
{
    @Test
    void setDependenciesRecordsIncludeAndExternalUris() throws Exception
    {
        final List calls = new ArrayList();
        // A stub that records each call as text, so the order of the calls can be checked too.
        DependencyManager dm = new DependencyManager() {
            public void forget(String url) {
                calls.add("forget " + url);
            }

            public void addDependency(String url, String dependsOn) {
                calls.add(url + " -> " + dependsOn);
            }

            public void remember(String url) {
                calls.add("remember " + url);
            }
        };
        String url = "file:/d/s/main.rnc";
        RNCEditor.setDependencies(dm, url, RNCTreeTest.tree(RNCDocumentProvider.createXMLDocument(RNCTreeTest.SCHEMA)), 0);
        // The expected order is forget first, then one dependency for each referenced file, then
        // remember.
        assertEquals(Arrays.asList("forget " + url, url + " -> file:/d/s/common.rnc", url + " -> file:/d/s/ext.rnc",
            "remember " + url), calls);
    }
}
