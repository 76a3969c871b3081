package com.mojang.brigadier.builder;

import com.mojang.brigadier.tree.CommandNode;

/** Stand-in for Brigadier's literal builder. */
public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    /**
     * Public here, while Brigadier's constructor is protected and is reached through its static
     * literal().
     */
    public LiteralArgumentBuilder(String literal) { this.literal = literal; }

    @Override
    protected LiteralArgumentBuilder<S> getThis() { return this; }

    @Override
    protected CommandNode<S> node() { return new CommandNode<>(literal, null, command); }
}
