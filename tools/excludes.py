#!/usr/bin/env python3
"""Keeps pom.xml's list of sources that don't compile yet (maven-compiler-plugin <excludes>).

Compiles src/main/java (with stubs/ and the generated R) with javac, drops every file javac reports an
error in, and repeats until the rest compiles; then writes what was dropped between the EXCLUDES markers.
Run after `mvn generate-sources dependency:build-classpath -Dmdep.outputFile=target/cp.txt`.
  tools/excludes.py            recompute from all sources and rewrite pom.xml
  tools/excludes.py --errors F  compile every source and print the errors in the files F (pom.xml untouched):
                               a file's own errors, with every other class present
The app's R is linked anew from src/main/res into a temporary folder each run. At most three runs compile at
once on a machine (lock files in /tmp); the others wait.
"""
import fcntl, glob, os, re, subprocess, sys, tempfile, time

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SRC = os.path.join(ROOT, "src/main/java")
ERR = re.compile(r"^(/[^:]+\.java):\d+: error:")


def sources(folder):
    out = []
    for d, _, files in os.walk(folder):
        out += [os.path.join(d, f) for f in files if f.endswith(".java")]
    return sorted(out)


def app_r(tmp):
    """links src/main/res with the AAR resources (compiled by aar-prepare.sh) into tmp; returns the app's R.java"""
    t = os.path.join(ROOT, "target")
    subprocess.run(["aapt2", "compile", "--dir", os.path.join(ROOT, "src/main/res"), "-o", tmp + "/app.zip"], check=True)
    over = []
    for z in sorted(glob.glob(t + "/aapt2/*.zip")):
        if not z.endswith("/app.zip"):
            over += ["-R", z]
    subprocess.run(["aapt2", "link", "-o", tmp + "/res.ap_", "-I", "/usr/share/android-framework-res/framework-res.apk",
                    "--manifest", os.path.join(ROOT, "src/main/AndroidManifest.xml"), "--auto-add-overlay"] + over
                   + ["-R", tmp + "/app.zip", "--java", tmp + "/r"], check=True)
    return [os.path.join(tmp, "r/ws/cysano/burnerline/R.java")]


def slot():
    while True:
        for i in range(3):
            f = open(f"/tmp/excludes-slot-{i}.lock", "w")
            try:
                fcntl.lockf(f, fcntl.LOCK_EX | fcntl.LOCK_NB)
                return f
            except OSError:
                f.close()
        time.sleep(2)


def javac(files):
    cp = open(os.path.join(ROOT, "target/cp.txt")).read().strip() + ":" + os.path.join(ROOT, "target/classes")
    lock = slot()
    with tempfile.TemporaryDirectory() as out:
        args = os.path.join(out, "args")
        with open(args, "w") as f:
            f.write("\n".join('"%s"' % p for p in files))
        r = subprocess.run(["javac", "-J-Xmx3g", "-nowarn", "-proc:none", "-implicit:none", "-encoding", "UTF-8",
                            "--release", "17", "-Xmaxerrs", "1000000", "-XDshould-stop.ifNoError=FLOW", "-XDshould-stop.ifError=FLOW",
                            "-sourcepath", os.path.join(ROOT, "tools/empty-sourcepath"),
                            "-cp", cp, "-d", out, "@" + args], capture_output=True, text=True)
    lock.close()
    return r.returncode, r.stdout + r.stderr


def fixpoint(files, fixed, why=None):
    """fixed: files that must stay (R); returns (kept, dropped, last output); why: file for each drop's first error"""
    kept, dropped, rnd = list(files), [], 0
    while True:
        rc, out = javac(fixed + kept)
        if rc == 0:
            return kept, dropped, out
        rnd += 1
        if why is not None and rnd == 1:
            open(os.path.join(ROOT, "target/excludes-round1.txt"), "w").write(out)
        lines = out.splitlines()
        bad = {}
        for i, l in enumerate(lines):
            m = ERR.match(l)
            if m and m.group(1) not in bad:
                bad[m.group(1)] = " | ".join(s.strip() for s in lines[i:i + 4] if not s.strip() == "^")
        if why is not None:
            for f in sorted(bad):
                if f in kept:
                    why.write(f"round {rnd}: {bad[f]}\n")
        drop = [f for f in kept if f in bad]
        if not drop:
            return kept, dropped, out
        dropped += drop
        kept = [f for f in kept if f not in bad]
        print(f"excludes: {len(drop)} files with errors, {len(kept)} left", file=sys.stderr)


def current_excludes():
    pom = open(os.path.join(ROOT, "pom.xml")).read()
    return re.findall(r"<exclude>([^<]+)</exclude>", pom)


def main(tmp):
    fixed = [f for f in sources(os.path.join(ROOT, "target/generated-sources/r")) if "/ws/cysano/burnerline/" not in f]
    fixed += app_r(tmp)
    stubs = sources(os.path.join(ROOT, "stubs")) if os.path.isdir(os.path.join(ROOT, "stubs")) else []
    if len(sys.argv) > 2 and sys.argv[1] == "--errors":
        want = {os.path.abspath(f) for f in sys.argv[2:]}
        files, n = sources(SRC) + stubs, 0
        while True:   # files with syntax errors stop javac before it resolves names: drop them and go on
            rc, out = javac(fixed + files)
            lines = out.splitlines()
            for i, l in enumerate(lines):
                m = ERR.match(l)
                if m and (m.group(1) in want or m.group(1).startswith(tuple(w + "/" for w in want))):
                    n += 1
                    print("\n".join(lines[i:i + 3]))
            if rc == 0 or re.search(r"cannot find symbol|incompatible types|does not override|cannot be applied", out):
                break
            bad = {m.group(1) for m in map(ERR.match, lines) if m}
            files = [f for f in files if f not in bad]
        print(f"{n} errors in the files named")
        sys.exit(1 if n else 0)
    with open(os.path.join(ROOT, "target/excludes-why.txt"), "w") as why:
        kept, dropped, out = fixpoint(sources(SRC) + stubs, fixed, why)
    if any(ERR.match(l) for l in out.splitlines()) or "error" in out.split("\n")[-2:-1]:
        print(out[-3000:])
    rel = sorted(os.path.relpath(f, SRC if f.startswith(SRC + "/") else os.path.join(ROOT, "stubs")) for f in dropped)
    # tests that touch a class left out of the build are left out too
    test = os.path.join(ROOT, "src/test/java")
    tkept, tdropped, tout = fixpoint(sources(test), fixed + kept)
    trel = sorted(os.path.relpath(f, test) for f in tdropped)
    pom = open(os.path.join(ROOT, "pom.xml")).read()
    for tag, items, mark in (("exclude", rel, "EXCLUDES"), ("testExclude", trel, "TEST-EXCLUDES")):
        body = "".join(f"\n            <{tag}>{p}</{tag}>" for p in items)
        pom = re.sub(r"(<!-- %s-BEGIN -->).*?(\n *<!-- %s-END -->)" % (mark, mark),
                     lambda m: m.group(1) + body + m.group(2), pom, flags=re.S)
    open(os.path.join(ROOT, "pom.xml"), "w").write(pom)
    print(f"excludes: {len(rel)} of {len(kept) + len(rel)} sources left out; {len(trel)} of {len(tkept) + len(trel)} tests")


with tempfile.TemporaryDirectory() as tmp:
    main(tmp)
