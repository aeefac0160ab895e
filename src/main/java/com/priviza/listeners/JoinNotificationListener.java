/*
 * On each join, checks the notify-on-join setting and the priviza.notify permission, then reads
 * the report cached under "latest". It counts that report's issues at or above the configured
 * severity and sends notification.join only when the count is nonzero.
 */
package com.priviza.listeners;

import com.priviza.api.Severity;
import com.priviza.config.PluginConfig;
import com.priviza.models.ScanReport;
import com.priviza.services.CacheService;
import com.priviza.services.MessageService;

import java.util.Objects;
import java.util.Optional;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Tells a joining player with {@code priviza.notify} how many issues of the latest scan are at or
 * above the configured severity.
 */
public final class JoinNotificationListener implements Listener {

    private final PluginConfig config;
    private final CacheService cacheService;
    private final MessageService messageService;

    public JoinNotificationListener(final PluginConfig config,
                                    final CacheService cacheService,
                                    final MessageService messageService) {
        this.config = Objects.requireNonNull(config, "config");
        this.cacheService = Objects.requireNonNull(cacheService, "cacheService");
        this.messageService = Objects.requireNonNull(messageService, "messageService");
    }

    /**
     * @param event the join
     */
    @EventHandler
    public void onPlayerJoin(final PlayerJoinEvent event) {
        final Player player = event.getPlayer();
        // The cheap setting and permission checks run before the cache lookup.
        if (!config.isNotifyOnJoin() || !player.hasPermission("priviza.notify")) {
            return;
        }
        final Optional<ScanReport> latest = cacheService.getCachedScanResult("latest");
        if (latest.isEmpty()) {
            return;
        }
        final Severity threshold = Severity.fromString(config.getJoinNotifySeverity());
        // Counts severities whose ordinal is at or below the threshold's. This matches "at or
        // above the severity" only while Severity declares its most severe constants first.
        final long count = latest.get().issues().stream()
                .filter(issue -> issue.severity().ordinal() <= threshold.ordinal())
                .count();
        if (count > 0) {
            // Placeholders go as name/value pairs, filling the <count>, <severity> and <score>
            // tags of the message text.
            messageService.send(player, "notification.join",
                    "count", String.valueOf(count),
                    "severity", threshold.displayName(),
                    "score", String.valueOf(latest.get().healthScore().overallScore()));
        }
    }
}
