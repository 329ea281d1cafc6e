package com.prilavia.solace;

import com.prilavia.sma.SmaPermanentException;

import org.junit.Test;

import java.util.Arrays;

import solstub.Router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

/**
 * Without the native library (run by the surefire execution no-jni-library, which gives no
 * java.library.path): usejni=true is refused, the default preferjni falls back to JCSMP.
 */
public class NoJniLibraryTest {

    @Test
    public void usejniIsRefusedAndPreferjniFallsBackToJcsmp() throws Exception {
        assumeTrue("needs a JVM without the native library", Boolean.getBoolean("nvsoljni.absent"));
        String address = BusHost.newAddress();
        OpenTest.assertOpenFails(SmaPermanentException.class, "Address=" + address, "usejni=true");
        Router router = Router.get(address, "default");
        assertTrue(router.clientNames().isEmpty());

        BusHost host = new BusHost("orders", "Address=" + address);
        host.bus.open();
        assertFalse(((SolaceMessageBusBinding) host.bus).isUseJNIBinding());
        assertEquals(Arrays.asList("app-IN", "app-OUT"), OpenTest.sorted(router.clientNames()));
        host.bus.close();
    }
}
