#!/usr/bin/env python3
"""Keeps 001_com/excluded.txt in step with the code: the core's files that don't compile yet.
Run from the project root after `mvn -B install -DskipTests -pl aar-classpath,001_com` (for R and the class path in /tmp/core.cp:
`cd 001_com && mvn -q dependency:build-classpath -Dmdep.outputFile=/tmp/core.cp`).
usage: tools/core-left-out.py [--fixpoint] [--write] [--log FILE]
Without --fixpoint: compiles every core file less the first part of 001_com/excluded.txt (duplicates and
stray copies, the lines before '# Not yet joined') and writes all javac errors to the log (default /tmp/core-errors-$$.log).
With --fixpoint: drops files with errors until the rest compiles; prints the files left out;
with --write also rewrites the 'Not yet joined' section of 001_com/excluded.txt."""
import os, re, subprocess, sys, tempfile
repo = os.path.abspath(os.path.join(os.path.dirname(__file__), '..')); mod = '001_com'
roots = ['001_com/src/main/java', '002_com/src/main/java', '012_com/src/main/java']
extra = os.path.join(repo, '001_com/target/generated-sources/r')
cp = open('/tmp/core.cp').read().strip()
args = sys.argv[1:]
log = args[args.index('--log')+1] if '--log' in args else f'/tmp/core-errors-{os.getpid()}.log'
excl_path = os.path.join(repo, mod, 'excluded.txt')
lines = open(excl_path).read().split('\n')
cut = next(i for i,l in enumerate(lines) if l.startswith('# Not yet joined'))
head = lines[:cut+1]
base = set(l.split('#')[0].strip() for l in head if l.split('#')[0].strip())
lombok = [p for p in cp.split(':') if 'lombok' in p]
out = tempfile.mkdtemp(prefix='corec-')
dropped = []
while True:
    ex = base | set(dropped)
    files = []
    for r in roots:
        for dp, dn, fn in os.walk(os.path.join(repo, r)):
            for f in fn:
                if f.endswith('.java'):
                    rel = os.path.relpath(os.path.join(dp, f), repo)
                    if rel not in ex: files.append(rel)
    for dp, dn, fn in os.walk(extra):
        for f in fn:
            if f.endswith('.java'): files.append(os.path.join(dp, f))
    lf = os.path.join(out, 'files.txt'); open(lf,'w').write('\n'.join(files))
    a = ['javac','-d',out,'-Xmaxerrs','100000','-nowarn','-encoding','UTF-8','-XDshould-stop.ifError=FLOW','-cp',cp]
    if lombok: a += ['-processorpath', lombok[0]]
    r = subprocess.run(a+['@'+lf], cwd=repo, capture_output=True, text=True)
    if '--fixpoint' not in args:
        open(log,'w').write(r.stderr); n = r.stderr.count(': error:')
        print(f'{len(files)} files, {n} errors; log: {log}'); break
    errs = set()
    for line in r.stderr.splitlines():
        m = re.match(r'^(\S+\.java):\d+: error', line)
        if m: errs.add(os.path.relpath(m.group(1), repo) if m.group(1).startswith('/') else m.group(1))
    bad = sorted(e for e in errs if not e.startswith('..') and not e.startswith('001_com/target'))
    if r.returncode == 0 or not bad:
        if r.returncode != 0: print(r.stderr[-3000:])
        break
    dropped += bad
print(f'{len(files)} files compile, {len(dropped)} left out')
if '--fixpoint' in args:
    for d in sorted(dropped): print('  ' + d)
    if '--write' in args:
        open(excl_path,'w').write('\n'.join(head + sorted(dropped)) + '\n')
