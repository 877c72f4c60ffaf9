#!/usr/bin/env python3
"""Assembles the Eclipse IDE that hosts ValriLor.

Usage: assemble.py RUNTIME_DIR CONFIG_DIR BUNDLE_JAR...
RUNTIME_DIR holds the host bundles (mvn dependency:copy-dependencies of host/pom.xml). Jars that Eclipse needs
as bundles but that are plain jars get an OSGi manifest (written to RUNTIME_DIR/wrapped). CONFIG_DIR/config.ini
lists every host bundle and the project's BUNDLE_JARs.
"""
import glob, os, re, sys, zipfile

# jar name prefix -> (symbolic name, version)
WRAP = {
    'batik-css-': ('org.apache.batik.css', '1.17.0'),
    'batik-util-': ('org.apache.batik.util', '1.17.0'),
    'batik-i18n-': ('org.apache.batik.i18n', '1.17.0'),
    'batik-constants-': ('org.apache.batik.constants', '1.17.0'),
    'batik-shared-resources-': ('org.apache.batik.shared.resources', '1.17.0'),
    'xmlgraphics-commons-': ('org.apache.xmlgraphics', '2.9.0'),
    'xml-apis-ext-': ('org.w3c.css.sac', '1.3.0'),
    'commons-jxpath-': ('org.apache.commons.jxpath', '1.3.0'),
}
SKIP = ('animal-sniffer-annotations-', 'org.eclipse.osgi-', 'org.eclipse.equinox.launcher-')
STARTS = {'org.apache.felix.scr': '@1:start', 'org.eclipse.equinox.common': '@2:start',
          'org.eclipse.equinox.event': '@2:start', 'org.eclipse.core.runtime': '@start'}


def wrap(src, dest, name, version):
    with zipfile.ZipFile(src) as zin:
        entries = [e for e in zin.infolist() if e.filename.upper() != 'META-INF/MANIFEST.MF'
                   and not re.match(r'META-INF/.*\.(SF|RSA|DSA)$', e.filename, re.I)]
        packages = sorted({os.path.dirname(e.filename).replace('/', '.') for e in entries
                           if e.filename.endswith('.class') and '/' in e.filename})
        headers = ['Manifest-Version: 1.0', 'Bundle-ManifestVersion: 2', 'Bundle-SymbolicName: ' + name,
                   'Bundle-Version: ' + version]
        if packages:
            headers.append('Export-Package: ' + ',\n '.join('%s;version="%s"' % (p, version) for p in packages))
        headers.append('DynamicImport-Package: *')
        with zipfile.ZipFile(dest, 'w', zipfile.ZIP_DEFLATED) as zout:
            zout.writestr('META-INF/MANIFEST.MF', '\n'.join(headers) + '\n')
            for e in entries:
                zout.writestr(e, zin.read(e))


def symbolic_name(jar):
    with zipfile.ZipFile(jar) as z:
        text = z.read('META-INF/MANIFEST.MF').decode('utf-8', 'replace').replace('\r', '')
    text = re.sub(r'\n ', '', text)
    m = re.search(r'^Bundle-SymbolicName:\s*([^;\s]+)', text, re.M)
    return m.group(1) if m else None


def main(runtime, config, bundles):
    wrapped = os.path.join(runtime, 'wrapped')
    os.makedirs(wrapped, exist_ok=True)
    os.makedirs(config, exist_ok=True)
    entries = []
    for jar in sorted(glob.glob(os.path.join(runtime, '*.jar'))):
        base = os.path.basename(jar)
        if base.startswith(SKIP):
            continue
        prefix = next((p for p in WRAP if base.startswith(p)), None)
        if prefix:
            dest = os.path.join(wrapped, base)
            if not os.path.exists(dest) or os.path.getmtime(dest) < os.path.getmtime(jar):
                wrap(jar, dest, *WRAP[prefix])
            jar = dest
        entries.append(os.path.abspath(jar))
    entries += [os.path.abspath(b) for b in bundles]
    items = ['reference:file:%s%s' % (j, STARTS.get(symbolic_name(j), '')) for j in entries]
    with open(os.path.join(config, 'config.ini'), 'w') as f:
        f.write('osgi.bundles=' + ',\\\n  '.join(items) + '\n')
        f.write('osgi.bundles.defaultStartLevel=4\n')
        f.write('osgi.checkConfiguration=true\n')  # rebuilt bundles' plugin.xml is read anew
        f.write('eclipse.application=org.eclipse.ui.ide.workbench\n')


if __name__ == '__main__':
    main(sys.argv[1], sys.argv[2], sys.argv[3:])
