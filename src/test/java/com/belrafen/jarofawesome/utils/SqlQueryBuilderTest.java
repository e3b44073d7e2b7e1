/*
 * Pins down the SELECT text that SqlQueryBuilder.build produces: the order of clauses, how WHERE
 * conditions combine, which repeated setting wins, and that a copy changes apart from its source.
 */
package com.belrafen.jarofawesome.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SqlQueryBuilderTest {

    @Test
    public void clausesAreJoinedInSqlOrderWhateverTheCallOrder() {
        SqlQueryBuilder q = new SqlQueryBuilder(new String[]{"_id", "notes"}, "Awe");
        q.limit(10);
        q.orderBy("fecha DESC");
        q.addWhere("super=1");
        q.groupBy("fecha");
        q.offset(20);
        assertEquals("SELECT _id, notes FROM Awe WHERE (super=1) GROUP BY fecha ORDER BY fecha DESC LIMIT 10 OFFSET 20",
                q.build());
    }

    @Test
    public void conditionsAreAndedAndTooShortOnesSkipped() {
        // A null column array gives SELECT *.
        SqlQueryBuilder q = new SqlQueryBuilder(null, "Tags");
        q.addWhere("a=1");
        q.addWhere(null);
        // Null and the one-character "b" add nothing, while the three-character conditions are
        // kept, each inside its own parentheses.
        q.addWhere("b");
        // The prefix goes in front of the condition text inside the parentheses, giving (t.x=2).
        q.addWhereWithPrefix("x=2", "t.");
        assertEquals("SELECT * FROM Tags WHERE (a=1) AND (t.x=2)", q.build());
    }

    @Test
    public void firstOrderAndLimitWinAndOffsetNeedsLimit() {
        SqlQueryBuilder q = new SqlQueryBuilder(new String[]{"n"}, "T");
        // This offset is called before any limit and is absent from the result, while in the first
        // test limit comes first and OFFSET 20 appears.
        q.offset(5);
        q.orderBy("a");
        q.orderBy("b");
        q.limit(1);
        q.limit(2);
        assertEquals("SELECT n FROM T ORDER BY a LIMIT 1", q.build());
    }

    @Test
    public void aCopyChangesApartFromItsSource() {
        SqlQueryBuilder q = new SqlQueryBuilder(new String[]{"n"}, "T");
        q.addWhere("a=1");
        SqlQueryBuilder copy = new SqlQueryBuilder(q);
        copy.addWhere("b=2");
        copy.limit(3);
        assertEquals("SELECT n FROM T WHERE (a=1)", q.build());
        assertEquals("SELECT n FROM T WHERE (a=1) AND (b=2) LIMIT 3", copy.build());
    }
}
