#!/usr/bin/env python3
"""Build step run by Maven in generate-sources (see pom.xml).

Maven puts no AAR on a class path and has no Android resource step, so this script:
1. unpacks every AAR that maven-dependency-plugin listed, putting classes.jar and libs/*.jar into
   target/classes (test-only AARs into target/test-classes) and merging their assets;
2. rewrites the parts of the AARs' res/ that Debian's aapt (API 29) rejects;
3. runs aapt for R (target/generated-sources/r) and for the resource APK of the host app that
   Robolectric runs the tests as;
4. writes com/android/tools/test_config.properties for Robolectric.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
WORK = os.path.join(TARGET, "aars")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MANIFEST = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
PACKAGE = "com.melvinia.beacon.ui"
HOST_PACKAGE = "com.example.host"


def read_list(name):
    text = open(os.path.join(TARGET, name)).read().strip()
    return [p for p in text.split(os.pathsep) if p]


def extract_jar(jar, dest):
    with zipfile.ZipFile(jar) as z:
        for entry in z.namelist():
            if entry.endswith("/") or entry.upper().startswith("META-INF/MANIFEST"):
                continue
            out = os.path.join(dest, entry)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, "wb") as f:
                f.write(z.read(entry))


def fix_values(text, macros):
    text = re.sub(r"<id name=", '<item type="id" name=', text)
    text = re.sub(r"<macro name=\"[^\"]*\">[^<]*</macro>", "", text)
    text = re.sub(r'<attr format="[^"]*" name="(android:translation[XYZ])"', r'<attr name="\1"', text)
    text = re.sub(r'<attr name="android:lStar"\s*/>', '<attr name="android_lStar" format="float"/>', text)
    text = re.sub(r"<dimen (name=\"[^\"]*\")>([^<]*%)</dimen>",
                  r'<item type="dimen" format="fraction" \1>\2</item>', text)
    return inline_macros(text, macros)


def inline_macros(text, macros):
    for _ in range(10):
        new = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], text)
        if new == text:
            break
        text = new
    return text


def copy_res(src, dest, macros):
    for folder in sorted(os.listdir(src)):
        api = re.search(r"-v(\d+)(-|$)", folder)
        if api and int(api.group(1)) >= 30:
            continue
        os.makedirs(os.path.join(dest, folder), exist_ok=True)
        for name in os.listdir(os.path.join(src, folder)):
            path = os.path.join(src, folder, name)
            out = os.path.join(dest, folder, name)
            if not name.endswith(".xml"):
                shutil.copyfile(path, out)
                continue
            text = open(path, encoding="utf-8").read()
            if folder.startswith("values"):
                text = fix_values(text, macros)
            else:
                text = inline_macros(text, macros)
                text = text.replace('android:lStar="', 'android_lStar="') if "android:lStar" in text else text
                if folder.startswith("layout"):
                    text = re.sub(r'"@id/', '"@+id/', text)
            open(out, "w", encoding="utf-8").write(text)


def main():
    shutil.rmtree(WORK, ignore_errors=True)
    main_aars = set(read_list("aars-main.txt"))
    all_aars = read_list("aars-all.txt")
    assets = os.path.join(WORK, "_assets")
    os.makedirs(assets)
    unpacked = []
    for aar in all_aars:
        name = os.path.basename(aar)[:-4]
        folder = os.path.join(WORK, name)
        with zipfile.ZipFile(aar) as z:
            z.extractall(folder)
        dest = os.path.join(TARGET, "classes" if aar in main_aars else "test-classes")
        jars = [os.path.join(folder, "classes.jar")]
        libs = os.path.join(folder, "libs")
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
        for jar in jars:
            if os.path.exists(jar):
                extract_jar(jar, dest)
        if os.path.isdir(os.path.join(folder, "assets")):
            shutil.copytree(os.path.join(folder, "assets"), assets, dirs_exist_ok=True)
        if aar in main_aars:
            unpacked.append(folder)

    # Material's @macro/ resources are inlined: Debian's aapt does not know them.
    macros = {}
    for folder in unpacked:
        values = os.path.join(folder, "res", "values", "values.xml")
        if os.path.exists(values):
            for m in re.finditer(r"<macro name=\"([^\"]*)\">([^<]*)</macro>", open(values, encoding="utf-8").read()):
                macros[m.group(1)] = m.group(2).strip()

    res_dirs, packages = [], []
    for folder in unpacked:
        res = os.path.join(folder, "res")
        if os.path.isdir(res) and os.listdir(res):
            fixed = os.path.join(folder, "res-fixed")
            copy_res(res, fixed, macros)
            res_dirs.append(fixed)
        r_txt = os.path.join(folder, "R.txt")
        if os.path.exists(r_txt) and os.path.getsize(r_txt) > 0:
            manifest = open(os.path.join(folder, "AndroidManifest.xml"), encoding="utf-8").read()
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))

    r_dir = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    base = ["aapt", "package", "-f", "--auto-add-overlay", "--no-crunch", "-I", FRAMEWORK, "-A", assets]
    sources = ["-S", os.path.join(ROOT, "src", "main", "res")]
    for res in res_dirs:
        sources += ["-S", res]
    run(base + sources + ["-M", manifest_for(PACKAGE), "-m", "-J", r_dir, "--custom-package", PACKAGE,
                "--extra-packages", ":".join(sorted(set(packages) - {PACKAGE}))])

    # Robolectric runs the tests as a host app: its merged manifest, the SDK's resources and the
    # host's own strings (src/test/res). Given first, the host's resources take the last ids, so
    # the ids compiled into R stay; the check below makes sure of it.
    host_manifest = manifest_for(HOST_PACKAGE)
    host_apk = os.path.join(TARGET, "host-resources.ap_")
    host_r = os.path.join(WORK, "host-r")
    os.makedirs(host_r)
    test_res = os.path.join(ROOT, "src", "test", "res")
    host = (["-S", test_res] if os.path.isdir(test_res) else []) + sources
    run(base + host + ["-M", host_manifest, "-F", host_apk, "-m", "-J", host_r, "--custom-package", PACKAGE])
    ids = re.compile(r"int (\w+)=(0x\w+);")
    main_ids = set(ids.findall(open(os.path.join(r_dir, *PACKAGE.split("."), "R.java")).read()))
    if not main_ids <= set(ids.findall(open(os.path.join(host_r, *PACKAGE.split("."), "R.java")).read())):
        sys.exit("The host app's resources moved the ids in R: keep src/test/res to new names only")

    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                % (host_manifest, host_apk, PACKAGE))


def manifest_for(package):
    """The SDK's manifest as merged into an app with this package (${applicationId} filled in)."""
    text = open(MANIFEST, encoding="utf-8").read().replace("${applicationId}", package)
    text = text.replace('package="%s"' % PACKAGE, 'package="%s"' % package)
    path = os.path.join(WORK, package, "AndroidManifest.xml")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, "w", encoding="utf-8").write(text)
    return path


def run(command):
    result = subprocess.run(command, capture_output=True, text=True)
    if result.returncode != 0:
        sys.stderr.write(result.stdout + result.stderr)
        sys.exit(result.returncode)


if __name__ == "__main__":
    main()
