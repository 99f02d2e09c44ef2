/*
 * Builds the launcher's whole screen inside one FrameLayout and rebuilds it whenever the page, tab
 * or size changes. rebuildContent removes every child and lays out one of three pages from
 * currentPage and currentTab: home, settings with four tabs, or game data. Scroll position and the
 * focused view are restored across rebuilds. Sizes follow the view's dp width and height and the
 * system font scale, so the same helpers pick compact or wide layouts for tabs, rows and buttons.
 * Choice rows read their value through a supplier, register an updater in rowUpdaters, and step
 * through their values with the previous and next arrows.
 */
package app.launcher;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.brinonex.ActionClickListener;
import com.brinonex.LauncherActivity;
import com.brinonex.gtaiv.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.Supplier;

public final class SettingsPanel extends FrameLayout
{
    /**
     * Used as the Context for every view this panel creates.
     */
    public final LauncherActivity activity;
    public final File gameDataDir;
    /**
     * These views are created elsewhere and moved into whichever page is built; each is passed
     * through detachFromParent before being added, because Android rejects adding a view that
     * still has a parent.
     */
    public final Button startButton;
    public final TextView statusView;
    public final TextView detailView;
    public final LinearLayout systemLayout;
    public final LinearLayout gameDataLayout;
    public final String footerText;
    /**
     * Decoded once in the constructor and kept for the panel's lifetime; rebuilds do not decode
     * them again.
     */
    public final Bitmap skylineBitmap;
    public final Bitmap streetBitmap;
    public final Bitmap nikoBitmap;
    public final Bitmap suitBitmap;
    public final Bitmap gameLogoBitmap;
    /**
     * Last size handled by onSizeChanged, so that a repeat of the same size does no further work.
     */
    public int lastWidth;
    public int lastHeight;
    /**
     * Both are replaced on every rebuild; scrollView is the page's main scroller, whose offset the
     * next rebuild may keep.
     */
    public LinearLayout contentLayout;
    public ScrollView scrollView;
    public final ArrayList<Runnable> rowUpdaters = new ArrayList<Runnable>();
    /**
     * Stored setting values keyed by flag name; addOptionRow reads a row's current value from here
     * and falls back to the row's first choice when the key is absent.
     */
    public final LinkedHashMap<String, String> settingValues = new LinkedHashMap<String, String>();
    public LinkedHashMap<String, String> savedValues = new LinkedHashMap<String, String>();
    public boolean sustainedPerformance;
    public String recordingMode = "off";
    /**
     * "home" and "settings" select those pages; any other value builds the game data page.
     */
    public String currentPage = "home";
    /**
     * "Graphics", "Controls" and "Audio" select those tabs; any other name builds the Game tab.
     */
    public String currentTab = "Graphics";
    public String selectedPreset = "Custom";
    public String renderer;
    /**
     * Page and tab of the last built screen, as "page/tab". It starts empty, so the first rebuild
     * never counts as the same screen.
     */
    public String renderedKey = "";
    /**
     * A value of 0 or more replaces the scroll offset for exactly one rebuild; -1 means none is
     * pending.
     */
    public int pendingScrollY = -1;

    public SettingsPanel(LauncherActivity activity, File gameDataDir, Button startButton,
                         TextView statusView, TextView detailView, LinearLayout systemLayout,
                         LinearLayout gameDataLayout, String footerText)
    {
        super(activity);
        this.activity = activity;
        this.gameDataDir = gameDataDir;
        this.startButton = startButton;
        this.statusView = statusView;
        this.detailView = detailView;
        this.systemLayout = systemLayout;
        this.gameDataLayout = gameDataLayout;
        this.footerText = footerText;
        // The skyline and street images use RGB_565, two bytes per pixel and no alpha, instead of
        // the four bytes of ARGB_8888.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        skylineBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.launcher_skyline, opts);
        streetBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.launcher_street, opts);
        // These two decode without the options object, so they get the default config.
        nikoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.launcher_niko);
        suitBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.launcher_suit);
        // The options are changed only after the first two decodes have used them. inSampleSize 2
        // decodes the logo at half width and half height, a quarter of the pixels.
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opts.inSampleSize = 2;
        gameLogoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.launcher_game_logo, opts);
        setBackgroundColor(0xffe4dfd5);
        setOnApplyWindowInsetsListener(new InsetsListener(this));
    }

    public final boolean isLandscape()
    {
        // A square view counts as portrait. Before the first layout both sizes are 0, which also
        // gives portrait.
        return getWidth() > getHeight();
    }

    /**
     * Landscape whose height is under 420 dp. For example, 1080 px at density 3.0 is 360 dp, so
     * that screen is short landscape.
     */
    public final boolean isShortLandscape()
    {
        return isLandscape()
            && getHeight() / getResources().getDisplayMetrics().density < 420.0f;
    }

    /**
     * Width inside the padding, in dp. For example, 2400 px with no padding at density 3.0 gives
     * 800 dp.
     */
    public final float availableWidthDp()
    {
        int horizontalPadding = getPaddingLeft() + getPaddingRight();

        return (getWidth() - horizontalPadding) / getResources().getDisplayMetrics().density;
    }

    /**
     * Left margin in dp for the settings column in landscape, as a share of the width with a cap.
     * At 800 dp this gives min(280, 800 × 0.27 = 216) = 216; on a short landscape screen it gives
     * min(180, 128) = 128.
     */
    public final float sideMargin()
    {
        if (!isLandscape())
        {
            return 0.0f;
        }

        float maximum = isShortLandscape() ? 180.0f : 280.0f;
        float ratio = isShortLandscape() ? 0.16f : 0.27f;

        return Math.min(maximum, availableWidthDp() * ratio);
    }

    /**
     * Does nothing when the view has no parent, or a parent that is not a ViewGroup.
     */
    public static void detachFromParent(View view)
    {
        if (view.getParent() instanceof ViewGroup)
        {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    // Returns to the home page; false when already there.
    public final boolean navigateBack()
    {
        if (currentPage.equals("home"))
        {
            return false;
        }

        currentPage = "home";
        // If the view has no size yet, rebuildContent returns without building, but the page
        // change is kept for the next rebuild.
        rebuildContent();

        return true;
    }

    // Refreshes every displayed choice row.
    public final void refreshRows()
    {
        // Updaters run in the order their rows were added on the current page.
        for (Runnable runnable : rowUpdaters)
        {
            runnable.run();
        }
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
    {
        // The super call comes first so the framework's own bookkeeping is done before the size
        // check.
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        // Size callbacks can repeat with unchanged values; those are ignored.
        if (width == lastWidth && height == lastHeight)
        {
            return;
        }

        lastWidth = width;
        lastHeight = height;
        // The follow-up is posted to the message queue, so it runs after this layout callback has
        // returned rather than during it.
        post(new CallbackRunnable(this, 0));
    }

    public final int dpToPx(float value)
    {
        // Rounds to the nearest pixel; for example, 48 dp at density 2.75 gives 132 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public final void rebuildContent()
    {
        // With no size, every width-based choice below would be wrong. The early return also
        // leaves pendingScrollY untouched, so a pending offset survives until a real rebuild.
        if (getWidth() == 0 || getHeight() == 0)
        {
            return;
        }
        boolean sameScreen = (currentPage + "/" + currentTab).equals(renderedKey);

        // A pending offset wins. Otherwise the current offset is kept only when the page and tab
        // are unchanged, so switching from Graphics to Audio starts at the top.
        int preservedScroll = pendingScrollY >= 0 ? pendingScrollY
            : sameScreen && scrollView != null ? scrollView.getScrollY() : 0;

        pendingScrollY = -1;

        // Focus must be read before removeAllViews. Its tag is the button text from makeButton, or
        // "label.previous" / "label.next" on choice rows, so a matching view can be found again in
        // the new tree.
        View focused = findFocus();
        Object focusedTag = focused == null ? null : focused.getTag();

        // Cleared before building, so the field can only end up pointing at a scroller from the
        // new page.
        scrollView = null;
        renderedKey = currentPage + "/" + currentTab;
        // The updaters for the old rows point at views that are about to be removed. Clearing them
        // here keeps refreshRows to the rows of the page being built.
        rowUpdaters.clear();
        removeAllViews();
        // The backdrop is added first so that it draws beneath the content layout, since a
        // FrameLayout draws later children on top.
        addView(new BackdropView(this, 0), new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));
        contentLayout = new LinearLayout(activity);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        // Horizontal padding is 28 dp in landscape and 16 dp otherwise; vertical padding is 8 dp
        // in short landscape and 12 dp otherwise.
        int edge = dpToPx(isLandscape() ? 28 : 16);
        contentLayout.setPadding(edge, dpToPx(isShortLandscape() ? 8 : 12), edge, dpToPx(isShortLandscape() ? 8 : 12));
        addView(contentLayout, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));

        LinearLayout topBar = new LinearLayout(activity);
        topBar.setBaselineAligned(false);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        boolean largeFont = getResources().getConfiguration().fontScale > 1.3f;
        // Shown on every page except home, and on home in short landscape, but left out when a
        // font scale above 1.3 meets a width under 440 dp. For example, a 400 dp settings page at
        // font scale 1.5 gets no logo.
        boolean showCompactLogo = (!currentPage.equals("home") || isShortLandscape())
            && (availableWidthDp() >= 440.0f || !largeFont);

        if (showCompactLogo)
        {
            topBar.addView(new BackdropView(this, 1), new LinearLayout.LayoutParams(
                dpToPx(isShortLandscape() ? 75 : 100),
                heightForFont(isShortLandscape() ? 48 : 70, 18)
            ));
        }

        // A weight-1 empty view takes up the spare width and pushes the support button to the
        // right edge.
        topBar.addView(new View(activity), new LinearLayout.LayoutParams(
            0, 1, 1
        ));

        Button support = makeButton(
            availableWidthDp() < 500.0f || isShortLandscape()
            ? "Support" : "Support the project", "heart", 18
        );
        support.setOnClickListener(new SettingsActionListener(this, 7));
        topBar.addView(support, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            heightForFont(48, 18)
        ));

        // The top bar is 48 dp tall on home or in short landscape and 72 dp elsewhere, and is
        // raised further by heightForFont for large fonts.
        contentLayout.addView(topBar, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            heightForFont(
                currentPage.equals("home") || isShortLandscape() ? 48 : 72,
                18
            )
        ));

        if (currentPage.equals("home"))
        {
            LinearLayout side = new LinearLayout(activity);
            side.setOrientation(LinearLayout.VERTICAL);
            // In landscape, 34% of the width clamped to 250–400 dp: 800 dp gives 272 dp. In
            // portrait, the width less 32 dp with a 400 dp cap: 360 dp gives 328 dp.
            int sideWidth = dpToPx(isLandscape()
                ? Math.max(250.0f, Math.min(400.0f, availableWidthDp() * 0.34f))
                : Math.min(400.0f, availableWidthDp() - 32.0f));
            BackdropView hero = new BackdropView(this, 1);
            float availableHeightDp = (getHeight() - getPaddingTop()
                - getPaddingBottom())
                / getResources().getDisplayMetrics().density;
            // The hero image is left out in short landscape. In landscape its height is 37% of the
            // available height clamped to 90–240 dp, so 600 dp gives 222 dp; in portrait it is a
            // fixed 180 dp.
            if (!isShortLandscape())
            {
                side.addView(hero, new LinearLayout.LayoutParams(
                    sideWidth,
                    dpToPx(isLandscape()
                        ? Math.max(90.0f, Math.min(240.0f, availableHeightDp * 0.37f))
                        : 180)
                ));
            }
            int primarySize = isShortLandscape() ? 22 : 28;
            // The shared start button is restyled and relabelled on every rebuild, because its
            // look may have been changed elsewhere and it is moved here from its previous parent.
            styleButton(startButton, primarySize, "play");
            startButton.setText("Start");
            startButton.setContentDescription("Play");
            detachFromParent(startButton);
            side.addView(startButton, fullWidthParams(
                heightForFont(isShortLandscape() ? 48 : 62, primarySize),
                8,
                0.0f
            ));
            int secondarySize = isShortLandscape() ? 22 : 25;
            Button settings = makeButton("Settings", "settings", secondarySize);
            settings.setOnClickListener(new SettingsActionListener(this, 1));
            side.addView(settings, fullWidthParams(
                heightForFont(isShortLandscape() ? 48 : 58, secondarySize),
                isShortLandscape() ? 8 : 12,
                0.0f
            ));
            Button gameData = makeButton("Game data", "cache", secondarySize);
            gameData.setOnClickListener(new SettingsActionListener(this, 2));
            side.addView(gameData, fullWidthParams(
                heightForFont(isShortLandscape() ? 48 : 58, secondarySize),
                isShortLandscape() ? 8 : 12,
                0.0f
            ));
            // The status and detail views keep their text between rebuilds; only their colour,
            // size and parent are set here.
            detachFromParent(statusView);
            statusView.setTextColor(0xff252522);
            statusView.setTextSize(13.0f);
            side.addView(statusView, fullWidthParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                12,
                0.0f
            ));
            detachFromParent(detailView);
            detailView.setTextColor(0xff8d2424);
            side.addView(detailView, fullWidthParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                6,
                0.0f
            ));
            side.addView(makeTextView(11, 0xff5b5954, footerText), fullWidthParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                8,
                0.0f
            ));
            // Without clipToPadding, content can draw into the 12 dp bottom padding while it
            // scrolls, instead of being cut off at the padding edge.
            ScrollView sideScroller = new ScrollView(activity);
            sideScroller.setFillViewport(false);
            sideScroller.setClipToPadding(false);
            scrollView = sideScroller;
            sideScroller.setPadding(0, isLandscape() ? 0 : dpToPx(20), 0, dpToPx(12));
            sideScroller.addView(side);
            // Height 0 with weight 1 lets the scroller fill the height left under the top bar, at
            // the side column's width.
            LinearLayout.LayoutParams sideParams = new LinearLayout.LayoutParams(
                sideWidth,
                0,
                1
            );

            sideParams.gravity = Gravity.START;
            contentLayout.addView(sideScroller, sideParams);
        }
        else if (currentPage.equals("settings"))
        {
            LinearLayout settingsColumn = new LinearLayout(activity);
            settingsColumn.setOrientation(LinearLayout.VERTICAL);
            // The title is only added outside short landscape, where vertical space is scarce.
            TextView title = makeTextView(isLandscape() ? 36 : 30, 0xffffffff, "Settings");
            title.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
            title.setShadowLayer(dpToPx(2), 0, dpToPx(1), 0xff000000);

            if (!isShortLandscape())
            {
                settingsColumn.addView(title, fullWidthParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    0,
                    0.0f
                ));
            }

            LinearLayout tabs = new LinearLayout(activity);
            tabs.setBaselineAligned(false);
            tabs.setBackground(roundedBackground(0xdd20201e));
            // This is the same width formula addChoiceRow uses, so tabs and rows turn compact at
            // matching widths. For example, 800 dp landscape gives 216 + 56 = 272 and a usable
            // width of 528 dp.
            float sidePadding = isLandscape() ? sideMargin() + 56.0f : 32.0f;
            float usableWidth = availableWidthDp() - sidePadding;
            boolean scrollTabs = largeFont && usableWidth < 650.0f;
            // Scrolling tabs use 16 sp; otherwise 12 sp under 420 dp usable width and 18 sp above.
            // A 360 dp portrait screen has 328 dp usable, so it gets 12 sp, or scrolling tabs at
            // 16 sp with a large font.
            int tabSize = scrollTabs ? 16 : usableWidth < 420.0f ? 12 : 18;
            String[] tabNames = {"Graphics", "Controls", "Audio", "Game"};

            for (String tabName : tabNames)
            {
                Button tab = makeButton(tabName, "", tabSize);
                tab.setPadding(
                    dpToPx(scrollTabs ? 12.0f : 2.0f),
                    0,
                    dpToPx(scrollTabs ? 12.0f : 2.0f),
                    0
                );
                // Only the current tab gets a fill; colour 0 leaves the others transparent.
                tab.setBackground(roundedBackground(tabName.equals(currentTab) ? 0xff4b4a45 : 0));
                tab.setSingleLine(true);
                tab.setOnClickListener(new SelectClickListener(this, tabName));
                // Scrolling tabs take their natural width; fixed tabs share the row equally
                // through weight 1.
                tabs.addView(tab, scrollTabs
                    ? new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        heightForFont(48, tabSize)
                    )
                    : new LinearLayout.LayoutParams(
                        0,
                        heightForFont(48, tabSize),
                        1
                    ));
            }
            if (scrollTabs)
            {
                HorizontalScrollView tabScroller = new HorizontalScrollView(activity);
                // fillViewport stretches the tab strip to the scroller's width when the tabs are
                // narrower than it.
                tabScroller.setFillViewport(true);
                tabScroller.addView(tabs);
                settingsColumn.addView(tabScroller, fullWidthParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    8,
                    0.0f
                ));
            }
            else
            {
                settingsColumn.addView(tabs, fullWidthParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    isShortLandscape() ? 8 : 12,
                    0.0f
                ));
            }

            ScrollView tabScroll = new ScrollView(activity);
            tabScroll.setFillViewport(false);
            scrollView = tabScroll;
            LinearLayout list = new LinearLayout(activity);
            list.setOrientation(LinearLayout.VERTICAL);
            list.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(10));
            list.setBackground(roundedBackground(0xe6222220));

            // Rows built with addChoiceRow read and write through numbered ValueSupplier and
            // ValueSetter objects; addOptionRow and addSettingsGroup rows are keyed by their flag
            // name.
            if (currentTab.equals("Graphics"))
            {
                addSectionHeader(list, "Rendering");
                addChoiceRow(list, "Renderer", new ValueSupplier(this, 1),
                    new String[]{"native", "previous"}, new String[]{"Native", "Legacy"},
                    new ValueSetter(this, 1), new TextFormatter(this));
                addChoiceRow(list, "Graphics quality", new ValueSupplier(this, 2),
                    new String[]{"Low", "Medium", "High", "Ultra", "Custom"},
                    new String[]{"Low", "Medium", "High", "Ultra", "Custom"}, new ValueSetter(this, 2),
                    new TextFormatter(this));
                // A group adds rows only for flags found in LauncherSettings.settingDefs.
                addSettingsGroup(list, "Display and output",
                    "resolution", "gta4_output_height_cap", "gta4_aspect_ratio",
                    "gta4_present_mode", "gta4_frame_limit");
                addSectionHeader(list, "Image");
                addOptionRow(list, "3D scale", "gta4_3d_resolution_scale",
                    new String[]{"0.5", "0.75", "0.85", "1.0"},
                    new String[]{"50%", "75%", "85%", "100%"});
                addOptionRow(list, "Anti-aliasing", "gta4_native_anti_aliasing",
                    new String[]{"off", "fxaa", "smaa", "msaa2x", "msaa4x"},
                    new String[]{"Off", "FXAA", "SMAA", "MSAA ×2", "MSAA ×4"});
                addSectionHeader(list, "Lighting and reflections");
                addChoiceRow(list, "Shadows", new ValueSupplier(this, 3),
                    new String[]{"off", "128", "256", "512", "1024"},
                    new String[]{"Off", "Low", "Medium", "High", "Ultra"},
                    new ValueSetter(this, 3), new TextFormatter(this));
                addOptionRow(list, "Reflections", "gta4_reflection_resolution",
                    new String[]{"quarter", "half", "original", "1080p", "full"},
                    new String[]{"Low", "Medium", "Original", "High", "Maximum"});
                addSectionHeader(list, "World detail");
                addOptionRow(list, "View distance", "gta4_draw_distance_scale",
                    new String[]{"0.5", "0.75", "1.0", "1.5", "3.0"},
                    new String[]{"Minimum", "Low", "Medium", "High", "Maximum"});
                addOptionRow(list, "Model detail", "gta4_model_lod_distance_scale",
                    new String[]{"0.5", "0.75", "0.85", "1.0"},
                    new String[]{"Low", "Medium", "High", "Maximum"});
                addSettingsGroup(list, "Scaling and filtering",
                    "gta4_native_upscaler", "gta4_fsr1_quality", "gta4_cas_sharpness",
                    "gta4_texture_filtering", "gta4_anisotropic_filtering");
                addSettingsGroup(list, "Reflection types",
                    "gta4_water_reflection_resolution",
                    "gta4_environment_reflection_resolution",
                    "gta4_mirror_reflection_resolution",
                    "gta4_native_water_reflection_interval",
                    "gta4_native_environment_reflection_interval");
                addSettingsGroup(list, "Effects and performance",
                    "gta4_motion_blur", "gta4_dynamic_draw_distance",
                    "gta4_native_openflow",
                    "gta4_native_openflow_min_side",
                    "android_thermal_guard");
                addChoiceRow(list, "Android performance mode",
                    new ValueSupplier(this, 4),
                    new String[]{"false", "true"}, new String[]{"Normal", "Long"},
                    new ValueSetter(this, 4), new TextFormatter(this));
            }
            else if (currentTab.equals("Controls"))
            {
                addOptionRow(list, "Device vibration", "android_device_haptics",
                    new String[]{"false", "true"}, new String[]{"Off", "On"});
                addOptionRow(list, "Touch buttons", "touch_controls",
                    new String[]{"off", "on"}, new String[]{"Off", "On"});
                addOptionRow(list, "Layout", "gta4_touch_layout",
                    new String[]{"context", "gamepad"}, new String[]{"Contextual", "Controller"});
                Button editButtons = makeButton("Edit button positions", "settings", 17);
                editButtons.setOnClickListener(new ActionClickListener(this, 2));
                list.addView(editButtons, fullWidthParams(heightForFont(56, 17), 16, 0.0f));
                list.addView(makeTextView(14, 0xffc7c5be,
                    "Connect controllers through Android. Launcher buttons support touch, keyboard and controller input."),
                    fullWidthParams(ViewGroup.LayoutParams.WRAP_CONTENT, 12, 0.0f));
            }
            else if (currentTab.equals("Audio"))
            {
                // The key stores muting, so the labels are inverted: a stored "false" shows as
                // "On".
                addOptionRow(list, "Game audio", "audio_mute",
                    new String[]{"false", "true"}, new String[]{"On", "Off"});
                list.addView(makeTextView(15, 0xffc7c5be,
                    "Use the device volume buttons. Music and speech volume can be changed in the game menu."),
                    fullWidthParams(ViewGroup.LayoutParams.WRAP_CONTENT, 16, 0.0f));
            }
            else
            {
                addSectionHeader(list, "Population and traffic");
                // These arrays are shared by four rows. addOptionRow copies them before appending
                // a custom entry, so one row's extra value never leaks into another row.
                String[] densityValues = {"0.25", "0.5", "0.75", "1.0", "1.25"};
                String[] densityLabels = {"Minimum · 25%", "Low · 50%", "Medium · 75%",
                    "High · 100%", "Maximum · 125%"};

                addOptionRow(list, "Pedestrians", "gta4_ped_density_scale",
                    densityValues, densityLabels);
                addOptionRow(list, "Vehicles", "gta4_traffic_density_scale",
                    densityValues, densityLabels);
                addOptionRow(list, "Parked vehicles", "gta4_parked_car_density_scale",
                    densityValues, densityLabels);
                addOptionRow(list, "Background characters", "gta4_scenario_ped_density_scale",
                    densityValues, densityLabels);
                addSectionHeader(list, "Game and data");
                addOptionRow(list, "Skip intro", "gta4_skip_intro",
                    new String[]{"false", "true"}, new String[]{"Off", "On"});
                // The stored value is a position in the label list, from "0" for English to "5"
                // for Spanish.
                addOptionRow(list, "Game language", "user_language",
                    new String[]{"0", "1", "2", "3", "4", "5"},
                    new String[]{"English", "French", "German", "Italian", "Russian", "Spanish"});
                Button saves = makeButton("Saves", "cache", 17);
                saves.setOnClickListener(new SettingsActionListener(this, 4));
                list.addView(saves, fullWidthParams(heightForFont(52, 17), 8, 0.0f));
                addSectionHeader(list, "Diagnostics");
                addChoiceRow(list, "Diagnostics mode",
                    new ValueSupplier(this, 0), new String[]{"off", "logs", "performance", "render"},
                    new String[]{"Off", "Event log", "Performance", "Rendering analysis"},
                    new ValueSetter(this, 0), new TextFormatter(this));
                list.addView(makeTextView(13, 0xffc7c5be,
                    "Recording is off by default. Choose a mode, select Apply, then launch the game. Diagnostics may reduce performance."),
                    fullWidthParams(ViewGroup.LayoutParams.WRAP_CONTENT, 8, 0.0f));
                Button shareLogs = makeButton("Share logs", "", 17);
                shareLogs.setOnClickListener(new SettingsActionListener(this, 5));
                list.addView(shareLogs, fullWidthParams(heightForFont(52, 17), 8, 0.0f));
                addSectionHeader(list, "System");
                // The system layout is moved into this tab on each rebuild of the Game tab.
                detachFromParent(systemLayout);
                list.addView(systemLayout, fullWidthParams(ViewGroup.LayoutParams.WRAP_CONTENT, 12, 0.0f));
                Button licenses = makeButton("Artwork and licenses", "", 15);
                licenses.setOnClickListener(new SettingsActionListener(this, 6));
                list.addView(licenses, fullWidthParams(heightForFont(48, 15), 12, 0.0f));
            }
            tabScroll.addView(list);
            // Height 0 with weight 1 lets the option list take all the space left between the tabs
            // and the note.
            settingsColumn.addView(tabScroll, fullWidthParams(0, isShortLandscape() ? 8 : 12, 1.0f));
            TextView note = makeTextView(12, 0xff252522, "Changes will apply the next time you launch the game.");

            // The note is left out in short landscape to keep room for the list.
            if (!isShortLandscape())
            {
                settingsColumn.addView(note, fullWidthParams(ViewGroup.LayoutParams.WRAP_CONTENT, 8, 0.0f));
            }

            LinearLayout.LayoutParams settingsParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1
            );

            if (isLandscape())
            {
                // In landscape the settings column is pushed right by sideMargin, the same margin
                // the width maths above subtracts.
                settingsParams.leftMargin = dpToPx(sideMargin());
            }

            contentLayout.addView(settingsColumn, settingsParams);

            LinearLayout buttons = new LinearLayout(activity);
            buttons.setBaselineAligned(false);
            // Compact buttons are used below 650 dp or at a font scale above 1.3.
            boolean compactButtons = availableWidthDp() < 650.0f
                || getResources().getConfiguration().fontScale > 1.3f;

            buttons.setOrientation(LinearLayout.HORIZONTAL);
            Button back = makeButton("Back", "back", 18);
            back.setOnClickListener(new SettingsActionListener(this, 8));
            Button reset = makeButton("Reset", "reset", 18);
            reset.setOnClickListener(new SettingsActionListener(this, 9));
            Button apply = makeButton("Apply", "check", 18);
            apply.setOnClickListener(new SettingsActionListener(this, 0));
            int buttonHeight = heightForFont(50, compactButtons ? 14 : 18);

            for (Button button : new Button[]{back, reset, apply})
            {
                // Compact buttons drop their icons. styleButton with an empty icon does not clear
                // the drawable that makeButton already set, so it is removed explicitly here.
                if (compactButtons)
                {
                    styleButton(button, 14, "");
                    button.setCompoundDrawables(null, null, null, null);
                    button.setPadding(dpToPx(3), dpToPx(4), dpToPx(3), dpToPx(4));
                }

                LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                    0,
                    buttonHeight,
                    1
                );

                // Every button except the first gets a left gap, so there is no gap at the row's
                // start.
                if (button != back)
                {
                    buttonParams.leftMargin = dpToPx(compactButtons ? 6 : 8);
                }

                buttons.addView(button, buttonParams);
            }
            // The button row sits below the settings column, outside the scroller, so it stays
            // visible while the list scrolls.
            contentLayout.addView(buttons, fullWidthParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                isShortLandscape() ? 8 : 12,
                0.0f
            ));
        }
        else
        {
            // Built for any page value other than "home" and "settings".
            LinearLayout data = new LinearLayout(activity);
            data.setOrientation(LinearLayout.VERTICAL);
            data.setPadding(dpToPx(18), dpToPx(18), dpToPx(18), dpToPx(18));
            data.setBackground(roundedBackground(0xee252522));
            data.addView(makeTextView(30, 0xffffffff, "Game data"), fullWidthParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                0,
                0.0f
            ));
            detachFromParent(gameDataLayout);
            data.addView(gameDataLayout, fullWidthParams(ViewGroup.LayoutParams.WRAP_CONTENT, 16, 0.0f));
            ScrollView dataScroller = new ScrollView(activity);
            dataScroller.addView(data);
            scrollView = dataScroller;
            // The scroller takes all the height left above the Back button.
            contentLayout.addView(dataScroller, fullWidthParams(0, 16, 1.0f));
            Button back = makeButton("Back", "back", 20);
            back.setOnClickListener(new SettingsActionListener(this, 3));
            contentLayout.addView(back, fullWidthParams(heightForFont(52, 20), 12, 0.0f));
        }
        // The view with the saved tag gets focus again when it exists on the new page; if the tag
        // is a String but no view has it, nothing is focused. With no String tag, home falls back
        // to the start button.
        if (focusedTag instanceof String)
        {
            View restored = findViewWithTag((String) focusedTag);
            if (restored != null)
            {
                restored.requestFocus();
            }
        }
        else if (currentPage.equals("home"))
        {
            startButton.requestFocus();
        }
        if (scrollView != null)
        {
            // Posted rather than applied now, because the new scroller has not been laid out yet
            // and so has no scroll range.
            scrollView.post(new ScrollRunnable(scrollView, preservedScroll));
        }
    }

    public final void addSectionHeader(LinearLayout parent, String title)
    {
        // Upper-casing uses the casing rules of the "ru" locale instead of the device locale.
        TextView header = makeTextView(isShortLandscape() ? 11 : 12, 0xffffffff,
            title.toUpperCase(Locale.forLanguageTag("ru"))
        );
        header.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        header.setLetterSpacing(0.10f);
        header.setPadding(0, dpToPx(isShortLandscape() ? 10 : 18), 0,
            dpToPx(isShortLandscape() ? 4 : 8));
        parent.addView(header);

        View rule = new View(activity);
        rule.setBackgroundColor(0x35ffffff);
        // A rule one dp tall: dpToPx is applied here because fullWidthParams takes the height in
        // pixels.
        parent.addView(rule, fullWidthParams(dpToPx(1), 0, 0.0f));
    }

    public final void addSettingsGroup(LinearLayout parent, String title, String... flags)
    {
        // Every flag is matched against every spec in settingDefs. A flag without a spec adds no
        // row, and a flag with several matching specs adds one row for each.
        addSectionHeader(parent, title);

        for (String flag : flags)
        {
            for (ArgSpec spec : LauncherSettings.settingDefs)
            {
                if (!spec.flag.equals(flag))
                {
                    continue;
                }

                String label;
                switch (spec.flag)
                {
                    case "resolution": label = "Output resolution"; break;
                    case "gta4_output_height_cap": label = "Output height"; break;
                    case "gta4_aspect_ratio": label = "Aspect ratio"; break;
                    case "gta4_present_mode": label = "Synchronization"; break;
                    case "gta4_frame_limit": label = "Frame-rate limit"; break;
                    case "gta4_fsr1_quality": label = "Scaling quality"; break;
                    case "gta4_cas_sharpness": label = "Image sharpening"; break;
                    case "gta4_water_reflection_resolution":
                        label = "Water reflection quality"; break;
                    case "gta4_mirror_reflection_resolution": label = "Mirror quality"; break;
                    case "gta4_environment_reflection_resolution":
                        label = "Vehicle reflection quality"; break;
                    case "gta4_native_water_reflection_interval":
                        label = "Water reflection updates"; break;
                    case "gta4_native_environment_reflection_interval":
                        label = "Vehicle reflection updates"; break;
                    case "gta4_native_openflow":
                        label = "Frame interpolation"; break;
                    case "gta4_native_openflow_min_side":
                        label = "Interpolation motion detail"; break;
                    // Flags not listed above keep the label from their spec.
                    default: label = spec.label;
                }

                // The first choice is the row's default, as in addOptionRow.
                String[] values = spec.choices;
                String[] labels = new String[values.length];

                for (int i = 0; i < labels.length; i++)
                {
                    // localizeValue gives every label first; the two checks below then overwrite
                    // it for interval and height-cap flags.
                    labels[i] = localizeValue(values[i]);

                    if (flag.endsWith("_interval"))
                    {
                        // For example, "0" shows "Off", "2" shows "Every other frame" and "4"
                        // shows "Every 4 frames".
                        labels[i] = values[i].equals("0") ? "Off"
                            : values[i].equals("1") ? "Every frame"
                            : values[i].equals("2") ? "Every other frame"
                            : "Every " + values[i] + " frames";
                    }
                    if (flag.equals("gta4_output_height_cap"))
                    {
                        // "0" means no cap; any other value, such as "720", shows as "720 pixels".
                        labels[i] = values[i].equals("0") ? "Unlimited"
                            : values[i] + " pixels";
                    }
                }

                addOptionRow(parent, label, flag, values, labels);
            }
        }
    }

    public static String localizeValue(String value)
    {
        // Null and empty both mean automatic.
        if (value == null || value.isEmpty())
        {
            return "Automatic";
        }
        switch (value)
        {
            case "auto":
                return "Automatic";
            case "on":
            case "true":
                return "On";
            case "off":
            case "false":
                return "Off";
            case "full":
                return "Maximum";
            case "half":
                return "Medium";
            case "quarter":
                return "Low";
            case "original":
                return "Original";
            case "trilinear":
                return "Trilinear";
            case "bilinear":
                return "Bilinear";
            case "native":
                return "No scaling";
            case "fsr1":
                return "FSR scaling";
            case "cas":
                return "Sharpening";
            case "quality":
                return "Quality";
            case "balanced":
                return "Balanced";
            case "performance":
                return "Performance";
            case "ultra_performance":
                return "Maximum performance";
            case "ultra_quality":
                return "Maximum quality";
            case "inherit":
                return "Overall quality";
            case "vsync":
                return "Vertical";
            case "immediate":
                return "Immediate";
            // Values without a case here are shown unchanged; "16x", for example, stays "16x".
            default:
                return value;
        }
    }

    public final void addOptionRow(LinearLayout parent, String label,
                                   final String key, String[] values, String[] labels)
    {
        // values must not be empty, because values[0] is the fallback and the default.
        String current = settingValues.getOrDefault(key, values[0]);
        boolean matches = false;

        for (String value : values)
        {
            // The comparison goes through LauncherSettings.settingValuesEqual, not String.equals.
            matches |= LauncherSettings.settingValuesEqual(value, current);
        }

        // Keep a custom density value selectable when it is not one of the presets.
        if (key.endsWith("_density_scale") && !matches)
        {
            // For example, a stored "0.4" adds a sixth choice labelled "40%", and a value that
            // does not parse as a float is labelled "Custom value". Keys not ending in
            // "_density_scale" get no extra choice.
            values = Arrays.copyOf(values, values.length + 1);
            labels = Arrays.copyOf(labels, labels.length + 1);
            values[values.length - 1] = current;

            try
            {
                labels[labels.length - 1] =
                    Math.round(Float.parseFloat(current) * 100.0f) + "%";
            }
            catch (NumberFormatException e)
            {
                labels[labels.length - 1] = "Custom value";
            }
        }

        // Read after any append, so the default is still the first preset.
        String defaultValue = values[0];

        addChoiceRow(parent, label, new PreferenceReader(this, key, defaultValue),
            values, labels, new SettingWriter(this, key),
            new DensityFormatter(this, key));
    }

    public final void addChoiceRow(LinearLayout parent, String label,
                                   final Supplier supplier, final String[] values,
                                   final String[] labels, final ValueSink setter,
                                   final Function formatter)
    {
        LinearLayout row = new LinearLayout(activity);
        // Rows stack the label above the selector when the usable width, computed as in the tab
        // code, is under 420 dp; otherwise they sit side by side.
        boolean vertical = availableWidthDp()
            - (isLandscape() ? sideMargin() + 56.0f : 32.0f) < 420.0f;

        row.setBaselineAligned(false);
        row.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView labelView = makeTextView(16, 0xffc7c5be, label);
        labelView.setPadding(0, dpToPx(6), dpToPx(8), dpToPx(6));
        // Side by side, the label gets weight 1.15 against the selector's 1, or about 53% of the
        // row.
        row.addView(labelView, vertical
            ? new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
            : new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1.15f));
        // A one-element array, so that the updater and both arrow listeners share one mutable
        // index for this row.
        final int[] index = {-1};
        LinearLayout selector = new LinearLayout(activity);
        selector.setBaselineAligned(false);
        selector.setGravity(Gravity.CENTER_VERTICAL);
        Button previous = makeButton("‹", "", 28);
        Button next = makeButton("›", "", 28);
        // The tags include the row label, so after a rebuild the focus restore in rebuildContent
        // can find the same arrow again.
        previous.setTag(label + ".previous");
        next.setTag(label + ".next");
        previous.setContentDescription(label + ", previous value");
        next.setContentDescription(label + ", next value");
        previous.setPadding(0, 0, 0, 0);
        next.setPadding(0, 0, 0, 0);
        TextView value = makeTextView(17, 0xffffffff, "");
        value.setMaxLines(1);
        // The value text shrinks in 1 sp steps from 17 sp down to 11 sp to fit on its single line.
        value.setAutoSizeTextTypeUniformWithConfiguration(11, 17, 1, TypedValue.COMPLEX_UNIT_SP);
        ChoiceLabelUpdater update = new ChoiceLabelUpdater(supplier, index, values, labels, formatter, value, label);

        // Registered so refreshRows can refresh this row after other settings change it. The
        // immediate run fills in the initial text.
        rowUpdaters.add(update);
        update.run();
        value.setGravity(Gravity.CENTER);
        value.setPadding(dpToPx(2), dpToPx(4), dpToPx(2), dpToPx(4));
        // The final argument picks the direction: 0 for the previous arrow, 1 for the next.
        previous.setOnClickListener(new CycleClickListener(this, setter, values, index, 0));
        next.setOnClickListener(new CycleClickListener(this, setter, values, index, 1));
        selector.addView(previous, new LinearLayout.LayoutParams(dpToPx(48), heightForFont(48, 28)));
        selector.addView(value, new LinearLayout.LayoutParams(
            0, heightForFont(48, 17), 1));
        selector.addView(next, new LinearLayout.LayoutParams(dpToPx(48), heightForFont(48, 28)));
        row.addView(selector, vertical
            ? new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
            : new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1));
        parent.addView(row, fullWidthParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0.0f));
    }

    /**
     * presetIndex must be 0 to 3; other values throw ArrayIndexOutOfBoundsException. For example,
     * index 2 gives scale 1.0, shadow size 512, view distance 1.5, reflections "original", SMAA
     * and 8x anisotropic filtering. The returned map keeps insertion order.
     */
    public static LinkedHashMap<String, String> presetSettings(int presetIndex)
    {
        LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();

        values.put(
            "gta4_3d_resolution_scale",
            new String[]{"0.5", "0.75", "1.0", "1.0"}[presetIndex]
        );
        values.put(
            "gta4_shadow_map_base_size",
            new String[]{"128", "256", "512", "1024"}[presetIndex]
        );
        values.put("gta4_native_shadow_interval", "1");
        values.put(
            "gta4_draw_distance_scale",
            new String[]{"0.75", "1.0", "1.5", "3.0"}[presetIndex]
        );
        values.put(
            "gta4_reflection_resolution",
            new String[]{"quarter", "half", "original", "1080p"}[presetIndex]
        );

        // The water, environment and mirror reflection keys are always set to "inherit", whatever
        // the preset.
        for (String reflection : new String[]{"water", "environment", "mirror"})
        {
            values.put("gta4_" + reflection + "_reflection_resolution", "inherit");
        }

        values.put(
            "gta4_native_anti_aliasing",
            new String[]{"fxaa", "smaa", "smaa", "msaa4x"}[presetIndex]
        );
        // Only the first preset uses bilinear filtering.
        values.put("gta4_texture_filtering", presetIndex == 0 ? "bilinear" : "trilinear");
        values.put(
            "gta4_anisotropic_filtering",
            new String[]{"2x", "4x", "8x", "16x"}[presetIndex]
        );

        return values;
    }

    public final TextView makeTextView(int size, int color, String text)
    {
        TextView view = new TextView(activity);
        view.setText(text);
        // The size is in sp, the default unit of setTextSize(float).
        view.setTextSize(size);
        view.setTextColor(color);
        view.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));

        return view;
    }

    /**
     * height is in pixels or a LayoutParams constant, while topMarginDp is in dp and converted
     * here.
     */
    public final LinearLayout.LayoutParams fullWidthParams(int height, int topMarginDp, float weight)
    {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            height,
            weight
        );

        params.topMargin = dpToPx(topMarginDp);

        return params;
    }

    public final Button makeButton(String text, String icon, int textSize)
    {
        Button button = new Button(activity);
        button.setText(text);
        // The tag equals the text, so focus restore in rebuildContent matches buttons by their
        // label.
        button.setTag(text);
        styleButton(button, textSize, icon);

        return button;
    }

    public final void styleButton(Button button, int textSize, String icon)
    {
        button.setAllCaps(false);
        button.setTextColor(0xffffffff);
        button.setTextSize(textSize);
        button.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
        // Both the TextView minimum and the View minimum are cleared, because either one alone
        // would still hold the button wider.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(dpToPx(48));
        button.setMinimumHeight(dpToPx(48));
        button.setPadding(dpToPx(14), dpToPx(4), dpToPx(14), dpToPx(4));
        button.setFocusable(true);
        // Buttons take focus from keys and controllers but not from touch, so a tap does not leave
        // the outline showing.
        button.setFocusableInTouchMode(false);
        button.setGravity(Gravity.CENTER);
        StateListDrawable focus = new StateListDrawable();
        GradientDrawable insetBackground = roundedBackground(0xf04b4942);
        insetBackground.setStroke(dpToPx(2), 0xffffffff);
        focus.addState(new int[]{android.R.attr.state_pressed}, insetBackground);
        focus.addState(new int[]{android.R.attr.state_focused}, insetBackground);
        // StateListDrawable uses the first state that matches, and the empty state matches
        // everything, so it must come last as the fallback.
        focus.addState(new int[0], roundedBackground(0xe5252522));
        button.setBackground(focus);

        if (!icon.isEmpty())
        {
            Drawable iconDrawable = new IconDrawable(icon);
            // Text of 25 sp or more gets a 32 dp icon, and smaller text a 23 dp icon.
            int iconSize = dpToPx(textSize >= 25 ? 32 : 23);

            iconDrawable.setBounds(0, 0, iconSize, iconSize);
            button.setCompoundDrawables(iconDrawable, null, null, null);
            button.setCompoundDrawablePadding(dpToPx(12));
        }
    }

    public final int heightForFont(int minimumDp, int textSizeSp)
    {
        float fontScale = getResources().getConfiguration().fontScale;

        // Height in dp is the larger of the minimum and size × fontScale × 1.25 + 8. For example,
        // 18 sp at scale 1.0 gives 30.5, so 48 dp is used; at scale 2.0 it gives 53 dp.
        return dpToPx(Math.max(minimumDp, textSizeSp * fontScale * 1.25f + 8.0f));
    }

    public final GradientDrawable roundedBackground(int color)
    {
        GradientDrawable background = new GradientDrawable();

        // A colour of 0 has zero alpha, which gives a transparent fill with the same rounded
        // shape.
        background.setColor(color);
        background.setCornerRadius(dpToPx(10));

        return background;
    }

    public final void showToast(String message)
    {
        // Uses the long duration and the activity as context.
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}
