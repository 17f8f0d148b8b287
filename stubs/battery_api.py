#!/usr/bin/env python3
"""Stand-in for the device-side battery data interface (the real one can't be had here).

It answers the form POST that the collector sends (fields cmIp and btgId) on any path with
{"code":1,"data":{"reportTime":<now, epoch ms>,"jsonObjectDataMap":{"Data":{"BTGInfo":{...}}}},
"success":true}, where BTGInfo is the entry "<cmIp>-<btgId>" of the readings file. The file is
read on every request, so edits show on the next poll. A group that the file lacks gets code 0.

Usage: python3 stubs/battery_api.py PORT READINGS.json
"""
import json
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        length = int(self.headers.get("Content-Length", 0))
        form = parse_qs(self.rfile.read(length).decode("utf-8"))
        key = "%s-%s" % (form.get("cmIp", [""])[0], form.get("btgId", [""])[0])
        with open(self.server.readings, encoding="utf-8") as f:
            info = json.load(f).get(key)
        if info is None:
            reply = {"code": 0, "msg": "no readings for " + key, "success": False}
        else:
            reply = {"code": 1, "success": True, "data": {
                "reportTime": int(time.time() * 1000),
                "jsonObjectDataMap": {"Data": {"BTGInfo": info}}}}
        body = json.dumps(reply).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json;charset=UTF-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    if len(sys.argv) != 3:
        sys.exit(__doc__)
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    server.readings = sys.argv[2]
    print("battery data interface stand-in on port %s, readings from %s" % (sys.argv[1], sys.argv[2]))
    server.serve_forever()
