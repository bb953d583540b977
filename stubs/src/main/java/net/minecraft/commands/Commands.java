// Stand-in for Minecraft's Commands: a server's command dispatcher with the vanilla commands the mod's screens send
// (list, op, deop, kick, ban, and the RCON quick commands time set, weather, gamerule); then Architectury's CommandRegistrationEvent lets mods add theirs.
package net.minecraft.commands;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import com.mojang.authlib.GameProfile;

import dev.architectury.event.events.common.CommandRegistrationEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

/**
 * The time, weather and gamerule commands here only keep values or send feedback. In Minecraft
 * they change the world clock, the weather and typed game rules.
 */
public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final Map<String, String> gameRules = new HashMap<>();
    private long dayTime;

    public Commands(CommandSelection selection) {
        dispatcher.register(literal("list").executes(ctx -> {
            PlayerList players = ctx.getSource().getServer().getPlayerList();
            String names = String.join(", ", players.getPlayers().stream().map(p -> p.getGameProfile().getName()).toList());
            ctx.getSource().sendSuccess(() -> Component.literal("There are " + players.getPlayerCount() + " of a max of "
                    + players.getMaxPlayers() + " players online: " + names), false);
            return players.getPlayerCount();
        }));
        dispatcher.register(playerCommand("op", (ctx, list, profile) -> {
            if (list.isOp(profile)) {
                return fail(ctx, "Nothing changed. The player already is an operator");
            }
            list.op(profile);
            return done(ctx, "Made " + profile.getName() + " a server operator");
        }));
        dispatcher.register(playerCommand("deop", (ctx, list, profile) -> {
            if (!list.isOp(profile)) {
                return fail(ctx, "Nothing changed. The player is not an operator");
            }
            list.deop(profile);
            return done(ctx, "Made " + profile.getName() + " no longer a server operator");
        }));
        dispatcher.register(playerCommand("kick", (ctx, list, profile) -> {
            ServerPlayer player = list.getPlayerByName(profile.getName());
            if (player == null) {
                return fail(ctx, "No player was found");
            }
            list.remove(player, "Kicked by an operator");
            return done(ctx, "Kicked " + profile.getName() + ": Kicked by an operator");
        }));
        dispatcher.register(playerCommand("ban", (ctx, list, profile) -> {
            if (!list.ban(profile)) {
                return fail(ctx, "Nothing changed. The player is already banned");
            }
            ServerPlayer player = list.getPlayerByName(profile.getName());
            if (player != null) {
                list.remove(player, "You are banned from this server.");
            }
            return done(ctx, "Banned " + profile.getName() + ": Banned by an operator.");
        }));
        // Only "day" and "night" are offered, and they only store the value in dayTime.
        // Minecraft's /time set also takes noon, midnight or any number, and it moves the world
        // clock.
        dispatcher.register(literal("time").requires(source -> source.hasPermission(2)).then(literal("set")
                .then(literal("day").executes(ctx -> setTime(ctx, 1000)))
                .then(literal("night").executes(ctx -> setTime(ctx, 13000)))));
        // Each weather command only sends its feedback here and changes no weather. Minecraft's
        // version also takes an optional duration.
        LiteralArgumentBuilder<CommandSourceStack> weatherCommand = literal("weather").requires(source -> source.hasPermission(2));
        for (String kind : List.of("clear", "rain", "thunder")) {
            weatherCommand.then(literal(kind).executes(ctx ->
                    done(ctx, "Set the weather to " + (kind.equals("thunder") ? "rain & thunder" : kind))));
        }
        dispatcher.register(weatherCommand);
        // Any word is accepted as rule and as value and is kept as text in gameRules. Minecraft
        // registers one subcommand per known rule with a typed value, so an unknown rule is a
        // syntax error there.
        dispatcher.register(literal("gamerule").requires(source -> source.hasPermission(2))
                .then(RequiredArgumentBuilder.<CommandSourceStack, String>argument("rule", StringArgumentType.word())
                        .then(RequiredArgumentBuilder.<CommandSourceStack, String>argument("value", StringArgumentType.word())
                                .executes(ctx -> {
                                    String rule = StringArgumentType.getString(ctx, "rule");
                                    gameRules.put(rule, StringArgumentType.getString(ctx, "value"));
                                    return done(ctx, "Gamerule " + rule + " is now set to: " + gameRules.get(rule));
                                }))));
        // Mods registering here get an empty anonymous CommandBuildContext. Minecraft's gives the
        // registry lookups that item and block arguments need.
        CommandRegistrationEvent.EVENT.invoker().register(dispatcher, new CommandBuildContext() { }, selection);
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** Runs a command line (a leading '/' is dropped); feedback and errors go to the source. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String input = command.startsWith("/") ? command.substring(1) : command;
        try {
            dispatcher.execute(input, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command"));
            e.printStackTrace(System.out);
        }
    }

    private int setTime(CommandContext<CommandSourceStack> ctx, long time) {
        dayTime = time;
        return done(ctx, "Set the time to " + dayTime);
    }

    private interface PlayerAction {
        int run(CommandContext<CommandSourceStack> ctx, PlayerList list, GameProfile profile);
    }

    /**
     * The target is exactly one plain word. Minecraft's op, deop and ban take game profile
     * arguments and kick takes entity selectors, so there several players can be named at once.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> playerCommand(String name, PlayerAction action) {
        return literal(name).requires(source -> source.hasPermission(3))
                .then(RequiredArgumentBuilder.<CommandSourceStack, String>argument("targets", StringArgumentType.word())
                        .executes(ctx -> {
                            PlayerList list = ctx.getSource().getServer().getPlayerList();
                            String target = StringArgumentType.getString(ctx, "targets");
                            ServerPlayer online = list.getPlayerByName(target);
                            GameProfile profile = online != null ? online.getGameProfile() : GameProfile.offline(target);
                            return action.run(ctx, list, profile);
                        }));
    }

    private static int done(CommandContext<CommandSourceStack> ctx, String message) {
        ctx.getSource().sendSuccess(() -> Component.literal(message), true);
        return 1;
    }

    private static int fail(CommandContext<CommandSourceStack> ctx, String message) {
        ctx.getSource().sendFailure(Component.literal(message));
        return 0;
    }

    public enum CommandSelection {
        ALL,
        DEDICATED,
        INTEGRATED
    }
}
