#!/usr/bin/env python3
"""Android build steps that plain Maven lacks, run in generate-sources.

Usage: prepare.py <basedir> <target> <sku,sku,...>
- unzips each AAR's classes (classes.jar, libs/*.jar, Kotlin module files) into target/classes
  (the test AARs into target/test-classes) and its res into target/aar-res, rewritten to aapt v1 syntax;
- links the app's resources with all library resources by Debian's aapt into target/resources.ap_
  and writes R for the app and for every library package that has resources;
- writes BuildConfig with the build's settings.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

BASE, TARGET, SKUS = sys.argv[1], sys.argv[2], sys.argv[3]
APP_PACKAGE = 'com.gartaro.schoolcam'
GENERATED = os.path.join(TARGET, 'generated-sources', 'r')
AAR_RES = os.path.join(TARGET, 'aar-res')
FRAMEWORK = os.path.join(TARGET, 'tools', 'android-all.jar')


def unpack_classes(aar, zf, into):
    for entry in zf.namelist():
        if entry == 'classes.jar' or (entry.startswith('libs/') and entry.endswith('.jar')):
            with zf.open(entry) as raw:
                data = raw.read()
            jar_path = os.path.join(TARGET, 'tmp.jar')
            with open(jar_path, 'wb') as out:
                out.write(data)
            with zipfile.ZipFile(jar_path) as jar:
                for name in jar.namelist():
                    if name.endswith('/') or name == 'META-INF/MANIFEST.MF':
                        continue
                    if name.startswith('META-INF/') and not name.endswith('.kotlin_module'):
                        continue
                    jar.extract(name, into)
            os.remove(jar_path)


def unpack_res(aar, zf):
    """Extracts res/ of an AAR; returns (res dir or None, package name when R.txt is non-empty)."""
    name = os.path.splitext(os.path.basename(aar))[0]
    dest = os.path.join(AAR_RES, name)
    shutil.rmtree(dest, ignore_errors=True)
    entries = [e for e in zf.namelist() if e.startswith('res/') and not e.endswith('/')]
    for e in entries:
        qualifiers = e.split('/')[1]
        version = re.search(r'-v(\d+)$', qualifiers)
        if version and int(version.group(1)) >= 35:
            continue
        zf.extract(e, dest)
    package = None
    if 'R.txt' in zf.namelist() and zf.read('R.txt').strip():
        manifest = zf.read('AndroidManifest.xml').decode('utf-8')
        package = re.search(r'package="([^"]+)"', manifest).group(1)
    res = os.path.join(dest, 'res')
    return (res if os.path.isdir(res) else None), package


def rewrite_res(res_dirs):
    """Rewrites AAPT2-only syntax into aapt v1's: ids, android: attr formats, fraction dimens, macros."""
    macros = {}
    files = []
    for res in res_dirs:
        files += glob.glob(os.path.join(res, '*', '*.xml'))
    for path in files:
        if os.path.basename(os.path.dirname(path)).startswith('values'):
            with open(path, encoding='utf-8') as f:
                text = f.read()
            for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', text):
                macros[m.group(1)] = m.group(2).strip()
    for path in files:
        with open(path, encoding='utf-8') as f:
            text = f.read()
        old = text
        if os.path.basename(os.path.dirname(path)).startswith('values'):
            text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            text = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
            text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', text)
            text = re.sub(r'<attr format="[^"]*"\s+(name="android:)', r'<attr \1', text)
            text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                          r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
            text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
        else:
            text = text.replace('"@id/', '"@+id/')
        text = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], text)
        if text != old:
            with open(path, 'w', encoding='utf-8') as f:
                f.write(text)


def main():
    os.makedirs(os.path.join(TARGET, 'classes'), exist_ok=True)
    os.makedirs(os.path.join(TARGET, 'test-classes'), exist_ok=True)
    res_dirs, packages = [], []
    for kind, into in (('main', 'classes'), ('test', 'test-classes')):
        for aar in sorted(glob.glob(os.path.join(TARGET, 'aars', kind, '*.aar'))):
            with zipfile.ZipFile(aar) as zf:
                unpack_classes(aar, zf, os.path.join(TARGET, into))
                if kind == 'main':
                    res, package = unpack_res(aar, zf)
                    if res:
                        res_dirs.append(res)
                    if package and package not in packages:
                        packages.append(package)
    rewrite_res(res_dirs)

    shutil.rmtree(GENERATED, ignore_errors=True)
    os.makedirs(GENERATED)
    command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
               '-M', os.path.join(BASE, 'src', 'main', 'AndroidManifest.xml'),
               '-S', os.path.join(BASE, 'src', 'main', 'res')]
    for res in res_dirs:
        command += ['-S', res]
    command += ['-I', FRAMEWORK, '--extra-packages', ':'.join(packages),
                '-J', GENERATED, '-F', os.path.join(TARGET, 'resources.ap_')]
    subprocess.run(command, check=True)

    build_config = os.path.join(GENERATED, *APP_PACKAGE.split('.'), 'BuildConfig.java')
    skus = ', '.join('"%s"' % s.strip() for s in SKUS.split(',') if s.strip())
    with open(build_config, 'w', encoding='utf-8') as f:
        f.write('package %s;\n\n' % APP_PACKAGE)
        f.write('/** The build\'s settings, written by build/prepare.py. */\n')
        f.write('public final class BuildConfig {\n')
        f.write('    public static final String[] SKU_PRO_PURCHASES = new String[]{%s};\n' % skus)
        f.write('}\n')


if __name__ == '__main__':
    main()
