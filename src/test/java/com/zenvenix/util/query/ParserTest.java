package com.zenvenix.util.query;

import static org.junit.Assert.*;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;

/** The query parser, through the query parse tree it builds. */
public class ParserTest {
    public static class Item {
        public int age;
        public String name;
        public Item friend;
        public int twice(int x) { return 2 * x; }
    }

    private static String tree(String query) {
        QPT qpt = new QPT(Item.class, query, null, QPT.QUERY_TREE);
        assertEquals(boolean.class, qpt.getRoot().getResultType());
        StringWriter out = new StringWriter();
        PrintWriter writer = new PrintWriter(out);
        qpt.print(writer);
        writer.flush();
        return out.toString();
    }

    @Test
    public void buildsTreesWithPrecedence() {
        String t = tree("age > 3 * 10 + 1 && name ~~ \"A*\" || friend.twice(age) == 8 && !(friend == null)");
        assertTrue(t, t.indexOf("31") >= 0);        // 3 * 10 + 1 folded, so * binds tighter than +
        assertTrue(t, t.indexOf("A*") >= 0);
        assertTrue(t, t.indexOf("twice") >= 0);
    }

    @Test
    public void rejectsMalformedQueriesAtTheirPosition() {
        assertErrorAt("age > ", "......^");
        assertErrorAt("age = 3", "....^");
        assertErrorAt("age > 30 &&& true", "...........^");
        assertErrorAt("age > \"x\"", "^...^..^");
    }

    private static void assertErrorAt(String query, String marks) {
        try {
            new QPT(Item.class, query, null, QPT.QUERY_TREE);
            fail(query);
        } catch (QueryParseException e) {
            String caret = e.getMessage().substring(e.getMessage().lastIndexOf('\n') + 1);
            assertEquals(e.getMessage(), marks, caret);
        }
    }
}
