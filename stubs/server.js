// Stand-in for the chatbot SDK's backend server, which cannot be had.
// It computes every answer from what it receives and from data.json:
// bot settings, sessions, chat replies (rules), FAQ answers, flows,
// tables, forms, live-agent teams, plus an agent console for tests.
const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const { Server } = require('socket.io');

const D = require('./data.json');
const PORT = +process.env.PORT || 8080;
const STATIC = { 'bot.png': 'image/png', 'welcome.mp4': 'video/mp4' };
const FILES = {};
for (const f in STATIC) FILES[f] = fs.readFileSync(path.join(__dirname, f));

const responses = {}; // message id -> {responseId, responseType, response}
const tableOf = {}; // response id -> table name
const events = {}; // sessionId -> [{event, payload}]
const forms = []; // submitted forms

const rid = (n) => crypto.randomBytes(n).toString('hex');
const parse = (x) => {
  if (typeof x !== 'string') return x;
  try { return JSON.parse(x); } catch (e) { return x; }
};
const store = (id, responseType, response) =>
  (responses[id] = { responseId: id, responseType, response });

// Table for a selection {enHeading: value}; "All" or absent = no filter.
function table(name, sel = {}) {
  const t = D.tables[name];
  const col = (h) => t.columns.indexOf(h.enHeading);
  const on = (h) => sel[h.enHeading] != null && sel[h.enHeading] !== 'All';
  const match = (r, skip) => t.headings.every((h) =>
    h === skip || !on(h) || r[col(h)] === String(sel[h.enHeading]));
  const dimensions = {};
  for (const h of t.headings) {
    const vals = t.rows.filter((r) => match(r, h)).map((r) => r[col(h)]);
    const set = [...new Set(vals)];
    dimensions[h.enHeading] = set.length > 1 ? ['All', ...set] : set; // "All" only when there is a choice
  }
  return { text: t.text, headings: t.headings, columns: t.columns, dimensions,
    rows: t.rows.filter((r) => match(r)) };
}

function reply(message) {
  const m = String(message == null ? '' : message).toLowerCase();
  const r = D.rules.find((x) => m.includes(x.keyword.toLowerCase()));
  if (!r) return { responseType: 'text', response: 'You said: ' + message };
  if (r.form) return { responseType: 'form', response: D.forms[r.form] };
  if (r.table) return { responseType: 'tabular_info', response: table(r.table), table: r.table };
  return { responseType: r.responseType, response: r.response };
}

// ---- HTTP ----
function send(res, code, obj) {
  const b = JSON.stringify(obj);
  res.writeHead(code, { 'Content-Type': 'application/json', 'Content-Length': Buffer.byteLength(b) });
  res.end(b);
}

function file(res, name) {
  res.writeHead(200, { 'Content-Type': STATIC[name], 'Content-Length': FILES[name].length });
  res.end(FILES[name]);
}

function route(req, res, body) {
  const host = 'http://' + req.headers.host;
  const abs = (x) => (typeof x === 'string' && STATIC[x] ? host + '/' + x : x);
  const p = new URL(req.url, host).pathname.split('/').filter(Boolean).map(decodeURIComponent);
  const get = req.method === 'GET';
  const post = req.method === 'POST';

  if (get && p.length === 1 && STATIC[p[0]]) return file(res, p[0]);
  if (get && p[0] === 'bots' && p.length === 2) {
    const b = D.bots[p[1]];
    if (!b) return send(res, 404, { error: 'unknown bot' });
    return send(res, 200, { botId: p[1], ...b, botImage: abs(b.botImage),
      welcomeData: b.welcomeData.map((w) => ({ type: w.type, data: abs(w.data) })) });
  }
  if (post && p[0] === 'sessions' && p.length === 1) {
    if (!D.bots[body.botId]) return send(res, 404, { error: 'unknown bot' });
    return send(res, 200, { sessionId: crypto.randomUUID(), label: 'guest-' + rid(3),
      sessionInfo: JSON.stringify({ botId: body.botId, extras: body.extras }) });
  }
  if (get && p[0] === 'responses' && p.length === 2) {
    const r = responses[p[1]];
    return r ? send(res, 200, r) : send(res, 404, { error: 'no response' });
  }
  if (post && p[0] === 'forms' && p.length === 1) {
    if (!D.forms[body.inputId]) return send(res, 500, { error: 'unknown form' });
    forms.push(body);
    return send(res, 200, { ok: true });
  }
  if (get && p[0] === 'forms' && p.length === 1) return send(res, 200, forms);
  if (p[0] === 'agent' && p.length === 3 && post) {
    const n = io.sockets.adapter.rooms.get(p[1])?.size || 0;
    io.to(p[1]).emit(p[2], body);
    return send(res, 200, { sent: n });
  }
  if (p[0] === 'agent' && p.length === 2 && get) return send(res, 200, events[p[1]] || []);
  send(res, 404, { error: 'not found' });
}

const server = http.createServer((req, res) => {
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => {
    const s = Buffer.concat(chunks).toString();
    try { route(req, res, s.trim() ? JSON.parse(s) : {}); } catch (e) { send(res, 500, { error: String(e) }); }
  });
});

// ---- Socket.io ----
// Each handler gets the parsed payload; what it returns (if not undefined) is
// passed to the ack, otherwise the ack is called with no arguments.
const H = {
  chat(p) {
    const r = reply(p.message);
    store(p.id, r.responseType, r.response);
    if (r.table) tableOf[p.id] = r.table;
  },
  tab_info(p) {
    const name = tableOf[p.key];
    if (name) store(p.key, 'tabular_info', table(name, (p.selectedDimensions || {}).rows || {}));
  },
  faqchat(p) {
    const a = D.faqs[p.question];
    store(p.id, 'text', a != null ? a : 'No answer for: ' + p.question);
  },
  flow(p, sock, hs) {
    const sid = p.sessionId || hs, f = D.flows[p.flow];
    if (f !== 'agent') return void store(p.chatId, 'text', f != null ? f : 'No flow: ' + p.flow);
    store(p.chatId, 'text', 'Choose a team');
    sock.emit('user_reply', { sessionId: sid, responseType: 'agent_team', response: 'Choose a team',
      data: { sessionId: sid, teamList: D.teams.map((t) => ({ team: t.team, traslatedTeam: t.translatedTeam })) } });
  },
  agent_team(p, sock, hs) {
    const sid = p.sessionId || hs, team = (p.message || {}).team;
    const t = D.teams.find((x) => x.team === team);
    const u = 'u-' + sid;
    if (!t || !t.online) {
      sock.emit('user_reply', { sessionId: sid, responseType: 'live_agents_unavailable', response: D.away,
        data: { sessionId: sid, currentSessionId: sid, channel: 'android', userIntId: u, userId: u, userTeam: team } });
    } else {
      sock.emit('user_reply', { sessionId: sid, responseType: 'live_agents_queued',
        response: `You are in the queue for ${team}.`,
        data: { sessionId: sid, room: 'room-' + sid, chatId: 'chat-' + sid, userIntId: u } });
    }
  },
  get_bussiness_away_form: (p) => D.forms[p.formId] || null,
  // agent_chat, join_me_here, save_bussiness_away_form_data: recorded and acked only.
};

const io = new Server(server);
io.on('connection', (sock) => {
  const sid = String(sock.handshake.query.sessionId || '');
  sock.join(sid);
  sock.onAny((event, ...args) => {
    const ack = typeof args[args.length - 1] === 'function' ? args.pop() : null;
    const p = parse(args[0]);
    (events[sid] = events[sid] || []).push({ event, payload: p === undefined ? null : p });
    let out;
    try { if (H[event]) out = H[event](p || {}, sock, sid); } catch (e) { console.error(event, e); }
    if (ack) out === undefined ? ack() : ack(out);
  });
});

server.listen(PORT, '127.0.0.1', () => console.log(`openbot-stub listening on http://127.0.0.1:${PORT}`));
