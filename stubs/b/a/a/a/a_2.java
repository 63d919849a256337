package b.a.a.a;

/**
 * Stand-in for a library's string helpers under their short name.
 */
public class a_2 {
    public static String e(String a, String b) {
        return a + b;
    }

    public static StringBuilder h(String string) {
        return new StringBuilder(string);
    }
}
