// Stand-in for the Nuix engine (host program, not rebuilt): the case search over the query forms the workflow writes.
package standin.nuix;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;

/**
 * Grammar: terms joined by AND, OR, NOT (also "-"), implicit AND, parentheses; a term is
 * [field:][key:]value where value is a word, a "quoted phrase", a range [a TO b], or a group
 * field:(a OR b); * and ? are wildcards unless escaped with a backslash. Without a field the
 * words of the item's text and name are searched.
 */
final class StandinSearch {
    private static final Pattern FIELD = Pattern.compile("([A-Za-z][\\w-]*):");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");

    private final StandinCase kase;
    private final String query;
    private int position;

    private StandinSearch(StandinCase kase, String query) {
        this.kase = kase;
        this.query = query;
    }

    static List<StandinItem> search(StandinCase kase, String query) {
        List<StandinItem> items = kase.allItems();
        if (query == null || query.trim().isEmpty() || query.trim().equals("*")) {
            return items;
        }
        Predicate<StandinItem> predicate = new StandinSearch(kase, query).parseOr(null);
        List<StandinItem> result = new ArrayList<>();
        for (StandinItem item : items) {
            if (predicate.test(item)) {
                result.add(item);
            }
        }
        return result;
    }

    private void skipSpaces() {
        while (position < query.length() && Character.isWhitespace(query.charAt(position))) {
            position++;
        }
    }

    private boolean keyword(String word) {
        skipSpaces();
        int end = position + word.length();
        if (query.regionMatches(true, position, word, 0, word.length())
                && (end == query.length() || Character.isWhitespace(query.charAt(end)) || query.charAt(end) == '(')) {
            position = end;
            return true;
        }
        return false;
    }

    private Predicate<StandinItem> parseOr(String field) {
        Predicate<StandinItem> left = parseAnd(field);
        while (keyword("OR") || symbol("||")) {
            left = left.or(parseAnd(field));
        }
        return left;
    }

    private boolean symbol(String symbol) {
        skipSpaces();
        if (query.startsWith(symbol, position)) {
            position += symbol.length();
            return true;
        }
        return false;
    }

    private Predicate<StandinItem> parseAnd(String field) {
        Predicate<StandinItem> left = parseNot(field);
        while (true) {
            int start = position;
            skipSpaces();
            if (position >= query.length() || query.charAt(position) == ')' || keyword("OR") || symbol("||")) {
                position = start;
                return left;
            }
            if (!keyword("AND")) {
                symbol("&&");
            }
            left = left.and(parseNot(field));
        }
    }

    private Predicate<StandinItem> parseNot(String field) {
        if (keyword("NOT") || symbol("-") || symbol("!")) {
            return parseNot(field).negate();
        }
        return parsePrimary(field);
    }

    private Predicate<StandinItem> parsePrimary(String field) {
        skipSpaces();
        if (symbol("(")) {
            Predicate<StandinItem> group = parseOr(field);
            symbol(")");
            return group;
        }
        Matcher matcher = FIELD.matcher(query).region(position, query.length());
        if (matcher.lookingAt() && !query.startsWith("//", matcher.end())) {
            position = matcher.end();
            String named = matcher.group(1).toLowerCase();
            if (symbol("(")) {
                Predicate<StandinItem> group = parseOr(named);
                symbol(")");
                return group;
            }
            field = named;
        }
        String key = null;
        int start = position;
        String value = readValue();
        if (position == start) {
            position++;
            return item -> true;
        }
        if (position < query.length() && query.charAt(position) == ':' && field != null) {
            position++;
            key = unescape(value);
            value = readValue();
        }
        return term(field, key, value);
    }

    /** Reads a word, a quoted phrase (quotes kept) or a range (brackets kept), with escapes kept. */
    private String readValue() {
        skipSpaces();
        int start = position;
        char first = position < query.length() ? query.charAt(position) : ' ';
        char close = first == '"' ? '"' : first == '[' ? ']' : first == '{' ? '}' : 0;
        if (close != 0) {
            position++;
            while (position < query.length() && query.charAt(position) != close) {
                position += query.charAt(position) == '\\' ? 2 : 1;
            }
            position = Math.min(position + 1, query.length());
            return query.substring(start, position);
        }
        while (position < query.length() && !Character.isWhitespace(query.charAt(position)) && "():".indexOf(query.charAt(position)) < 0) {
            position += query.charAt(position) == '\\' ? 2 : 1;
        }
        return query.substring(start, Math.min(position, query.length()));
    }

    private static String unescape(String value) {
        String inner = value.startsWith("\"") && value.endsWith("\"") && value.length() > 1 ? value.substring(1, value.length() - 1) : value;
        return inner.replaceAll("\\\\(.)", "$1");
    }

    /** A regular expression for a value: * and ? are wildcards (within a word for text fields). */
    private static String regex(String value, boolean words) {
        String inner = value.startsWith("\"") && value.endsWith("\"") && value.length() > 1 ? value.substring(1, value.length() - 1) : value;
        StringBuilder regex = new StringBuilder();
        for (int index = 0; index < inner.length(); index++) {
            char c = inner.charAt(index);
            if (c == '\\' && index + 1 < inner.length()) {
                regex.append(Pattern.quote(String.valueOf(inner.charAt(++index))));
            } else if (c == '*' || c == '?') {
                regex.append(words ? "\\w" : ".").append(c == '*' ? "*" : "");
            } else if (words && Character.isWhitespace(c)) {
                regex.append("\\s+");
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return words ? "(?<!\\w)" + regex + "(?!\\w)" : regex.toString();
    }

    private Predicate<StandinItem> term(String field, String key, String value) {
        boolean words = field == null || field.equals("content") || field.equals("name") || field.equals("path-name");
        if (value.equals("*")) {
            return item -> field == null || values(item, field, key).stream().anyMatch(found -> !found.isEmpty());
        }
        if ((value.startsWith("[") || value.startsWith("{")) && value.contains(" TO ")) {
            String[] bounds = value.substring(1, value.length() - 1).split(" TO ");
            boolean inclusive = value.startsWith("[");
            return item -> values(item, field, key).stream().anyMatch(found -> inRange(found, bounds[0].trim(), bounds[1].trim(), inclusive));
        }
        Pattern pattern = Pattern.compile(regex(value, words), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return item -> values(item, field, key).stream().anyMatch(found -> words ? pattern.matcher(found).find() : pattern.matcher(found).matches());
    }

    private static boolean inRange(String value, String lower, String upper, boolean inclusive) {
        int low = lower.equals("*") ? 1 : value.compareTo(lower.length() < value.length() ? lower : lower.substring(0, value.length()));
        int high = upper.equals("*") ? -1 : value.compareTo(upper.length() < value.length() ? upper : upper.substring(0, value.length()));
        return inclusive ? low >= 0 && high <= 0 : low > 0 && high < 0;
    }

    private String day(Long millis) {
        return millis == null ? null : DAY.format(Instant.ofEpochMilli(millis).atZone(ZoneId.of(kase.getInvestigationTimeZone())));
    }

    private static String flag(boolean set) {
        return set ? "1" : "0";
    }

    private static void addMap(Collection<String> values, Map<String, Object> map, String key, boolean withValues) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (key == null) {
                values.add(entry.getKey());
                if (withValues) {
                    values.add(entry.getKey() + ": " + entry.getValue());
                }
            } else if (entry.getKey().equalsIgnoreCase(key) && entry.getValue() != null) {
                values.add(entry.getValue() instanceof DateTime ? DAY.format(Instant.ofEpochMilli(((DateTime) entry.getValue()).getMillis()).atZone(ZoneId.of("UTC")))
                        : entry.getValue().toString());
            }
        }
    }

    /** The values of a field of an item, as the strings a term is matched against. */
    private List<String> values(StandinItem item, String field, String key) {
        List<String> values = new ArrayList<>();
        List<String> path = item.getPathIds();
        switch (field == null ? "" : field) {
            case "", "content" -> {
                values.add(item.text());
                if (field == null) {
                    values.add(item.name);
                    if (item.communication != null) {
                        java.util.stream.Stream.of(item.communication.from, item.communication.to, item.communication.cc, item.communication.bcc)
                                .flatMap(List::stream).forEach(address -> values.add(address.toDisplayString()));
                    }
                }
            }
            case "guid" -> values.add(item.guid);
            case "name" -> values.add(item.name);
            case "path-guid" -> values.addAll(path.subList(0, path.size() - 1));
            case "path-name" -> item.getPath().stream().filter(ancestor -> ancestor != item).forEach(ancestor -> values.add(ancestor.getName()));
            case "path-kind" -> item.getPath().stream().filter(ancestor -> ancestor != item).forEach(ancestor -> values.add(ancestor.getKind().getName()));
            case "kind" -> values.add(item.getKind().getName());
            case "mime-type" -> values.add(item.mimeType);
            case "md5" -> values.add(item.md5 == null ? "" : item.md5);
            case "file-extension" -> values.add(item.getOriginalExtension());
            case "lang" -> values.add(item.language == null ? "" : item.language);
            case "tag" -> values.addAll(item.getTags());
            case "has-tag" -> values.add(flag(!item.getTags().isEmpty()));
            case "custodian" -> values.add(item.custodian == null ? "" : item.custodian);
            case "has-custodian" -> values.add(flag(item.custodian != null));
            case "exclusion" -> values.add(item.exclusion == null ? "" : item.exclusion);
            case "has-exclusion" -> values.add(flag(item.exclusion != null));
            case "batch-load-guid" -> values.add(String.valueOf(item.batchLoadGuid));
            case "item-date" -> values.add(day(item.date));
            case "top-level-item-date" -> values.add(item.getTopLevelItem() == null ? null : day(item.getTopLevelItem().date));
            case "properties" -> addMap(values, item.getProperties(), key, true);
            case "date-properties" -> addMap(values, item.getProperties(), key, false);
            case "custom-metadata" -> addMap(values, item.customMetadata, key, true);
            case "evidence-metadata" -> addMap(values, item.getEvidenceMetadata(), key, true);
            case "has-text", "contains-text" -> values.add(flag(!item.text().isEmpty()));
            case "has-embedded-data" -> values.add(flag(!item.children.isEmpty() && !item.isContainer()));
            case "has-communication" -> values.add(flag(item.communication != null));
            case "has-image" -> values.add(flag(item.printedImagePages > 0 || item.isKind("image")));
            case "has-stored" -> values.add(item.printedImagePages > 0 ? "printed-image" : "");
            case "encrypted" -> values.add(flag(item.isEncrypted()));
            case "deleted" -> values.add(flag(item.flags.contains("deleted")));
            case "is-item-original" -> values.add(flag(item.md5 == null || item.getDuplicates().stream().noneMatch(
                    duplicate -> duplicate.getPosition().compareTo(item.getPosition()) < 0)));
            case "flag" -> {
                values.addAll(item.flags);
                if (item.isAudited()) {
                    values.add("audited");
                }
                if (item.sourcePath != null && !item.isContainer()) {
                    values.add("physical_file");
                }
                if (item.isTopLevel()) {
                    values.add("top_level");
                }
            }
            case "item-set", "item-set-originals", "item-set-duplicates", "item-set-batch" -> {
                for (StandinItemSet itemSet : kase.itemSets) {
                    Boolean original = itemSet.status(item);
                    if (original != null && (field.equals("item-set") || field.equals("item-set-batch") || original == field.equals("item-set-originals"))) {
                        values.add(itemSet.name);
                        values.add(itemSet.guid);
                    }
                    for (StandinItemSet.StandinItemSetBatch batch : field.equals("item-set-batch") ? itemSet.batches : List.<StandinItemSet.StandinItemSetBatch>of()) {
                        if (batch.originals.contains(item.guid) || batch.duplicates.contains(item.guid)) {
                            values.add(itemSet.name + ";" + batch.name);
                            values.add(itemSet.name + ";" + (batch.originals.contains(item.guid) ? "originals;" : "duplicates;") + batch.name);
                        }
                    }
                }
            }
            case "production-set", "production-set-guid" -> kase.productionSets.stream().filter(productionSet -> productionSet.entry(item) != null)
                    .forEach(productionSet -> values.add(field.equals("production-set") ? productionSet.name : productionSet.guid));
            case "has-production-set" -> values.add(flag(kase.productionSets.stream().anyMatch(productionSet -> productionSet.entry(item) != null)));
            case "cluster" -> {
                for (StandinClusterRun clusterRun : kase.clusterRuns) {
                    for (List<String> cluster : clusterRun.clusters) {
                        if (cluster.contains(item.guid)) {
                            values.add(clusterRun.name);
                            values.add(clusterRun.name + (cluster.size() == 1 ? ";unclustered" : ""));
                        }
                    }
                    Map<String, String> statuses = new java.util.HashMap<>();
                    clusterRun.addEndpointStatus(item, statuses);
                    if (statuses.containsValue("endpoint")) {
                        values.add(clusterRun.name + ";;endpoint");
                    }
                }
            }
            default -> {
            }
        }
        values.removeIf(found -> found == null);
        return values;
    }
}
