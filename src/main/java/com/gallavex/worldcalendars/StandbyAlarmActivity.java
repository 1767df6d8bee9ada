package com.gallavex.worldcalendars;

/** Alarm screen entered in standby mode. */
public final class StandbyAlarmActivity extends EventAlarmActivity {
  /**
   * Its only change from the base activity: it reports standby entry.
   */
  @Override boolean standbyEntry() { return true; }
}
