/*
 * Hooks the start of the injected render method so the shared Kino instance advances once per
 * frame, but only on frames whose renderLevel flag is true.
 */
package pw.meldenia.kino.v1211.mixin;

import net.minecraft.class_757;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pw.meldenia.kino.core.Kino;

/** Тик кино в начале каждого кадра, когда рисуется мир. */
@Mixin(class_757.class)
public class GameRendererMixin {
    @Inject(method = "method_3192(Lnet/minecraft/class_9779;Z)V", at = @At("HEAD"))
    private void voidkino$frameStart(class_9779 deltaTracker, boolean renderLevel, CallbackInfo ci) {
        // Kino.get() may return null, so ticking waits until an instance exists; frames drawn with
        // renderLevel false never tick.
        Kino kino = Kino.get();
        if (kino != null && renderLevel) {
            kino.onFrame();
        }
    }
}
