// Stand-in for the Nuix engine (host program, not rebuilt): a cluster run grouping e-mails by thread and other items by similar text.
package standin.nuix;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import nuix.Cluster;
import nuix.ClusterItem;
import nuix.ClusterRun;
import nuix.Item;

public class StandinClusterRun implements ClusterRun {
    String name;
    double resemblanceThreshold = 0.8;
    List<List<String>> clusters = new ArrayList<>();
    transient StandinCase kase;

    StandinClusterRun() {
    }

    StandinClusterRun(StandinCase kase, String name, Map<?, ?> settings) {
        this.kase = kase;
        this.name = name;
        if (settings != null && settings.get("resemblanceThreshold") instanceof Number) {
            resemblanceThreshold = ((Number) settings.get("resemblanceThreshold")).doubleValue();
        }
    }

    /**
     * This stub threads e-mails by subject alone, with case ignored and leading reply and forward
     * prefixes stripped, so "RE: Fwd: Budget" and "budget" share the key "budget"; no message
     * headers are used, and an item that is not a communication gets no key.
     */
    private static String threadKey(StandinItem item) {
        String subject = item.communication == null ? null : (String) item.properties.get("Subject");
        return subject == null ? null : subject.replaceAll("(?i)^((re|fw|fwd|aw|sv)\\s*:\\s*)+", "").trim().toLowerCase();
    }

    /** Puts each item into the first cluster with the same e-mail thread or with text that resembles its first item. */
    void add(Collection<Item> items) {
        for (Item added : items) {
            StandinItem item = (StandinItem) added;
            List<String> target = null;
            for (List<String> cluster : clusters) {
                StandinItem first = kase.item(cluster.get(0));
                if (first != null && (threadKey(item) != null ? threadKey(item).equals(threadKey(first))
                        : threadKey(first) == null && item.getNearDuplicates((float) resemblanceThreshold).contains(first))) {
                    target = cluster;
                }
            }
            if (target == null) {
                target = new ArrayList<>();
                clusters.add(target);
            }
            if (!target.contains(item.guid)) {
                target.add(item.guid);
            }
        }
    }

    /** The latest item of a cluster is its endpoint. */
    void addEndpointStatus(StandinItem item, Map<String, String> statuses) {
        for (int id = 0; id < clusters.size(); id++) {
            if (clusters.get(id).contains(item.guid)) {
                StandinItem latest = item;
                for (String guid : clusters.get(id)) {
                    StandinItem other = kase.item(guid);
                    if (other != null && other.date != null && (latest.date == null || other.date > latest.date)) {
                        latest = other;
                    }
                }
                // This stub decides the endpoint by date alone: the item is marked "endpoint" only
                // when it stays the latest-dated member of its cluster, and gets an empty status
                // otherwise.
                statuses.put(name + "-" + (id + 1), latest == item ? "endpoint" : "");
            }
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<Cluster> getClusters() {
        List<Cluster> result = new ArrayList<>();
        for (int index = 0; index < clusters.size(); index++) {
            int id = index + 1;
            List<ClusterItem> clusterItems = new ArrayList<>();
            for (String guid : clusters.get(index)) {
                StandinItem item = kase.item(guid);
                if (item != null) {
                    clusterItems.add(() -> item);
                }
            }
            result.add(new Cluster() {
                @Override
                public int getId() {
                    return id;
                }

                @Override
                public List<ClusterItem> getItems() {
                    return clusterItems;
                }
            });
        }
        return result;
    }
}
