/*
 * Runs the start-up loading screen: init prepares save storage, key repeat and the background art,
 * then starts a worker thread whose run method reads the text tables and sprite sets from resource
 * stores into the shared GameState. The worker and the frame loop share phase, tick, loadStep,
 * loadTotal and waitFrames. run moves between steps with startPhase, update reads phase to choose
 * a scene change, notice or error view, and draw reads it to choose the progress message. Phase 0
 * pre-creates classes and moves to 1 (loading). Phase 2 fetches savedData, 3 shows errors, 4 hands
 * over to the start scene and 5 shows a version-up notice.
 */
package app.game;

import data.Affinity;
import data.AffinityGroup;
import data.Building;
import data.Investment;
import data.Card;
import data.Category;
import data.Character;
import data.ExcursionEvent;
import data.Item;
import data.Perk;
import data.Ranking;
import data.Region;
import game2.GameState;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import kairo.android.io.Network;
import kairo.android.io.Resources;
import kairo.android.io.Resources2;
import kairo.android.ui.Canvas;
import kairo.android.ui.Component;
import kairo.android.ui.InputManager;
import kairo.android.ui.MessageDialog;
import kairo.android.ui.Painter;
import kairo.android.util.Archive;
import kairo.android.util.Stream;
import kairo.android.util.Strings;
import kairo.android.util.Text;
import kairo.core.app.Settings;

/**
 * ブートフォーム
 * ゲーム起動時のデータロード演出を担当。
 */
public final class BootForm extends BasePanel implements Runnable {

    /**
     * Animation counter advanced once per drawProgress call; frame / 8 % 2 flips the background
     * frame every 8 draws, e.g. draws 0–7 show frame 0 and 8–15 show frame 1.
     */
    private int frame;

    /**
     * Text returned by gameData.fetch in phase 2, null otherwise; its second newline-separated
     * line is read as a number, and a value above 100 sends the boot to the version-up notice
     * (phase 5) instead of the start scene.
     */
    private byte[] savedData;

    /**
     * Message shown in phase 3; run sets it just before switching to that phase.
     */
    private String errorMessage;
    /**
     * View built from errorMessage once mainPainter exists; while it is non-null, each phase 3
     * update only advances the scene manager.
     */
    private BusRouteView errorView;
    /**
     * Worker running run; run clears it in its finally block, so null means loading has ended or
     * not begun.
     */
    private Thread loadThread;
    /**
     * Exception that sent run into phase 3; only the resource loading branch also prints it.
     */
    private Exception loadError;
    private Painter background;
    private GameState gameData;
    private InputManager input;
    private Config sceneManager;
    /**
     * Progress bar denominator. run zeroes it on entry, so the bar stays hidden until the resource
     * branch sets it to 30.
     */
    private int loadTotal;
    /**
     * Progress bar numerator; the thirty increments in the resource branch bring it level with
     * loadTotal, i.e. a full-width bar.
     */
    private int loadStep;
    /**
     * Frames of the post-load pause still left, counted down by run every 50 ms; while above zero,
     * draw stops adding dots and shows background index 1 at frame 2.
     */
    private int waitFrames;

    /**
     * Pair of indexes into GameState.levelIds per phase, passed to setLevels by startPhase;
     * indexed by phase number, so it needs an entry for each of phases 0 to 5.
     */
    private static final int[][] frameSteps = { {0,0}, {0,0}, {0,0}, {0,0}, {0,0}, {0,0} };
    /**
     * Current boot step: 0 preparing, 1 loading resources, 2 fetching savedData, 3 showing an
     * error, 4 handing over to the start scene, 5 showing the version-up notice. Written by the
     * worker and read by update and draw.
     */
    private int phase;
    /**
     * Counter cycling 0..15 in update and reset by startPhase; draw turns it into up to three
     * trailing dots.
     */
    private int tick;

    public BootForm() {
        super(0);
    }

    /**
     * Applies the level pair for planId, then records the phase and restarts tick so the dot
     * animation begins again from no dots.
     */
    private void startPhase(int planId) {
        int[] s = frameSteps[planId];
        setLevels(GameState.levelIds[s[0]], GameState.levelIds[s[1]]);
        phase = planId;
        tick = 0;
    }

    @Override
    public final void draw(Canvas canvas) {
        super.draw(canvas);

        //背景色でクリア
        canvas.setColor(Canvas.rgb(0x33,0x00,0xFF));
        // Fills the whole display, not just the centred 240-pixel area, so nothing from earlier
        // frames shows around it.
        canvas.fillRect(0.0F, 0.0F, Display.getWidth(), Display.getHeight());

        //描画位置オフセット
        int xOff = (Display.getWidth() - 240) / 2;
        // Centres a 240-pixel square: e.g. a 480×320 display gives xOff 120 and yOff 40, and later
        // coordinates are relative to that corner.
        int yOff = (Display.getHeight() - 240) / 2;
        canvas.translate(xOff, yOff);

        //各フェーズのUI描画
        int ofs;
        if (phase == 1) {   //初期化中
            String msg = Strings.get("ｱﾌﾟﾘ起動中");
            // One dot is added for each multiple of 4 below tick: tick 0–4 gives none, 5–8 one,
            // 9–12 two and 13–15 three. The loop breaks at once while waitFrames is positive, so
            // the post-load pause shows the bare message.
            for (ofs = 4; ofs < tick; ofs += 4) {
                if (waitFrames > 0)
                    break;

                msg = msg + ".";
            }
            // The bar uses the worker's live counters; while loadTotal is still 0, drawProgress
            // skips the bar.
            drawProgress(canvas, msg, loadStep, loadTotal);
        }
        else if (phase == 2) {   //認証中
            String msg = Strings.get("認証中");
            for (ofs = 4; ofs < tick; ofs += 4) {
                if (waitFrames > 0)
                    break;

                msg = msg + ".";
            }
            // Total 0 makes drawProgress skip the bar, since this step has no step count.
            drawProgress(canvas, msg, 0, 0);
        }

        //描画位置戻す
        canvas.translate(0, 0);
    }


    @Override
    public final boolean init() {
        super.init();

        // These singletons are used both by update and by the worker, so they are fetched before
        // the thread starts at the end of init.
        gameData = GameState.getInstance();
        input = InputManager.getInstance();
        sceneManager = Config.getInstance();

        // Drops presses made before boot, so they cannot skip the post-load pause or toggle debug
        // mode.
        input.clear();

        //セーブデータがない場合新規作成
        if (!gameData.hasSave()) {
            // Store 0 gets five records, one of 2048 and four of 102400, before createNew and the
            // first save write the fresh state.
            Resources res = Resources.open(0);
            //ローカルセーブデータの作成
            res.addRecord(2048);
            res.addRecord(102400);
            res.addRecord(102400);
            res.addRecord(102400);
            res.addRecord(102400);
            gameData.createNew();
            gameData.save();
        }

        // Held keys repeat after 10 updates, then every 4.
        input.setRepeatDelay(10);
        input.setRepeatInterval(4);

        //バックグランドの登録
        background = new Painter();
        // Backdrop painter from load.dat; drawProgress draws it with index 0 for the animated
        // background and index 1 for the overlay.
        background.load(Resources2.load(3, false, "load.dat"));

        frame = 0;
        waitFrames = 0;

        // Puts phase at 0 and tick at 0 before the worker starts, since run only does its
        // preparation step when it finds phase 0.
        startPhase(0);

        errorMessage = null;
        savedData = null;

        //スレッド開始
        loadThread = new Thread(this);
        // Loading runs off the frame loop so draw and update keep animating; from here both
        // threads touch phase and the progress fields.
        loadThread.start();

        return true;
    }

    @Override
    public final boolean update() throws IOException, InterruptedException {

        //基底クラスの更新（必須）
        super.update();

        //背景の更新
        if(background != null){
            // Advances the background's first frame each update; the null check covers the state
            // after destroy.
            background.frames[0].update();
        }

        // Key code 2 toggles Settings.debugMode on each press.
        if (input.isPressed(2) )
            Settings.debugMode = !Settings.debugMode;

        // Wraps at 16 so draw's dot count cycles, e.g. 15 becomes 0.
        tick = (tick + 1) % 16;
        // Once errorView exists the scene manager is just advanced. If mainPainter is loaded, a
        // named view is built and shown first; without it, a MessageDialog carries errorMessage
        // instead. Each path returns before the 50 ms sleep.
        if (phase == 3) {   //エラー表示
            if (errorView != null) {
                //画面遷移処理
                return sceneManager.advance();
            }
            else if (gameData.mainPainter != null) {
                errorView = BusRouteView.createNamed(errorMessage);
                return sceneManager.showView(errorView);
            }
            else {
                if (Network.getStatus() == -1) {
                    MessageDialog d = new MessageDialog(0, "ｴﾗｰ");
                    d.setMessage(errorMessage);
                    d.show();
                } else {
                    MessageDialog d = new MessageDialog(0, "ｴﾗｰ");
                    d.setMessage(errorMessage);
                    d.show();
                }
                //画面遷移処理
                return sceneManager.advance();
            }
        }
        else if (phase == 5) {
            // The version-up notice stays up; each update only advances the scene manager.
            return sceneManager.advance();
        }
        // Phases 3 and 5 have already returned, so this runs only for phase 4. With no fetched
        // data the start scene is entered directly; otherwise the second line of savedData
        // decides.
        if (phase == 4) {
            if (savedData == null) {
                sceneManager.changeScene(gameData.startScene);
            } else {
                String[] res = Text.split(new String(savedData), "\n");
                // res[1] must exist and be an integer; shorter or non-numeric text throws a
                // runtime exception out of update, unlike run's own check, which falls back to no
                // pause.
                int lastLevel = Integer.parseInt(res[1]);

                //2行目の値が100を超える場合はバージョンアップの案内へ
                if (lastLevel > 100) {
                    // Counter 5 is set to 1 and saved before the notice; phase 0 of the next boot
                    // decrements it, so it reads 0 there.
                    gameData.saveData.counters[5] = 1;
                    gameData.save();

                    String msg = "ｱﾌﾟﾘのﾊﾞｰｼﾞｮﾝｱｯﾌﾟを行います";
                    sceneManager.showView(BusRouteView.createNamed(msg));

                    // Phase 5 makes later updates only advance the scene manager.
                    startPhase(5);
                } else {
                    sceneManager.changeScene(gameData.startScene);
                }
            }
        }
        // Sleeps the calling thread 50 ms per update in phases 0, 1, 2 and 4, so a full 16-tick
        // dot cycle lasts at least 800 ms.
        Thread.sleep(50);

        return true;
    }

    /**
     * 破棄処理
     */
    @Override
    public final boolean destroy() {
        super.destroy();
        // Releases the backdrop painter and clears the field; update checks for null, so a later
        // update skips the background.
        if (background != null) {
            background.release();
        }
        background = null;

        return true;
    }

    @Override
    public final void run() {
        // Zeroed first so draw hides the bar until the resource step sets real values.
        loadTotal = 0;
        loadStep = 0;
        try {
            // Preparation runs only from the phase 0 that init sets.
            if (phase == 0) {
                //クラスの事前生成
                new BusRouteView();
                new BusRouteView();
                new Counter();
                new battle.Cell();
                new battle.Unit(null);
                new battle.Stage(0);
                new battle.Tile(null, 0, 0, 0);
                new dialogs.TextInputPanel();
                new Component();
                new battle.Cell();
                new battle.MapLayer(null,0,0,0);
                new battle.Facility(null);
                try {
                    // Counter 0 is raised to at least 100 and saved: e.g. 37 becomes 100, while
                    // 150 stays as it is.
                    int chara = gameData.saveData.counters[0];
                    if (chara < 100) {
                        gameData.saveData.counters[0] = 100;
                        gameData.save();
                    }

                    // Counter 5 drops by one on each boot and is saved at once; phase 2 resets it
                    // to 30 and the version-up path sets it to 1.
                    gameData.saveData.counters[5]--;
                    gameData.save();

                    //ロード開始
                    startPhase(1);
                } catch (Exception e) {
                    loadError = e;

                    // The message is set before startPhase(3) because update shows it as soon as
                    // it sees phase 3.
                    errorMessage = "読み込みに失敗しました。";

                    //エラー演出を開始
                    startPhase(3);
                    // Returning here skips loading; the finally block still clears loadThread.
                    return;
                }
            }

            //認証
            if (phase == 2) {
                try {
                    // The fetched text is kept for the version checks in run and update. Counter 5
                    // is then reset to 30 and saved, and loading continues in phase 1.
                    savedData = gameData.fetch("-1", "0");

                    gameData.saveData.counters[5] = 30;
                    gameData.save();

                    startPhase(1);
                } catch (Exception e) {
                    loadError = e;
                    // The message comes from GameState.lastError rather than fixed text.
                    errorMessage = GameState.lastError();

                    //エラー演出を開始
                    startPhase(3);
                    return;
                }
            }

            //リソース読み込み
            if (phase == 1) {
                try {
                    // 30 equals the number of loadStep increments below, so the bar ends at full
                    // width (step * 70 / total = 70 px); after 15 steps it is 35 px wide.
                    loadTotal = 30;
                    loadStep = 0;

                    if (gameData.mainPainter != null) {
                        gameData.mainPainter.release();
                    }
                    // First record of store 1 holds the archive that the text tables below are
                    // read from; the archive is closed in the finally block that follows the table
                    // loading.
                    byte[] imageBytes = Resources.open(1).getRecord(0);

                    loadStep++;

                    Archive archive = null;
                    try {
                        archive = new Archive(imageBytes);

                        InputStream is;

                        //マニュアル
                        is = null;
                        try {
                            is = archive.open("manual.txt");
                            byte[] b = Stream.readAll(is);
                            // Manual text is split on '|' into separate entries.
                            gameData.manualLines = Text.split(
                                    new String(b), "|");
                        } finally {
                            // Each text stream is closed in its own finally, so a read error still
                            // releases it before the outer catch moves to phase 3.
                            if (is != null) {
                                is.close();
                            }
                        }

                        loadStep++;

                        //会話テキスト
                        is = null;
                        try {
                            is = archive.open("talk.txt");
                            byte[] b = Stream.readAll(is);
                            GameState.talkTexts = Text.split(
                                    new String(b), "|");
                        } finally {
                            if (is != null) {
                                is.close();
                            }
                        }

                        loadStep++;

                        //ニュース一覧
                        is = null;
                        try {
                            is = archive.open("news.txt");
                            byte[] b = Stream.readAll(is);
                            String[] lines = Text.split(new String(b), "|");
                            // Three parallel arrays share one index per news entry. Each '|'
                            // record is split by tabs into id, title and body, e.g.
                            // "12\tTitle\tBody" gives id 12; a record with fewer than three fields
                            // or a non-numeric id throws and ends loading in phase 3.
                            gameData.newsIds = new int[lines.length];
                            gameData.newsTitles = new String[lines.length];
                            gameData.newsBodies = new String[lines.length];
                            for (int i = 0; i < lines.length; i++) {
                                String[] fields = Text.split(
                                        lines[i], "\t");
                                gameData.newsIds[i] = Integer.parseInt(fields[0]);
                                gameData.newsTitles[i] = fields[1];
                                gameData.newsBodies[i] = fields[2];
                            }
                        } finally {
                            if (is != null) {
                                is.close();
                            }
                        }

                        loadStep++;

                        //イベントデータ
                        Vector events = new Vector();
                        String[] info = Text.readLines(archive, "events.txt", false);
                        gameData.events = new Affinity[info.length];
                        for (int i = 0; i < info.length; i++) {
                            gameData.events[i] = new Affinity(info[i]);
                            // An event joins eventsFiltered when its own grid is empty, or when
                            // the first event's grid is empty or starts with a nonzero cell;
                            // insertion order is kept.
                            if (gameData.events[i].grid.length == 0 ||
                                    gameData.events[0].grid.length == 0 ||
                                    gameData.events[0].grid[0][0] != 0) {
                                events.addElement(gameData.events[i]);
                            }
                        }

                        // The resolveAll result (kind 3) replaces the array. eventsFiltered is
                        // copied from the Vector filled in the loop above, so it holds the objects
                        // constructed there.
                        gameData.events = (Affinity[])GameState.resolveAll(
                                gameData.events, 3);
                        gameData.eventsFiltered = new Affinity[
                                events.size()];
                        for (int i = 0; i < gameData.eventsFiltered.length; i++) {
                            gameData.eventsFiltered[i] = (Affinity)
                                    events.elementAt(i);
                        }

                        loadStep++;

                        //イベントメッセージ
                        is = null;
                        try {
                            is = archive.open("evtmsgs.txt");
                            byte[] b = Stream.readAll(is);
                            gameData.eventMessages = Text.split(new String(b), "|");
                        } finally {
                            if (is != null) {
                                is.close();
                            }
                        }

                        loadStep++;

                        //文字列テーブル
                        is = null;
                        try {
                            is = archive.open("strtbl.txt");
                            byte[] b = Stream.readAll(is);
                            // The string table is split on newlines, not '|', and stored
                            // statically on Affinity.
                            Affinity.names = Text.split(
                                    new String(b), "\n");
                        } finally {
                            if (is != null) {
                                is.close();
                            }
                        }

                        loadStep++;

                        //キャラ定義データ
                        gameData.charaDefs = Text.readLines(archive, "charas.txt", false);
                        gameData.characters = new Character[gameData.charaDefs.length];
                        for (int i = 0; i < gameData.charaDefs.length; i++) {
                            // Each character receives its line index as its id.
                            gameData.characters[i] = new Character(i, gameData.charaDefs[i]);
                        }

                        gameData.characters = (Character[])GameState.resolveAll(
                                gameData.characters, 1);

                        //プレイヤーIDの設定
                        for (int i = 0; i < gameData.characters.length; i++) {
                            if (gameData.characters[i].hasFlag(256)) {
                                GameState.playerIndex = i;
                                break;
                            }
                        }

                        loadStep++;

                        //チップデータ
                        String[] chips = Text.readLines(archive, "chips.txt", false);
                        gameData.buildings = new Building[chips.length];
                        for (int i = 0; i < gameData.buildings.length; i++) {
                            gameData.buildings[i] = new Building(i, chips[i]);
                        }
                        gameData.buildings = (Building[])GameState.resolveAll(
                                gameData.buildings, 2);

                        //建設可能リスト
                        Vector buildable = new Vector();
                        for (int i = 0; i < gameData.buildings.length; i++) {
                            // Null entries are skipped; buildable ids are those whose building has
                            // flag 16384, collected in ascending order.
                            if (gameData.buildings[i] != null &&
                                    gameData.buildings[i].hasFlag(16384)) {
                                buildable.addElement(new Integer(i));
                            }
                        }
                        gameData.buildableIds = GameState.toIntArray(buildable);

                        //建設可能インデックス
                        gameData.buildableIndex = new int[
                                gameData.buildings.length];
                        // Inverse lookup from building id to position in buildableIds, -1 for the
                        // rest: with buildableIds {3, 7}, id 3 maps to 0, id 7 to 1 and every
                        // other id to -1.
                        for (int i = 0; i < gameData.buildableIndex.length; i++) {
                            gameData.buildableIndex[i] = -1;
                        }
                        for (int i = 0; i < gameData.buildableIds.length; i++) {
                            gameData.buildableIndex[
                                    gameData.buildableIds[i]] = i;
                        }

                        loadStep++;

                        //国データ
                        String[] countries = Text.readLines(
                                archive, "countries.txt", false);
                        gameData.countries = new Card[countries.length];
                        for (int i = 0; i < gameData.countries.length; i++) {
                            gameData.countries[i] = new Card(
                                    countries[i]);
                        }
                        gameData.countries = (Card[])GameState.resolveAll(
                                gameData.countries, 5);

                        loadStep++;

                        //エリアデータ
                        String[] areas = Text.readLines(archive, "areas.txt", false);
                        gameData.areas = new Region[areas.length];
                        for (int i = 0; i < gameData.areas.length; i++) {
                            gameData.areas[i] = new Region(areas[i]);
                        }
                        gameData.areas = (Region[])GameState.resolveAll(gameData.areas, 6);

                        loadStep++;

                        //アイテムデータ
                        String[] items = Text.readLines(archive, "items.txt", false);
                        gameData.items = new Item[items.length];
                        for (int i = 0; i < items.length; i++) {
                            gameData.items[i] = new Item(i, items[i]);
                        }
                        gameData.items = (Item[])GameState.resolveAll(gameData.items, 4);

                        loadStep++;

                        //エクスカーションイベントデータ
                        String[] excursionEvents = Text.readLines(
                                archive, "excursionEvents.txt", false);
                        // Excursions, categories aside, and the investment, affinity, perk and
                        // ranking tables below are built straight from their lines without a
                        // resolveAll pass.
                        gameData.excursions = new ExcursionEvent[excursionEvents.length];
                        for (int i = 0; i < excursionEvents.length; i++) {
                            gameData.excursions[i] = new ExcursionEvent(i, excursionEvents[i]);
                        }

                        loadStep++;

                        //カテゴリデータ
                        String[] categories = Text.readLines(
                                archive, "category.txt", false);
                        gameData.categories = new Category[categories.length];
                        for (int i = 0; i < categories.length; i++) {
                            gameData.categories[i] = new Category(i, categories[i]);
                        }
                        gameData.categories = (Category[])GameState.resolveAll(
                                gameData.categories, 0);

                        loadStep++;

                        //投資データ
                        String[] invests = Text.readLines(
                                archive, "invests.txt", false);
                        gameData.investments = new Investment[invests.length];
                        for (int i = 0; i < invests.length; i++) {
                            gameData.investments[i] = new Investment(i, invests[i]);
                        }

                        loadStep++;

                        //相性データ
                        String[] affinities = Text.readLines(
                                archive, "affinities.txt", false);
                        gameData.affinities = new AffinityGroup[
                                affinities.length];
                        for (int i = 0; i < affinities.length; i++) {
                            gameData.affinities[i] = new AffinityGroup(i, affinities[i]);
                        }

                        loadStep++;

                        //特典データ
                        String[] bonus = Text.readLines(archive, "bonus.txt", false);
                        gameData.perks = new Perk[bonus.length];
                        for (int i = 0; i < bonus.length; i++) {
                            gameData.perks[i] = new Perk(i, bonus[i]);
                        }

                        loadStep++;

                        //ランキングデータ
                        String[] rankings = Text.readLines(
                                archive, "ranking.txt", false);
                        gameData.rankings = new Ranking[rankings.length];
                        for (int i = 0; i < rankings.length; i++) {
                            gameData.rankings[i] = new Ranking(i, rankings[i]);
                        }
                    } finally {
                        if (archive != null) {
                            archive.close();
                        }
                    }

                    // Sprite sets come from store 1 by record number; each painter left from an
                    // earlier load is released before its replacement is created.
                    if (gameData.mainPainter != null) {
                        gameData.mainPainter.release();
                    }
                    gameData.mainPainter = new Painter();
                    gameData.mainPainter.load(Resources.load(1, 1));

                    loadStep++;

                    if (gameData.titlePainter != null) {
                        gameData.titlePainter.release();
                    }
                    gameData.titlePainter = new Painter();
                    gameData.titlePainter.load(Resources.load(1, 8));

                    loadStep++;

                    if (gameData.cityPainter != null) {
                        gameData.cityPainter.release();
                    }
                    gameData.cityPainter = new Painter();
                    gameData.cityPainter.load(Resources.load(1, 6));

                    loadStep++;

                    // The city painter receives a second load from record 16 without being
                    // recreated.
                    gameData.cityPainter.load(Resources.load(1, 16));

                    loadStep++;

                    if (gameData.busPainter != null) {
                        gameData.busPainter.release();
                    }
                    gameData.busPainter = new Painter();
                    gameData.busPainter.load(Resources.load(1, 7));

                    loadStep++;

                    if (gameData.routePainter != null) {
                        gameData.routePainter.release();
                    }
                    gameData.routePainter = new Painter();
                    gameData.routePainter.load(Resources.load(1, 10));
                    // For each route frame, the last entry in list 0 whose field 1 is 0 sets the
                    // offset to minus its field 7 (field 7 = 12 gives -12); frames with no such
                    // entry keep 0.
                    gameData.routeOffsets = new int[gameData.routePainter.frames.length];
                    for (int i = 0; i < gameData.routeOffsets.length; i++) {
                        int[][] entries = gameData.routePainter.frames[i].getEntries(0);
                        for (int j = 0; j < entries.length; j++) {
                            if (entries[j][1] == 0) {
                                gameData.routeOffsets[i] = -entries[j][7];
                            }
                        }
                    }

                    loadStep++;

                    if (gameData.stopPainter != null) {
                        gameData.stopPainter.release();
                    }
                    gameData.stopPainter = new Painter();
                    gameData.stopPainter.load(Resources.load(1, 11));

                    loadStep++;

                    if (gameData.vehiclePainter != null) {
                        gameData.vehiclePainter.release();
                    }
                    gameData.vehiclePainter = new Painter();
                    gameData.vehiclePainter.load(Resources.load(1, 5));

                    loadStep++;

                    if (gameData.panelPainter != null) {
                        gameData.panelPainter.release();
                    }
                    gameData.panelPainter = new Painter();
                    gameData.panelPainter.load(Resources.load(1, 12));

                    loadStep++;

                    if (gameData.vehiclePainter2 != null) {
                        gameData.vehiclePainter2.release();
                    }
                    gameData.vehiclePainter2 = new Painter();
                    // This painter comes from the vehicle2.dat file through Resources2, not from a
                    // store 1 record.
                    gameData.vehiclePainter2.load(Resources2.load(3, false, "vehicle2.dat"));

                    loadStep++;

                    // The extra painter is loaded only when noVehicles is false; otherwise any
                    // earlier painter stays, and the step is still counted.
                    if (!GameState.noVehicles) {

                        if (gameData.extraPainter != null) {
                            gameData.extraPainter.release();
                        }
                        gameData.extraPainter = new Painter();
                        gameData.extraPainter.load(Resources.load(1, 14));
                    }

                    loadStep++;

                    if (gameData.iconPainter != null) {
                        gameData.iconPainter.release();
                    }
                    gameData.iconPainter = new Painter();
                    gameData.iconPainter.load(Resources.load(1, 15));

                    loadStep++;
                    if (gameData.cursorPainter != null) {
                        gameData.cursorPainter.release();
                    }

                    gameData.cursorPainter = null;

                    //カーソル用パーツの表示設定
                    gameData.cursorPainter = new Painter();
                    // The cursor painter loads sprite data already held in
                    // GameState.spriteData[1][4], not a store record.
                    gameData.cursorPainter.load(GameState.spriteData[1][4]);

                    // Every hidden part gets state 0, and only those with nonzero ids also get
                    // frame -1; the shown loop runs after, so a part in both lists ends in state
                    // 1.
                    for(int i = 0; i < GameState.hiddenIds.length; ++i)
                    {
                        if(GameState.hiddenIds[i] != 0)
                            gameData.cursorPainter.parts[GameState.hiddenIds[i]].setFrame(-1);

                        gameData.cursorPainter.parts[GameState.hiddenIds[i]].setState(0);
                    }
                    for(int i = 0; i < GameState.shownIds.length; ++i) {
                        gameData.cursorPainter.parts[GameState.shownIds[i]].setState(1);
                    }
                    loadStep++;

                    PendingAction.reset();


                    //セーブ領域の初期化
                    if (gameData.saveData.blobs[0].length == 0) {
                        // Empty save blobs are sized to the loaded tables, one byte per character,
                        // country, building or item; blobs that already hold data keep their size.
                        gameData.saveData.blobs[0] = new byte[gameData.characters.length];
                    }

                    if (gameData.saveData.blobs[3].length == 0) {
                        gameData.saveData.blobs[3] = new byte[gameData.countries.length];
                        // In a fresh country blob the first country starts marked 1.
                        gameData.saveData.blobs[3][0] = 1;
                    }
                    if (gameData.saveData.blobs[4].length == 0) {
                        gameData.saveData.blobs[4] = new byte[gameData.buildings.length];
                    }
                    if (gameData.saveData.blobs[7].length == 0) {
                        gameData.saveData.blobs[7] = new byte[gameData.items.length];
                    }

                    //最終アクセス日時の読み込み
                    gameData.lastVisits = new long[gameData.countries.length];
                    // lastVisits holds one long per country, all zero when blob 6 is empty,
                    // otherwise read in order from it.
                    if (gameData.saveData.blobs[6].length > 0) {
                        ByteArrayInputStream is = null;
                        try {
                            is = new ByteArrayInputStream(
                                    gameData.saveData.blobs[6]);
                            for (int i = 0; i < gameData.lastVisits.length; i++) {
                                gameData.lastVisits[i] =
                                        Stream.readLong(is);
                            }
                        } finally {
                            if (is != null) {
                                is.close();
                            }
                        }
                    }

                    //プレイヤー特典の読み込み
                    if (gameData.saveData.blobs[1].length == 0) {
                        // With no saved perk data, each perk starts disabled at level 0, except
                        // perks with flag 2, which start at level 1 but still disabled.
                        for (int i = 0; i < gameData.perks.length; i++) {
                            Perk perk = gameData.perks[i];
                            perk.enabled = false;
                            perk.setLevel(0);
                            if (perk.hasFlag(2)) {
                                perk.setLevel(1);
                                perk.enabled = false;
                            }
                        }
                    } else {
                        ByteArrayInputStream is = new ByteArrayInputStream(
                                gameData.saveData.blobs[1]);
                        // The saved layout is a count byte, then a level byte and a boolean per
                        // perk; only min(count, perks.length) entries are read, e.g. count 5 with
                        // 3 perks reads 3, and perks past count keep their constructed state.
                        int count = Stream.readByte(is);
                        for (int i = 0; i < count && i < gameData.perks.length; i++) {
                            Perk perk = gameData.perks[i];
                            perk.level = Stream.readByte(is);
                            perk.enabled = Stream.readBoolean(is);
                        }
                        is.close();
                    }

                    //セーブ
                    gameData.save();

                } catch (Exception e) {
                    // Any exception in the resource step lands here, including table parse
                    // failures, and ends the boot in phase 3.
                    loadError = e;
                    System.out.println("" + loadError);
                    errorMessage = "読み込みに失敗しました。";
                    //エラー演出を開始
                    startPhase(3);
                    return;
                }
            }

            //完了後の待機（キー入力で省略可）
            try {
                // The pause lasts up to 5 × 50 ms = 250 ms. It is dropped when the second line of
                // savedData exceeds 100 or cannot be parsed; null savedData keeps the full pause.
                waitFrames = 5;
                if (savedData != null && Integer.parseInt(Text.split(new String(savedData), "\n")[1]) > 100) {
                    waitFrames = 0;
                }
            } catch (Exception e) {
                waitFrames = 0;
            }
            while (waitFrames > 0) {
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                }
                waitFrames--;
                // Key code 1048576 ends the pause early; it is checked after each 50 ms sleep.
                if (input.isPressed(1048576)) {
                    waitFrames = 0;
                }
            }
            // Phase 4 lets update hand over to the start scene or the version-up notice.
            startPhase(4);
        }
        finally {
            // Runs on every exit, including the early returns into phase 3.
            loadThread = null;
        }
    }

    @Override
    public final String toString() {
        // Includes the phase number, which shows how far the boot has got.
        return "BootForm:" + phase;
    }

    private void drawProgress(Canvas canvas, String message, int step, int total) {
        // Taking the remainder by Integer.MAX_VALUE keeps frame from going negative.
        frame = (frame + 1) % Integer.MAX_VALUE;

        background.draw(canvas, 0.0F, 0.0F, 0,
                frame / 8 % 2);

        if (total > 0) {
            canvas.setColor(Canvas.rgb(0x00,0x66,0x66));
            // The bar starts 62 px left of the display centre and grows to 70 px: step * 70 /
            // total, e.g. step 12 of 30 gives 28 px.
            canvas.fillRect(Display.getWidth()/2 -36-8-18, 130.0F, step * 70 / total, 4.0F);

            // Four one-pixel lines in lighter shades at y 129 to 132 are drawn over the 4-pixel
            // base, giving the bar a shaded edge.
            canvas.setColor(Canvas.rgb(0x00,0xd4,0x8e));
            canvas.fillRect(Display.getWidth()/2 -36-8 -18, 129.0F, step * 70 / total, 1.0F);

            canvas.setColor(Canvas.rgb(0x00,0xe9,0x9a));
            canvas.fillRect(Display.getWidth()/2 -36-8 -18, 130.0F, step * 70 / total, 1.0F);

            canvas.setColor(Canvas.rgb(0x00,0xf9,0xaa));
            canvas.fillRect(Display.getWidth()/2 -36-8 -18, 131.0F, step * 70 / total, 1.0F);

            canvas.setColor(Canvas.rgb(0x14,0xff,0xcc));
            canvas.fillRect(Display.getWidth()/2 -36-8 -18, 132.0F, step * 70 / total, 1.0F);
        }
        canvas.setColor(Canvas.rgb( 0x9a,0xd3,0xdf));
        // The message is drawn twice, one pixel apart, so the lighter copy shows as an edge below
        // the darker text.
        canvas.drawString(message, 58.0F, 110.0F);
        canvas.setColor(Canvas.rgb(0x11, 0x24, 0x73));
        canvas.drawString(message, 58.0F, 109.0F);

        // During the post-load pause index 1 holds frame 2; otherwise it alternates with the same
        // 8-call rhythm as the backdrop.
        if(waitFrames > 0)
            background.draw(canvas, 0.0F, 0.0F, 1, 2);
        else
            background.draw(canvas, 0.0F, 0.0F, 1, (frame / 8 % 2));
    }
}
