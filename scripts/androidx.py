#!/usr/bin/env python3
# Maven puts no AAR on a class path, and the androidx POMs name most AARs as jars, so plain
# dependency resolution fails. This lays the graph of the pom's "androidx" profile out by hand:
# the classes go into target/classes (test-only ones into target/test-classes), and aapt links the
# app's and the libraries' resources into target/resources.ap_ with the R classes that the
# libraries' code needs. Maven runs it in the initialize phase.
import glob, os, re, shutil, subprocess, zipfile

OUT = "target/androidx"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
REPO = os.path.expanduser("~/.m2/repository")


def mvn(*args):
  subprocess.run(["mvn", "-q", "-B", *args], check=True)


def number(version):
  return [int(n) for n in re.findall(r"\d+", version)]


def unzip(source, into):
  with zipfile.ZipFile(source) as z:
    # A root module-info would make the class directory a named module.
    z.extractall(into, [n for n in z.namelist() if n != "module-info.class"])


os.chdir(os.path.join(os.path.dirname(__file__), ".."))
shutil.rmtree(OUT, ignore_errors=True)
os.makedirs(OUT)
mvn("-P", "androidx", "org.apache.maven.plugins:maven-dependency-plugin:3.8.1:tree", "-Dverbose",
    f"-DoutputFile={OUT}/tree.txt")

# Each artifact under the profile's roots, and each androidx one that Robolectric brings, at the
# highest version seen, as Gradle would pick it. Kotlin's libraries and JUnit come from the pom.
found, test_only, keep = {}, {}, False
for line in open(f"{OUT}/tree.txt"):
  if re.match(r"[+\\]- ", line):
    keep = "androidx." in line
  m = re.search(r"([\w.-]+):([\w.-]+):\w+:([\w.-]+):(\w+)", line)
  if not m or not (keep or "androidx." in line) or m[1] in ("org.jetbrains.kotlin", "junit"):
    continue
  key, version = (m[1], m[2]), m[3]
  if key not in found or number(version) > number(found[key]):
    found[key] = version
  test_only[key] = test_only.get(key, True) and m[4] == "test"

# A multiplatform root holds no code of its own when it has an -android or -jvm twin.
artifacts = [(g, a) for (g, a) in found
             if (g, a + "-android") not in found and (g, a + "-jvm") not in found]
dependencies = ""
for g, a in artifacts:
  v = found[(g, a)]
  pom = open(f"{REPO}/{g.replace('.', '/')}/{a}/{v}/{a}-{v}.pom").read()
  kind = "aar" if "<packaging>aar</packaging>" in pom else "jar"
  dependencies += (f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId>"
                   f"<version>{v}</version><type>{kind}</type><exclusions><exclusion>"
                   "<groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>"
                   "</dependency>")
with open(f"{OUT}/pom.xml", "w") as f:
  f.write("<project><modelVersion>4.0.0</modelVersion><groupId>androidx</groupId>"
          f"<artifactId>libraries</artifactId><version>1</version><dependencies>{dependencies}"
          "</dependencies></project>")
mvn("-f", f"{OUT}/pom.xml", "dependency:copy-dependencies", "-DoutputDirectory=lib",
    "-Dmdep.prependGroupId=true")

resources, packages = [], []
for g, a in artifacts:
  v = found[(g, a)]
  classes = "target/test-classes" if test_only[(g, a)] else "target/classes"
  library = glob.glob(f"{OUT}/lib/{g}.{a}-{v}.*")[0]
  if library.endswith(".jar"):
    unzip(library, classes)
    continue
  unpacked = f"{OUT}/{g}.{a}"
  unzip(library, unpacked)
  if os.path.exists(f"{unpacked}/classes.jar"):
    unzip(f"{unpacked}/classes.jar", classes)
  packages.append(re.search(r'package="([\w.]+)"', open(f"{unpacked}/AndroidManifest.xml").read())[1])
  if os.path.isdir(f"{unpacked}/res") and os.listdir(f"{unpacked}/res"):
    resources.append(f"{unpacked}/res")
    # aapt 1 knows no bare <id> item and no API 31 attribute.
    for values in glob.glob(f"{unpacked}/res/values*/*.xml"):
      text = open(values).read()
      text = re.sub(r"<id name=", '<item type="id" name=', text)
      text = text.replace('<attr name="android:lStar"/>', "")
      open(values, "w").write(text)

# The app's own R.java is committed, so aapt writes R classes for the libraries' packages alone.
aapt = ["aapt", "package", "-f", "--auto-add-overlay", "-m", "-J", f"{OUT}/gen",
        "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res", "-I", FRAMEWORK,
        "-F", "target/resources.ap_", "--custom-package", packages[0],
        "--extra-packages", ":".join(packages[1:])]
for r in resources:
  aapt += ["-S", r]
os.makedirs(f"{OUT}/gen")
subprocess.run(aapt, check=True)
subprocess.run(["javac", "-d", "target/classes", *glob.glob(f"{OUT}/gen/**/R.java", recursive=True)],
               check=True)
