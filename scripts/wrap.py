#!/usr/bin/env python3
"""Makes two OSGi bundles from plain Maven Central jars: org.apache.batik.css (batik's CSS parser with the jars it needs,
which org.eclipse.e4.ui.css.core requires by that name) and org.apache.commons.jxpath (its servlet, JSP, beanutils and
JDOM imports made optional). Usage: wrap.py <folder of input jars> <output folder>"""
import glob
import os
import re
import sys
import zipfile


def manifest(headers):
    lines = []
    for key, value in headers:
        line = "%s: %s" % (key, value)
        first = True
        while line:
            width = 70 if first else 69
            lines.append(("" if first else " ") + line[:width])
            line = line[width:]
            first = False
    return "\r\n".join(lines) + "\r\n\r\n"


def merge_batik(jars, out):
    seen, packages = set(), set()
    with zipfile.ZipFile(out, "w", zipfile.ZIP_DEFLATED) as dst:
        for jar in jars:
            with zipfile.ZipFile(jar) as src:
                for name in src.namelist():
                    if name.startswith("META-INF/") or name.endswith("/") or name in seen:
                        continue
                    seen.add(name)
                    if name.endswith(".class"):
                        packages.add(os.path.dirname(name).replace("/", "."))
                    dst.writestr(name, src.read(name))
        exports = ",".join('%s;version="%s"' % (p, "1.3.0" if p.startswith("org.w3c.css.sac") else "1.17.0")
                           for p in sorted(packages))
        dst.writestr("META-INF/MANIFEST.MF", manifest([
            ("Manifest-Version", "1.0"), ("Bundle-ManifestVersion", "2"),
            ("Bundle-SymbolicName", "org.apache.batik.css"), ("Bundle-Version", "1.17.0"),
            ("Bundle-Name", "Batik CSS (wrapped)"), ("Export-Package", exports),
            ("DynamicImport-Package", "*")]))


def optional_imports(jar, out):
    with zipfile.ZipFile(jar) as src, zipfile.ZipFile(out, "w", zipfile.ZIP_DEFLATED) as dst:
        for name in src.namelist():
            data = src.read(name)
            if name == "META-INF/MANIFEST.MF":
                text = data.decode("utf-8").replace("\r\n ", "").replace("\n ", "")
                headers = [tuple(l.split(": ", 1)) for l in re.split(r"\r?\n", text) if ": " in l]
                fixed = []
                for key, value in headers:
                    if key == "Import-Package":
                        parts = re.findall(r'(?:[^,"]|"[^"]*")+', value)
                        value = ",".join(p + ";resolution:=optional" for p in parts)
                    fixed.append((key, value))
                data = manifest(fixed).encode("utf-8")
            dst.writestr(name, data)


def main():
    src, out = sys.argv[1], sys.argv[2]
    jars = sorted(glob.glob(os.path.join(src, "*.jar")))
    jxpath = [j for j in jars if "commons-jxpath" in j]
    merge_batik([j for j in jars if j not in jxpath], os.path.join(out, "org.apache.batik.css.jar"))
    optional_imports(jxpath[0], os.path.join(out, "org.apache.commons.jxpath.jar"))


if __name__ == "__main__":
    main()
