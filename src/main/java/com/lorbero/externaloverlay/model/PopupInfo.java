/*
 * Holds one popup's display texts, read once from a Bundle at construction, along with three state
 * flags that start false. The pending, confirmed and expanded flags are changed only through their
 * setters. The adapter reads the getters and has-checks at bind time to choose texts, sizes and
 * which containers are visible.
 */
package com.lorbero.externaloverlay.model;

import android.os.Bundle;
import android.util.Log;

public class PopupInfo {
  private String key;
  private Bundle data;
  private Bundle config;
  private String name;
  private String message;
  private String messageBold;
  private String messageLong;
  private String infoText;
  private String orderType;
  private boolean pending = false;
  private boolean confirmed = false;
  private boolean expanded = false;
  private boolean boldText = false;

  /**
   * data must be non-null because the log line reads it first. A missing string key leaves its
   * field null, which the has methods treat as absent, and a missing bold_text key reads as false.
   */
  public PopupInfo(String key, Bundle data, Bundle config) {
    Log.d("RNExternalOverlay", "NAME - " + data.getString("name"));
    this.key = key;
    this.data = data;
    this.config = config;
    this.message = data.getString("message");
    this.messageBold = data.getString("message_bold");
    this.messageLong = data.getString("message_long");
    this.infoText = data.getString("info_text");
    this.orderType = data.getString("order_type");
    this.boldText = data.getBoolean("bold_text");
    this.name = data.getString("name");
  }

  public String getKey() {
    return key;
  }

  public boolean isPending() {
    return pending;
  }

  public void setPending(boolean pending) {
    this.pending = pending;
  }

  public boolean isConfirmed() {
    return confirmed;
  }

  public void setConfirmed(boolean confirmed) {
    this.confirmed = confirmed;
  }

  public String getName() { return name; }

  public String getMessage() {
    return this.message;
  }

  public String getMessageBold() {
    return this.messageBold;
  }

  /**
   * Only null counts as absent; an empty string is reported as present.
   */
  public boolean hasMessageBold() {
    return this.messageBold != null;
  }

  public boolean isBoldText() {
    return this.boldText;
  }

  public String getMessageLong() {
    return this.messageLong;
  }

  public boolean hasMessageLong() {
    return this.messageLong != null;
  }

  public String getInfoText() { return this.infoText; }
  public String getOrderTypeText() { return this.orderType; }

  public boolean hasInfoText() { return this.infoText != null; }
  public boolean hasOrderTypeText() { return this.orderType != null; }

  public boolean isExpanded() {
    return expanded;
  }

  public void setExpanded(boolean expanded) {
    this.expanded = expanded;
  }
}
