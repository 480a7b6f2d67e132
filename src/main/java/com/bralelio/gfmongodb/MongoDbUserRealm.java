package com.bralelio.gfmongodb;

import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.QueryBuilder;
import com.sun.appserv.security.AppservRealm;
import com.sun.enterprise.security.auth.realm.BadRealmException;
import com.sun.enterprise.security.auth.realm.NoSuchRealmException;

import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.login.LoginException;

import org.apache.commons.codec.digest.DigestUtils;
import org.jvnet.hk2.annotations.Service;

/**
 * Realm implementation.
 * 
 */
@Service(name = MongoDbUserRealm.SERVICE_NAME)
public class MongoDbUserRealm extends AppservRealm {
    public static final String SERVICE_NAME = "CustomMongoDbUserRealm";

    public static final String PARAM_DB = "database-name";
    public static final String PARAM_COLLECTION = "database-collection";
    public static final String PARAM_USERNAME = "field-username";
    public static final String PARAM_PASSWORD = "field-password";
    public static final String PARAM_ADMIN = "field-admin";
    public static final String PARAM_GROUP_USERS = "group-users";
    public static final String PARAM_GROUP_ADMINS = "group-admins";

    private static final String DEFAULT_DB = "mongo";
    private static final String DEFAULT_COLLECTION = "users";
    private static final String DEFAULT_USERNAME = "email";
    private static final String DEFAULT_PASSWORD = "password";
    private static final String DEFAULT_ADMIN = "admin";
    private static final String DEFAULT_GROUP_USERS = "g_users";
    private static final String DEFAULT_GROUP_ADMINS = "g_admins";

    private static final Map<String, String> OPTIONAL_PROPERTIES;

    static {
        OPTIONAL_PROPERTIES = new HashMap<>();
        OPTIONAL_PROPERTIES.put(PARAM_DB, DEFAULT_DB);
        OPTIONAL_PROPERTIES.put(PARAM_COLLECTION, DEFAULT_COLLECTION);
        OPTIONAL_PROPERTIES.put(PARAM_USERNAME, DEFAULT_USERNAME);
        OPTIONAL_PROPERTIES.put(PARAM_PASSWORD, DEFAULT_PASSWORD);
        OPTIONAL_PROPERTIES.put(PARAM_ADMIN, DEFAULT_ADMIN);
        OPTIONAL_PROPERTIES.put(PARAM_GROUP_USERS, DEFAULT_GROUP_USERS);
        OPTIONAL_PROPERTIES.put(PARAM_GROUP_ADMINS, DEFAULT_GROUP_ADMINS);
    }
    private DBCollection usersCollection = null;

    @Override
    public String getAuthType() {
        return "Custom MongoDB User Realm";
    }

    @Override
    public Enumeration getGroupNames(final String username) {
        final QueryBuilder queryBuilder = QueryBuilder.start(getProperty(PARAM_USERNAME)).is(username);
        final DBObject user = usersCollection.findOne(queryBuilder.get());

        if (user == null) {
            return null;
        }

        return Collections.enumeration(getGroups(user));

    }

    @Override
    protected void init(final Properties props) throws BadRealmException, NoSuchRealmException {
        super.init(props);

        // initialize JAAS
        checkAndSetProperty("jaas-context", props);

        // initialize specific params of this Realm
        for (Map.Entry<String,String> entryParam : OPTIONAL_PROPERTIES.entrySet()) {
            setOptionalProperty(entryParam.getKey(), props, entryParam.getValue());
        }

        // load db
        try {
            usersCollection = new MongoClient().getDB(getProperty(PARAM_DB)).getCollection(getProperty(PARAM_COLLECTION));
        } catch (UnknownHostException ex) {
            throw new BadRealmException(ex);
        }
    }

    /**
     * Callback for authentication by the module.
     *
     * @param username
     *            the username
     * @param password
     *            the password
     * @return an array of group names
     * @throws LoginException
     *             if the user or password is undefined or invalid
     */
    String[] authenticate(final String username, final char[] password) throws LoginException {
        if (null == username || username.isEmpty() || null == password || password.length <= 0) {
            throw new LoginException("username or password is empty");
        }

        final QueryBuilder queryBuilder = QueryBuilder.start(getProperty(PARAM_USERNAME)).is(username);

        final DBObject user = usersCollection.findOne(queryBuilder.get());

        if (user == null) {
            throw new LoginException("cannot find user with username '" + username + "'");
        }

        final String userPassword = (String) user.get(getProperty(PARAM_PASSWORD));
        if (null == userPassword || userPassword.length() <= 0) {
            throw new LoginException("cannot find nonempty password for username '" + username + "'");
        }

        final String passwordHash = DigestUtils.sha256Hex(new String(password));
        if (!MessageDigest.isEqual(userPassword.getBytes(StandardCharsets.UTF_8), passwordHash.getBytes(StandardCharsets.UTF_8))) {
            throw new LoginException("password is wrong for username '" + username + "'");
        }

        final List<String> groups = getGroups(user);

        return groups.toArray(new String[groups.size()]);

    }

    /**
     * Convenience method to handle optional JAAS paramaters. These parameters are optional from the config file but NOT from the code
     * so make sure they are set.
     *
     * @param key
     *            the name of the property
     * @param props
     *            the configuration
     * @param defaultValue
     *            the default value
     * @throws BadRealmException
     *             if the value is undefined
     */
    private void setOptionalProperty(final String key, final Properties props, final String defaultValue) throws BadRealmException {
        final String value = props.getProperty(key, defaultValue);
        checkAndSetProperty(key, value);
    }

    /**
     * Check that the property is defined.
     *
     * @param key
     *            the name of the property
     * @param props
     *            the configuration
     * @throws BadRealmException
     *             if the value is undefined
     */
    private void checkAndSetProperty(final String key, final Properties props) throws BadRealmException {
        checkAndSetProperty(key, props.getProperty(key));
    }

    /**
     * Check that the property is defined.
     *
     * @param key
     *            the name of the property
     * @param value
     *            the value for the property
     * @throws BadRealmException
     *             if the value is undefined
     */
    private void checkAndSetProperty(final String key, final String value) throws BadRealmException {
        if (value == null) {
            final String msg = sm.getString("realm.missingprop", key, SERVICE_NAME);
            throw new BadRealmException(msg);
        }

        // store the property in this Realm
        super.setProperty(key, value);
    }

    /**
     * Get the group list for the user.
     * 
     * Always returns at least {@code getProperty(PARAM_GROUP_USERS)}, plus
     * {@code getProperty(PARAM_GROUP_ADMINS)} if the user is an admin.
     *
     * @param userDB
     *            user description in database.
     * @return the group
     */
    private List<String> getGroups(final DBObject userDB) {
        final List<String> groups = new ArrayList<>();

        groups.add(getProperty(PARAM_GROUP_USERS));

        final Boolean admin = (Boolean) userDB.get(getProperty(PARAM_ADMIN));

        if (admin != null && admin) {
            groups.add(getProperty(PARAM_GROUP_ADMINS));
        }

        return groups;

    }
}
