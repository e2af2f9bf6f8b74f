// Stand-in web server for every outside host the app calls (chart.example, chart-api.example,
// kpop-server.example, music-server.example, www.bing.com, twitter.com, youtube.googleapis.com (the root
// URL of google-api-services-youtube) and www.googleapis.com, i.ytimg.com;
// localhost answers /standin/health). It serves HTTPS (JDK HttpsServer) with the self-signed certificate
// of the key store the build makes (target/standin-tls.p12), answers each request from the data files in
// stubs/data and is reached through -Djdk.net.hosts.file=stubs/hosts, which maps those names to 127.0.0.1.
//
// System properties (with defaults):
//   standin.data                 data directory              (stubs/data)
//   standin.keystore             PKCS12 key store            (target/standin-tls.p12)
//   standin.keystore.password    its password                (changeit)
//   standin.https.port           HTTPS port on 127.0.0.1     (443)
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class StandInServer {
    /** Set (JVM-wide) once a stand-in server listens, so copies of this class in other class loaders reuse it. */
    static final String RUNNING_PROPERTY = "standin.server.running";
    static final String HEALTH_PATH = "/standin/health";
    static final String HEALTH_TEXT = "standin.server.StandInServer ok";

    private static HttpsServer https;

    private StandInServer() {
    }

    /**
     * Starts the server once per JVM (later calls return at once), reading the system properties above.
     * All its threads are daemon threads. Throws IllegalStateException when it cannot listen.
     */
    public static synchronized void start() {
        if (https != null) {
            return;
        }
        int httpsPort = Integer.getInteger("standin.https.port", 443);
        String bind = "127.0.0.1";
        Path keyStorePath = Paths.get(System.getProperty("standin.keystore", "target/standin-tls.p12"));
        char[] password = System.getProperty("standin.keystore.password", "changeit").toCharArray();
        Path dataDir = Paths.get(System.getProperty("standin.data", "stubs/data"));

        KeyStore keyStore = loadKeyStore(keyStorePath, password);
        if (System.getProperty(RUNNING_PROPERTY) != null && answers(httpsPort, keyStore)) {
            return; // started by this class as loaded by another class loader (e.g. another Robolectric sandbox)
        }
        Catalog catalog = Catalog.load(dataDir);
        Router router = new Router(catalog);
        SSLContext ssl = serverContext(keyStore, password);
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-server-" + THREADS.incrementAndGet());
            t.setDaemon(true);
            return t;
        });

        HttpsServer s;
        try {
            s = HttpsServer.create(new InetSocketAddress(bind, httpsPort), 64);
        } catch (BindException e) {
            if (answers(httpsPort, keyStore)) {
                System.err.println("StandInServer: a stand-in server already answers on port " + httpsPort);
                System.setProperty(RUNNING_PROPERTY, "https://" + bind + ":" + httpsPort);
                return;
            }
            throw new IllegalStateException("StandInServer: cannot listen on " + bind + ":" + httpsPort
                    + " (port in use, or binding a port below 1024 needs root): " + e.getMessage(), e);
        } catch (IOException e) {
            throw new IllegalStateException("StandInServer: cannot listen on " + bind + ":" + httpsPort, e);
        }
        s.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override
            public void configure(HttpsParameters params) {
                params.setSSLParameters(getSSLContext().getDefaultSSLParameters());
            }
        });
        s.createContext("/", router::handle);
        s.setExecutor(pool);

        // The server's dispatcher thread takes the daemon flag of the thread that starts it.
        Thread starter = new Thread(s::start, "standin-server-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        https = s;
        System.setProperty(RUNNING_PROPERTY, "https://" + bind + ":" + httpsPort);
        System.err.println("StandInServer: https://" + bind + ":" + httpsPort + " serving "
                + dataDir.toAbsolutePath().normalize());
    }

    private static final AtomicInteger THREADS = new AtomicInteger();

    private static KeyStore loadKeyStore(Path path, char[] password) {
        if (!Files.isRegularFile(path)) {
            throw new IllegalStateException("StandInServer: key store " + path.toAbsolutePath()
                    + " not found (the build makes it in phase generate-test-resources)");
        }
        try (InputStream in = Files.newInputStream(path)) {
            KeyStore ks;
            try {
                ks = KeyStore.getInstance("PKCS12", "SUN");
            } catch (GeneralSecurityException e) {
                ks = KeyStore.getInstance("PKCS12");
            }
            ks.load(in, password);
            return ks;
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("StandInServer: cannot read key store " + path, e);
        }
    }

    /** The server side always uses the JDK's own TLS (SunJSSE), whatever providers the JVM put first. */
    private static SSLContext serverContext(KeyStore keyStore, char[] password) {
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(keyStore, password);
            SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
            ctx.init(kmf.getKeyManagers(), null, null);
            prepareJdkTls(ctx);
            return ctx;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("StandInServer: TLS set-up failed", e);
        }
    }

    /**
     * SunJSSE sets up its table of named groups once per JVM, asking the first provider with EC
     * parameters about every curve. Conscrypt (which Robolectric puts first) refuses the binary curves
     * and SunJSSE would then fail for good, so its first engine is made while providers placed ahead of
     * SunEC that offer EC parameters are taken out for that moment, and put back where they were.
     */
    private static void prepareJdkTls(SSLContext ctx) {
        Provider[] providers = Security.getProviders();
        List<Provider> ahead = new ArrayList<>();
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < providers.length && !providers[i].getName().equals("SunEC"); i++) {
            if (providers[i].getService("AlgorithmParameters", "EC") != null) {
                ahead.add(providers[i]);
                positions.add(i + 1);
            }
        }
        synchronized (Security.class) {
            for (Provider p : ahead) {
                Security.removeProvider(p.getName());
            }
            try {
                ctx.createSSLEngine();
            } finally {
                for (int k = 0; k < ahead.size(); k++) {
                    Security.insertProviderAt(ahead.get(k), positions.get(k));
                }
            }
        }
    }

    /** True when a stand-in server answers the health check on this port (trusting only our certificate). */
    private static boolean answers(int port, KeyStore trust) {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, tmf.getTrustManagers(), null);
            HttpsURLConnection c = (HttpsURLConnection) new URL("https://localhost:" + port + HEALTH_PATH)
                    .openConnection();
            c.setSSLSocketFactory(ctx.getSocketFactory());
            c.setHostnameVerifier((host, session) -> true);
            c.setConnectTimeout(3000);
            c.setReadTimeout(3000);
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim().equals(HEALTH_TEXT);
            } finally {
                c.disconnect();
            }
        } catch (IOException | GeneralSecurityException | RuntimeException | LinkageError e) {
            return false;
        }
    }

    /** Sends each request to the stand-in of the host it names. */
    private static final class Router {
        private final ChartPages chart;
        private final SocialPages social;
        private final YouTubeApi youtube;
        private final Images images;

        Router(Catalog catalog) {
            chart = new ChartPages(catalog);
            social = new SocialPages(catalog);
            youtube = new YouTubeApi(catalog);
            images = new Images(catalog);
        }

        void handle(HttpExchange http) throws IOException {
            try {
                Exchange ex = new Exchange(http);
                String method = http.getRequestMethod();
                if (!method.equals("GET") && !method.equals("HEAD")) {
                    http.getResponseHeaders().set("Allow", "GET, HEAD");
                    ex.plain(405, "405 Method Not Allowed\n");
                    return;
                }
                if (images.dataImage(ex)) {
                    return;
                }
                switch (ex.host) {
                    case "chart.example": chart.chart(ex); break;
                    case "chart-api.example": chart.chartApi(ex); break;
                    case "kpop-server.example": chart.kpopServer(ex); break;
                    case "music-server.example": chart.musicServer(ex); break;
                    case "www.bing.com": social.bing(ex); break;
                    case "twitter.com": social.twitter(ex); break;
                    case "youtube.googleapis.com": // the client library's default root URL
                    case "www.googleapis.com":
                        youtube.handle(ex);
                        break;
                    case "i.ytimg.com": images.youtubeThumbnail(ex); break;
                    case "localhost":
                    case "127.0.0.1":
                        if (ex.path.equals(HEALTH_PATH)) {
                            ex.plain(200, HEALTH_TEXT + "\n");
                        } else {
                            ex.notFound();
                        }
                        break;
                    default: ex.notFound();
                }
            } catch (SocketException e) {
                // the client went away
            } catch (RuntimeException e) {
                e.printStackTrace();
                try {
                    http.sendResponseHeaders(500, -1);
                } catch (IOException | RuntimeException ignored) {
                    // headers were already sent
                }
            } finally {
                http.close();
            }
        }
    }
}
