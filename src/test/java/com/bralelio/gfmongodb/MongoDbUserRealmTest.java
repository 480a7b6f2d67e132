package com.bralelio.gfmongodb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.MongoClient;
import com.sun.enterprise.security.auth.realm.BadRealmException;
import com.sun.enterprise.security.auth.realm.Realm;
import com.sun.enterprise.security.auth.realm.certificate.CertificateRealm;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

import javax.security.auth.login.LoginException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The realm's jobs, run against an in-memory MongoDB server on the port that {@code new MongoClient()} uses.
 */
public class MongoDbUserRealmTest {
    /** SHA-256 hex of "secret". */
    private static final String SECRET_HASH = "2bb80d537b1da3e38bd30361aa855686bde0eacd7162fef6a25fe97bf527a25b";

    private static MongoServer server;

    /**
     * Starts the server and stores the users.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", 27017);
        final MongoClient client = new MongoClient();
        final DBCollection users = client.getDB("mongo").getCollection("users");
        users.insert(new BasicDBObject("email", "ann").append("password", SECRET_HASH).append("admin", true));
        users.insert(new BasicDBObject("email", "bob").append("password", SECRET_HASH).append("admin", false));
        users.insert(new BasicDBObject("email", "eve"));
        client.getDB("other").getCollection("people").insert(new BasicDBObject("login", "cid").append("hash", SECRET_HASH).append("root", true));
        client.close();
    }

    /**
     * Stops the server.
     */
    @AfterClass
    public static void stopServer() {
        server.shutdownNow();
    }

    /**
     * Sets a realm up as GlassFish does, from jaas-context and the given property names and values.
     */
    private static MongoDbUserRealm realm(final String... keysAndValues) throws Exception {
        final Properties props = new Properties();
        props.setProperty("jaas-context", "mongoRealm");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            props.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        final MongoDbUserRealm realm = new MongoDbUserRealm();
        realm.init(props);
        return realm;
    }

    /**
     * Logs in through the module, as GlassFish does once it has the credentials and the realm; returns the committed groups.
     */
    private static String[] login(final Realm realm, final String username, final String password) throws LoginException {
        final MongoDbLoginModule module = new MongoDbLoginModule() {
            {
                _currentRealm = realm;
                _username = username;
                _passwd = password.toCharArray();
            }
        };
        module.authenticateUser();
        return module.getGroupsList();
    }

    /**
     * Password login through the module, with the realm set up from jaas-context alone.
     */
    @Test
    public void loginWithDefaults() throws Exception {
        final MongoDbUserRealm realm = realm();
        assertArrayEquals(new String[] {"g_users", "g_admins"}, login(realm, "ann", "secret"));
        assertArrayEquals(new String[] {"g_users"}, login(realm, "bob", "secret"));
    }

    /**
     * Properties given to the realm replace the defaults.
     */
    @Test
    public void propertiesOverrideDefaults() throws Exception {
        final MongoDbUserRealm realm = realm("database-name", "other", "database-collection", "people", "field-username", "login",
                "field-password", "hash", "field-admin", "root", "group-users", "members", "group-admins", "staff");
        assertArrayEquals(new String[] {"members", "staff"}, login(realm, "cid", "secret"));
    }

    /**
     * A realm without jaas-context is refused.
     */
    @Test
    public void missingJaasContext() throws Exception {
        try {
            new MongoDbUserRealm().init(new Properties());
            fail();
        } catch (final BadRealmException ex) {
            assertEquals("Missing required property jaas-context for CustomMongoDbUserRealm.", ex.getMessage());
        }
    }

    /**
     * Each bad login is refused.
     */
    @Test
    public void badLoginsAreRefused() throws Exception {
        final MongoDbUserRealm realm = realm();
        final String[][] logins = {{"ann", "wrong"}, {"nobody", "secret"}, {"ann", ""}, {"eve", "secret"}, {"", "secret"}};
        for (final String[] bad : logins) {
            try {
                login(realm, bad[0], bad[1]);
                fail(bad[0] + "/" + bad[1]);
            } catch (final LoginException expected) {
                // refused
            }
        }
        try {
            login(new CertificateRealm(), "ann", "secret");
            fail();
        } catch (final LoginException expected) {
            assertEquals("Wrong Realm, expected a " + MongoDbUserRealm.class.getName(), expected.getMessage());
        }
    }

    /**
     * Group lookup: a known user's groups, null for an unknown one.
     */
    @Test
    public void groupNames() throws Exception {
        final MongoDbUserRealm realm = realm();
        assertEquals(Arrays.asList("g_users", "g_admins"), Collections.list(realm.getGroupNames("ann")));
        assertNull(realm.getGroupNames("nobody"));
    }
}
