/*
 * Tests RESTContinuationService in two ways: reflection over its public methods' annotations
 * checks the role gates, and direct calls on an instance built around a Mockito mock of
 * ContinuationService check status codes, entities, Cache-Control and delegation. Direct calls go
 * through no container security, so the annotation checks and the behaviour checks are
 * independent. The signed-in user is the static ConversationState set by signIn, which tearDown
 * clears after every test so no identity carries over.
 */
package org.welvelix.ws.frameworks.cometd.transport;

import java.util.Collections;
import java.util.List;

import javax.annotation.security.DenyAll;
import javax.annotation.security.RolesAllowed;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.welvelix.services.security.ConversationState;
import org.welvelix.services.security.Identity;
import org.welvelix.ws.frameworks.cometd.ContinuationService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentMatchers;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.junit.jupiter.MockitoExtension;

/**
 * Role gates and response hygiene of {@link RESTContinuationService}: token
 * and subscription queries need the users role and are limited to the signed-in
 * user's own data (answered {@code Cache-Control: no-store}), the remaining
 * endpoints are denied, and sent messages are delegated to the
 * {@link ContinuationService}.
 */
@ExtendWith(MockitoExtension.class)
class RESTContinuationServiceTest {

  /**
   * Used both when stubbing and when calling, so its value only has to match on the two sides.
   */
  private static final String CHANNEL = "/eXo/Application/web/NotificationMessage";

  /**
   * MockitoExtension creates a fresh mock before each test, and by default it fails a test whose
   * stubs go unused.
   */
  @Mock
  private ContinuationService continuationService;

  private RESTContinuationService service;

  @BeforeEach
  void setUp() {
    // A new service per test keeps the tests from sharing anything but the static
    // ConversationState.
    service = new RESTContinuationService(continuationService);
  }

  @AfterEach
  void tearDown() {
    ConversationState.setCurrent(null);
  }

  @Test
  void testEachOperationRequiresItsRole() throws Exception { // NOSONAR
    // getMethod needs the exact parameter types, so a changed signature throws
    // NoSuchMethodException and fails the test.
    assertRoles("getToken", new String[] { "users" }, String.class);
    assertRoles("isSubscribed", new String[] { "users" }, String.class, String.class);
    // no other endpoint is reachable for anyone
    assertDenied("hasChannel", String.class);
    assertDenied("sendMessage", DelegateMessage.class);
    assertDenied("sendBroadcastMessage", DelegateMessage.class);
  }

  private void assertDenied(String methodName, Class<?>... parameterTypes) throws Exception { // NOSONAR
    // getMethod finds only public methods, so a gate on a non-public method can't be checked here.
    Assertions.assertNotNull(RESTContinuationService.class.getMethod(methodName, parameterTypes)
                                                          .getAnnotation(DenyAll.class),
                             methodName);
  }

  @Test
  void testGetTokenAnswersTheSignedInUserOwnTokenNotStorable() { // NOSONAR
    signIn("john", "users");
    // Only "john" is stubbed; any other name would get Mockito's default null.
    Mockito.when(continuationService.getUserToken("john")).thenReturn("johnToken");

    Response response = service.getToken("john");

    Assertions.assertEquals(200, response.getStatus());
    Assertions.assertEquals("johnToken", response.getEntity());
    assertNotStorable(response);
  }

  @Test
  void testGetTokenOfAnotherUserIsForbidden() { // NOSONAR
    signIn("john", "users");
    Assertions.assertEquals(403, service.getToken("mary").getStatus());

    // an administrators' group membership isn't an impersonation right here
    signIn("root", "users", "administrators");
    Assertions.assertEquals(403, service.getToken("mary").getStatus());
    // Verifying no lookup ever happened shows that the refusal comes before the service is
    // consulted, not from an empty answer.
    Mockito.verify(continuationService, Mockito.never()).getUserToken(ArgumentMatchers.anyString());
  }

  @Test
  void testGetTokenWithoutIdentityIsForbidden() { // NOSONAR
    // no ConversationState at all / one without identity
    Assertions.assertEquals(403, service.getToken("john").getStatus());
    // A state that exists but carries a null identity must be refused the same way as no state at
    // all.
    ConversationState.setCurrent(new ConversationState(null));
    Assertions.assertEquals(403, service.getToken("john").getStatus());
    Mockito.verify(continuationService, Mockito.never()).getUserToken(ArgumentMatchers.anyString());
  }

  @Test
  void testIsSubscribedIsLimitedToTheSignedInUser() { // NOSONAR
    signIn("john", "users");
    Assertions.assertEquals(403,
                            service.isSubscribed("mary", CHANNEL).getStatus());
    // The first call's refusal is checked before the stub below is added, so the stub can't have
    // masked a lookup.
    Mockito.verify(continuationService, Mockito.never()).isSubscribe(ArgumentMatchers.anyString(), ArgumentMatchers.anyString());

    Mockito.when(continuationService.isSubscribe("john", CHANNEL)).thenReturn(true);

    Response response = service.isSubscribed("john", CHANNEL);
    Assertions.assertEquals(200, response.getStatus());
    // The entity is the text "true", not a Boolean, so the service has to turn the boolean into a
    // string.
    Assertions.assertEquals("true", response.getEntity());
    assertNotStorable(response);
  }

  @Test
  void testHasChannelIsNotStorable() { // NOSONAR
    Mockito.when(continuationService.hasChannel(CHANNEL)).thenReturn(true);

    Response response = service.hasChannel(CHANNEL);

    Assertions.assertEquals(200, response.getStatus());
    Assertions.assertEquals("true", response.getEntity());
    assertNotStorable(response);
  }

  @Test
  void testSendMessagesDelegateToTheService() { // NOSONAR
    Response response = service.sendMessage(new DelegateMessage(CHANNEL, "mary", "hello", "1"));
    Assertions.assertEquals(200, response.getStatus());
    // Argument order differs: the message built as (channel, "mary", "hello", "1") must reach the
    // service as ("mary", channel, "hello", "1").
    Mockito.verify(continuationService).sendMessage("mary", CHANNEL, "hello", "1");

    // The three-argument message has no recipient, and the broadcast call receives channel, text
    // and id only.
    response = service.sendBroadcastMessage(new DelegateMessage(CHANNEL, "hello", "2"));
    Assertions.assertEquals(200, response.getStatus());
    Mockito.verify(continuationService).sendBroadcastMessage(CHANNEL, "hello", "2");
  }

  private void assertRoles(String methodName, String[] roles, Class<?>... parameterTypes) throws Exception { // NOSONAR
    RolesAllowed rolesAllowed =
                              RESTContinuationService.class.getMethod(methodName, parameterTypes).getAnnotation(RolesAllowed.class);
    Assertions.assertNotNull(rolesAllowed, methodName);
    // assertArrayEquals is exact and order-sensitive, so an added or reordered role also fails.
    Assertions.assertArrayEquals(roles, rolesAllowed.value(), methodName);
  }

  private void assertNotStorable(Response response) {
    // The cast expects the header to hold a CacheControl object; a plain string value would throw
    // ClassCastException.
    CacheControl cacheControl = (CacheControl) response.getMetadata().getFirst(HttpHeaders.CACHE_CONTROL);
    Assertions.assertNotNull(cacheControl);
    Assertions.assertTrue(cacheControl.isNoStore());
    // Both no-store and private must be set; either one alone fails.
    Assertions.assertTrue(cacheControl.isPrivate());
  }

  private void signIn(String userId, String... roles) {
    // The roles go in as the third Identity argument, after an empty list, so a caller can sign in
    // with any number of roles.
    ConversationState.setCurrent(new ConversationState(new Identity(userId, Collections.emptyList(), List.of(roles))));
  }
}
