/*
 * Runs at the head of the renderer's per-frame method, before any of its own drawing, and forwards
 * each frame that draws the level to the Kino instance's frame hook.
 */
package pw.meldenia.kino.v1218.mixin;

import net.minecraft.class_757;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pw.meldenia.kino.core.Kino;

/** Frame hook: notifies Kino at the start of every frame that renders the level. */
@Mixin(class_757.class)
public class GameRendererMixin {

    @Inject(
            method = "method_3192(Lnet/minecraft/class_9779;Z)V",
            at = @At("HEAD")
    )
    private void voidkino$frameStart(class_9779 deltaTracker, boolean renderLevel, CallbackInfo ci) {
        Kino kino = Kino.get();
        // Kino.get() can return null, so the check comes before the call and no frame is forwarded
        // until an instance exists.
        if (kino != null && renderLevel) {
            kino.onFrame();
        }
    }
}
