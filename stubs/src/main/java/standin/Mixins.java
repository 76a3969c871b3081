/*
 * Unlike Mixin, which weaves handlers and interfaces into the target class itself, nothing here
 * alters the target. Handlers run only when code calls call, and the added interfaces exist only
 * on objects obtained through create.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Stand-in for what Mixin does in the game: reads a mixin config, asks its plugin which mixins
 * apply, keeps their {@code @Inject} handlers by target class and method and calls them there with
 * a {@link CallbackInfo}. A mixin that adds an interface to its target becomes a subclass of the
 * target (ASM), so the objects the game makes of that target carry it.
 */
final class Mixins {
    private record Handler(Object mixin, Method method, boolean cancellable) {}

    private final Map<String, List<Handler>> handlers = new HashMap<>();
    private final Map<String, Supplier<Object>> subclasses = new HashMap<>();

    void load(String config) throws Exception {
        JsonObject cfg = json(config);
        String pkg = cfg.get("package").getAsString();
        IMixinConfigPlugin plugin = null;
        if (cfg.has("plugin")) {
            plugin = (IMixinConfigPlugin) Class.forName(cfg.get("plugin").getAsString())
                    .getDeclaredConstructor().newInstance();
            plugin.onLoad(pkg);
        }
        List<String> names = new ArrayList<>();
        for (String side : new String[] {"mixins", "client"}) {
            if (cfg.has(side)) for (JsonElement e : cfg.getAsJsonArray(side)) names.add(pkg + "." + e.getAsString());
        }
        for (String name : names) {
            ClassNode node = new ClassNode();
            try (InputStream in = resource(name.replace('.', '/') + ".class")) {
                new ClassReader(in).accept(node, 0);
            }
            String target = ((List<?>) value(annotation(node.visibleAnnotations, node.invisibleAnnotations, "Mixin"), "value"))
                    .stream().map(t -> ((Type) t).getClassName()).findFirst().orElseThrow();
            if (plugin != null && !plugin.shouldApplyMixin(target, name)) continue;
            System.out.println("[GAME] mixin " + name + " -> " + target);
            if (!node.interfaces.isEmpty()) {
                Class<?> sub = subclass(name, target);
                subclasses.put(target, () -> construct(sub));
            }
            Object mixin = null;
            for (MethodNode m : node.methods) {
                AnnotationNode inject = annotation(m.visibleAnnotations, m.invisibleAnnotations, "Inject");
                if (inject == null) continue;
                // Handlers run on a separate instance of the mixin class made with its no-argument
                // constructor. So this inside a handler is that instance, not the target object as
                // under Mixin.
                if (mixin == null) mixin = construct(Class.forName(name));
                Method method = null;
                for (Method candidate : mixin.getClass().getDeclaredMethods()) {
                    if (candidate.getName().equals(m.name) && Type.getMethodDescriptor(candidate).equals(m.desc)) method = candidate;
                }
                method.setAccessible(true);
                boolean cancellable = Boolean.TRUE.equals(value(inject, "cancellable"));
                for (Object at : (List<?>) value(inject, "method")) {
                    // The descriptor after '(' is dropped, so every overload of the named method
                    // shares these handlers. @At is never read, so all of them run at the call.
                    String targetMethod = ((String) at).replaceAll("\\(.*", "");
                    handlers.computeIfAbsent(target + "#" + targetMethod, k -> new ArrayList<>())
                            .add(new Handler(mixin, method, cancellable));
                }
            }
        }
    }

    /** Calls the handlers injected at the head of target.method; true when one cancelled the call. */
    boolean call(String target, String method, Object... args) {
        boolean cancelled = false;
        for (Handler h : handlers.getOrDefault(target + "#" + method, List.of())) {
            CallbackInfo ci = new CallbackInfo(method, h.cancellable());
            Object[] full = java.util.Arrays.copyOf(args, args.length + 1);
            full[args.length] = ci;
            try {
                h.method().invoke(h.mixin(), full);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException r) throw r;
                throw new IllegalStateException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            cancelled |= ci.isCancelled();
        }
        // Cancelling only sets this result and the caller decides what to skip, whereas Mixin
        // returns from the target method itself.
        return cancelled;
    }

    /** A new object of the target class, carrying what the mixins added to it. */
    @SuppressWarnings("unchecked")
    <T> T create(Class<T> target, Supplier<T> plain) {
        Supplier<Object> sub = subclasses.get(target.getName());
        return sub != null ? (T) sub.get() : plain.get();
    }

    /** The mixin class with its target as superclass. */
    private static Class<?> subclass(String name, String target) throws IOException {
        String superName = target.replace('.', '/');
        ClassWriter writer = new ClassWriter(0);
        try (InputStream in = resource(name.replace('.', '/') + ".class")) {
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9, writer) {
                @Override
                public void visit(int version, int access, String n, String signature, String s, String[] interfaces) {
                    super.visit(version, access, n, signature, superName, interfaces);
                }

                @Override
                public MethodVisitor visitMethod(int access, String n, String desc, String signature, String[] exceptions) {
                    return new MethodVisitor(Opcodes.ASM9, super.visitMethod(access, n, desc, signature, exceptions)) {
                        @Override
                        public void visitMethodInsn(int op, String owner, String m, String d, boolean itf) {
                            // The super-constructor call must name the new superclass, or the
                            // verifier rejects the generated class.
                            if (op == Opcodes.INVOKESPECIAL && m.equals("<init>") && owner.equals("java/lang/Object")) owner = superName;
                            super.visitMethodInsn(op, owner, m, d, itf);
                        }
                    };
                }
            }, 0);
        }
        byte[] bytes = writer.toByteArray();
        return new ClassLoader(Mixins.class.getClassLoader()) {
            Class<?> define() { return defineClass(name, bytes, 0, bytes.length); }
        }.define();
    }

    private static Object construct(Class<?> c) {
        try {
            var ctor = c.getDeclaredConstructor();
            ctor.setAccessible(true);
            return ctor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static AnnotationNode annotation(List<AnnotationNode> visible, List<AnnotationNode> invisible, String simpleName) {
        for (List<AnnotationNode> list : java.util.Arrays.asList(visible, invisible)) {
            if (list != null) for (AnnotationNode a : list) if (a.desc.endsWith("/" + simpleName + ";")) return a;
        }
        return null;
    }

    private static Object value(AnnotationNode a, String key) {
        for (int i = 0; a.values != null && i < a.values.size(); i += 2) {
            if (a.values.get(i).equals(key)) return a.values.get(i + 1);
        }
        return null;
    }

    static JsonObject json(String resource) throws IOException {
        try (InputStream in = resource(resource)) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    static InputStream resource(String path) throws IOException {
        InputStream in = Mixins.class.getClassLoader().getResourceAsStream(path);
        if (in == null) throw new IOException("not on the classpath: " + path);
        return in;
    }
}
