/*
 * Stand-in for the platform's identity of a signed-in user, which can't be had here.
 */
package org.welvelix.services.security;

import java.util.Collection;

/**
 * A signed-in user. Its groups and roles are not kept: nothing here reads them.
 */
public class Identity {

  private final String userId;

  public Identity(String userId, Collection<String> memberships, Collection<String> roles) {
    this.userId = userId;
  }

  public String getUserId() {
    return userId;
  }

}
