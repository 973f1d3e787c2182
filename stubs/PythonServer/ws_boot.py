# Stand-in for the game's server entry point (see server.py and README): what PythonServer calls.
# Python 2.7 for Jython. Every call returns a value, as the launcher reads None as a failure.
import errno
import json
import os
import socket
import sys
import threading
import time

import server

_state = {"target": "", "data": None, "cert": None, "log": None}
_servers = []
_wanted = [False]
_error = [None]


def _open_log():
    fd = os.environ.get("WS_LOG_FD")
    if fd:
        try:
            return os.fdopen(int(fd), "a", 0)
        except Exception:
            try:
                # Jython cannot adopt a raw descriptor; Linux opens it again through /proc
                # ("w": a pipe cannot seek to its end).
                return open("/proc/self/fd/" + fd, "w", 0)
            except Exception:
                pass
    return sys.stdout


_out = _open_log()


def log(line):
    _out.write(line + "\n")
    _out.flush()


_state["log"] = log


def configure_tunnel(target):
    _state["target"] = target or ""
    return True


def start():
    stop()
    _wanted[0] = True
    _error[0] = None
    env = os.environ
    bind = env.get("BIND", "127.0.0.1")
    try:
        _state["data"] = env["WS_DATA_DIR"]
        _state["cert"] = server.prepare(env["WS_DATA_DIR"], env["CERT_DIR"], log)
        for port, handler in ((int(env["WS_HTTP_PORT"]), server.PlainHandler),
                              (int(env["WS_ADMIN_PORT"]), server.AdminHandler)):
            srv = _bind(bind, port, handler)
            thread = threading.Thread(target=srv.serve_forever, name="ws-%d" % port)
            thread.daemon = True
            thread.start()
            _servers.append((srv, thread))
    except Exception as e:
        _error[0] = "The server could not start: %s" % e
        log(_error[0])
        stop()
        return True
    target = _state["target"]
    log("listening on %s:%s (plain) and %s (editor)%s" % (
        bind, env["WS_HTTP_PORT"], env["WS_ADMIN_PORT"],
        ", tunnel to %s (not dialled: stand-in)" % target if target else ""))
    return True


def _bind(bind, port, handler):
    # Jython closes a listening socket in the background: a restart right after a stop can find
    # the port still taken for a moment.
    for _ in range(50):
        try:
            return server.Server(bind, port, handler, _state)
        except socket.error as e:
            if e.args[0] != errno.EADDRINUSE:
                raise
            time.sleep(0.1)
    return server.Server(bind, port, handler, _state)


def stop():
    was = bool(_servers)
    while _servers:
        srv, thread = _servers.pop()
        srv.shutdown()
        srv.server_close()
    _wanted[0] = False
    if was:
        log("stopped")
    return True


def _running():
    return bool(_servers) and all(t.is_alive() for _, t in _servers)


def revive():
    if _wanted[0] and not _running():
        log("reviving")
        start()
    return True


def status_json():
    return json.dumps({"running": _running(), "error": _error[0]})


def forget_online_certificate():
    pinned = os.path.join(os.environ.get("CERT_DIR", ""), "online-pin")
    if os.path.exists(pinned):
        os.remove(pinned)
    log("forgot the online certificate")
    return True
