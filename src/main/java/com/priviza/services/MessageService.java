package com.priviza.services;

import com.priviza.config.MessagesConfig;
import com.priviza.config.PluginConfig;
import com.priviza.models.DiagnosticIssue;
import com.priviza.models.HealthScore;

import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.CommandSender;

/**
 * Handles all message rendering to players/console.
 * Abstracts MiniMessage + Adventure API for clean message sending.
 */
public final class MessageService {

    /**
     * One shared parser, used to parse the prefix on every prefixed send.
     */
    private static final MiniMessage MINI = MiniMessage.miniMessage();

    private final PluginConfig pluginConfig;
    private final MessagesConfig messagesConfig;

    public MessageService(PluginConfig pluginConfig, MessagesConfig messagesConfig) {
        this.pluginConfig = Objects.requireNonNull(pluginConfig, "pluginConfig");
        this.messagesConfig = Objects.requireNonNull(messagesConfig, "messagesConfig");
    }

    /**
     * Sends a formatted message from messages.yml.
     *
     * @param sender     message recipient
     * @param messageKey key in messages.yml
     * @param replacements pairs of placeholder → value
     */
    public void send(CommandSender sender, String messageKey, String... replacements) {
        // The prefix is read and parsed on each call rather than cached, so a changed prefix in
        // the config shows on the next message; sendPrefixed does the same.
        Component prefix = MINI.deserialize(pluginConfig.getPrefix());
        // Replacements are alternating placeholder and value strings, for example "critical", "3";
        // keep them paired and in that order.
        Component message = messagesConfig.get(messageKey, replacements);
        sender.sendMessage(prefix.append(message));
    }

    /**
     * Sends a raw component directly to a sender without prefix.
     *
     * @param sender    message recipient
     * @param component the component to send
     */
    public void sendRaw(CommandSender sender, Component component) {
        sender.sendMessage(component);
    }

    /**
     * Sends a prefixed message with a pre-built component.
     */
    public void sendPrefixed(CommandSender sender, Component component) {
        Component prefix = MINI.deserialize(pluginConfig.getPrefix());
        sender.sendMessage(prefix.append(component));
    }

    /**
     * Sends a formatted diagnostic issue to a command sender.
     * Uses severity-based coloring.
     *
     * @param sender the command sender
     * @param issue  the diagnostic issue to display
     */
    public void sendIssue(CommandSender sender, DiagnosticIssue issue) {
        Component severityTag = Component.text("[" + issue.severity().displayName().toUpperCase() + "]")
                .color(issue.severity().color())
                .decorate(TextDecoration.BOLD);

        Component desc = Component.text(" " + issue.description())
                .color(NamedTextColor.WHITE);

        sender.sendMessage(severityTag.append(desc));

        // Show affected plugins
        if (!issue.affectedPlugins().isEmpty()) {
            // affectedPlugins must be non-null here. Impact and recommendation below may be null
            // or empty, and are then left out.
            sender.sendMessage(Component.text("  Affected: ", NamedTextColor.GRAY)
                    .append(Component.text(String.join(", ", issue.affectedPlugins()), NamedTextColor.WHITE)));
        }

        // Show impact
        if (issue.impact() != null && !issue.impact().isEmpty()) {
            sender.sendMessage(Component.text("  Impact: ", NamedTextColor.GRAY)
                    .append(Component.text(issue.impact(), NamedTextColor.WHITE)));
        }

        // Show recommendation
        if (issue.recommendation() != null && !issue.recommendation().isEmpty()) {
            sender.sendMessage(Component.text("  Fix: ", NamedTextColor.GREEN)
                    .append(Component.text(issue.recommendation(), NamedTextColor.WHITE)));
        }

        // Confidence indicator
        sender.sendMessage(Component.text("  Confidence: ", NamedTextColor.GRAY)
                .append(Component.text(issue.confidencePercent() + "%", NamedTextColor.WHITE)));
    }

    /**
     * Sends a full issue list with headers and spacing.
     *
     * @param sender the command sender
     * @param issues list of issues to display
     */
    public void sendIssueList(CommandSender sender, List<DiagnosticIssue> issues) {
        // The same header component opens and closes the list, so an empty list still prints both
        // separators with nothing between them.
        Component separator = messagesConfig.get("issue.header");
        sender.sendMessage(separator);

        for (DiagnosticIssue issue : issues) {
            sendIssue(sender, issue);
            // A blank line follows every issue, the last one included, before the closing
            // separator.
            sender.sendMessage(Component.empty());
        }

        sender.sendMessage(separator);
    }

    /**
     * Sends a formatted health score display.
     *
     * @param sender the command sender
     * @param score  the health score data
     */
    public void sendHealthScore(CommandSender sender, HealthScore score) {
        sender.sendMessage(messagesConfig.get("health.header"));
        sender.sendMessage(Component.empty());

        // Overall score with color coding
        Component scoreColored = coloredScore(score.overallScore());
        sender.sendMessage(Component.text("  Overall Score: ", NamedTextColor.GRAY)
                .append(scoreColored)
                .append(Component.text("/100 ", NamedTextColor.DARK_GRAY))
                .append(gradeComponent(score.grade())));
        // The category labels below are each padded to 17 characters so the scores line up in one
        // column; keep that width when renaming a label.
        sender.sendMessage(Component.empty());

        // Category breakdowns
        sender.sendMessage(Component.text("  Stability:     ", NamedTextColor.GRAY)
                .append(coloredScore(score.stabilityScore()))
                .append(Component.text("/100", NamedTextColor.DARK_GRAY)));

        sender.sendMessage(Component.text("  Performance:   ", NamedTextColor.GRAY)
                .append(coloredScore(score.performanceScore()))
                .append(Component.text("/100", NamedTextColor.DARK_GRAY)));

        sender.sendMessage(Component.text("  Compatibility: ", NamedTextColor.GRAY)
                .append(coloredScore(score.compatibilityScore()))
                .append(Component.text("/100", NamedTextColor.DARK_GRAY)));

        sender.sendMessage(Component.text("  Security:      ", NamedTextColor.GRAY)
                .append(coloredScore(score.securityScore()))
                .append(Component.text("/100", NamedTextColor.DARK_GRAY)));

        // This blank line separates the categories from the summary. The placeholder names
        // critical, high, medium and low must match those in the health.summary message.
        sender.sendMessage(Component.empty());

        // Issue counts
        send(sender, "health.summary",
                "critical", String.valueOf(score.criticalCount()),
                "high", String.valueOf(score.highCount()),
                "medium", String.valueOf(score.mediumCount()),
                "low", String.valueOf(score.lowCount()));
    }

    // ══════════════════════════════════════════════════════════
    //  INTERNAL HELPERS
    // ══════════════════════════════════════════════════════════

    private Component coloredScore(int score) {
        // Bands are tested from the highest down and the first match wins: 90 and up green, 75 to
        // 89 dark green, 60 to 74 yellow, 40 to 59 gold, anything lower red. Values outside 0 to
        // 100 still land in the top or bottom band.
        NamedTextColor color;
        if (score >= 90) color = NamedTextColor.GREEN;
        else if (score >= 75) color = NamedTextColor.DARK_GREEN;
        else if (score >= 60) color = NamedTextColor.YELLOW;
        else if (score >= 40) color = NamedTextColor.GOLD;
        else color = NamedTextColor.RED;

        return Component.text(score, color).decorate(TextDecoration.BOLD);
    }

    private Component gradeComponent(String grade) {
        // Only the exact uppercase strings A to D get their own colour; any other grade, lowercase
        // included, is shown as [F]. A null grade throws NullPointerException from the switch.
        return switch (grade) {
            case "A" -> Component.text("[A]", NamedTextColor.GREEN, TextDecoration.BOLD);
            case "B" -> Component.text("[B]", NamedTextColor.DARK_GREEN, TextDecoration.BOLD);
            case "C" -> Component.text("[C]", NamedTextColor.YELLOW, TextDecoration.BOLD);
            case "D" -> Component.text("[D]", NamedTextColor.GOLD, TextDecoration.BOLD);
            default -> Component.text("[F]", NamedTextColor.RED, TextDecoration.BOLD);
        };
    }

    /**
     * Gets the messages config for direct access.
     *
     * @return the messages configuration
     */
    public MessagesConfig getMessagesConfig() {
        return messagesConfig;
    }
}
