/*
 * Stand-in for the platform's conversation state, which can't be had here: the state of the current thread, that the
 * identity filter sets for each request.
 */
package org.welvelix.services.security;

/**
 * The identity of the user the current thread serves.
 */
public class ConversationState {

  private static final ThreadLocal<ConversationState> CURRENT = new ThreadLocal<>();

  private final Identity identity;

  public ConversationState(Identity identity) {
    this.identity = identity;
  }

  /**
   * @return the state of the current thread, or null
   */
  public static ConversationState getCurrent() {
    return CURRENT.get();
  }

  /**
   * Sets the state of the current thread; null clears it.
   */
  public static void setCurrent(ConversationState state) {
    if (state == null) {
      CURRENT.remove();
    } else {
      CURRENT.set(state);
    }
  }

  public Identity getIdentity() {
    return identity;
  }

}
