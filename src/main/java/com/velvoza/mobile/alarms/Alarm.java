/*
 * An immutable holder for one alarm row of the alarm sheet. Every field, time and state included,
 * is a display-ready string, so nothing is parsed or formatted here.
 */
package com.velvoza.mobile.alarms;

/** An alarm as the alarm sheet shows it: id, title, source (camera) name, time text and state. */
public final class Alarm {
  private final String id;
  private final String title;
  private final String sourceName;
  private final String time;
  private final String state;

  public Alarm(String id, String title, String sourceName, String time, String state) {
    this.id = id;
    this.title = title;
    this.sourceName = sourceName;
    this.time = time;
    this.state = state;
  }

  public String getId() { return id; }
  public String getTitle() { return title; }
  public String getSourceName() { return sourceName; }
  public String getTime() { return time; }
  public String getState() { return state; }
}
