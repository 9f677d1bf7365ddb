/*
 * Rewrites compiled classes with ASM so that hot-deploy checks can be added to them and detected
 * later. instrumentMainClass loads one class resource from a jar through a URLClassLoader with no
 * parent. It passes the class through MainClassAdapter, which tags the class with a version
 * attribute and wraps matching methods in ModifiedCodeAdapter. isInstrumented reads that tag back
 * through CheckCommentClassAdapter.
 */
package com.m7.wide.appserver.tomcat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;

import org.objectweb.asm.Attribute;
import org.objectweb.asm.ByteVector;
import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.CodeAdapter;
import org.objectweb.asm.CodeVisitor;
import org.objectweb.asm.Label;

public class HotDeployTool {

  private static final String NITROX_WEBAPPLOADER = 
      "NitroX WebappLoader";

  private static final int VERSION = 1;

  public static boolean isInstrumented(InputStream is)
      throws IOException {
    ClassReader cr = new ClassReader(is);
	// The false argument asks the writer not to compute stack sizes, so any adapter that adds
	// instructions must raise the max-stack value itself.
	ClassWriter cw = new ClassWriter(false);
    CheckCommentClassAdapter cv = new CheckCommentClassAdapter(cw);
    // Passing a VersionAttribute prototype makes ASM call its read method for attributes with this
    // name, so CheckCommentClassAdapter receives typed VersionAttribute instances instead of
    // opaque ones.
    cr.accept(cv, new Attribute[] {
        new VersionAttribute("")
    }, false);
    return cv.commentExists();
  }

  public static byte[] instrumentMainClass(
      File jarPath, String resource,
      Map methods) throws IOException {
    URL[] jarUrl = new URL[] { jarPath.toURL() };
    URLClassLoader loader = new URLClassLoader(jarUrl, null);
    InputStream is = loader.getResourceAsStream(resource);
    byte[] bytes = null;
    try  {
      ClassReader cr = new ClassReader(is);
      ClassWriter cw = new ClassWriter(false);
      ClassVisitor cv = new MainClassAdapter(cw, methods);
      cr.accept(cv, false);
      bytes = cw.toByteArray();
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
        }
      }
    }
    if (bytes == null)  {
      throw new IOException("Cannot instrument startup.jar");
    }
    return bytes;
  }

  /**
   * Class attribute whose body is a single two-byte constant-pool index pointing to a UTF-8
   * string; read and write are exact inverses of each other.
   */
  static class VersionAttribute extends Attribute {

    private String comment;

    public VersionAttribute(String comment) {
      super(NITROX_WEBAPPLOADER);
      this.comment = comment;
    }

    public VersionAttribute(String comment, Attribute next) {
      super(NITROX_WEBAPPLOADER);
      this.comment = comment;
      this.next = next;
    }

    public String getComment() {

      return comment;
    }

    protected Attribute read(ClassReader cr, int off, int len, char[] buf,
        int codeOff, Label[] labels) {
      return new VersionAttribute(cr.readUTF8(off, buf));
    }

    protected ByteVector write(ClassWriter cw, byte[] code, int len,
        int maxStack, int maxLocals) {
      return new ByteVector().putShort(cw.newUTF8(comment));
    }

  }

  static class CheckCommentClassAdapter extends ClassAdapter {
    private boolean mExists = false;

    public void visitAttribute(Attribute attr) {
      if (attr instanceof VersionAttribute) {
        VersionAttribute myAttr = (VersionAttribute) attr;
        String comment = myAttr.getComment();
        // A non-numeric comment is swallowed by the catch and counts as not instrumented; for
        // example, "1" passes because 1 >= 1, and "0" fails.
        if (comment != null) {
          try {
            int version = Integer.parseInt(comment);
            if (version >= VERSION) {
              mExists = true;
            }
          } catch (Exception e) {
          }
        }
      }
      // The attribute is forwarded so that the writer keeps it in its output.
      super.visitAttribute(attr);
    }

    public CheckCommentClassAdapter(ClassVisitor cv) {
      super(cv);
    }

    public boolean commentExists() {
      return mExists;
    }
  }

  static class MainClassAdapter extends ClassAdapter {
    private Map mMethods;

    /**
     * Visit the class, add version attribute.
     * 
     * @see org.objectweb.asm.ClassAdapter#visit(int, int,
     *  java.lang.String, java.lang.String, java.lang.String[],
     * java.lang.String)
     */
    public void visit(final int version, final int access, final String name,
                      final String superName, final String[] interfaces,
                      final String sourceFile) {
      super.visit(version, access, name, superName, interfaces, sourceFile);
      // The attribute is emitted after super.visit, because the class header must reach the writer
      // before any attribute does.
      visitAttribute(new VersionAttribute(Integer.toString(VERSION)));
    }

    public MainClassAdapter(ClassVisitor visitor, Map methods) {
      super(visitor);
      mMethods = methods;
    }

    public CodeVisitor visitMethod(int access, String name, String desc,
        String[] exceptions, Attribute attrs) {
      // mMethods maps a method name to exactly one descriptor, and only a public method whose
      // descriptor equals that value is instrumented.
      String signature = (String) mMethods.get(name);
      // 1 = ACC_PUBLIC
      if (signature != null && (access & 1) != 0
          && signature.equals(desc)) {
        CodeVisitor mv = cv.visitMethod(access, name, desc, exceptions, attrs);
        // A null visitor means the delegate dropped the method, so there is nothing to wrap.
        return mv == null ? null : new ModifiedCodeAdapter(mv);
      } else {
        return super.visitMethod(access, name, desc, exceptions, attrs);
      }
    }
  }

  static class ModifiedCodeAdapter extends CodeAdapter {
    private int mMaxIncrement = 0;

    public ModifiedCodeAdapter(CodeVisitor cv) {
      super(cv);
    }

    public void visitMethodInsn(int opcode, String owner, String name,
        String desc) {
      super.visitMethodInsn(opcode, owner, name, desc);
      // The new instructions load local 0 as the argument to a method typed for WebappLoader, so
      // an instrumented method must be an instance method of such a class. At most one extra stack
      // slot is needed at any call site, which is why mMaxIncrement is set to 1 rather than added
      // to.
      if (name.equals("modified")
          && "org/apache/catalina/loader/WebappClassLoader".equals(owner)) {
        // ALOAD 0; INVOKESTATIC HotDeployUtil.checkWatched; IOR with the result of modified()
        super.visitVarInsn(25, 0);
        super.visitMethodInsn(184,
            "org/apache/catalina/loader/HotDeployUtil", "checkWatched",
            "(Lorg/apache/catalina/loader/WebappLoader;)Z");
        super.visitInsn(128);
        mMaxIncrement = 1;
      }
    }

    public void visitMaxs(int maxStack, int maxLocals) {
      super.visitMaxs(maxStack + mMaxIncrement, maxLocals);
      // The increment is cleared after use so that it applies only to the current method's
      // max-stack value.
      mMaxIncrement = 0;
    }
  }
}
