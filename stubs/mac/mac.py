#!/usr/bin/python3
"""Stand-in for the user's Mac (its PunchLink desktop side) and for the cloud relay, for runs and tests
here, where neither can be had. Written from the phone code's side of the protocol (LinkProtocol.kt,
FileStream.kt, PairHandshake.kt, CloudFiles.kt, RelayKeys.kt, Download.kt).

One TCP port takes both the pairing handshake (frames starting PLPAIR1\\n) and sealed requests; the
relay is served over HTTPS. Everything lives in the state folder:
  clipboard        the Mac's clipboard
  offered/         files the Mac offers to the phone
  received/        files the phone sent to the Mac
  relay/           the relay's blobs, relay/<to-mac|to-phone>/<id>/<part>
  link             the current pairing link; code: the last pairing code shown
  switches (present = on): decline, hold (the person at the Mac hasn't answered yet),
                   no-streaming, off-lan, off-relay, drop (a stream breaks after its first 1,000 bytes)
Started by stubs/mac/start, inside the network namespace that script makes.
"""
import base64, hashlib, hmac, json, os, socket, ssl, struct, sys, threading, time, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from cryptography.hazmat.primitives.asymmetric import ec
from cryptography.hazmat.primitives.ciphers.aead import AESGCM
from cryptography.hazmat.primitives.serialization import Encoding, PublicFormat, NoEncryption, PrivateFormat, pkcs12

STATE, HOST, PORT, RELAY_PORT = sys.argv[1], sys.argv[2], int(sys.argv[3]), int(sys.argv[4])
FRAME = 600_000          # stream piece and relay part size (FileStream.kt FRAME, LinkProtocol.kt CHUNK)
BULK = 4_200_000         # largest chunk reply (LinkProtocol.kt BULK)
MAGIC = b"PLPAIR1\n"


def path(*parts): return os.path.join(STATE, *parts)
def on(switch): return os.path.exists(path(switch))
def read(name, default=b""):
    try:
        with open(path(name), "rb") as f: return f.read()
    except FileNotFoundError: return default
def write(name, data):
    os.makedirs(os.path.dirname(path(name)), exist_ok=True)
    with open(path(name) + ".tmp", "wb") as f: f.write(data)
    os.replace(path(name) + ".tmp", path(name))


def seal(key, plain, aad):
    nonce = os.urandom(12)
    return nonce + AESGCM(key).encrypt(nonce, plain, aad.encode())
def unseal(key, sealed, aad): return AESGCM(key).decrypt(sealed[:12], sealed[12:], aad.encode())
def hmac256(key, data): return hmac.new(key, data, hashlib.sha256).digest()
def room(key): return hmac256(hmac256(b"punchlink-relay-v1", key), b"room\x01").hex()


def pairing_key():
    if not os.path.exists(path("key")): write("key", os.urandom(32))
    return read("key")
KEY = pairing_key()
ROOM = room(KEY)


def offers():
    """The files the Mac offers: id (a UUID from the name), name, size."""
    os.makedirs(path("offered"), exist_ok=True)
    return [{"id": str(uuid.uuid5(uuid.NAMESPACE_URL, n)), "name": n, "size": os.path.getsize(path("offered", n))}
            for n in sorted(os.listdir(path("offered"))) if not n.endswith(".tmp")]
def offered_file(transfer):
    for o in offers():
        if o["id"] == transfer: return path("offered", o["name"])
    raise KeyError("That file is no longer offered.")
def read_at(file, offset, size):
    with open(file, "rb") as f:
        f.seek(offset)
        return f.read(size)
def receive(name, data):
    write(os.path.join("received", os.path.basename(name) or "file"), data)


announced = {}   # transfer id -> its files
uploads = {}     # file transfer id -> bytes so far, for "file" chunks


def handle(req, upload):
    """One request (JSON + optional uploaded bytes) -> (reply JSON, trailing bytes or None)."""
    try: return serve(req, upload)
    except KeyError as e: return {"re": req["id"], "ok": False, "error": str(e.args[0])}, None


def serve(req, upload):
    kind, reply, trailing = req.get("type"), {"re": req["id"], "ok": True}, None
    if kind == "push":
        write("clipboard", req.get("text", "").encode())
    elif kind == "pull":
        reply["text"] = read("clipboard").decode()
    elif kind == "files":
        reply["files"] = offers()
    elif kind == "chunk":
        trailing = read_at(offered_file(req["transfer"]), int(req["offset"]), BULK)
    elif kind == "done":
        try: os.remove(offered_file(req["transfer"]))
        except KeyError: pass
    elif kind == "announce":
        announced[req["transfer"]] = req["files"]
        reply["text"] = "declined" if on("decline") else "pending" if on("hold") else "accepted"
        reply["bulk"] = not on("no-streaming")
    elif kind == "file":
        data = base64.b64decode(req["data"])
        got = uploads.get(req["transfer"], b"")
        if int(req["offset"]) != len(got): return {"re": req["id"], "ok": False, "error": "Out of order."}, None
        got += data
        if len(got) >= int(req["total"]):
            receive(req["name"], got)
            uploads.pop(req["transfer"], None)
        else: uploads[req["transfer"]] = got
    else:
        return {"re": req["id"], "ok": False, "error": "Unknown request: %s" % kind}, None
    return reply, trailing


def read_frame(conn, limit):
    head = recv_exact(conn, 4)
    length = struct.unpack(">I", head)[0]
    if length > limit: raise IOError("frame too large")
    return recv_exact(conn, length)
def recv_exact(conn, n):
    buf = bytearray()
    while len(buf) < n:
        part = conn.recv(min(n - len(buf), 1 << 20))
        if not part: raise EOFError()
        buf += part
    return bytes(buf)
def send_frame(conn, payload): conn.sendall(struct.pack(">I", len(payload)) + payload)


def open_request(sealed):
    plain = unseal(KEY, sealed, "pl1:req")
    if plain[0] == 0:
        jlen = struct.unpack(">I", plain[:4])[0]
        return json.loads(plain[4:4 + jlen]), plain[4 + jlen:]
    return json.loads(plain), None
def seal_reply(reply, trailing):
    body = json.dumps(reply).encode()
    if trailing is not None: body = struct.pack(">I", len(body)) + body + trailing
    return seal(KEY, body, "pl1:res")


def serve_connection(conn):
    with conn:
        conn.settimeout(30)
        try:
            payload = read_frame(conn, 5_000_000)
            if payload.startswith(MAGIC):
                send_frame(conn, json.dumps(pair_step(json.loads(payload[len(MAGIC):]))).encode())
                return
            req, upload = open_request(payload)
            if req.get("type") == "stream-get" and not on("no-streaming"): stream_get(conn, req)
            elif req.get("type") == "stream-put" and not on("no-streaming"): stream_put(conn, req)
            else:
                if req.get("type", "").startswith("stream-"): req["type"] = "unknown " + req["type"]
                send_frame(conn, seal_reply(*handle(req, upload)))
        except Exception as e:   # a wrong key or a broken frame: close, as the Mac does
            print("connection closed:", repr(e), flush=True)


def stream_get(conn, req):
    transfer, offset = req["transfer"], int(req["offset"])
    file = offered_file(transfer)
    send_frame(conn, seal_reply({"re": req["id"], "ok": True}, None))
    index = offset // FRAME
    while True:
        piece = read_at(file, offset, 1000 if on("drop") else FRAME)
        if not piece: break
        send_frame(conn, seal(KEY, piece, "pl1:down:%s:%d" % (transfer, index)))
        offset += len(piece); index += 1
        if on("drop"): mac_puts_offers(); return   # the connection breaks; the file waits on the relay


def stream_put(conn, req):
    transfer, total = req["transfer"], int(req["total"])
    send_frame(conn, seal_reply({"re": req["id"], "ok": True}, None))
    data, index = bytearray(), 0
    while len(data) < total:
        data += unseal(KEY, read_frame(conn, FRAME + 64), "pl1:up:%s:%d" % (transfer, index))
        index += 1
    receive(req["name"], bytes(data))
    send_frame(conn, seal_reply({"re": req["id"], "ok": True}, None))


sessions = {}
def raw_point(public): return public.public_bytes(Encoding.X962, PublicFormat.UncompressedPoint)
def pair_step(msg):
    t = msg.get("t")
    if t == "hello":
        private = ec.generate_private_key(ec.SECP256R1())
        s = uuid.uuid4().hex
        sessions[s] = {"commit": msg["c"], "private": private}
        return {"s": s, "b": base64.b64encode(raw_point(private.public_key())).decode()}
    session = sessions.get(msg.get("s"))
    if session is None: return {"st": "no"}
    if t == "reveal":
        phone = base64.b64decode(msg["a"])
        if hashlib.sha256(phone).hexdigest() != session["commit"]:
            session["declined"] = True
            return {"ok": False}
        peer = ec.EllipticCurvePublicKey.from_encoded_point(ec.SECP256R1(), phone)
        secret = session["private"].exchange(ec.ECDH(), peer)
        session["prk"] = hmac256(hmac256(bytes(32), secret), b"punchlink-pair\x01")
        digest = hashlib.sha256(b"punchlink-sas" + phone + raw_point(session["private"].public_key())).digest()
        digits = "%06d" % (int.from_bytes(digest[:4], "big") % 1_000_000)
        code = digits[:3] + " " + digits[3:]
        write("code", code.encode())
        print("Pairing code:", code, flush=True)
        return {"ok": True}
    if t == "poll":
        if session.get("declined") or on("decline") or "prk" not in session: return {"st": "no"}
        if on("hold"): return {"st": "wait"}
        return {"st": "yes", "k": base64.b64encode(seal(session["prk"], KEY, "plpair:key")).decode()}
    return {"st": "no"}


def listen_loop():
    """Listens while the Mac is on the LAN; off the LAN, the port refuses."""
    server = None
    while True:
        if on("off-lan"):
            if server: server.close(); server = None
            time.sleep(0.1); continue
        if server is None:
            server = socket.socket(); server.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
            server.bind((HOST, PORT)); server.listen(16); server.settimeout(0.1)
        try: conn, _ = server.accept()
        except socket.timeout: continue
        threading.Thread(target=serve_connection, args=(conn,), daemon=True).start()


def blob_path(parts): return path("relay", *[os.path.basename(p) for p in parts])
def mac_puts_offers():
    """The Mac on the relay keeps its offered files there, as sealed parts plus a manifest "m"."""
    for o in offers():
        if os.path.exists(blob_path(["to-phone", o["id"], "m"])): continue
        with open(offered_file(o["id"]), "rb") as f: data = f.read()
        parts = [data[i:i + FRAME] for i in range(0, len(data), FRAME)] or [b""]
        for n, part in enumerate(parts):
            write_blob(["to-phone", o["id"], str(n)], seal(KEY, part, "pl1:blob:to-phone:%s:%d" % (o["id"], n)))
        manifest = json.dumps({"name": o["name"], "size": o["size"], "chunks": len(parts)}).encode()
        write_blob(["to-phone", o["id"], "m"], seal(KEY, manifest, "pl1:blob:to-phone:%s:m" % o["id"]))
def write_blob(parts, data): write(os.path.relpath(blob_path(parts), STATE), data)
def mac_takes_upload(id):
    def part(name):
        with open(blob_path(["to-mac", id, name]), "rb") as f:
            return unseal(KEY, f.read(), "pl1:blob:to-mac:%s:%s" % (id, name))
    manifest = json.loads(part("m"))
    receive(manifest["name"], b"".join(part(str(n)) for n in range(manifest["chunks"])))
    for name in os.listdir(blob_path(["to-mac", id])): os.remove(blob_path(["to-mac", id, name]))
    os.rmdir(blob_path(["to-mac", id]))


class Relay(BaseHTTPRequestHandler):
    def route(self):
        """(room, kind, rest) for this Mac's room; None for anything else, answered 404."""
        parts = self.path.strip("/").split("/")
        if parts[:2] != ["v1", "rooms"] or len(parts) < 4 or parts[2] != ROOM: return None
        return parts[2], parts[3], parts[4:]
    def answer(self, code, body=b""):
        self.send_response(code); self.send_header("Content-Length", str(len(body))); self.end_headers()
        self.wfile.write(body)
    def body(self): return self.rfile.read(int(self.headers.get("Content-Length", 0)))
    def do_POST(self):
        r = self.route(); body = self.body()
        if not r or r[1] != "request": return self.answer(404)
        if on("off-relay"): return self.answer(503)
        try:
            req, upload = open_request(body)
            self.answer(200, seal_reply(*handle(req, upload)))
        except Exception: self.answer(504)
    def do_PUT(self):
        r = self.route(); body = self.body()
        if not r or r[1] != "blob" or len(r[2]) != 3: return self.answer(404)
        write_blob(r[2], body)
        if r[2][0] == "to-mac" and r[2][2] == "m" and not on("off-relay"): mac_takes_upload(r[2][1])
        self.answer(200)
    def do_GET(self):
        r = self.route()
        if not r or r[1] != "blob": return self.answer(404)
        if r[2] == ["to-phone"]:
            if not on("off-relay"): mac_puts_offers()
            folder = blob_path(["to-phone"])
            ids = sorted(os.listdir(folder)) if os.path.isdir(folder) else []
            return self.answer(200, json.dumps({"files": ids}).encode())
        if len(r[2]) != 3 or not os.path.exists(blob_path(r[2])): return self.answer(404)
        with open(blob_path(r[2]), "rb") as f: self.answer(200, f.read())
    def do_DELETE(self):
        r = self.route()
        if not r or r[1] != "blob" or len(r[2]) != 2: return self.answer(404)
        folder = blob_path(r[2])
        if os.path.isdir(folder):
            for name in os.listdir(folder): os.remove(os.path.join(folder, name))
            os.rmdir(folder)
        self.answer(200)
    def log_message(self, *args): pass


def relay_server():
    p12 = pkcs12.load_key_and_certificates(read("relay.p12"), b"punchlink")
    write("relay.pem", p12[0].private_bytes(Encoding.PEM, PrivateFormat.PKCS8, NoEncryption()) +
          p12[1].public_bytes(Encoding.PEM))
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(path("relay.pem"))
    server = ThreadingHTTPServer((HOST, RELAY_PORT), Relay)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    server.serve_forever()


if __name__ == "__main__":
    for folder in ("offered", "received", "relay"): os.makedirs(path(folder), exist_ok=True)
    if not os.path.exists(path("clipboard")): write("clipboard", b"")
    threading.Thread(target=relay_server, daemon=True).start()
    key = base64.urlsafe_b64encode(KEY).decode().rstrip("=")
    link = "punchlink://pair?h=%s&p=%d&k=%s&r=https://%s:%d" % (HOST, PORT, key, HOST, RELAY_PORT)
    write("link", link.encode())
    print(link, flush=True)
    listen_loop()
