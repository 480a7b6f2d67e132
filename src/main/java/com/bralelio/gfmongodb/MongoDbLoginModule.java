/*
 * Authenticates a password login by confirming the current realm is a MongoDbUserRealm and the
 * username is nonempty, then asking that realm to verify the password and return the user's
 * groups, which are committed as the login result.
 */
package com.bralelio.gfmongodb;

import com.sun.appserv.security.AppservPasswordLoginModule;

import javax.security.auth.login.LoginException;

/**
 * Login module implementation.
 * 
 */
public class MongoDbLoginModule extends AppservPasswordLoginModule {

    @Override
    protected void authenticateUser() throws LoginException {
        // The realm check must come before the cast below, so a wrong realm fails with a
        // LoginException instead of a ClassCastException.
        checkRealm();
        checkUser();

        final MongoDbUserRealm realm = (MongoDbUserRealm) _currentRealm;

        // A missing user or a wrong password makes this throw, so the commit is reached only on
        // success.
        final String[] groupNames = realm.authenticate(_username, getPasswordChar());

        commitUserAuthentication(groupNames);
    }

    /**
     * @throws LoginException
     *             the user is undefined.
     */
    private void checkUser() throws LoginException {
        final String username = _username;
        if (null != username && !username.isEmpty()) {
            return;
        }

        throw new LoginException("Username must have a value");
    }

    /**
     * @throws LoginException
     *             the realm class is not correct.
     */
    private void checkRealm() throws LoginException {
        if (!(_currentRealm instanceof MongoDbUserRealm)) {
            throw new LoginException("Wrong Realm, expected a " + MongoDbUserRealm.class.getName());
        }
    }
}
