/*
 * Returns fresh maps on each call, so a caller may change one without affecting later calls. One
 * map holds admin-auth settings keyed by name; the other holds SP code values keyed by
 * ServiceProgram.
 */
package cyrevel.configuration;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import ricoh.rxop.rxsp.ServiceProgram;

/**
 * Fixed settings that configure a device for SmartSDK.
 */
public class SmartSDKConfiguration {

    public static Hashtable<String, String> getAdminAuthConfig() {
        Hashtable<String, String> config = new Hashtable<>();
        config.put("machineManagement", "on");
        return config;
    }

    /**
     * Its external-counter entry matches the one SDKJConfigurationBuilder.build sets.
     */
    public static Map<ServiceProgram, String> getServiceProgramConfig() {
        Map<ServiceProgram, String> config = new HashMap<>();
        // SDK authentication device.
        config.put(ServiceProgram.getByName("5-401-230"), "1");
        // External counter: SDK application.
        config.put(ServiceProgram.getByName("5-113-002"), "3");
        return config;
    }
}
