# Stand-in for the game's server (see README). Python 2.7, run by Jython through the Chaquopy
# stand-in. It lets the launcher's code run: HTTP on 127.0.0.1 only, the few addresses the
# launcher and its screens ask for, a starting settings.json and a CA certificate. It never
# dials out of this machine, whatever tunnel target it is given.
import BaseHTTPServer
import SocketServer
import base64
import hashlib
import json
import os

HERE = os.path.dirname(os.path.abspath(__file__))

# What the first start writes to settings.json: a few sections, one of them nested.
DEFAULT_SETTINGS = {
    "_comment": "Game rules of the stand-in server. The launcher edits them in place.",
    "spawns": {"gen2_enabled": False, "rate": 1.0, "max_per_cell": 12, "blocked_ids": [10, 13, 16]},
    "names": {"trainer_color": "", "stop_color": "", "gym_color": ""},
    "server": {"custom_login_page": False, "motd": "Welcome to Eldaro"},
    "trainer": {"ev_yield_limit": 510, "start_items": {"poke_ball": 50, "potion": 10}},
}


def read_json(path):
    try:
        with open(path) as f:
            return json.load(f)
    except (IOError, ValueError):
        return None


def write_json(path, doc):
    tmp = path + ".tmp"
    with open(tmp, "w") as f:
        json.dump(doc, f, indent=2, sort_keys=True)
    os.rename(tmp, path)


def prepare(data_dir, cert_dir, log):
    """First start: settings.json in the data dir and the CA certificate in the certs dir."""
    for d in (data_dir, cert_dir):
        if not os.path.isdir(d):
            os.makedirs(d)
    settings = os.path.join(data_dir, "settings.json")
    if not os.path.exists(settings):
        write_json(settings, DEFAULT_SETTINGS)
        log("wrote a new settings.json")
    cert = os.path.join(cert_dir, "ca.crt")
    if not os.path.exists(cert):
        with open(os.path.join(os.environ.get("WS_SERVER_DIR", HERE), "stand-in-ca.pem")) as f:
            pem = f.read()
        with open(cert, "w") as f:
            f.write(pem[pem.index("-----BEGIN"):])
        log("CA certificate written to " + cert)
    return cert


def fingerprint(cert):
    """SHA-256 of the certificate's DER bytes, as AA:BB:..."""
    with open(cert) as f:
        body = "".join(l.strip() for l in f if not l.startswith("-----"))
    digest = hashlib.sha256(base64.b64decode(body)).hexdigest().upper()
    return ":".join(digest[i:i + 2] for i in range(0, len(digest), 2))


class Server(SocketServer.ThreadingMixIn, BaseHTTPServer.HTTPServer):
    daemon_threads = True
    allow_reuse_address = True

    def __init__(self, bind, port, handler, state):
        BaseHTTPServer.HTTPServer.__init__(self, (bind, port), handler)
        self.state = state


class Handler(BaseHTTPServer.BaseHTTPRequestHandler):
    def send(self, status, body, kind="application/json"):
        if not isinstance(body, str):
            body = json.dumps(body)
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, fmt, *args):
        self.server.state["log"]("%s %s" % (self.server.server_address[1], fmt % args))


class PlainHandler(Handler):
    """The plain port: tunnel status, the player's standing and the battle arena page."""

    def do_GET(self):
        state = self.server.state
        path = self.path.split("?")[0]
        if path == "/eldaro/tunnel":
            target = state["target"]
            doc = {"tunnel": bool(target), "target": target, "ok": bool(target),
                   "fingerprint": fingerprint(state["cert"]), "pinned": "stand-in CA",
                   "updateRequired": False, "updateURL": "", "launcherBuild": 0, "minBuild": 0}
            doc.update(read_json(os.path.join(state["data"], "update.json")) or {})
            self.send(200, doc)
        elif path == "/eldaro/standing":
            standing = read_json(os.path.join(state["data"], "standing.json"))
            if standing is None:
                self.send(404, {"ok": False, "error": "no leaderboard"})
            else:
                self.send(200, standing)
        elif path == "/arena":
            self.send(200, "<html><body><h1>Battle arena</h1><p>No battles on the stand-in server.</p>"
                           "</body></html>", "text/html")
        else:
            self.send(404, {"ok": False, "error": "not found"})


class AdminHandler(Handler):
    """The admin port: the game editor's page."""

    def do_GET(self):
        settings = read_json(os.path.join(self.server.state["data"], "settings.json")) or {}
        rows = "".join("<li>%s</li>" % k for k in sorted(settings) if not k.startswith("_"))
        self.send(200, "<html><body><h1>Game editor</h1><p>Sections:</p><ul>%s</ul></body></html>" % rows,
                  "text/html")
