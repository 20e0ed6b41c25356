#!/usr/bin/env python3
"""Stand-in server for the app's two remote hosts, api.example and updates.example (one HTTPS server).

Written from the app's callers alone (ContactEmail.kt, ContactReply.kt, Updates.kt); state is kept in
memory. Usage: server.py CERT KEY UPDATES_DIR [PORT=443]; `stubs/serve` makes the files and starts it.

Contact side, POST https://api.example/care/api.php with a JSON object, answered with ContactReply's
JSON {ok, token, pairedAt, queued, error, contactStatus, contacts: [{id, email, status}]}; a bad
request gets status 400 (404 for an unknown token or code) and {"ok": false, "error": ...}:
  request_contact  token (new or known), email -> stores an invited ("pending") contact for the token
  pair             code -> the token the code was issued for (codes are one-time)
  disable          token -> forgets the token, its contacts and events
  remove_contact   token, id -> marks the contact "removed"
  sync             token, events [{id: 64 hex, due: seconds, zone}] -> keeps them (replacing the last
                   set); answers contacts, contactStatus ("accepted" when one contact accepted, else
                   "pending" when one is invited, else null) and queued (the number of kept events)
Admin paths (GET, api.example), standing in for what happens outside the app:
  /care/admin/code[?token=T]     -> {"code", "token"}: a fresh pairing code, as the service would give
                                   a carer for a linked phone (a new token when none is named)
  /care/admin/accept?token=T&id=I -> marks the contact "accepted", as the contact's e-mail link would
  /care/admin/events?token=T     -> {"events", "syncs"}: the events kept and the number of syncs received
Update side (updates.example): UPDATES_DIR holds APKs named ssgs-care-<versionCode>-<versionName>.apk.
  GET /care/version.json -> {versionCode, versionName, url: https://updates.example/care/<file>, sha256}
                            of the newest file (404 when there is none); a version.json placed in the
                            folder is served as it is instead (a hand-published manifest)
  GET /care/<file>       -> the bytes of that APK
"""
import hashlib, json, os, re, secrets, ssl, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

APK = re.compile(r"ssgs-care-(\d+)-([0-9A-Za-z._-]+)\.apk")
HEX64 = re.compile(r"[0-9a-f]{64}")
accounts, codes, lock = {}, {}, threading.Lock()  # token -> {pairedAt, contacts, events, syncs}; code -> token


class Bad(Exception):
    def __init__(self, error, status=400):
        super().__init__(error)
        self.error, self.status = error, status


def account(token, create=False):
    if not isinstance(token, str) or not HEX64.fullmatch(token):
        raise Bad("bad token")
    if token not in accounts:
        if not create:
            raise Bad("unknown token", 404)
        accounts[token] = {"pairedAt": int(time.time()), "contacts": [], "events": [], "syncs": 0}
    return accounts[token]


def reply(a, **more):
    states = {c["status"] for c in a["contacts"]}
    status = "accepted" if "accepted" in states else "pending" if "pending" in states else None
    return {"ok": True, "pairedAt": a["pairedAt"], "contacts": a["contacts"], "contactStatus": status,
            "queued": len(a["events"]), **more}


def contact_action(body):
    action = body.get("action")
    if action == "pair":
        token = codes.pop(str(body.get("code", "")).strip(), None)
        if token is None or token not in accounts:
            raise Bad("unknown code", 404)
        return reply(accounts[token], token=token)
    if action == "request_contact":
        email = body.get("email")
        if not isinstance(email, str) or not re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", email):
            raise Bad("bad email")
        a = account(body.get("token"), create=True)
        if not any(c["email"] == email and c["status"] != "removed" for c in a["contacts"]):
            a["contacts"].append({"id": secrets.token_hex(8), "email": email, "status": "pending"})
        return reply(a)
    a = account(body.get("token"))
    if action == "disable":
        del accounts[body["token"]]
        for code in [k for k, v in codes.items() if v == body["token"]]:
            del codes[code]
        return {"ok": True}
    if action == "remove_contact":
        found = [c for c in a["contacts"] if c["id"] == body.get("id")]
        if not found:
            raise Bad("unknown contact", 404)
        found[0]["status"] = "removed"
        return reply(a)
    if action == "sync":
        events = body.get("events")
        if not isinstance(events, list) or not all(
                isinstance(e, dict) and HEX64.fullmatch(str(e.get("id"))) and isinstance(e.get("due"), int)
                and isinstance(e.get("zone"), str) for e in events):
            raise Bad("bad events")
        a["events"], a["syncs"] = events, a["syncs"] + 1
        return reply(a)
    raise Bad("unknown action")


def admin(path, q):
    one = lambda k: q.get(k, [None])[0]
    if path == "/care/admin/code":
        token = one("token") or secrets.token_hex(32)
        account(token, create=one("token") is None)
        code = "%06d" % secrets.randbelow(10 ** 6)
        codes[code] = token
        return {"ok": True, "code": code, "token": token}
    a = account(one("token"))
    if path == "/care/admin/accept":
        found = [c for c in a["contacts"] if c["id"] == one("id") and c["status"] == "pending"]
        if not found:
            raise Bad("no invited contact with that id", 404)
        found[0]["status"] = "accepted"
        return {"ok": True}
    if path == "/care/admin/events":
        return {"ok": True, "events": a["events"], "syncs": a["syncs"]}
    raise Bad("not found", 404)


def newest(folder):
    found = [(int(m[1]), m[2], f) for f in os.listdir(folder) if (m := APK.fullmatch(f))]
    if not found:
        raise Bad("no update published", 404)
    code, name, file = max(found)
    with open(os.path.join(folder, file), "rb") as f:
        digest = hashlib.file_digest(f, "sha256").hexdigest()
    return {"versionCode": code, "versionName": name, "url": "https://updates.example/care/" + file, "sha256": digest}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def send(self, status, data, kind="application/json"):
        data = json.dumps(data).encode() if kind == "application/json" else data
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def answer(self, work):
        try:
            with lock:
                result = work()
            self.send(200, result) if isinstance(result, dict) else self.send(200, result, "application/octet-stream")
        except Bad as e:
            self.send(e.status, {"ok": False, "error": e.error})

    def host(self):
        return (self.headers.get("Host") or "").split(":")[0]

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length)
        if self.host() != "api.example" or urlsplit(self.path).path != "/care/api.php":
            return self.send(404, {"ok": False, "error": "not found"})

        def work():
            try:
                body = json.loads(raw)
            except ValueError:
                raise Bad("bad json")
            if not isinstance(body, dict):
                raise Bad("bad json")
            return contact_action(body)
        self.answer(work)

    def do_GET(self):
        url = urlsplit(self.path)
        folder = self.server.updates
        if self.host() == "api.example" and url.path.startswith("/care/admin/"):
            return self.answer(lambda: admin(url.path, parse_qs(url.query)))
        if self.host() == "updates.example" and url.path == "/care/version.json":
            pinned = os.path.join(folder, "version.json")
            if os.path.isfile(pinned):
                return self.answer(lambda: open(pinned, "rb").read())
            return self.answer(lambda: newest(folder))
        name = url.path[len("/care/"):]
        if self.host() == "updates.example" and url.path.startswith("/care/") and APK.fullmatch(name) \
                and os.path.isfile(os.path.join(folder, name)):
            return self.answer(lambda: open(os.path.join(folder, name), "rb").read())
        self.send(404, {"ok": False, "error": "not found"})


if __name__ == "__main__":
    cert, key, updates = sys.argv[1:4]
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[4]) if len(sys.argv) > 4 else 443), Handler)
    server.updates = updates
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server.socket = context.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    server.serve_forever()
