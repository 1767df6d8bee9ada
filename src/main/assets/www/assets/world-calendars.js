// The calendar and the personal agenda. Talks to Java only through window.Android
// (android-adapter.js).
(function () {
  'use strict';
  const STORE = 'wc-personal-agenda';
  const COLOURS = { wine: '#913659', red: '#b72937', pink: '#bc3f84', orange: '#c45b0b', gold: '#856000',
    yellow: '#f2cf39', green: '#29714b', teal: '#007a78', blue: '#246d9b', indigo: '#47489e',
    violet: '#754298', slate: '#566c7e' };
  const LAST = '2200-12-31';
  const $ = (id) => document.getElementById(id);
  const form = $('composer');
  let locale = Android.locale();
  const quick = Android.quickWindow();
  let agenda = load();
  let month = new Date();
  let chosen = iso(new Date());
  let editing = null; // {mode: 'add'|'edit', id, base}
  let marked = [];

  function iso(date) {
    return date.getFullYear().toString().padStart(4, '0') + '-' + String(date.getMonth() + 1).padStart(2, '0')
      + '-' + String(date.getDate()).padStart(2, '0');
  }
  function parse(day) { const [y, m, d] = day.split('-').map(Number); const date = new Date(y, m - 1, d); date.setFullYear(y); return date; }
  function addDays(day, count) { const date = parse(day); date.setDate(date.getDate() + count); return iso(date); }
  function empty() { return { schema: 4, app: 'GALLAVEX World Calendars', type: 'personal-agenda', events: [] }; }
  function load() {
    try {
      const stored = JSON.parse(localStorage.getItem(STORE));
      if (stored && stored.schema === 4 && Array.isArray(stored.events)) return stored;
    } catch (ignored) { /* a damaged copy starts empty */ }
    return empty();
  }
  function until(event) {
    if (event.until) return event.until;
    const five = addDays(event.iso, 5 * 366);
    return five > LAST ? LAST : five;
  }
  /** The event's days from first to last, at most limit of them. */
  function occurrences(event, first, last, limit) {
    const out = [];
    const end = event.repeat === 'none' ? event.iso : (until(event) < last ? until(event) : last);
    if (event.repeat === 'none') { if (event.iso >= first && event.iso <= last) out.push(event.iso); return out; }
    const start = parse(event.iso);
    for (let step = 0; out.length < limit; step++) {
      let day;
      if (event.repeat === 'days') day = addDays(event.iso, step * Number(event.every));
      else {
        // A day that the month lacks (the 31st, 29 February) is skipped, as the widget skips it.
        const date = parse(event.iso);
        date.setFullYear(start.getFullYear(), start.getMonth() + (event.repeat === 'monthly' ? step : 12 * step), 1);
        date.setDate(start.getDate());
        if (date.getDate() !== start.getDate()) continue;
        day = iso(date);
      }
      if (day > end) break;
      if (day >= first) out.push(day);
    }
    return out;
  }
  function eventsOn(day) {
    return agenda.events.filter((event) => occurrences(event, day, day, 1).length)
      .sort((a, b) => (a.allDay ? '' : a.time).localeCompare(b.allDay ? '' : b.time));
  }

  /** The widget's projection: WidgetAgenda's schema 1. */
  function projection() {
    return { schema: 1, events: agenda.events.map((event) => {
      const row = { key: event.id, title: event.label, time: event.allDay ? '' : event.time, color: event.color, iso: event.iso };
      const day = Number(event.iso.slice(8));
      if (event.repeat === 'days') Object.assign(row, { stepDays: Number(event.every), until: until(event) });
      if (event.repeat === 'monthly') Object.assign(row, { freq: 'monthly', day, until: until(event) });
      if (event.repeat === 'yearly') Object.assign(row, { freq: 'yearly', month: Number(event.iso.slice(5, 7)), day, until: until(event) });
      return row;
    }) };
  }
  /** The reminder plan: ReminderStore's groups, with their dates expanded. */
  function plan() {
    const from = addDays(iso(new Date()), -1);
    return agenda.events.filter((event) => event.minutes !== null).map((event) => ({
      id: event.id, title: event.label, time: event.allDay ? '09:00' : event.time, minutes: event.minutes,
      dates: occurrences(event, from, LAST, 2000), alertMode: event.alert,
      displayTime: event.allDay ? '' : event.time, color: event.color
    }));
  }
  /** The same projection for the phone calendar, in chunks the interface takes. */
  function sharePhone(initial) {
    const text = JSON.stringify(projection());
    if (!Android.phoneBegin(text.length, initial)) return;
    for (let at = 0; at < text.length; at += 24000) {
      if (!Android.phoneAppend(text.slice(at, at + 24000))) return;
    }
    Android.phoneCommit();
  }
  function handOn(initial) {
    Android.publishWidget(projection(), initial);
    sharePhone(initial);
    Android.replaceReminders(plan());
    Android.keepAgenda(agenda);
  }
  function store() {
    localStorage.setItem(STORE, JSON.stringify(agenda));
    handOn(false);
  }
  function say(text) { $('message').textContent = text; }

  function render() {
    const title = new Intl.DateTimeFormat(locale, { month: 'long', year: 'numeric' });
    $('caption').textContent = title.format(month);
    const grid = $('grid');
    grid.textContent = '';
    const weekday = new Intl.DateTimeFormat(locale, { weekday: 'short' });
    const first = new Date(month.getFullYear(), month.getMonth(), 1);
    first.setFullYear(month.getFullYear());
    const start = addDays(iso(first), -((first.getDay() + 6) % 7));
    for (let i = 0; i < 7; i++) {
      const head = document.createElement('div');
      head.className = 'head';
      head.textContent = weekday.format(parse(addDays(start, i)));
      grid.appendChild(head);
    }
    const today = iso(new Date());
    const dayMarks = marks();
    for (let i = 0; i < 42; i++) {
      const day = addDays(start, i);
      if (i % 7 === 0 && i > 0 && parse(day).getMonth() !== month.getMonth()) break;
      const cell = document.createElement('button');
      cell.textContent = String(Number(day.slice(8)));
      cell.dataset.day = day;
      if (parse(day).getMonth() !== month.getMonth()) cell.classList.add('other');
      if (day === today) cell.classList.add('today');
      if (day === chosen) cell.classList.add('chosen');
      for (const event of eventsOn(day).slice(0, 3)) {
        const dot = document.createElement('span');
        dot.className = 'dot';
        dot.textContent = '●';
        dot.style.color = COLOURS[event.color] || COLOURS.blue;
        cell.appendChild(dot);
      }
      const mark = dayMarks[day];
      if (mark) {
        const tint = mark.colour + Math.round((100 - mark.transparency) * 2.55).toString(16).padStart(2, '0');
        if (mark.mode !== 'border') cell.style.background = tint;
        if (mark.mode !== 'fill') cell.style.border = '3px solid ' + mark.colour;
      }
      cell.addEventListener('click', () => choose(day));
      grid.appendChild(cell);
    }
    $('dayTitle').textContent = new Intl.DateTimeFormat(locale, { dateStyle: 'full' }).format(parse(chosen));
    const list = $('events');
    list.textContent = '';
    for (const event of eventsOn(chosen)) {
      const item = document.createElement('li');
      item.dataset.id = event.id;
      if (marked.includes(event.id)) item.classList.add('target');
      item.textContent = (event.allDay ? '' : event.time + ' ') + event.label;
      item.style.borderLeft = '6px solid ' + (COLOURS[event.color] || COLOURS.blue);
      item.addEventListener('click', () => compose({ mode: 'edit', id: event.id, base: event }));
      list.appendChild(item);
    }
  }
  function choose(day) {
    chosen = day;
    month = parse(day);
    render();
    if (!editing) Android.storeDraft(draft());
  }

  /** The composer as HomeWidgetBridge.form checks it. */
  function draft() {
    if (!editing) return { day: chosen, mode: 'list', dirty: false, fields: {} };
    const fields = {};
    for (const field of form.elements) if (field.name) fields[field.name] = field.type === 'checkbox' ? String(field.checked) : field.value;
    const value = { day: chosen, mode: editing.mode, dirty: true, fields };
    if (editing.mode === 'edit') Object.assign(value, { id: editing.id, base: editing.base });
    return value;
  }
  function compose(state, fields) {
    editing = state;
    const base = state.base || {};
    const values = fields || {
      title: base.label || '', day: base.iso || chosen, allDay: String(!!base.allDay), time: base.time || '09:00',
      color: base.color || 'blue', minutes: base.minutes === null || base.minutes === undefined ? '' : String(base.minutes),
      alert: base.alert || 'notification', repeat: base.repeat || 'none', every: String(base.every || 1), until: base.until || ''
    };
    for (const field of form.elements) {
      if (!field.name || !(field.name in values)) continue;
      if (field.type === 'checkbox') field.checked = values[field.name] === 'true'; else field.value = values[field.name];
    }
    $('delete').hidden = state.mode !== 'edit';
    $('composerBox').hidden = false;
    say('');
  }
  function closeComposer() {
    editing = null;
    $('composerBox').hidden = true;
    Android.storeDraft(draft());
  }
  function submit(event) {
    event.preventDefault();
    const title = form.elements.title.value.trim();
    if (!title) { say('Enter a title.'); return; }
    if (editing.mode !== 'edit' && agenda.events.length >= 100) { say('The agenda holds at most 100 events.'); return; }
    const day = form.elements.day.value;
    if (!/^\d{4}-\d{2}-\d{2}$/.test(day) || day < '1700-01-01' || day > LAST) { say('Choose a day.'); return; }
    const allDay = form.elements.allDay.checked;
    const time = form.elements.time.value;
    if (!allDay && !/^([01]\d|2[0-3]):[0-5]\d$/.test(time)) { say('Choose a time or all day.'); return; }
    const minutes = form.elements.minutes.value === '' ? null : Number(form.elements.minutes.value);
    if (minutes !== null && !(Number.isInteger(minutes) && minutes >= 0 && minutes <= 525600)) { say('Reminder minutes run from 0 to 525600.'); return; }
    const repeat = form.elements.repeat.value;
    const every = Number(form.elements.every.value);
    if (repeat === 'days' && !(Number.isInteger(every) && every >= 1 && every <= 2562)) { say('Repeat every 1 to 2562 days.'); return; }
    const untilDay = form.elements.until.value;
    if (untilDay && untilDay < day) { say('The repeat ends before it starts.'); return; }
    const saved = { id: editing.mode === 'edit' ? editing.id : 'e' + Date.now().toString(36) + Math.random().toString(36).slice(2, 8),
      label: title, iso: day, calendar: 'gregorian', allDay, time: allDay ? '' : time, color: form.elements.color.value,
      minutes, alert: form.elements.alert.value, repeat, every: repeat === 'days' ? every : 1, until: repeat === 'none' ? '' : untilDay };
    agenda.events = agenda.events.filter((other) => other.id !== saved.id).concat([saved]);
    chosen = day;
    closeComposer();
    store();
    choose(day);
  }
  function remove() {
    agenda.events = agenda.events.filter((other) => other.id !== editing.id);
    closeComposer();
    store();
    render();
  }
  /** Goes where a reminder, a stopped alarm or the widget asks. */
  function arrive() {
    const target = Android.target();
    if (!target) return;
    marked = [];
    if (target.events) {
      marked = target.events.map((event) => event.id);
      choose(target.events[0].day);
      Android.acknowledgeStopped(target.token);
      return;
    }
    if (target.id) marked = [target.id];
    choose(target.day);
    if (target.draft && target.draft.mode !== 'list') {
      compose({ mode: target.draft.mode, id: target.draft.id, base: target.draft.base }, target.draft.fields);
    } else if (target.add) {
      compose({ mode: 'add' });
    }
  }

  /** Day colours: DayColourStore's document, written whole with compare-and-set. */
  function colours() {
    const stored = Android.dayColours();
    try { if (stored) return { text: stored, value: JSON.parse(stored) }; } catch (ignored) { /* kept as it is */ }
    return { text: stored, value: { schema: 1, marks: {}, levels: {}, recent: [], favourites: [], profiles: {} } };
  }
  function marks() { return colours().value.marks || {}; }
  function colourDay(mark) {
    for (let attempt = 0; attempt < 2; attempt++) {
      const current = colours();
      if (mark) current.value.marks[chosen] = mark; else delete current.value.marks[chosen];
      if (Android.writeDayColours(current.text, JSON.stringify(current.value))) { say(''); render(); return; }
    }
    say('The day colour could not be saved.');
  }
  function refreshSettings() {
    const status = Android.notificationStatus();
    $('notificationStatus').textContent = 'Reminders: ' + status.reminders + ' · Alarms: ' + status.alarms;
    const alarm = Android.alarmSettings();
    $('toneLabel').textContent = alarm.tone;
    for (const box of document.querySelectorAll('[data-setting]')) box.checked = !!alarm[box.dataset.setting];
    $('alarmReport').textContent = 'Playback: ' + alarm.playback + '. ' + (alarm.dndHidesAlarm ? 'Do Not Disturb hides alarms. ' : '') + alarm.report;
    const language = $('language');
    language.textContent = '';
    for (const tag of Android.languages()) {
      const option = document.createElement('option');
      option.value = tag;
      option.textContent = new Intl.DisplayNames([tag], { type: 'language' }).of(tag);
      language.appendChild(option);
    }
    language.value = Android.language();
  }
  $('markApply').addEventListener('click', () => colourDay({ colour: $('markColour').value,
    transparency: Math.max(0, Math.min(100, Math.round(Number($('markTransparency').value)))), mode: $('markMode').value }));
  $('markClear').addEventListener('click', () => colourDay(null));
  for (const button of document.querySelectorAll('[data-notify]')) button.addEventListener('click', () => Android.notifications(button.dataset.notify));
  $('timedTest').addEventListener('click', () => say(Android.timedTestAlarm() ? 'A test alarm rings in 15 seconds.' : 'The test alarm could not be set. Allow notifications and alarms.'));
  for (const button of document.querySelectorAll('[data-open]')) button.addEventListener('click', () => Android.openAlarmSetting(button.dataset.open));
  for (const box of document.querySelectorAll('[data-setting]')) box.addEventListener('change', () => { Android.setAlarmSetting(box.dataset.setting, box.checked); refreshSettings(); });
  $('language').addEventListener('change', () => { if (!Android.setLanguage($('language').value)) say('That language is not available.'); });
  $('export').addEventListener('click', () => say(Android.exportAgenda(agenda) ? '' : 'The agenda is too large to export.'));
  $('import').addEventListener('click', () => Android.importAgenda());
  Android.on('imported', (text) => {
    const incoming = JSON.parse(text);
    agenda = { schema: 4, app: incoming.app, type: incoming.type, events: incoming.events.map((event) => Object.assign(
      { calendar: 'gregorian', allDay: !event.time, time: '', color: 'blue', minutes: null, alert: 'notification', repeat: 'none', every: 1, until: '' }, event)) };
    store();
    render();
    say('Imported ' + agenda.events.length + ' events.');
  });
  Android.on('importFailed', say);
  function refreshUpdates() {
    const update = Android.updateStatus();
    const result = { available: 'Version ' + update.newerName + ' is available.', current: 'This is the latest version.',
      incompatible: 'The new version needs a newer Android.', failed: 'The update check failed.' }[update.manualResult];
    $('updateStatus').textContent = 'Installed ' + (update.installedName || '') + '. '
      + (update.checking ? 'Checking…' : result || (update.offerName ? 'Version ' + update.offerName + ' is available.' : ''));
    $('updateDaily').checked = !!update.enabled;
  }
  $('updateDaily').addEventListener('change', () => Android.updateAction($('updateDaily').checked ? 'enable' : 'disable'));
  for (const button of document.querySelectorAll('[data-update]')) {
    button.addEventListener('click', () => Android.updateAction(button.dataset.update, Android.updateStatus().offerCode));
  }
  Android.on('updates', refreshUpdates);
  if (!quick) refreshUpdates();
  for (const key of ['guide', 'history', 'atlas']) {
    const manual = Android.manual(key);
    if (manual.error || !manual.title) continue;
    const item = document.createElement('li');
    const open = document.createElement('button');
    open.textContent = 'Open';
    open.addEventListener('click', () => Android.openManual(key));
    item.append(manual.title + ' (' + manual.pages + ' pages, ' + manual.version + ') ', open);
    $('manuals').append(item);
  }
  function refreshPhone() {
    const phone = Android.phoneStatus();
    $('phoneStatus').textContent = (phone.enabled ? 'Sharing to ' + phone.name + ', ' + phone.linked + ' events linked. '
      : 'Not sharing. ') + (phone.permission === 'granted' ? '' : 'Calendar access: ' + phone.permission + '. ')
      + (phone.message || '');
  }
  for (const button of document.querySelectorAll('[data-phone]')) {
    button.addEventListener('click', () => Android.phoneAction(button.dataset.phone));
  }
  Android.on('phoneCalendar', refreshPhone);
  Android.on('phoneProjection', (force) => sharePhone(!force));
  if (!quick) refreshPhone();
  Android.on('notifications', refreshSettings);
  Android.on('alarmSettings', refreshSettings);
  Android.on('language', () => { locale = Android.locale(); render(); refreshSettings(); });

  const colour = form.elements.color;
  for (const name of Object.keys(COLOURS)) {
    const option = document.createElement('option');
    option.value = name;
    option.textContent = name;
    colour.appendChild(option);
  }
  $('previous').addEventListener('click', () => { month = new Date(month.getFullYear(), month.getMonth() - 1, 1); render(); });
  $('next').addEventListener('click', () => { month = new Date(month.getFullYear(), month.getMonth() + 1, 1); render(); });
  $('add').addEventListener('click', () => compose({ mode: 'add' }));
  $('cancel').addEventListener('click', closeComposer);
  $('delete').addEventListener('click', remove);
  form.addEventListener('submit', submit);
  form.addEventListener('input', () => Android.storeDraft(draft()));
  if (quick) {
    document.querySelector('header').hidden = true;
    $('grid').hidden = true;
    $('full').hidden = false;
    $('close').hidden = false;
    $('full').addEventListener('click', () => Android.openFull(draft()));
    $('close').addEventListener('click', () => Android.close());
  }
  Android.on('target', arrive);
  Android.on('widgetFailed', () => say('The widget could not be updated.'));
  Android.on('reminders', (saved) => { if (!saved) say('The reminders could not be saved.'); });
  if (quick) $('settings').hidden = true; else refreshSettings();
  render();
  arrive();
  handOn(true);
})();
