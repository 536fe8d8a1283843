/*
 * Draws and drives the tracker's in-game screens: a scaled main menu with dashboard, session and
 * day-chart pages, the HUD box on the game overlay, and a HUD editor. Drawing goes through
 * DirectRenderBridge on opaque screen and context objects, with several sections handed to
 * separate renderer classes. Each menu or editor render first rebuilds a static list of clickable
 * rectangles in logical coordinates based on 960x540, and the matching click handler divides the
 * raw mouse position by the scale stored in that render, so clicks are always tested against the
 * layout of the last frame drawn. Page, metric, period, selected day and hour, and the per-unit
 * dashboard selections with their follow flags live in static fields and persist across openings
 * of the screen. Data comes from TrackerEngine.current() and several stores, HUD options are read
 * from and written to HudSettings, and the editor saves them on drag release and on close.
 */
package de.selrenia.opjobtracker;

import de.selrenia.opjobtracker.integration.DirectRenderBridge;
import de.selrenia.opjobtracker.integration.DirectUiBridge;

import java.text.NumberFormat;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Year;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;

/**
 * Holds only static members behind a private constructor; nothing here is synchronized, so every
 * field is shared unguarded between the render and input entry points below.
 */
public final class UiBridge {

    /**
     * Colors are ARGB ints with alpha in the top byte, the same layout hudBackgroundColor builds
     * with alpha shifted left by 24; BG, PANEL and PANEL_ALT are partly translucent while the text
     * and status colors are opaque.
     */
    private static final int BG = 0xF012151A;
    private static final int PANEL = 0xE821252C;
    private static final int PANEL_ALT = 0xD82B3039;
    private static final int TEXT = 0xFFF2F4F7;
    private static final int MUTED = 0xFF9CA6B5;
    private static final int ACCENT = 0xFFFFA726;
    private static final int GREEN = 0xFF66BB6A;
    private static final int RED = 0xFFEF5350;

    /**
     * Current main-menu view state; being static, page, metric and period survive closing and
     * reopening the screen, and the PERIOD and METRIC hitboxes overwrite them by enum constant
     * name.
     */
    private static Period period = Period.DAY;
    private static Metric metric = Metric.MONEY;
    private static Page page = Page.DASHBOARD;
    /**
     * Day shown on the day-chart page; while dayChartFollowToday is true, renderDayChart resets it
     * to today on every frame so an open chart rolls over at midnight, and DAY_PREV clears the
     * flag to pin a past day.
     */
    private static LocalDate selectedDay = LocalDate.now();
    private static boolean dayChartFollowToday = true;

    // Ausgewählter Dashboard-Zeitraum je Einheit; "FollowCurrent" hält die Auswahl auf der laufenden Einheit.
    private static LocalDateTime selectedDashboardHourStart = currentHourStart();
    /**
     * Each flag decides whether syncDashboardPeriodWithCalendar snaps the selection above it back
     * to the running unit; navigation sets a flag to false when it lands on a past unit and back
     * to true when it reaches the current one.
     */
    private static boolean hourFollowCurrent = true;
    private static LocalDate selectedDashboardDay = LocalDate.now();
    private static boolean dayFollowCurrent = true;
    private static LocalDate selectedWeekStart = currentWeekStart();
    private static boolean weekFollowCurrent = true;
    private static YearMonth selectedMonth = YearMonth.now();
    private static boolean monthFollowCurrent = true;
    private static int selectedYear = Year.now().getValue();
    private static boolean yearFollowCurrent = true;

    /**
     * Hour 0 to 23 picked in whichever day chart is shown, or -1 for none; it is shared by the
     * money, fishing, ore and treasure charts, and every day-navigation action resets it to -1 so
     * a pick never carries over to another date.
     */
    private static int selectedHour = -1;
    /**
     * Job shown on the session page; null lets resolveSessionSelection choose one, and a
     * SESSION_JOB click sets it from the row's enum name.
     */
    private static Job selectedSessionJob;
    /**
     * Rebuilt from scratch at the start of every main-menu render by drawTopButton and the chart
     * and session-row code; mouseClicked walks it in insertion order, so when rectangles overlap
     * the one added first wins.
     */
    private static final List<Hitbox> hitboxes = new ArrayList<>();

    /**
     * Unscaled HUD box width; renderHud, the editor preview and the drag code all multiply it by
     * HudSettings.scale() the same way, so 160 at scale 1.5 gives a 240-pixel box.
     */
    private static final int HUD_W = 160;
    /**
     * Reference resolution for the menu and the editor: adaptiveUiScale fits it into the window
     * and logicalSize derives the logical drawing area from it.
     */
    private static final int UI_REFERENCE_W = 960;
    private static final int UI_REFERENCE_H = 540;
    /**
     * Scales stored by the last menu and editor renders so the click and drag handlers can map raw
     * mouse positions back into the logical space the hitboxes were registered in; both stay 1
     * until the first render.
     */
    private static float menuUiScale = 1f;
    private static float editorUiScale = 1f;

    // Zwischengespeicherter HUD-Durchschnitt; wird nur im eingestellten Intervall aktualisiert.
    private static Job averageDisplayJob;
    /**
     * The -1 values mark the cache as never filled, which makes displayedAverages store the raw
     * rates on its first call regardless of the interval.
     */
    private static long averageDisplaySessionStart = -1L;
    private static long averageDisplayUpdatedAt = -1L;
    private static HudSettings.TimeMode averageDisplayTimeMode;
    private static double averageDisplayMoneyH;
    private static double averageDisplayXpH;


    // HUD-Verschieben im eigenen Editor.
    private static boolean hudDragging;
    /**
     * The offsets hold where inside the HUD box the left click landed, so dragging keeps that
     * point under the cursor; editorW and editorH keep the logical editor size of the last render
     * so drag positions are converted against the same space the preview was drawn in.
     */
    private static double hudDragOffsetX;
    private static double hudDragOffsetY;
    private static int editorW;
    private static int editorH;

    private UiBridge() {
    }

    /**
     * Nothing is prepared when the screen opens; layout, scale and hitboxes are all rebuilt by
     * each render call.
     */
    public static void onInit(Object screen) {
    }


    /**
     * Draws the main menu for one frame: computes scale and logical size, clears and refills the
     * hitbox list, draws header and top buttons, dispatches to the current page and adds the
     * footer status lines. Any throwable from the pages is logged and replaced by a red error box,
     * so a failing frame does not propagate out of this call.
     */
    public static void render(Object screen, Object context, int mouseX, int mouseY, float partialTick) {
        int fullW = DirectRenderBridge.width(screen);
        int fullH = DirectRenderBridge.height(screen);

        // menuUiScale must be stored before any drawing, because mouseClicked divides by it to get
        // back into the coordinates the hitboxes below are registered in.
        float scale = adaptiveUiScale(fullW, fullH);
        menuUiScale = scale;
        // Logical size is at least 960x540 and grows when the window's aspect differs; in a
        // 700x600 window the scale is about 0.729, so the width comes back at about 960 and the
        // height at about 823.
        int w = logicalSize(fullW, scale, UI_REFERENCE_W);
        int h = logicalSize(fullH, scale, UI_REFERENCE_H);
        // Mouse positions are mapped the same way and floored to whole logical pixels; at scale
        // 0.75 a mouse x of 301 becomes 401.
        int logicalMouseX = (int) Math.floor(mouseX / (double) scale);
        int logicalMouseY = (int) Math.floor(mouseY / (double) scale);

        // Der Inhalt wird in einem 960x540-Referenzsystem gezeichnet und physisch so
        // skaliert, dass er in jeder Fenstergröße komplett sichtbar bleibt.
        // Hitboxen werden in denselben logischen Koordinaten gespeichert und gegen
        // umgerechnete Mauskoordinaten geprüft.
        DirectRenderBridge.pushTransform(context, 0f, 0f, scale);
        // The try begins right after pushTransform so the finally pops it on every path, including
        // the early return when no profile is loaded.
        try {
        // Cleared before drawing so only the buttons of the page drawn now are clickable;
        // rectangles left from another page would otherwise keep reacting.
        hitboxes.clear();
        fill(context, 0, 0, w, h, BG);

        drawText(context, "OP JOB TRACKER", 18, 14, TEXT);
        drawText(context, "OPSUCHT Job Analytics", 18, 27, MUTED);

        ProfileData data = TrackerEngine.current();
        // Without a profile only the waiting notice is drawn and no buttons are registered, so
        // every click falls through until data exists.
        if (data == null) {
            drawText(context, "Noch kein Minecraft-Account geladen.", 18, 62, 0xFFFFCC80);
            drawText(context, "Minecraft-Session wird noch geladen. Öffne das Menü gleich erneut.", 18, 77, MUTED);
            return;
        }

        // A UUID's string form is always 36 characters, so the 8-character prefix is within
        // bounds; only that prefix plus an ellipsis is displayed.
        String uuidShort = data.uuid.toString().substring(0, 8) + "…";
        String username = data.username == null ? "Unbekannt" : data.username;
        // Right-aligns the account block 230 px from the edge but never left of x = 18; at the
        // minimum logical width of 960 it starts at 730.
        int accountX = Math.max(18, w - 230);
        drawText(context, "Account: " + username, accountX, 15, TEXT);
        drawText(context, "UUID: " + uuidShort, accountX, 28, MUTED);

        // Each top button registers its hitbox while drawing; their fixed positions run from 18 to
        // 660, which fits inside the minimum logical width of 960.
        drawTopButton(context, 18, 46, 92, 22, "Dashboard", page == Page.DASHBOARD, Action.PAGE_DASHBOARD, null);
        drawTopButton(context, 114, 46, 84, 22, "Session", page == Page.SESSIONS, Action.PAGE_SESSIONS, null);
        drawTopButton(context, 202, 46, 116, 22, "Tagesdiagramm", page == Page.DAY_CHART, Action.PAGE_DAY_CHART, null);
        drawTopButton(context, 322, 46, 82, 22, data.hudEnabled ? "HUD: AN" : "HUD: AUS", data.hudEnabled, Action.TOGGLE_HUD, null);
        drawTopButton(context, 408, 46, 116, 22, "HUD einstellen", false, Action.EDIT_HUD, null);
        drawTopButton(context, 528, 46, 132, 22, "Session zurücksetzen", false, Action.RESET_SESSION, null);

        // Any page other than DASHBOARD or SESSIONS falls through to the day chart; the session
        // and day-chart pages receive the already converted logical mouse position for hover
        // effects.
        if (page == Page.DASHBOARD) {
            renderDashboard(context, w, h, data);
        } else if (page == Page.SESSIONS) {
            renderSessions(context, w, h, data, logicalMouseX, logicalMouseY);
        } else {
            renderDayChart(context, w, h, data, logicalMouseX, logicalMouseY);
        }

        // The rejection notice only appears while no payout has been recognized, so it disappears
        // after the first successful match.
        String rejected = Bootstrap.lastJobLikeRejected();
        if (Bootstrap.payoutsRecognized() == 0 && rejected != null && !rejected.isBlank()) {
            drawText(context, "Nicht erkannt: " + rejected, 18, h - 41, 0xFFFFCC80);
        }
        // The counters line turns green once at least one payout has been recognized; the three
        // footer lines sit at fixed offsets from the logical bottom h.
        drawText(context,
                "Empfang: " + Bootstrap.overlayPacketsSeen()
                        + "  •  Auszahlungen: " + Bootstrap.payoutsRecognized(),
                18,
                h - 28,
                Bootstrap.payoutsRecognized() > 0 ? GREEN : MUTED);
        drawText(context, "Öffnen-Taste: Optionen > Steuerung > Tastenbelegung  •  /opjobtracker", 18, h - 15, MUTED);
        } catch (Throwable error) {
            // The fallback box is drawn through the bridge directly, still under the pushed
            // transform; a second failure while drawing it is only logged, so nothing escapes this
            // method.
            System.err.println("[OPJobTracker] Renderfehler:");
            error.printStackTrace();
            try {
                DirectRenderBridge.fill(context, 8, 8, 430, 62, 0xE0AA2020);
                DirectRenderBridge.drawText(context, "OP Job Tracker - Renderfehler", 16, 16, 0xFFFFFFFF);
                DirectRenderBridge.drawText(context, error.getClass().getSimpleName() + ": " + error.getMessage(), 16, 33, 0xFFFFD0D0);
            } catch (Throwable graphicsFallback) {
                System.err.println("[OPJobTracker] Auch Fehleranzeige konnte nicht gerendert werden:");
                graphicsFallback.printStackTrace();
            }
        } finally {
            DirectRenderBridge.popTransform(context);
        }
    }

    /**
     * Picks the smaller of the width and height ratios to 960x540, capped at 1 and floored at
     * 0.25. For 1920x1080 both ratios are 2 and the result is 1; for 800x400 they are about 0.833
     * and 0.741, giving 0.741; for 100x100 the width ratio 0.104 is raised to 0.25. A zero or
     * negative size returns 1.
     */
    private static float adaptiveUiScale(int width, int height) {
        if (width <= 0 || height <= 0) {
            return 1f;
        }
        float fitW = width / (float) UI_REFERENCE_W;
        float fitH = height / (float) UI_REFERENCE_H;
        // Niemals über 100 % – sonst wird in großen Fenstern gezoomt statt nur gezeigt,
        // was da ist. In kleinen Fenstern aber unter 100 % (bis 0.25), damit alles
        // Sichtbare noch in den Bildschirm passt.
        return Math.max(0.25f, Math.min(1.0f, Math.min(fitW, fitH)));
    }

    /**
     * Divides the physical size by the scale and rounds up, never returning less than the
     * reference; at scale 0.729 a 600-pixel height gives 600 / 0.729 ≈ 822.9, rounded up to 823.
     * Invalid size or scale returns the reference unchanged.
     */
    private static int logicalSize(int physicalSize, float scale, int reference) {
        if (physicalSize <= 0 || scale <= 0f) {
            return reference;
        }
        // Ceil erzeugt bei nicht durch 960x540 teilbaren Fenstergrößen eine dünne äußere
        // Sicherheitsfläche. So erreicht der logische Bildschirm immer den tatsächlichen Rand.
        return Math.max(reference, (int) Math.ceil(physicalSize / (double) scale));
    }

    /**
     * Draws period and metric buttons and syncs the dashboard calendar selection, then hands off
     * to a dedicated renderer for FISHING, ORES or TREASURES, or draws the money or XP view: four
     * summary cards, a fisher strip, one bar per job and a level grid when there is room.
     */
    private static void renderDashboard(Object context, int w, int h, ProfileData data) throws Exception {
        int y = 76;
        int navX = 18;
        // Period buttons are laid out left to right in enum order, 58 px wide except MONTH at 62,
        // each followed by a 4 px gap; navX ends at the right edge of the group.
        for (Period p : Period.values()) {
            int bw = p == Period.MONTH ? 62 : 58;
            drawTopButton(context, navX, y, bw, 20, p.label, period == p, Action.PERIOD, p.name());
            navX += bw + 4;
        }

        // The metric group is pinned 376 px from the right edge but pushed right of the period
        // buttons plus 8 px whenever the two would overlap.
        int metricX = Math.max(navX + 8, w - 376);
        drawTopButton(context, metricX, y, 58, 20, "Geld", metric == Metric.MONEY, Action.METRIC, Metric.MONEY.name());
        drawTopButton(context, metricX + 62, y, 66, 20, "Job-XP", metric == Metric.XP, Action.METRIC, Metric.XP.name());
        drawTopButton(context, metricX + 132, y, 74, 20, "Fischer", metric == Metric.FISHING, Action.METRIC, Metric.FISHING.name());
        drawTopButton(context, metricX + 210, y, 58, 20, "Erze", metric == Metric.ORES, Action.METRIC, Metric.ORES.name());
        drawTopButton(context, metricX + 272, y, 94, 20, "Schätze/Shards", metric == Metric.TREASURES, Action.METRIC, Metric.TREASURES.name());

        // Syncing before the navigator and the anchor means a selection that follows the current
        // unit has already moved on to the new hour, day, week, month or year in this frame.
        syncDashboardPeriodWithCalendar();
        boolean hasPeriodNavigator = period != Period.ALL;
        if (hasPeriodNavigator) {
            renderDashboardPeriodNavigator(context, w, y + 25);
        }

        long now = System.currentTimeMillis();
        // One timestamp inside the selected calendar unit is passed to every aggregate call below
        // and to the delegated renderers; for ALL it is simply the current time.
        long selectedAnchor = dashboardAggregateAnchorMillis(period, now);

        if (metric == Metric.FISHING) {
            renderFishingItemsDashboard(context, w, h, selectedAnchor, hasPeriodNavigator);
            return;
        }
        if (metric == Metric.ORES) {
            renderOreItemsDashboard(context, w, h, selectedAnchor, hasPeriodNavigator);
            return;
        }
        if (metric == Metric.TREASURES) {
            renderJobTreasureDashboard(context, w, h, selectedAnchor, hasPeriodNavigator);
            return;
        }

        // The loops below read a.money from this map without a null check, so it is expected to
        // contain an entry for every Job.
        EnumMap<Job, ProfileData.Aggregate> aggregates = data.aggregate(period, selectedAnchor);

        double totalMoney = 0;
        double totalXp = 0;
        long totalMs = 0;
        // best starts null with bestValue -1, so the first job wins even when every value is 0;
        // the card then shows '-' because bestValue is not above 0.
        Job best = null;
        double bestValue = -1;
        for (Job job : Job.values()) {
            ProfileData.Aggregate a = aggregates.get(job);
            totalMoney += a.money;
            totalXp += a.xp;
            totalMs += a.activeMillis;
            double value = metric == Metric.MONEY ? a.money : a.xp;
            if (value > bestValue) {
                bestValue = value;
                best = job;
            }
        }
        double headlineValue = metric == Metric.MONEY ? totalMoney : totalXp;
        // Rate per hour is the headline total over the summed active time: 5,000 money over
        // 1,800,000 ms gives 5,000 × 3,600,000 / 1,800,000 = 10,000. With no active time the rate
        // is 0 instead of a division by zero.
        double perHour = totalMs <= 0 ? 0 : (headlineValue * 3_600_000.0 / totalMs);

        // The cards move down from 106 to 128 when the navigator row, drawn at y + 25, is present.
        int cardY = hasPeriodNavigator ? 128 : 106;
        int gap = 8;
        // Four cards share the width minus the two 18 px margins and three 8 px gaps, at least 125
        // px each; at w = 960 each is (960 − 36 − 24) / 4 = 225 px.
        int cardW = Math.max(125, (w - 36 - gap * 3) / 4);
        drawCard(context, 18, cardY, cardW, 45, "Zeitraum", dashboardPeriodLabel(period), ACCENT);
        drawCard(context, 18 + (cardW + gap), cardY, cardW, 45, metric.label, formatValue(headlineValue, metric), TEXT);
        drawCard(context, 18 + 2 * (cardW + gap), cardY, cardW, 45, metric == Metric.MONEY ? "Verdienst / h" : "XP / h", formatValue(perHour, metric), GREEN);
        drawCard(context, 18 + 3 * (cardW + gap), cardY, cardW, 45, "Stärkster Job", bestValue > 0 && best != null ? best.displayName : "-", best != null ? best.color : MUTED);

        // The fisher strip reads its own aggregate for the same period and anchor and is drawn in
        // the fisher colour only when there were catches.
        ProfileData.FisherAggregate fisher = data.aggregateFisher(period, selectedAnchor);
        int fisherY = cardY + 51;
        fill(context, 18, fisherY, w - 18, fisherY + 29, 0xD8242D33);
        String fisherText = "Fischer Zusatz  •  " + formatHudMoney(fisher.money)
                + "  •  " + formatLong(fisher.shards) + " OPShards  •  "
                + formatLong(fisher.catches) + " Fänge  •  Ø/Fang "
                + formatHudMoney(fisher.moneyPerCatch()) + " / "
                + twoDecimals(fisher.shardsPerCatch()) + " Shards";
        drawText(context, fisherText, centeredTextX(18, w - 18, fisherText), fisherY + 9,
                fisher.catches > 0 ? Job.FISCHER.color : MUTED);


        int chartX = 18;
        int chartY = fisherY + 37;
        int chartW = w - 36;
        // The chart grows 23 px per job plus 37 px for title and padding, matching the 23 px row
        // step in the loop below; seven jobs give 25 + 161 + 12 = 198 px.
        int chartH = 25 + Job.values().length * 23 + 12;
        fill(context, chartX, chartY, chartX + chartW, chartY + chartH, PANEL);
        drawText(context, "Vergleich der 7 Jobs", chartX + 8, chartY + 7, TEXT);

        double maxValue = 0;
        for (Job job : Job.values()) {
            ProfileData.Aggregate a = aggregates.get(job);
            maxValue = Math.max(maxValue, metric == Metric.MONEY ? a.money : a.xp);
        }
        // A floor of 1 keeps the division in the bar loop finite when every job is at 0, leaving
        // all bars empty.
        if (maxValue <= 0) {
            maxValue = 1;
        }
        int labelW = 86;
        int valueW = 180;
        int barX = chartX + labelW + 8;
        // Bars get the width left after an 86 px label column, a 180 px value column and padding,
        // but never less than 80 px.
        int barW = Math.max(80, chartW - labelW - valueW - 28);
        int rowY = chartY + 24;
        for (Job job : Job.values()) {
            ProfileData.Aggregate a = aggregates.get(job);
            double value = metric == Metric.MONEY ? a.money : a.xp;
            double jobPerHour = metric == Metric.MONEY ? a.moneyPerHour() : a.xpPerHour();
            // Bar length is proportional to the largest job, so with barW 630 a job at half the
            // maximum gets 315 px; any positive length is drawn at least 2 px wide so small
            // amounts stay visible.
            int fill = (int) Math.round(barW * (value / maxValue));

            drawText(context, job.displayName, chartX + 8, rowY + 4, job.color);
            fill(context, barX, rowY + 2, barX + barW, rowY + 15, 0xFF343A44);
            if (fill > 0) {
                fill(context, barX, rowY + 2, barX + Math.max(2, fill), rowY + 15, job.color);
            }
            // The value text is passed through JobTreasureJobIntegration with the job, period,
            // anchor and metric before drawing; the per-hour line below is shown unchanged.
            drawText(context, JobTreasureJobIntegration.decorateDashboardValue(
                    formatValue(value, metric), job, period, selectedAnchor, metric), barX + barW + 8, rowY, TEXT);
            drawText(context, "Ø " + formatValue(jobPerHour, metric) + "/h", barX + barW + 8, rowY + 10, MUTED);
            rowY += 23;
        }

        int levelY = chartY + chartH + 8;
        // The level grid is drawn only when at least 86 px remain above the footer area, and its
        // panel is additionally clipped to h − 22.
        if (levelY + 86 < h - 20) {
            fill(context, 18, levelY, w - 18, Math.min(h - 22, levelY + 82), PANEL_ALT);
            drawText(context, "Job-Level & Fortschritt", 26, levelY + 7, TEXT);
            // Jobs flow into four columns and then wrap, so the sixth job (index 5) lands in
            // column 1 of row 1, 26 px below the first row.
            int cols = 4;
            int colW = Math.max(105, (w - 52) / cols);
            int index = 0;
            for (Job job : Job.values()) {
                ProfileData.JobTotals totals = data.jobs.get(job);
                int col = index % cols;
                int row = index / cols;
                int x = 26 + col * colW;
                int levelRowY = levelY + 24 + row * 26;
                drawText(context, job.displayName, x, levelRowY, job.color);
                drawText(context, "Lv. " + totals.level + "  •  " + oneDecimal(totals.progress) + "%", x, levelRowY + 11, MUTED);
                index++;
            }
        }
    }


    /**
     * Shows job-treasure counts for the selected period, for today, overall and for the current
     * session, then hands the shard and reward sections to their renderers with the same period
     * and anchor.
     */
    private static void renderJobTreasureDashboard(
            Object context, int w, int h, long selectedAnchor, boolean hasPeriodNavigator) throws Exception {
        long selectedCount = JobTreasureStatsStore.count(period, selectedAnchor);
        // The 'Heute' card always counts today's DAY from the current time, independent of the
        // period the navigator shows.
        long todayCount = JobTreasureStatsStore.count(Period.DAY, System.currentTimeMillis());
        long allCount = JobTreasureStatsStore.total();
        ProfileData data = TrackerEngine.current();
        // Without a profile there is no session start to count from, so the session count shows 0.
        long sessionCount = data == null ? 0 : JobTreasureStatsStore.sessionCount(data.sessionStartedAt);

        int y = hasPeriodNavigator ? 128 : 106;
        int gap = 8;
        int cardW = Math.max(125, (w - 36 - gap * 3) / 4);
        drawCard(context, 18, y, cardW, 45, "Zeitraum", dashboardPeriodLabel(period), ACCENT);
        drawCard(context, 18 + cardW + gap, y, cardW, 45, "Im Zeitraum", formatLong(selectedCount), selectedCount > 0 ? ACCENT : TEXT);
        drawCard(context, 18 + 2 * (cardW + gap), y, cardW, 45, "Heute", formatLong(todayCount), todayCount > 0 ? GREEN : MUTED);
        drawCard(context, 18 + 3 * (cardW + gap), y, cardW, 45, "Gesamt", formatLong(allCount), allCount > 0 ? TEXT : MUTED);

        int panelY = y + 55;
        fill(context, 18, panelY, w - 18, Math.min(h - 28, panelY + 92), PANEL);
        drawText(context, "Jobschätze", 28, panelY + 10, TEXT);
        drawText(context, "Aktuelle Session: " + formatLong(sessionCount), 28, panelY + 30, sessionCount > 0 ? ACCENT : MUTED);
        long lastAt = JobTreasureStatsStore.lastTreasureAt();
        drawText(context, "Letzter Fund: " + (lastAt > 0 ? formatDateTime(lastAt) : "-"), 28, panelY + 46, lastAt > 0 ? GREEN : MUTED);
        ShardProductRenderer.renderOverviewLine(context, panelY, period, selectedAnchor);
        JobTreasureRewardRenderer.render(context, w, h, selectedAnchor, hasPeriodNavigator, period);
        ShardTradeRenderer.render(context, w, h, selectedAnchor, period, hasPeriodNavigator);
    }

    /**
     * Draws the selected day's treasure counts as 24 single-colour bars scaled to the busiest
     * hour, with click-to-select and a hover readout; the loops read indices 0 to 23 of the array
     * from JobTreasureStatsStore.hoursForDay.
     */
    private static void renderJobTreasureDayChart(Object context, int w, int h, int mouseX, int mouseY) throws Exception {
        long[] buckets = JobTreasureStatsStore.hoursForDay(selectedDay);
        long dayTotal = 0;
        long bestValue = 0;
        int bestHour = -1;
        for (int hour = 0; hour < 24; hour++) {
            dayTotal += buckets[hour];
            // Strictly greater keeps the earliest hour when two are equal; on a day without
            // treasures bestHour stays -1 and the cards show '-'.
            if (buckets[hour] > bestValue) {
                bestValue = buckets[hour];
                bestHour = hour;
            }
        }

        int y = 111;
        int gap = 8;
        int cardW = Math.max(125, (w - 36 - gap * 3) / 4);
        drawCard(context, 18, y, cardW, 42, "Jobschätze am Tag", formatLong(dayTotal), dayTotal > 0 ? ACCENT : TEXT);
        drawCard(context, 18 + cardW + gap, y, cardW, 42, "Beste Stunde", bestHour >= 0 ? hourLabel(bestHour) : "-", ACCENT);
        drawCard(context, 18 + 2 * (cardW + gap), y, cardW, 42, "In bester Stunde", bestHour >= 0 ? formatLong(bestValue) : "-", GREEN);
        drawCard(context, 18 + 3 * (cardW + gap), y, cardW, 42, "Gesamt", formatLong(JobTreasureStatsStore.total()), TEXT);

        int chartX = 18;
        int chartY = y + 50;
        int chartW = w - 36;
        int chartH = Math.max(190, h - chartY - 34);
        fill(context, chartX, chartY, chartX + chartW, chartY + chartH, PANEL);
        drawText(context, "Jobschätze pro Stunde", chartX + 10, chartY + 8, TEXT);
        drawText(context, "Stunde anklicken = genaue Anzahl", chartX + 10, chartY + 22, MUTED);

        int plotTop = chartY + 42;
        // The plot ends 16 px higher while an hour is selected, leaving room for the detail line
        // under the hour labels.
        int plotBottom = chartY + chartH - (selectedHour >= 0 ? 42 : 26);
        int plotH = Math.max(56, plotBottom - plotTop);
        int gapBetweenBars = 4;
        // Slots are sized so 24 bars and 23 gaps of 4 px fit the inner width: at chartW 924, slotW
        // = (904 − 92) / 24 = 33, the bars span 884 px and are centred with x0 = 38.
        int slotW = Math.max(8, (chartW - 20 - gapBetweenBars * 23) / 24);
        int barsW = slotW * 24 + gapBetweenBars * 23;
        int x0 = chartX + 10 + Math.max(0, ((chartW - 20) - barsW) / 2);
        // Scaling against at least 1 avoids a division by zero on an empty day.
        long scale = Math.max(1L, bestValue);
        int hoverHour = -1;
        for (int hour = 0; hour < 24; hour++) {
            int x = x0 + hour * (slotW + gapBetweenBars);
            int barH = (int) Math.round(buckets[hour] / (double) scale * Math.max(1, plotH - 18));
            // Non-empty hours get at least 3 px so a single find stays visible next to a large
            // maximum.
            if (buckets[hour] > 0) barH = Math.max(3, barH);
            if (hour == selectedHour) fill(context, x - 2, plotTop - 2, x + slotW + 2, plotBottom + 1, 0x553A3F48);
            fill(context, x, plotTop, x + slotW, plotBottom, 0xFF303640);
            if (barH > 0) fill(context, x, plotBottom - barH, x + slotW, plotBottom, ACCENT);
            // Counts are written only above the selected and the best hour, which keeps narrow
            // slots free of overlapping labels.
            if (buckets[hour] > 0 && (hour == selectedHour || hour == bestHour)) {
                String label = formatLong(buckets[hour]);
                int labelX = x + Math.max(0, (slotW - label.length() * 6) / 2);
                drawText(context, label, labelX, Math.max(plotTop, plotBottom - barH - 12), hour == selectedHour ? ACCENT : TEXT);
            }
            if (hour % 3 == 0) drawText(context, String.format(Locale.ROOT, "%02d", hour), x - 2, plotBottom + 5, hour == selectedHour ? ACCENT : MUTED);
            // The hitbox extends 16 px below the plot so the hour labels are clickable as well;
            // the hover test below checks the same area.
            hitboxes.add(new Hitbox(x, plotTop, slotW, Math.max(1, plotBottom - plotTop + 16), Action.DAY_HOUR, Integer.toString(hour)));
            if (mouseX >= x && mouseX < x + slotW && mouseY >= plotTop && mouseY <= plotBottom + 16) hoverHour = hour;
        }
        if (hoverHour >= 0) {
            drawText(context, hourLabel(hoverHour) + "  •  " + formatLong(buckets[hoverHour]) + " Jobschätze", chartX + chartW - 220, chartY + 22, ACCENT);
        }
        int detailY = plotBottom + 20;
        if (selectedHour >= 0 && selectedHour < 24) {
            drawText(context, hourLabel(selectedHour) + "  •  Jobschätze: " + formatLong(buckets[selectedHour]), chartX + 10, detailY, ACCENT);
        } else {
            drawText(context, "Klicke auf eine Stunde für die genaue Anzahl der Jobschätze.", chartX + 10, detailY, MUTED);
        }
    }

    /**
     * Only delegates: cards and layout for the fishing view come entirely from
     * FisherDashboardRenderer, as the ore view does from ResourceDashboardRenderer below.
     */
    private static void renderFishingItemsDashboard(
            Object context, int w, int h, long selectedAnchor, boolean hasPeriodNavigator) throws Exception {
        FisherDashboardRenderer.renderFishing(context, w, h, selectedAnchor, hasPeriodNavigator);
    }

    private static void renderOreItemsDashboard(
            Object context, int w, int h, long selectedAnchor, boolean hasPeriodNavigator) throws Exception {
        ResourceDashboardRenderer.renderOres(context, w, h, selectedAnchor, hasPeriodNavigator);
    }

    /**
     * Centres text by estimating 6 px per character and never starts closer than 8 px to the left
     * edge; a 100-character line in 18 to 942 is 600 px wide and starts at 18 + (924 − 600) / 2 =
     * 180. Null counts as zero width.
     */
    private static int centeredTextX(int areaLeft, int areaRight, String text) {
        int width = text == null ? 0 : text.length() * 6;
        return Math.max(areaLeft + 8, areaLeft + Math.max(0, ((areaRight - areaLeft) - width) / 2));
    }

    /**
     * Draws the day navigator and metric buttons, then either delegates to the fishing, ore or
     * treasure day chart or builds a stacked per-job bar chart of money or XP for each hour of
     * selectedDay, followed by a job legend or the selected hour's per-job breakdown.
     */
    private static void renderDayChart(Object context, int w, int h, ProfileData data, int mouseX, int mouseY) throws Exception {
        LocalDate today = LocalDate.now();
        // Following today, a missing day or a day in the future all reset to today, which is what
        // advances the chart past midnight while it stays open.
        if (dayChartFollowToday || selectedDay == null || selectedDay.isAfter(today)) {
            selectedDay = today;
            dayChartFollowToday = true;
        }

        int tnavY = 82;
        drawTopButton(context, 18, tnavY, 62, 20, "< Tag", false, Action.DAY_PREV, null);
        drawTopButton(context, 84, tnavY, 58, 20, "Heute", selectedDay.equals(today), Action.DAY_TODAY, null);
        drawTopButton(context, 146, tnavY, 62, 20, "Tag >", false, Action.DAY_NEXT, null);
        // The weekday and date use German names and day-first order regardless of the system
        // locale.
        drawText(context, selectedDay.format(DateTimeFormatter.ofPattern("EEEE, dd.MM.yyyy", Locale.GERMANY)), 222, tnavY + 6, TEXT);

        int tmetricX = Math.max(396, w - 376);
        drawTopButton(context, tmetricX, tnavY, 58, 20, "Geld", metric == Metric.MONEY, Action.METRIC, Metric.MONEY.name());
        drawTopButton(context, tmetricX + 62, tnavY, 66, 20, "Job-XP", metric == Metric.XP, Action.METRIC, Metric.XP.name());
        drawTopButton(context, tmetricX + 132, tnavY, 74, 20, "Fischer", metric == Metric.FISHING, Action.METRIC, Metric.FISHING.name());
        drawTopButton(context, tmetricX + 210, tnavY, 58, 20, "Erze", metric == Metric.ORES, Action.METRIC, Metric.ORES.name());
        drawTopButton(context, tmetricX + 272, tnavY, 68, 20, "Schätze", metric == Metric.TREASURES, Action.METRIC, Metric.TREASURES.name());


        if (metric == Metric.FISHING) {
            renderFishingDayChart(context, w, h, mouseX, mouseY);
            return;
        }
        if (metric == Metric.ORES) {
            renderOreDayChart(context, w, h, mouseX, mouseY);
            return;
        }
        if (metric == Metric.TREASURES) {
            renderJobTreasureDayChart(context, w, h, mouseX, mouseY);
            return;
        }



        // A raw array is used because Java cannot create arrays of a parameterized type; each slot
        // gets its own EnumMap so hours are summed separately.
        EnumMap<Job, ProfileData.Bucket>[] hours = new EnumMap[24];
        for (int i = 0; i < 24; i++) {
            hours[i] = new EnumMap<>(Job.class);
        }
        ZoneId zone = ZoneId.systemDefault();
        for (var entry : data.hourly.entrySet()) {
            // Hourly keys are hour numbers since the epoch; multiplying by 3,600,000 restores
            // milliseconds, and converting to the system zone decides the local day and hour, so
            // entries from other days are skipped.
            ZonedDateTime zdt = Instant.ofEpochMilli(entry.getKey() * 3_600_000L).atZone(zone);
            if (!zdt.toLocalDate().equals(selectedDay)) {
                continue;
            }
            int hour = zdt.getHour();
            for (var je : entry.getValue().entrySet()) {
                // computeIfAbsent creates one bucket per job and local hour, so several stored
                // entries falling into the same local hour are added together instead of
                // overwriting each other.
                ProfileData.Bucket target = hours[hour].computeIfAbsent(je.getKey(), ignored -> new ProfileData.Bucket());
                target.money += je.getValue().money;
                target.xp += je.getValue().xp;
                target.activeMillis += je.getValue().activeMillis;
                target.payouts += je.getValue().payouts;
            }
        }

        double[] hourlyTotals = new double[24];
        double dayTotal = 0;
        double maxHour = 0;
        int bestHour = -1;
        // Hourly totals use money or xp depending on the metric; strictly greater keeps the
        // earliest of equal peaks as the best hour.
        for (int hour = 0; hour < 24; hour++) {
            for (Job job : Job.values()) {
                ProfileData.Bucket bucket = hours[hour].get(job);
                if (bucket != null) {
                    hourlyTotals[hour] += metric == Metric.MONEY ? bucket.money : bucket.xp;
                }
            }
            dayTotal += hourlyTotals[hour];
            if (hourlyTotals[hour] > maxHour) {
                maxHour = hourlyTotals[hour];
                bestHour = hour;
            }
        }

        int top = 112;
        int gap = 8;
        // This view uses three cards instead of four; at w = 960 each is (960 − 44 − 16) / 3 = 300
        // px wide.
        int cardW = Math.max(150, (w - 44 - gap * 2) / 3);
        drawCard(context, 18, top, cardW, 42, "Tag gesamt", formatValue(dayTotal, metric), TEXT);
        // The end hour wraps with % 24, so a best hour of 23 reads '23:00 - 00:00'.
        drawCard(context, 18 + cardW + gap, top, cardW, 42, "Beste Stunde", bestHour >= 0 ? String.format(Locale.ROOT, "%02d:00 - %02d:00", bestHour, (bestHour + 1) % 24) : "-", ACCENT);
        drawCard(context, 18 + 2 * (cardW + gap), top, cardW, 42, "In bester Stunde", bestHour >= 0 ? formatValue(maxHour, metric) : "-", GREEN);

        int x = 18;
        int chartY = 164;
        int chartW = w - 36;
        int chartH = Math.max(155, h - chartY - 52);
        fill(context, x, chartY, x + chartW, chartY + chartH, PANEL);
        drawText(context, metric == Metric.MONEY ? "Stundenverdienst" : "Job-XP pro Stunde", x + 9, chartY + 8, TEXT);
        drawText(context, "Stunde anklicken = genaue Job-Aufteilung", x + 122, chartY + 8, MUTED);

        int innerPadding = 12;
        int plotTop = chartY + 42;
        // The room kept under the plot for details is a quarter of the chart height, held between
        // 38 and 58 px.
        int detailMax = Math.min(58, Math.max(38, chartH / 4));
        int detailBottom = 20;
        int plotBottom = chartY + chartH - detailMax - detailBottom;
        int plotH = Math.max(42, plotBottom - plotTop);
        int plotX = x + innerPadding;
        int plotW = chartW - innerPadding * 2;
        // Bars are 3 px narrower than their slot: with plotW 900 each slot is 37 px and each bar
        // 34, centred by the offset below; slotWidth is recomputed in the loop with a floor of 4.
        int barWidth = Math.max(2, (plotW / 24) - 3);
        double maxValue = maxHour <= 0 ? 1 : maxHour;
        int hoverHour = -1;

        for (int hour = 0; hour < 24; hour++) {
            int slotWidth = Math.max(4, plotW / 24);
            int slotX = plotX + hour * slotWidth;
            int barX = slotX + Math.max(0, (slotWidth - barWidth) / 2);

            if (hour == selectedHour) {
                fill(context, slotX, plotTop - 12, slotX + slotWidth, plotBottom + 14, 0x307F8794);
                fill(context, barX - 1, plotTop - 1, barX + barWidth + 1, plotBottom + 1, 0x80FFA726);
            }
            fill(context, barX, plotTop, barX + barWidth, plotBottom, 0x50343A44);

            int cursor = plotBottom;
            for (Job job : Job.values()) {
                ProfileData.Bucket bucket = hours[hour].get(job);
                double value = bucket == null ? 0 : metric == Metric.MONEY ? bucket.money : bucket.xp;
                if (value <= 0) {
                    continue;
                }
                // Segments stack upward in Job order, each scaled against the busiest hour's total
                // so a full column matches the tallest bar; every positive segment is at least 1
                // px and is clamped at plotTop, so rounding never draws above the plot.
                int segmentHeight = Math.max(1, (int) Math.round(plotH * (value / maxValue)));
                int segmentTop = Math.max(plotTop, cursor - segmentHeight);
                fill(context, barX, segmentTop, barX + barWidth, cursor, job.color);
                cursor = segmentTop;
            }
            if (hourlyTotals[hour] > 0) {
                String label = formatChartLabel(hourlyTotals[hour], metric);
                int labelW = label.length() * 6;
                // The total label sits 11 px above the top segment but never above chartY + 27,
                // keeping it clear of the title line.
                drawText(context, label, slotX + Math.max(0, (slotWidth - labelW) / 2), Math.max(chartY + 27, cursor - 11), hour == selectedHour ? ACCENT : TEXT);
            }
            // Hitbox and hover area both reach 12 px above and 14 px below the bars, so the
            // highlight area and the hour labels respond to clicks too.
            hitboxes.add(new Hitbox(slotX, plotTop - 12, slotWidth, Math.max(1, plotBottom - plotTop + 26), Action.DAY_HOUR, Integer.toString(hour)));
            if (mouseX >= slotX && mouseX < slotX + slotWidth && mouseY >= plotTop - 12 && mouseY <= plotBottom + 14) {
                hoverHour = hour;
            }

            if (hour % 3 == 0) {
                drawText(context, String.format(Locale.ROOT, "%02d", hour), barX - 2, plotBottom + 5, hour == selectedHour ? ACCENT : MUTED);
            }
        }

        // Hover text is shown only for hours with data; it is right-aligned but kept at least 300
        // px from the left edge so it cannot cover the title.
        if (hoverHour >= 0 && hourlyTotals[hoverHour] > 0) {
            String hoverText = String.format(Locale.ROOT, "%02d:00–%02d:00  %s", hoverHour, (hoverHour + 1) % 24,
                    metric == Metric.MONEY ? formatHudMoney(hourlyTotals[hoverHour]) : formatHudXp(hourlyTotals[hoverHour]));
            drawText(context, hoverText, Math.max(x + 300, x + chartW - hoverText.length() * 6 - 12), chartY + 8, ACCENT);
        }

        int detailY = plotBottom + 19;
        // Without a valid selection a colour legend of the jobs is drawn instead, stopping once
        // the next entry would start within 90 px of the right edge.
        if (selectedHour < 0 || selectedHour >= 24) {
            drawText(context, "Klicke auf eine Stunde für die genaue Aufteilung nach Jobs.", x + 10, detailY + 8, MUTED);
            int legendDetailX = x + 10;
            int legendY = detailY + 23;
            for (Job job : Job.values()) {
                fill(context, legendDetailX, legendY + 2, legendDetailX + 5, legendY + 7, job.color);
                drawText(context, job.displayName, legendDetailX + 8, legendY, job.color);
                legendDetailX += Math.max(72, job.displayName.length() * 6 + 20);
                if (legendDetailX > x + chartW - 90) {
                    break;
                }
            }
            return;
        }

        fill(context, x + 8, detailY - 3, x + chartW - 8, detailY - 2, 0x507F8794);
        String selectedTotal = metric == Metric.MONEY ? formatHudMoney(hourlyTotals[selectedHour]) : formatHudXp(hourlyTotals[selectedHour]);
        drawText(context, String.format(Locale.ROOT, "%02d:00–%02d:00", selectedHour, (selectedHour + 1) % 24)
                + "  •  Gesamt: " + selectedTotal, x + 10, detailY + 2, ACCENT);
        // The breakdown lists every job, four per row in columns of at least 95 px; jobs without a
        // value for that hour are greyed out.
        int legendW = Math.max(95, (chartW - 20) / 4);
        int index = 0;
        for (Job job : Job.values()) {
            ProfileData.Bucket bucket = hours[selectedHour].get(job);
            double value = bucket == null ? 0 : metric == Metric.MONEY ? bucket.money : bucket.xp;
            int col = index % 4;
            int row = index / 4;
            int lx = x + 10 + col * legendW;
            int ly = detailY + 16 + row * 12;
            String text = metric == Metric.MONEY ? formatHudMoney(value) : formatHudXp(value);
            drawText(context, job.displayName + ": " + text, lx, ly, value > 0 ? job.color : MUTED);
            index++;
        }
    }

    /**
     * Stacks each hour's fishing items of the selected day per FishingItem, using the colour at
     * the same index from fishingColors for segments, labels and legend alike.
     */
    private static void renderFishingDayChart(Object context, int w, int h, int mouseX, int mouseY) throws Exception {
        ResourceAggregate[] hours = resourceHoursForSelectedDay();
        long[] hourlyTotals = new long[24];
        long dayTotal = 0;
        long maxHour = 0;
        int bestHour = -1;
        for (int hour = 0; hour < 24; hour++) {
            // The per-hour total sets both the scale of the stacked segments and the best hour;
            // ties keep the earliest hour.
            hourlyTotals[hour] = hours[hour].fishingTotal();
            dayTotal += hourlyTotals[hour];
            if (hourlyTotals[hour] > maxHour) {
                maxHour = hourlyTotals[hour];
                bestHour = hour;
            }
        }

        int top = 112;
        int gap = 8;
        int cardW = Math.max(150, (w - 44 - gap * 2) / 3);
        drawCard(context, 18, top, cardW, 42, "Fischer-Items am Tag", formatLong(dayTotal), Job.FISCHER.color);
        drawCard(context, 18 + cardW + gap, top, cardW, 42, "Beste Stunde", bestHour >= 0 ? hourLabel(bestHour) : "-", ACCENT);
        drawCard(context, 18 + 2 * (cardW + gap), top, cardW, 42, "Items in bester Stunde", bestHour >= 0 ? formatLong(maxHour) : "-", GREEN);

        int x = 18;
        int chartY = 164;
        int chartW = w - 36;
        int chartH = Math.max(155, h - chartY - 52);
        fill(context, x, chartY, x + chartW, chartY + chartH, PANEL);
        drawText(context, "Fischer-Items pro Stunde", x + 9, chartY + 8, TEXT);
        drawText(context, "Stunde anklicken = genaue Fang-Aufteilung", x + 150, chartY + 8, MUTED);

        int plotTop = chartY + 42;
        // The detail area is a third of the chart height, held between 58 and 82 px, since the
        // breakdown can need several rows of three items.
        int detailH = Math.min(82, Math.max(58, chartH / 3));
        int plotBottom = chartY + chartH - detailH - 20;
        int plotH = Math.max(42, plotBottom - plotTop);
        int plotX = x + 12;
        int plotW = chartW - 24;
        int slotW = Math.max(4, plotW / 24);
        int barW = Math.max(2, slotW - 3);
        double maxValue = Math.max(1.0, maxHour);
        FishingItem[] items = FishingItem.values();
        int[] colors = fishingColors();
        int hoverHour = -1;

        for (int hour = 0; hour < 24; hour++) {
            int slotX = plotX + hour * slotW;
            int barX = slotX + Math.max(0, (slotW - barW) / 2);
            if (hour == selectedHour) {
                fill(context, slotX, plotTop - 12, slotX + slotW, plotBottom + 14, 0x307F8794);
                fill(context, barX - 1, plotTop - 1, barX + barW + 1, plotBottom + 1, 0x80FFA726);
            }
            fill(context, barX, plotTop, barX + barW, plotBottom, 0x50343A44);
            int cursor = plotBottom;
            for (int i = 0; i < items.length; i++) {
                long value = hours[hour].fishing.getOrDefault(items[i], 0L);
                if (value <= 0) {
                    continue;
                }
                int segH = Math.max(1, (int) Math.round(plotH * (value / maxValue)));
                int segTop = Math.max(plotTop, cursor - segH);
                fill(context, barX, segTop, barX + barW, cursor, colors[i]);
                cursor = segTop;
            }
            if (hourlyTotals[hour] > 0) {
                String label = compact(hourlyTotals[hour]);
                int labelW = label.length() * 6;
                // Labels are drawn when they fit inside the slot at 6 px per character, and always
                // for the selected and the best hour; compact keeps them short, so 1,500 items
                // read '1,5 Tsd.'.
                if (labelW <= Math.max(12, slotW - 6) || hour == selectedHour || hour == bestHour) {
                    drawText(context, label, slotX + Math.max(0, (slotW - labelW) / 2),
                            Math.max(chartY + 34, cursor - 11), hour == selectedHour || hour == bestHour ? ACCENT : TEXT);
                }
            }
            hitboxes.add(new Hitbox(slotX, plotTop - 12, slotW, Math.max(1, plotBottom - plotTop + 26), Action.DAY_HOUR, Integer.toString(hour)));
            if (mouseX >= slotX && mouseX < slotX + slotW && mouseY >= plotTop - 12 && mouseY <= plotBottom + 14) {
                hoverHour = hour;
            }
            if (hour % 3 == 0) {
                drawText(context, String.format(Locale.ROOT, "%02d", hour), barX - 2, plotBottom + 5, hour == selectedHour ? ACCENT : MUTED);
            }
        }

        if (hoverHour >= 0 && hourlyTotals[hoverHour] > 0) {
            String hoverText = hourLabel(hoverHour) + "  " + formatLong(hourlyTotals[hoverHour]) + " Items";
            drawText(context, hoverText, Math.max(x + 350, x + chartW - hoverText.length() * 6 - 12), chartY + 8, ACCENT);
        }

        int detailY = plotBottom + 19;
        if (selectedHour >= 0 && selectedHour < 24) {
            fill(context, x + 8, detailY - 3, x + chartW - 8, detailY - 2, 0x507F8794);
            drawText(context, hourLabel(selectedHour) + "  •  Gesamt: " + formatLong(hourlyTotals[selectedHour]),
                    x + 10, detailY + 2, ACCENT);
            // Items are laid out three per row in columns of at least 150 px, so the fifth item
            // (index 4) lands in column 1 of row 1, 14 px lower.
            int legendW = Math.max(150, (chartW - 20) / 3);
            for (int i = 0; i < items.length; i++) {
                long value = hours[selectedHour].fishing.getOrDefault(items[i], 0L);
                int col = i % 3;
                int row = i / 3;
                drawText(context, items[i].label + ": " + formatLong(value), x + 10 + col * legendW,
                        detailY + 18 + row * 14, value > 0 ? colors[i] : MUTED);
            }
        } else {
            drawText(context, "Klicke auf eine Stunde für die genaue Aufteilung der eigenen Fänge.",
                    x + 10, detailY + 7, MUTED);
            int lx = x + 10;
            int ly = detailY + 23;
            for (int i = 0; i < items.length; i++) {
                fill(context, lx, ly + 2, lx + 5, ly + 7, colors[i]);
                drawText(context, items[i].label, lx + 8, ly, colors[i]);
                lx += Math.max(95, items[i].label.length() * 6 + 22);
                if (lx > x + chartW - 110) {
                    lx = x + 10;
                    ly += 13;
                }
            }
        }
    }

    /**
     * Builds per-hour counts of silk and fortune ore items plus the two special block types for
     * the selected day; bar heights and the best hour use only the ore total, while the special
     * blocks appear in the cards and in the selected-hour details.
     */
    private static void renderOreDayChart(Object context, int w, int h, int mouseX, int mouseY) throws Exception {
        ResourceAggregate[] hours = resourceHoursForSelectedDay();
        long[] silk = new long[24];
        long[] fortune = new long[24];
        long[] hourlyTotals = new long[24];
        long[] spawners = new long[24];
        long[] deepslate = new long[24];
        long silkTotal = 0;
        long fortuneTotal = 0;
        long spawnerTotal = 0;
        long deepslateTotal = 0;
        long maxHour = 0;
        int bestHour = -1;
        for (int hour = 0; hour < 24; hour++) {
            silk[hour] = hours[hour].oreSilkTotal();
            fortune[hour] = hours[hour].oreFortuneTotal();
            hourlyTotals[hour] = silk[hour] + fortune[hour];
            spawners[hour] = hours[hour].special(SpecialBlockType.SPAWNER);
            deepslate[hour] = hours[hour].special(SpecialBlockType.REINFORCED_DEEPSLATE);
            silkTotal += silk[hour];
            fortuneTotal += fortune[hour];
            spawnerTotal += spawners[hour];
            deepslateTotal += deepslate[hour];
            if (hourlyTotals[hour] > maxHour) {
                maxHour = hourlyTotals[hour];
                bestHour = hour;
            }
        }
        long totalOres = silkTotal + fortuneTotal;
        int top = 112;
        int gap = 8;
        int cardW = Math.max(125, (w - 36 - gap * 3) / 4);
        // Reinforced deepslate is split into whole groups of 56 and a remainder: 130 becomes '2
        // Rahmen + 18/56' and 112 becomes '2 Rahmen'.
        long deepslateFrames = deepslateTotal / 56L;
        long deepslateBlocks = deepslateTotal % 56L;
        String deepslateText = deepslateBlocks == 0
                ? deepslateFrames + " Rahmen"
                : deepslateFrames + " Rahmen + " + deepslateBlocks + "/56";
        String specialText = formatLong(spawnerTotal) + " Sp · " + formatLong(deepslateTotal) + " VT (entspricht " + deepslateText + ")";
        drawCard(context, 18, top, cardW, 42, "Erze am Tag", formatLong(totalOres), TEXT);
        drawCard(context, 18 + cardW + gap, top, cardW, 42, "Behutsamkeit", formatLong(silkTotal), 0xFF81BFF6);
        drawCard(context, 18 + 2 * (cardW + gap), top, cardW, 42, "Normal / Glück", formatLong(fortuneTotal), GREEN);
        drawCard(context, 18 + 3 * (cardW + gap), top, cardW, 42, "Sonderblöcke", specialText, spawnerTotal > 0 || deepslateTotal > 0 ? ACCENT : MUTED);

        int x = 18;
        int chartY = top + 50;
        int chartW = w - 36;
        int chartH = Math.max(210, h - chartY - 52);
        fill(context, x, chartY, x + chartW, chartY + chartH, PANEL);
        drawText(context, "Erz-Items pro Stunde", x + 9, chartY + 8, TEXT);
        // The best-hour text is right-aligned 10 px from the edge by its estimated width but kept
        // at least 190 px from the left so it stays clear of the title.
        drawText(context, "Beste Stunde: " + (bestHour >= 0 ? hourLabel(bestHour) : "-"), Math.max(x + 190, x + chartW - (("Beste Stunde: " + (bestHour >= 0 ? hourLabel(bestHour) : "-")).length() * 6) - 10), chartY + 8, bestHour >= 0 ? ACCENT : MUTED);
        drawText(context, "Blau = Behutsamkeit  ·  Grün = Normal/Glück  ·  Stunde anklicken für Details", x + 9, chartY + 22, MUTED);

        int plotTop = chartY + 48;
        // With an hour selected the detail area grows to half the chart height, held between 148
        // and 176 px, to make room for the split details; without a selection it is a quarter,
        // held between 44 and 62 px.
        int detailH = selectedHour >= 0 ? Math.min(176, Math.max(148, chartH / 2)) : Math.min(62, Math.max(44, chartH / 4));
        int plotBottom = chartY + chartH - detailH - 20;
        int plotH = Math.max(42, plotBottom - plotTop);
        int plotX = x + 12;
        int plotW = chartW - 24;
        int slotW = Math.max(4, plotW / 24);
        int barW = Math.max(2, slotW - 3);
        double maxValue = Math.max(1.0, maxHour);
        int hoverHour = -1;

        for (int hour = 0; hour < 24; hour++) {
            int slotX = plotX + hour * slotW;
            int barX = slotX + Math.max(0, (slotW - barW) / 2);
            if (hour == selectedHour) {
                fill(context, slotX, plotTop - 12, slotX + slotW, plotBottom + 14, 0x307F8794);
                fill(context, barX - 1, plotTop - 1, barX + barW + 1, plotBottom + 1, 0x80FFA726);
            }
            fill(context, barX, plotTop, barX + barW, plotBottom, 0x50343A44);
            int cursor = plotBottom;

            // Fortune items form the lower green segment and silk items sit on top in blue, both
            // scaled against the busiest hour's combined total.
            if (fortune[hour] > 0) {
                int segH = Math.max(1, (int) Math.round(plotH * (fortune[hour] / maxValue)));
                int segTop = Math.max(plotTop, cursor - segH);
                fill(context, barX, segTop, barX + barW, cursor, GREEN);
                cursor = segTop;
            }
            if (silk[hour] > 0) {
                int segH = Math.max(1, (int) Math.round(plotH * (silk[hour] / maxValue)));
                int segTop = Math.max(plotTop, cursor - segH);
                fill(context, barX, segTop, barX + barW, cursor, 0xFF81BFF6);
                cursor = segTop;
            }

            if (hourlyTotals[hour] > 0) {
                String label = compact(hourlyTotals[hour]);
                int labelW = label.length() * 6;
                if (labelW <= Math.max(12, slotW - 6) || hour == selectedHour || hour == bestHour) {
                    drawText(context, label, slotX + Math.max(0, (slotW - labelW) / 2),
                            Math.max(chartY + 34, cursor - 11), hour == selectedHour || hour == bestHour ? ACCENT : TEXT);
                }
            }
            hitboxes.add(new Hitbox(slotX, plotTop - 12, slotW, Math.max(1, plotBottom - plotTop + 26), Action.DAY_HOUR, Integer.toString(hour)));
            if (mouseX >= slotX && mouseX < slotX + slotW && mouseY >= plotTop - 12 && mouseY <= plotBottom + 14) {
                hoverHour = hour;
            }
            if (hour % 3 == 0) {
                drawText(context, String.format(Locale.ROOT, "%02d", hour), barX - 2, plotBottom + 5, hour == selectedHour ? ACCENT : MUTED);
            }
        }

        if (hoverHour >= 0 && hourlyTotals[hoverHour] > 0) {
            String hoverText = hourLabel(hoverHour) + "  Gesamt " + formatLong(hourlyTotals[hoverHour])
                    + "  ·  B " + formatLong(silk[hoverHour]) + "  ·  G " + formatLong(fortune[hoverHour]);
            drawText(context, hoverText, x + 9, chartY + 34, ACCENT);
        }

        int detailY = plotBottom + 19;
        if (selectedHour >= 0 && selectedHour < 24) {
            fill(context, x + 8, detailY - 3, x + chartW - 8, detailY - 2, 0x507F8794);
            drawText(context, hourLabel(selectedHour) + "  •  Gesamt: " + formatLong(hourlyTotals[selectedHour])
                    + "  •  Behutsamkeit: " + formatLong(silk[selectedHour])
                    + "  •  Normal/Glück: " + formatLong(fortune[selectedHour]), x + 10, detailY + 2, ACCENT);

            long deepFrames = deepslate[selectedHour] / 56L;
            long deepBlocks = deepslate[selectedHour] % 56L;
            String deepText = deepBlocks == 0 ? deepFrames + " Rahmen" : deepFrames + " Rahmen + " + deepBlocks + "/56";
            boolean hasSpecials = spawners[selectedHour] > 0 || deepslate[selectedHour] > 0;
            // The special-block line is shown only when that hour had any, and the split details
            // then start 14 px lower.
            int currentY = detailY + 18;
            if (hasSpecials) {
                drawText(context, "Sonderblöcke  ·  Spawner: " + formatLong(spawners[selectedHour])
                        + "  ·  Verstärkter Tiefenschiefer: " + formatLong(deepslate[selectedHour])
                        + " (entspricht " + deepText + ")", x + 10, detailY + 16, ACCENT);
                currentY = detailY + 32;
            }
            // The split details receive the selected hour's aggregate, a text box bounded by the
            // chart's right edge and bottom, and an 11 px line step.
            ResourceDashboardRenderer.renderOreSplitDetails(context, hours[selectedHour], x + 10, currentY, x + chartW - 10, chartY + chartH - 8, 11);
        } else {
            drawText(context, "Stunde anklicken: Behutsamkeit zeigt Erzblöcke, Normal/Glück die tatsächlichen Drops.", x + 10, detailY + 8, MUTED);
            int legendY = detailY + 25;
            fill(context, x + 10, legendY, x + 15, legendY + 5, 0xFF81BFF6);
            drawText(context, "Behutsamkeit · Erzblöcke", x + 20, legendY - 2, 0xFF81BFF6);
            fill(context, x + 190, legendY, x + 195, legendY + 5, GREEN);
            drawText(context, "Normal/Glück · Drops", x + 200, legendY - 2, GREEN);
        }
    }

    /**
     * Queries ResourceStatsStore once per local hour of selectedDay with the start instant of that
     * hour in the system zone; the callers read all 24 slots without null checks.
     */
    private static ResourceAggregate[] resourceHoursForSelectedDay() {
        ResourceAggregate[] hours = new ResourceAggregate[24];
        ZoneId zone = ZoneId.systemDefault();
        for (int hour = 0; hour < 24; hour++) {
            long hourStart = selectedDay.atTime(hour, 0).atZone(zone).toInstant().toEpochMilli();
            hours[hour] = ResourceStatsStore.aggregate(Period.HOUR, hourStart);
        }
        return hours;
    }

    /**
     * The end hour wraps with % 24, so hour 23 reads '23:00–00:00'.
     */
    private static String hourLabel(int hour) {
        return String.format(Locale.ROOT, "%02d:00–%02d:00", hour, (hour + 1) % 24);
    }

    /**
     * A new array on each call; the day charts index it with the same i as FishingItem.values(),
     * so its order has to follow that enum's order.
     */
    private static int[] fishingColors() {
        return new int[]{0xFFFFD166, 0xFF73D2DE, 0xFFFF8C69, 0xFF8ECAE6, 0xFFB388EB, 0xFF90BE6D};
    }

    /**
     * Shows the current session for one selected job — totals, time, rates, plus an extra fisher
     * or miner panel — followed by a clickable table with one row per job whose rows set
     * selectedSessionJob.
     */
    private static void renderSessions(Object context, int w, int h, ProfileData data, int mouseX, int mouseY) throws Exception {
        int y = 82;
        fill(context, 18, y, w - 18, h - 28, PANEL);
        long now = System.currentTimeMillis();
        drawText(context, "Aktuelle Session", 28, y + 10, TEXT);
        String sessionLine = data.sessionWaitingForJob()
                ? "Wartet auf den ersten Job"
                : "Läuft seit " + formatDateTime(data.sessionStartedAt);
        // An auto-reset of 0 hours means the reset is off.
        String sessionAutoReset = HudSettings.sessionAutoResetHours() == 0
                ? "Auto-Reset: Aus"
                : "Auto-Reset nach " + HudSettings.sessionAutoResetHours() + "h ohne Daten";
        drawText(context, sessionLine + "  •  Job anklicken für Details  •  " + sessionAutoReset, 28, y + 24, MUTED);

        Job selected = resolveSessionSelection(data);
        ProfileData.SessionTotals selectedTotals = data.session(selected);
        // The time basis comes from sessionTimeFor and follows HudSettings' time mode; both
        // per-hour rates fall back to 0 while it is 0.
        long sessionMs = sessionTimeFor(data, selected, now);
        double selectedMoneyHour = sessionMs <= 0 ? 0 : selectedTotals.money * 3_600_000.0 / sessionMs;
        double selectedXpHour = sessionMs <= 0 ? 0 : selectedTotals.xp * 3_600_000.0 / sessionMs;
        ProfileData.JobTotals selectedJobTotals = data.jobs.get(selected);
        // Level and progress come from the session totals once the job has paid out in this
        // session, otherwise from the lifetime job totals.
        int level = selectedTotals.payouts > 0 ? selectedTotals.level : selectedJobTotals.level;
        double progress = selectedTotals.payouts > 0 ? selectedTotals.progress : selectedJobTotals.progress;

        int row = y + 42;
        drawText(context, "Angezeigt: " + selected.displayName
                + "  •  Lv. " + level + "  •  " + twoDecimals(progress) + "%", 28, row, selected.color);
        row += 14;

        int gap = 8;
        // Cards here use 28 px margins, so at w = 960 each is (960 − 56 − 24) / 4 = 220 px wide.
        int cardW = Math.max(125, (w - 56 - gap * 3) / 4);
        drawCard(context, 28, row, cardW, 42, "Session Geld", formatHudMoney(selectedTotals.money), TEXT);
        drawCard(context, 28 + cardW + gap, row, cardW, 42, "Session Job-XP", formatHudXp(selectedTotals.xp), TEXT);
        drawCard(context, 28 + 2 * (cardW + gap), row, cardW, 42, HudSettings.timeMode() == HudSettings.TimeMode.SESSION ? "Sessionzeit" : "Aktive Jobzeit", formatDuration(sessionMs), ACCENT);
        drawCard(context, 28 + 3 * (cardW + gap), row, cardW, 42, "Ø Geld / h", formatMoney(selectedMoneyHour), GREEN);
        String timeMode = HudSettings.timeMode() == HudSettings.TimeMode.SESSION
                ? "Zeitwertung: gesamte Session"
                : "Zeitwertung: nur aktive Jobausübung";
        drawText(context, "Ø Job-XP / h: " + formatHudXp(selectedXpHour)
                        + "  •  " + timeMode
                        + "  •  Gesamte Session: " + formatHudMoney(data.sessionTotalMoney())
                        + " | " + formatHudXp(data.sessionTotalXp()),
                28, row + 47, MUTED);
        long sessionTreasures = JobTreasureStatsStore.sessionCount(data.sessionStartedAt);
        drawText(context, "Jobschätze in dieser Session: " + formatLong(sessionTreasures), 28, row + 59, sessionTreasures > 0 ? ACCENT : MUTED);

        int currentRow = row + 75;
        // An extra panel is drawn only for FISCHER and MINER, and currentRow moves down 36 or 48
        // px so the job table starts below it.
        if (selected == Job.FISCHER) {
            ProfileData.FisherTotals fisherSession = data.fisherMinigameSession;
            fill(context, 28, currentRow, w - 28, currentRow + 31, 0xD8242D33);
            String line1 = "Fischer Zusatz • Session: " + formatLong(fisherSession.catches)
                    + " Fänge  •  " + formatHudMoney(fisherSession.money)
                    + "  •  " + formatLong(fisherSession.shards) + " OPShards";
            String line2 = "Ø/Fang " + formatHudMoney(fisherSession.moneyPerCatch())
                    + " / " + twoDecimals(fisherSession.shardsPerCatch()) + " Shards";
            drawText(context, line1, centeredTextX(28, w - 28, line1), currentRow + 6, Job.FISCHER.color);
            drawText(context, line2, centeredTextX(28, w - 28, line2), currentRow + 18, MUTED);
            currentRow += 36;
        } else if (selected == Job.MINER) {
            ResourceAggregate resource = ResourceStatsStore.sessionAggregate(data.sessionStartedAt);
            long sessionOres = resource.oreSilkTotal() + resource.oreFortuneTotal();
            long sessionSpawners = resource.special(SpecialBlockType.SPAWNER);
            long sessionDeepslate = resource.special(SpecialBlockType.REINFORCED_DEEPSLATE);
            long deepFrames = sessionDeepslate / 56L;
            long deepBlocks = sessionDeepslate % 56L;
            String deepText = deepBlocks == 0 ? deepFrames + " Rahmen" : deepFrames + " Rahmen + " + deepBlocks + "/56";
            fill(context, 28, currentRow, w - 28, currentRow + 43, 0xD8242D33);
            String line1 = "Erze • Session: " + formatLong(sessionOres)
                    + "  •  Behutsamkeit: " + formatLong(resource.oreSilkTotal())
                    + "  •  Normal/Glück: " + formatLong(resource.oreFortuneTotal());
            String line2 = "Sonderblöcke • Spawner: " + formatLong(sessionSpawners)
                    + "  •  Verstärkter Tiefenschiefer: " + formatLong(sessionDeepslate)
                    + " (entspricht " + deepText + ")";
            drawText(context, line1, centeredTextX(28, w - 28, line1), currentRow + 7, 0xFF81BFF6);
            drawText(context, line2, centeredTextX(28, w - 28, line2), currentRow + 23,
                    sessionSpawners > 0 || sessionDeepslate > 0 ? ACCENT : MUTED);
            currentRow += 48;
        }

        int listY = currentRow;
        drawText(context, "Job", 32, listY, MUTED);
        drawText(context, "Geld", 150, listY, MUTED);
        drawText(context, "Job-XP", 270, listY, MUTED);
        drawText(context, "Zeit", 390, listY, MUTED);
        drawText(context, "Ø $/h", 490, listY, MUTED);
        listY += 13;

        // Die Jobliste muss in den Referenzraum passen; unten bleibt Platz für die Hinweise.
        // Ab 18 px Zeilenhöhe bleibt alles lesbar.
        int rowEnd = Math.max(listY + 126, h - 54);
        // Row height is the free space over the job count, clamped to 18 to 23 px; with h = 540,
        // no extra panel and seven jobs, listY is 226, rowEnd 486, and 258 / 7 = 36 is capped to
        // 23.
        int rowH = Math.max(18, Math.min(23, Math.max(126, rowEnd - listY - 2) / Job.values().length));
        for (Job job : Job.values()) {
            ProfileData.SessionTotals totals = data.session(job);
            long ms = sessionTimeFor(data, job, now);
            double moneyHour = ms <= 0 ? 0 : totals.money * 3_600_000.0 / ms;
            // The job last active in the session gets the green background, which takes precedence
            // over hover; the selected row additionally gets an accent frame made of four 1 px
            // fills.
            boolean active = job == data.sessionCurrentJob;
            boolean selectedRow = job == selected;
            boolean hovered = mouseX >= 28 && mouseX < w - 28 && mouseY >= listY && mouseY < listY + rowH;
            int rowBg = active ? 0xFF303A32 : hovered ? 0xFF343A44 : PANEL_ALT;
            fill(context, 28, listY, w - 28, listY + rowH - 1, rowBg);
            if (selectedRow) {
                fill(context, 28, listY, w - 28, listY + 1, ACCENT);
                fill(context, 28, listY + rowH - 2, w - 28, listY + rowH - 1, ACCENT);
                fill(context, 28, listY, 29, listY + rowH - 1, ACCENT);
                fill(context, w - 29, listY, w - 28, listY + rowH - 1, ACCENT);
            }
            fill(context, 30, listY + 1, 33, listY + rowH - 2, job.color);
            String prefix = selectedRow ? "› " : active ? "● " : "";
            int textY = listY + Math.max(4, (rowH - 9) / 2);
            drawText(context, prefix + job.displayName, 38, textY, job.color);
            drawText(context, formatHudMoney(totals.money), 150, textY, TEXT);
            drawText(context, formatHudXp(totals.xp), 270, textY, TEXT);
            drawText(context, formatDuration(ms), 390, textY, MUTED);
            drawText(context, formatMoney(moneyHour) + "/h", 490, textY, GREEN);
            // The hitbox covers the same rectangle as the hover test and carries the job's enum
            // name for the SESSION_JOB action.
            hitboxes.add(new Hitbox(28, listY, Math.max(1, w - 56), Math.max(1, rowH - 1), Action.SESSION_JOB, job.name()));
            listY += rowH;
        }
        // The two hints follow the table but are capped at h − 52 and h − 40, so a long table
        // cannot push them off the bottom.
        int hint1 = Math.min(h - 52, listY + 3);
        int hint2 = Math.min(h - 40, listY + 15);
        drawText(context, "Grün = zuletzt aktiver Job  •  Orange = angezeigter Job  •  Ganze Zeile anklickbar", 28, hint1, MUTED);
        drawText(context, "Reset: Taste in Optionen > Steuerung > Tastenbelegung oder Button oben. Langzeitstatistiken bleiben erhalten.", 28, hint2, MUTED);
    }

    /**
     * Picks the job to show: an explicit pick first, then the session's current job, then the job
     * with the latest lastPayout, and MINER when no job qualifies. Only the last two outcomes are
     * written back, so a running session's current job keeps being followed until a row is
     * clicked.
     */
    private static Job resolveSessionSelection(ProfileData data) {
        if (selectedSessionJob != null) {
            return selectedSessionJob;
        }
        if (data.sessionCurrentJob != null) {
            return data.sessionCurrentJob;
        }
        Job best = null;
        // Starting at Long.MIN_VALUE lets any recorded lastPayout, even 0, count; on ties the
        // earlier job in enum order stays chosen.
        long bestTime = Long.MIN_VALUE;
        for (Job job : Job.values()) {
            ProfileData.SessionTotals totals = data.session(job);
            if (totals != null && totals.lastPayout > bestTime) {
                bestTime = totals.lastPayout;
                best = job;
            }
        }
        selectedSessionJob = best != null ? best : Job.MINER;
        return selectedSessionJob;
    }

    /**
     * Handles a click on the main menu: converts the event position into logical coordinates with
     * the scale from the last render, ignores every button except the left one, and runs the
     * action of the first hitbox containing the point. Returns true only when a hitbox was hit;
     * any throwable is logged and reported as unhandled.
     */
    public static boolean mouseClicked(Object screen, Object mouseButtonEvent, boolean isDoubleClick) {
        try {
            // render() zeichnet durch eine Matrix, die auf die logische Referenzauflösung
            // skaliert. Hitboxen liegen deshalb im logischen Raum.
            double scale = menuUiScale <= 0 ? 1.0 : menuUiScale;
            double mouseX = DirectRenderBridge.clickX(mouseButtonEvent) / scale;
            double mouseY = DirectRenderBridge.clickY(mouseButtonEvent) / scale;
            // Nur Linksklick löst Hitboxen aus.
            if (DirectRenderBridge.clickButton(mouseButtonEvent) != 0) {
                return false;
            }
            // Iterates over a copy so the loop is not disturbed if the shared list changes while
            // an action runs; the first hit ends the search with true.
            for (Hitbox hitbox : new ArrayList<>(hitboxes)) {
                if (hitbox.contains(mouseX, mouseY)) {
                    switch (hitbox.action) {
                        case PAGE_DASHBOARD -> page = Page.DASHBOARD;
                        case PAGE_SESSIONS -> {
                            // Opening the session page puts any metric that is not a job metric
                            // back to MONEY, so the dashboard and day chart show the money view
                            // afterwards.
                            if (!metric.isJobMetric()) {
                                metric = Metric.MONEY;
                            }
                            page = Page.SESSIONS;
                            // Stores only its fallbacks, so the page keeps following the
                            // session's current job until a row is clicked.
                            if (selectedSessionJob == null && TrackerEngine.current() != null) {
                                resolveSessionSelection(TrackerEngine.current());
                            }
                        }
                        case PAGE_DAY_CHART -> {
                            // Entering the day chart always jumps back to today, follows it, and
                            // clears the hour pick.
                            page = Page.DAY_CHART;
                            selectedDay = LocalDate.now();
                            dayChartFollowToday = true;
                            selectedHour = -1;
                        }
                        case TOGGLE_HUD -> TrackerEngine.toggleHud();
                        case EDIT_HUD -> DirectUiBridge.openHudEditor();
                        case RESET_SESSION -> TrackerEngine.resetSession();
                        // The hitbox value holds the enum constant's name, so valueOf restores it
                        // exactly; switching period leaves each unit's own dashboard selection
                        // untouched.
                        case PERIOD -> period = Period.valueOf(hitbox.value);
                        case DASH_PERIOD_PREV -> navigateDashboardPeriod(-1);
                        case DASH_PERIOD_CURRENT -> resetDashboardPeriodToCurrent();
                        case DASH_PERIOD_NEXT -> navigateDashboardPeriod(1);
                        case METRIC -> metric = Metric.valueOf(hitbox.value);
                        case DAY_PREV -> {
                            selectedDay = selectedDay.minusDays(1);
                            dayChartFollowToday = false;
                            selectedHour = -1;
                        }
                        case DAY_TODAY -> {
                            selectedDay = LocalDate.now();
                            dayChartFollowToday = true;
                            selectedHour = -1;
                        }
                        case DAY_NEXT -> {
                            LocalDate today = LocalDate.now();
                            // Next never moves past today, and reaching today turns following back
                            // on so the chart advances with the date.
                            if (selectedDay.isBefore(today)) {
                                selectedDay = selectedDay.plusDays(1);
                            }
                            dayChartFollowToday = selectedDay.equals(today);
                            selectedHour = -1;
                        }
                        // The value was written with Integer.toString for an hour 0 to 23 when the
                        // hitbox was created, so it parses back to that hour.
                        case DAY_HOUR -> selectedHour = Integer.parseInt(hitbox.value);
                        case SESSION_JOB -> selectedSessionJob = Job.valueOf(hitbox.value);
                        default ->
                        {
                        }
                    }
                    return true;
                }
            }
            return false;
        } catch (Throwable error) {
            System.err.println("[OPJobTracker] Klickfehler: " + error.getMessage());
            return false;
        }
    }

    /**
     * Draws the HUD on the game overlay when a profile exists, the HUD is enabled and there has
     * been session activity; with a positive hide delay it vanishes once idle longer than that, so
     * a 30 s delay hides it 30,001 ms after the last activity, and a delay of 0 never hides it.
     */
    public static void renderHud(Object context) {
        ProfileData data = TrackerEngine.current();
        if (data == null || !data.hudEnabled) {
            return;
        }
        long now = System.currentTimeMillis();
        int hideSeconds = HudSettings.hideAfterSeconds();
        // An activity time of 0 or less means nothing has been tracked in this session, so the HUD
        // stays hidden.
        if (data.sessionLastActivity <= 0) {
            return;
        }
        if (hideSeconds > 0 && now - data.sessionLastActivity > hideSeconds * 1000L) {
            return;
        }

        try {
            int screenW = DirectRenderBridge.contextWidth(context);
            int screenH = DirectRenderBridge.contextHeight(context);
            float scale = (float) HudSettings.scale();
            int h = hudHeight();
            // The box size on screen is the unscaled size times the HUD scale, rounded and at
            // least 1 px.
            int scaledW = Math.max(1, Math.round(HUD_W * scale));
            int scaledH = Math.max(1, Math.round(h * scale));
            // HudSettings turns its stored position into pixels for this context size and the
            // scaled box size; the box is then drawn at 0,0 under a transform that moves and
            // scales it.
            int x = HudSettings.pixelX(screenW, scaledW);
            int y = HudSettings.pixelY(screenH, scaledH);

            DirectRenderBridge.pushTransform(context, x, y, scale);
            try {
                renderHudBox(context, 0, 0, false);
            } finally {
                DirectRenderBridge.popTransform(context);
            }
        } catch (Throwable error) {
            System.err.println("[OPJobTracker] HUD-Renderfehler:");
            error.printStackTrace();
        }
    }

    /**
     * Draws the HUD content at x,y in unscaled HUD units in one of three states: waiting for an
     * account, session without payouts, or full figures for the session's current job.
     * draggingPreview adds a 1 px accent frame for the editor, and OreHudOverlay.render runs at
     * the end of every state.
     */
    private static void renderHudBox(Object context, int x, int y, boolean draggingPreview) {
        ProfileData data = TrackerEngine.current();
        int h = hudHeight();
        fill(context, x, y, x + HUD_W, y + h, hudBackgroundColor());
        if (draggingPreview) {
            fill(context, x, y, x + HUD_W, y + 1, ACCENT);
            fill(context, x, y + h - 1, x + HUD_W, y + h, ACCENT);
            fill(context, x, y, x + 1, y + h, ACCENT);
            fill(context, x + HUD_W - 1, y, x + HUD_W, y + h, ACCENT);
        }
        if (data == null) {
            fill(context, x, y, x + 3, y + h, ACCENT);
            drawText(context, "OP JOB TRACKER", x + 7, y + 5, TEXT);
            drawText(context, "Warte auf Account …", x + 7, y + 19, MUTED);
            OreHudOverlay.render(context, x, y);
            return;
        }

        Job currentJob = data.sessionCurrentJob;
        // Covers both a session with no current job and one without payouts yet; the message
        // depends on whether the session is waiting for its first job.
        if (currentJob == null || data.sessionTotalPayouts() == 0) {
            fill(context, x, y, x + 3, y + h, ACCENT);
            drawText(context, "OP JOB TRACKER", x + 7, y + 5, TEXT);
            drawText(context, data.sessionWaitingForJob() && HudSettings.sessionStartOnJob()
                            ? "Session wartet • erster Job startet sie"
                            : "Session läuft • noch keine Auszahlung", x + 7, y + 19, MUTED);
            OreHudOverlay.render(context, x, y);
            return;
        }

        ProfileData.SessionTotals totals = data.session(currentJob);
        long now = System.currentTimeMillis();
        long sessionMs = sessionTimeFor(data, currentJob, now);
        double moneyPerHour = sessionMs <= 0 ? 0 : totals.money * 3_600_000.0 / sessionMs;
        double xpPerHour = sessionMs <= 0 ? 0 : totals.xp * 3_600_000.0 / sessionMs;
        // The raw rates are swapped for the cached ones, so the displayed averages change only at
        // the configured refresh interval while totals and time stay live.
        double[] average = displayedAverages(data, currentJob, moneyPerHour, xpPerHour, now);
        moneyPerHour = average[0];
        xpPerHour = average[1];

        fill(context, x, y, x + 3, y + h, currentJob.color);
        int yy = y + 4;
        String header = hudHeader(currentJob, totals);
        // An empty header, when all three header options are off, is skipped together with its 13
        // px line.
        if (!header.isBlank()) {
            drawText(context, header, x + 7, yy, currentJob.color);
            yy += 13;
        }
        boolean showSession = HudSettings.showSessionMoney() || HudSettings.showSessionXp();
        boolean showAverage = HudSettings.showAverageMoney() || HudSettings.showAverageXp();
        if (showSession) {
            drawText(context, "Session", x + 7, yy, MUTED); yy += 11;
            if (HudSettings.showSessionMoney()) { drawText(context, formatHudMoney(totals.money), x + 12, yy, TEXT); yy += 11; }
            if (HudSettings.showSessionXp()) { drawText(context, formatHudXp(totals.xp), x + 12, yy, TEXT); yy += 11; }
        }
        if (showAverage) {
            // A separator is drawn only when something is already above it, i.e. yy has moved past
            // the top padding; hudHeight adds the same 6 px under the same condition, so both
            // places must change together.
            if (yy > y + 5) { fill(context, x + 7, yy + 1, x + HUD_W - 7, yy + 2, 0x507F8794); yy += 6; }
            drawText(context, "Ø / Stunde", x + 7, yy, MUTED); yy += 11;
            if (HudSettings.showAverageMoney()) { drawText(context, formatHudMoney(moneyPerHour), x + 12, yy, TEXT); yy += 11; }
            if (HudSettings.showAverageXp()) { drawText(context, formatHudXp(xpPerHour), x + 12, yy, TEXT); yy += 11; }
        }
        if (HudSettings.showTime()) {
            if (yy > y + 5) { fill(context, x + 7, yy + 1, x + HUD_W - 7, yy + 2, 0x407F8794); yy += 6; }
            String prefix = HudSettings.timeMode() == HudSettings.TimeMode.SESSION ? "Zeit  " : "Aktiv  ";
            drawText(context, prefix + formatDuration(sessionMs), x + 7, yy, MUTED);
        }
        OreHudOverlay.render(context, x, y);
    }

    /**
     * Joins the enabled parts with ' • ', for example 'Lv.12 • 45,50%' when only level and
     * progress are on; with none enabled it returns an empty string.
     */
    private static String hudHeader(Job job, ProfileData.SessionTotals totals) {
        List<String> parts = new ArrayList<>();
        if (HudSettings.showJob()) { parts.add(job.displayName); }
        if (HudSettings.showLevel()) { parts.add("Lv." + totals.level); }
        if (HudSettings.showProgress()) { parts.add(twoDecimals(totals.progress) + "%"); }
        return String.join(" • ", parts);
    }

    /**
     * Mirrors the line steps of renderHudBox: an 8 px base, 13 for the header, 11 per heading or
     * value line and 6 per separator, plus 4 px padding and a 38 px minimum. With everything on: 8
     * + 13 + 33 + 6 + 33 + 6 + 11 = 110, then 114; with nothing on, 38. OreHudOverlay.adjustHeight
     * gets the last word.
     */
    private static int hudHeight() {
        int h = 8;
        if (HudSettings.showJob() || HudSettings.showLevel() || HudSettings.showProgress()) h += 13;
        boolean showSession = HudSettings.showSessionMoney() || HudSettings.showSessionXp();
        boolean showAverage = HudSettings.showAverageMoney() || HudSettings.showAverageXp();
        if (showSession) { h += 11; if (HudSettings.showSessionMoney()) h += 11; if (HudSettings.showSessionXp()) h += 11; }
        if (showAverage) { if (h > 8) h += 6; h += 11; if (HudSettings.showAverageMoney()) h += 11; if (HudSettings.showAverageXp()) h += 11; }
        if (HudSettings.showTime()) { if (h > 8) h += 6; h += 11; }
        return OreHudOverlay.adjustHeight(Math.max(38, h + 4));
    }


    // Invalidiert den gecachten Durchschnitt bei Jobwechsel, Session-Neustart oder geänderter Zeitwertung.
    private static double[] displayedAverages(ProfileData data, Job job, double rawMoneyPerHour, double rawXpPerHour, long now) {
        // Refreshes the cached pair when the interval is 0 or less, when nothing is cached yet, or
        // when at least intervalMs have passed; otherwise the old pair is returned. With a 1,000
        // ms interval the raw rates may change every frame, but the displayed ones change at most
        // once a second.
        long intervalMs = HudSettings.averageRefreshMillis();
        boolean changed = averageDisplayJob != job
                || averageDisplaySessionStart != data.sessionStartedAt
                || averageDisplayTimeMode != HudSettings.timeMode();
        if (intervalMs <= 0L || changed || averageDisplayUpdatedAt < 0L || now - averageDisplayUpdatedAt >= intervalMs) {
            averageDisplayJob = job;
            averageDisplaySessionStart = data.sessionStartedAt;
            averageDisplayTimeMode = HudSettings.timeMode();
            averageDisplayUpdatedAt = now;
            averageDisplayMoneyH = rawMoneyPerHour;
            averageDisplayXpH = rawXpPerHour;
        }
        return new double[]{averageDisplayMoneyH, averageDisplayXpH};
    }

    /**
     * Draws the HUD editor: a dimmed backdrop, the HUD preview at its configured position inside
     * the logical editor area, and a settings panel whose controls register EditorHitbox entries.
     * OreHudEditor.render runs last, after the scaling transform is popped.
     */
    public static void renderHudEditor(Object screen, Object context, int mouseX, int mouseY, float partialTick) {
        int fullW = DirectRenderBridge.width(screen);
        int fullH = DirectRenderBridge.height(screen);
        float scale = adaptiveUiScale(fullW, fullH);
        editorUiScale = scale;
        int w = logicalSize(fullW, scale, UI_REFERENCE_W);
        int h = logicalSize(fullH, scale, UI_REFERENCE_H);
        // Stored so click and drag handling place the HUD against the same logical size used for
        // the preview.
        editorW = w;
        editorH = h;
        DirectRenderBridge.pushTransform(context, 0f, 0f, scale);
        try {
        fill(context, 0, 0, w, h, 0xC0101217);
        // Cleared every frame before the controls are drawn, so only the buttons of the current
        // frame respond to clicks.
        editorHitboxes.clear();
        drawText(context, "HUD EINSTELLEN", 18, 16, TEXT);
        drawText(context, "HUD ziehen = Position • Anzeige frei wählen • Session-Start + Auto-Reset • ESC speichert", 18, 31, MUTED);

        float hudScale = (float) HudSettings.scale();
        int hudHeight = hudHeight();
        int scaledW = Math.max(1, Math.round(HUD_W * hudScale));
        int scaledH = Math.max(1, Math.round(hudHeight * hudScale));
        // The preview is placed in the logical editor size rather than the game screen size, which
        // is what hudEditorMouseClicked tests against.
        int x = HudSettings.pixelX(w, scaledW);
        int y = HudSettings.pixelY(h, scaledH);
        DirectRenderBridge.pushTransform(context, x, y, hudScale);
        try {
            renderHudBox(context, 0, 0, true);
        } finally {
            DirectRenderBridge.popTransform(context);
        }

        // Unteres Einstellungspanel; die Y-Position liefert HudEditorPanelToggle.
        int panelW = Math.min(w - 20, 720);
        int panelY = HudEditorPanelToggle.bottomPanelY(h);
        fill(context, 10, panelY - 7, 10 + panelW, panelY + 166, 0xD821252C);
        // bx advances by fixed widths so controls in a row do not overlap; editorToggleButton
        // returns its right edge so calls can be chained.
        int bx = 18;
        drawText(context, "Größe", bx, panelY + 2, MUTED); bx += 44;
        editorButton(context, bx, panelY - 1, 22, 18, "-", EditorAction.SCALE_DOWN); bx += 27;
        // The scale is shown as a rounded percentage, so 1.2 reads '120%'.
        drawText(context, Math.round(HudSettings.scale() * 100) + "%", bx, panelY + 2, TEXT); bx += 30;
        editorButton(context, bx, panelY - 1, 22, 18, "+", EditorAction.SCALE_UP); bx += 38;
        drawText(context, "Hintergrund", bx, panelY + 2, MUTED); bx += 67;
        editorButton(context, bx, panelY - 1, 22, 18, "-", EditorAction.OPACITY_DOWN); bx += 27;
        drawText(context, Math.round(HudSettings.opacity() * 100) + "%", bx, panelY + 2, TEXT); bx += 33;
        editorButton(context, bx, panelY - 1, 22, 18, "+", EditorAction.OPACITY_UP); bx += 38;
        editorButton(context, bx, panelY - 1, 94, 18, "Standard", EditorAction.RESET_ALL);

        int hideRowY = panelY + 27;
        bx = 18;
        drawText(context, "Ausblenden", bx, hideRowY + 2, MUTED); bx += 56;
        editorButton(context, bx, hideRowY - 1, 22, 18, "-", EditorAction.HIDE_DOWN); bx += 28;
        drawText(context, HudSettings.hideAfterSeconds() == 0 ? "Nie" : HudSettings.hideAfterSeconds() + "s", bx, hideRowY + 2, TEXT); bx += 35;
        editorButton(context, bx, hideRowY - 1, 22, 18, "+", EditorAction.HIDE_UP); bx += 27;
        editorButton(context, bx, hideRowY - 1, 38, 18, "Nie", EditorAction.HIDE_NEVER); bx += 56;
        drawText(context, "Zeitwertung", bx, hideRowY + 2, MUTED); bx += 61;
        editorButton(context, bx, hideRowY - 1, 116, 18, HudSettings.timeMode() == HudSettings.TimeMode.SESSION ? "Gesamte Session" : "Nur Job aktiv", EditorAction.TIME_MODE_TOGGLE);

        int showRowY = panelY + 54;
        bx = 18;
        drawText(context, "Anzeigen", bx, showRowY + 2, MUTED); bx += 48;
        bx = editorToggleButton(context, bx, showRowY - 1, 50, "Job", HudSettings.showJob(), EditorAction.SHOW_JOB) + 4;
        bx = editorToggleButton(context, bx, showRowY - 1, 54, "Level", HudSettings.showLevel(), EditorAction.SHOW_LEVEL) + 4;
        bx = editorToggleButton(context, bx, showRowY - 1, 38, "%", HudSettings.showProgress(), EditorAction.SHOW_PROGRESS) + 4;
        bx = editorToggleButton(context, bx, showRowY - 1, 60, "Sess.$", HudSettings.showSessionMoney(), EditorAction.SHOW_SESSION_MONEY) + 4;
        bx = editorToggleButton(context, bx, showRowY - 1, 68, "Sess.XP", HudSettings.showSessionXp(), EditorAction.SHOW_SESSION_XP) + 4;
        bx = editorToggleButton(context, bx, showRowY - 1, 54, "Ø$/h", HudSettings.showAverageMoney(), EditorAction.SHOW_AVG_MONEY) + 4;
        bx = editorToggleButton(context, bx, showRowY - 1, 62, "ØXP/h", HudSettings.showAverageXp(), EditorAction.SHOW_AVG_XP) + 4;
        editorToggleButton(context, bx, showRowY - 1, 50, "Zeit", HudSettings.showTime(), EditorAction.SHOW_TIME);

        int averageRowY = panelY + 81;
        bx = 18;
        drawText(context, "Ø-Update", bx, averageRowY + 2, MUTED); bx += 54;
        bx = editorToggleButton(context, bx, averageRowY - 1, 28, "0", HudSettings.averageRefreshStep() == 0, EditorAction.AVG_STEP_0) + 4;
        bx = editorToggleButton(context, bx, averageRowY - 1, 28, "1", HudSettings.averageRefreshStep() == 1, EditorAction.AVG_STEP_1) + 4;
        bx = editorToggleButton(context, bx, averageRowY - 1, 28, "2", HudSettings.averageRefreshStep() == 2, EditorAction.AVG_STEP_2) + 4;
        bx = editorToggleButton(context, bx, averageRowY - 1, 28, "3", HudSettings.averageRefreshStep() == 3, EditorAction.AVG_STEP_3) + 4;
        bx = editorToggleButton(context, bx, averageRowY - 1, 28, "4", HudSettings.averageRefreshStep() == 4, EditorAction.AVG_STEP_4) + 4;
        bx = editorToggleButton(context, bx, averageRowY - 1, 28, "5", HudSettings.averageRefreshStep() == 5, EditorAction.AVG_STEP_5) + 4;
        // Each step stands for half a second in the label: step 3 reads '1,5 s', and step 0 reads
        // 'Echtzeit'.
        String avgLabel = HudSettings.averageRefreshStep() == 0
                ? "Echtzeit"
                : String.format(Locale.GERMANY, "%.1f s", HudSettings.averageRefreshStep() * 0.5);
        drawText(context, avgLabel + "  •  beeinflusst nur Ø-Anzeige, Tracking bleibt sofort", bx + 8, averageRowY + 2, MUTED);

        int autoResetRowY = panelY + 108;
        bx = 18;
        drawText(context, "Session Auto-Reset", bx, autoResetRowY + 2, MUTED); bx += 94;
        editorButton(context, bx, autoResetRowY - 1, 22, 18, "-", EditorAction.SESSION_RESET_DOWN); bx += 29;
        drawText(context, HudSettings.sessionAutoResetHours() == 0 ? "Aus" : HudSettings.sessionAutoResetHours() + "h", bx, autoResetRowY + 2, TEXT); bx += 35;
        editorButton(context, bx, autoResetRowY - 1, 22, 18, "+", EditorAction.SESSION_RESET_UP); bx += 27;
        editorButton(context, bx, autoResetRowY - 1, 38, 18, "Aus", EditorAction.SESSION_RESET_OFF); bx += 49;
        drawText(context, "setzt nur die Session nach längerer Daten-Inaktivität zurück (auch nach PC-Aus)", bx, autoResetRowY + 2, MUTED);

        int sessionStartRowY = panelY + 135;
        bx = 18;
        drawText(context, "Session-Start", bx, sessionStartRowY + 2, MUTED); bx += 74;
        bx = editorToggleButton(context, bx, sessionStartRowY - 1, 122, "Erst beim Job", HudSettings.sessionStartOnJob(), EditorAction.SESSION_START_ON_JOB);
        drawText(context, HudSettings.sessionStartOnJob() ? "Session wartet nach Reset/Start auf die erste Job-Auszahlung" : "Session startet wie bisher sofort", bx + 12, sessionStartRowY + 2, MUTED);
        } catch (Throwable error) {
            System.err.println("[OPJobTracker] HUD-Editor Renderfehler:");
            error.printStackTrace();
        } finally {
            DirectRenderBridge.popTransform(context);
        }

        // Drawn after the transform is popped, so OreHudEditor renders in the untransformed
        // coordinates of the context.
        OreHudEditor.render(screen, context);
    }

    /**
     * Editor counterpart of hitboxes: refilled on every editor render and tested in insertion
     * order by hudEditorMouseClicked.
     */
    private static final List<EditorHitbox> editorHitboxes = new ArrayList<>();

    /**
     * Plain editor button: background, label and a hitbox of exactly the drawn rectangle.
     */
    private static void editorButton(Object context, int x, int y, int w, int h, String label, EditorAction action) {
        fill(context, x, y, x + w, y + h, PANEL_ALT);
        drawText(context, label, x + 6, y + 5, TEXT);
        editorHitboxes.add(new EditorHitbox(x, y, w, h, action));
    }

    /**
     * Toggle variant with a fixed 18 px height and an accent underline when active; it returns the
     * right edge x + w for chaining along a row.
     */
    private static int editorToggleButton(Object context, int x, int y, int w, String label, boolean active, EditorAction action) {
        fill(context, x, y, x + w, y + 18, active ? 0xFF3A424D : PANEL_ALT);
        if (active) {
            fill(context, x, y + 16, x + w, y + 18, ACCENT);
        }
        drawText(context, label, x + 6, y + 5, active ? TEXT : MUTED);
        editorHitboxes.add(new EditorHitbox(x, y, w, 18, action));
        return x + w;
    }


    /**
     * OreHudEditor gets each click first. A right click resets the HUD position, other non-left
     * buttons are ignored, a left click runs the first matching settings control, and otherwise
     * starts a drag when it lands on the HUD preview. Exceptions are logged and the click counts
     * as unhandled.
     */
    public static boolean hudEditorMouseClicked(Object mouseButtonEvent, boolean isDoubleClick) {
        if (OreHudEditor.handleClick(mouseButtonEvent)) {
            return true;
        }
        try {
            double scale = editorUiScale <= 0 ? 1.0 : editorUiScale;
            double mouseX = DirectRenderBridge.clickX(mouseButtonEvent) / scale;
            double mouseY = DirectRenderBridge.clickY(mouseButtonEvent) / scale;
            int button = DirectRenderBridge.clickButton(mouseButtonEvent);
            // Right click is handled before the hitboxes, so it resets the position even when the
            // cursor is over a control.
            if (button == 1) {
                HudSettings.resetPosition();
                return true;
            }
            if (button != 0) {
                return false;
            }
            for (EditorHitbox hitbox : new ArrayList<>(editorHitboxes)) {
                if (hitbox.contains(mouseX, mouseY)) {
                    switch (hitbox.action) {
                        // Scale and opacity step by 0.1; any limits are left to HudSettings, while
                        // the background alpha is additionally clamped in hudBackgroundColor.
                        case SCALE_DOWN -> HudSettings.setScale(HudSettings.scale() - 0.1);
                        case SCALE_UP -> HudSettings.setScale(HudSettings.scale() + 0.1);
                        case OPACITY_DOWN -> HudSettings.setOpacity(HudSettings.opacity() - 0.1);
                        case OPACITY_UP -> HudSettings.setOpacity(HudSettings.opacity() + 0.1);
                        // The hide delay steps by 5 s between 5 and 300; from never (0) minus
                        // jumps to 30 and plus to 5, so 10 goes to 5, 5 stays 5, and 300 stays
                        // 300.
                        case HIDE_DOWN -> HudSettings.setHideAfterSeconds(HudSettings.hideAfterSeconds() == 0 ? 30 : Math.max(5, HudSettings.hideAfterSeconds() - 5));
                        case HIDE_UP -> HudSettings.setHideAfterSeconds(HudSettings.hideAfterSeconds() == 0 ? 5 : Math.min(300, HudSettings.hideAfterSeconds() + 5));
                        // The never button toggles between 0 and 30 s rather than always setting
                        // 0.
                        case HIDE_NEVER -> HudSettings.setHideAfterSeconds(HudSettings.hideAfterSeconds() == 0 ? 30 : 0);
                        case TIME_MODE_TOGGLE -> HudSettings.toggleTimeMode();
                        case RESET_ALL -> {
                            // Reset and the session-start toggle also notify TrackerEngine, since
                            // both can change whether the session waits for its first job.
                            HudSettings.resetAll();
                            TrackerEngine.onSessionStartModeChanged();
                        }
                        case SHOW_JOB -> HudSettings.toggleShowJob();
                        case SHOW_LEVEL -> HudSettings.toggleShowLevel();
                        case SHOW_PROGRESS -> HudSettings.toggleShowProgress();
                        case SHOW_SESSION_MONEY -> HudSettings.toggleShowSessionMoney();
                        case SHOW_SESSION_XP -> HudSettings.toggleShowSessionXp();
                        case SHOW_AVG_MONEY -> HudSettings.toggleShowAverageMoney();
                        case SHOW_AVG_XP -> HudSettings.toggleShowAverageXp();
                        case SHOW_TIME -> HudSettings.toggleShowTime();
                        case AVG_STEP_0 -> HudSettings.setAverageRefreshStep(0);
                        case AVG_STEP_1 -> HudSettings.setAverageRefreshStep(1);
                        case AVG_STEP_2 -> HudSettings.setAverageRefreshStep(2);
                        case AVG_STEP_3 -> HudSettings.setAverageRefreshStep(3);
                        case AVG_STEP_4 -> HudSettings.setAverageRefreshStep(4);
                        case AVG_STEP_5 -> HudSettings.setAverageRefreshStep(5);
                        // Auto-reset hours step by 1 between 1 and 72; from off (0) minus gives 3
                        // and plus gives 1, and the off button toggles between 0 and 3.
                        case SESSION_RESET_DOWN -> HudSettings.setSessionAutoResetHours(HudSettings.sessionAutoResetHours() == 0 ? 3 : Math.max(1, HudSettings.sessionAutoResetHours() - 1));
                        case SESSION_RESET_UP -> HudSettings.setSessionAutoResetHours(HudSettings.sessionAutoResetHours() == 0 ? 1 : Math.min(72, HudSettings.sessionAutoResetHours() + 1));
                        case SESSION_RESET_OFF -> HudSettings.setSessionAutoResetHours(HudSettings.sessionAutoResetHours() == 0 ? 3 : 0);
                        case SESSION_START_ON_JOB -> {
                            HudSettings.toggleSessionStartOnJob();
                            TrackerEngine.onSessionStartModeChanged();
                        }
                    }
                    return true;
                }
            }

            // The drag hit test repeats the size and position math of the preview in
            // renderHudEditor, so it matches the box as drawn; the stored offset records where
            // inside the box it was grabbed.
            float hudScale = (float) HudSettings.scale();
            int hudHeight = hudHeight();
            int scaledW = Math.max(1, Math.round(HUD_W * hudScale));
            int scaledH = Math.max(1, Math.round(hudHeight * hudScale));
            int x = HudSettings.pixelX(editorW, scaledW);
            int y = HudSettings.pixelY(editorH, scaledH);
            if (mouseX >= x && mouseY >= y && mouseX < x + scaledW && mouseY < y + scaledH) {
                hudDragging = true;
                hudDragOffsetX = mouseX - x;
                hudDragOffsetY = mouseY - y;
                return true;
            }
        } catch (Throwable error) {
            System.err.println("[OPJobTracker] HUD-Editor Klickfehler: " + error.getMessage());
        }
        return false;
    }

    /**
     * While a drag is active, places the HUD so the grab point stays under the cursor, handing
     * pixels, editor size and scaled box size to HudSettings.setFromPixels; errors are swallowed
     * and reported as false.
     */
    public static boolean hudEditorMouseDragged(Object mouseButtonEvent, double dragX, double dragY) {
        if (!hudDragging) {
            return false;
        }
        try {
            double scale = editorUiScale <= 0 ? 1.0 : editorUiScale;
            double mouseX = DirectRenderBridge.clickX(mouseButtonEvent) / scale;
            double mouseY = DirectRenderBridge.clickY(mouseButtonEvent) / scale;
            float hudScale = (float) HudSettings.scale();
            int hudHeight = hudHeight();
            int scaledW = Math.max(1, Math.round(HUD_W * hudScale));
            int scaledH = Math.max(1, Math.round(hudHeight * hudScale));
            HudSettings.setFromPixels(mouseX - hudDragOffsetX, mouseY - hudDragOffsetY, editorW, editorH, scaledW, scaledH);
            return true;
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Ends a drag and saves once on release rather than on every drag step.
     */
    public static boolean hudEditorMouseReleased(Object mouseButtonEvent) {
        if (!hudDragging) {
            return false;
        }
        hudDragging = false;
        HudSettings.save();
        return true;
    }

    /**
     * Closing clears a drag that never saw its release and saves both HUD and ore HUD settings.
     */
    public static void onHudEditorClose() {
        hudDragging = false;
        HudSettings.save();
        OreHudSettings.save();
    }

    /**
     * Alpha comes from the opacity clamped to 0 to 0.95 and scaled to 255 over a fixed dark RGB:
     * 0.5 gives 128 (0x80), and 1.0 is held at 0.95, i.e. 242.
     */
    private static int hudBackgroundColor() {
        int alpha = (int) Math.round(Math.max(0, Math.min(0.95, HudSettings.opacity())) * 255.0);
        return (alpha << 24) | 0x14171C;
    }

    /**
     * Draws a button and registers its hitbox with the given action and optional value; the active
     * one gets a lighter fill and a 2 px accent underline.
     */
    private static void drawTopButton(Object context, int x, int y, int w, int h, String label, boolean active, Action action, String value) throws Exception {
        fill(context, x, y, x + w, y + h, active ? 0xFF3A424D : PANEL_ALT);
        if (active) {
            fill(context, x, y + h - 2, x + w, y + h, ACCENT);
        }
        drawText(context, label, x + 7, y + 6, active ? TEXT : MUTED);
        hitboxes.add(new Hitbox(x, y, w, h, action, value));
    }

    /**
     * Card layout: title at the top in muted colour, value 23 px lower in the caller's colour;
     * width and height come from the caller.
     */
    private static void drawCard(Object context, int x, int y, int w, int h, String title, String value, int valueColor) throws Exception {
        fill(context, x, y, x + w, y + h, PANEL_ALT);
        drawText(context, title, x + 8, y + 7, MUTED);
        drawText(context, value, x + 8, y + 23, valueColor);
    }

    /**
     * fill and drawText are thin wrappers so every drawing call in this class goes through
     * DirectRenderBridge with the same argument order.
     */
    private static void fill(Object context, int x1, int y1, int x2, int y2, int color) {
        DirectRenderBridge.fill(context, x1, y1, x2, y2, color);
    }

    private static void drawText(Object context, String text, int x, int y, int color) {
        DirectRenderBridge.drawText(context, text, x, y, color);
    }

    /**
     * ACTIVE_JOB counts only the given job's active time, any other mode uses the whole elapsed
     * session, so per-hour rates differ by mode; null data gives 0.
     */
    private static long sessionTimeFor(ProfileData data, Job job, long now) {
        if (data == null) {
            return 0;
        }
        return HudSettings.timeMode() == HudSettings.TimeMode.ACTIVE_JOB
                ? data.sessionActiveMillis(job, now)
                : data.sessionElapsedMillis(now);
    }

    /**
     * Whole numbers with German grouping, so 1234567 becomes '1.234.567'.
     */
    private static String formatLong(long value) {
        NumberFormat nf = NumberFormat.getIntegerInstance(Locale.GERMANY);
        nf.setGroupingUsed(true);
        return nf.format(value);
    }

    private static LocalDateTime currentHourStart() {
        return LocalDateTime.now().truncatedTo(ChronoUnit.HOURS);
    }

    /**
     * with(MONDAY) moves within the ISO week, so on a Sunday it returns the Monday six days
     * earlier and never a future date.
     */
    private static LocalDate currentWeekStart() {
        return LocalDate.now().with(DayOfWeek.MONDAY);
    }

    /**
     * For each unit, a selection that follows the current unit, is missing, or lies in the future
     * is set to now and follows again, while a past selection is left alone. It runs every frame
     * and before each navigation, so a followed hour, day, week, month or year rolls over on its
     * own.
     */
    private static void syncDashboardPeriodWithCalendar() {
        LocalDateTime realHour = currentHourStart();
        if (hourFollowCurrent || selectedDashboardHourStart == null || selectedDashboardHourStart.isAfter(realHour)) {
            selectedDashboardHourStart = realHour;
            hourFollowCurrent = true;
        }

        LocalDate realDay = LocalDate.now();
        if (dayFollowCurrent || selectedDashboardDay == null || selectedDashboardDay.isAfter(realDay)) {
            selectedDashboardDay = realDay;
            dayFollowCurrent = true;
        }

        LocalDate realWeek = currentWeekStart();
        if (weekFollowCurrent || selectedWeekStart == null || selectedWeekStart.isAfter(realWeek)) {
            selectedWeekStart = realWeek;
            weekFollowCurrent = true;
        }

        YearMonth realMonth = YearMonth.now();
        if (monthFollowCurrent || selectedMonth == null || selectedMonth.isAfter(realMonth)) {
            selectedMonth = realMonth;
            monthFollowCurrent = true;
        }

        int realYear = Year.now().getValue();
        if (yearFollowCurrent || selectedYear > realYear) {
            selectedYear = realYear;
            yearFollowCurrent = true;
        }
    }

    /**
     * Only the unit of the active period is reset; the other units keep their own selections, and
     * ALL changes nothing.
     */
    private static void resetDashboardPeriodToCurrent() {
        switch (period) {
            case HOUR -> {
                selectedDashboardHourStart = currentHourStart();
                hourFollowCurrent = true;
            }
            case DAY -> {
                selectedDashboardDay = LocalDate.now();
                dayFollowCurrent = true;
            }
            case WEEK -> {
                selectedWeekStart = currentWeekStart();
                weekFollowCurrent = true;
            }
            case MONTH -> {
                selectedMonth = YearMonth.now();
                monthFollowCurrent = true;
            }
            case YEAR -> {
                selectedYear = Year.now().getValue();
                yearFollowCurrent = true;
            }
            default -> {
            }
        }
    }

    /**
     * Moves the active unit's selection by direction but never past the current unit, then follows
     * only if it ends on the current unit. Next on the current week leaves it there and still
     * following; previous on today selects yesterday and stops following. A direction of 0 does
     * nothing.
     */
    private static void navigateDashboardPeriod(int direction) {
        if (direction == 0) {
            return;
        }
        syncDashboardPeriodWithCalendar();
        switch (period) {
            case HOUR -> {
                LocalDateTime current = currentHourStart();
                LocalDateTime target = selectedDashboardHourStart.plusHours(direction);
                if (!target.isAfter(current)) {
                    selectedDashboardHourStart = target;
                }
                hourFollowCurrent = selectedDashboardHourStart.equals(current);
            }
            case DAY -> {
                LocalDate current = LocalDate.now();
                LocalDate target = selectedDashboardDay.plusDays(direction);
                if (!target.isAfter(current)) {
                    selectedDashboardDay = target;
                }
                dayFollowCurrent = selectedDashboardDay.equals(current);
            }
            case WEEK -> {
                LocalDate current = currentWeekStart();
                LocalDate target = selectedWeekStart.plusWeeks(direction);
                if (!target.isAfter(current)) {
                    selectedWeekStart = target;
                }
                weekFollowCurrent = selectedWeekStart.equals(current);
            }
            case MONTH -> {
                YearMonth current = YearMonth.now();
                YearMonth target = selectedMonth.plusMonths(direction);
                if (!target.isAfter(current)) {
                    selectedMonth = target;
                }
                monthFollowCurrent = selectedMonth.equals(current);
            }
            case YEAR -> {
                int current = Year.now().getValue();
                int target = selectedYear + direction;
                if (target <= current) {
                    selectedYear = target;
                }
                yearFollowCurrent = selectedYear == current;
            }
            default -> {
            }
        }
    }

    /**
     * Returns one instant inside the selected unit, in the system zone: 30 minutes into the hour,
     * or 12:00 on the day, on the week's Monday, on the 1st of the month or on January 1st. ALL
     * returns the fallback, which callers pass as the current time.
     */
    private static long dashboardAggregateAnchorMillis(Period period, long fallback) {
        ZoneId zone = ZoneId.systemDefault();
        return switch (period) {
            case HOUR -> selectedDashboardHourStart.plusMinutes(30).atZone(zone).toInstant().toEpochMilli();
            case DAY -> selectedDashboardDay.atTime(12, 0).atZone(zone).toInstant().toEpochMilli();
            case WEEK -> selectedWeekStart.atTime(12, 0).atZone(zone).toInstant().toEpochMilli();
            case MONTH -> selectedMonth.atDay(1).atTime(12, 0).atZone(zone).toInstant().toEpochMilli();
            case YEAR -> LocalDate.of(selectedYear, 1, 1).atTime(12, 0).atZone(zone).toInstant().toEpochMilli();
            case ALL -> fallback;
        };
    }

    /**
     * Formats the selected unit for cards and the navigator; a week reads 'KW' plus its ISO week
     * number, then Monday to Sunday, and a month uses its German name with the year.
     */
    private static String dashboardPeriodLabel(Period period) {
        return switch (period) {
            case HOUR -> selectedDashboardHourStart.format(
                    DateTimeFormatter.ofPattern("dd.MM.yyyy · HH:00–HH:59"));
            case DAY -> selectedDashboardDay.format(
                    DateTimeFormatter.ofPattern("dd.MM.yyyy"));
            case WEEK -> {
                LocalDate end = selectedWeekStart.plusDays(6);
                int week = selectedWeekStart.get(WeekFields.ISO.weekOfWeekBasedYear());
                yield "KW " + week + " · " + selectedWeekStart.format(DateTimeFormatter.ofPattern("dd.MM."))
                        + "–" + end.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
            }
            case MONTH -> selectedMonth.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.GERMANY));
            case YEAR -> Integer.toString(selectedYear);
            case ALL -> "Seit Beginn";
        };
    }

    /**
     * Draws previous, current and next buttons for the active period plus the period label; ALL
     * gets no navigator and returns before drawing anything. The current button is highlighted
     * while the selection is on the running unit.
     */
    private static void renderDashboardPeriodNavigator(Object context, int w, int y) throws Exception {
        syncDashboardPeriodWithCalendar();
        String prevLabel;
        String currentLabel;
        String nextLabel;
        boolean atCurrent;
        switch (period) {
            case HOUR -> {
                prevLabel = "< Stunde";
                currentLabel = "Diese Stunde";
                nextLabel = "Stunde >";
                atCurrent = selectedDashboardHourStart.equals(currentHourStart());
            }
            case DAY -> {
                prevLabel = "< Tag";
                currentLabel = "Heute";
                nextLabel = "Tag >";
                atCurrent = selectedDashboardDay.equals(LocalDate.now());
            }
            case WEEK -> {
                prevLabel = "< Woche";
                currentLabel = "Diese Woche";
                nextLabel = "Woche >";
                atCurrent = selectedWeekStart.equals(currentWeekStart());
            }
            case MONTH -> {
                prevLabel = "< Monat";
                currentLabel = "Dieser Monat";
                nextLabel = "Monat >";
                atCurrent = selectedMonth.equals(YearMonth.now());
            }
            case YEAR -> {
                prevLabel = "< Jahr";
                currentLabel = "Dieses Jahr";
                nextLabel = "Jahr >";
                atCurrent = selectedYear == Year.now().getValue();
            }
            default -> {
                return;
            }
        }

        // Button widths per period are fixed to fit their German labels; the label text starts 14
        // px after the last button.
        int prevW;
        int currentW;
        int nextW;
        if (period == Period.HOUR) {
            prevW = 78;
            currentW = 98;
            nextW = 78;
        } else if (period == Period.MONTH) {
            prevW = 76;
            currentW = 92;
            nextW = 76;
        } else if (period == Period.DAY) {
            prevW = 62;
            currentW = 62;
            nextW = 62;
        } else {
            prevW = 70;
            currentW = 86;
            nextW = 70;
        }
        int x = 18;
        drawTopButton(context, x, y, prevW, 20, prevLabel, false, Action.DASH_PERIOD_PREV, null);
        x += prevW + 4;
        drawTopButton(context, x, y, currentW, 20, currentLabel, atCurrent, Action.DASH_PERIOD_CURRENT, null);
        x += currentW + 4;
        drawTopButton(context, x, y, nextW, 20, nextLabel, false, Action.DASH_PERIOD_NEXT, null);
        x += nextW + 14;
        drawText(context, dashboardPeriodLabel(period), x, y + 6, TEXT);
    }

    /**
     * MONEY gets a dollar suffix and every other metric an XP suffix, both shortened by compact.
     */
    private static String formatValue(double value, Metric metric) {
        return metric == Metric.MONEY ? formatMoney(value) : formatXp(value);
    }

    private static String formatMoney(double value) {
        return compact(value) + " $";
    }

    private static String formatXp(double value) {
        return compact(value) + " XP";
    }

    /**
     * Up to two decimals with German grouping and separators, so 1234.5 becomes '1.234,5 $'.
     */
    private static String formatHudMoney(double value) {
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.GERMANY);
        nf.setGroupingUsed(true);
        nf.setMinimumFractionDigits(0);
        nf.setMaximumFractionDigits(2);
        return nf.format(value) + " $";
    }

    /**
     * Always exactly two decimals, so 12.5 becomes '12,50 XP'.
     */
    private static String formatHudXp(double value) {
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.GERMANY);
        nf.setGroupingUsed(true);
        nf.setMinimumFractionDigits(2);
        nf.setMaximumFractionDigits(2);
        return nf.format(value) + " XP";
    }

    /**
     * Short form for narrow chart slots: 2,345,000 becomes '2,3M' and 1,500 becomes '1,5k' without
     * a unit; below 1,000 the unit is attached and values under 100 keep one decimal, so 85.26
     * money becomes '85,3$' and 450 XP becomes '450XP'.
     */
    private static String formatChartLabel(double value, Metric metric) {
        double abs = Math.abs(value);
        String unit = metric == Metric.MONEY ? "$" : "XP";
        if (abs >= 1_000_000_000.0) {
            return decimal(value / 1_000_000_000.0, 1) + "Mrd";
        }
        if (abs >= 1_000_000.0) {
            return decimal(value / 1_000_000.0, 1) + "M";
        }
        if (abs >= 1_000.0) {
            return decimal(value / 1_000.0, 1) + "k";
        }
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.GERMANY);
        nf.setGroupingUsed(false);
        nf.setMinimumFractionDigits(0);
        nf.setMaximumFractionDigits(abs < 100 ? 1 : 0);
        String suffix = slotLabelCanCarryUnit(value) ? unit : "";
        return nf.format(value) + suffix;
    }

    private static boolean slotLabelCanCarryUnit(double value) {
        return Math.abs(value) < 1_000.0;
    }

    /**
     * Two-decimal millions and billions, one-decimal thousands: 1,234,567 becomes '1,23 Mio.' and
     * 12,345 becomes '12,3 Tsd.'; below 1,000 values under 100 keep two decimals (42.567 becomes
     * '42,57') and larger ones none (250.4 becomes '250').
     */
    private static String compact(double value) {
        double abs = Math.abs(value);
        if (abs >= 1_000_000_000.0) {
            return decimal(value / 1_000_000_000.0, 2) + " Mrd.";
        }
        if (abs >= 1_000_000.0) {
            return decimal(value / 1_000_000.0, 2) + " Mio.";
        }
        if (abs >= 1_000.0) {
            return decimal(value / 1_000.0, 1) + " Tsd.";
        }
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.GERMANY);
        nf.setMaximumFractionDigits(abs < 100 ? 2 : 0);
        return nf.format(value);
    }

    /**
     * Formats with German separators, dropping trailing zeros up to the given number of decimals.
     */
    private static String decimal(double value, int digits) {
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.GERMANY);
        nf.setMinimumFractionDigits(0);
        nf.setMaximumFractionDigits(digits);
        return nf.format(value);
    }

    private static String oneDecimal(double value) {
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.GERMANY);
        nf.setMinimumFractionDigits(1);
        nf.setMaximumFractionDigits(1);
        return nf.format(value);
    }

    private static String twoDecimals(double value) {
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.GERMANY);
        nf.setMinimumFractionDigits(2);
        nf.setMaximumFractionDigits(2);
        return nf.format(value);
    }

    /**
     * Hours and zero-padded minutes once at least an hour has passed, otherwise minutes and
     * zero-padded seconds: 3,725,000 ms becomes '1h 02m' and 65,000 ms '1m 05s'; negative input
     * shows '0m 00s'.
     */
    private static String formatDuration(long millis) {
        long totalSeconds = Math.max(0, millis / 1000);
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return hours + "h " + String.format(Locale.ROOT, "%02dm", minutes);
        }
        return minutes + "m " + String.format(Locale.ROOT, "%02ds", seconds);
    }

    /**
     * Any time of 0 or less is shown as 'wartet'; otherwise day, month and time of day in the
     * system zone, without the year.
     */
    private static String formatDateTime(long millis) {
        if (millis <= 0) {
            return "wartet";
        }
        return Instant.ofEpochMilli(millis)
                .atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("dd.MM. HH:mm"));
    }

    /**
     * Pages of the main menu; anything not DASHBOARD or SESSIONS is drawn as the day chart.
     */
    private enum Page { DASHBOARD, SESSIONS, DAY_CHART }

    /**
     * Click actions of the main menu; PERIOD, METRIC, DAY_HOUR and SESSION_JOB read the hitbox
     * value, the rest ignore it.
     */
    private enum Action {
        PAGE_DASHBOARD,
        PAGE_SESSIONS,
        PAGE_DAY_CHART,
        TOGGLE_HUD,
        EDIT_HUD,
        RESET_SESSION,
        PERIOD,
        DASH_PERIOD_PREV,
        DASH_PERIOD_CURRENT,
        DASH_PERIOD_NEXT,
        METRIC,
        DAY_PREV,
        DAY_TODAY,
        DAY_NEXT,
        DAY_HOUR,
        SESSION_JOB,
    }


    /**
     * Click actions of the HUD editor, each handled by one case in hudEditorMouseClicked; the
     * AVG_STEP constants map to refresh steps 0 to 5.
     */
    private enum EditorAction {
        SCALE_DOWN,
        SCALE_UP,
        OPACITY_DOWN,
        OPACITY_UP,
        HIDE_DOWN,
        HIDE_UP,
        HIDE_NEVER,
        TIME_MODE_TOGGLE,
        RESET_ALL,
        SHOW_JOB,
        SHOW_LEVEL,
        SHOW_PROGRESS,
        SHOW_SESSION_MONEY,
        SHOW_SESSION_XP,
        SHOW_AVG_MONEY,
        SHOW_AVG_XP,
        SHOW_TIME,
        AVG_STEP_0,
        AVG_STEP_1,
        AVG_STEP_2,
        AVG_STEP_3,
        AVG_STEP_4,
        AVG_STEP_5,
        SESSION_RESET_DOWN,
        SESSION_RESET_UP,
        SESSION_RESET_OFF,
        SESSION_START_ON_JOB,
    }

    /**
     * Rectangle in logical coordinates with half-open bounds: with x = 18 and w = 92 a point hits
     * when 18 ≤ mx < 110, so adjacent buttons never both match on their shared edge.
     */
    private record Hitbox(int x, int y, int w, int h, Action action, String value) {
        boolean contains(double mx, double my) {
            return mx >= x && my >= y && mx < x + w && my < y + h;
        }
    }

    private record EditorHitbox(int x, int y, int w, int h, EditorAction action) {
        boolean contains(double mx, double my) {
            return mx >= x && my >= y && mx < x + w && my < y + h;
        }
    }
}
