/*
 * Builds a configuration for the pdnsd DNS daemon under a given folder and writes it there as
 * pdnsd.conf. The listen address depends on which kind of Service asks for it. The same folder
 * string also supplies the cache directory and the pid file path.
 */
package com.calletro.ocvpnaio;

import android.app.Service;

import java.io.File;
import java.io.IOException;

public class PdnsdConfig {
  /**
   * Listens only on loopback when called from AioService; any other Service gets the
   * all-interfaces address.
   */
  public static void writePdnsdConfig(String pdnsdFolder, Service context) {
    String bindAddr = "0.0.0.0";
    if (context instanceof AioService) {
      bindAddr = "127.0.0.1";
    }
    String conf = "global {\r\n"
      + "\tperm_cache = 2048;\r\n"
      + "\tcache_dir = \"%s\";\r\n"
      + "        server_ip = %s;\r\n"
      + "        server_port = 8153;\r\n"
      + "        query_method = tcp_only;\r\n"
      + "        run_ipv4 = on;\r\n"
      + "        min_ttl = 15m;\r\n"
      + "         max_ttl = 1w;\r\n"
      + "        timeout = 10;\r\n"
      + "        daemon = on;\r\n"
      + "        pid_file = \"%spdnsd.pid\";\r\n"
      + "       }\r\n"
      + "      \r\n"
      + "      server {\r\n"
      + "      label = \"root-servers\";\r\n"
      + "      ip = 8.8.8.8, 8.8.4.4, 208.67.222.222, 208.67.220.220;\r\n"
      + "      timeout = 5;\r\n"
      + "      }\r\n"
      + "      \r\n"
      + "      rr {\r\n"
      + "       name=localhost;\r\n"
      + "      reverse=on;\r\n"
      + "       a=127.0.0.1;\r\n"
      + "       owner=localhost;\r\n"
      + "       soa=localhost,root.localhost,42,86400,900,86400,86400;\r\n"
      + "      }";
    // pdnsdFolder must end in a separator, because its last character is dropped for cache_dir. An
    // empty string makes substring throw. For example "/data/p/" gives cache_dir "/data/p",
    // pid_file "/data/p/pdnsd.pid" and the output file "/data/p/pdnsd.conf".
    conf = String.format(conf, pdnsdFolder.substring(0, pdnsdFolder.length() - 1), bindAddr, pdnsdFolder);
    try {
      org.apache.commons.io.FileUtils.writeStringToFile(new File(pdnsdFolder + "pdnsd.conf"), conf);
    } catch (IOException e) {
      // A write failure is only printed, so the caller is never told the file is missing.
      e.printStackTrace();
    }
  }
}
