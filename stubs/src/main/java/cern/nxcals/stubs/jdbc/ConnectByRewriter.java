package cern.nxcals.stubs.jdbc;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the Oracle stand-in: turns the query block that holds
 * {@code select COLS from FROM start with S connect by X = prior Y} into two recursive common table
 * expressions, {@code cb_base} (the block's rows with X, Y and S evaluated) and {@code cb_tree}
 * (the rows meeting S, then recursively the rows whose X equals the Y of a row already found), and
 * puts {@code select NAMES from cb_tree} in the block's place. Where the block is the whole body of a
 * common table expression, the recursive one takes that expression's name and place instead, since H2
 * keeps a recursive expression that another expression reads as a view in the database file. Statements
 * without the clause are returned unchanged.
 */
final class ConnectByRewriter {
    private static final Pattern START_WITH = Pattern.compile("(?i)\\bstart\\s+with\\b");
    private static final Pattern CONNECT_BY = Pattern.compile("(?i)\\bconnect\\s+by(\\s+nocycle)?\\b");
    private static final Pattern FROM = Pattern.compile("(?i)\\bfrom\\b");
    private static final Pattern PRIOR = Pattern.compile("(?is)^\\s*prior\\s+(.+)$");
    private static final Pattern ALIAS = Pattern.compile("(?is)^.*[\\w)\"]\\s+(?:as\\s+)?(\\w+)$");
    private static final Pattern WITH = Pattern.compile("(?is)^\\s*with\\s+(recursive\\s+)?");
    private static final Pattern CTE_HEAD = Pattern.compile("(?is)(?:\\bwith(?:\\s+recursive)?|,)\\s*(\\w+)\\s+as\\s*\\(\\s*$");

    static String rewrite(String sql) {
        Matcher startWith = START_WITH.matcher(sql);
        if (!startWith.find()) {
            return sql;
        }
        int open = openingParen(sql, startWith.start());
        int blockStart = lastSelect(sql, open + 1, startWith.start());
        int blockEnd = closingParen(sql, startWith.start());
        String block = sql.substring(blockStart, blockEnd);

        Matcher from = find(FROM, block, 0);
        Matcher start = find(START_WITH, block, from.end());
        Matcher connect = find(CONNECT_BY, block, start.end());
        String columns = block.substring("select".length(), from.start());
        String condition = block.substring(connect.end());
        int equals = condition.indexOf('=');
        String left = condition.substring(0, equals);
        String right = condition.substring(equals + 1);
        Matcher prior = PRIOR.matcher(right);
        String child = prior.matches() ? left : right;
        String parent = prior.matches() ? prior.group(1) : priorPart(left);
        List<String> names = columnNames(columns);
        Matcher cte = CTE_HEAD.matcher(sql).region(0, blockStart);
        boolean wholeCte = cte.find();
        String tree = wholeCte ? cte.group(1) : "cb_tree";

        String ctes = "cb_base as (select " + columns + ", " + child + " cb_child, " + parent + " cb_parent, "
                + "case when " + block.substring(start.end(), connect.start()) + " then 1 else 0 end cb_start from "
                + block.substring(from.end(), start.start()) + "), " + tree + "(" + String.join(", ", names)
                + ", cb_child, cb_parent, cb_start) as (select * from cb_base where cb_start = 1 union all "
                + "select b.* from cb_base b join " + tree + " t on b.cb_child = t.cb_parent)";
        if (wholeCte) {
            Matcher with = WITH.matcher(sql);
            String rewritten = sql.substring(0, cte.start(1)) + ctes + sql.substring(blockEnd + 1);
            return with.find() ? "with recursive " + rewritten.substring(with.end()) : rewritten;
        }
        String replaced = sql.substring(0, blockStart) + "select " + String.join(", ", names) + " from cb_tree"
                + sql.substring(blockEnd);

        Matcher with = WITH.matcher(replaced);
        if (!with.find()) {
            return "with recursive " + ctes + " " + replaced;
        }
        String head = replaced.substring(0, with.start()) + "with recursive ";
        if (open < 0) {
            return head + replaced.substring(with.end(), blockStart) + ", " + ctes + " " + replaced.substring(blockStart);
        }
        int insertAt = Math.max(with.end(), lastTopLevelComma(replaced, with.end(), open) + 1);
        return head + replaced.substring(with.end(), insertAt) + " " + ctes + ", " + replaced.substring(insertAt);
    }

    private static String priorPart(String side) {
        Matcher prior = PRIOR.matcher(side);
        if (!prior.matches()) {
            throw new IllegalArgumentException("connect by needs a condition X = prior Y: " + side);
        }
        return prior.group(1);
    }

    /**
     * The output names of a select list: an item's alias, else the name after its last dot.
     */
    private static List<String> columnNames(String columns) {
        List<String> names = new ArrayList<>();
        for (String item : splitTopLevel(columns)) {
            Matcher alias = ALIAS.matcher(item.trim());
            names.add(alias.matches() ? alias.group(1) : item.trim().substring(item.trim().lastIndexOf('.') + 1));
        }
        return names;
    }

    private static List<String> splitTopLevel(String text) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        int begin = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (c == ',' && depth == 0) {
                parts.add(text.substring(begin, i));
                begin = i + 1;
            }
        }
        parts.add(text.substring(begin));
        return parts;
    }

    /**
     * The first match at parenthesis depth 0 of the text.
     */
    private static Matcher find(Pattern pattern, String text, int from) {
        Matcher matcher = pattern.matcher(text);
        while (matcher.find(from)) {
            if (depth(text, matcher.start()) == 0) {
                return matcher;
            }
            from = matcher.end();
        }
        throw new IllegalArgumentException("No " + pattern + " in query block " + text);
    }

    private static int depth(String text, int end) {
        int depth = 0;
        for (int i = 0; i < end; i++) {
            depth += text.charAt(i) == '(' ? 1 : text.charAt(i) == ')' ? -1 : 0;
        }
        return depth;
    }

    /**
     * The position of the parenthesis that opens the block around the position, or -1 at top level.
     */
    private static int openingParen(String sql, int position) {
        int depth = 0;
        for (int i = position - 1; i >= 0; i--) {
            char c = sql.charAt(i);
            if (c == ')') {
                depth++;
            } else if (c == '(' && depth-- == 0) {
                return i;
            }
        }
        return -1;
    }

    private static int closingParen(String sql, int position) {
        int depth = 0;
        for (int i = position; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')' && depth-- == 0) {
                return i;
            }
        }
        return sql.length();
    }

    private static int lastSelect(String sql, int from, int to) {
        String range = sql.substring(from, to);
        Matcher select = Pattern.compile("(?i)\\bselect\\b").matcher(range);
        int found = -1;
        while (select.find()) {
            if (depth(range, select.start()) == 0) {
                found = select.start();
            }
        }
        if (found < 0) {
            throw new IllegalArgumentException("No select before start with in " + sql);
        }
        return from + found;
    }

    private static int lastTopLevelComma(String sql, int from, int to) {
        int depth = 0;
        for (int i = to - 1; i >= from; i--) {
            char c = sql.charAt(i);
            depth += c == ')' ? 1 : c == '(' ? -1 : 0;
            if (c == ',' && depth == 0) {
                return i;
            }
        }
        return -1;
    }

    private ConnectByRewriter() {
    }
}
