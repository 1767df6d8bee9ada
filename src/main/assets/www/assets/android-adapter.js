// The only code that calls the Java interface (window.WorldCalendarsAndroid). The Java side
// signals back through window.WorldCalendarsPage.signal(kind, value).
(function () {
  'use strict';
  const bridge = window.WorldCalendarsAndroid;
  const listeners = {};
  function call(name, ...args) {
    if (!bridge || typeof bridge[name] !== 'function') return undefined;
    return bridge[name](...args);
  }
  window.WorldCalendarsPage = {
    signal(kind, value) { (listeners[kind] || []).forEach((listener) => listener(value)); }
  };
  window.Android = {
    on(kind, listener) { (listeners[kind] = listeners[kind] || []).push(listener); },
    phoneStatus() { return JSON.parse(call('phoneStatus') || '{}'); },
    phoneAction(what) { call('phoneAction', what); },
    phoneBegin(length, initial) { return call('phoneBegin', length, initial) === true; },
    phoneAppend(chunk) { return call('phoneAppend', chunk) === true; },
    phoneCommit() { return call('phoneCommit') === true; },
    manual(key) { return JSON.parse(call('manual', key) || '{}'); },
    openManual(key, page) { call('openManual', key, page || 0); },
    target() { const value = call('target'); return value ? JSON.parse(value) : null; },
    acknowledgeStopped(token) { call('acknowledgeStopped', token); },
    quickWindow() { return call('quickWindow') === true; },
    locale() { return call('locale') || navigator.language; },
    publishWidget(projection, initial) { call('publishWidget', JSON.stringify(projection), initial); },
    replaceReminders(plan) { call('replaceReminders', JSON.stringify(plan)); },
    storeDraft(form) { return call('storeDraft', form ? JSON.stringify(form) : ''); },
    openFull(form) { return call('openFull', JSON.stringify(form)) === true; },
    close() { call('close'); },
    notificationStatus() { return JSON.parse(call('notificationStatus') || '{}'); },
    notifications(what) { call('notifications', what); },
    timedTestAlarm() { return call('timedTestAlarm') === true; },
    alarmSettings() { return JSON.parse(call('alarmSettings') || '{}'); },
    setAlarmSetting(what, on) { call('setAlarmSetting', what, on); },
    openAlarmSetting(what) { call('openAlarmSetting', what); },
    languages() { return JSON.parse(call('languages') || '[]'); },
    language() { return call('language') || 'en'; },
    setLanguage(tag) { return call('setLanguage', tag) === true; },
    exportAgenda(agenda) { return call('exportAgenda', JSON.stringify(agenda)) === true; },
    importAgenda() { call('importAgenda'); },
    keepAgenda(agenda) { call('keepAgenda', JSON.stringify(agenda)); },
    updateStatus() { return JSON.parse(call('updateStatus') || '{}'); },
    updateAction(what, code) { call('updateAction', what, code || 0); },
    dayColours() { return call('dayColours') || ''; },
    writeDayColours(expected, value) { return call('writeDayColours', expected, value) === true; }
  };
})();
