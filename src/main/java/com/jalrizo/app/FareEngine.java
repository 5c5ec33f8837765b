/*
 * Computes metro fares between named stations. The constructor turns the lines in MetroData into a
 * weighted undirected adjacency list, shortestKm runs Dijkstra over it, and query rounds the
 * distance, maps it through the fare bands and caches each result. The graph is built once, from
 * each line's consecutive stations with the fixed drop and add pair lists applied. Edge lengths
 * come from station coordinates through haversine times the detour factor. fareFromKm and
 * nextBandKm are static and share the CAP and PRICE tables.
 */
package com.jalrizo.app;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Distance-tiered fare engine.
 *
 * Distance = shortest path over the line graph, with each segment's great-circle
 * length scaled by a detour factor; the fare is looked up from the distance bands.
 */
public final class FareEngine {

    // ---- scheme constants ----
    private static final double DETOUR = 1.05;          // straight-line to track length inflation
    /**
     * CAP[i] is the inclusive upper km limit of band i and PRICE[i] its fare, so both arrays must
     * stay the same length and CAP ascending; 4 km costs 3, while 4.5 km falls in the 8 km band
     * and costs 4.
     */
    private static final double[] CAP   = {4, 8, 12, 16, 23, 30, 40, 50, 65, 80, 95, 110, 125};
    private static final int[]  PRICE  = {3,  4,  5,  6,  7,  8,  9, 10, 11, 12, 13, 14, 15};

    // ---- segment corrections: edges removed from / added to the line graph ----
    private static final String[][] EDGE_DROP = {
        {"\u9f99\u67cf\u65b0\u6751", "\u8679\u6865\u706b\u8f66\u7ad9"},
        {"\u95f5\u884c\u5f00\u53d1\u533a", "\u6c5f\u5ddd\u8def"},
        {"\u4e0a\u6d77\u8d5b\u8f66\u573a", "\u5609\u5b9a\u5317"}
    };
    /**
     * Pairs linked after the per-line edges; a pair also listed in EDGE_DROP is skipped, and a
     * station missing from the network data makes connect ignore the pair.
     */
    private static final String[][] EDGE_ADD = {
        {"\u9f99\u6eaa\u8def", "\u9f99\u67cf\u65b0\u6751"},
        {"\u4e1c\u5ddd\u8def", "\u6c5f\u5ddd\u8def"},
        {"\u4e0a\u6d77\u8d5b\u8f66\u573a", "\u5609\u5b9a\u65b0\u57ce"}
    };

    public static final class Fare {
        public String from, to;
        public double km;
        public int fare;
        public boolean ok;
    }

    private final MetroData net;

    /** per-station adjacency: each entry is int[]{neighbour index, round(km*1000)}. */
    private List<List<int[]>> adj;
    private List<List<Double>> weight;      // allocated per station, not filled

    // fare results keyed by "from|to"
    private final Map<String, Fare> cache = new HashMap<>();

    public FareEngine(MetroData net) {
        this.net = net;
        buildGraph();
    }

    // ===================================================================
    // Fare from distance in km
    // ===================================================================
    public static int fareFromKm(double km) {
        // The negated test rejects zero, negatives and NaN alike, so both an unreachable distance
        // (-1) and a same-station distance (0) give -1.
        if (!(km > 0)) return -1;
        // The 1e-9 slack keeps a distance that lands just over a limit through rounding, such as
        // 8.0000000001, in the lower band.
        for (int i = 0; i < CAP.length; i++) if (km <= CAP[i] + 1e-9) return PRICE[i];
        // Past 125 km, 140 km gives ceil(15/15)=1 and a fare of 16; 125.5 km also gives 16.
        return (int) Math.ceil((km - 125.0) / 15.0) + 15;   // one more per 15 km beyond the last band
    }

    /** Upper limit of the distance band that contains km. */
    public static double nextBandKm(double km) {
        for (int i = 0; i < CAP.length; i++) if (km <= CAP[i]) return CAP[i];
        // Beyond the last band the limit rounds up to the next 15 km step: 140 gives 140, and 141
        // gives 155.
        double spanBands = Math.ceil((km - 125.0) / 15.0);
        return 125.0 + spanBands * 15.0;
    }

    // ===================================================================
    // Graph
    // ===================================================================
    private static double haversine(double lat1, double lon1, double lat2, double lon2) {
        // Mean Earth radius in km; the inputs are degrees, converted below.
        double R = 6371.0;
        double dlat = Math.toRadians(lat2 - lat1);
        double dlon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dlat / 2) * Math.sin(dlat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dlon / 2) * Math.sin(dlon / 2);
        return R * 2 * Math.asin(Math.sqrt(a));
    }

    private static String edgeKey(String a, String b) {
        // Orders the two names so that a pair gives one key in either direction: (B, A) and (A, B)
        // both give A~B.
        return a.compareTo(b) < 0 ? a + "~" + b : b + "~" + a;
    }

    private void buildGraph() {
        int n = net.stations.size();
        adj = new ArrayList<>(n);
        weight = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            adj.add(new ArrayList<int[]>());
            weight.add(new ArrayList<Double>());
        }
        // build dropped-key set
        List<String> dropped = new ArrayList<>();
        for (String[] e : EDGE_DROP) dropped.add(edgeKey(e[0], e[1]));

        for (MetroData.Line ln : net.lines) {
            List<String> s = ln.stations;
            for (int i = 0; i < s.size() - 1; i++) {
                // Only consecutive stations on a line are linked; a dropped pair is skipped in
                // either order because edgeKey is symmetric.
                if (dropped.contains(edgeKey(s.get(i), s.get(i + 1)))) continue;
                connect(s.get(i), s.get(i + 1));
            }
            // Ring lines also get the closing segment from the last station back to the first, and
            // this closing edge is not checked against the drop list.
            if (ln.ring && s.size() > 1) connect(s.get(s.size() - 1), s.get(0));
        }
        for (String[] e : EDGE_ADD) {
            if (dropped.contains(edgeKey(e[0], e[1]))) continue;
            connect(e[0], e[1]);
        }
    }

    private void connect(String a, String b) {
        // Stations absent from the index or coordinate maps are skipped without error, so an
        // unknown name leaves that segment out of the graph.
        Integer ia = net.index.get(a), ib = net.index.get(b);
        double[] ca = net.coords.get(a), cb = net.coords.get(b);
        if (ia == null || ib == null || ca == null || cb == null) return;
        double km = haversine(ca[0], ca[1], cb[0], cb[1]) * DETOUR;
        // Lengths are stored as whole metres on both ends: a 2.0 km great-circle length times 1.05
        // gives 2.1 km, stored as 2100. A pair linked twice gets parallel entries, which the
        // search handles.
        adj.get(ia).add(new int[]{ib, (int) Math.round(km * 1000)});
        adj.get(ib).add(new int[]{ia, (int) Math.round(km * 1000)});
    }

    // ===================================================================
    // Dijkstra (small graph — simple array implementation)
    // ===================================================================
    public double shortestKm(String src, String dst) {
        Integer s = net.index.get(src), d = net.index.get(dst);
        if (s == null || d == null) return -1;
        // The same station short-circuits to 0, which query then prices as no fare.
        if (s.equals(d)) return 0;
        int n = net.stations.size();
        double[] dist = new double[n];
        boolean[] done = new boolean[n];
        java.util.Arrays.fill(dist, Double.MAX_VALUE);
        dist[s] = 0;
        // O(n²) array Dijkstra: each pass picks the closest unfinished station by linear scan.
        for (int iter = 0; iter < n; iter++) {
            // pull min
            int u = -1;
            double best = Double.MAX_VALUE;
            for (int v = 0; v < n; v++) if (!done[v] && dist[v] < best) { best = dist[v]; u = v; }
            // If no unfinished station has a finite distance, the rest are unreachable.
            if (u < 0) break;
            // Returns as soon as the destination is settled, since its distance can no longer
            // shrink.
            if (u == d) return dist[u];
            done[u] = true;
            List<int[]> es = adj.get(u);
            for (int k = 0; k < es.size(); k++) {
                int v = es.get(k)[0];
                // Converts stored metres back to km, so each edge carries its metre rounding into
                // the result.
                double w = es.get(k)[1] / 1000.0;
                if (dist[u] + w < dist[v]) dist[v] = dist[u] + w;
            }
        }
        return dist[d] == Double.MAX_VALUE ? -1 : dist[d];
    }

    // ===================================================================
    // Public query: fare and distance between two stations
    // ===================================================================
    public Fare query(String from, String to) {
        // The key is directional, so A|B and B|A are computed and cached separately; failed
        // lookups are cached too.
        String key = from + "|" + to;
        Fare cached = cache.get(key);
        if (cached != null) return cached;
        Fare f = new Fare();
        f.from = from; f.to = to;
        double km = shortestKm(from, to);
        if (km >= 0) {
            f.km = Math.round(km * 10) / 10.0;
            f.fare = fareFromKm(km);
            f.ok = f.fare > 0;
        }
        // This runs even on failure, so an unknown or unreachable pair ends with km -1.0, fare 0
        // and ok false.
        f.km = Math.round(km * 10) / 10.0;   // round to 0.1 km
        cache.put(key, f);
        return f;
    }

    public int seqOf(String line, String station) {
        MetroData.Line ln = net.line(line);
        // An unknown line gives 9999, while a station not on a known line gives -1 from indexOf.
        if (ln == null) return 9999;
        return ln.stations.indexOf(station);
    }
}
