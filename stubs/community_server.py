#!/usr/bin/env python3
"""Stand-in for the community marketplace server, for local runs and tests only.

It is NOT the real service and never calls any real service: it answers on
127.0.0.1 only, keeps all state in memory, and implements just the endpoints
that community/CommunityClient.java calls. Billing stays unpaid: balances start
at 0, recharge answers 402 and nothing a node does can raise a balance.

Usage: python3 stubs/community_server.py PORT [UPDATE_CENTER_PEER_ID UPDATE_CENTER_PORT]
Nodes: --community.server.url=http://127.0.0.1:PORT

Services keep the JSON the node posts; the stand-in reads these fields of it:
name, description, category, port (local TCP port of the service),
price_per_mb, billing_mode ("traffic" or "time"), price_per_minute.
"""
import json
import secrets
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

ONLINE_SECONDS = 90
LOCK = threading.Lock()
PEERS = {}      # peer_id -> {password_md5, device_id, balance, last_seen, created_at}
TOKENS = {}     # token -> peer_id
SERVICES = {}   # service_id -> posted JSON + service_id, provider_peer_id, status
CALLS = {}      # call_id -> call
ORDERS = {}     # order_id -> order
RATINGS = []
COMPLAINTS = []
ENTRIES = []    # account entries {peer_id, amount, kind, ref, balance, created_at}
UPDATE_CENTER = None


class Err(Exception):
    def __init__(self, status, detail):
        super().__init__(detail)
        self.status, self.detail = status, detail


def now_iso(t=None):
    return time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime(t))


def new_id(prefix):
    return prefix + secrets.token_hex(6)


def num(value, name, default=0.0):
    if value is None:
        return default
    if isinstance(value, bool) or not isinstance(value, (int, float)):
        raise Err(422, name + " must be a number")
    return float(value)


def online(peer_id):
    p = PEERS.get(peer_id)
    return p is not None and time.time() - p["last_seen"] < ONLINE_SECONDS


def service_view(s):
    return dict(s, online=online(s["provider_peer_id"]))


def get_service(service_id, owner=None):
    s = SERVICES.get(service_id)
    if s is None:
        raise Err(404, "service not found: " + service_id)
    if owner is not None and s["provider_peer_id"] != owner:
        raise Err(403, "only the owner may change this service")
    return s


def check_service_fields(body, partial):
    if not partial or "name" in body:
        if not isinstance(body.get("name"), str) or not body["name"].strip():
            raise Err(422, "name is required")
    if not partial or "port" in body:
        port = body.get("port")
        if isinstance(port, bool) or not isinstance(port, int) or not 0 < port < 65536:
            raise Err(422, "port must be a TCP port number (1-65535)")
    for key in ("price_per_mb", "price_per_minute"):
        if key in body and num(body[key], key) < 0:
            raise Err(422, key + " must not be negative")
    if body.get("billing_mode", "traffic") not in ("traffic", "time"):
        raise Err(422, "billing_mode must be traffic or time")


def limited(items, query, default=50):
    try:
        limit = int(query.get("limit", default))
    except ValueError:
        raise Err(422, "limit must be an integer")
    return {"items": items[:max(limit, 0)], "total": len(items)}


# ---------------------------------------------------------------- peers

def drop_tokens(peer_id):
    for t in [t for t, owner in TOKENS.items() if owner == peer_id]:
        del TOKENS[t]


def peer_args(body):
    peer_id = str(body.get("peer_id") or "").upper()
    if not peer_id or not body.get("password_md5") or not body.get("device_id"):
        raise Err(422, "peer_id, password_md5 and device_id are required")
    return peer_id, body["password_md5"], body["device_id"], PEERS.get(peer_id)


def register(body):
    peer_id, pwd, device, p = peer_args(body)
    if p is not None and p["device_id"] != device:
        raise Err(409, "peer id %s is held by another device" % peer_id)
    is_new = p is None
    if is_new:
        p = PEERS[peer_id] = {"password_md5": pwd, "device_id": device, "balance": 0.0,
                              "created_at": now_iso()}
    p["password_md5"], p["last_seen"] = pwd, time.time()
    drop_tokens(peer_id)
    token = secrets.token_urlsafe(24)
    TOKENS[token] = peer_id
    others = [(q["last_seen"], pid) for pid, q in PEERS.items() if pid != peer_id and q["device_id"] == device]
    recoverable = None
    if others:
        last_seen, pid = max(others)
        recoverable = {"peer_id": pid, "balance": PEERS[pid]["balance"], "last_seen": now_iso(last_seen)}
    return {"token": token, "peer_id": peer_id, "balance": p["balance"], "is_new": is_new,
            "recoverable": recoverable}


def recover(body):
    peer_id, pwd, device, p = peer_args(body)
    if p is None:
        raise Err(404, "peer not found: " + peer_id)
    if p["device_id"] != device:
        raise Err(403, "peer %s was not registered from this device" % peer_id)
    p["password_md5"] = pwd
    drop_tokens(peer_id)
    return {"peer_id": peer_id, "balance": p["balance"], "recovered": True}


def change_password(me, body):
    p = PEERS[me]
    if body.get("old_password_md5") != p["password_md5"]:
        raise Err(403, "old password does not match")
    p["password_md5"] = body.get("new_password_md5") or p["password_md5"]
    return {"ok": True}


# ---------------------------------------------------------------- calls

def authorize(me, body):
    s = get_service(str(body.get("service_id") or ""))
    if s["status"] != "PUBLISHED":
        raise Err(409, "service is not published")
    mode = s.get("billing_mode", "traffic")
    per_mb, per_min = float(s.get("price_per_mb") or 0), float(s.get("price_per_minute") or 0)
    price = per_min if mode == "time" else per_mb
    if price > 0 and PEERS[me]["balance"] < price:
        raise Err(402, "balance %.2f does not cover the price %.2f; recharge first" % (PEERS[me]["balance"], price))
    call = {"call_id": new_id("call-"), "service_id": s["service_id"], "service_name": s["name"],
            "consumer_peer_id": me, "provider_peer_id": s["provider_peer_id"], "provider_port": s["port"],
            "price_per_mb": per_mb, "billing_mode": mode, "price_per_minute": per_min,
            "status": "AUTHORIZED", "up_bytes": 0, "down_bytes": 0, "duration_ms": 0,
            "created_at": now_iso(), "ended_at": None, "end_reason": None}
    CALLS[call["call_id"]] = call
    return call


def get_call(me, call_id):
    c = CALLS.get(call_id)
    if c is None:
        raise Err(404, "call not found: " + call_id)
    if me not in (c["consumer_peer_id"], c["provider_peer_id"]):
        raise Err(403, "not a party of this call")
    return c


def cancel_call(me, call_id, body):
    c = get_call(me, call_id)
    if c["status"] not in ("AUTHORIZED", "ACTIVE"):
        raise Err(409, "call is already " + c["status"])
    c.update(status="CANCELLED", ended_at=now_iso(), end_reason=body.get("reason") or "")
    return c


def usage_reports(me, body):
    reports = body.get("reports")
    if not isinstance(reports, list) or not all(isinstance(r, dict) for r in reports):
        raise Err(422, "reports must be a list of objects")
    skipped = []
    for r in reports:
        c = CALLS.get(r.get("call_id"))
        if c is None or c["consumer_peer_id"] != me or c["status"] not in ("AUTHORIZED", "ACTIVE"):
            skipped.append(r.get("call_id"))
            continue
        up, down, dur = (max(int(num(r.get(k), k)), c[k]) for k in ("up_bytes", "down_bytes", "duration_ms"))
        c.update(up_bytes=up, down_bytes=down, duration_ms=dur, status="ACTIVE")
        if r.get("partial", False):
            continue
        cost = (c["price_per_minute"] * dur / 60000.0 if c["billing_mode"] == "time"
                else c["price_per_mb"] * (up + down) / 1048576.0)
        amount = min(round(cost, 6), PEERS[me]["balance"])
        c.update(status="ENDED", ended_at=now_iso(), end_reason="reported")
        order = {"order_id": new_id("ord-"), "call_id": c["call_id"], "service_id": c["service_id"],
                 "service_name": c["service_name"], "consumer_peer_id": me,
                 "provider_peer_id": c["provider_peer_id"], "up_bytes": up, "down_bytes": down,
                 "duration_ms": dur, "billing_mode": c["billing_mode"], "amount": amount,
                 "rated": False, "created_at": now_iso()}
        ORDERS[order["order_id"]] = order
        if amount > 0:
            PEERS[me]["balance"] = round(PEERS[me]["balance"] - amount, 6)
            ENTRIES.append({"entry_id": new_id("ent-"), "peer_id": me, "amount": -amount, "kind": "CALL",
                            "ref": order["order_id"], "balance": PEERS[me]["balance"], "created_at": now_iso()})
    return {"balance": PEERS[me]["balance"], "skipped": skipped}


# ---------------------------------------------------------------- ratings

def rate(me, body):
    o = ORDERS.get(body.get("order_id"))
    if o is None:
        raise Err(404, "order not found")
    if o["consumer_peer_id"] != me:
        raise Err(403, "only the consumer of an order may rate it")
    stars = body.get("stars")
    if isinstance(stars, bool) or not isinstance(stars, int) or not 1 <= stars <= 5:
        raise Err(422, "stars must be 1-5")
    if o["rated"]:
        raise Err(409, "order already rated")
    o["rated"] = True
    r = {"rating_id": new_id("rat-"), "order_id": o["order_id"], "service_id": o["service_id"],
         "consumer_peer_id": me, "stars": stars, "comment": str(body.get("comment") or ""), "created_at": now_iso()}
    RATINGS.append(r)
    return r


def service_ratings(service_id, query):
    get_service(service_id)
    items = [r for r in reversed(RATINGS) if r["service_id"] == service_id]
    out = limited(items, query)
    out.update(service_id=service_id, count=len(items),
               average=round(sum(r["stars"] for r in items) / len(items), 2) if items else 0)
    return out


def complain(me, body):
    s = get_service(str(body.get("service_id") or ""))
    if not body.get("reason"):
        raise Err(422, "reason is required")
    c = {"complaint_id": new_id("cmp-"), "service_id": s["service_id"], "peer_id": me,
         "reason": body["reason"], "detail": str(body.get("detail") or ""), "status": "RECEIVED",
         "created_at": now_iso()}
    COMPLAINTS.append(c)
    return c


# ---------------------------------------------------------------- routing

def route(method, parts, query, body, me):
    """parts: path split after /api. Returns the JSON answer or raises Err."""
    key = (method, "/".join(parts))
    if key == ("POST", "peers/heartbeat"):
        PEERS[me]["last_seen"] = time.time()
        return {"ok": True, "server_time": now_iso()}
    if key == ("POST", "peers/change-password"):
        return change_password(me, body)
    if key == ("GET", "accounts/me"):
        p = PEERS[me]
        return {"peer_id": me, "balance": p["balance"], "created_at": p["created_at"]}
    if key == ("GET", "accounts/entries"):
        return limited([e for e in reversed(ENTRIES) if e["peer_id"] == me], query)
    if key == ("POST", "accounts/recharge"):
        raise Err(402, "payment not made: the stand-in takes no payments; balance unchanged")
    if key == ("GET", "platform/info"):
        return {"name": "community marketplace stand-in", "stand_in": True, "peers": len(PEERS),
                "online_peers": sum(1 for p in PEERS if online(p)),
                "services": sum(1 for s in SERVICES.values() if s["status"] == "PUBLISHED")}
    if parts[0] == "services":
        return route_services(method, parts[1:], query, body, me)
    if key == ("POST", "calls/authorize"):
        return authorize(me, body)
    if key == ("POST", "calls/usage/reports"):
        return usage_reports(me, body)
    if key == ("GET", "calls/mine"):
        role = query.get("role", "consumer")
        if role not in ("consumer", "provider"):
            raise Err(422, "role must be consumer or provider")
        active = query.get("active_only", "false").lower() == "true"
        items = [c for c in reversed(list(CALLS.values())) if c[role + "_peer_id"] == me
                 and (not active or c["status"] in ("AUTHORIZED", "ACTIVE"))]
        return limited(items, query)
    if parts[0] == "calls" and len(parts) == 2 and method == "GET":
        return get_call(me, parts[1])
    if parts[0] == "calls" and len(parts) == 3 and parts[2] == "cancel" and method == "POST":
        return cancel_call(me, parts[1], body)
    if key == ("GET", "orders/mine"):
        role = query.get("role")
        items = [o for o in reversed(list(ORDERS.values()))
                 if (role in (None, "", "consumer") and o["consumer_peer_id"] == me)
                 or (role in (None, "", "provider") and o["provider_peer_id"] == me)]
        return limited(items, query, 100)
    if key == ("POST", "ratings"):
        return rate(me, body)
    if key == ("GET", "ratings/pending"):
        items = [o for o in reversed(list(ORDERS.values())) if o["consumer_peer_id"] == me and not o["rated"]]
        return limited(items, query, 5)
    if parts[0] == "ratings" and len(parts) == 3 and parts[1] == "service" and method == "GET":
        return service_ratings(parts[2], query)
    if key == ("POST", "complaints"):
        return complain(me, body)
    raise Err(404, "no such endpoint")


def route_services(method, rest, query, body, me):
    if not rest and method == "GET":
        kw, cat = query.get("keyword", "").lower(), query.get("category", "")
        only = query.get("online_only", "false").lower() == "true"
        items = [service_view(s) for s in SERVICES.values() if s["status"] == "PUBLISHED"
                 and (not kw or kw in (str(s.get("name", "")) + " " + str(s.get("description", ""))).lower())
                 and (not cat or s.get("category") == cat) and (not only or online(s["provider_peer_id"]))]
        return {"items": items, "total": len(items)}
    if not rest and method == "POST":
        check_service_fields(body, False)
        s = dict(body, service_id=new_id("svc-"), provider_peer_id=me, status="PUBLISHED",
                 created_at=now_iso(), updated_at=now_iso())
        SERVICES[s["service_id"]] = s
        return service_view(s)
    if rest == ["mine"] and method == "GET":
        items = [service_view(s) for s in SERVICES.values() if s["provider_peer_id"] == me]
        return {"items": items, "total": len(items)}
    if len(rest) == 1 and method == "PATCH":
        s = get_service(rest[0], me)
        check_service_fields(body, True)
        fixed = ("service_id", "provider_peer_id", "status", "created_at")
        s.update({k: v for k, v in body.items() if k not in fixed}, updated_at=now_iso())
        return service_view(s)
    if len(rest) == 1 and method == "DELETE":
        s = get_service(rest[0], me)
        s.update(status="UNPUBLISHED", updated_at=now_iso())
        return service_view(s)
    if len(rest) == 2 and rest[1] == "publish" and method == "POST":
        s = get_service(rest[0], me)
        s.update(status="PUBLISHED", updated_at=now_iso())
        return service_view(s)
    if len(rest) == 2 and rest[1] == "purge" and method == "DELETE":
        s = get_service(rest[0], me)
        if s["status"] != "UNPUBLISHED":
            raise Err(409, "unpublish the service before purging it")
        del SERVICES[rest[0]]
        return {"service_id": rest[0], "purged": True}
    raise Err(404, "no such endpoint")


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def handle_any(self):
        url = urlparse(self.path)
        query = {k: v[-1] for k, v in parse_qs(url.query).items()}
        parts = [p for p in url.path.split("/") if p]
        try:
            length = int(self.headers.get("Content-Length") or 0)
            raw = self.rfile.read(length) if length else b""
            try:
                body = json.loads(raw) if raw.strip() else {}
            except ValueError:
                raise Err(400, "body is not JSON")
            if not isinstance(body, dict):
                raise Err(400, "body must be a JSON object")
            if parts[:1] != ["api"] or len(parts) < 2:
                raise Err(404, "no such endpoint")
            parts = parts[1:]
            with LOCK:
                key = (self.command, "/".join(parts))
                if key == ("POST", "peers/register"):
                    out = register(body)
                elif key == ("POST", "peers/recover"):
                    out = recover(body)
                elif key == ("GET", "update/config"):
                    out = ({"enabled": True, "center_peer_id": UPDATE_CENTER[0], "center_port": UPDATE_CENTER[1]}
                           if UPDATE_CENTER else {"enabled": False})
                else:
                    auth = self.headers.get("Authorization", "")
                    me = TOKENS.get(auth[7:]) if auth.startswith("Bearer ") else None
                    if me is None:
                        raise Err(401, "missing or invalid token")
                    out = route(self.command, parts, query, body, me)
            self.answer(200, out)
        except Err as e:
            self.answer(e.status, {"detail": e.detail})
        except Exception as e:  # a slip in the stand-in itself still answers JSON
            self.answer(500, {"detail": "stand-in error: %r" % e})

    def answer(self, status, obj):
        data = json.dumps(obj).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = do_PATCH = do_DELETE = handle_any

    def log_message(self, fmt, *args):
        sys.stderr.write("[community stand-in] %s\n" % (fmt % args))


def main():
    global UPDATE_CENTER
    if len(sys.argv) not in (2, 4):
        sys.exit("usage: community_server.py PORT [UPDATE_CENTER_PEER_ID UPDATE_CENTER_PORT]")
    if len(sys.argv) == 4:
        UPDATE_CENTER = (sys.argv[2], int(sys.argv[3]))
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print("community stand-in listening on http://127.0.0.1:%d" % server.server_port, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
