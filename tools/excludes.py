#!/usr/bin/env python3
"""Keeps pom.xml's list of sources that don't compile yet (maven-compiler-plugin <excludes>).

Compiles src/main/java (with stubs/ and the generated R) with javac, drops every file javac reports an
error in, and repeats until the rest compiles; then writes what was dropped between the EXCLUDES markers.
Run after `mvn generate-sources dependency:build-classpath -Dmdep.outputFile=target/cp.txt`.
  tools/excludes.py            recompute from all sources and rewrite pom.xml
  tools/excludes.py --check F  compile the built set plus the files F, print their errors (pom.xml untouched)
"""
import os, re, subprocess, sys, tempfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SRC = os.path.join(ROOT, "src/main/java")
ERR = re.compile(r"^(/[^:]+\.java):\d+: error:")


def sources(folder):
    out = []
    for d, _, files in os.walk(folder):
        out += [os.path.join(d, f) for f in files if f.endswith(".java")]
    return sorted(out)


def javac(files):
    cp = open(os.path.join(ROOT, "target/cp.txt")).read().strip() + ":" + os.path.join(ROOT, "target/classes")
    with tempfile.TemporaryDirectory() as out:
        args = os.path.join(out, "args")
        with open(args, "w") as f:
            f.write("\n".join('"%s"' % p for p in files))
        r = subprocess.run(["javac", "-J-Xmx6g", "-nowarn", "-proc:none", "-implicit:none", "-encoding", "UTF-8",
                            "--release", "17", "-Xmaxerrs", "1000000", "-XDshould-stop.ifNoError=FLOW",
                            "-sourcepath", os.path.join(ROOT, "tools/empty-sourcepath"),
                            "-cp", cp, "-d", out, "@" + args], capture_output=True, text=True)
    return r.returncode, r.stdout + r.stderr


def fixpoint(files, fixed):
    """fixed: files that must stay (R, stubs); returns (kept, dropped, last output)"""
    kept, dropped = list(files), []
    while True:
        rc, out = javac(fixed + kept)
        if rc == 0:
            return kept, dropped, out
        bad = {m.group(1) for m in map(ERR.match, out.splitlines()) if m}
        drop = [f for f in kept if f in bad]
        if not drop:
            return kept, dropped, out
        dropped += drop
        kept = [f for f in kept if f not in bad]
        print(f"excludes: {len(drop)} files with errors, {len(kept)} left", file=sys.stderr)


def current_excludes():
    pom = open(os.path.join(ROOT, "pom.xml")).read()
    return re.findall(r"<exclude>([^<]+)</exclude>", pom)


def main():
    fixed = sources(os.path.join(ROOT, "target/generated-sources/r"))
    if os.path.isdir(os.path.join(ROOT, "stubs")):
        fixed += sources(os.path.join(ROOT, "stubs"))
    if len(sys.argv) > 2 and sys.argv[1] == "--check":
        ex = {os.path.join(SRC, e) for e in current_excludes()}
        want = {os.path.abspath(f) for f in sys.argv[2:]}
        files = [f for f in sources(SRC) if f not in ex or f in want]
        rc, out = javac(fixed + files)
        print(out)
        sys.exit(rc)
    kept, dropped, out = fixpoint(sources(SRC), fixed)
    if any(ERR.match(l) for l in out.splitlines()) or "error" in out.split("\n")[-2:-1]:
        print(out[-3000:])
    rel = sorted(os.path.relpath(f, SRC) for f in dropped)
    pom = open(os.path.join(ROOT, "pom.xml")).read()
    body = "".join(f"\n            <exclude>{p}</exclude>" for p in rel)
    pom = re.sub(r"(<!-- EXCLUDES-BEGIN -->).*?(\n *<!-- EXCLUDES-END -->)", lambda m: m.group(1) + body + m.group(2),
                 pom, flags=re.S)
    open(os.path.join(ROOT, "pom.xml"), "w").write(pom)
    print(f"excludes: {len(rel)} of {len(kept) + len(rel)} sources left out")


main()
