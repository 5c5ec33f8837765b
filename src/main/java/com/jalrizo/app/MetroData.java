/*
 * Builds an in-memory metro network from text: parse turns L lines into Line records and C lines
 * into coordinates, then derives each station's line codes, the sorted station list and each
 * station's position in it. load reads the asset once and caches the result for the whole process,
 * so every later call returns that same instance.
 */
package com.jalrizo.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Parses assets/metro.txt (L and C lines). */
public final class MetroData {
  public static final class Line {
    public String code;
    public String name;
    public boolean ring;
    public List<String> stations = new ArrayList<>();
  }

  public final List<Line> lines = new ArrayList<>();
  public final List<String> stations = new ArrayList<>();
  /**
   * Keyed by a C line's second field, holding its third and fourth fields as doubles in that
   * order.
   */
  public final Map<String, double[]> coords = new HashMap<>();
  /** station -> line codes it belongs to. */
  public final Map<String, List<String>> stationLines = new LinkedHashMap<>();
  /** station -> index in the sorted station list. */
  public final Map<String, Integer> index = new HashMap<>();

  private static MetroData cached;

  public static synchronized MetroData load(Context ctx) {
    if (cached != null) return cached;
    try {
      InputStream in = ctx.getAssets().open("metro.txt");
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      byte[] b = new byte[8192];
      int n;
      while ((n = in.read(b)) > 0) bo.write(b, 0, n);
      in.close();
      cached = parse(new String(bo.toByteArray(), "UTF-8"));
    } catch (Exception e) {
      // Any read or parse failure caches the result of empty text, so load never returns null and
      // never retries the asset.
      cached = parse("");
    }
    return cached;
  }

  public static MetroData parse(String src) {
    MetroData d = new MetroData();
    for (String raw : src.split("\n")) {
      String s = raw.trim();
      // Lines under three characters, blank ones included, are dropped before charAt(0) is read.
      if (s.length() < 3) continue;
      char tag = s.charAt(0);
      if (tag == 'L') {
        // Limit 5 keeps any later '|' inside the station field; e.g. "L|1|Name|1|A,B" gives code
        // 1, ring true, stations A and B.
        String[] p = s.split("\\|", 5);
        if (p.length < 5) continue;
        Line l = new Line();
        l.code = p[1];
        l.name = p[2];
        l.ring = "1".equals(p[3]);
        for (String st : p[4].split(",")) if (st.length() > 0) l.stations.add(st);
        d.lines.add(l);
      } else if (tag == 'C') {
        String[] p = s.split("\\|");
        if (p.length < 4) continue;
        try {
          d.coords.put(p[1], new double[] {Double.parseDouble(p[2]), Double.parseDouble(p[3])});
        } catch (NumberFormatException ignore) {}
      }
    }
    for (Line l : d.lines) {
      for (String st : l.stations) {
        List<String> arr = d.stationLines.get(st);
        if (arr == null) {
          arr = new ArrayList<>();
          d.stationLines.put(st, arr);
        }
        // A station listed twice on one line records that line's code once.
        if (!arr.contains(l.code)) arr.add(l.code);
      }
    }
    // Only stations named on some line enter stations and index; a C line alone adds none.
    List<String> sorted = new ArrayList<>(d.stationLines.keySet());
    Collections.sort(sorted);
    d.stations.addAll(sorted);
    for (int i = 0; i < sorted.size(); i++) d.index.put(sorted.get(i), i);
    return d;
  }

  public List<String> linesOf(String station) {
    List<String> a = stationLines.get(station);
    return a == null ? new ArrayList<String>() : a;
  }

  public Line line(String code) {
    for (Line l : lines) if (l.code.equals(code)) return l;
    return null;
  }

  public String lineName(String code) {
    Line l = line(code);
    return l != null ? l.name : code;
  }
}
