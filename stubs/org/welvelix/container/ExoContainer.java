/*
 * Stand-in for the platform's component container, which can't be had here: one container for the whole JVM, holding
 * the component instances registered under their type. It starts with the settings and the codec that the platform
 * would configure.
 */
package org.welvelix.container;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.welvelix.commons.api.settings.SettingService;
import org.welvelix.web.security.codec.AESCodec;
import org.welvelix.web.security.codec.AbstractCodec;

/**
 * The component container of the node.
 */
public class ExoContainer {

  private static final ExoContainer INSTANCE = new ExoContainer();

  private final Map<Class<?>, Object> components = new ConcurrentHashMap<>();

  private ExoContainer() {
    registerComponentInstance(SettingService.class, new SettingService());
    registerComponentInstance(AbstractCodec.class, new AESCodec());
  }

  /**
   * @return the container of this JVM
   */
  public static ExoContainer getInstance() {
    return INSTANCE;
  }

  /**
   * Registers a component, replacing the one registered under the same type.
   */
  public <T> void registerComponentInstance(Class<T> type, T instance) {
    components.put(type, instance);
  }

  /**
   * @return the component registered under this type, or null
   */
  public <T> T getComponentInstanceOfType(Class<T> type) {
    return type.cast(components.get(type));
  }

}
