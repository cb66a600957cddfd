/*
 * Stand-in for the platform's setting scope, which can't be had here.
 */
package org.welvelix.commons.api.settings.data;

/**
 * Which part of the platform a setting belongs to.
 */
public record Scope(String id) {
}
