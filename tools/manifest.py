#!/usr/bin/env python3
"""Writes src/main/AndroidManifest.xml from the build: the Application once it compiles, the LAUNCHER activity, and
every Activity, Service, statically registered Receiver and Provider among the sources pom.xml does not leave out,
the permissions the code asks for."""
import os, re, sys
ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__))); SRC = ROOT + "/src/main/java"
ex = set(re.findall(r"<exclude>([^<]+)</exclude>", open(ROOT + "/pom.xml").read()))
files = {}
for d, _, fs in os.walk(SRC):
    for f in fs:
        if f.endswith(".java") and "." not in f[:-5]:
            p = os.path.relpath(os.path.join(d, f), SRC)
            files[p] = open(os.path.join(d, f), encoding="utf-8", errors="replace").read()
for sd in ["stubs"]:
    for d, _, fs in os.walk(os.path.join(ROOT, sd)):
        for f in fs:
            if f.endswith(".java"):
                files["//" + os.path.relpath(os.path.join(d, f), os.path.join(ROOT, sd))] = open(os.path.join(d, f)).read()
cls = {}   # fqcn -> (superclass fqcn or simple, file, built)
for p, t in files.items():
    pkg = re.search(r"^\s*package\s+([\w.]+)\s*;", t, re.M)
    pkg = pkg.group(1) if pkg else ""
    name = os.path.basename(p)[:-5]
    m = re.search(r"\b(?:public\s+)?(?:abstract\s+)?(?:final\s+)?class\s+" + name + r"\b(?:\s*<[^{]*?>)?\s+extends\s+([\w.]+)", t)
    sup = m.group(1) if m else None
    imports = dict((i.split(".")[-1], i) for i in re.findall(r"^\s*import\s+([\w.]+)\s*;", t, re.M))
    if sup and "." not in sup:
        sup = imports.get(sup, pkg + "." + sup if os.path.exists(os.path.join(SRC, pkg.replace(".", "/"), sup + ".java")) else sup)
    abstract = re.search(r"\babstract\s+class\s+" + name + r"\b", t) is not None
    cls[(pkg + "." + name).lstrip(".")] = (sup, p, (p.startswith("//") or p not in ex), abstract, t)
ROOTS = {
 "activity": {"android.app.Activity", "androidx.fragment.app.FragmentActivity", "androidx.appcompat.app.AppCompatActivity",
              "androidx.activity.ComponentActivity", "android.app.ListActivity", "android.preference.PreferenceActivity",
              "android.app.TabActivity", "android.app.ActivityGroup", "Activity", "FragmentActivity", "AppCompatActivity",
              "ListActivity", "PreferenceActivity", "TabActivity", "ActivityGroup"},
 "service": {"android.app.Service", "android.app.IntentService", "Service", "IntentService",
             "com.google.firebase.messaging.FirebaseMessagingService", "com.google.firebase.iid.FirebaseInstanceIdService",
             "android.accessibilityservice.AccessibilityService", "android.app.job.JobService"},
 "receiver": {"android.content.BroadcastReceiver", "BroadcastReceiver", "android.app.admin.DeviceAdminReceiver",
              "android.appwidget.AppWidgetProvider"},
 "provider": {"android.content.ContentProvider", "ContentProvider", "androidx.core.content.FileProvider"},
}
def kind(c, seen=0):
    if seen > 30 or c not in cls:
        for k, r in ROOTS.items():
            if c in r: return k
        return None
    return kind(cls[c][0], seen + 1) if cls[c][0] else None
out = {"activity": [], "service": [], "receiver": [], "provider": []}
alltext = "\n".join(files.values())
for c, (sup, p, built, abstract, t) in sorted(cls.items()):
    k = kind(c)
    if not k or not built or abstract:
        continue
    simple = c.split(".")[-1]
    if k == "receiver":
        # registered in code (registerReceiver with an instance) -> not in the manifest
        if re.search(r"new\s+" + simple + r"\s*\(", alltext) and re.search(r"registerReceiver\s*\([^;]*" , alltext):
            users = [q for q, tt in files.items() if re.search(r"new\s+" + simple + r"\s*\(", tt) and "registerReceiver" in tt]
            if users:
                continue
    out[k].append((c, t))
def filters(t):
    acts = sorted(set(re.findall(r"\"(android\.intent\.action\.[A-Z_]+|android\.provider\.Telephony\.[A-Z_]+|android\.net\.conn\.[A-Z_]+|com\.android\.vending\.INSTALL_REFERRER)\"", t)) |
                  set("android.intent.action." + a for a in re.findall(r"Intent\.ACTION_(BOOT_COMPLETED|NEW_OUTGOING_CALL|PHONE_STATE_CHANGED|PACKAGE_ADDED|PACKAGE_REMOVED|MEDIA_MOUNTED|USER_PRESENT|SCREEN_OFF|SCREEN_ON)", t)))
    return acts
L = ['<?xml version="1.0" encoding="utf-8"?>',
     '<manifest xmlns:android="http://schemas.android.com/apk/res/android"',
     '    package="ws.cysano.burnerline" android:versionCode="1" android:versionName="1.0.0">',
     '    <uses-sdk android:minSdkVersion="21" android:targetSdkVersion="33"/>']
perms = ["INTERNET", "ACCESS_NETWORK_STATE", "WAKE_LOCK", "VIBRATE", "RECEIVE_BOOT_COMPLETED", "FOREGROUND_SERVICE", "POST_NOTIFICATIONS"]
perms += sorted(set(re.findall(r"(?:Manifest\.permission\.|\"android\.permission\.)([A-Z_]+)", alltext)) - set(perms))
for p in perms:
    L.append(f'    <uses-permission android:name="android.permission.{p}"/>')
# what androidx.core's own manifest adds for ContextCompat.registerReceiver(..., RECEIVER_NOT_EXPORTED) below API 33
L += ['    <permission android:name="ws.cysano.burnerline.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION" android:protectionLevel="signature"/>',
      '    <uses-permission android:name="ws.cysano.burnerline.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION"/>']
app_built = cls.get("ws.cysano.im.ui.KexinApp", (0, 0, False))[2]
L += ['    <application'] + (['        android:name="ws.cysano.im.ui.KexinApp"'] if app_built else []) + ['        android:label="@string/app_name"',
      '        android:theme="@style/AppTheme">',
      '        <meta-data android:name="com.google.android.gms.version" android:value="@integer/google_play_services_version"/>']
if not any(c == "ws.cysano.im.ui.login_registe.LauncherActivity" for c, t in out["activity"]):
    out["activity"].insert(0, ("ws.cysano.im.ui.login_registe.LauncherActivity", ""))
for c, t in out["activity"]:
    if c == "ws.cysano.im.ui.login_registe.LauncherActivity":
        L += [f'        <activity android:name="{c}" android:exported="true">', '            <intent-filter>',
              '                <action android:name="android.intent.action.MAIN"/>',
              '                <category android:name="android.intent.category.LAUNCHER"/>', '            </intent-filter>',
              '        </activity>']
    else:
        # AdActivity is started by the sibling app (data migration: its zip and extras), so it is exported
        exported = "true" if c == "ws.cysano.im.ui.login_registe.AdActivity" else "false"
        L.append(f'        <activity android:name="{c}" android:exported="{exported}"/>')
for c, t in out["service"]:
    act = {"com.google.firebase.messaging.FirebaseMessagingService": "com.google.firebase.MESSAGING_EVENT",
           "com.google.firebase.iid.FirebaseInstanceIdService": "com.google.firebase.INSTANCE_ID_EVENT"}.get(cls[c][0])
    if act:
        L += [f'        <service android:name="{c}" android:exported="false">', '            <intent-filter>',
              f'                <action android:name="{act}"/>', '            </intent-filter>', '        </service>']
    else:
        L.append(f'        <service android:name="{c}" android:exported="false"/>')
# the app's own actions a receiver is sent by its senders (alarms, notification clicks, SMS sent intents)
OWN_ACTIONS = {"ws.cysano.im.ui.chat.secretary.SecretaryReceiver": ["ACTION_SECRETARY"],
               "ws.cysano.im.model.virtual_number.pushalert.PhoneExpireAlarmReceiver": ["ACTION_PHONE_EXPIRE_PUSH_ALARM"],
               "ws.cysano.im.model.push.PushNotiClickReceiver": ["ws.cysano.im.push.notification.CLICK"],
               "ws.cysano.im.ui.chat.broadcast.NormalSmsDeliveryBroadcastReceiver": ["SMS_DELIVERED"],
               "ws.cysano.im.ga.CustomInstallReceiver": ["com.android.vending.INSTALL_REFERRER"]}
for c, t in out["receiver"]:
    acts = filters(t) + OWN_ACTIONS.get(c, [])
    if acts:
        exported = "true" if any(a.startswith(("android.", "com.android.")) for a in acts) else "false"
        L.append(f'        <receiver android:name="{c}" android:exported="{exported}">')
        L.append('            <intent-filter>')
        L += [f'                <action android:name="{a}"/>' for a in acts]
        L += ['            </intent-filter>', '        </receiver>']
    else:
        L.append(f'        <receiver android:name="{c}" android:exported="false"/>')
for c, t in out["provider"]:
    L.append(f'        <provider android:name="{c}" android:authorities="ws.cysano.burnerline.{c.split(".")[-1].lower()}" android:exported="false"/>')
# app.util.FileUris hands files to other apps through androidx's FileProvider under <package>.fileprovider
L += ['        <provider android:name="androidx.core.content.FileProvider" android:authorities="ws.cysano.burnerline.fileprovider"',
      '            android:exported="false" android:grantUriPermissions="true">',
      '            <meta-data android:name="android.support.FILE_PROVIDER_PATHS" android:resource="@xml/file_paths"/>',
      '        </provider>']
L += ['    </application>', '</manifest>', '']
if "--print" in sys.argv:
    print("\n".join(L))
else:
    open(ROOT + "/src/main/AndroidManifest.xml", "w").write("\n".join(L))
    print({k: len(v) for k, v in out.items()})
