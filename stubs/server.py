#!/usr/bin/env python3
"""Local stand-in for the servers the app talks to; for tests and local runs only.

One process on 127.0.0.1:80 (http) and :443 (https, cert from stubs/run), chosen by Host:
- api.example: the app's API, a small working replacement over catalogue.json;
- cognito-identity.us-east-1.amazonaws.com: a plain sign-in stand-in (GetId, GetCredentialsForIdentity);
- <bucket>.s3.amazonaws.com (or path style on s3[.us-east-1].amazonaws.com): PUT/GET/HEAD objects.
State goes to $STUB_DATA (default stubs/run): users.json, views.json, s3/<bucket>/<key>.
Started by stubs/serve.
"""
import hashlib, json, os, ssl, sys, threading, time, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
RUN = os.path.join(HERE, 'run')
DATA = os.environ.get('STUB_DATA') or RUN
with open(os.path.join(HERE, 'catalogue.json')) as f:
    CAT = json.load(f)
LOCK = threading.Lock()


def load(name, empty):
    try:
        with open(os.path.join(DATA, name)) as f:
            return json.load(f)
    except FileNotFoundError:
        return empty


def save(name, value):
    with open(os.path.join(DATA, name), 'w') as f:
        json.dump(value, f, indent=1)


def categories(vtype, only=None):
    if vtype not in ('0', '1', '3'):  # the user types the app has; others get an error object
        return {'status': {'code': 400}}
    return [dict(c, videoList=[v for v in c['videoList'] if str(v['videoType']) == vtype])
            for c in CAT['categories'] if only is None or str(c['id']) == only]


def dechunk(body):
    """aws-chunked: `hex-size;chunk-signature=...\\r\\n<data>\\r\\n` ..., ending with size 0."""
    out, i = b'', 0
    while True:
        j = body.index(b'\r\n', i)
        n = int(body[i:j].split(b';')[0], 16)
        if n == 0:
            return out
        out += body[j + 2:j + 2 + n]
        i = j + 4 + n


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'
    timeout = 300

    def setup(self):
        if self.server.tls:  # handshake in the connection's own thread
            self.request = self.server.tls.wrap_socket(self.request, server_side=True)
        super().setup()

    def reply(self, code, body=b'', ctype='application/json', headers=()):
        if not isinstance(body, bytes):
            body = json.dumps(body).encode()
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(body)

    def body(self):
        if 'chunked' in self.headers.get('Transfer-Encoding', ''):
            out = b''
            while True:
                n = int(self.rfile.readline().split(b';')[0], 16)
                if n == 0:
                    break
                out += self.rfile.read(n + 2)[:n]
            while self.rfile.readline() not in (b'\r\n', b'\n', b''):  # trailers
                pass
            return out
        return self.rfile.read(int(self.headers.get('Content-Length') or 0))

    def route(self):
        try:
            self.dispatch()
        except Exception as e:  # a stand-in: say what went wrong, then drop the connection
            self.close_connection = True
            self.reply(500, {'error': repr(e)})

    do_GET = do_POST = do_PUT = do_HEAD = route

    def dispatch(self):
        host = (self.headers.get('Host') or '').split(':')[0].lower()
        path = urlsplit(self.path).path
        raw = self.body() if self.command in ('POST', 'PUT') else b''
        if host == 'api.example':
            return self.api(path, raw)
        if host.startswith('cognito-identity.'):
            return self.cognito(raw)
        if host.endswith('amazonaws.com') and '.s3' in '.' + host:
            if host.startswith('s3.'):
                bucket, _, key = path[1:].partition('/')
            else:
                bucket, key = host.split('.s3')[0], path[1:]
            return self.s3(bucket, unquote(key), raw)
        self.reply(404, {'status': {'code': 404}})

    def api(self, path, raw):
        if self.command != 'POST':
            return self.reply(404, {'status': {'code': 404}})
        text = raw.decode('utf-8', 'replace')
        try:
            js = json.loads(text) if text.lstrip().startswith('{') else {}
        except ValueError:
            js = {}
        form = {k: v[0] for k, v in parse_qs(text).items()}
        with LOCK:
            if path == '/mobile/get/video/videoType':
                return self.reply(200, categories(form.get('videoType', '0')))
            if path == '/mobile/get/video/category':
                return self.reply(200, categories(form.get('userType', '0'), form.get('categoryId')))
            if path == '/mobile/get/video/videoId':
                if not any(str(v['id']) == form.get('videoId') for c in CAT['categories'] for v in c['videoList']):
                    return self.reply(200, {'status': {'code': 404}})
                views = load('views.json', [])
                n = sum(str(v.get('videoId')) == form.get('videoId') for v in views)
                return self.reply(200, {'count': n})
            if path == '/mobile/uuid/verify/v1':
                ok = js.get('uuId') in CAT['privateIds']
                return self.reply(200, {'status': {'code': 200 if ok else 404}})
            if path == '/mobile/login/v1':
                if not js.get('email') or not js.get('phone'):
                    return self.reply(200, {'status': 'fail'})
                users = load('users.json', {})
                old = users.get(js['email'])
                js['id'] = old['id'] if old else len(users) + 1
                users[js['email']] = js
                save('users.json', users)
                return self.reply(200, {'id': js['id']})
            if path == '/mobile/update/views':
                if not isinstance(js, dict) or 'videoId' not in js:
                    return self.reply(400, {'status': {'code': 400}})
                views = load('views.json', [])
                views.append(js)
                save('views.json', views)
                return self.reply(200, {'status': {'code': 200}})
        self.reply(404, {'status': {'code': 404}})

    def cognito(self, raw):
        req = json.loads(raw or b'{}')
        op = self.headers.get('X-Amz-Target', '').rpartition('.')[2]
        ident = req.get('IdentityId') or 'us-east-1:' + str(uuid.uuid4())
        if op == 'GetId':
            out = {'IdentityId': ident}
        elif op == 'GetCredentialsForIdentity':
            out = {'IdentityId': ident, 'Credentials': {
                'AccessKeyId': 'ASIASTANDIN', 'SecretKey': 'stand-in-secret',
                'SessionToken': 'stand-in-token', 'Expiration': int(time.time()) + 3600}}
        else:
            out = {'__type': 'InvalidParameterException', 'message': 'unknown target ' + op}
        self.reply(200 if 'IdentityId' in out else 400, out, 'application/x-amz-json-1.1')

    def s3(self, bucket, key, raw):
        root = os.path.join(DATA, 's3', bucket)
        file = os.path.normpath(os.path.join(root, key))
        if not bucket or not key or not file.startswith(root + os.sep):
            return self.reply(400, b'<Error><Code>InvalidRequest</Code></Error>', 'application/xml')
        if self.command == 'PUT':
            if 'aws-chunked' in self.headers.get('Content-Encoding', '') or \
                    self.headers.get('x-amz-content-sha256', '').startswith('STREAMING-'):
                raw = dechunk(raw)
            size = self.headers.get('x-amz-decoded-content-length')
            if size is not None and int(size) != len(raw):
                return self.reply(400, b'<Error><Code>IncompleteBody</Code></Error>', 'application/xml')
            os.makedirs(os.path.dirname(file), exist_ok=True)
            with open(file, 'wb') as f:
                f.write(raw)
            return self.reply(200, headers=[('ETag', '"%s"' % hashlib.md5(raw).hexdigest())])
        if not os.path.isfile(file):
            return self.reply(404, b'<Error><Code>NoSuchKey</Code></Error>', 'application/xml')
        with open(file, 'rb') as f:
            raw = f.read()
        etag = '"%s"' % hashlib.md5(raw).hexdigest()
        self.reply(200, raw, 'application/octet-stream', headers=[('ETag', etag)])


class Server(ThreadingHTTPServer):
    def handle_error(self, request, address):  # clients (and serve's probe) may hang up early
        if not isinstance(sys.exc_info()[1], OSError):
            super().handle_error(request, address)


def serve(port, tls=None):
    httpd = Server(('127.0.0.1', port), Handler)
    httpd.tls = tls
    threading.Thread(target=httpd.serve_forever, daemon=True).start()


if __name__ == '__main__':
    os.makedirs(DATA, exist_ok=True)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(RUN, 'cert.pem'), os.path.join(RUN, 'key.pem'))
    serve(80)
    serve(443, ctx)
    print('stand-in listening on 127.0.0.1:80 and :443, data in', DATA, flush=True)
    threading.Event().wait()
