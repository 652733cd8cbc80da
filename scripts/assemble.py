#!/usr/bin/env python3
"""Assembles an Eclipse 4.31 IDE workbench from the bundles of xmleditor.target (all locations but "tests"), as the
build resolved them into the local Maven repository, plus the plug-in jar.
Usage: assemble.py <local maven repository> <plug-in jar> <output folder>"""
import os
import re
import shutil
import sys
import xml.etree.ElementTree as ET
import zipfile

START = {"org.apache.felix.scr": "@2:start", "org.eclipse.equinox.common": "@2:start",
         "org.eclipse.equinox.event": "@2:start", "org.eclipse.core.runtime": "@start"}


def headers(jar):
    with zipfile.ZipFile(jar) as z:
        text = z.read("META-INF/MANIFEST.MF").decode("utf-8")
    text = re.sub(r"\r?\n ", "", text)
    return dict(l.split(": ", 1) for l in re.split(r"\r?\n", text) if ": " in l)


def main():
    repo, plugin_jar, out = sys.argv[1:4]
    root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
    jars = [plugin_jar]
    for location in ET.parse(os.path.join(root, "xmleditor.target")).getroot().iter("location"):
        if location.get("label") == "tests":
            continue
        for dep in location.iter("dependency"):
            g, a, v = (dep.find(k).text for k in ("groupId", "artifactId", "version"))
            jars.append(os.path.join(repo, g.replace(".", "/"), a, v, "%s-%s.jar" % (a, v)))
    plugins = os.path.join(out, "plugins")
    shutil.rmtree(out, ignore_errors=True)
    os.makedirs(plugins)
    os.makedirs(os.path.join(out, "configuration"))
    entries = []
    for jar in jars:
        h = headers(jar)
        bsn = h["Bundle-SymbolicName"].split(";")[0].strip()
        name = "%s_%s.jar" % (bsn, h["Bundle-Version"].strip())
        shutil.copy(jar, os.path.join(plugins, name))
        if bsn != "org.eclipse.osgi" and bsn != "org.eclipse.equinox.launcher":
            start = "" if "Fragment-Host" in h else START.get(bsn, "")
            entries.append("reference\\:file\\:%s%s" % (os.path.join(plugins, name), start))
    with open(os.path.join(out, "configuration", "config.ini"), "w") as f:
        f.write("osgi.bundles=%s\n" % ",\\\n  ".join(entries))
        f.write("osgi.bundles.defaultStartLevel=4\n")
        f.write("eclipse.application=org.eclipse.ui.ide.workbench\n")
        f.write("eclipse.product=org.eclipse.platform.ide\n")
        f.write("eclipse.pluginCustomization=%s\n" % os.path.join(out, "plugin_customization.ini"))
    with open(os.path.join(out, "plugin_customization.ini"), "w") as f:
        f.write("org.eclipse.urischeme/processedSchemes=eclipse+command\n")


if __name__ == "__main__":
    main()
