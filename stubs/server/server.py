#!/usr/bin/env python3
"""Stand-in for the app's server, which can't be had: answers from memory and data.json, never grants paid time
(an account expires when registered) and accepts connections on the line ports. Usage: server.py [port=8765]"""
import html, json, os, socket, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlparse

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"), encoding="utf-8"))
accounts = {}  # username -> (password, expiry in seconds since the epoch)
lock = threading.Lock()


def account(name):
    expiry = accounts[name][1]
    return {"username": name, "expire": time.strftime("%Y-%m-%d %H:%M", time.localtime(expiry)),
            "days": max(0, int((expiry - time.time()) // 86400))}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):  # the pages
        url = urlparse(self.path)
        page, user = url.path.removeprefix("/pages/"), parse_qs(url.query).get("username", [""])[0]
        if page not in DATA["pages"]:
            return self.send(404, "no such page")
        user = f"<p>用户：{html.escape(user)}</p>" if page in ("account", "rechargeRecord") else ""
        self.send(200, f"<html><meta charset='utf-8'><h1>{DATA['pages'][page]}</h1>{user}</html>", "text/html")

    def do_POST(self):
        form = {k: v[0] for k, v in parse_qs(self.rfile.read(int(self.headers["Content-Length"] or 0)).decode()).items()}
        name, password, path = form.get("username", ""), form.get("password", ""), urlparse(self.path).path
        with lock:
            if path == "/api/register":
                if not name or not password or name in accounts:
                    return self.send(400, "账号已存在" if name in accounts else "账号和密码不能为空")
                accounts[name] = (password, time.time())
                return self.json(account(name))
            if path == "/api/login":
                if accounts.get(name, [None])[0] != password:
                    return self.send(400, "密码错误" if name in accounts else "账号不存在")
                return self.json(account(name))
        if path == "/api/checkIp":
            return self.json(self.client_address[0].startswith(tuple(DATA["domestic_prefixes"])))
        if path == "/api/lines" and form.get("mode") in DATA["lines"]:
            return self.json(DATA["lines"][form["mode"]])
        if path == "/api/mainDefaultValue":
            return self.json({"app_record": DATA["app_record"]})
        if path == "/api/page" and form.get("type") in DATA["pages"]:
            return self.json(f"http://{self.headers['Host']}/pages/{form['type']}?username={quote(name)}")
        self.send(404, "未知的请求")

    def log_message(self, *args):
        pass  # quiet

    def json(self, value):
        self.send(200, json.dumps(value, ensure_ascii=False), "application/json")

    def send(self, code, text, kind="text/plain"):
        body = text.encode()
        self.send_response(code)
        self.send_header("Content-Type", kind + "; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def accept_forever(port):  # a line's port: accepts connections and closes them, so that a connect can be timed
    with socket.create_server(("127.0.0.1", port)) as server:
        while True:
            server.accept()[0].close()


if __name__ == "__main__":
    for line_port in DATA["listen_ports"]:
        threading.Thread(target=accept_forever, args=(line_port,), daemon=True).start()
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8765), Handler).serve_forever()
