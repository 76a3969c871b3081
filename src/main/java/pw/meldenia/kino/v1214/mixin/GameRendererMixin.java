/*
 * Calls the Kino core's onFrame at the start of the hooked render method, once per call. It only
 * does so when a core instance exists and the renderLevel argument is true.
 */
package pw.meldenia.kino.v1214.mixin;

import net.minecraft.class_757;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pw.meldenia.kino.core.Kino;

@Mixin(class_757.class)
public class GameRendererMixin {

    // Начало кадра: ядро узнаёт о нём, только если рисуется мир.
    @Inject(method = "method_3192(Lnet/minecraft/class_9779;Z)V", at = @At("HEAD"))
    private void voidkino$frameStart(class_9779 deltaTracker, boolean renderLevel, CallbackInfo ci) {
        Kino kino = Kino.get();
        if (kino != null && renderLevel) kino.onFrame();
    }
}
