#!/usr/bin/env python3
"""Stand-in for the profile website (EldaroProfile.siteURL; see README), on 127.0.0.1 only.

  GET  /api/news    the news file, news.json in the data folder ({"items": []} without one)
  POST /api/report  stores the report as reports/<id>.json in the data folder and answers
                    {"ok": true, "id": "<id>"}; a report that isn't JSON, or says nothing, is refused

usage: site.py [--port N] [--data DIR]
Port 0 (the default) takes a free one; the first line printed is the address to put in
launcher.json as profileSiteURL. The data folder defaults to this script's folder.
"""
import argparse
import json
import os
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, doc):
        body = (doc if isinstance(doc, str) else json.dumps(doc)).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        if self.path.split("?")[0] != "/api/news":
            return self.reply(404, {"ok": False, "error": "not found"})
        path = os.path.join(self.server.data, "news.json")
        if not os.path.exists(path):
            return self.reply(200, {"items": []})
        with open(path, encoding="utf-8") as f:
            self.reply(200, f.read())

    def do_POST(self):
        if self.path.split("?")[0] != "/api/report":
            return self.reply(404, {"ok": False, "error": "not found"})
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            report = json.loads(body)
        except ValueError:
            return self.reply(400, {"ok": False, "error": "That report isn't JSON."})
        if not isinstance(report, dict) or not str(report.get("what", "")).strip():
            return self.reply(400, {"ok": False, "error": "The report doesn't say what went wrong."})
        rid = uuid.uuid4().hex[:10]
        folder = os.path.join(self.server.data, "reports")
        os.makedirs(folder, exist_ok=True)
        with open(os.path.join(folder, rid + ".json"), "w", encoding="utf-8") as f:
            json.dump(report, f, indent=2)
        self.reply(200, {"ok": True, "id": rid})

    def log_message(self, fmt, *args):
        print("site:", fmt % args, flush=True)


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=0)
    ap.add_argument("--data", default=os.path.dirname(os.path.abspath(__file__)))
    args = ap.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.data = args.data
    print("http://127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
