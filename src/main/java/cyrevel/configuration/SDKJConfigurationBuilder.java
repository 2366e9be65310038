package cyrevel.configuration;

import java.util.HashMap;
import java.util.Map;

import ricoh.rxop.rxsp.ServiceProgram;

/**
 * SP codes that configure a device for SDK/J: an SDK application counts, and each of copy, scan
 * and fax is tracked and controlled ("1") or not ("0").
 */
public class SDKJConfigurationBuilder {

    private boolean faxControl;

    private boolean scanControl;

    private boolean copyControl;

    public SDKJConfigurationBuilder withFaxControl(boolean faxControl) {
        this.faxControl = faxControl;
        return this;
    }

    public SDKJConfigurationBuilder withScanControl(boolean scanControl) {
        this.scanControl = scanControl;
        return this;
    }

    public SDKJConfigurationBuilder withCopyControl(boolean copyControl) {
        this.copyControl = copyControl;
        return this;
    }

    public Map<ServiceProgram, String> build() {
        Map<ServiceProgram, String> config = new HashMap<>();
        // External counter: SDK application.
        config.put(ServiceProgram.getByName("5-113-002"), "3");
        config.put(ServiceProgram.getByName("5-113-101"), copyControl ? "1" : "0");
        config.put(ServiceProgram.getByName("5-113-102"), scanControl ? "1" : "0");
        config.put(ServiceProgram.getByName("5-113-103"), faxControl ? "1" : "0");
        return config;
    }
}
