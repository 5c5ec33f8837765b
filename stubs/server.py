#!/usr/bin/env python3
"""Stand-in for the app's backend (https://metro.example), which cannot be had here.

A small local replacement that does the work of the endpoints the app calls, with users,
sessions, captchas and subscriptions kept in memory while it runs. Replies use the app's
envelope {ok, data, error}; a missing or unknown Bearer token gets 401.
Mail is not sent: every verification code is printed to this process's log instead
("CODE <email> <code>"), and subscriptions answer mailSent=false.
Fares follow the distance rule (3 yuan to 6 km, 4 yuan to 16 km, then 1 yuan more per 10 km)
over the shortest path in src/main/assets/metro.txt.

Start: python3 stubs/server.py [--port 8765]   (port 0 picks a free one; the first log line
names the address). Point the app at it with -Dmetro.api=http://127.0.0.1:<port>.
"""
import argparse
import heapq
import json
import math
import os
import random
import re
import secrets
import sys
import threading
from datetime import date, datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
METRO = os.path.join(HERE, "..", "src", "main", "assets", "metro.txt")

PACKAGES = {35: 190, 45: 210, 60: 270, 90: 390}  # rides per ticket -> price
VALID_DAYS = 31                                  # activation day and the 30 days after it
HOLIDAYS = {"01-01": "元旦", "05-01": "劳动节", "05-02": "劳动节", "05-03": "劳动节",
            "10-01": "国庆节", "10-02": "国庆节", "10-03": "国庆节"}
# Branch joins: pairs dropped from, and added to, the per-line neighbours.
EDGE_DROP = [("龙柏新村", "虹桥火车站"), ("闵行开发区", "江川路"), ("上海赛车场", "嘉定北")]
EDGE_ADD = [("龙溪路", "龙柏新村"), ("东川路", "江川路"), ("上海赛车场", "嘉定新城")]
RELEASES = [
    {"versionCode": 52, "version": "2.14.5", "releasedAt": "2026-12-16", "size": 4310000,
     "notes": ["接口地址换成新域名"]},
    {"versionCode": 53, "version": "2.14.6", "releasedAt": "2026-12-16", "size": 4320000,
     "notes": ["接口地址升级为 HTTPS"]},
    {"versionCode": 54, "version": "2.15.0", "releasedAt": "2026-12-24", "size": 4350000,
     "notes": ["订阅看板的乘车日历可按套票、按次、请假筛选"]},
]
LEGAL = {
    "terms": "# 用户协议\n本服务按你填写的通勤区间与乘车节奏给出购票建议，结果仅供参考。",
    "privacy": "# 隐私政策\n只保存账号邮箱、昵称、头像、乘车时间与订阅记录；注销后 7 天内删除。",
    "disclaimer": "# 免责声明\n票价与优惠以运营方公布为准；提醒尽力送达但不保证必达。",
}

LOCK = threading.Lock()
USERS = {}      # email -> user dict
TOKENS = {}     # token -> email
CODES = {}      # (purpose, email) -> code
CAPTCHAS = {}   # captchaId -> target percent
TICKETS = set()
SUBS = {}       # id -> subscription dict


class Fail(Exception):
    def __init__(self, msg, status=400):
        super().__init__(msg)
        self.status = status


# ---------------- metro network and fares ----------------

def load_net():
    lines, coords = [], {}
    with open(METRO, encoding="utf-8") as f:
        for raw in f:
            p = raw.strip().split("|")
            if p[0] == "L" and len(p) >= 5:
                lines.append((p[2], p[4].split(",")))
            elif p[0] == "C" and len(p) >= 4:
                coords[p[1]] = (float(p[2]), float(p[3]))
    adj = {}

    def km(a, b):
        (la1, lo1), (la2, lo2) = coords[a], coords[b]
        h = math.sin(math.radians(la2 - la1) / 2) ** 2 + math.cos(math.radians(la1)) * \
            math.cos(math.radians(la2)) * math.sin(math.radians(lo2 - lo1) / 2) ** 2
        return 6371.0 * 2 * math.asin(math.sqrt(h)) * 1.05

    def link(a, b, name):
        if a in coords and b in coords and (a, b) not in EDGE_DROP and (b, a) not in EDGE_DROP:
            adj.setdefault(a, {})[b] = (km(a, b), name)
            adj.setdefault(b, {})[a] = (km(a, b), name)

    for name, st in lines:
        for a, b in zip(st, st[1:]):
            link(a, b, name)
    for a, b in EDGE_ADD:
        name = next((n for n, st in lines if a in st and b in st), lines[0][0])
        link(a, b, name)
    return adj


NET = load_net()


def official_fare(km):
    if km <= 6:
        return 3
    if km <= 16:
        return 4
    return 4 + math.ceil((km - 16) / 10)


def route(a, b):
    if a not in NET or b not in NET:
        raise Fail("未知站点：" + (b if a in NET else a))
    dist, prev, heap = {a: 0.0}, {}, [(0.0, a)]
    while heap:
        d, s = heapq.heappop(heap)
        if s == b:
            break
        if d > dist[s]:
            continue
        for n, (w, name) in NET[s].items():
            if d + w < dist.get(n, math.inf):
                dist[n], prev[n] = d + w, (s, name)
                heapq.heappush(heap, (d + w, n))
    if b not in dist:
        raise Fail("两站之间没有线路")
    legs, s = [], b
    while s != a:
        p, name = prev[s]
        if legs and legs[-1][0] == name:
            legs[-1][1] = p
        else:
            legs.append([name, p, s])
        s = p
    legs.reverse()
    desc = legs[0][1] if legs else a
    for name, _, end in legs:
        desc += " —" + name + "→ " + end
    km = dist[b]
    return {"km": round(km, 2), "fare": official_fare(km), "pathDesc": desc,
            "timeMinutes": round(km / 35 * 60 + 4 * max(0, len(legs) - 1)) if legs else 0}


# ---------------- plans ----------------

def d2s(d):
    return d.isoformat()


def s2d(s):
    try:
        return date.fromisoformat(str(s)[:10])
    except ValueError:
        raise Fail("日期格式不对：" + str(s))


def label(count):
    return "%d次票" % count


def cash_amounts(days, fare):
    """Pays each day's cash rides month by month: 10% off once the month's spend reaches 90."""
    spent = {}
    for d in days:
        amount = 0.0
        for _ in range(d.get("cash", 0)):
            m = d["date"][:7]
            price = round(fare * 0.9, 1) if spent.get(m, 0) >= 90 else fare
            spent[m] = spent.get(m, 0) + price
            amount += price
        d["amount"] = round(amount, 2)


def rolling_plan(body):
    fare = float(body.get("fare") or 0)
    if fare <= 0:
        raise Fail("缺少票价")
    months = max(1, int(body.get("months") or body.get("horizonMonths") or 1))
    pat = body.get("pattern") or {}
    leave = set(pat.get("leaveDays") or [])
    start = date.today()
    m = start.month - 1 + months
    end = date(start.year + m // 12, m % 12 + 1, min(start.day, 28))
    days, d = [], start
    while d < end:
        key = d2s(d)
        typ = "holiday" if key[5:] in HOLIDAYS else "weekend" if d.weekday() >= 5 else "workday"
        rides = 0 if key in leave else int(pat.get(typ) or 0)
        days.append({"date": key, "dayType": typ, "holidayName": HOLIDAYS.get(key[5:], ""),
                     "rides": rides, "leave": key in leave, "ticket": 0, "ticketIdx": -1,
                     "existing": False, "existingUse": 0, "cash": 0, "amount": 0.0, "left": rides})
        d += timedelta(days=1)
    current = None
    for card in body.get("existing") or body.get("cards") or []:
        act = s2d(card.get("activate"))
        remain = int(card.get("count", 45)) - int(card.get("used", 0))
        exp = d2s(act + timedelta(days=VALID_DAYS - 1))
        if remain > 0 and exp >= d2s(start):
            current = current or {"count": int(card.get("count", 45)), "remain": remain, "expire": exp}
        for day in days:
            if remain <= 0 or day["date"] > exp or day["date"] < d2s(act):
                continue
            use = min(remain, day["left"])
            if use:
                day["existing"], day["existingUse"] = True, use
                day["left"] -= use
                remain -= use
    tickets, i = [], 0
    while i < len(days):
        if days[i]["left"] == 0:
            i += 1
            continue
        window = [x for x in days[i:i + VALID_DAYS]]
        rides = sum(x["left"] for x in window)
        best = max(PACKAGES.items(), key=lambda p: min(p[0], rides) * fare - p[1])
        if min(best[0], rides) * fare - best[1] <= 0:
            days[i]["cash"], days[i]["left"] = days[i]["left"], 0
            i += 1
            continue
        remain, idx = best[0], len(tickets)
        for x in window:
            use = min(remain, x["left"])
            if use:
                x["ticket"], x["ticketIdx"], x["left"] = use, idx, x["left"] - use
                remain -= use
        tickets.append({"activate": days[i]["date"], "count": best[0], "price": best[1],
                        "label": label(best[0]), "leftover": remain,
                        "expire": d2s(s2d(days[i]["date"]) + timedelta(days=VALID_DAYS - 1))})
    cash_amounts(days, fare)
    segments = []
    for x in days:
        if x["rides"] == 0 or x["leave"]:
            continue
        mode = "ticket" if x["ticketIdx"] >= 0 else "card" if x["existing"] else "cash"
        g = segments[-1] if segments else None
        if not g or g["mode"] != mode or (mode == "ticket" and g["idx"] != x["ticketIdx"]):
            g = {"mode": mode, "idx": x["ticketIdx"], "from": x["date"], "rides": 0,
                 "ticketRides": 0, "cashRides": 0, "amount": 0.0, "note": ""}
            if mode == "ticket":
                t = tickets[x["ticketIdx"]]
                g["ticket"], g["amount"] = {"count": t["count"], "price": t["price"]}, t["price"]
                if t["leftover"]:
                    g["note"] = "到期余 %d 次" % t["leftover"]
            segments.append(g)
        g["to"] = x["date"]
        g["rides"] += x["rides"]
        g["ticketRides"] += x["ticket"] + x["existingUse"]
        g["cashRides"] += x["cash"]
        if mode == "cash":
            g["amount"] = round(g["amount"] + x["amount"], 2)
    for x in days:
        del x["left"]
    total_rides = sum(x["rides"] for x in days)
    ticket_cost = sum(t["price"] for t in tickets)
    total = round(ticket_cost + sum(x["amount"] for x in days), 2)
    original = round(fare * total_rides, 2)
    saving = round(original - total, 2)
    if tickets:
        first = tickets[0]["activate"]
        gap = [x for x in days if x["date"] < first and x["cash"] > 0]
        nxt = {"type": "ticket", "date": first, "label": "开 " + tickets[0]["label"],
               "current": current, "gapDays": len(gap), "gapRides": sum(x["cash"] for x in gap)}
    else:
        nxt = {"type": "cash", "date": d2s(start), "label": "按次乘车", "current": current}
    return {"from": d2s(start), "months": months, "fare": fare, "totalRides": total_rides,
            "tickets": tickets, "daily": days, "segments": segments, "next": nxt,
            "totals": {"total": total, "ticketCost": ticket_cost, "original": original,
                       "saving": saving,
                       "savingPercent": round(saving * 100 / original, 1) if original else 0,
                       "perMonth": round(total / months, 2),
                       "perRide": round(total / total_rides, 2) if total_rides else 0}}


def tickets_from_label(plan_label, rides, start):
    """Turns a plan label such as "45次票×2 + 60次票" into tickets activated one after another."""
    counts = []
    for count, qty in re.findall(r"(\d+)次票(?:×(\d+))?", plan_label or ""):
        if int(count) not in PACKAGES:
            raise Fail("没有 %s 次的套票" % count)
        counts += [int(count)] * int(qty or 1)
    ride_days = sorted(k for k, v in rides.items() if v > 0 and k >= start)
    tickets, i = [], 0
    for count in counts:
        if i >= len(ride_days):
            break
        act = ride_days[i]
        exp = d2s(s2d(act) + timedelta(days=VALID_DAYS - 1))
        left = count
        while i < len(ride_days) and ride_days[i] <= exp and left >= rides[ride_days[i]]:
            left -= rides[ride_days[i]]
            i += 1
        tickets.append({"label": label(count), "count": count, "price": PACKAGES[count],
                        "activate": act, "expire": exp})
    return tickets


# ---------------- subscriptions ----------------

def passed_slots(sub):
    """How many of the user's ride times (06:00 when none are set) have passed today."""
    times = USERS.get(sub["owner"], {}).get("rideTimes") or ["06:00"]
    return len({t for t in times if t <= datetime.now().strftime("%H:%M")})


def detail(sub, full=True):
    today = d2s(date.today())
    fare = sub["fare"]
    recs = {}
    for r in sub["records"]:
        recs.setdefault(r["date"], []).append(r)
    dates = sorted(set(sub["rides"]) | set(recs))
    end = max([sub["windowEnd"]] + dates)
    daily, d = [], s2d(sub["startDate"])
    while d2s(d) <= end:
        k = d2s(d)
        planned = int(sub["rides"].get(k, 0))
        skipped = min(planned, sum(r["count"] for r in recs.get(k, []) if r["type"] == "skip"))
        extra = sum(r["count"] for r in recs.get(k, []) if r["type"] == "extra")
        elapsed = k <= today
        done = min(planned, passed_slots(sub)) if k == today else planned
        kind = "ticket" if any(t["activate"] <= k <= t["expire"] for t in sub["tickets"]) else "cash"
        daily.append({"date": k, "planned": planned, "skipped": skipped, "extra": extra,
                      "actual": max(0, done - skipped) + extra if elapsed else 0,
                      "elapsed": elapsed,
                      "kind": kind, "leave": skipped > 0 and skipped >= planned})
        d += timedelta(days=1)
    # rides the tickets take, in activation order; the rest are paid per ride
    tickets = []
    left = {x["date"]: x["planned"] - x["skipped"] + x["extra"] if x["elapsed"] else x["planned"]
            for x in daily}
    left_now = {x["date"]: x["actual"] for x in daily}
    for t in sorted(sub["tickets"], key=lambda t: t["activate"]):
        used_now = used = 0
        for x in daily:
            if t["activate"] <= x["date"] <= t["expire"]:
                use = min(t["count"] - used, left[x["date"]])
                used += use
                left[x["date"]] -= use
                use_now = min(use, left_now[x["date"]])
                left_now[x["date"]] -= use_now
                used_now += use_now
        tickets.append(dict(t, remain=t["count"] - used_now, remainNow=t["count"] - used_now,
                            leftover=t["count"] - used))
    cash_days = [{"date": k, "cash": v} for k, v in sorted(left.items()) if v > 0]
    cash_amounts(cash_days, fare)
    rides_all = sum(left.values()) + sum(t["count"] - t["leftover"] for t in tickets)
    paid = round(sum(t["price"] for t in tickets) + sum(x["amount"] for x in cash_days), 2)
    original = round(fare * rides_all, 2)
    stats = {"plannedTotal": sum(x["planned"] for x in daily),
             "actualTotal": sum(x["actual"] for x in daily),
             "skippedTotal": sum(x["skipped"] for x in daily),
             "extraTotal": sum(x["extra"] for x in daily),
             "elapsedDays": sum(1 for x in daily if x["elapsed"]),
             "capacity": sum(t["count"] for t in tickets),
             "leftover": sum(t["leftover"] for t in tickets),
             "paid": paid, "original": original, "saving": round(original - paid, 2),
             "savingPercent": round((original - paid) * 100 / original, 1) if original else 0}
    expired = today > end or sub.get("ended", False)
    next_query = d2s(s2d(end) - timedelta(days=3))
    summary = {k: sub[k] for k in ("id", "from", "to", "fare", "mode", "planId", "planLabel",
                                   "planTotal", "startDate", "chosenStartDate", "autoRenew",
                                   "notifyEnabled")}
    summary.update(windowEnd=end, status="finished" if sub.get("ended") else
                   "expired" if expired else "active",
                   nextQueryDate=next_query, stats=stats)
    if not full:
        return summary
    user = USERS.get(sub["owner"], {})
    summary.update(records=sub["records"], rideTimes=user.get("rideTimes", []), timeOverrides={})
    return {"sub": summary, "stats": stats, "daily": daily, "tickets": tickets,
            "expired": expired, "daysLeft": max(0, (s2d(end) - date.today()).days),
            "renewal": {"nextQueryDate": next_query,
                        "note": "到期前 3 天按最近的乘车节奏续订下一期" if sub["autoRenew"]
                        else "未开自动续订，到期后结束"}}


def subscribe(user, b):
    if user.get("deletion"):
        raise Fail("注销期间不能新建订阅")
    fare = float(b.get("fare") or 0)
    if not b.get("from") or not b.get("to") or fare <= 0:
        raise Fail("缺少区间或票价")
    if b.get("mode") == "rolling":
        plan = rolling_plan(b)
        rides = {x["date"]: x["rides"] for x in plan["daily"] if x["rides"] > 0}
        tickets = [{k: t[k] for k in ("label", "count", "price", "activate", "expire")}
                   for t in plan["tickets"]]
        start, plan_label = plan["from"], "持续计划 · %d 张次票" % len(tickets)
    else:
        rides = {k: int(v) for k, v in (b.get("rides") or {}).items() if int(v) > 0}
        if not rides:
            raise Fail("还没有乘车日")
        start = b.get("startDate") or min(rides)
        plan_label = b.get("planLabel") or "按次付费"
        tickets = tickets_from_label(plan_label, rides, start)
    for s in SUBS.values():
        if s["owner"] == user["email"]:
            s["ended"] = True    # a new subscription replaces the current one
    sid = secrets.token_hex(6)
    SUBS[sid] = {"id": sid, "owner": user["email"], "from": b["from"], "to": b["to"], "fare": fare,
                 "mode": b.get("mode", "month"), "planId": b.get("planId", ""),
                 "planLabel": plan_label, "planTotal": sum(t["price"] for t in tickets),
                 "startDate": start, "chosenStartDate": b.get("startDate") or start,
                 "windowEnd": max(rides) if rides else start, "rides": rides, "records": [],
                 "tickets": tickets, "autoRenew": bool(b.get("autoRenew", False)),
                 "notifyEnabled": bool(b.get("notifyEnabled", True))}
    return dict(detail(SUBS[sid]), mailSent=False)


def own_sub(user, sid):
    sub = SUBS.get(sid)
    if not sub or sub["owner"] != user["email"]:
        raise Fail("没有这份订阅", 404)
    return sub


def sub_action(user, sid, action, b):
    sub = own_sub(user, sid)
    if action in ("notify", "auto-renew"):
        sub["notifyEnabled" if action == "notify" else "autoRenew"] = bool(b.get("enabled"))
    elif action == "record":
        if b.get("type") not in ("skip", "extra") or int(b.get("count") or 0) < 1:
            raise Fail("记录类型或次数不对")
        sub["records"].append({"id": secrets.token_hex(4), "date": d2s(s2d(b.get("date"))),
                               "type": b["type"], "count": int(b["count"])})
    elif action == "record/remove":
        n = len(sub["records"])
        sub["records"] = [r for r in sub["records"] if r["id"] != b.get("recordId")]
        if len(sub["records"]) == n:
            raise Fail("没有这条记录", 404)
    elif action == "card":
        count, act = int(b.get("count") or 0), d2s(s2d(b.get("activate")))
        exp = d2s(s2d(act) + timedelta(days=VALID_DAYS - 1))
        t = next((t for t in sub["tickets"] if t["count"] == count and t["label"] == b.get("label")
                  and t["activate"] >= d2s(date.today())), None)
        if t is None:
            t = {"label": b.get("label") or label(count), "count": count,
                 "price": float(b.get("price") or PACKAGES.get(count, 0))}
            sub["tickets"].append(t)
        t["activate"], t["expire"] = act, exp
    else:
        raise Fail("没有这个操作", 404)
    return detail(sub)


# ---------------- accounts ----------------

def user_json(u):
    out = {k: u[k] for k in ("email", "nickname", "avatar", "avatarImage")}
    if u.get("deletion"):
        due = s2d(u["deletion"])
        out["deletion"] = {"dueAt": d2s(due), "daysLeft": max(0, (due - date.today()).days)}
    return out


def login_reply(u):
    u["deletion"] = None    # logging in during the cooling-off period cancels the deletion
    tok = secrets.token_hex(16)
    TOKENS[tok] = u["email"]
    return {"token": tok, "user": user_json(u)}


def check_email(e):
    if not re.fullmatch(r"[\w.+-]+@[\w-]+\.[\w.-]+", e or ""):
        raise Fail("邮箱格式不正确")
    return e


def send_code(purpose, email):
    code = "%06d" % random.randrange(1000000)
    CODES[(purpose, email)] = code
    print("CODE %s %s" % (email, code), flush=True)
    return {"cooldown": 60}


def take_code(purpose, email, code):
    if not code or CODES.get((purpose, email)) != code:
        raise Fail("验证码不正确或已过期")
    del CODES[(purpose, email)]


def new_password(p, p2=None):
    if len(p or "") < 6:
        raise Fail("密码至少 6 位")
    if p2 is not None and p != p2:
        raise Fail("两次输入的密码不一致")
    return p


def handle(method, path, b, user):
    if path == "/api/auth/captcha":
        cid = secrets.token_hex(8)
        CAPTCHAS[cid] = round(random.uniform(20, 80), 1)
        return {"captchaId": cid, "target": CAPTCHAS[cid]}
    if path == "/api/auth/captcha/verify":
        target = CAPTCHAS.pop(b.get("captchaId"), None)
        if target is None or abs(float(b.get("x") or 0) - target) > 5:
            raise Fail("没有对准，请重试")
        t = secrets.token_hex(8)
        TICKETS.add(t)
        return {"ticket": t}
    if path in ("/api/auth/send-code", "/api/auth/send-reset-code"):
        if b.get("ticket") not in TICKETS:
            raise Fail("请先完成人机验证")
        TICKETS.discard(b["ticket"])
        email = check_email(b.get("email"))
        reset = path.endswith("reset-code")
        if reset and email not in USERS:
            raise Fail("这个邮箱还没有注册")
        if not reset and email in USERS:
            raise Fail("该邮箱已注册，请直接登录")
        return send_code("reset" if reset else "register", email)
    if path == "/api/auth/register":
        email = check_email(b.get("email"))
        if email in USERS:
            raise Fail("该邮箱已注册，请直接登录")
        pw = new_password(b.get("password"), b.get("password2"))
        take_code("register", email, b.get("code"))
        USERS[email] = {"email": email, "password": pw, "nickname": email.split("@")[0],
                        "avatar": "a1", "avatarImage": "", "rideTimes": [], "deletion": None}
        return login_reply(USERS[email])
    if path == "/api/auth/login":
        u = USERS.get(b.get("email"))
        if not u or u["password"] != b.get("password"):
            raise Fail("邮箱或密码不正确")
        return login_reply(u)
    if path == "/api/auth/reset":
        u = USERS.get(b.get("email"))
        if not u:
            raise Fail("这个邮箱还没有注册")
        pw = new_password(b.get("password"))
        take_code("reset", u["email"], b.get("code"))
        u["password"] = pw
        return login_reply(u)
    if path == "/api/stations":
        return {"stations": [{"name": s} for s in sorted(NET)]}
    if path == "/api/fare":
        r = route(b.get("from"), b.get("to"))
        return {"fare": r["fare"], "km": r["km"], "source": "official",
                "route": {"pathDesc": r["pathDesc"], "timeMinutes": r["timeMinutes"]}}
    if path == "/api/plan/rolling":
        return rolling_plan(b)
    if path == "/api/legal":
        return LEGAL
    if path == "/api/app/version":
        latest = max(RELEASES, key=lambda r: r["versionCode"])
        return dict(latest, force=False, url="/download/app-%s.apk" % latest["version"],
                    history=sorted(RELEASES, key=lambda r: -r["versionCode"]))
    # everything below needs a session
    if user is None:
        raise Fail("请先登录", 401)
    if path == "/api/auth/me":
        return {"user": user_json(user)}
    if path == "/api/auth/logout":
        for t in [t for t, e in TOKENS.items() if e == user["email"]]:
            del TOKENS[t]
        return {}
    if path == "/api/auth/change-email/send":
        email = check_email(b.get("email"))
        if email in USERS:
            raise Fail("这个邮箱已被使用")
        return send_code("change:" + user["email"], email)
    if path == "/api/auth/change-email":
        email = check_email(b.get("email"))
        if email in USERS:
            raise Fail("这个邮箱已被使用")
        take_code("change:" + user["email"], email, b.get("code"))
        old = user["email"]
        USERS[email] = USERS.pop(old)
        user["email"] = email
        for t, e in TOKENS.items():
            if e == old:
                TOKENS[t] = email
        for s in SUBS.values():
            if s["owner"] == old:
                s["owner"] = email
        return {"user": user_json(user)}
    if path == "/api/auth/change-password":
        if b.get("oldPassword") != user["password"]:
            raise Fail("原密码不正确")
        user["password"] = new_password(b.get("newPassword"))
        return {}
    if path == "/api/me/profile":
        nick = (b.get("nickname") or "").strip()
        if not nick:
            raise Fail("昵称不能为空")
        user.update(nickname=nick[:20], avatar=b.get("avatar") or "a1",
                    avatarImage=b.get("avatarData") or "")
        return {"user": user_json(user)}
    if path == "/api/me/ride-times":
        times = b.get("times") or []
        if not all(re.fullmatch(r"\d{2}:\d{2}", str(t)) for t in times):
            raise Fail("时间格式应为 HH:MM")
        user["rideTimes"] = sorted(times)
        return {"times": user["rideTimes"]}
    if path == "/api/account/delete":
        user["deletion"] = d2s(date.today() + timedelta(days=7))
        return user_json(user)["deletion"]
    if path == "/api/account/delete/cancel":
        user["deletion"] = None
        return {}
    if path == "/api/subscribe":
        return subscribe(user, b)
    if path == "/api/unsubscribe":
        del SUBS[own_sub(user, b.get("id"))["id"]]
        return {}
    if path == "/api/subscriptions":
        mine = [s for s in reversed(SUBS.values()) if s["owner"] == user["email"]]
        return {"subs": [detail(s, False) for s in mine]}
    m = re.fullmatch(r"/api/subscriptions/([0-9a-f]+)(?:/(.+))?", path)
    if m and m.group(2) and method == "POST":
        return sub_action(user, m.group(1), m.group(2), b)
    if m and not m.group(2):
        return detail(own_sub(user, m.group(1)))
    raise Fail("没有这个接口", 404)


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, obj):
        data = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def serve(self, method):
        try:
            n = int(self.headers.get("Content-Length") or 0)
            body = json.loads(self.rfile.read(n) or b"{}") if n else {}
            auth = self.headers.get("Authorization", "")
            with LOCK:
                email = TOKENS.get(auth[7:]) if auth.startswith("Bearer ") else None
                data = handle(method, self.path.split("?")[0], body, USERS.get(email))
            self.reply(200, {"ok": True, "data": data, "error": ""})
        except Fail as e:
            self.reply(e.status, {"ok": False, "data": None, "error": str(e)})
        except (ValueError, TypeError, KeyError) as e:
            self.reply(400, {"ok": False, "data": None, "error": "请求有误：%s" % e})

    def do_GET(self):
        self.serve("GET")

    def do_POST(self):
        self.serve("POST")

    def log_message(self, fmt, *args):
        sys.stderr.write("%s\n" % (fmt % args))


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=8765)
    srv = ThreadingHTTPServer(("127.0.0.1", ap.parse_args().port), Handler)
    print("listening on http://127.0.0.1:%d" % srv.server_address[1], flush=True)
    srv.serve_forever()


if __name__ == "__main__":
    main()
