/*
 * Keeps all of the sync server's state in memory behind this object's lock, and a sync request
 * moves no data: it only shows as running until a single daemon timer thread ends it after
 * syncSeconds, or until it is canceled. Each change raises the version and calls notifyAll, so a
 * waiting status request returns early rather than waiting out the poll time.
 */
package com.nortetix.stubs.syncserver;

import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.Registration;
import com.nortetix.mirror.model.DatabaseProperties;
import com.nortetix.mirror.model.Device;
import com.nortetix.mirror.model.LicenseInfo;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.ServerStatus;
import com.nortetix.mirror.model.SyncStatus;
import com.nortetix.sync.InitialSyncMode;
import com.nortetix.sync.MissingConfigurationException;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * STAND-IN state of the sync server (see {@link SyncServerStandIn}), shared by all sessions: the
 * configurations, their auto-sync schedules, a log per configuration of what was asked of it, the tables
 * whose sync position was rewound, the running and last finished sync, the machines that logged in and
 * the licence (the project's own {@link Registration}, in demo mode). Every change raises a version
 * number, which status requests wait on.
 */
public class SyncServerStore {
    private static final Logger log = Logger.getLogger(SyncServerStore.class.getName());
    private static final int MAX_LOG_LINES = 40;

    private final Properties settings;
    private final Map<UUID, MirrorConfig> configs = new LinkedHashMap<>();
    private final Map<UUID, Integer> schedules = new HashMap<>();
    private final Map<UUID, ScheduledFuture<?>> scheduledSyncs = new HashMap<>();
    private final Map<UUID, List<String>> logs = new HashMap<>();
    private final Map<UUID, Map<String, Date>> rewoundTables = new HashMap<>();
    private final Map<UUID, SyncStatus> runningSyncs = new HashMap<>();
    private final Map<UUID, ScheduledFuture<?>> syncEnds = new HashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Registration registration;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        final Thread thread = new Thread(r, "Sync server stand-in timer");
        thread.setDaemon(true);
        return thread;
    });
    private SyncStatus lastFinished;
    private long version;

    SyncServerStore(final Properties settings) {
        this.settings = settings;
        registration = new Registration(DeploymentInfo.getApplicationInstance());
    }

    String getContextName() {
        return settings.getProperty("context", "sync");
    }

    Properties getSettings() {
        return settings;
    }

    void shutdown() {
        timer.shutdownNow();
    }

    // ---- configurations

    synchronized List<MirrorConfig> getConfigurations() {
        return new ArrayList<>(configs.values());
    }

    synchronized MirrorConfig getConfig(final UUID id) throws MissingConfigurationException {
        final MirrorConfig config = configs.get(id);
        if (config == null) {
            throw new MissingConfigurationException("There is no configuration with id " + id + " on this server");
        }
        return config;
    }

    synchronized void putConfig(final MirrorConfig config, final String what) {
        final boolean existed = configs.containsKey(config.getId());
        configs.put(config.getId(), config);
        record(config, what != null ? what : existed ? "Configuration saved" : "Configuration added");
    }

    synchronized void removeConfig(final UUID id) throws MissingConfigurationException {
        getConfig(id);
        removeSchedule(id);
        configs.remove(id);
        logs.remove(id);
        rewoundTables.remove(id);
        changed();
    }

    // ---- log, status and syncs

    /**
     * Adds a line to the configuration's log and makes the log the last finished status.
     */
    synchronized void record(final MirrorConfig config, final String what) {
        final List<String> lines = logs.computeIfAbsent(config.getId(), id -> new ArrayList<>());
        lines.add(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(new Date()) + "  " + what);
        while (lines.size() > MAX_LOG_LINES) {
            lines.remove(0);
        }
        log.info(config.getName() + ": " + what);
        final SyncStatus status = newStatus(config);
        status.setText(String.join("\n", lines), false);
        lastFinished = status;
        changed();
    }

    synchronized void clearLog(final UUID id) {
        logs.remove(id);
    }

    synchronized int trimLog(final UUID id, final int keep) {
        final List<String> lines = logs.getOrDefault(id, new ArrayList<>());
        int removed = 0;
        while (lines.size() > keep) {
            lines.remove(0);
            removed++;
        }
        return removed;
    }

    synchronized Map<String, Date> getRewoundTables(final UUID id) {
        return rewoundTables.computeIfAbsent(id, key -> new LinkedHashMap<>());
    }

    synchronized void clearRewoundTables(final UUID id) {
        rewoundTables.remove(id);
    }

    private SyncStatus newStatus(final MirrorConfig config) {
        final SyncStatus status = new SyncStatus();
        status.setConfigName(config.getName());
        status.setHubName(describe(config.getHubDatabaseProperties()));
        status.setFirstSpokeName(describe(config.getSpokesDatabaseProperties().isEmpty() ? null : config.getFirstSpokeProperties()));
        if (registration.isDemo()) {
            status.setDemoWarning("The server runs in demo mode.");
        }
        return status;
    }

    private static String describe(final DatabaseProperties properties) {
        return properties == null ? "(not set)" : properties.getName();
    }

    /**
     * Records a sync request. It shows as running for the configured number of seconds, or until it is
     * canceled, and then as finished; no data is moved.
     */
    synchronized void requestSync(final MirrorConfig config, final String requestedBy, final InitialSyncMode initialSyncMode, final boolean preview) {
        if (runningSyncs.containsKey(config.getId())) {
            record(config, (preview ? "Test sync" : "Sync") + " requested by " + requestedBy + " while one is running; not started again");
            return;
        }
        final String what = (preview ? "Test sync" : "Sync") + " requested by " + requestedBy
                + (initialSyncMode == null ? "" : " (first sync mode: " + initialSyncMode.getTitle() + ")");
        record(config, what);
        final SyncStatus running = newStatus(config);
        running.setSyncActive(true);
        running.setText(what + "\nRunning...", false);
        runningSyncs.put(config.getId(), running);
        changed();
        // The duration is read from the syncSeconds setting as a decimal number of seconds, and is
        // 3 when the setting is absent: "3" gives 3000 ms and "0.5" gives 500 ms.
        final long millis = (long) (Double.parseDouble(settings.getProperty("syncSeconds", "3")) * 1000);
        syncEnds.put(config.getId(), timer.schedule(() -> finishSync(config, "finished; the stand-in records the request and moves no data"), millis, TimeUnit.MILLISECONDS));
    }

    private synchronized void finishSync(final MirrorConfig config, final String how) {
        if (runningSyncs.remove(config.getId()) != null) {
            syncEnds.remove(config.getId());
            record(config, "Sync " + how);
        }
    }

    synchronized int cancelSyncs() {
        final List<UUID> ids = new ArrayList<>(runningSyncs.keySet());
        for (final UUID id : ids) {
            final ScheduledFuture<?> end = syncEnds.remove(id);
            if (end != null) {
                end.cancel(false);
            }
            runningSyncs.remove(id);
            final MirrorConfig config = configs.get(id);
            if (config != null) {
                record(config, "Sync canceled");
            }
        }
        changed();
        return ids.size();
    }

    synchronized Map<UUID, Integer> getSchedules() {
        return new HashMap<>(schedules);
    }

    /**
     * @param intervalMillis The client sends the interval in milliseconds, and reads it back the same way.
     */
    synchronized void setSchedule(final MirrorConfig config, final int intervalMillis, final String requestedBy) {
        removeSchedule(config.getId());
        schedules.put(config.getId(), intervalMillis);
        scheduledSyncs.put(config.getId(), timer.scheduleAtFixedRate(() -> requestSync(config, "auto-sync", null, false),
                intervalMillis, intervalMillis, TimeUnit.MILLISECONDS));
        record(config, "Auto-sync every " + intervalMillis / 1000 + " seconds turned on by " + requestedBy);
    }

    synchronized boolean removeSchedule(final UUID id) {
        final ScheduledFuture<?> future = scheduledSyncs.remove(id);
        if (future != null) {
            future.cancel(false);
        }
        return schedules.remove(id) != null;
    }

    /**
     * Waits until something changed since the given version, or the poll time passed.
     *
     * @return the status, and in [1] the version it shows.
     */
    synchronized ServerStatus waitForStatus(final long seenVersion, final long[] versionOut) throws InterruptedException {
        // The poll time is read from the pollSeconds setting as a decimal number of seconds, and
        // is 2 when the setting is absent, so an unchanged version makes the request wait up to
        // 2000 ms.
        final long end = System.currentTimeMillis() + (long) (Double.parseDouble(settings.getProperty("pollSeconds", "2")) * 1000);
        while (version == seenVersion && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        versionOut[0] = version;
        final Map<UUID, Collection<SyncStatus>> running = new HashMap<>();
        runningSyncs.forEach((id, status) -> running.put(id, new ArrayList<>(List.of(status))));
        return new ServerStatus(running, lastFinished);
    }

    private void changed() {
        version++;
        notifyAll();
    }

    // ---- devices and licence

    synchronized void deviceLoggedIn(final String machineId, final String email, final String clientHost) {
        final Device old = devices.get(machineId);
        final long now = System.currentTimeMillis();
        devices.put(machineId, new Device(old == null ? devices.size() + 1 : old.getId(), email + " (" + machineId + ")",
                old == null ? now : old.getFirstSyncTimestampLong(), now, clientHost, "Configuration client"));
    }

    synchronized void removeDevices(final List<Integer> deviceIds) {
        devices.values().removeIf(device -> deviceIds.contains(device.getId()));
    }

    synchronized LicenseInfo getLicenseInfo() {
        final List<Device> deviceList = new ArrayList<>(devices.values());
        try {
            registration.checkLicense();
            return new LicenseInfo(deviceList, deviceList.size() + " device(s) used this server", registration.getLicenseInfo(),
                    registration.getLicenseKey(), registration.getCompanyName(), registration.isDemo(), 0, 0,
                    registration.getLicense().getMaxReleaseDate());
        } catch (InvalidLicenseException e) {
            return new LicenseInfo(deviceList, e);
        }
    }

    void checkLicense() throws InvalidLicenseException {
        registration.checkLicense();
    }

    /**
     * Checks a key the way the server's licence does, on a registration of its own. This stand-in can
     * know no valid key, so a key that gets through is refused as well.
     */
    void refuseRegistration(final String registeredTo, final String licenseKey) throws InvalidLicenseException {
        final Registration candidate = new Registration(DeploymentInfo.getApplicationInstance());
        candidate.setInfo(registeredTo, licenseKey);
        candidate.checkLicense();
        throw new InvalidLicenseException("The sync server stand-in accepts no licence key.", licenseKey, registeredTo);
    }
}
