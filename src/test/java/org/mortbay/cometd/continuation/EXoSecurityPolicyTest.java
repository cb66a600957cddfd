package org.mortbay.cometd.continuation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.cometd.bayeux.server.ServerChannel;
import org.cometd.bayeux.server.ServerMessage;
import org.cometd.bayeux.server.ServerSession;
import org.cometd.oort.Oort;
import org.cometd.oort.Seti;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;
import org.mockito.junit.jupiter.MockitoSettings;
import org.mockito.quality.Strictness;

/**
 * Tests about {@link EXoContinuationBayeux.EXoSecurityPolicy}
 */
@ExtendWith(MockitoExtension.class)
@MockitoSettings(strictness = Strictness.LENIENT)
class EXoSecurityPolicyTest {

  @Mock
  private Oort          oort;

  @Mock
  private ServerSession client;

  @Mock
  private ServerMessage message;

  @Mock
  private ServerChannel channel;

  @Mock
  private Seti          seti;

  private EXoContinuationBayeux           bayeux;

  private EXoContinuationBayeux.EXoSecurityPolicy policy;

  @BeforeEach
  void setUp() {
    bayeux = new EXoContinuationBayeux();
    bayeux.setOort(oort);
    bayeux.setSeti(seti);
    policy = new EXoContinuationBayeux.EXoSecurityPolicy(bayeux);

    // By default the Oort recognizes both the handshake and the client, so in the first tests the
    // trust flag alone decides.
    when(message.getExt()).thenReturn(Map.of("org.cometd.oort", Map.of("cometURL", "")));
    when(client.getId()).thenReturn("clientId");
    when(oort.isOortHandshake(message)).thenReturn(true);
    when(oort.isOort(client)).thenReturn(true);
  }

  @Test
  void testAnOortHandshakeIsRefusedUnlessTheClusterIsTrusted() {
    // A fresh bayeux starts untrusted.
    assertFalse(policy.canHandshake(bayeux, client, message));

    bayeux.setOortTrusted(true);
    assertTrue(policy.canHandshake(bayeux, client, message));
  }

  @Test
  void testAnOortSessionCannotSubscribeUnlessTheClusterIsTrusted() {
    assertFalse(policy.canSubscribe(bayeux, client, channel, message));

    bayeux.setOortTrusted(true);
    assertTrue(policy.canSubscribe(bayeux, client, channel, message));
  }

  /**
   * A cluster that is trusted is not trusted to say who the peers are - Each peer must be recognized by the local Oort.
   */
  @Test
  void testATrustedClusterStillRefusesAHandshakeOortDoesNotRecognize() {
    bayeux.setOortTrusted(true);

    // Even with trust on, a peer is let in only if the local Oort recognizes it.
    when(oort.isOortHandshake(message)).thenReturn(false);
    when(oort.isOort(client)).thenReturn(false);

    assertFalse(policy.canHandshake(bayeux, client, message));
    assertFalse(policy.canSubscribe(bayeux, client, channel, message));
  }

  /**
   * Without an Oort, the peers are refused, without failing.
   */
  @Test
  void testNoOortRefusesWithoutFailing() {
    // With no Oort both checks return false, even with trust on, and throw nothing.
    bayeux.setOort(null);
    bayeux.setOortTrusted(true);

    assertFalse(policy.canHandshake(bayeux, client, message));
    assertFalse(policy.canSubscribe(bayeux, client, channel, message));
  }

  /**
   * A user handshake carrying the cluster extension that the Oort does not recognize is refused, even with a valid user
   * token. Without the extension, the same user is accepted.
   */
  @Test
  void testAUserHandshakeCarryingTheClusterExtensionNeedsTheClusterSecret() {
    String userId = "john";
    // The token comes from the same bayeux, so it is valid and cannot be the cause of the refusal
    // below.
    String token = bayeux.getUserToken(userId);

    // The handshake carries the cluster extension along with the identity of a user.
    when(message.get("exoId")).thenReturn(userId);
    when(message.get("exoToken")).thenReturn(token);
    // The extension is present, but the Oort does not recognize the handshake.
    when(oort.isOortHandshake(message)).thenReturn(false);
    bayeux.setOortTrusted(true);

    // A trusted cluster must not vouch for an identity someone else asserts.
    assertFalse(policy.canHandshake(bayeux, client, message));

    // The same user is still let in as a client of its own - What makes the handshake refused is the extension alone.
    when(message.getExt()).thenReturn(null);
    assertTrue(policy.canHandshake(bayeux, client, message));
  }

  /**
   * Sessions opened and closed concurrently, while the connected users are read, leave no user behind once all their
   * sessions are closed.
   */
  @Test
  void testSessionsAddedAndRemovedConcurrentlyLeaveNoUserBehind() throws Exception {
    int users = 50;

    List<ServerSession> sessions = new ArrayList<>();
    List<ServerMessage> handshakes = new ArrayList<>();
    for (int i = 0; i < users; i++) {
      String userId = "concurrent-user-" + i;
      ServerSession session = mock(ServerSession.class);
      when(session.getId()).thenReturn("concurrent-session-" + i);
      ServerMessage handshake = mock(ServerMessage.class);
      when(handshake.get("exoId")).thenReturn(userId);
      when(handshake.get("exoToken")).thenReturn(bayeux.getUserToken(userId));
      sessions.add(session);
      handshakes.add(handshake);
    }

    // Five threads for the five tasks of each round (one opener, two closers, two readers), so
    // they all run at the same time.
    ExecutorService threads = Executors.newFixedThreadPool(5);
    try {
      // Many rounds, so that a lost update shows up whatever the scheduling.
      for (int round = 0; round < 200; round++) {
        List<Future<?>> tasks = new ArrayList<>();

        // A request accepting the open of every session.
        tasks.add(threads.submit(() -> {
          for (int i = 0; i < users; i++) {
            assertTrue(policy.canHandshake(bayeux, sessions.get(i), handshakes.get(i)));
          }
        }));

        // A few requests closing the same sessions.
        for (int remover = 0; remover < 2; remover++) {
          tasks.add(threads.submit(() -> {
            for (int i = users - 1; i >= 0; i--) {
              // A session can be removed before it has been added, or twice by the two closers;
              // both must be harmless.
              policy.removed(sessions.get(i), null, false);
            }
          }));
        }

        // Readers scanning the connected users meanwhile.
        for (int reader = 0; reader < 2; reader++) {
          tasks.add(threads.submit(() -> {
            for (int i = 0; i < users * 4; i++) {
              // A reader that fails, for instance on a concurrent modification, shows up as an
              // ExecutionException from get below.
              bayeux.getConnectedUserIds().forEach(userId -> assertTrue(userId != null));
            }
          }));
        }

        for (Future<?> task : tasks) {
          // The timeout turns a deadlock into a test failure instead of a hang.
          task.get(30, TimeUnit.SECONDS);
        }

        // Whichever interleaving occurred, the users whose sessions all closed must be gone.
        for (int i = 0; i < users; i++) {
          // A closer may have run before the opener added a session, so every session is removed
          // once more after the tasks end; the users must then all be gone.
          policy.removed(sessions.get(i), null, false);
        }
        long stillConnected =
                             bayeux.getConnectedUserIds()
                                   .stream()
                                   .filter(userId -> userId.startsWith("concurrent-user-"))
                                   .count();
        assertEquals(0, stillConnected);
      }
    } finally {
      // Interrupts any task still running after a failure or timeout, so no thread outlives the
      // test.
      threads.shutdownNow();
    }
  }

  /**
   * A session of a user that opens while another session of the same user closes stays subscribed, and the user stays
   * connected.
   */
  @Test
  void testASessionThatStartsWhileAnotherOfTheSameUserEndsIsKept() throws Exception {
    String userId = "two-sessions-user";
    ServerSession ending = mock(ServerSession.class);
    when(ending.getId()).thenReturn("ending-session");
    ServerSession starting = mock(ServerSession.class);
    when(starting.getId()).thenReturn("starting-session");
    ServerMessage handshake = mock(ServerMessage.class);
    when(handshake.get("exoId")).thenReturn(userId);
    when(handshake.get("exoToken")).thenReturn(bayeux.getUserToken(userId));

    ExecutorService threads = Executors.newFixedThreadPool(2);
    try {
      // Enough rounds that the scheduling leaving the user behind shows up.
      for (int round = 0; round < 5000; round++) {
        // The ending session is registered before the race, so the user is already connected when
        // the two sessions overlap.
        assertTrue(policy.canHandshake(bayeux, ending, handshake));

        // Both tasks wait at the barrier and are released together, which maximizes the overlap of
        // the close and the open.
        CyclicBarrier together = new CyclicBarrier(2);
        Future<?> end = threads.submit(() -> {
          together.await();
          policy.removed(ending, null, false);
          return null;
        });
        Future<?> start = threads.submit(() -> {
          together.await();
          assertTrue(policy.canHandshake(bayeux, starting, handshake));
          return null;
        });
        end.get(30, TimeUnit.SECONDS);
        start.get(30, TimeUnit.SECONDS);

        // The starting session must survive the removal of the other session of the same user, and
        // the user must stay connected.
        assertTrue(bayeux.isSubscribed(userId, "starting-session"), "round " + round);
        assertTrue(bayeux.getConnectedUserIds().contains(userId), "round " + round);

        // Closing the second session leaves the user with no session before the next round.
        policy.removed(starting, null, false);
      }
    } finally {
      threads.shutdownNow();
    }
  }

}
