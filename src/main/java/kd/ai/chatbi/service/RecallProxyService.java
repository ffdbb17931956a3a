/*
 * Finds the stored keywords of one index that match a piece of content. Exact matching needs the
 * keyword to appear in the content. Similarity matching scores with character-bigram cosine or
 * exact matching, as the search type sets. Hits come back sorted by score, highest first.
 */
package kd.ai.chatbi.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.ai.chatbi.common.utils.MapUtils;
import kd.ai.chatbi.recallengine.common.entity.RecallResultDTO;
import kd.bos.db.DB;

/**
 * 关键词召回：精确匹配为关键词出现在检索内容中；相似度匹配按检索方式打分，0.5 分以上按分数取前 topK
 */
public class RecallProxyService {

    /**
     * searchType 2 uses exact matching only, 1 uses cosine only, and any other value, null
     * included, takes the higher of the two.
     */
    public RecallResultDTO recallKeywordCommon(String indexName, String content, List<String> types, Boolean similarityMatch,
                                               Integer topK, Integer searchType) {
        List<Map<String, Object>> keywords = new ArrayList<>();
        for (Map<String, Object> row : DB.query("SELECT fkeyword, ftype FROM t_cbi_recall WHERE findexname = ?", indexName)) {
            String keyword = (String) row.get("fkeyword");
            // A null or empty types list keeps every type. Otherwise rows whose ftype is not
            // listed are skipped.
            if (types != null && !types.isEmpty() && !types.contains(row.get("ftype"))) {
                continue;
            }
            // 1 when the keyword appears anywhere in the content, otherwise 0.
            double fullText = content.contains(keyword) ? 1 : 0;
            // With similarity matching off, the score is always the exact-match value, whatever
            // the search type.
            double score = !similarityMatch || Integer.valueOf(2).equals(searchType) ? fullText
                    : Integer.valueOf(1).equals(searchType) ? cosine(keyword, content) : Math.max(fullText, cosine(keyword, content));
            // Without similarity matching, only exact hits (score 1) pass. With it, a score of at
            // least 0.5 is needed, for example "ab" against "abc" scores about 0.71 and is kept.
            if (similarityMatch ? score >= 0.5 : score > 0) {
                Map<String, Object> hit = MapUtils.of("keyword", keyword, "type", row.get("ftype"));
                hit.put("score", score);
                keywords.add(hit);
            }
        }
        // Sorts hits by score from highest to lowest, and the sort is stable, so ties keep their
        // query order.
        keywords.sort((a, b) -> Double.compare((Double) b.get("score"), (Double) a.get("score")));
        int limit = topK == null ? 10 : topK;
        // The topK cut, 10 when null, applies only to similarity matching, and exact matching
        // returns every hit.
        if (similarityMatch && keywords.size() > limit) {
            keywords = keywords.subList(0, limit);
        }
        return new RecallResultDTO(keywords);
    }

    /**
     * Cosine of bigram counts. Example: "ab" gives {ab:1}, "abc" gives {ab:1, bc:1}, dot 1, norms
     * 1 and 2, result 1/√2 ≈ 0.707.
     */
    private double cosine(String a, String b) {
        Map<String, Long> x = bigrams(a);
        Map<String, Long> y = bigrams(b);
        double dot = x.entrySet().stream().mapToDouble(entry -> entry.getValue() * y.getOrDefault(entry.getKey(), 0L)).sum();
        // A zero dot product returns 0 directly, so no division takes place when the texts share
        // no bigram.
        return dot == 0 ? 0 : dot / Math.sqrt(norm(x) * norm(y));
    }

    private double norm(Map<String, Long> vector) {
        return vector.values().stream().mapToDouble(count -> count * count).sum();
    }

    /**
     * Counts each pair of neighbouring characters, so "aaa" gives {aa:2}. A one-character text
     * counts itself as a single item, so "a" gives {a:1}.
     */
    private Map<String, Long> bigrams(String text) {
        return IntStream.range(0, Math.max(1, text.length() - 1)).mapToObj(i -> text.substring(i, Math.min(i + 2, text.length())))
                .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
    }
}
