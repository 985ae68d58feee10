/*
 * Command-line tool that rewrites old support-library type references inside compiled classes to
 * their AndroidX or Material equivalents. The first argument is the output directory, and every
 * later argument is read as a zip archive. Each of its .class entries is parsed by ASM and passed
 * through a ClassRemapper whose Remapper delegates to map. The result is written under the output
 * directory at the entry's own relative path.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;
import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

/** Rewrites the android.support references of the AAR classes that still carry them to their AndroidX classes.
 *  Usage: java -cp asm.jar:asm-commons.jar Jetify.java OUTDIR JAR... */
public class Jetify {
    /**
     * Prefix pairs in internal-name form, checked top to bottom with the first match winning. The
     * single-class entries must therefore stay above the broader package prefix they fall under,
     * as ViewPager sits above android/support/v4/view/.
     */
    static final String[][] MAP = {
        {"android/support/annotation/", "androidx/annotation/"},
        {"android/support/design/widget/AppBarLayout", "com/google/android/material/appbar/AppBarLayout"},
        {"android/support/design/widget/CoordinatorLayout", "androidx/coordinatorlayout/widget/CoordinatorLayout"},
        {"android/support/v4/app/", "androidx/fragment/app/"},
        {"android/support/v4/content/", "androidx/core/content/"},
        {"android/support/v4/graphics/", "androidx/core/graphics/"},
        {"android/support/v4/util/", "androidx/collection/"},
        {"android/support/v4/view/ViewPager", "androidx/viewpager/widget/ViewPager"},
        {"android/support/v4/view/", "androidx/core/view/"},
        {"android/support/v4/widget/NestedScrollView", "androidx/core/widget/NestedScrollView"},
        {"android/support/v7/widget/RecyclerView", "androidx/recyclerview/widget/RecyclerView"},
        {"android/support/v7/widget/LinearLayoutManager", "androidx/recyclerview/widget/LinearLayoutManager"},
        {"android/support/v7/widget/GridLayoutManager", "androidx/recyclerview/widget/GridLayoutManager"},
        {"android/support/v7/widget/", "androidx/appcompat/widget/"},
        {"android/support/v7/app/", "androidx/appcompat/app/"},
    };

    static String map(String name) {
        // Only the matched prefix is replaced and the rest is kept, so
        // android/support/v4/view/ViewCompat becomes androidx/core/view/ViewCompat. A name that
        // matches no prefix comes back unchanged.
        for (String[] m : MAP) if (name.startsWith(m[0])) return m[1] + name.substring(m[0].length());
        return name;
    }

    public static void main(String[] args) throws IOException {
        Remapper remapper = new Remapper() {
            @Override public String map(String name) { return Jetify.map(name); }
        };
        Path out = Paths.get(args[0]);
        for (int i = 1; i < args.length; i++) {
            try (ZipInputStream zin = new ZipInputStream(new FileInputStream(args[i]))) {
                for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                    // Entries that are not classes are skipped entirely rather than copied to the
                    // output.
                    if (!e.getName().endsWith(".class")) continue;
                    ClassReader reader = new ClassReader(zin.readAllBytes());
                    ClassWriter writer = new ClassWriter(0);
                    reader.accept(new ClassRemapper(writer, remapper), 0);
                    Path p = out.resolve(e.getName());
                    Files.createDirectories(p.getParent());
                    Files.write(p, writer.toByteArray());
                }
            }
        }
    }
}
