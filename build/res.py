"""Helpers of build/prepare.sh.
fix <aars>: rewrites the AARs' resources so that Debian's aapt1 takes them.
r <aars> <gen>: cn.talneno.core.R and each library package's R, with the app's ids."""
import os, re, sys

SUPPORT_VIEWS = [('android.support.v7.widget.RecyclerView', 'androidx.recyclerview.widget.RecyclerView'),
                 ('android.support.v7.widget.', 'androidx.appcompat.widget.'),
                 ('android.support.v4.widget.NestedScrollView', 'androidx.core.widget.NestedScrollView'),
                 ('android.support.design.widget.CoordinatorLayout', 'androidx.coordinatorlayout.widget.CoordinatorLayout')]

def fix(aars):
    for a in sorted(os.listdir(aars)):
        res = os.path.join(aars, a, 'res')
        if not os.path.isdir(res):
            continue
        ids = set()
        for root, _, files in os.walk(res):
            for f in files:
                if not f.endswith('.xml'):
                    continue
                p = os.path.join(root, f)
                s = open(p, encoding='utf-8').read()
                t = re.sub(r'<id\s+name=', '<item type="id" name=', s)
                t = re.sub(r'(<item type="id" name="[^"]*")\s*/>', r'\1/>', t)
                t = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:)', r'<attr \1', t)
                t = re.sub(r'(<attr\s+name="android:[^"]*")\s+format="[^"]*"', r'\1', t)
                for old, new in SUPPORT_VIEWS:
                    t = t.replace(old, new)
                ids.update(re.findall(r'@\+id/([A-Za-z0-9_]+)', t))
                if t != s:
                    open(p, 'w', encoding='utf-8').write(t)
        if ids:
            os.makedirs(os.path.join(res, 'values'), exist_ok=True)
            with open(os.path.join(res, 'values', 'zz_ids.xml'), 'w') as o:
                o.write('<resources>\n' + ''.join('<item type="id" name="%s"/>\n' % i for i in sorted(ids)) + '</resources>\n')

def r(aars, gen):
    app = open(os.path.join(gen, 'cn', 'talneno', 'R.java'), encoding='utf-8').read()
    core = os.path.join(gen, 'cn', 'talneno', 'core')
    os.makedirs(core, exist_ok=True)
    open(os.path.join(core, 'R.java'), 'w', encoding='utf-8').write(app.replace('package cn.talneno;', 'package cn.talneno.core;', 1))
    values = {}
    for line in open(os.path.join(gen, 'R.txt'), encoding='utf-8'):
        kind, typ, name, val = line.rstrip('\n').split(' ', 3)
        values[(typ, name)] = (kind, val)
    done = {'cn.talneno', 'cn.talneno.core'}
    for a in sorted(os.listdir(aars)):
        d = os.path.join(aars, a)
        rtxt, man = os.path.join(d, 'R.txt'), os.path.join(d, 'AndroidManifest.xml')
        if not (os.path.isfile(rtxt) and os.path.isfile(man)):
            continue
        pkg = re.search(r'package="([^"]+)"', open(man, encoding='utf-8').read()).group(1)
        if pkg in done:
            continue
        done.add(pkg)
        types = {}
        for line in open(rtxt, encoding='utf-8'):
            parts = line.split(' ', 3)
            if len(parts) < 4:
                continue
            typ, name = parts[1], parts[2]
            if (typ, name) in values:
                types.setdefault(typ, []).append(name)
        out = ['package %s;\n' % pkg, 'public final class R {']
        for typ in sorted(types):
            out.append('  public static final class %s {' % typ)
            for name in types[typ]:
                kind, val = values[(typ, name)]
                jt = 'int[]' if kind == 'int[]' else 'int'
                out.append('    public static %s %s = %s;' % (jt, name, val))
            out.append('  }')
        out.append('}')
        p = os.path.join(gen, *pkg.split('.'))
        os.makedirs(p, exist_ok=True)
        open(os.path.join(p, 'R.java'), 'w', encoding='utf-8').write('\n'.join(out) + '\n')

if __name__ == '__main__':
    {'fix': lambda: fix(sys.argv[2]), 'r': lambda: r(sys.argv[2], sys.argv[3])}[sys.argv[1]]()
