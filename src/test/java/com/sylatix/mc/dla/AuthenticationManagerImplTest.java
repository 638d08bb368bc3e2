package com.sylatix.mc.dla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationManagerImplTest {

    private interface ManagerCall {
        void run(AuthenticationManager manager) throws AuthenticationException;
    }

    @Test
    public void everyCallBeforeInitThrowsNotInitialized() {
        AuthenticationManager manager = AuthenticationManagerImpl.getInstance();
        manager.init(null, null, null);
        ManagerCall[] calls = {
                AuthenticationManager::createKeyPair,
                m -> m.startAuth(RuntimeEnvironment.getApplication(), null, null),
                AuthenticationManager::stopAuth,
                AuthenticationManager::getPublicKey,
                AuthenticationManager::getPrivateKey,
                AuthenticationManager::disableDeviceLevelAuthentication,
        };
        for (ManagerCall call : calls) {
            try {
                call.run(manager);
                fail("expected AuthenticationException");
            } catch (AuthenticationException e) {
                assertEquals(AuthenticationManagerImpl.ERROR_AUTHENTICATION_MANAGER_NOT_INITIALIZED, e.getErrorCode());
            }
        }
    }
}
