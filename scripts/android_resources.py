#!/usr/bin/env python3
"""Build step run by pom.xml (antrun, generate-sources): unpacks the AAR dependencies, puts their
classes on the class path, runs Debian's aapt over the app's and the libraries' resources to make
R.java and resources.ap_, and writes Robolectric's test_config.properties.

Usage: android_resources.py BUILD_DIR FRAMEWORK_RES_APK
"""
import filecmp, os, re, shutil, subprocess, sys, zipfile

build, framework = sys.argv[1], sys.argv[2]
root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
manifest = os.path.join(root, "src/main/AndroidManifest.xml")


def unpack(aar_dir, into, classes):
    """Unzips every AAR of aar_dir into its own folder and its jars into the classes folder."""
    done = []
    for name in sorted(os.listdir(aar_dir)) if os.path.isdir(aar_dir) else []:
        dest = os.path.join(into, name[:-4])
        if not os.path.isdir(dest):
            with zipfile.ZipFile(os.path.join(aar_dir, name)) as z:
                z.extractall(dest)
            rewrite_res(os.path.join(dest, "res"))
            jars = [os.path.join(dest, "classes.jar")]
            libs = os.path.join(dest, "libs")
            jars += [os.path.join(libs, j) for j in os.listdir(libs)] if os.path.isdir(libs) else []
            for jar in jars:
                if os.path.exists(jar):
                    with zipfile.ZipFile(jar) as z:
                        z.extractall(classes, [n for n in z.namelist() if n.endswith((".class", ".kotlin_module"))])
        done.append(dest)
    return done


def rewrite_res(res):
    """The three things aapt v1 rejects in the libraries' files (never the project's own)."""
    for folder, _, files in os.walk(res):
        values = os.path.basename(folder).startswith("values")
        for f in files:
            if not f.endswith(".xml"):
                continue
            path = os.path.join(folder, f)
            text = open(path, encoding="utf-8").read()
            if values:
                new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                new = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', new)
                new = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"', r'<attr name="\1"', new)
            else:
                new = text.replace('"@id/', '"@+id/')
            if new != text:
                open(path, "w", encoding="utf-8").write(new)


libs = unpack(os.path.join(build, "aars"), os.path.join(build, "aar"), os.path.join(build, "classes"))
unpack(os.path.join(build, "test-aars"), os.path.join(build, "test-aar"), os.path.join(build, "test-classes"))

res_dirs, packages = [], []
for lib in libs:
    if os.path.isdir(os.path.join(lib, "res")):
        res_dirs += ["-S", os.path.join(lib, "res")]
        m = re.search(r'package="([^"]+)"', open(os.path.join(lib, "AndroidManifest.xml")).read())
        packages.append(m.group(1))

gen = os.path.join(build, "generated-sources/r")
tmp = os.path.join(build, "aapt-out")
shutil.rmtree(tmp, ignore_errors=True)
os.makedirs(tmp)
subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest,
                "-S", os.path.join(root, "src/main/res"), *res_dirs, "-I", framework,
                "-J", tmp, "-F", os.path.join(build, "resources.ap_"),
                "--extra-packages", ":".join(sorted(set(packages)))], check=True)
# Only R files that changed are copied, so that an unchanged build compiles nothing again.
for folder, _, files in os.walk(tmp):
    for f in files:
        src = os.path.join(folder, f)
        dst = os.path.join(gen, os.path.relpath(src, tmp))
        if not (os.path.exists(dst) and filecmp.cmp(src, dst, shallow=False)):
            os.makedirs(os.path.dirname(dst), exist_ok=True)
            shutil.copyfile(src, dst)

config = os.path.join(build, "test-classes/com/android/tools/test_config.properties")
os.makedirs(os.path.dirname(config), exist_ok=True)
with open(config, "w") as out:
    out.write(f"android_resource_apk={os.path.abspath(os.path.join(build, 'resources.ap_'))}\n"
              f"android_merged_manifest={manifest}\n"
              "android_custom_package=com.syvofen.pos\n")
