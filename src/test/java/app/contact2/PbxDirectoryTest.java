package app.contact2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import com.ellazo.host.PbxHost;
import com.ellazo.host.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import app.util2.PresenceStatus;
import app.util2.ServerApi;
import pbx.PbxServer;

/**
 * The PBX directory cache of ContactRepository, filled over ServerApi from the PBX stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PbxDirectoryTest {
    Application app;
    PbxServer server;
    ContactRepository repository = ContactRepository.getInstance();
    final Map<ServerApi.RequestType, ContactRepository.RefreshState> replies = new HashMap<>();
    final ContactRepository.RefreshListener listener = (type, state) -> replies.put(type, state);

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = PbxHost.start();
        Session.register(app, "1001");
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        Session.reset(app);
    }

    @Test
    public void extensionsArePagedSearchedAndShowTheirPresence() throws Exception {
        repository.setPbxExtensionListener(listener);
        repository.clearAndRefreshPbxExtension(null);
        PbxHost.await(() -> replies.containsKey(ServerApi.RequestType.PBX_EXTENSIONS));
        assertEquals(20, repository.getPbxExtensions().size());

        replies.clear();
        repository.refreshPbxExtension(null);
        PbxHost.await(() -> replies.containsKey(ServerApi.RequestType.PBX_EXTENSIONS));
        assertEquals(25, repository.getPbxExtensions().size());
        assertEquals(PresenceStatus.AWAY, repository.getPbxSetting("1002"));
        assertEquals(PresenceStatus.OFFLINE, repository.getPbxSetting("1005"));

        replies.clear();
        repository.clearAndRefreshPbxExtension("carla");
        PbxHost.await(() -> replies.containsKey(ServerApi.RequestType.PBX_EXTENSIONS));
        assertEquals(5, repository.getPbxExtensions().size());
        for (UserAccount extension : repository.getPbxExtensions()) {
            assertEquals("Carla", extension.displayName().substring(0, 5));
        }
    }

    @Test
    public void groupsListTheirContactsPageByPage() throws Exception {
        repository.setContactGroupListener(listener);
        repository.resetRefresh();
        PbxHost.await(() -> repository.groupCache.size() == 3 && repository.groupCache.get(1L).contactsById.size() == 20);

        repository.refreshGroupContacts();
        PbxHost.await(() -> repository.groupCache.get(1L).contactsById.size() == 25
                && repository.findGroupContact(201) != null && repository.findGroupContact(301) != null);
        assertEquals(ContactRepository.RefreshState.REFRESH_SUCCESS, replies.get(ServerApi.RequestType.PBX_GROUP_CONTACTS));
        assertEquals("Bob Lee", repository.findGroupContact(201).resolveName());
    }

    @Test
    public void queuesRingGroupsAndReceptionistsReportTheirLists() throws Exception {
        repository.setQueueListener(listener);
        repository.setRingGroupListener(listener);
        repository.setVirtualPresenceListener(listener);
        repository.refreshQueueList();
        repository.refreshRingGroup();
        repository.refreshVirtualPresence();
        PbxHost.await(() -> replies.size() == 3);

        assertEquals(ContactRepository.RefreshState.REFRESH_SUCCESS, replies.get(ServerApi.RequestType.PBX_QUEUE));
        assertEquals("Support queue", repository.getQueues().get(1).getName());
        assertEquals("7001", repository.getRingGroups().get(0).getExtensionNumber());
        assertEquals(2, repository.receptionistCache.size());
    }

    @Test
    public void withTheServerStoppedTheListsReportFailure() throws Exception {
        server.stop();
        server = null;
        repository.setQueueListener(listener);
        repository.refreshQueueList();
        PbxHost.await(() -> replies.containsKey(ServerApi.RequestType.PBX_QUEUE));
        assertEquals(ContactRepository.RefreshState.REFRESH_FAILED, replies.get(ServerApi.RequestType.PBX_QUEUE));
    }
}
