/*
 * Stand-in for the platform's setting value, which can't be had here.
 */
package org.welvelix.commons.api.settings;

/**
 * A value of the settings.
 */
public class SettingValue<T> {

  private final T value;

  private SettingValue(T value) {
    this.value = value;
  }

  public static SettingValue<String> create(String value) {
    return new SettingValue<>(value);
  }

  public T getValue() {
    return value;
  }

}
