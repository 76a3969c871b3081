package pw.meldenia.kino.core;

/** Доли кадра в UV плитки настенного экрана. */
public record Tile(float u0, float v0, float u1, float v1) {}
