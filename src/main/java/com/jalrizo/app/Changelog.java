/*
 * Holds a hard-coded release history for the app as plain data: each entry pairs a version label
 * and a date string with any number of free-text notes. local() builds every entry afresh on each
 * call and appends them to a new list in the exact order the add calls appear, and that order is
 * what callers see. Nothing is cached or shared between calls, so a caller that edits the returned
 * list or an entry's notes cannot affect what the next call returns. Entries can only be
 * constructed from inside this package, so outside code can read entries but not create new ones.
 */
package com.jalrizo.app;

import java.util.ArrayList;
import java.util.List;

/**
 * 内置的更新日志。
 */
public final class Changelog {

    /**
     * The private constructor blocks instantiation, so the class is reached only through its
     * static members.
     */
    private Changelog() {}

    /**
     * One release record whose fields are read directly rather than through getters. The final
     * modifiers only stop the references from being reassigned. The notes list itself is an
     * ArrayList that callers can still add to or clear.
     */
    public static final class Entry {
        /**
         * Kept as an opaque string. Nothing here parses or compares it, so any text is accepted
         * and no ordering is derived from it.
         */
        public final String version;
        /**
         * Stored as text exactly as passed in. It is not parsed or checked against any date
         * format, so its format is whatever the calling code wrote.
         */
        public final String date;
        /**
         * Initialised at the declaration, which runs before the constructor body, so the list
         * already exists when the constructor fills it.
         */
        public final List<String> notes = new ArrayList<>();

        /**
         * Package-private, so only code in this package can create entries. The varargs parameter
         * lets each call site pass one or more note strings. Passing no notes gives an empty notes
         * list, while passing a null array makes the for-each loop throw NullPointerException.
         */
        Entry(String version, String date, String... notes) {
            this.version = version;
            this.date = date;
            // Elements are copied one at a time, in argument order, into the entry's own list.
            // Later writes to the varargs array therefore do not reach this list. Null elements
            // are copied as they are.
            for (String n : notes) this.notes.add(n);
        }
    }

    /**
     * Builds and returns a fresh mutable list on every call, so the caller owns the result. Each
     * call re-creates every Entry and its notes, so the cost grows with the number of entries and
     * notes. No sorting step exists, so element order is the order of the add calls below.
     */
    public static List<Entry> local() {
        // Every entry is appended here. Since nothing reorders the list afterwards, index 0 holds
        // the first entry added and the last index holds the final one.
        List<Entry> out = new ArrayList<>();

        // As the first add call, this entry becomes element 0 of the returned list. It carries a
        // single note, so its notes list has size 1.
        out.add(new Entry("2.14.6", "2026-12-16",
                "接口地址升级为 HTTPS：https://api.faresaver.example（Let's Encrypt 免费证书，自动续期；HTTP 仍保留兼容旧版本）"));

        // This entry becomes element 1. Each add call appends one element, so an entry's position
        // equals the number of add calls above it.
        out.add(new Entry("2.14.5", "2026-12-16",
                "接口地址换成新域名 http://api.faresaver.example（旧的 sslip.io:8080 仍可用，老版本不受影响）"));

        // Each extra string argument becomes a separate element of notes, in the order written.
        // This call passes four strings, so notes.size() is 4 and notes.get(0) is the first
        // string.
        out.add(new Entry("2.14.4", "2026-12-16",
                "修：已有次卡时「票面剩余 / 次卡仅剩 X 次」错显示 0（服务端用了模拟到窗口末的 remain，应取扣到今天的 remainNow）",
                "到点累计通知改为高优先级横幅（带声音震动），首次会弹横幅提醒；闹钟到点拉接口失败会自动 60 秒后补核一次",
                "把服务端的「每天乘坐时间」和未来 3 天槽位缓存到本机：断网或闹钟先唤醒时也按正确时间排，不会退回默认 06:00；详情里的数据也会同步回设置",
                "设置 → 提醒新增「通知 / 后台设置」入口：一键跳到系统应用详情，开启通知、自启动、后台运行和电池不限制"));

        // Two note strings, so notes holds two elements. The notes are not numbered or otherwise
        // changed, so any display formatting belongs to the caller.
        out.add(new Entry("2.14.3", "2026-12-15",
                "修：选完站 / 刷新票价提示「单程 5 元」后，票价栏仍显示旧价 ¥7——刷新回调直接 render 没清旧页面，新内容叠在下面；改为整页重画",
                "修：票价变化后自动按新票价重算规划（之前结论还按旧票价算）；正在计算时改价不会丢，算完自动再算一次"));

        out.add(new Entry("2.14.2", "2026-12-15",
                "修：安卓切换页面闪一下——滑动动画去掉透明淡入淡出（两页同时半透明会透出底色），改为纯位移整屏滑动",
                "修：去规划 / 回订阅时只套一次转场动画（原先默认动画后又被覆盖成反方向，系统先起转场再切方向会闪）"));

        out.add(new Entry("2.14.1", "2026-12-15",
                "页面切换去掉旋转翻转动画，改为相对的左右滑动：去「规划」（左侧）向左滑、回「订阅 / 我的」（右侧）向右滑",
                "删掉不再使用的 flip_in / flip_out 动画资源"));

        // A four-note entry. Notes are kept exactly as written, punctuation included, because the
        // constructor copies each string unchanged.
        out.add(new Entry("2.14.0", "2026-12-15",
                "新增「到点累计通知」：到了「每天乘坐时间」的乘车时点、服务端自动把这一次计入次卡时，通知栏提醒「今日第 N 次已计入 · 本卡已用 X/Y，剩 Z 次」",
                "后台也能准点提醒：按乘坐时间槽位排闹钟，App 没打开也会拉最新详情并通知（含单日自定义时间）；点通知直达订阅看板",
                "设置 → 提醒新增「到点累计通知」开关（默认开）；首次升级会申请一次通知权限，拒绝后不再重复弹",
                "修：设置页里开「每日乘车提醒」申请通知权限后开关没真正打开（权限回调没接）"));

        out.add(new Entry("2.13.2", "2026-12-15",
                "修：订阅页下拉刷新拉不动、没反应——看板内容不消费按下事件时手势直接进 onTouchEvent，补上同套下拉识别；指示器下移到状态栏以下不再被挡住",
                "下拉时页面内容跟手下移，状态栏以下拉够约 52dp 松手即重新核对"));

        out.add(new Entry("2.13.1", "2026-12-15",
                "规划与订阅各自独立成页，不再挤在一起；底部导航切换时整页绕纵向中轴横向翻转（规划 ↔ 订阅 / 我的）",
                "网页端同步：规划、订阅拆成两个独立视图，底部「规划 / 订阅」切换同样整页翻转；未登录或无订阅时订阅页给登录 / 去规划引导",
                "网页端顶栏收紧：账号按钮不再被挤成省略号",
                "修：安卓订阅页下拉刷新的指示器与内容跟手位移"));

        out.add(new Entry("2.13.0", "2026-12-15",
                "订阅页去掉「重新核对」按钮，改为下拉刷新：列表已在顶部时继续下拉，松手即重新核对",
                "网页端长期规划成为真正主页：首页顶栏直接登录 / 设置，订阅看板就在首页顶部",
                "网页端补订阅看板：点日期请假 / 记漏乘 / 加乘、开卡日程报备忘买卡、已有次卡表单化添加",
                "修：网页端注销 / 撤销注销点不动（请求方式发错）"));

        // Note text is arbitrary Unicode and is never truncated or escaped here. A long note is
        // therefore stored in full, and any wrapping has to happen where it is displayed.
        out.add(new Entry("2.12.2", "2026-12-15",
                "修：已有次卡已用/剩余不随日期推进（停在录入当天）——按 usedAt 锚点逐日扣到当天",
                "修：看板本月/累计乘车口径（已有卡已用次数 + 锚点后实际乘车，不漏算不双算）",
                "修：「规划至」跨年补年份，不再和今天显示成同一天"));

        out.add(new Entry("2.12.1", "2026-12-04",
                "修：法律条款弹层点不开（少了显示调用）",
                "法律条款全部重写为专业版本：隐私政策按收集项 / 用途 / 存储 / 第三方 / 用户权利逐条对应"));

        out.add(new Entry("2.12.0", "2026-12-04",
                "新增「注销账号」：设置 → 账号安全。7 天冷静期可随时撤销，届满自动永久删除账号与全部数据",
                "新增「法律条款」：关于 → 法律条款（用户协议 / 隐私政策 / 免责声明），注册页同步提示",
                "修：添加已有次卡弹窗的票种选择——默认选中项之前看不见，现正常高亮",
                "新增网页管理后台：用户管理、订阅管理、注销审批、操作日志"));

        out.add(new Entry("2.11.0", "2026-12-04",
                "修：两张卡剩余不一致（主卡 vs 下次开卡日卡）——统一当前剩余",
                "修：已有次卡被多扣、末尾只刷 1 次——历史消耗已在录入的已用次数里，不再重复扣",
                "看板重新梳理：本月/累计乘车含已有卡已用次数，新增本月省、卡剩余、卡到期",
                "修：已有次卡剩余显示不对（之前显示 0）——改用「当前剩余」，主卡实时更新",
                "修：今日乘车按时间槽位依次计入，到乘车时段自动累加；订阅页每 3 分钟自动核对",
                "修：已有次卡添加表单改用票种选择 + 加减器 + 日期选择器",
                "订阅时间轴与规划页完全一致：图例、色带、筛选，点月份就地展开月历"));

        out.add(new Entry("2.10.0", "2026-12-03",
                "订阅里的时间轴不再跳去规划页：点月份就地展开月历，点日期看当天计划/方式/实付",
                "时间轴加筛选（全部 / 用卡 / 按次 / 假期），其余日子直接隐藏",
                "取消订阅不再删数据：改成归档，在「历史计划」里可以只读回看时间轴、开卡日程、执行分段",
                "历史计划可以手动删除；当前有订阅时，看板底部也有「历史计划（N）」入口"));

        out.add(new Entry("2.9.0", "2026-12-03",
                "开卡日改成深色描边，白描边在红块上太淡看不清（网页也同步）",
                "安卓时间轴补上开卡日描边，和网页一致",
                "订阅页新增计划详情：开始日、规划截止日（今天 + 周期，每天自动往后延）、时间轴、开卡日程、执行分段",
                "过往的月份 / 卡片 / 分段默认折叠，点一下展开",
                "进行中卡片：在计次卡里就显示「本卡 已用 / 总次数 + 还剩几次」；按次期间显示「当前按次乘车 + 下次开卡日」"));

        out.add(new Entry("2.8.0", "2026-12-03",
                "筛选改成「只显示命中」：不命中的日子直接隐藏，不再画黑边",
                "规划页补齐网页端设定：票价可点改、每周乘车分工作日/周末/假日/调休、可录入已有次卡、规划周期 6/12/24 个月",
                "从「我的」登录回来，底部订阅卡立刻变成可订阅，不用再切一次页面",
                "订阅看板重做：去掉「我的订阅」大标题，右上加「重新核对」，回到页面自动刷新",
                "统计改成 本月乘车/本月支出/累计已省/单次均价，不再有票面剩余这种一次性卡指标",
                "无订阅空态补上状态栏留白"));

        out.add(new Entry("2.7.9", "2026-12-03",
                "「用卡」筛选只亮真正刷卡的日子：周末、卡内没坐车的浅色格子不再跟着一起亮",
                "筛选的「用卡」数量和实际高亮的格子对齐（原来数字是 19，亮出来的却有 20 多天）"));

        out.add(new Entry("2.7.8", "2026-12-03",
                "「!」说明全改成图文：时间轴直接给颜色图例，一眼对照色带上的每一块",
                "图例补上「开卡日」「卡内未乘车」「已有卡未乘车」「不乘车」，不再用「深红」「浅红」这种文字描述",
                "其余说明（规划结论 / 开卡日程 / 执行分段 / 订阅）每条都配一个小图标，重点加粗"));

        out.add(new Entry("2.7.7", "2026-12-03",
                "没有订阅时，点底部「订阅」直接显示「当前没有订阅」空态，不再跳去按月周期测算页",
                "未登录时显示「登录后才能订阅」并提供登录入口",
                "取消订阅后就地回到空态，不再提示「去查询页重新订阅」"));

        out.add(new Entry("2.7.6", "2026-12-03",
                "时间轴色带改回一天一块：周末只有一种灰块，逐日对齐，不会再错乱",
                "「用卡」筛选只亮真正刷卡的日子，周末灰块不再跟着一起亮",
                "最后一个月不再把色带拉满一整行",
                "修好页面越叠越长：切筛选、展开月份前先清空再画",
                "时间轴整块都能点：月份那一行和色带都能展开/收起",
                "起终点按钮的线路编号回到站名右侧、紧挨着",
                "底栏只留「规划 / 订阅 / 我的」，切页不再闪，手势条留白修正",
                "按月周期测算收进规划页底部，不再提供订阅"));

        // The position of an entry depends only on where its add call sits in this method. Moving
        // a call changes the list order, while the version string has no effect on ordering.
        out.add(new Entry("2.7.4", "2026-12-03",
                "打开即是长期规划：即使桌面图标还指着旧页面，也会自动转进规划页",
                "底部导航统一成「规划 / 查询 / 订阅 / 我的」四个图标标签，两个页面共用同一套",
                "双休和法定假日改成同一块灰色，法定假日多一个小白点",
                "查价页去掉重复的「长期规划」按钮，入口只在底部导航"));

        out.add(new Entry("2.7.3", "2026-12-03",
                "请假改成点日历选具体日期，时间轴用紫色单独标出，周末统一按假期处理",
                "已有次卡的乘车日改用橙色，和「不乘车」「按次」区分开；已用次数不含今天",
                "已有次卡改成填「已使用次数」，输入框不再被挤扁",
                "安卓时间轴补齐：点月份弹出日历、点日期标请假、按用卡/按次/请假/假期筛选",
                "安卓选站统一成底部选择器（和按周期测算页一致），不再用系统对话框",
                "票价旁的刷新按钮常驻，可随时跳过缓存重新查官方价"));

        out.add(new Entry("2.7.2", "2026-12-03",
                "计次票有效期修正为「激活当日 + 之后 30 个自然日」共 31 天（12/1 激活可用到 12/31）",
                "长期规划可直接改起终点，选完自动查官方票价；票价旁可强制刷新，不再只能用缓存价",
                "每个月可以单独填请假天数，那几天按不乘车算，开卡日跟着重排",
                "一年时间轴改成一整条色带：浅底是卡的 31 天有效期，深红是真刷了卡的日子",
                "时间轴支持按用卡/按次/假期筛选，非目标日期淡出，月份行直接显示当月支出"));

        out.add(new Entry("2.7.1", "2026-12-03",
                "应用改名「地铁惠算」：产品重心从「算一张次卡」转向「排一年的买票节奏」",
                "打开就是长期规划，按月周期测算降到二级入口（底部「按周期测算」）",
                "规划页底部可直达订阅与我的，不用再绕回查价页",
                "应用记住上次选的区间与票价，作为启动时的默认规划对象"));

        out.add(new Entry("2.7.0", "2026-12-03",
                "新增「长期规划」：不用再选激活日，直接排出未来一年什么时候开卡、什么时候按次",
                "计次票窗口自动对齐乘车高峰、把春节国庆挪进按次空档；7 元往返一年省 700 多元",
                "支持录入已购的次卡（激活日 + 票种 + 剩余次数），直接并入后续规划",
                "节假日接入国务院公告（含调休上班日），每年自动更新，不用手动维护",
                "订阅改成持续计划：开卡前一天提醒，记录漏乘/多乘后开卡日实时前后移动"));

        out.add(new Entry("2.6.4", "2026-12-02",
                "修复个人资料里 8 个预设头像上下被裁：头像改成按宽高较小值画正圆，网格单元格改成正方形",
                "上传的头像同样受益，任何比例的容器里都不会变形或溢出"));

        out.add(new Entry("2.6.3", "2026-12-02",
                "修复个人资料、账号安全、关于等页面底部元素被系统手势条压住",
                "底部安全间距改为先按系统资源值兜底、再用真实窗口 insets 精修，小屏和手势导航都留足空间"));

        out.add(new Entry("2.6.2", "2026-12-02",
                "修复个人资料、账号安全页面空白（页面搭好了却没挂到窗口上）",
                "后台数据改存 SQLite 数据库：用户、订阅、乘车记录、单日乘坐时间、令牌、操作日志分表存放",
                "数据库每 6 小时自动备份一份，保留最近 14 份"));

        out.add(new Entry("2.6.1", "2026-12-02",
                "头像支持上传：从相册选图后自动居中裁成方形、缩到 256 像素，竖拍照片自动转正",
                "上传的头像与 8 个预设头像二选一，选预设即恢复成预设样子",
                "网页端同步支持上传，右上角账号按钮也会显示头像"));

        out.add(new Entry("2.6.0", "2026-12-02",
                "新增个人资料：8 个预设头像 + 昵称，改完「我的」里立刻生效",
                "新增账号安全：换绑邮箱（验证码发到新邮箱）、修改密码、退出登录",
                "设置页新增「账户」分类，个人资料与账号安全都在里面",
                "「我的」头像卡片点一下直接进个人资料；设置等下级页面全部独立，不再带底部导航"));

        // Three notes, so notes.size() is 3. Counting the string arguments in a call gives the
        // size of that entry's notes list.
        out.add(new Entry("2.5.8", "2026-12-02",
                "滑块验证改成大图拼图：整张照片 + 挖暗的缺口 + 跟手拼图块，样式与常见验证码一致",
                "验证码背景换成照片库（13 张实拍图），不再是用代码画的色块",
                "网页端滑块与缺口尺寸不一致的问题修掉：缺口、拼图块、滑块行程共用同一套几何"));

        out.add(new Entry("2.5.7", "2026-12-02",
                "滑块验证去掉「靠近缺口吸附」：拖动全程跟手，不再在缺口附近突然一跳、也不会被钉住",
                "对准判定改为与服务端一致的行程百分比，容差 4.5%，失败原因区分「没对准」和「拖太快」",
                "拖动失败后拼图块一起回到起点，滑块与拼图不再错位"));

        out.add(new Entry("2.5.6", "2026-12-02",
                "修复弹层底部按钮溢出：滚动区尊重父容器剩余高度，底部按钮改为固定区，不再随内容滚出弹层",
                "修复底部弹层被小白条遮挡：手势导航机型取不到导航栏高度时按交互模式兜底，再由真实 insets 精修",
                "修复「单日自定义」保存该日 / 恢复跟随默认报「网络异常：null」",
                "修复单日自定义点选时间后被重置回默认值，改为先存草稿、点保存再提交",
                "弹层内点选时间后不再跳回顶部"));

        out.add(new Entry("2.5.5", "2026-12-02",
                "修复底部弹层被小白条遮挡：手势导航机型取不到导航栏高度时按交互模式兜底，再由真实 insets 精修",
                "修复「单日自定义」保存该日 / 恢复跟随默认报「网络异常：null」",
                "修复单日自定义点选时间后被重置回默认值，改为先存草稿、点保存再提交",
                "弹层内点选时间后不再跳回顶部"));

        out.add(new Entry("2.5.4", "2026-12-02",
                "修复「每天乘坐时间」弹层底部按钮被小白条遮挡",
                "修复「单日自定义」标签无法点击"));

        out.add(new Entry("2.5.3", "2026-12-02",
                "「每天乘坐时间」按订阅方案每天最多乘坐次数自动生成「第 1 次 / 第 2 次…」序号行，点时间即改",
                "新增「单日自定义」月视图：日历上选某一天，按当天计划次数逐个设置时间，或一键恢复跟随默认"));

        // Six note strings here, giving a notes list of six elements. The constructor applies no
        // cap on the number of notes.
        out.add(new Entry("2.5.0", "2026-12-02",
                "新增「每天乘坐时间」：实际乘坐按设置的时间点依次计入，不再过 0 点一次性累加",
                "乘车记录里可单独修改某一天的乘坐时间，随时恢复跟随默认",
                "新增每日乘车提醒：到查询日 / 次卡将用完时发系统通知，支持自定义提醒时间",
                "新增深色模式，夜间查票不刺眼",
                "登录注册密码框可一键显示明文",
                "「我的」页重排：偏好全部移入「设置」，检查更新只保留在「关于」里"));

        out.add(new Entry("2.4.0", "2026-12-02",
                "登录页新增「忘记密码」，重置成功直接登录",
                "滑块验证升级为图片拼图",
                "「我的」页去重：账号卡点击直接登录 / 退出",
                "适配手机小白条，手势区域透出页面底色"));

        out.add(new Entry("2.3.3", "2026-12-02",
                "全新底部导航栏：查询 / 订阅 / 我的 三个页面一目了然",
                "「我的」页聚合账号、设置、检查更新与退出登录",
                "查价页与订阅看板顶栏不再放账号/设置按钮，样式统一"));

        out.add(new Entry("2.3.2", "2026-12-02",
                "「记漏乘 / 加乘」改为直达乘车记录管理弹层",
                "移除订阅详情、订阅列表弹层，功能统一并入看板"));

        out.add(new Entry("2.3.1", "2026-12-01",
                "看板全新改版：环形进度仪表盘、卡片排版优化",
                "提醒/续订开关改为网页同款拨动开关，切换不再刷新页面",
                "乘车记录移到开关上方，高频操作更顺手",
                "看板顶栏新增账号与设置入口",
                "激活日弹层支持上/下一天、上/下一月快速跳转"));

        out.add(new Entry("2.3.0", "2026-12-01",
                "查价页恢复「激活日」选择入口，当天不乘车自动顺延",
                "一个账号同时只保留一个订阅，新方案覆盖旧订阅（有确认提示）",
                "有订阅时主页变为订阅看板，随时可进查价界面",
                "订阅成功后推送邮件，含方案明细与下次查询日",
                "次卡提前用完时，下次自动查询日实时提前或推后",
                "全新订阅看板：渐变主卡、实时续订卡、统计九宫格"));

        out.add(new Entry("2.2.1", "2026-12-01",
                "订阅详情可直接开关邮件提醒和自动续订",
                "选定激活日若无需乘车，自动顺延到下一个乘车日生效",
                "最佳方案卡展示次卡实际激活日期",
                "自动续订按下一乘车日生成新周期"));

        out.add(new Entry("2.2.0", "2026-12-01",
                "订阅详情重做：只统计已发生日期，不再显示月初就坐满",
                "漏乘改为乘车记录：直接记哪天漏乘、哪天多用一次，支持删除",
                "修复漏乘记录退出重进后丢失的问题",
                "网页版订阅详情同步改版"));

        out.add(new Entry("2.1.3", "2026-12-01",
                "修复注册页「获取验证码」按钮错位",
                "弹层、页面、字段切换全部加入顺滑动画",
                "按钮按压有反馈，元素出现消失更自然"));

        out.add(new Entry("2.1.2", "2026-12-01",
                "注册改为邮箱验证码验证，发送前需通过滑块安全验证",
                "注册需两次输入密码，避免输错",
                "登录与注册界面重新排版，更清爽整齐",
                "设置页账号模块置顶，二级页面返回图标换成绘制箭头"));

        out.add(new Entry("2.1.1", "2026-12-01",
                "设置改成独立页面：分组列表、二级「关于」页、整页更新日志",
                "修复日历里圆点与日期数字重叠的问题",
                "站点名右边的线路编号改成紧贴站名",
                "网页版请假天数改为加减控件，可直接调"));

        out.add(new Entry("2.1.0", "2026-12-01",
                "新增应用内检查更新，发现新版本可直接下载安装",
                "新增更新日志，可翻看每个版本改了什么",
                "移除设置中的「接口地址」，服务地址由应用统一配置，不用再手填",
                "设置页显示当前版本号，方便确认是否已是最新"));

        // Two calls before the end, so this entry is the second-to-last element of the returned
        // list.
        out.add(new Entry("2.0.0", "2026-12-01",
                "全新原生界面，票价与方案全部本地计算，断网也能用",
                "计次票组合方案、满 90 元 9 折模拟、请假自动扣次",
                "账号登录与订阅提醒（邮件推送）"));

        // The last add call, so this entry sits at the final index of the returned list. It has
        // two notes.
        out.add(new Entry("1.0.0", "2026-12-01",
                "首个版本，把网页版装进手机",
                "票价需联网查询"));

        // Returns the list as built. No copy is taken and no read-only wrapper is applied, so the
        // caller can modify it freely. Because each call builds a new list, such changes stay
        // local to that caller.
        return out;
    }
}
