/*
 * Stand-in for the platform's identity filter, which can't be had here: the user the servlet container signed in
 * becomes the ConversationState of the request's thread.
 */
package org.welvelix.services.security;

import java.io.IOException;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Sets the conversation state of the signed-in user for the request, and clears it after.
 */
public class ConversationStateFilter implements Filter {

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
                                                                                            ServletException {
    String userId = ((HttpServletRequest) request).getRemoteUser();
    ConversationState.setCurrent(userId == null ? null : new ConversationState(new Identity(userId, List.of(), List.of())));
    try {
      chain.doFilter(request, response);
    } finally {
      ConversationState.setCurrent(null);
    }
  }

}
