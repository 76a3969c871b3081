/*
 * Injects at the head of the renderer's method_3192 so Kino.onFrame runs once per call, only when
 * Kino.get() returns an instance and the render flag is true.
 */
package pw.meldenia.kino.v12111.mixin;

import net.minecraft.class_757;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pw.meldenia.kino.core.Kino;

/**
 * Notifies Kino once per rendered frame, when a Kino instance exists.
 */
@Mixin(class_757.class)
public class GameRendererMixin {

    @Inject(method = "method_3192(Lnet/minecraft/class_9779;Z)V", at = @At("HEAD"))
    private void voidkino$frameStart(class_9779 tracker, boolean render, CallbackInfo ci) {
        Kino k = Kino.get();
        // Calls made with render set to false are skipped.
        if (k != null && render) k.onFrame();
    }
}
