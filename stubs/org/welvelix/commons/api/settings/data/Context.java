/*
 * Stand-in for the platform's setting context, which can't be had here.
 */
package org.welvelix.commons.api.settings.data;

/**
 * Whose a setting is: here only the global context, shared by all the users.
 */
public enum Context {
  GLOBAL
}
