/*
 * Runs at the start of the game renderer's per-frame method and lets the shared Kino instance
 * advance once per frame, but only on frames where the world is being drawn.
 */
package pw.meldenia.kino.v12110.mixin;

import net.minecraft.class_757;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pw.meldenia.kino.core.Kino;

/**
 * Точка обновления кино: в начале каждого кадра, если рисуется мир.
 */
@Mixin(class_757.class)
public class GameRendererMixin {
    @Inject(method = "method_3192(Lnet/minecraft/class_9779;Z)V", at = @At("HEAD"))
    private void voidkino$frameStart(class_9779 deltaTracker, boolean renderLevel, CallbackInfo ci) {
        Kino kino = Kino.get();
        // If Kino.get() returns null or the world flag is false, the frame passes without touching
        // Kino.
        if (kino != null && renderLevel) kino.onFrame();
    }
}
