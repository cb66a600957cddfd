/*
 * Stand-in for the platform's settings service, which can't be had here: the settings are kept in memory, so they
 * live as long as the node and are not shared with the other nodes.
 */
package org.welvelix.commons.api.settings;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.welvelix.commons.api.settings.data.Context;
import org.welvelix.commons.api.settings.data.Scope;

/**
 * Stores setting values by context, scope and key.
 */
public class SettingService {

  private final Map<List<Object>, SettingValue<?>> values = new ConcurrentHashMap<>();

  /**
   * Stores a value, replacing the one stored under the same context, scope and key.
   */
  public void set(Context context, Scope scope, String key, SettingValue<?> value) {
    values.put(List.of(context, scope, key), value);
  }

  /**
   * @return the value stored under this context, scope and key, or null
   */
  public SettingValue<?> get(Context context, Scope scope, String key) {
    return values.get(List.of(context, scope, key));
  }

}
