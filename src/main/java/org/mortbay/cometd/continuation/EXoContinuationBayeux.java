package org.mortbay.cometd.continuation;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.cometd.bayeux.server.BayeuxServer;
import org.cometd.bayeux.server.ServerChannel;
import org.cometd.bayeux.server.ServerMessage;
import org.cometd.bayeux.server.ServerSession;
import org.cometd.oort.Oort;
import org.cometd.oort.Seti;
import org.cometd.server.BayeuxServerImpl;
import org.cometd.server.DefaultSecurityPolicy;

/**
 * The Bayeux server of a node: it gives each user a token, lets in the users who present it, and tracks the sessions
 * of the connected users.
 */
public class EXoContinuationBayeux extends BayeuxServerImpl {

  private static final SecureRandom              RANDOM   = new SecureRandom();

  /** The token of each user. */
  private final Map<String, String>              tokens   = new ConcurrentHashMap<>();

  /** The session ids of each connected user; a user is removed with its last session. */
  private final Map<String, Set<String>>         users    = new ConcurrentHashMap<>();

  /** The user of each session id. */
  private final Map<String, String>              sessions = new ConcurrentHashMap<>();

  private volatile Oort                          oort;

  private volatile Seti                          seti;

  private volatile boolean                       oortTrusted;

  /**
   * @return the token of the user, drawn at random on the first call and the same on every later call
   */
  public String getUserToken(String userId) {
    return tokens.computeIfAbsent(userId, id -> {
      byte[] token = new byte[32];
      RANDOM.nextBytes(token);
      return Base64.getUrlEncoder().withoutPadding().encodeToString(token);
    });
  }

  /**
   * @return true when the token is the one this server gave to the user
   */
  boolean isUserToken(String userId, String token) {
    String expected = tokens.get(userId);
    return expected != null && token != null
        && MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), token.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * @return the ids of the users having at least one session
   */
  public Set<String> getConnectedUserIds() {
    return Collections.unmodifiableSet(users.keySet());
  }

  /**
   * @return the session ids of the user, empty when it is not connected
   */
  public Set<String> getClientIds(String userId) {
    return users.getOrDefault(userId, Collections.emptySet());
  }

  /**
   * @return true when the session of this id belongs to the user
   */
  public boolean isSubscribed(String userId, String clientId) {
    return getClientIds(userId).contains(clientId);
  }

  /**
   * Records the session under the user. Each change of a user's sessions is made under the lock of that user's entry,
   * so a session that opens while another one of the same user closes is never lost.
   */
  void addUserSession(String userId, String clientId) {
    users.compute(userId, (id, clientIds) -> {
      Set<String> result = clientIds == null ? ConcurrentHashMap.newKeySet() : clientIds;
      result.add(clientId);
      sessions.put(clientId, userId);
      return result;
    });
  }

  /**
   * Removes the session from its user, and the user with its last session.
   *
   * @return the user the session belonged to, or null when it belonged to none
   */
  String removeUserSession(String clientId) {
    String userId = sessions.get(clientId);
    if (userId == null) {
      return null;
    }
    boolean[] removed = new boolean[1];
    users.computeIfPresent(userId, (id, clientIds) -> {
      removed[0] = sessions.remove(clientId, userId);
      clientIds.remove(clientId);
      return clientIds.isEmpty() ? null : clientIds;
    });
    return removed[0] ? userId : null;
  }

  public Oort getOort() {
    return oort;
  }

  public void setOort(Oort oort) {
    this.oort = oort;
  }

  public Seti getSeti() {
    return seti;
  }

  public void setSeti(Seti seti) {
    this.seti = seti;
  }

  /**
   * @return true when the peers of the cluster are let in, false on a new bayeux
   */
  public boolean isOortTrusted() {
    return oortTrusted;
  }

  public void setOortTrusted(boolean oortTrusted) {
    this.oortTrusted = oortTrusted;
  }

  /**
   * Lets in the users with their token, the peers of a trusted cluster and the sessions of the server itself.
   */
  public static class EXoSecurityPolicy extends DefaultSecurityPolicy implements ServerSession.RemovedListener {

    private final EXoContinuationBayeux bayeux;

    public EXoSecurityPolicy(EXoContinuationBayeux bayeux) {
      this.bayeux = bayeux;
    }

    @Override
    public boolean canHandshake(BayeuxServer server, ServerSession session, ServerMessage message) {
      Map<String, Object> ext = message.getExt();
      if (ext != null && ext.containsKey(Oort.EXT_OORT_FIELD)) {
        // A peer, or whoever claims to be one: only the secret of the cluster lets it in.
        Oort oort = bayeux.getOort();
        return bayeux.isOortTrusted() && oort != null && oort.isOortHandshake(message);
      }
      Object userId = message.get("exoId");
      Object token = message.get("exoToken");
      if (userId instanceof String && token instanceof String && bayeux.isUserToken((String) userId, (String) token)) {
        bayeux.addUserSession((String) userId, session.getId());
        session.addListener(this);
        Seti seti = bayeux.getSeti();
        if (seti != null) {
          seti.associate((String) userId, session);
        }
        return true;
      }
      return session.isLocalSession();
    }

    @Override
    public boolean canSubscribe(BayeuxServer server, ServerSession session, ServerChannel channel, ServerMessage message) {
      if (session.isLocalSession()) {
        return true;
      }
      Oort oort = bayeux.getOort();
      if (oort != null && oort.isOort(session)) {
        return bayeux.isOortTrusted();
      }
      return bayeux.sessions.containsKey(session.getId()) && super.canSubscribe(server, session, channel, message);
    }

    @Override
    public void removed(ServerSession session, ServerMessage message, boolean timeout) {
      String userId = bayeux.removeUserSession(session.getId());
      Seti seti = bayeux.getSeti();
      if (userId != null && seti != null) {
        seti.disassociate(userId, session);
      }
    }

  }

}
