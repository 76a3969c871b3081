package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Brigadier's command node: a literal, or an argument with its type. */
public final class CommandNode<S> {
    public final String name;
    /** null for a literal. */
    public final ArgumentType<?> type;
    public final Command<S> command;
    public final List<CommandNode<S>> children = new ArrayList<>();

    public CommandNode(String name, ArgumentType<?> type, Command<S> command) {
        this.name = name;
        this.type = type;
        this.command = command;
    }
}
