/*
 * Checks marketplace rules through CommunityClient instances that talk to one StandIn started for
 * the class. Each client gets a mocked P2pNetworkService giving its id, the MD5 of that id as its
 * password and its device, plus its own temporary user.home. For that reason the real user.home is
 * saved before all tests and restored after them. Refused requests are checked by the status code
 * carried on the CommunityException they throw.
 */
package cool.devtools.p2p.homep2p.community;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.fasterxml.jackson.databind.JsonNode;

import cool.devtools.p2p.homep2p.community.CommunityClient.CommunityException;
import cool.devtools.p2p.homep2p.service.P2pNetworkService;

import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.test.util.ReflectionTestUtils;

/** The marketplace rules the /api/p2p/community jobs rest on, through CommunityClient against the stand-in. */
class CommunityRulesTest {

    /**
     * The counter keeps ids from the same run distinct, even when two clients are created in the
     * same tick.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();
    private static StandIn standIn;
    private static String realHome;

    @BeforeAll
    static void start() throws Exception {
        realHome = System.getProperty("user.home");
        standIn = new StandIn();
    }

    @AfterAll
    static void stop() {
        standIn.close();
        System.setProperty("user.home", realHome);
    }

    private static String newId() {
        // The id is "RULE", then the counter, then a letter taken from nanoTime modulo 26. For
        // example, a counter of 3 and a remainder of 10 give "RULE3K".
        return "RULE" + SEQ.incrementAndGet() + (char) ('A' + (System.nanoTime() % 26));
    }

    /** A client for peer {@code id} on device {@code device}, with its own temporary home. */
    private static CommunityClient client(String url, String id, String device) throws Exception {
        P2pNetworkService net = mock(P2pNetworkService.class);
        when(net.getClientId()).thenReturn(id);
        when(net.getAuthPasswordMd5()).thenReturn(P2pNetworkService.md5(id));
        when(net.getDeviceFingerprint()).thenReturn(device);
        CommunityClient c = new CommunityClient();
        // Both fields are set by reflection, and user.home is pointed at a new directory, all
        // before init() runs.
        ReflectionTestUtils.setField(c, "serverUrl", url);
        ReflectionTestUtils.setField(c, "p2pNetworkService", net);
        System.setProperty("user.home", Files.createTempDirectory("community-rules").toString());
        c.init();
        return c;
    }

    private static CommunityClient client() throws Exception {
        String id = newId();
        return client(standIn.url(), id, "device-" + id);
    }

    private static P2pNetworkService net(CommunityClient c) {
        return (P2pNetworkService) ReflectionTestUtils.getField(c, "p2pNetworkService");
    }

    private static int status(Executable call) {
        // The call must throw CommunityException, and its status code is returned. A call that
        // succeeds fails the test inside assertThrows.
        return assertThrows(CommunityException.class, call).getStatusCode();
    }

    @Test
    void onlyTheOwnerChangesAServiceAndOnlyAnUnpublishedOneIsPurged() throws Exception {
        CommunityClient a = client(), b = client();
        String sid = a.publishService(Map.of("name", "Photo album", "description", "family pictures",
                "category", "web", "port", 18080)).path("service_id").asText();
        // The upper-case query "PICTURES" must match the description "family pictures" within
        // category web.
        assertEquals(1, b.listServices("PICTURES", "web", true).path("items").size());
        assertEquals(0, b.listServices("pictures", "game", false).path("items").size());
        assertEquals(403, status(() -> b.updateService(sid, Map.of("name", "mine now"))));
        assertEquals(403, status(() -> b.unpublishService(sid)));
        // Purging a service that is still published is refused with 409. Only after unpublishing,
        // later in this test, does the purge succeed.
        assertEquals(409, status(() -> a.purgeService(sid)));
        assertEquals("Album", a.updateService(sid, Map.of("name", "Album")).path("name").asText());
        a.unpublishService(sid);
        assertEquals(0, b.listServices("pictures", null, false).path("items").size());
        a.republishService(sid);
        assertEquals(1, b.listServices("pictures", null, false).path("items").size());
        a.unpublishService(sid);
        a.purgeService(sid);
        assertEquals(0, a.myServices().path("items").size());
    }

    @Test
    void billingStaysUnpaid() throws Exception {
        CommunityClient a = client(), b = client();
        assertEquals(402, status(() -> b.recharge(100)));
        // The default of -1 makes a missing balance field fail the check instead of reading as
        // zero.
        assertEquals(0.0, b.getAccount().path("balance").asDouble(-1));
        assertEquals(0, b.getEntries(10).path("items").size());
        assertTrue(b.platformInfo().has("name"));
        String paid = a.publishService(Map.of("name", "Paid", "port", 18080, "price_per_mb", 0.5))
                .path("service_id").asText();
        // A service with a price per MB above zero cannot be called while billing is unpaid, so
        // authorization gives 402.
        assertEquals(402, status(() -> b.authorizeCall(paid)));
    }

    @Test
    void anInvalidTokenIsRenewedByRegisteringAgain() throws Exception {
        String id = newId();
        CommunityClient first = client(standIn.url(), id, "device-" + id);
        first.myServices();
        Object token = ReflectionTestUtils.getField(first, "token");
        // A second client registers the same id and device, which replaces the first client's
        // token on the server. The first client's next call must then register again and store a
        // new token.
        client(standIn.url(), id, "device-" + id).myServices(); // the stand-in keeps one token per peer
        first.myServices();
        assertNotEquals(token, ReflectionTestUtils.getField(first, "token"));
    }

    @Test
    void anIdHeldByAnotherDeviceIsAConflict() throws Exception {
        String id = newId();
        assertTrue(client(standIn.url(), id, "device-1").ensureAuthenticated());
        CommunityClient other = client(standIn.url(), id, "device-2");
        // The same id on a second device is a conflict: ensureAuthenticated returns false and the
        // client reports the conflict to the network service.
        assertFalse(other.ensureAuthenticated());
        verify(net(other)).markPeerIdConflict(anyString());
    }

    @Test
    void updateConfigIsEnabledOnlyWhenTheStandInNamesACentre() throws Exception {
        // The default of true means a missing enabled field would fail the check, so the server
        // must state false.
        assertFalse(client().fetchUpdateConfig().path("enabled").asBoolean(true));
        // The two extra arguments go to the Python server after its port and name the centre peer
        // and its port.
        try (StandIn withCentre = new StandIn("CENTRE01", "18888")) {
            JsonNode cfg = client(withCentre.url(), newId(), "device").fetchUpdateConfig();
            assertTrue(cfg.path("enabled").asBoolean());
            assertEquals("CENTRE01", cfg.path("center_peer_id").asText());
            assertEquals(18888, cfg.path("center_port").asInt());
        }
    }

    @Test
    void aRatingNeedsAnOrderAndOneToFiveStars() {
        // The controller is built with no dependencies, so both answers must come from input
        // checks alone. Zero stars is outside 1 to 5, and the second request has no order_id.
        CommunityProxyController controller = new CommunityProxyController();
        assertEquals(400, controller.submitRating(Map.of("order_id", "ord-1", "stars", 0)).getStatusCode().value());
        assertEquals(400, controller.submitRating(Map.of("stars", 4)).getStatusCode().value());
    }
}
