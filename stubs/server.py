#!/usr/bin/env python3
# Stand-in for the player's backend (which can't be had here): a small working replacement server.
"""Serves the player's pairing, sync and playlist-revision calls from stubs/data.json.

    python3 stubs/server.py [--port 8765]

The data file is read on every request, so editing it changes what the player gets. Media and the
APK are served from stubs/files/ under URLs built from the address the request came to. Playback
logs are appended to stubs/playback_logs.jsonl; devices, heartbeats and command acks are kept in
stubs/state.json (both git-ignored).
"""
import argparse
import datetime
import hashlib
import json
import mimetypes
import os
import secrets
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = os.path.join(HERE, "data.json")
FILES = os.path.join(HERE, "files")
LOGS = os.path.join(HERE, "playback_logs.jsonl")
STATE = os.path.join(HERE, "state.json")
lock = threading.Lock()


def now():
    return datetime.datetime.now(datetime.timezone.utc).isoformat(timespec="seconds")


def load_json(path, default):
    try:
        with open(path, encoding="utf-8") as f:
            return json.load(f)
    except FileNotFoundError:
        return default


def save_state(state):
    with open(STATE + ".tmp", "w", encoding="utf-8") as f:
        json.dump(state, f, ensure_ascii=False, indent=1)
    os.replace(STATE + ".tmp", STATE)


def revision(obj):
    return hashlib.sha256(json.dumps(obj, sort_keys=True, ensure_ascii=False).encode()).hexdigest()[:16]


def file_facts(name):
    """(size, sha256) of a file in stubs/files/."""
    with open(os.path.join(FILES, os.path.basename(name)), "rb") as f:
        content = f.read()
    return len(content), hashlib.sha256(content).hexdigest()


def build_playlist(raw, base):
    """The station's playlist as the player reads it: each ad's "file" becomes its url, size and checksum."""
    items = []
    for item in raw.get("items", []):
        ad = dict(item["ad"])
        name = ad.pop("file", None)
        if name:
            ad["media_size"], ad["media_checksum"] = file_facts(name)
            ad["url"] = "%s/files/%s" % (base, name)
        items.append(dict(item, ad=ad))
    return dict(raw, items=items)


def station_content(data, station, base):
    """(config, global, playlist or None) of a station, each with its content revision."""
    config = dict(station.get("config", {}), code=station["code"])
    glob = data.get("global", {})
    glob = dict(glob, revision=revision(glob))
    raw = station.get("playlist")
    playlist = None
    if raw is not None:
        playlist = build_playlist(raw, base)
        playlist["revision"] = revision(build_playlist(raw, ""))
    return config, glob, playlist


class Handler(BaseHTTPRequestHandler):
    def base(self):
        return "http://" + self.headers.get("Host", "%s:%d" % self.server.server_address[:2])

    def reply(self, status, obj):
        body = json.dumps(obj, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        return json.loads(self.rfile.read(length) or b"{}")

    def device(self, data, state):
        """The paired station of the request's device token, or None."""
        auth = self.headers.get("Authorization", "")
        token = auth[len("Device "):] if auth.startswith("Device ") else ""
        code = state["devices"].get(token, {}).get("station")
        return next((s for s in data.get("stations", []) if code and s["code"] == code), None)

    def do_GET(self):
        if self.path.startswith("/files/"):
            return self.send_file(os.path.basename(self.path[len("/files/"):]))
        if self.path.startswith("/api/player/playlist-revision"):
            with lock:
                data, state = load_json(DATA, {}), load_json(STATE, {"devices": {}})
                station = self.device(data, state)
            if station is None:
                return self.reply(401, {"detail": "unknown device"})
            _, glob, playlist = station_content(data, station, self.base())
            return self.reply(200, {
                "playlist_revision": playlist["revision"] if playlist else "",
                "no_playlist": playlist is None,
                "playlist_poll_interval_seconds": glob.get("playlist_poll_interval_seconds", 90),
            })
        self.reply(404, {"detail": "not found"})

    def send_file(self, name):
        path = os.path.join(FILES, name)
        if not name or not os.path.isfile(path):
            return self.reply(404, {"detail": "no such file"})
        with open(path, "rb") as f:
            content = f.read()
        self.send_response(200)
        self.send_header("Content-Type", mimetypes.guess_type(name)[0] or "application/octet-stream")
        self.send_header("Content-Length", str(len(content)))
        self.end_headers()
        self.wfile.write(content)

    def do_POST(self):
        with lock:
            data, state = load_json(DATA, {}), load_json(STATE, {})
            for key in ("devices", "heartbeats", "acks"):
                state.setdefault(key, {})
            if self.path.startswith("/api/player/pair"):
                return self.pair(data, state, self.body())
            if self.path.startswith("/api/player/sync"):
                return self.sync(data, state, self.body())
        self.reply(404, {"detail": "not found"})

    def pair(self, data, state, req):
        station = next((s for s in data.get("stations", [])
                        if s["code"] == req.get("code") and s.get("pairing_token") == req.get("token")), None)
        if station is None:
            return self.reply(401, {"detail": "wrong station code or pairing token"})
        token = secrets.token_hex(16)
        state["devices"][token] = {"station": station["code"], "paired_at": now()}
        save_state(state)
        print("paired %s" % station["code"], flush=True)
        config, _, _ = station_content(data, station, self.base())
        self.reply(200, {"device_token": token, "config": config})

    def sync(self, data, state, req):
        station = self.device(data, state)
        if station is None:
            return self.reply(401, {"detail": "unknown device"})
        code = station["code"]
        logs = req.get("playback_logs") or []
        if any(not isinstance(log, dict) or log.get("ad") is None or not log.get("played_at") for log in logs):
            return self.reply(400, {"detail": "a playback log lacks its ad or time"})
        with open(LOGS, "a", encoding="utf-8") as f:
            for log in logs:
                f.write(json.dumps(dict(log, station=code, received_at=now()), ensure_ascii=False) + "\n")
        state["heartbeats"][code] = dict(req.get("heartbeat") or {}, version_code=req.get("version_code"),
                                         received_at=now())
        acks = state["acks"].setdefault(code, {})
        for ack in req.get("command_acks") or []:
            acks[str(ack.get("id"))] = dict(ack, received_at=now())
        save_state(state)

        config, glob, playlist = station_content(data, station, self.base())
        playlist_rev = playlist["revision"] if playlist else ""
        playlist_changed = playlist is not None and req.get("playlist_revision") != playlist_rev
        res = {
            "sync_interval_seconds": glob.get("sync_interval_seconds", 600),
            "playlist_poll_interval_seconds": glob.get("playlist_poll_interval_seconds", 90),
            "server_time": now(),
            "config_revision": revision(config),
            "global_revision": glob["revision"],
            "playlist_revision": playlist_rev,
            "playlist_changed": playlist_changed,
            "no_playlist": playlist is None,
            "logs_saved": len(logs),
            "commands": [c for c in station.get("commands", []) if str(c["id"]) not in acks],
        }
        if req.get("config_revision") != res["config_revision"]:
            res["config"] = config
        if req.get("global_revision") != res["global_revision"]:
            res["global"] = glob
        if playlist_changed:
            res["playlist"] = playlist
        update = data.get("app_update")
        if update and update.get("version_code", 0) > (req.get("version_code") or 0):
            _, sha = file_facts(update["file"])
            res["app_update"] = {"update_available": True, "version_code": update["version_code"],
                                 "apk_url": "%s/files/%s" % (self.base(), update["file"]), "sha256": sha}
        print("sync %s: %d logs saved, acks %s, playlist %s, commands %s, update %s" % (
            code, len(logs), [a.get("id") for a in req.get("command_acks") or []],
            "sent" if playlist_changed else ("none" if playlist is None else "unchanged"),
            [c["id"] for c in res["commands"]], "offered" if "app_update" in res else "no"), flush=True)
        self.reply(200, res)


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=8765)
    args = parser.parse_args()
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    print("stand-in backend on http://%s:%d" % (args.host, args.port), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
