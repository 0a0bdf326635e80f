#!/usr/bin/env python3
"""Stand-in for the AES67 devices the app controls (not a device, not its firmware).

Written from the app's own callers (JsonProtocolParser, CommandPayloads, Aes67RepositoryImpl):
each device of the device file announces itself to 239.0.0.188:9996 about once a second and
answers the app's commands on UDP 8999 and 9995 from state kept in memory. A dmx1616p also
answers the "AreYouDigisynLink?" probe on UDP 9999 and serves its command ports only at its
control address, which is not the ip it announces.

Device file (JSON list), one object a device:
  devId, name, model, ip; for a dmx1616p also controlIp;
  silentAfter (optional): seconds after which it stops announcing and answering;
  rx, tx: channels in index order, each {"kind": "phy"|"net", "name", "gain", "muted"},
          or {"kind", "count", "gain"} for that many unnamed channels.
Usage: aes67_device_standin.py DEVICE_FILE
"""
import json
import socket
import sys
import threading
import time

GROUP, DISCOVERY_PORT, GENERIC_PORT, PHY_PORT, PROBE_PORT = "239.0.0.188", 9996, 8999, 9995, 9999
PAGE = 6  # entries per batch reply, smaller than the tables so that the app pages


class Device:
    def __init__(self, spec, started):
        self.spec = spec
        self.lock = threading.Lock()
        self.started = started
        self.rx = expand(spec.get("rx", []))
        self.tx = expand(spec.get("tx", []))

    def silent(self):
        after = self.spec.get("silentAfter")
        return after is not None and time.time() - self.started >= after

    def control_ip(self):
        return self.spec.get("controlIp", self.spec["ip"])

    def announcement(self):
        count = lambda chans, kind: str(sum(1 for c in chans if c["kind"] == kind))
        return json.dumps({
            "ops": "iAmDigisyn", "devId": self.spec["devId"], "name": self.spec["name"],
            "ip": self.spec["ip"], "model": self.spec["model"], "port": str(PHY_PORT),
            "chNumRx": count(self.rx, "net"), "chNumTx": count(self.tx, "net"),
            "phyChNumRx": count(self.rx, "phy"), "phyChNumTx": count(self.tx, "phy"),
        })

    def side(self, name, phy_only):
        chans = self.rx if name.endswith(("Rx", "In")) else self.tx
        return [c for c in chans if c["kind"] == "phy"] if phy_only else chans

    def answer(self, port, raw):
        try:
            req = json.loads(raw)
            op = req["ops"]
        except (ValueError, KeyError, TypeError):
            return None
        with self.lock:
            if port == GENERIC_PORT:
                return self.answer_generic(op, req)
            return self.answer_phy(op, req)

    def answer_generic(self, op, req):
        if op in ("getGainDbBatchIn", "getGainDbBatchOut"):
            return page(op, req, [fmt_gain(c["gain"]) for c in self.side(op, False)])
        if op in ("getMuteBatchIn", "getMuteBatchOut"):
            return page(op, req, ["1" if c["muted"] else "0" for c in self.side(op, False)])
        if op in ("setMute", "setGainDb"):
            field, convert = ("muted", lambda v: v == "1") if op == "setMute" else ("gain", float)
            changes = []
            for arr, chans in (("inArr", self.rx), ("outArr", self.tx)):
                for item in req.get(arr, []):
                    index = int(item["index"])
                    if not 0 <= index < len(chans):
                        return result(op, False)
                    changes.append((chans[index], convert(item["val"])))
            for chan, value in changes:
                chan[field] = value
            return result(op, True)
        return result(op, False)

    def answer_phy(self, op, req):
        if op.startswith("getAllPhyGainDb"):
            return page(op, req, [fmt_gain(c["gain"]) for c in self.side(op, True)])
        if op.startswith("getAllPhyMute"):
            return page(op, req, ["1" if c["muted"] else "0" for c in self.side(op, True)])
        if op.startswith("getAll") and "ChName" in op:
            kind = "phy" if "Phy" in op else "net"
            chans = [c for c in self.side(op, False) if c["kind"] == kind]
            return page(op, req, [{"id": str(i), "name": c["name"]} for i, c in enumerate(chans) if c.get("name")])
        if op.startswith(("setPhyMute", "setPhyGainDb")):
            chans = self.side(op, True)
            index = int(req.get("id", -1))
            if not 0 <= index < len(chans):
                return result(op, False)
            if op.startswith("setPhyMute"):
                chans[index]["muted"] = req["val"] == "1"
            else:
                chans[index]["gain"] = float(req["val"])
            return result(op, True)
        return result(op, False)


def expand(chans):
    out = []
    for c in chans:
        for _ in range(c.get("count", 1)):
            out.append({"kind": c["kind"], "name": c.get("name", "") if "count" not in c else "",
                        "gain": float(c.get("gain", 0)), "muted": bool(c.get("muted", False))})
    return out


def fmt_gain(value):
    return "%.1f" % value


def result(op, ok):
    return json.dumps({"ops": op, "result": "succ" if ok else "fail"})


def page(op, req, table):
    start = int(req.get("idStart", 0))
    entries = table[start:start + PAGE]
    # The last page answers idNext equal to the idStart asked for, which ends the app's paging.
    following = start if start + PAGE >= len(table) else start + PAGE
    return json.dumps({"ops": op, "result": "succ", "idStart": str(start), "idNext": str(following), "arr": entries})


def serve(device, ip, port):
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    sock.bind((ip, port))
    while True:
        raw, peer = sock.recvfrom(8192)
        if device.silent():
            continue
        reply = device.answer(port, raw.decode("utf-8", "replace"))
        if reply is not None:
            sock.sendto(reply.encode(), peer)


def announce(devices):
    socks = {}
    for d in devices:
        s = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        s.setsockopt(socket.IPPROTO_IP, socket.IP_MULTICAST_TTL, 1)
        s.bind((d.spec["ip"], 0))
        s.setsockopt(socket.IPPROTO_IP, socket.IP_MULTICAST_IF, socket.inet_aton(d.spec["ip"]))
        socks[d.spec["devId"]] = s
    while True:
        for d in devices:
            if not d.silent():
                with d.lock:
                    payload = d.announcement()
                socks[d.spec["devId"]].sendto(payload.encode(), (GROUP, DISCOVERY_PORT))
        time.sleep(1.0)


def answer_probes(devices):
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    sock.setsockopt(socket.SOL_SOCKET, socket.SO_BROADCAST, 1)
    sock.bind(("", PROBE_PORT))
    while True:
        raw, peer = sock.recvfrom(2048)
        if raw.strip() != b"AreYouDigisynLink?":
            continue
        for d in devices:
            if d.spec["model"].lower() != "dmx1616p" or d.silent():
                continue
            suffix = d.spec["devId"].rsplit("-", 1)[-1]
            text = "board_model=%s\nhostname=%s-%s\nip=%s/24\n" % (d.spec["model"], d.spec["model"], suffix, d.control_ip())
            # Sent from the control address, which the app takes as the device's command address.
            with socket.socket(socket.AF_INET, socket.SOCK_DGRAM) as out:
                out.bind((d.control_ip(), 0))
                out.sendto(text.encode(), peer)


def main():
    with open(sys.argv[1]) as f:
        specs = json.load(f)
    started = time.time()
    devices = [Device(spec, started) for spec in specs]
    threads = [threading.Thread(target=announce, args=(devices,)), threading.Thread(target=answer_probes, args=(devices,))]
    for d in devices:
        for port in (GENERIC_PORT, PHY_PORT):
            threads.append(threading.Thread(target=serve, args=(d, d.control_ip(), port)))
    for t in threads:
        t.daemon = True
        t.start()
    print("stand-in: %d devices up" % len(devices), flush=True)
    while True:
        time.sleep(3600)


if __name__ == "__main__":
    main()
