#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml and ids.xml so that aapt gives every resource that res/
defines the id that R.java gives it (R.java stays the app's R class)."""
import os, re, sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
RES = os.path.join(ROOT, "src/main/res")
R_JAVA = next(os.path.join(d, f) for d, _, fs in os.walk(os.path.join(ROOT, "src/main/java"))
              for f in fs if f == "R.java")

ids = {}
kind = None
for line in open(R_JAVA, encoding="utf-8"):
    m = re.match(r"\s*public static final class (\w+)", line)
    if m:
        kind = m.group(1)
        continue
    m = re.match(r"\s*public static final int (\w+)\s*=\s*(0x[0-9a-fA-F]+);", line)
    if m and kind != "styleable":
        ids[(kind, m.group(1))] = m.group(2)

defined, layout_ids = set(), set()
VALUE_TAGS = {"string": "string", "color": "color", "dimen": "dimen", "string-array": "array",
              "integer-array": "array", "array": "array", "style": "style", "attr": "attr",
              "bool": "bool", "integer": "integer"}
for d in sorted(os.listdir(RES)):
    kind = d.split("-")[0]
    for f in sorted(os.listdir(os.path.join(RES, d))):
        path = os.path.join(RES, d, f)
        if kind != "values":
            defined.add((kind, f.split(".")[0]))
        if not f.endswith(".xml"):
            continue
        text = open(path, encoding="utf-8").read()
        layout_ids.update(re.findall(r'@\+id/(\w+)', text))
        if kind == "values" and f not in ("public.xml", "ids.xml"):
            for tag, name in re.findall(r'<([\w-]+)\s+name="([\w.]+)"', text):
                if tag in VALUE_TAGS:
                    defined.add((VALUE_TAGS[tag], name))
            for name in re.findall(r'<item\s+type="id"\s+name="(\w+)"', text):
                layout_ids.add(name)
defined.update(("id", n) for n in layout_ids)

# aapt requires attr to be type 1; R.java gives type 1 to anim and type 3 to attr, so neither
# anim nor attr resources can keep R.java's ids: they stay out of res/.
unpinnable = sorted(k for k in defined if k[0] in ("anim", "attr"))
if unpinnable:
    sys.exit("anim/attr can't keep R.java's ids under aapt: " + ", ".join("%s/%s" % k for k in unpinnable))
missing = sorted(k for k in defined if (k[0], k[1].replace(".", "_")) not in ids)
if missing:
    sys.exit("not in R.java: " + ", ".join("%s/%s" % k for k in missing))

with open(os.path.join(RES, "values/ids.xml"), "w") as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for name in sorted(layout_ids):
        out.write('    <item type="id" name="%s"/>\n' % name)
    out.write("</resources>\n")
with open(os.path.join(RES, "values/public.xml"), "w") as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for kind, name in sorted(defined):
        out.write('    <public type="%s" name="%s" id="%s"/>\n' % (kind, name, ids[(kind, name.replace(".", "_"))]))
    out.write("</resources>\n")
