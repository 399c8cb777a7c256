#!/usr/bin/env python3
"""Stand-in for the site that the app reads, which cannot be had here.

Every answer is computed from the data file (site.json beside this file, or the one named),
read anew at each request:
  a list page (lasttape.html, a category's or a tape's page)  JSON array of its rows
  a file's page                                               {"file": its media address}
  search.php?t=s&q=WORDS                                      the rows whose titles hold WORDS
  img/NAME, media/NAME                                        a solid PNG, placeholder media bytes
The app sends the search words encoded in windows-1256. Addresses in the answers are absolute,
built on the Host that the request names.

Usage: python3 stubs/site.py [PORT] [DATA_FILE]
"""
import json
import os
import struct
import sys
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

DATA = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(__file__), 'site.json')


def png(name):
    """A 96x96 PNG of one colour, taken from the name."""
    colour = zlib.crc32(name.encode()).to_bytes(4, 'big')[:3]
    rows = (b'\0' + colour * 96) * 96
    chunk = lambda kind, data: (struct.pack('>I', len(data)) + kind + data
                                + struct.pack('>I', zlib.crc32(kind + data)))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', 96, 96, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


class Site(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        page = url.path.lstrip('/')
        with open(DATA, encoding='utf-8') as f:
            data = json.load(f)
        base = 'http://%s/' % self.headers['Host']
        if page.startswith('img/'):
            return self.answer(png(page), 'image/png')
        if page.startswith('media/'):
            return self.answer(b'\0' * 4096, 'video/mp4' if page.endswith('.mp4') else 'audio/mpeg')
        if page in data['files']:
            return self.answer(json.dumps({'file': base + data['files'][page]}))
        if page == 'search.php':
            words = parse_qs(url.query, encoding='windows-1256').get('q', [''])[0]
            rows = [row for rows in data['pages'].values() for row in rows if words in row['title']]
        elif page in data['pages']:
            rows = data['pages'][page]
        else:
            return self.send_error(404)
        rows = [dict(row, image=base + row['image']) if row.get('image') else row for row in rows]
        self.answer(json.dumps(rows, ensure_ascii=False))

    def answer(self, body, kind='application/json; charset=utf-8'):
        body = body.encode() if isinstance(body, str) else body
        self.send_response(200)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


if __name__ == '__main__':
    server = ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1]) if len(sys.argv) > 1 else 8642), Site)
    print('site stand-in on port %d' % server.server_port, flush=True)
    server.serve_forever()
