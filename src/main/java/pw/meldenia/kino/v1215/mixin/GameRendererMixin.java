/*
 * Runs at the start of the class_757 method that takes a class_9779 and a boolean, and advances
 * the Kino engine once per such call.
 */
package pw.meldenia.kino.v1215.mixin;

import net.minecraft.class_757;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pw.meldenia.kino.core.Kino;

/** Находит момент начала кадра и гонит такт {@link Kino}. */
@Mixin(class_757.class)
public class GameRendererMixin {

    @Inject(method = "method_3192(Lnet/minecraft/class_9779;Z)V", at = @At("HEAD"))
    private void voidkino$frameStart(class_9779 deltaTracker, boolean renderLevel, CallbackInfo ci) {
        Kino kino = Kino.get();
        // Kino.get() can be null, for example before the engine exists. Calls with renderLevel
        // false are ignored, so onFrame runs only when the boolean is true.
        if (kino != null && renderLevel) kino.onFrame();
    }
}
