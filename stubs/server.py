#!/usr/bin/env python3
"""Stand-in server for every server the app talks to, with its state in memory.

It stands for the council's API (http://city-api.example/api/ and http://api.town.example/api/, one
API under two names), the news and agenda RSS feeds (https://www.city-news.example/rss/11 and /12),
the events list (https://www.entrapolis.com/en/llistat-events/), the silent alarm's requests
(https://api.town.example/api/alarm/...), the geocoder
(http://geocode.city.example/maps/api/geocode/json) and placeholder images (/img/<name>.png on any
of these hosts; the home buttons' own, with their words, in stubs/img/). The run routes those names
here as the JVM's http and https proxy: plain requests come with an absolute URL, https ones through
CONNECT, served with TLS by a self-signed certificate that it makes in target/stub-tls/ with the
trust store truststore.p12 (PKCS12, password changeit).

Run from the project root: python3 stubs/server.py [port] (listens on 127.0.0.1:18080; exits quietly when
it already runs). GET http://127.0.0.1:18080/health answers 200.
"""
import email.parser
import json
import math
import os
import socketserver
import ssl
import struct
import subprocess
import sys
import threading
import time
import unicodedata
import zlib
from datetime import datetime, timedelta
from email.utils import formatdate
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 18080
ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TLS = os.path.join(ROOT, 'target', 'stub-tls')
CERT, KEY, STORE = (os.path.join(TLS, n) for n in ('cert.pem', 'key.pem', 'truststore.p12'))
LOG = os.path.join(ROOT, 'target', 'stub-server.log')
API_HOSTS = ('city-api.example', 'api.town.example')
TLS_HOSTS = ('www.city-news.example', 'www.entrapolis.com', 'api.town.example')
IMG = 'http://city-api.example/img/%s.png'
CENTRE = (41.6411, 2.4039)
START = int(time.time())
TODAY = datetime.fromtimestamp(START).replace(hour=0, minute=0, second=0, microsecond=0)
START_DATE_FORMAT = '%Y-%m-%d %H:%M:%S'  # RssItem.parseStartDateToDate's pattern
lock = threading.Lock()


# ---------- TLS: the certificate for the https names and the JVM's trust store ----------

def make_tls():
    os.makedirs(TLS, exist_ok=True)
    san = ','.join('DNS:' + h for h in TLS_HOSTS)
    names = os.path.join(TLS, 'names')
    if not (os.path.exists(CERT) and os.path.exists(KEY) and os.path.exists(names) and open(names).read() == san):
        subprocess.run(['openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '3650',
                        '-subj', '/CN=stub-server', '-addext', 'subjectAltName=' + san,
                        '-keyout', KEY, '-out', CERT], check=True, capture_output=True)
        if os.path.exists(STORE):
            os.remove(STORE)
        with open(names, 'w') as f:
            f.write(san)
    with open(CERT) as f:
        return f.read()


def ensure_store(cert_pem):
    """(Re)writes the trust store from the certificate in use, e.g. after a clean of target/."""
    if os.path.exists(STORE):
        return
    os.makedirs(TLS, exist_ok=True)
    if not os.path.exists(CERT):
        with open(CERT, 'w') as f:
            f.write(cert_pem)
    subprocess.run(['keytool', '-importcert', '-noprompt', '-alias', 'stub-server', '-file', CERT,
                    '-keystore', STORE, '-storetype', 'PKCS12', '-storepass', 'changeit'],
                   check=True, capture_output=True)


# ---------- placeholder images: stubs/img/<name>.png, else a plain solid PNG, a colour per name ----------

images = {}


def png(name, w=160, h=160):
    own = os.path.join(ROOT, 'stubs', 'img', name + '.png')
    if name not in images and os.path.exists(own):
        with open(own, 'rb') as fh:
            images[name] = fh.read()
    if name not in images:
        c = zlib.crc32(name.encode())
        rgb = bytes((60 + (c & 0xFF) % 170, 60 + (c >> 8 & 0xFF) % 170, 60 + (c >> 16 & 0xFF) % 170))
        raw = (b'\x00' + rgb * w) * h

        def chunk(kind, data):
            return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
        images[name] = (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
                        + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))
    return images[name]


# ---------- geocoder: a few of the town's streets, numbers 1..100 along each ----------

STREETS = [  # name, start (lat, lng), end (lat, lng)
    ('Carrer Major', (41.6395, 2.4010), (41.6428, 2.4062)),
    ('Carrer de Sant Josep', (41.6420, 2.4015), (41.6402, 2.4070)),
    ('Avinguda de Catalunya', (41.6380, 2.4030), (41.6445, 2.4045)),
    ('Carrer Nou', (41.6408, 2.4080), (41.6435, 2.4095)),
    ('Plaça de la Vila', (41.6410, 2.4036), (41.6413, 2.4042)),
    ('Passeig de l\'Estació', (41.6370, 2.4000), (41.6390, 2.4085)),
]
POSTCODE = '08520'


def plain(text):
    return ''.join(c for c in unicodedata.normalize('NFD', text.lower()) if not unicodedata.combining(c))


def geocode_address(text):
    parts = [p.strip() for p in text.split(',')]
    street = plain(parts[0])
    number = next((int(p) for p in parts[1:2] if p.isdigit()), 1)
    for name, a, b in STREETS:
        if plain(name) in street or (street and street in plain(name)):
            t = min(max(number, 1), 100) / 100.0
            lat, lng = a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t
            return {'formatted_address': '%s, %d, %s' % (name, number, POSTCODE),
                    'geometry': {'location': {'lat': round(lat, 6), 'lng': round(lng, 6)}}}
    return None


def geocode_position(lat, lng):
    best = None
    for name, a, b in STREETS:
        dx, dy = b[0] - a[0], b[1] - a[1]
        t = max(0.0, min(1.0, ((lat - a[0]) * dx + (lng - a[1]) * dy) / (dx * dx + dy * dy)))
        d = math.hypot(lat - a[0] - dx * t, lng - a[1] - dy * t)
        if best is None or d < best[0]:
            best = (d, name, max(1, round(t * 100)))
    if best is None or best[0] > 0.02:  # about 2 km: outside the town
        return None
    return {'formatted_address': '%s, %d, %s' % (best[1], best[2], POSTCODE),
            'geometry': {'location': {'lat': lat, 'lng': lng}}}


def geocoder(q):
    if 'latlng' in q:
        lat, lng = (float(v) for v in q['latlng'].split(','))
        found = geocode_position(lat, lng)
    else:
        found = geocode_address(q.get('address', ''))
    return {'status': 'OK', 'results': [found]} if found else {'status': 'ZERO_RESULTS', 'results': []}


# ---------- news and agenda feeds (RSS 2.0), events list ----------

def esc(s):
    return s.replace('&', '&amp;').replace('<', '&lt;').replace('>', '&gt;').replace('"', '&quot;')


NEWS = [
    ('Obertes les inscripcions dels casals d\'estiu', 'Les famílies poden inscriure els infants fins al final de mes.'),
    ('Millores a l\'enllumenat del Carrer Major', 'Es substitueixen les lluminàries per llums LED de baix consum.'),
    ('Nou horari de la biblioteca', 'La biblioteca obrirà també els dissabtes al matí.'),
    ('Campanya de recollida d\'oli usat', 'Porta l\'oli de cuina usat a la deixalleria o als punts mòbils.'),
    ('El ple aprova el pressupost municipal', 'El pressupost prioritza el manteniment de la via pública.'),
]
AGENDA = [  # title, day of the current month, hour, hours long, place
    ('Mercat d\'artesania', 15, 10, 4, 'Plaça de la Vila'),
    ('Taller de ceràmica', 15, 17, 2, 'Casal de Cultura'),
    ('Concert de la banda municipal', 15, 21, 2, 'Plaça de la Vila'),
    ('Hora del conte', 8, 18, 1, 'Biblioteca'),
    ('Caminada popular', 22, 9, 3, 'Passeig de l\'Estació'),
    ('Cinema a la fresca', 27, 22, 2, 'Parc Municipal'),
    ('Xerrada sobre estalvi energètic', 3, 19, 1, 'Sala d\'actes'),
    ('Fira de Nadal', 45, 10, 8, 'Carrer Major'),
]


def rss(kind):
    items = []
    if kind == '11':
        for i, (title, text) in enumerate(NEWS, 1):
            items.append((title, 'https://www.city-news.example/noticies/%d' % i, text,
                          formatdate(START - i * 86400, localtime=True), 'noticia-%d' % i, ''))
    else:
        for i, (title, day, hour, hours, place) in enumerate(AGENDA, 1):
            start = TODAY.replace(day=1) + timedelta(days=day - 1, hours=hour)
            extra = '<startDate>%s</startDate><endDate>%s</endDate><lloc>%s</lloc>' % (
                start.strftime(START_DATE_FORMAT), (start + timedelta(hours=hours)).strftime(START_DATE_FORMAT), esc(place))
            items.append((title, 'https://www.city-news.example/agenda/%d' % i, '%s a %s.' % (title, place),
                          formatdate(START - i * 3600, localtime=True), 'agenda-%d' % i, extra))
    body = ''.join(
        '<item><title>%s</title><link>%s</link><description>%s</description><guid>%s</guid>'
        '<pubDate>%s</pubDate><enclosure url="%s" type="image/png" length="0"/>%s</item>\n'
        % (esc(t), link, esc('<p>%s</p>' % d), link, date, IMG % img, extra) for t, link, d, date, img, extra in items)
    title = 'Notícies' if kind == '11' else 'Agenda'
    return ('<?xml version="1.0" encoding="UTF-8"?>\n<rss version="2.0"><channel><title>%s</title>'
            '<link>https://www.city-news.example/</link><description>%s</description>\n%s</channel></rss>\n'
            % (title, title, body))


EVENTS = ['Teatre: La casa de Bernarda Alba', 'Concert de Sant Esteve', 'Màgia per a famílies',
          'Dansa contemporània', 'Monòleg d\'humor', 'Cor de cambra', 'Titelles: El gat amb botes',
          'Jazz al teatre']


def events():
    base = TODAY.replace(day=1)
    return {'results': [{'name': name, 'url_widget': 'https://www.entrapolis.com/en/event/%d' % (i + 1),
                         'image_url': IMG % ('event-%d' % (i + 1)),
                         'event_date': (base + timedelta(days=12 + i * 19, hours=19 + i % 3)).strftime(START_DATE_FORMAT)}
                        for i, name in enumerate(EVENTS)]}


# ---------- the council's API: state ----------

def stamp(t):
    return datetime.fromtimestamp(t).strftime(START_DATE_FORMAT)


TYPES = [('1', 'Enllumenat públic', True), ('2', 'Via pública i voreres', True), ('3', 'Neteja i residus', True),
         ('4', 'Soroll', False), ('5', 'Suggeriment', False)]
ALARM_TYPES = [('1', 'Violència de gènere', '#8E24AA'), ('2', 'Robatori', '#E53935'),
               ('3', 'Emergència mèdica', '#1E88E5'), ('4', 'Incendi', '#FB8C00')]
CATEGORIES = [('1', 'Equipaments'), ('2', 'Salut'), ('3', 'Educació'), ('4', 'Esports')]
POINTS = [  # id, name, category, lat, lng, address, phone
    ('1', 'Ajuntament', '1', 41.6412, 2.4039, 'Plaça de la Vila, 1', '938 000 001'),
    ('2', 'Biblioteca municipal', '1', 41.6405, 2.4051, 'Carrer Major, 40', '938 000 002'),
    ('3', 'Centre d\'atenció primària', '2', 41.6398, 2.4022, 'Avinguda de Catalunya, 20', '938 000 003'),
    ('4', 'Farmàcia del Centre', '2', 41.6419, 2.4047, 'Carrer Major, 75', '938 000 004'),
    ('5', 'Escola del Turó', '3', 41.6431, 2.4090, 'Carrer Nou, 90', '938 000 005'),
    ('6', 'Institut municipal', '3', 41.6385, 2.4033, 'Avinguda de Catalunya, 8', '938 000 006'),
    ('7', 'Pavelló municipal', '4', 41.6378, 2.4040, 'Passeig de l\'Estació, 47', '938 000 007'),
    ('8', 'Piscina municipal', '4', 41.6387, 2.4075, 'Passeig de l\'Estació, 88', '938 000 008'),
]
ROUTES = [('1', 'Ruta del centre històric', ['1', '2', '4', '5']),
          ('2', 'Ruta dels equipaments esportius', ['7', '8', '6', '3', '1', '2'])]
NOTICES = [  # created (seconds after START), title, content: the last ones are newer than any launch that day
    (-2 * 86400, 'Benvinguda a l\'app', '<p>Aquí rebràs els avisos de l\'Ajuntament.</p>'),
    (0, 'Tall de trànsit al Carrer Major', '<p>Per obres, el Carrer Major estarà tallat al trànsit.</p>'),
    (12 * 3600, 'Tall de subministrament d\'aigua', '<p>Dimarts de 8 a 12 h no hi haurà aigua al centre.</p>'),
    (12 * 3600 + 300, 'Ple municipal', '<p>El ple ordinari se celebrarà dijous a les 20 h.</p>'),
    (12 * 3600 + 600, 'Recollida de mobles vells', '<p>Cal demanar cita prèvia a l\'Ajuntament.</p>'),
]

users = {}       # user_id -> user dict (with its password under 'password')
locations = {}   # location id -> location dict (with 'user_id')
complaints, alerts, alarms, applications, devices = [], [], [], set(), {}
read = {}        # user_id -> ids of the notices read
since = {}       # user_id -> the first launch time sent when registering
ALARM_ATTENDED = 120  # seconds until the police take an alarm (open "0", working "1")


def new_id(table):
    return str(len(table) + 1)


def public_user(u):
    user = {k: v for k, v in u.items() if k != 'password'}
    user['locations'] = public_location_list(u['user_id'])
    return user


def public_location(l):
    return {k: v for k, v in l.items() if k != 'user_id'}


def public_location_list(uid):
    return [public_location(l) for l in locations.values() if l['user_id'] == uid]


def error(msg):
    return {'error_msg': msg}


def save_location(f, lid):
    if f.get('user_id') not in users:
        return error('Usuari desconegut')
    if not f.get('name'):
        return error('Falta el nom de l\'adreça')
    loc = {'id': lid, 'user_id': f['user_id']}
    for k in ('name', 'street', 'number', 'floor', 'door', 'lat', 'lng'):
        loc[k] = f.get(k, '')
    loc['check_alarm'] = '1' if f.get('check_alarm') == '1' else '0'
    locations[lid] = loc
    return public_location(loc)


def register(f):
    if not (f.get('email') and f.get('password') and f.get('name')):
        return error('Falten dades obligatòries')
    if any(u['email'].lower() == f['email'].lower() for u in users.values()):
        return error('Aquest correu ja està registrat')
    uid = str(len(users) + 1)
    users[uid] = {'user_id': uid, 'email': f['email'], 'password': f['password'], 'name': f['name'],
                  'last_name': f.get('last_name', ''), 'phone': f.get('phone', ''), 'nif': f.get('nif', ''),
                  'citizen': '0'}
    return public_user(users[uid])


def alarm_state(a):
    attended = time.time() - a['created'] >= ALARM_ATTENDED
    return {'id': a['id'], 'alarm_type_id': a['alarm_type_id'], 'user_locations_id': a['user_locations_id'],
            'latitude': a['latitude'], 'longitude': a['longitude'], 'created_date': stamp(a['created']),
            'open': '0' if attended else '1', 'working': '1' if attended else '0'}


def add_alarm(f):
    uid = f.get('user_id')
    if uid not in users:
        return error('Usuari desconegut')
    if any(a['user_id'] == uid and alarm_state(a)['open'] == '1' for a in alarms):
        return {'error_msg': 'Ja tens una alarma oberta', 'error_code': 106}
    lat, lng, lid = f.get('user_latitude'), f.get('user_longitude'), f.get('user_locations_id')
    if lid:
        if lid not in locations or locations[lid]['user_id'] != uid:
            return error('Adreça desconeguda')
        lat, lng = locations[lid]['lat'], locations[lid]['lng']
    if not (lat and lng) or f.get('alarm_type_id') not in [t[0] for t in ALARM_TYPES]:
        return error('Falten dades de l\'alarma')
    a = {'id': new_id(alarms), 'user_id': uid, 'alarm_type_id': f['alarm_type_id'], 'user_locations_id': lid or '',
         'latitude': lat, 'longitude': lng, 'created': time.time()}
    alarms.append(a)
    return {'alarm': alarm_state(a)}


def notices(f):
    after = int(float(f.get('since_time') or 0))
    mine = read.get(f.get('user_id'), set())
    return {'notifications': [
        {'id': str(i), 'title': t, 'content_html': c, 'created_date': stamp(START + at), 'read': str(i) in mine}
        for i, (at, t, c) in reversed(list(enumerate(NOTICES, 1))) if START + at > after]}


def point(p):
    pid, name, cat, lat, lng, address, phone = p
    return {'id': pid, 'name': name, 'category': cat, 'latitude': str(lat), 'longitude': str(lng),
            'address': address, 'email': 'info%s@city-api.example' % pid, 'phone': phone,
            'url': 'https://www.city-news.example/llocs/%s' % pid, 'description': '%s, %s.' % (name, address),
            'image': IMG % ('poi-' + pid), 'external_image': IMG % ('poi-' + pid + '-foto')}


def report(table, f, files, required, fields):
    """Stores a complaint or alert sent as form fields, or multipart with the photo in "image"."""
    missing = [k for k in required if not f.get(k)]
    if missing:
        return None, 'Falta el camp %s' % missing[0]
    item = {'id': new_id(table)}
    for k in fields:
        item[k] = f.get(k, '')
    item['image'] = ''
    if 'image' in files:
        name = '%s-%s' % ('incidence' if table is complaints else 'alert', item['id'])
        images[name] = files['image']
        item['image'] = IMG % name
    item['created_date'] = f.get('created_date') or stamp(time.time())
    table.append(item)
    return item, None


def api(method, path, f, files):
    p = path.strip('/').split('/')
    if path == 'homescreen':
        with open(os.path.join(ROOT, 'stubs', 'home.json'), encoding='utf-8') as fh:
            return json.load(fh)
    if path == 'incidencetypes':
        return {'data': [{'id': i, 'name': n, 'force_location': force} for i, n, force in TYPES]}
    if path == 'incidence':
        if f.get('user_id') not in users:
            return error('Usuari desconegut')
        item, msg = report(complaints, f, files, ('incidence_type', 'description'),
                           ('user_id', 'incidence_type', 'description', 'address', 'latitude', 'longitude'))
        return item or error(msg)
    if path == 'alert':
        if method == 'GET':
            return {'alerts': [{k: v for k, v in a.items() if k != 'user_id'} for a in reversed(alerts)]}
        if users.get(f.get('user_id'), {}).get('citizen') != '1':
            return {'message': 'Només els veïns adherits poden enviar alertes'}
        item, msg = report(alerts, f, files, ('title',),
                           ('user_id', 'title', 'description', 'address', 'latitude', 'longitude'))
        return item or {'message': msg}
    if p[0] == 'citizen' and len(p) == 3 and p[2] == 'apply':
        if p[1] not in users:
            return error('Usuari desconegut')
        applications.add(p[1])
        users[p[1]]['citizen'] = '1'
        return {'result': 'ok'}
    if path == 'notifications':
        return notices(f)
    if path in ('notifications/read', 'notifications/bulkread'):
        uid = f.get('user_id')
        if uid not in users:
            return error('Usuari desconegut')
        ids = [v for k, v in f.items() if k == 'notification_id' or k.startswith('notification_ids[')]
        read.setdefault(uid, set()).update(ids)
        if path == 'notifications/read':
            return {'result': 'ok'}
        return notices({'user_id': uid, 'since_time': since.get(uid, '0')})
    if path == 'alarms/types':
        return {'total': len(ALARM_TYPES), 'types': [{'id': i, 'name': n, 'color': c} for i, n, c in ALARM_TYPES]}
    if path == 'alarm/add':
        return add_alarm(f)
    if path == 'alarm/detail':
        return {'alarms': [alarm_state(a) for a in alarms if a['user_id'] == f.get('user_id')]}
    if path == 'pois-categories/get':
        return {'categories': [{'category': {'id': i, 'name': n}} for i, n in CATEGORIES]}
    if path == 'pois/get':
        return {'data': [point(pt) for pt in POINTS]}
    if path == 'routes':
        return {'routes': [{'id': i, 'name': n, 'waypoints_url': 'http://api.town.example/api/routes/%s/waypoints' % i}
                           for i, n, _ in ROUTES]}
    if p[0] == 'routes' and len(p) == 3 and p[2] == 'waypoints':
        route = next((r for r in ROUTES if r[0] == p[1]), None)
        if route:
            return {'data': [point(next(pt for pt in POINTS if pt[0] == i)) for i in route[2]]}
    if path == 'push/register':
        if not f.get('device_id'):
            return error('Falta el dispositiu')
        devices[f['device_id']] = {'platform': f.get('platform', ''), 'user_id': f.get('user_id', '')}
        return {'result': 'ok'}
    if p[0] == 'user':
        return user_api(path, f)
    return None


def user_api(path, f):
    u = users.get(f.get('user_id'))
    if path == 'user/login':
        found = next((x for x in users.values() if x['email'].lower() == f.get('email', '').lower()), None)
        if not found or found['password'] != f.get('password'):
            return error('Correu o contrasenya incorrectes')
        return public_user(found)
    if path == 'user/register':
        user = register(f)
        if 'user_id' in user:
            since[user['user_id']] = f.get('since_time', '0')
        return user
    if path == 'user/locations/update':
        if f.get('id') not in locations or locations[f['id']]['user_id'] != f.get('user_id'):
            return error('Adreça desconeguda')
        return save_location(f, f['id'])
    if path == 'user/locations/add':
        return save_location(f, new_id(locations))
    if u is None:
        return error('Usuari desconegut')
    if path == 'user/logout':
        return {'result': 'ok'}
    if path == 'user/update':
        for k in ('name', 'last_name', 'phone', 'nif'):
            if k in f:
                u[k] = f[k]
        return public_user(u)
    if path == 'user/password':
        if u['password'] != f.get('password'):
            return error('La contrasenya actual no és correcta')
        if not f.get('new_password'):
            return error('Falta la contrasenya nova')
        u['password'] = f['new_password']
        return {'result': 'ok'}
    if path == 'user/locations':
        return {'locations': public_location_list(u['user_id'])}
    return None


def seed():
    """A neighbour already registered as a citizen, with a saved address and an alert."""
    user = register({'email': 'veina@city-api.example', 'password': 'Veina1234', 'name': 'Marta',
                     'last_name': 'Puig', 'phone': '600000001', 'nif': '12345678Z'})
    users[user['user_id']]['citizen'] = '1'
    street = geocode_address('Carrer Major, 20')['geometry']['location']
    save_location({'user_id': user['user_id'], 'name': 'Casa', 'street': 'Carrer Major', 'number': '20',
                   'floor': '1', 'door': '2', 'lat': str(street['lat']), 'lng': str(street['lng']),
                   'check_alarm': '1'}, '1')
    report(alerts, {'user_id': user['user_id'], 'title': 'Cotxe sospitós', 'description':
                    'Un cotxe blanc fa voltes pel carrer des de fa una hora.', 'address': 'Carrer Major, 20, 08520',
                    'latitude': str(street['lat']), 'longitude': str(street['lng'])}, {}, (),
           ('user_id', 'title', 'description', 'address', 'latitude', 'longitude'))


# ---------- HTTP: plain proxied requests, CONNECT with TLS, health ----------

class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'
    tls_host = None

    def log_message(self, fmt, *args):
        os.makedirs(os.path.dirname(LOG), exist_ok=True)
        with lock, open(LOG, 'a') as log:
            log.write('%s %s\n' % (self.tls_host or '-', fmt % args))

    def do_CONNECT(self):
        host = self.path.split(':')[0]
        self.send_response(200, 'Connection Established')
        self.end_headers()
        self.wfile.flush()
        self.connection = self.server.tls.wrap_socket(self.connection, server_side=True)
        self.rfile = self.connection.makefile('rb')
        self.wfile = socketserver._SocketWriter(self.connection)
        self.tls_host = host

    def do_GET(self):
        self.serve('GET')

    def do_POST(self):
        self.serve('POST')

    def serve(self, method):
        raw = self.path.encode('latin-1').decode('utf-8', 'replace')
        url = urlsplit(raw if '://' in raw else 'http://%s%s' % (self.tls_host or '127.0.0.1', raw))
        host, path = url.hostname or '', url.path
        f = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        files = {}
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        while self.headers.get('Transfer-Encoding') == 'chunked':
            size = int(self.rfile.readline().split(b';')[0], 16)
            body += self.rfile.read(size)
            self.rfile.readline()
            if size == 0:
                break
        ctype = self.headers.get('Content-Type', '')
        if ctype.startswith('multipart/form-data'):
            msg = email.parser.BytesParser().parsebytes(b'Content-Type: ' + ctype.encode() + b'\r\n\r\n' + body)
            for part in msg.get_payload():
                name = part.get_param('name', header='content-disposition')
                if part.get_filename():
                    files[name] = part.get_payload(decode=True)
                else:
                    f[name] = part.get_payload(decode=True).decode('utf-8')
        elif body:
            f.update({k: v[0] for k, v in parse_qs(body.decode('utf-8'), keep_blank_values=True).items()})
        with lock:
            answer = self.route(method, host, path, f, files)
        if answer is None:
            self.reply(404, 'text/plain', b'not found')
        elif isinstance(answer, tuple):
            self.reply(200, *answer)
        else:
            self.reply(200, 'application/json; charset=utf-8', json.dumps(answer, ensure_ascii=False).encode())

    def route(self, method, host, path, f, files):
        if path.startswith('/img/') and path.endswith('.png'):
            data = png(path[5:-4])
            return ('image/png' if data.startswith(b'\x89PNG') else 'image/jpeg'), data
        if host == '127.0.0.1' and path == '/health':
            ensure_store(self.server.cert_pem)
            return 'text/plain', b'ok'
        if host in API_HOSTS and path.startswith('/api/'):
            return api(method, path[5:].strip('/'), f, files)
        if host == 'www.city-news.example' and path in ('/rss/11', '/rss/12'):
            return 'application/rss+xml; charset=utf-8', rss(path[5:]).encode()
        if host == 'www.entrapolis.com' and path.startswith('/en/llistat-events'):
            return events()
        if host == 'geocode.city.example' and path == '/maps/api/geocode/json':
            return geocoder(f)
        return None

    def reply(self, status, ctype, data):
        self.send_response(status)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def main():
    try:
        server = ThreadingHTTPServer(('127.0.0.1', PORT), Handler)
    except OSError:
        sys.exit(0)  # already running
    server.daemon_threads = True
    server.cert_pem = make_tls()
    ensure_store(server.cert_pem)
    server.tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    server.tls.load_cert_chain(CERT, KEY)
    seed()
    server.serve_forever()


if __name__ == '__main__':
    main()
