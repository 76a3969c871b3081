package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Brigadier's dispatcher: literals and arguments, one word each; a line is parsed
 * whole before its command runs.
 */
public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        // Registering a root literal a second time replaces the old tree here; Brigadier instead
        // merges the new children into the existing node.
        root.children.removeIf(c -> c.name.equals(node.name));
        root.children.add(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        CommandNode<S> node = root;
        Map<String, Object> arguments = new HashMap<>();
        String[] words = input.trim().split("\\s+");
        for (String word : words) {
            CommandNode<S> next = null;
            CommandSyntaxException argError = null;
            for (CommandNode<S> child : node.children) {
                if (child.type == null && child.name.equals(word)) { next = child; break; }
            }
            if (next == null) {
                for (CommandNode<S> child : node.children) {
                    if (child.type == null) continue;
                    try {
                        arguments.put(child.name, child.type.parse(word));
                        // The first argument that parses the word wins, with no backtracking;
                        // Brigadier tries every branch and keeps the best parse.
                        next = child;
                        break;
                    } catch (CommandSyntaxException e) {
                        argError = e;
                    }
                }
            }
            if (next == null) {
                if (argError != null) throw new CommandSyntaxException(argError.getMessage() + " at position " + input.indexOf(word) + ": " + input + "<--[HERE]");
                throw new CommandSyntaxException(node == root ? "Unknown or incomplete command, see below for error"
                        : "Incorrect argument for command at position " + input.indexOf(word) + ": " + input + "<--[HERE]");
            }
            node = next;
        }
        if (node.command == null) throw new CommandSyntaxException("Unknown or incomplete command, see below for error");
        return node.command.run(new CommandContext<>(source, arguments));
    }
}
