// Stands in for the valvadex agent's weaving, which the agent does when a class loads.
package valvadex.agent.weaving;

import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Merges the @Weaving template into the class of the same name: each template method replaces
 * the original one, which is kept under another name, and OriginMethod.call*() calls it.
 */
public class Weaver {
    private static final Map<String, Class<?>> woven = new HashMap<String, Class<?>>();

    public static synchronized Class<?> weave(String className) throws Exception {
        Class<?> done = woven.get(className);
        if (done != null)
            return done;
        ClassNode template = null, origin = null;
        Enumeration<URL> urls = Weaver.class.getClassLoader().getResources(className.replace('.', '/') + ".class");
        while (urls.hasMoreElements()) {
            ClassNode cn = new ClassNode();
            try (InputStream in = urls.nextElement().openStream()) {
                new ClassReader(in).accept(cn, 0);
            }
            if (isTemplate(cn))
                template = cn;
            else
                origin = cn;
        }
        if (template == null || origin == null)
            throw new ClassNotFoundException("template or original of " + className);

        for (MethodNode tm : template.methods) {
            if (tm.name.startsWith("<"))
                continue;
            String originName = null;
            for (MethodNode om : origin.methods) {
                if (om.name.equals(tm.name) && om.desc.equals(tm.desc)) {
                    originName = om.name = om.name + "$valvadex$origin";
                }
            }
            for (AbstractInsnNode insn : tm.instructions.toArray()) {
                if (insn instanceof MethodInsnNode && isOriginCall((MethodInsnNode) insn) && originName != null) {
                    tm.instructions.insertBefore(insn, callOrigin(origin.name, originName, tm));
                    tm.instructions.remove(insn);
                }
            }
            origin.methods.add(tm);
        }
        origin.fields.addAll(template.fields);
        if (template.nestMembers != null) {
            if (origin.nestMembers == null)
                origin.nestMembers = new ArrayList<String>();
            origin.nestMembers.addAll(template.nestMembers);
        }

        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        origin.accept(cw);
        // Defined through a class of the same package and loader, before the original loads.
        Class<?> anchor = Class.forName(className.substring(0, className.lastIndexOf('.')) + ".RestClientException");
        done = MethodHandles.privateLookupIn(anchor, MethodHandles.lookup()).defineClass(cw.toByteArray());
        woven.put(className, done);
        return done;
    }

    private static boolean isTemplate(ClassNode cn) {
        if (cn.invisibleAnnotations != null)
            for (AnnotationNode a : cn.invisibleAnnotations)
                if (a.desc.equals("Lvalvadex/agent/api/weaving/Weaving;"))
                    return true;
        return false;
    }

    private static boolean isOriginCall(MethodInsnNode m) {
        return m.owner.equals("valvadex/agent/api/weaving/OriginMethod") && m.name.startsWith("call");
    }

    /** this, the parameter locals as they stand, and the renamed original. */
    private static InsnList callOrigin(String owner, String originName, MethodNode tm) {
        InsnList call = new InsnList();
        call.add(new VarInsnNode(Opcodes.ALOAD, 0));
        int slot = 1;
        for (Type t : Type.getArgumentTypes(tm.desc)) {
            call.add(new VarInsnNode(t.getOpcode(Opcodes.ILOAD), slot));
            slot += t.getSize();
        }
        call.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, owner, originName, tm.desc, false));
        return call;
    }
}
