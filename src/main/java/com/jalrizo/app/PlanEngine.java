/*
 * Prices a set of rides two ways and ranks the resulting plans by total cost: paying per ride with
 * a monthly spend discount, or buying fixed-count ride packages. compute expands the key-to-count
 * map into a sorted list of ride instances. From that list it builds a pay-per-ride plan, one plan
 * per package type and quantity, and one cheapest-mix plan from minTicketCost, then drops
 * duplicates and sorts. Each ticket plan goes through planFromCombo, which asks bestAssignment
 * whether packages should absorb the earliest or the latest instances; ordinaryCost prices the
 * remainder month by month. schedule repeats the same key sort and expansion, so its per-key split
 * matches the strategy compute chose.
 */
package com.jalrizo.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** 票务方案引擎：比较按次付费与各种套票组合的总价。 */
public final class PlanEngine {

    /**
     * Multiplier applied to the fare once a month's running spend has reached MONTH_THRESHOLD; the
     * result is rounded to one decimal, so a fare of 6 becomes 5.4.
     */
    public static final double DISCOUNT = 0.90;
    /**
     * Spend is compared with >= before each ride is added, so the ride that crosses the threshold
     * still pays full fare: at fare 6 with no prior spend, rides 1 to 15 cost 6 and ride 16 is the
     * first at 5.4.
     */
    public static final double MONTH_THRESHOLD = 90.0;

    /** {count, price}，按次数从小到大。 */
    public static final int[][] PACKAGES = {
            {35, 190}, {45, 210}, {60, 270}, {90, 390},
    };

    /**
     * One package type bought qty times: count is rides per package and price is per package, so
     * the entry costs price × qty and covers count × qty rides.
     */
    public static final class Combo {
        public int count;
        public int price;
        public int qty;

        Combo(int count, int price, int qty) {
            this.count = count;
            this.price = price;
            this.qty = qty;
        }

        public String label() {
            // The ×qty suffix appears only for more than one package, so a single package reads as
            // just its count.
            return qty > 1 ? count + "次票×" + qty : count + "次票";
        }
    }

    /**
     * Per-month breakdown built by ordinaryCost: amount is rounded to cents, and discounted counts
     * the rides whose price came out below the fare.
     */
    public static final class MonthDetail {
        public String month;
        public int rides;
        public double amount;
        public int discounted;
    }

    /**
     * One candidate purchase: covered is capacity capped at the ride count, leftover is the unused
     * package rides, and ordinaryRides is the rides paid individually.
     */
    public static final class Plan {
        public String id = "";
        /** "ordinary" | "ticket"（"original" 也视为按次付费） */
        public String type = "ticket";
        public String title = "";
        public List<Combo> combos = new ArrayList<>();
        public int capacity;
        public int covered;
        public int leftover;
        public double ticketCost;
        public int ordinaryRides;
        public double ordinaryCost;
        public double total;
        /**
         * perRide divides the total over all rides, including those covered by packages.
         */
        public double perRide;
        /** "ticketFirst": 套票优先抵最前 N 次; "cashFirst": 套票抵最后 N 次 */
        public String strategy = "ticketFirst";
        /**
         * Lists only months that have individually paid rides, because ordinaryCost groups just
         * the cash instances.
         */
        public List<MonthDetail> details = new ArrayList<>();
        /** 按升序排列的按次付款实例 */
        public List<String> cashInstances = new ArrayList<>();

        public boolean isOrdinary() {
            // Both type strings count as pay-per-ride, so the labels take the ordinary branch for
            // either.
            return "ordinary".equals(type) || "original".equals(type);
        }

        public String comboLabel() {
            // A plan without combos is labelled as pay-per-ride whatever its type.
            if (combos.isEmpty()) return "按次付费";
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < combos.size(); i++) {
                if (i > 0) sb.append(" + ");
                sb.append(combos.get(i).label());
            }
            return sb.toString();
        }

        public String subLabel() {
            if (isOrdinary()) {
                if (details.isEmpty()) return ordinaryRides + " 次单次付费";
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < details.size(); i++) {
                    MonthDetail d = details.get(i);
                    if (i > 0) sb.append("；");
                    // Month keys come from ordinaryCost as seven-character prefixes, so
                    // substring(5) keeps their last two characters.
                    sb.append(d.month.substring(5)).append("月 ").append(d.rides).append(" 次");
                    if (d.discounted > 0) sb.append("（").append(d.discounted).append(" 次 9 折）");
                }
                return sb.toString();
            }
            // Ticket plans show coverage, then unused package rides and extra paid rides only when
            // they are nonzero.
            StringBuilder sb = new StringBuilder();
            sb.append("覆盖 ").append(covered).append(" 次");
            if (leftover > 0) sb.append(" · 余 ").append(leftover).append(" 次");
            if (ordinaryRides > 0) sb.append(" · 另付 ").append(ordinaryRides).append(" 次");
            return sb.toString();
        }
    }

    /**
     * On an early return from compute only fare, totalRides and message are set; plans stays empty
     * and best stays null.
     */
    public static final class Result {
        public double fare;
        public int totalRides;
        /**
         * Every ride at full fare with no monthly discount; this is the baseline for saving.
         */
        public double originalTotal;
        public List<Plan> plans = new ArrayList<>();
        public Plan best;
        public double saving;
        public double savingPercent;
        public String message;
    }

    /**
     * Used for discounted fares and the saving percentage.
     */
    private static double roundToTenth(double value) {
        return Math.round(value * 10) / 10.0;
    }

    /**
     * Used for every money total exposed on plans and results.
     */
    private static double roundToCent(double value) {
        return Math.round(value * 100) / 100.0;
    }

    /** 覆盖至少 rides 次的最低价套票组合（动态规划）。 */
    public static class TicketCost {
        /**
         * For zero or negative rides, cost becomes 0 with no combos and capacity 0.
         */
        public double cost = Double.MAX_VALUE;
        public int capacity;
        public List<Combo> combos = new ArrayList<>();
    }

    /**
     * Works as an unbounded knapsack: dp[i] is the cheapest price of packages whose counts sum to
     * exactly i, and the answer is the cheapest i in [rides, rides+90]. For 100 rides the cheapest
     * reachable coverage is 105 rides, one 45-ride and one 60-ride package, for 480.
     */
    public static TicketCost minTicketCost(int rides) {
        TicketCost result = new TicketCost();
        if (rides <= 0) {
            result.cost = 0.0;
            return result;
        }

        // Coverage may exceed rides by at most 90
        int maxLimit = rides + 90;
        // The rides+90 bound holds while no package counts more than 90: any mix covering more
        // than rides+90 could drop one package, still cover rides and cost less.
        double[] dp = new double[maxLimit + 1];
        // prevItem[i] is the count of the last package added to reach i, used to walk the chosen
        // mix back to zero.
        int[] prevItem = new int[maxLimit + 1];

        for (int i = 1; i <= maxLimit; i++) {
            dp[i] = Double.MAX_VALUE;
        }
        dp[0] = 0.0;

        for (int i = 1; i <= maxLimit; i++) {
            for (int[] pkg : PACKAGES) {
                int count = pkg[0];
                // Adding a price to Double.MAX_VALUE rounds back to MAX_VALUE, so an unreachable
                // predecessor never improves a cell, and unreachable sums stay at MAX_VALUE.
                if (i >= count && dp[i - count] + pkg[1] < dp[i]) {
                    dp[i] = dp[i - count] + pkg[1];
                    prevItem[i] = count;
                }
            }
        }

        int bestI = -1;
        for (int i = rides; i <= maxLimit; i++) {
            if (dp[i] < Double.MAX_VALUE) {
                // Strict < keeps the smallest coverage among equal prices, which keeps leftover
                // rides low.
                if (bestI == -1 || dp[i] < dp[bestI]) {
                    bestI = i;
                }
            }
        }

        if (bestI == -1) {
            return result;
        }

        Map<Integer, Integer> comboMap = new LinkedHashMap<>();
        int curr = bestI;
        while (curr > 0) {
            int count = prevItem[curr];
            // A zero entry means no package led to curr, so the walk stops instead of looping.
            if (count <= 0) break;
            Integer q = comboMap.get(count);
            comboMap.put(count, (q == null) ? 1 : q + 1);
            curr -= count;
        }

        result.cost = dp[bestI];
        result.capacity = bestI;

        // List combos in PACKAGES order
        for (int[] pkg : PACKAGES) {
            // Rebuilding from PACKAGES lists combos in ascending count order, whatever order the
            // walk met them; that order fixes the label later used for deduplication.
            Integer qty = comboMap.get(pkg[0]);
            if (qty != null) {
                result.combos.add(new Combo(pkg[0], pkg[1], qty));
            }
        }
        return result;
    }

    /** 按次付款部分的总价与逐月明细。 */
    static class Ordinary {
        double total;
        List<MonthDetail> detail = new ArrayList<>();
    }

    /** 按月分组计费；当月累计金额（含此前已付）达到阈值后按折扣价计。 */
    static Ordinary ordinaryCost(List<String> instances, double fare, Map<String, Double> priorSpend) {
        // Instances are grouped by their first seven characters, which also serves as the key
        // looked up in priorSpend.
        Map<String, List<String>> byMonth = new LinkedHashMap<>();
        for (String d : instances) {
            String key = d.substring(0, 7);
            List<String> list = byMonth.get(key);
            if (list == null) {
                list = new ArrayList<>();
                byMonth.put(key, list);
            }
            list.add(d);
        }
        Ordinary out = new Ordinary();
        double total = 0;
        for (Map.Entry<String, List<String>> e : byMonth.entrySet()) {
            List<String> sorted = e.getValue();
            // Sorting leaves the price unchanged, since each ride's price depends only on how many
            // rides came before it in the month.
            Collections.sort(sorted);
            Double prior = priorSpend.get(e.getKey());
            // Prior spend seeds the running total, so in a month already past the threshold every
            // ride gets the discount.
            double spent = prior == null ? 0 : prior;
            int discounted = 0;
            double amount = 0;
            for (String ignored : sorted) {
                double price = (spent >= MONTH_THRESHOLD) ? roundToTenth(fare * DISCOUNT) : fare;
                // A discounted fare that rounds back up to the fare is not counted as discounted.
                if (price < fare) discounted++;
                amount += price;
                spent += price;
            }
            MonthDetail d = new MonthDetail();
            d.month = e.getKey();
            d.rides = sorted.size();
            d.amount = roundToCent(amount);
            d.discounted = discounted;
            out.detail.add(d);
            // The grand total adds unrounded month amounts and is rounded once, so it can differ
            // by a cent from the sum of the rounded details.
            total += amount;
        }
        out.total = roundToCent(total);
        return out;
    }

    static class Assign {
        String strategy;
        List<String> cash;
        Ordinary ordinary;
    }

    /** 套票抵"最前 N 次"（ticketFirst）与抵"最后 N 次"（cashFirst），取按次部分较便宜者。 */
    static Assign bestAssignment(List<String> instances, int capacity, double fare,
                                 Map<String, Double> priorSpend) {
        // Order matters: the comparison below is strict, so ticketFirst wins ties, including
        // capacity 0, where both strategies pay every instance individually.
        String[] strategies = {"ticketFirst", "cashFirst"};
        Assign best = null;
        for (String strategy : strategies) {
            List<String> cash;
            if ("ticketFirst".equals(strategy)) {
                int ticketed = Math.min(capacity, instances.size());
                // Instances are in ascending key order, so ticketFirst leaves the latest rides to
                // be paid individually.
                cash = new ArrayList<>(instances.subList(ticketed, instances.size()));
            } else {
                // cashFirst pays the earliest rides individually. At fare 6, with 10 rides in an
                // earlier month and 20 in a later one and capacity 10, ticketFirst leaves the 20
                // later rides (15 × 6 + 5 × 5.4 = 117), while cashFirst leaves 10 plus 10 at full
                // fare (120), so ticketFirst is kept.
                int cashCount = Math.max(0, instances.size() - capacity);
                cash = new ArrayList<>(instances.subList(0, cashCount));
            }
            Ordinary ordinary = ordinaryCost(cash, fare, priorSpend);
            if (best == null || ordinary.total < best.ordinary.total) {
                best = new Assign();
                best.strategy = strategy;
                best.cash = cash;
                best.ordinary = ordinary;
            }
        }
        return best;
    }

    private static Plan planFromCombo(List<Combo> combos, int capacity, String type, double fare,
                                      List<String> instances, Map<String, Double> priorSpend) {
        int totalRides = instances.size();
        // Capacity beyond the ride count is not assigned and shows up as leftover.
        int covered = Math.min(capacity, totalRides);
        double ticketCost = 0;
        for (Combo c : combos) ticketCost += c.price * (double) c.qty;

        Assign assign = bestAssignment(instances, covered, fare, priorSpend);

        Plan plan = new Plan();
        StringBuilder id = new StringBuilder(type).append(":");
        // The id joins the type with each count x qty pair and a trailing +, e.g.
        // ticket:45x1+60x1+.
        for (Combo c : combos) id.append(c.count).append("x").append(c.qty).append("+");
        plan.id = id.toString();
        plan.type = type;
        plan.combos = combos;
        plan.capacity = capacity;
        plan.covered = covered;
        plan.leftover = capacity - covered;
        plan.ticketCost = ticketCost;
        plan.ordinaryRides = totalRides - covered;
        plan.ordinaryCost = assign.ordinary.total;
        plan.details = assign.ordinary.detail;
        plan.cashInstances = assign.cash;
        plan.total = roundToCent(ticketCost + assign.ordinary.total);
        plan.perRide = totalRides > 0 ? roundToCent(plan.total / totalRides) : 0;
        plan.strategy = assign.strategy;
        // Combos are in ascending count order, so a multi-package plan is titled after its
        // smallest package.
        plan.title = combos.isEmpty() ? "按次乘车 · 满额优惠" : combos.get(0).label();
        return plan;
    }

    /**
     * 计算方案入口。fare：单程票价；rideCounts：键 → 乘车次数；
     * priorSpend：月份键 → 该月已付金额（用于判定是否触发 9 折）。
     * 并列比较按次付费、单一套票的各张数方案与最低价套票组合，按总价升序排列。
     */
    public static Result compute(double fare, Map<String, Integer> rideCounts, Map<String, Double> priorSpend) {
        Result result = new Result();
        result.fare = fare;
        // Sorting the keys puts the instance list in ascending order, which both assignment
        // strategies and schedule rely on.
        List<String> months = new ArrayList<>(rideCounts.keySet());
        Collections.sort(months);

        List<String> instances = new ArrayList<>();
        for (String m : months) {
            Integer c = rideCounts.get(m);
            // A null count adds no instances.
            for (int i = 0, n = c == null ? 0 : c; i < n; i++) instances.add(m);
        }
        result.totalRides = instances.size();

        // totalRides is set before this check, so even an early result reports the ride count.
        if (fare <= 0) {
            result.message = "请先填写单程票价";
            return result;
        }
        if (instances.isEmpty()) {
            result.message = "还没有标记乘车日";
            return result;
        }
        result.originalTotal = roundToCent(instances.size() * fare);

        List<Plan> plans = new ArrayList<>();

        // 方案 A：按次付费（满额优惠）
        Assign ordinaryAssign = bestAssignment(instances, 0, fare, priorSpend);
        // With capacity 0 every instance is paid individually and ticketFirst is recorded;
        // ordinaryCost has already rounded the total to cents.
        Plan pureOrdinary = new Plan();
        pureOrdinary.id = "ordinary";
        pureOrdinary.type = "ordinary";
        pureOrdinary.title = "按次乘车 · 满额优惠";
        pureOrdinary.capacity = 0;
        pureOrdinary.covered = 0;
        pureOrdinary.leftover = 0;
        pureOrdinary.ticketCost = 0;
        pureOrdinary.ordinaryRides = instances.size();
        pureOrdinary.ordinaryCost = ordinaryAssign.ordinary.total;
        pureOrdinary.details = ordinaryAssign.ordinary.detail;
        pureOrdinary.cashInstances = instances;
        pureOrdinary.total = ordinaryAssign.ordinary.total;
        pureOrdinary.perRide = roundToCent(ordinaryAssign.ordinary.total / instances.size());
        pureOrdinary.strategy = ordinaryAssign.strategy;
        plans.add(pureOrdinary);

        // 方案 B：每种套票从 1 张到足以覆盖全部次数的张数，各产生一个方案
        for (int[] pkg : PACKAGES) {
            // maxCount is the first quantity that covers every ride; for 100 rides and 35-ride
            // packages it is 3. Smaller quantities leave rides to pay individually.
            int maxCount = (int) Math.ceil((double) instances.size() / pkg[0]);
            for (int count = 1; count <= maxCount; count++) {
                List<Combo> combos = new ArrayList<>();
                combos.add(new Combo(pkg[0], pkg[1], count));
                plans.add(planFromCombo(combos, pkg[0] * count, "ticket", fare, instances, priorSpend));
            }
        }

        // 方案 C：动态规划求最低价套票组合
        TicketCost minCost = minTicketCost(instances.size());
        // combos is empty only when no coverage in the search range was reachable, and then no
        // cheapest-mix plan is added.
        if (!minCost.combos.isEmpty()) {
            plans.add(planFromCombo(minCost.combos, minCost.capacity, "ticket", fare, instances, priorSpend));
        }

        // 去重：相同类型 + 组合标签只计一次，并略去未覆盖任何次数的套票方案
        Map<String, Boolean> seen = new HashMap<>();
        List<Plan> deduped = new ArrayList<>();
        for (Plan p : plans) {
            if ("ticket".equals(p.type) && p.covered == 0) continue;
            // A cheapest mix that matches a single-package plan already listed has the same type
            // and label, so it is dropped and the earlier plan kept.
            String key = p.type + "|" + p.comboLabel();
            if (seen.containsKey(key)) continue;
            seen.put(key, Boolean.TRUE);
            deduped.add(p);
        }

        Collections.sort(deduped, new Comparator<Plan>() {
            @Override
            public int compare(Plan a, Plan b) {
                // Equal totals put the plan with fewer unused package rides first;
                // Collections.sort is stable, so any remaining ties keep insertion order, with
                // pay-per-ride ahead.
                if (a.total != b.total) return a.total < b.total ? -1 : 1;
                return a.leftover - b.leftover;
            }
        });

        result.plans = deduped;
        // Never empty here, because the pay-per-ride plan is always added and the covered filter
        // applies only to ticket plans.
        result.best = deduped.get(0);
        // Saving is measured against full fare for every ride, so even the pay-per-ride plan can
        // show a saving when monthly discounts apply.
        result.saving = roundToCent(result.originalTotal - result.best.total);
        result.savingPercent = result.originalTotal > 0
                ? roundToTenth(result.saving / result.originalTotal * 100) : 0;
        return result;
    }

    /** 按方案的抵扣策略，计算每个键的（套票抵扣次数，按次付款次数）。 */
    public static Map<String, int[]> schedule(Plan plan, Map<String, Integer> rideCounts) {
        Map<String, int[]> out = new LinkedHashMap<>();
        List<String> months = new ArrayList<>(rideCounts.keySet());
        Collections.sort(months);
        // Rebuilds the instance list exactly as compute does, so positions line up with the plan's
        // strategy.
        List<String> instances = new ArrayList<>();
        for (String m : months) {
            Integer c = rideCounts.get(m);
            for (int i = 0, n = c == null ? 0 : c; i < n; i++) instances.add(m);
        }
        // A null plan or zero capacity marks every ride as paid individually; the cap matches
        // covered in planFromCombo.
        int covered = Math.min(plan == null ? 0 : plan.capacity, instances.size());
        boolean[] isTicketed = new boolean[instances.size()];
        if (plan != null && covered > 0) {
            // cashFirst tickets the last covered positions and any other strategy the first ones,
            // mirroring bestAssignment.
            if ("cashFirst".equals(plan.strategy)) {
                for (int i = instances.size() - covered; i < instances.size(); i++) isTicketed[i] = true;
            } else {
                for (int i = 0; i < covered; i++) isTicketed[i] = true;
            }
        }
        int cursor = 0;
        for (String month : months) {
            Integer c = rideCounts.get(month);
            int n = c == null ? 0 : c;
            int ticketed = 0, cash = 0;
            // cursor runs across all keys in order, so each key reads its own slice of isTicketed;
            // with capacity 10 under ticketFirst, 10 rides then 20 rides give {10, 0} and {0, 20}.
            for (int i = 0; i < n; i++, cursor++) {
                if (isTicketed[cursor]) ticketed++; else cash++;
            }
            // Keys with a null or zero count still get an entry of {0, 0}.
            out.put(month, new int[] {ticketed, cash});
        }
        return out;
    }
}
