package cern.nxcals.ds.importer.app;

import cern.nxcals.api.domain.SystemSpec;
import cern.nxcals.api.extraction.metadata.ServiceClient;
import cern.nxcals.api.ingestion.Publisher;
import cern.nxcals.api.ingestion.ServicePublisher;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.context.event.ApplicationEnvironmentPreparedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;

/**
 * The importer: publishes the source database's values ({@code ScheduledTask}) and registers their
 * metadata ({@code ServiceManager}), both scheduled in this one context.
 */
@SpringBootApplication(scanBasePackages = "cern.nxcals.ds.importer")
public class ImporterApplication {

    public static void main(String[] args) {
        start(args);
    }

    /**
     * The service clients read the service's address from a system property, so the setting is
     * copied there before any bean is made.
     */
    public static ConfigurableApplicationContext start(String... args) {
        return new SpringApplicationBuilder(ImporterApplication.class)
                .listeners((ApplicationListener<ApplicationEnvironmentPreparedEvent>) event -> System.setProperty(
                        ServiceClient.SERVICE_URL_PROPERTY,
                        event.getEnvironment().getRequiredProperty(ServiceClient.SERVICE_URL_PROPERTY)))
                .run(args);
    }

    @Bean(destroyMethod = "shutdownNow")
    public ScheduledExecutorService dataCheckExecutor() {
        return Executors.newSingleThreadScheduledExecutor();
    }

    @Bean
    public Publisher<Map<String, Object>> publisher(SystemSpec systemSpec) {
        return new ServicePublisher(systemSpec, ServiceClient.fromSystemProperty());
    }
}
