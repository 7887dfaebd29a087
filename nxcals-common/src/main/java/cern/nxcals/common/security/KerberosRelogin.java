/*
 * Logs in once from the keytab when Hadoop security is on, then optionally checks the ticket every
 * five minutes on one daemon thread. Each call of start with relogin enabled creates a scheduler
 * of its own.
 */
package cern.nxcals.common.security;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;

import org.apache.hadoop.security.UserGroupInformation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs in from a keytab and, if relogin is enabled, renews the ticket periodically. Under Hadoop's
 * default "simple" authentication there is nothing to log in to, so the login is skipped.
 */
@RequiredArgsConstructor
public class KerberosRelogin {
    private static final Logger log = LoggerFactory.getLogger(KerberosRelogin.class);
    /**
     * Serves as both the first delay and the interval, so the first check comes five minutes after
     * login.
     */
    private static final long RELOGIN_PERIOD_MINUTES = 5;

    private final String principal;
    private final String keytab;
    private final boolean enableRelogin;

    public void start() {
        if (!UserGroupInformation.isSecurityEnabled()) {
            log.info("Hadoop security is not enabled, skipping the Kerberos login of {}", principal);
            return;
        }
        try {
            // Sets the process-wide login user, which relogin later reads back through
            // getLoginUser.
            UserGroupInformation.loginUserFromKeytab(principal, keytab);
        } catch (IOException e) {
            // A failed login stops start before any scheduler is created.
            throw new UncheckedIOException("Cannot login " + principal + " from keytab " + keytab, e);
        }
        if (enableRelogin) {
            ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "kerberos-relogin");
                // A daemon thread does not keep the JVM alive on its own.
                thread.setDaemon(true);
                return thread;
            });
            executor.scheduleAtFixedRate(this::relogin, RELOGIN_PERIOD_MINUTES, RELOGIN_PERIOD_MINUTES,
                    TimeUnit.MINUTES);
        }
    }

    private void relogin() {
        try {
            UserGroupInformation.getLoginUser().checkTGTAndReloginFromKeytab();
        } catch (Exception e) {
            log.error("Kerberos relogin of {} failed", principal, e);
        }
    }
}
