/*
 * Tests AppConfig.load on HOCON files in a temporary folder. A second load that leaves out port
 * and listen must keep the first load's values, and a domain entry with only domain and server
 * must get MailDomain's defaults. A file without domains must fail with ConfigException.Missing.
 */
package hr.selsano.smtp.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.typesafe.config.ConfigException;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppConfigTest {
    @TempDir
    Path dir;

    /**
     * Always writes the same file name, so a second call overwrites the first file before loading
     * it.
     */
    private void load(AppConfig config, String hocon) throws Exception {
        Path file = dir.resolve("smtp-relay.conf");
        Files.writeString(file, hocon);
        config.load(file.toString());
    }

    @Test
    void absentKeysKeepTheirValuesAndDomainsTheirDefaults() throws Exception {
        AppConfig config = new AppConfig();
        load(config, "port = 2600\nlisten = \"127.0.0.1\"\ndomains = []");
        load(config, "domains = [{ domain = \"a.example\", server = \"mail.a.example\" }]");

        assertEquals(2600, config.getPort());
        assertEquals("127.0.0.1", config.getListen());
        MailDomain domain = config.getMailDomains().get("a.example");
        assertEquals("mail.a.example", domain.getServer());
        assertEquals(25, domain.getPort());
        assertFalse(domain.getTls());
        assertFalse(domain.getSsl());
        assertNull(domain.getUsername());
        assertEquals(30, domain.getConnectTimeout());
        assertEquals(60, domain.getTimeout());
    }

    @Test
    void missingDomainsFails() {
        // Other keys may be left out, but domains is required.
        assertThrows(ConfigException.Missing.class, () -> load(new AppConfig(), "port = 2600"));
    }
}
