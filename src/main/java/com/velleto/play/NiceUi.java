/*
 * Builds the app's styled widgets and dialogs in code: cards, focus-aware buttons, labels, a
 * text-input dialog, a message dialog and speech input. Colours, the font and the language flag
 * are static fields, read each time a widget is created, so colors() and en only affect widgets
 * built after they change. All dialogs go through shell(), and every drawable goes through round()
 * and states(). Voice input keeps one recognizer session at a time in static fields. A permission
 * request or the system speech screen parks the callback in pending, so the host activity must
 * forward onRequestPermissionsResult to onPermission and onActivityResult to onResult.
 */
package com.velleto.play;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * واجهة موحّدة: بطاقات، أزرار، إدخال نص، رسائل، وإدخال بالصوت.
 * الألوان بتتغيّر من colors() فبتتطبق على كل العناصر دفعة واحدة.
 */
class NiceUi {

    /** لو true كل النصوص إنجليزي، لو false كلها عربي — بتقرأها كل الواجهة. */
    static boolean en = false;

    /** عربي/إنجليزي حسب اللغة الحالية */
    public static String L(String ar, String english) { return en ? english : ar; }

    static final String TAG = "NiceUi";

    /** لون خلفية البطاقة */
    static int panel = 0xF50D2E27;
    /** لون النصوص */
    static int txt = 0xFFE8DCC4;
    /** اللون المميّز: الأزرار المعبّاة والمؤشرات */
    static int acc = 0xFFC49A45;
    /**
     * Text colour used on top of accent-filled buttons; colors() recomputes it from acc's
     * brightness.
     */
    static int onAcc = 0xFF06140F;

    /**
     * Receives the finished text: the input dialog's typed value or the recognised speech.
     */
    public interface Done { void text(String value); }

    /** درجة لون بشفافية معينة */
    public static int alpha(int color, float a) {
        // The fraction is scaled to 0..255 and truncated, then replaces the colour's own alpha
        // byte; for example a = 0.85 gives 216 (0xD8) in the top byte, with the RGB bits kept
        // unchanged.
        return (((int)(a * 255)) << 24) | (color & 0x00FFFFFF);
    }

    /** "rgb(r,g,b)" أو "#RGB" أو "#RRGGBB" -> لون، ولو مفيش يرجع اللي جنبه */
    public static int parse(String s, int def) {
        // s must not be null. colors() checks for null and also catches any parse exception thrown
        // here, so a bad string leaves the old colour.
        s = s.trim();
        if (s.startsWith("rgb")) {
            // Takes the text between the first '(' and the first ')' and reads three
            // comma-separated decimals, so "rgb(10,20,30)" becomes 0xFF0A141E. Missing parentheses
            // or fewer than three parts throw instead of returning def.
            String inner = s.substring(s.indexOf('(') + 1, s.indexOf(')'));
            String[] q = inner.split(",");
            return 0xFF000000 | (Integer.parseInt(q[0].trim()) << 16)
                    | (Integer.parseInt(q[1].trim()) << 8)
                    | Integer.parseInt(q[2].trim());
        }
        // Expands three-digit shorthand by doubling each digit, so "#1a2" becomes "#11aa22" before
        // parsing.
        if (s.startsWith("#") && s.length() == 4) {
            s = "#" + s.charAt(1) + s.charAt(1) + s.charAt(2) + s.charAt(2)
                    + s.charAt(3) + s.charAt(3);
        }
        // Color.parseColor accepts "#RRGGBB" and "#AARRGGBB" and throws on anything else. Strings
        // in neither form fall through to def.
        if (s.startsWith("#")) return Color.parseColor(s);
        return def;
    }

    /** ألوان جديدة من نصوص؛ الفاضي أو null بيسيب اللون الحالي */
    public static void colors(String accentHex, String panelRgb, String textHex) {
        // Each colour is parsed in its own try block, so one malformed value doesn't stop the
        // others from applying.
        try { if (accentHex != null && accentHex.length() > 0)
                acc = parse(accentHex, acc); } catch (Exception ignored) {}
        // Whatever alpha the parsed panel colour had is discarded and replaced by the fixed 0xF5
        // byte, keeping cards slightly translucent.
        try { if (panelRgb != null && panelRgb.length() > 0)
                panel = (parse(panelRgb, panel) & 0x00FFFFFF) | 0xF5000000; } catch (Exception ignored) {}
        try { if (textHex != null && textHex.length() > 0)
                txt = parse(textHex, txt); } catch (Exception ignored) {}
        // النص اللي فوق اللون المميّز: أبيض ولا غامق حسب سطوع الخلفية
        double lum = (0.299*Color.red(acc) + 0.587*Color.green(acc)
                + 0.114*Color.blue(acc)) / 255.0;
        // Uses weighted luminance in 0..1. A pure white accent gives 1.0, above 0.55, so button
        // text is near-black. A pure blue accent gives 0.114, so text is white. This runs even
        // when no accent was passed, so onAcc always matches the current acc.
        onAcc = lum > 0.55 ? 0xFF0B0B0B : 0xFFFFFFFF;
    }

    public static int dp(Context c, float d) {
        // applyDimension returns a float and the cast truncates toward zero, so 2.5dp at density
        // 1.5 gives 3 px (3.75 truncated).
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                d, c.getResources().getDisplayMetrics());
    }

    /** خط الواجهة من الـ assets، ولو مش موجود الخط الافتراضي */
    private static Typeface face;
    public static Typeface font(Context c, boolean bold) {
        // The typeface is loaded once per process from the first caller's assets. A missing or
        // unreadable asset falls back to the default face permanently, with no later retry.
        if (face == null) {
            try { face = Typeface.createFromAsset(c.getAssets(), "f_ui.ttf"); }
            catch (Exception e) { face = Typeface.DEFAULT; }
        }
        // The bold variant is derived from the cached face on every call rather than cached
        // itself.
        return bold ? Typeface.create(face, Typeface.BOLD) : face;
    }

    public static void grow(final View v) {
        // Sets the view's only focus listener, so any listener set earlier is replaced and a later
        // one removes this scale effect. Focus scales the view to 106% over 120 ms and back.
        v.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View vv, boolean f) {
                vv.animate().scaleX(f ? 1.06f : 1f).scaleY(f ? 1.06f : 1f)
                        .setDuration(120).start();
            }
        });
    }

    /** زرار rounded عريض، معبّى باللون المميّز أو شفاف، بإطار أبيض وتكبير عند التركيز */
    public static TextView button(Context c, String text, boolean gold) {
        // Gold buttons use acc at 85% alpha with onAcc text. Plain buttons use faint white fills
        // with txt text. Both show a 3dp white ring when focused or pressed, via states().
        TextView b = new TextView(c);
        b.setText(text);
        b.setTextSize(19);
        b.setTypeface(font(c, true));
        b.setGravity(Gravity.CENTER);
        b.setFocusable(true); b.setClickable(true);
        b.setPadding(dp(c, 30), dp(c, 12), dp(c, 30), dp(c, 12));
        b.setMinWidth(dp(c, 130));
        GradientDrawable fill, ring;
        if (gold) {
            b.setTextColor(onAcc);
            fill = round(c, alpha(acc, 0.85f), 40, 0, 0);
            ring = round(c, acc, 40, 3, 0xFFFFFFFF);
        } else {
            b.setTextColor(txt);
            fill = round(c, 0x14FFFFFF, 40, 1.5f, 0x33FFFFFF);
            ring = round(c, 0x33FFFFFF, 40, 3, 0xFFFFFFFF);
        }
        b.setBackground(states(c, fill, ring));
        grow(b);
        return b;
    }

    /** البطاقة السميكة الأساسية */
    public static LinearLayout card(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        // Layout direction is fixed from en when the card is built; toggling en later doesn't flip
        // existing cards.
        l.setLayoutDirection(en ? View.LAYOUT_DIRECTION_LTR : View.LAYOUT_DIRECTION_RTL);
        l.setPadding(dp(c, 30), dp(c, 24), dp(c, 30), dp(c, 24));
        l.setBackground(round(c, panel, 26, 1.5f, alpha(acc, 0.45f)));
        l.setElevation(dp(c, 18));
        return l;
    }

    public static TextView label(Context c, String text, float sp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(text);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setTypeface(font(c, bold));
        t.setGravity(Gravity.START);
        // Text direction follows en rather than the text content, so English text in Arabic mode
        // still lays out right-to-left.
        t.setTextDirection(en ? View.TEXT_DIRECTION_LTR
                : View.TEXT_DIRECTION_RTL);
        return t;
    }

    public static void hideKeyboard(Context c, View v) {
        try {
            // Failures while getting the service or hiding the keyboard are swallowed, since this
            // runs on dismiss paths where a throw would be worse than a visible keyboard.
            InputMethodManager im = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (im != null) im.hideSoftInputFromWindow(v.getWindowToken(), 0);
        } catch (Exception ignored) {}
    }

    /**
     * إدخال نص: عنوان + خانة كبيرة + كيبورد يفتح لوحده + زرار حفظ وزرار إلغاء،
     * وتلميح "اكتب وبعدين اضغط تم".
     */
    public static Dialog input(final Activity a, String title, String initial, int inputType,
                        String okText, final Done ok, final Runnable dismissed, boolean micButton) {
        // Builds the input dialog, shows it and returns it already visible. ok receives the text
        // at most once, from Save or the keyboard's action key. dismissed runs on every dismissal,
        // including right after a successful save, so callers must not treat it as cancel-only.
        final LinearLayout box = card(a);

        // عنوان صغير بشريطة باللون المميّز
        LinearLayout head = new LinearLayout(a);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        View bar = new View(a);
        bar.setBackground(round(a, acc, 3, 0, 0));
        head.addView(bar, new LinearLayout.LayoutParams(dp(a, 5), dp(a, 26)));
        TextView t = label(a, title == null ? "" : title, 21, txt, true);
        t.setPadding(dp(a, 12), 0, dp(a, 12), 0);
        head.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        box.addView(head);

        // صف الخانة + زر الميكروفون
        LinearLayout row = new LinearLayout(a);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rp.topMargin = dp(a, 18);
        box.addView(row, rp);

        final EditText et = new EditText(a);
        et.setSingleLine(true);
        et.setTextSize(25);
        et.setTypeface(font(a, false));
        et.setIncludeFontPadding(false);
        et.setTextColor(txt);
        et.setHintTextColor(alpha(txt, 0.40f));
        et.setHint(L("اكتب هنا…", "Type here…"));
        et.setHighlightColor(alpha(acc, 0.45f));
        // Direction comes from the first strong character, defaulting to RTL, so typed Latin text
        // still flows left-to-right.
        et.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG_RTL);
        et.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        et.setPadding(dp(a, 20), dp(a, 14), dp(a, 20), dp(a, 14));
        et.setBackground(states(a,
                round(a, 0x12FFFFFF, 16, 1.5f, 0x26FFFFFF),
                round(a, 0x1AFFFFFF, 16, 2.5f, acc)));
        // setTextCursorDrawable exists only from API 29; older devices keep the theme's default
        // cursor.
        if (Build.VERSION.SDK_INT >= 29) {
            // كيرسور رفيع بنفس اللون المميّز
            GradientDrawable cur = new GradientDrawable();
            cur.setColor(acc);
            cur.setSize(dp(a, 2.5f), dp(a, 30));
            et.setTextCursorDrawable(cur);
        }
        // inputType codes: 1 gives visible-password text with no suggestions or hiding, 2 gives
        // digits only, 3 gives URI text, and any other value gives plain text without suggestions.
        et.setInputType(inputType == 1 ? (InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                : inputType == 2 ? InputType.TYPE_CLASS_NUMBER
                : inputType == 3 ? (InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_URI)
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Blocks the full-screen extract editor, which would otherwise cover the styled field on
        // landscape screens, and labels the action key as Done.
        et.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE
                | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        et.setText(initial != null ? initial : "");
        // Puts the caret after any initial text so typing appends instead of inserting at the
        // start.
        et.setSelection(et.getText().length());
        row.addView(et, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView mic = null;
        if (micButton) {
            mic = new TextView(a);
            mic.setText("🎤");
            mic.setTextSize(24);
            mic.setGravity(Gravity.CENTER);
            mic.setFocusable(true); mic.setClickable(true);
            mic.setBackground(states(a,
                    round(a, 0x14FFFFFF, 40, 1.5f, 0x33FFFFFF),
                    round(a, alpha(acc, 0.9f), 40, 3, 0xFFFFFFFF)));
            grow(mic);
            LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(dp(a, 60), dp(a, 60));
            mp.setMarginStart(dp(a, 12));
            row.addView(mic, mp);
        }

        // صف الأزرار
        LinearLayout btns = new LinearLayout(a);
        btns.setOrientation(LinearLayout.HORIZONTAL);
        btns.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bp.topMargin = dp(a, 20);
        box.addView(btns, bp);
        final TextView save = button(a, okText != null ? okText : L("تم", "Done"), true);
        final TextView cancel = button(a, L("إلغاء", "Cancel"), false);
        btns.addView(save);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cp.setMarginStart(dp(a, 14));
        btns.addView(cancel, cp);

        // تقيل إرشادي
        TextView hint = label(a, L(
                "اكتب وبعدين اضغط «" + (okText != null ? okText : "تم") + "» في الكيبورد أو هنا",
                "Type, then press «" + (okText != null ? okText : "Done")
                        + "» on the keyboard or here"),
                14, alpha(txt, 0.5f), false);
        hint.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        btns.addView(hint, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // top = true places the dialog near the top of the screen, leaving room below for the
        // keyboard that input() forces open.
        final Dialog d = shell(a, box, true);

        // الإرسال مرة واحدة بس
        final boolean[] sent = new boolean[1];
        // The one-element array is a mutable flag that anonymous classes can capture. Both Save
        // and the editor action can fire, so it stops ok from running twice and makes sure dismiss
        // is requested after the callback.
        final Runnable send = new Runnable() {
            @Override public void run() {
                if (sent[0]) return; sent[0] = true;
                ok.text(et.getText().toString());
                try { d.dismiss(); } catch (Exception ignored) {}
            }
        };
        save.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { send.run(); }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            // Cancel never calls ok, but the dismiss listener still runs dismissed.
            @Override public void onClick(View v) { d.dismiss(); }
        });
        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent e) {
                // A null event means the IME sent an action such as Done. A hardware Enter
                // produces both down and up events, so only the down event sends. Returning true
                // for every action keeps the IME from handling it further.
                if (e == null || e.getAction() == KeyEvent.ACTION_DOWN) send.run();
                return true;
            }
        });

        if (mic != null) {
            mic.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The recognised text only fills the field and moves focus to Save; the user
                    // still confirms, so ok isn't called from here.
                    voice(a, new Done() {
                        @Override public void text(String value) {
                            et.setText(value); et.setSelection(et.getText().length());
                            save.requestFocus();
                        }
                    }, null);
                }
            });
        }

        // Hides the keyboard on every close path, because ALWAYS_VISIBLE could otherwise leave it
        // open over the activity.
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface di) {
                hideKeyboard(a, et);
                if (dismissed != null) dismissed.run();
            }
        });

        // الكيبورد يفتح لوحده والنافذة ما تتحركش
        Window w = d.getWindow();
        if (w != null) {
            // ADJUST_NOTHING keeps the top-anchored dialog from being pushed or resized when the
            // keyboard appears.
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
        d.show();
        et.requestFocus();
        // Showing the keyboard immediately after show() can be ignored before the window has
        // focus. The 250 ms delay gives it time to take focus first.
        et.postDelayed(new Runnable() {
            @Override public void run() {
                InputMethodManager im = (InputMethodManager)
                        a.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (im != null) im.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 250);
        return d;
    }

    /** رسالة بزرار "تمام" وتنفيذ after بعد ما تتقفل */
    public static void message(final Activity a, String title, String body, final Runnable after) {
        // Centred one-button dialog. Focus starts on OK so a remote or D-pad can confirm
        // immediately.
        LinearLayout box = card(a);
        box.addView(label(a, title, 22, txt, true));
        TextView b = label(a, body, 18, alpha(txt, 0.75f), false);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bp.topMargin = dp(a, 10);
        box.addView(b, bp);
        final TextView ok = button(a, L("تمام", "OK"), true);
        LinearLayout.LayoutParams op = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        op.topMargin = dp(a, 20);
        box.addView(ok, op);
        final Dialog d = shell(a, box, false);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { d.dismiss(); }
        });
        // after runs on any dismissal, including back, not just an OK tap.
        if (after != null) d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface di) { after.run(); }
        });
        d.show();
        ok.requestFocus();
    }

    // ================= إدخال الصوت =================
    private static SpeechRecognizer rec;
    /**
     * The voice dialog currently showing, if any, so stopListening() can close it from outside
     * listen().
     */
    private static Dialog listening;
    /**
     * REQ_MIC is the request code Api23Compat.requestRecordAudio passes, and REQ_VOICE is the one
     * used by googleScreen; onPermission and onResult filter on these.
     */
    static final int REQ_MIC = 78, REQ_VOICE = 77;
    /**
     * Callbacks parked across an asynchronous permission request or speech activity. Only one
     * request can be pending, so starting another voice request overwrites them.
     */
    private static Runnable pendingFail;
    private static Done pending;

    /**
     * Cancels and destroys the shared recognizer and closes the voice dialog. Each step is guarded
     * so a failure in one still lets the others run, and both fields are nulled so later sessions
     * start fresh.
     */
    public static void stopListening() {
        try { if (rec != null) { rec.cancel(); rec.destroy(); } } catch (Exception ignored) {}
        rec = null;
        try { if (listening != null) listening.dismiss(); } catch (Exception ignored) {}
        listening = null;
    }

    /**
     * Chooses a voice path. With no recognition service it opens the system speech screen. Without
     * microphone permission it parks the callbacks and requests permission, continuing in
     * onPermission. Otherwise it opens the in-app listening dialog.
     */
    public static void voice(final Activity a, final Done ok, Runnable fail) {
        // إغلاق أي جلسة قديمة
        stopListening();

        // لو مفيش خدمة تعرّف على الكلام نروح لشاشة Google
        boolean has = false;
        // An exception from the availability check is treated the same as no service.
        try { has = SpeechRecognizer.isRecognitionAvailable(a); } catch (Exception ignored) {}
        Log.i(TAG, "voice: service=" + has);
        if (!has) {
            googleScreen(a, ok, fail);
            return;
        }

        // Runtime permissions exist only from API 23. Below that the manifest grant is assumed and
        // the check is skipped.
        if (Build.VERSION.SDK_INT >= 23 && Api23Compat.recordAudioPermission(a)
                != PackageManager.PERMISSION_GRANTED) {
            // Parked before requesting, because the grant arrives later through onPermission,
            // which is the only place these are read back.
            pending = ok; pendingFail = fail;
            try { Api23Compat.requestRecordAudio(a, new String[]{Manifest.permission.RECORD_AUDIO}); }
            catch (Exception e) {
                Log.w(TAG, "perm", e); pending = null; pendingFail = null;
                googleScreen(a, ok, fail); return;
            }
            // Returns now; nothing listens until onPermission runs with a grant.
            return;
        }
        listen(a, ok, fail);
    }

    /**
     * شاشة كلام Google الأصلية. لو مفيش خدمة كلام خالص بتظهر رسالة بدل ما يسكت.
     */
    public static void googleScreen(final Activity a, final Done ok, final Runnable fail) {
        // Launches the platform speech activity, with a prompt and language that follow en. The
        // result comes back through onResult. fail is not parked, so if the user cancels that
        // screen nothing is called. If the screen can't start, fail runs right away after a notice
        // dialog.
        try {
            Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, en ? "en-US" : "ar-EG");
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, en ? "en-US" : "ar-EG");
            i.putExtra(RecognizerIntent.EXTRA_PROMPT,
                    L("اتكلم دلوقتي", "Speak now"));
            i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
            // With no activity able to handle the intent, this throws on purpose so the catch
            // shows the explanatory message instead of failing silently.
            if (i.resolveActivity(a.getPackageManager()) == null) {
                throw new Exception("no voice activity");
            }
            // pendingFail is cleared because onResult never reads it; only a successful result
            // reaches ok.
            pending = ok; pendingFail = null;
            a.startActivityForResult(i, REQ_VOICE);
        } catch (Exception e) {
            Log.w(TAG, "voice screen", e);
            pending = null;
            message(a, L("البحث بالصوت مش متاح", "Voice search isn't available"),
                    L("الجهاز مفيهوش خدمة التعرف على الكلام.\n"
                            + "تأكد إن تطبيق Google موجود ومحدّث من المتجر.",
                            "This device has no speech recognition service.\n"
                            + "Make sure the Google app is installed and up to date."),
                    null);
            if (fail != null) fail.run();
        }
    }

    private static void listen(final Activity a, final Done ok, Runnable fail) {
        // In-app listening dialog with a pulsing mic, live partial text, and a retry button shown
        // after recoverable errors. ok is called once with the trimmed top result. Permission and
        // first-attempt client errors switch to the system speech screen instead.
        LinearLayout box = card(a);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        // دايرة ميكروفون نابضة
        final TextView mic = new TextView(a);
        mic.setText("🎤");
        mic.setTextSize(40);
        mic.setGravity(Gravity.CENTER);
        mic.setBackground(round(a, acc, 80, 0, 0));
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(dp(a, 104), dp(a, 104));
        mp.gravity = Gravity.CENTER_HORIZONTAL;
        mp.topMargin = dp(a, 6);
        box.addView(mic, mp);
        final TextView status = label(a, L("اتكلم دلوقتي…", "Speak now…"), 24, txt, true);
        status.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sp.topMargin = dp(a, 18);
        box.addView(status, sp);
        final TextView heard = label(a, L("قول اسم القناة أو الفيلم أو المسلسل",
                "Say a channel, movie or series name"), 18, alpha(txt, 0.6f), false);
        heard.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hp.topMargin = dp(a, 8);
        box.addView(heard, hp);

        // زرار "جرّب تاني" بيظهر عند الفشل بس
        LinearLayout row = new LinearLayout(a);
        row.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rp.topMargin = dp(a, 20);
        box.addView(row, rp);
        final TextView retry = button(a,
                L("جرّب تاني", "Try again"), true);
        final TextView no = button(a,
                L("إلغاء", "Cancel"), false);
        // Retry stays hidden until onError shows it, so during listening Cancel is the only button
        // and the one focused.
        retry.setVisibility(View.GONE);
        row.addView(retry);
        LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        np.setMarginStart(dp(a, 14));
        row.addView(no, np);

        final Dialog d = shell(a, box, false);
        // Recorded before the recognizer exists so stopListening() can close this dialog once
        // recognition finishes.
        listening = d;
        // نبضات الميكروفون
        final ObjectAnimator pulse = ObjectAnimator.ofFloat(mic, "alpha", 1f, 0.72f);
        // Fades the mic between full and 72% alpha every 650 ms, reversing each cycle, until
        // speech ends or an error occurs.
        pulse.setDuration(650); pulse.setRepeatMode(ObjectAnimator.REVERSE);
        pulse.setRepeatCount(ObjectAnimator.INFINITE);
        try {
            // Stored in the shared field right away so stopListening() and the dismiss listener
            // can find and release it.
            rec = SpeechRecognizer.createSpeechRecognizer(a);
        } catch (Exception e) {
            // The dialog was built but never shown, so only the reference is dropped before
            // falling back to the system screen.
            Log.w(TAG, "create", e); listening = null;
            // لو مقدرناش نفتح الحوار إحنا، نرمي شاشة كلام Google الأصلية
            googleScreen(a, ok, fail);
            return;
        }
        // Kept in a local because rec can be replaced by a later session. The callbacks and
        // dismiss listener must act on this instance only.
        final SpeechRecognizer recLocal = rec;
        final Intent recIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        recIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Recognition language follows en, as in googleScreen and listenInline.
        recIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, en ? "en-US" : "ar-EG");
        recIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, en ? "en-US" : "ar-EG");
        recIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        recIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
        recIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, a.getPackageName());
        final boolean[] done = new boolean[1];
        final int[] retries = {0};
        // Resets the dialog to its listening state and starts recognition. Used for the first
        // attempt and for every retry.
        final Runnable start = new Runnable() {
            @Override public void run() {
                // Counts attempts so onError can tell the first one (count 1) from retries.
                retries[0]++;
                status.setText(L("اتكلم دلوقتي…", "Speak now…"));
                heard.setText(L("قول اسم القناة أو الفيلم أو المسلسل",
                        "Say a channel, movie or series name"));
                retry.setVisibility(View.GONE);
                no.requestFocus();
                mic.setScaleX(1f); mic.setScaleY(1f);
                pulse.start();
                try { recLocal.startListening(recIntent); }
                catch (Exception e) { Log.w(TAG, "start", e); }
            }
        };
        recLocal.setRecognitionListener(new RecognitionListener() {
            @Override public void onReadyForSpeech(Bundle p) {
                status.setText(L("سامعك… اتكلم",
                        "Listening… go ahead"));
            }
            @Override public void onBeginningOfSpeech() {}
            @Override public void onRmsChanged(float rms) {
                // الدايرة بتكبر حسب عالي الصوت
                float s = 1f + Math.max(0, Math.min(rms, 10)) / 28f;
                mic.setScaleX(s); mic.setScaleY(s);
            }
            @Override public void onBufferReceived(byte[] b) {}
            @Override public void onEndOfSpeech() {
                status.setText(L("لحظة…", "One moment…"));
                pulse.cancel(); mic.setAlpha(1f);
            }
            @Override public void onPartialResults(Bundle p) {
                ArrayList<String> m = p.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                // Blank partial results are ignored so earlier heard text isn't wiped by an empty
                // update.
                if (m != null && m.size() > 0 && m.get(0).trim().length() > 0) {
                    heard.setText("«" + m.get(0) + "»");
                    heard.setTextColor(txt);
                }
            }
            @Override public void onResults(Bundle p) {
                ArrayList<String> m = p.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (m != null && m.size() > 0 && m.get(0).trim().length() > 0) {
                    // Set before anything else so a late onError from the same session can't show
                    // retry or switch screens after success.
                    done[0] = true;
                    String v = m.get(0).trim();
                    heard.setText("«" + v + "»");
                    // Closes the recognizer and the dialog before calling ok. The dismiss listener
                    // then finds rec already null and skips a second destroy.
                    stopListening();
                    ok.text(v);
                } else onError(SpeechRecognizer.ERROR_NO_MATCH);
            }
            @Override public void onError(int error) {
                Log.i(TAG, "voice error " + error);
                pulse.cancel(); mic.setAlpha(1f);
                mic.setScaleX(1f); mic.setScaleY(1f);
                // Errors arriving after a result or a fallback are ignored, but the animation is
                // still reset first.
                if (done[0]) return;
                // من غير إذن، أو خطأ من العميل في أول محاولة: نروح لشاشة Google
                if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS
                        || (error == SpeechRecognizer.ERROR_CLIENT && retries[0] <= 1)) {
                    // Marks the session finished so later errors don't act on it. Then the
                    // recognizer and dialog are released before the system screen, which re-parks
                    // ok.
                    done[0] = true;
                    stopListening();
                    googleScreen(a, ok, fail);
                    return;
                }
                // Picks status text by error type: network and server errors become a connectivity
                // message, busy becomes a wait message, and everything else, including no-match,
                // asks the user to speak again.
                status.setText(L(error == SpeechRecognizer.ERROR_NETWORK
                                || error == SpeechRecognizer.ERROR_NETWORK_TIMEOUT
                                || error == SpeechRecognizer.ERROR_SERVER
                                ? "مفيش إنترنت كويس"
                                : error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY
                                ? "الميكروفون مشغول" : "مسمعتش كويس",
                        error == SpeechRecognizer.ERROR_NETWORK
                                || error == SpeechRecognizer.ERROR_NETWORK_TIMEOUT
                                || error == SpeechRecognizer.ERROR_SERVER
                                ? "Weak internet"
                                : error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY
                                ? "Microphone busy" : "Didn't catch that"));
                heard.setText(L(error == SpeechRecognizer.ERROR_NETWORK
                                || error == SpeechRecognizer.ERROR_NETWORK_TIMEOUT
                                || error == SpeechRecognizer.ERROR_SERVER
                                ? "البحث بالصوت محتاج إنترنت. جرّب تاني بعد شوية"
                                : error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY
                                ? "استنى ثانية وجرّب تاني"
                                : "دوس على زرار الميكروفون واتكلم قريب من الريموت",
                        error == SpeechRecognizer.ERROR_NETWORK
                                || error == SpeechRecognizer.ERROR_NETWORK_TIMEOUT
                                || error == SpeechRecognizer.ERROR_SERVER
                                ? "Voice search needs internet. Try again in a moment"
                                : error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY
                                ? "Wait a second and try again"
                                : "Press the mic button and speak close to the remote"));
                heard.setTextColor(alpha(txt, 0.6f));
                // Focus moves to retry so a remote can restart with one press.
                retry.setVisibility(View.VISIBLE);
                retry.requestFocus();
            }
            @Override public void onEvent(int t, Bundle p) {}
        });

        retry.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Cancels any recognition still running before starting again; starting while the
                // recognizer is still busy can fail with a busy error.
                try { recLocal.cancel(); } catch (Exception ignored) {}
                start.run();
            }
        });
        no.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { d.dismiss(); }
        });
        // Runs for Cancel, back, and stopListening(). The static fields are cleared only when they
        // still point at this dialog and recognizer, so closing an old dialog can't release a
        // newer session.
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface di) {
                pulse.cancel();
                if (listening == d) listening = null;
                if (rec == recLocal) {
                    try { recLocal.cancel(); recLocal.destroy(); } catch (Exception ignored) {}
                    rec = null;
                }
            }
        });
        d.show();
        // The dialog is shown before listening starts so status updates have a visible window.
        start.run();
    }

    /**
     * تعرّف صوتي لحظي (جملة واحدة وتخلص) من غير دايلوج: بيرجع النص الجزئي وهو لسه
     * بيتكلم، وبعدين النتيجة النهائية.
     * بيرجع true لو فتح المايك فعلاً، false لو مقدرش.
     */
    public static boolean listenInline(final Activity a, final Live cb) {
        // Starts recognition without a dialog and returns whether the mic actually opened. It
        // never requests permission or falls back to another screen, so on false the caller
        // decides what to do. Any earlier session is stopped and this recognizer becomes rec.
        final SpeechRecognizer r;
        try {
            // No service or a failing check returns false before any existing session is touched.
            if (!SpeechRecognizer.isRecognitionAvailable(a)) return false;
        } catch (Exception e) { return false; }
        // Missing permission returns false without prompting the user.
        if (Build.VERSION.SDK_INT >= 23 && Api23Compat.recordAudioPermission(a)
                != PackageManager.PERMISSION_GRANTED) return false;
        stopListening();
        try { r = SpeechRecognizer.createSpeechRecognizer(a); }
        catch (Exception e) { return false; }
        // Published to the shared field so stopListening(), including calls from this listener,
        // can cancel it.
        rec = r;
        final Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // Web-search language model and a single result, suited to short queries.
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, en ? "en-US" : "ar-EG");
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, en ? "en-US" : "ar-EG");
        i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        i.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, a.getPackageName());
        // صمت أقصر = النتيجة تتأكد أسرع بعد آخر كلمة
        i.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 700L);
        // Ask the recogniser to end sooner after silence. Both values are requests that a
        // recognizer may ignore.
        i.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 500L);
        final boolean[] fin = new boolean[1];
        final String[] last = {""};
        // Bound to the main looper so the early-finish fallback runs on the same thread as the
        // recognizer callbacks.
        final Handler h = new Handler(a.getMainLooper());
        // Fallback that finishes with the last non-blank partial when the final result is slow.
        // fin ensures only one of it, onError and onResults makes the first done call.
        final Runnable early = new Runnable() {
            @Override public void run() {
                // لو النتيجة النهائية اتأخرت بعد نهاية الكلام، نعتمد آخر نتيجة جزئية
                if (!fin[0] && last[0].length() > 0) { fin[0] = true; cb.done(last[0]); }
            }
        };
        r.setRecognitionListener(new RecognitionListener() {
            @Override public void onReadyForSpeech(Bundle p) { cb.state("ready"); }
            @Override public void onBeginningOfSpeech() { cb.state("speech"); }
            @Override public void onRmsChanged(float rms) {}
            @Override public void onBufferReceived(byte[] b) {}
            @Override public void onEndOfSpeech() {
                cb.state("end");
                // 450 ms after speech ends, the last partial is accepted if no final result has
                // arrived by then.
                h.postDelayed(early, 450);
            }
            @Override public void onError(int error) {
                // Removes the pending early-finish fallback so it can't fire after this callback.
                h.removeCallbacks(early);
                if (fin[0]) return;
                fin[0] = true;
                // An error after usable partial text still counts as success. Otherwise the state
                // reports "net" for network or server errors and "nomatch" for everything else.
                if (last[0].length() > 0) cb.done(last[0]);
                else cb.state(error == SpeechRecognizer.ERROR_NETWORK
                                || error == SpeechRecognizer.ERROR_NETWORK_TIMEOUT
                                || error == SpeechRecognizer.ERROR_SERVER
                        ? "net" : "nomatch");
                stopListening();
            }
            @Override public void onPartialResults(Bundle p) {
                ArrayList<String> m = p.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                // Partials after the session has finished are dropped so a late update can't
                // change what done reported.
                if (m != null && m.size() > 0 && m.get(0).trim().length() > 0 && !fin[0]) {
                    last[0] = m.get(0).trim();
                    cb.partial(last[0]);
                }
            }
            @Override public void onResults(Bundle p) {
                h.removeCallbacks(early);
                ArrayList<String> m = p.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                // If the final bundle has no list, the last partial is used. A final list whose
                // first entry is blank gives an empty string, which reports "nomatch" unless the
                // early fallback already finished.
                String v = (m != null && m.size() > 0) ? m.get(0).trim() : last[0];
                if (!fin[0]) {
                    fin[0] = true;
                    if (v.length() <= 0) cb.state("nomatch"); else cb.done(v);
                } else if (v.length() > 0 && !v.equals(last[0])) cb.done(v);
                stopListening();
            }
            @Override public void onEvent(int t, Bundle p) {}
        });
        // If starting fails, the recognizer that was just published is released and false is
        // returned.
        try { r.startListening(i); return true; }
        catch (Exception e) { stopListening(); return false; }
    }

    /**
     * Callbacks for listenInline: partial streams interim text, done gives the final text
     * (possibly twice, see onResults), and state gives one of the listed strings.
     */
    public interface Live {
        void partial(String text);
        void done(String text);
        // "ready" | "speech" | "end" | "net" | "nomatch"
        void state(String s);
    }

    /**
     * Returns true whenever the request code is REQ_MIC, meaning the call was handled. The pending
     * callbacks are taken and cleared first, so a repeated delivery finds them null and does
     * nothing.
     */
    public static boolean onPermission(Activity a, int code, int[] results) {
        if (code != REQ_MIC) return false;
        Done ok = pending; Runnable fail = pendingFail;
        pending = null; pendingFail = null;
        if (ok == null) return true;
        // Only the first result is checked, since voice() requests the single RECORD_AUDIO
        // permission. A denial or empty array falls back to the system speech screen.
        if (results != null && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
            listen(a, ok, fail);
        else googleScreen(a, ok, fail);
        return true;
    }

    /**
     * Consumes the callback parked by googleScreen. ok receives the unmodified first result only
     * on RESULT_OK with at least one result; a cancel or empty result calls nothing.
     */
    public static boolean onResult(int code, int result, Intent data) {
        if (code != REQ_VOICE) return false;
        Done ok = pending; pending = null;
        ArrayList<String> m = data != null
                ? data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS) : null;
        if (ok != null && result == Activity.RESULT_OK && m != null && m.size() > 0)
            ok.text(m.get(0));
        return true;
    }

    // ================= عناصر الواجهة المشتركة =================

    /**
     * الديالوج المشترك: المحتوى جوّه نافذة شفافة بعرض محدود،
     * فوق الشاشة لو top وإلا في النص.
     */
    public static Dialog shell(final Activity a, View content, final boolean top) {
        // Shared dialog window: no title, a transparent background, a fixed width, and dimmed
        // content behind. The caller adds listeners and calls show().
        final Dialog d = new Dialog(a);
        // Must be called before setContentView, or the window feature request throws.
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        FrameLayout root = new FrameLayout(a);
        root.addView(content);
        d.setContentView(root);
        Window w = d.getWindow();
        if (w != null) {
            // الخلفية الشفافة للنافذة بس عشان الزوايا المستديرة تبان صح
            w.setBackgroundDrawable(new ColorDrawable(0x00000000));
            // Width is 62% of the screen, capped at 780dp. For example, a 1920px-wide screen at
            // density 2 gives min(1190, 1560) = 1190 px.
            int wpx = Math.min((int)(a.getResources().getDisplayMetrics().widthPixels * 0.62f),
                    dp(a, 780));
            w.setLayout(wpx, ViewGroup.LayoutParams.WRAP_CONTENT);
            WindowManager.LayoutParams lp = w.getAttributes();
            if (top) {
                lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                // Top dialogs sit 36dp below the top edge; centred ones get no offset.
                lp.y = dp(a, 36);
            } else {
                lp.gravity = Gravity.CENTER;
                lp.y = 0;
            }
            // Dim amount only takes effect together with FLAG_DIM_BEHIND, added next.
            lp.dimAmount = 0.60f;
            w.setAttributes(lp);
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            w.setWindowAnimations(android.R.style.Animation_Dialog);
        }
        return d;
    }

    // ================= أدوات =================
    public static GradientDrawable round(Context c, int fill, float radiusDp, float strokeDp, int strokeColor) {
        // Radius and stroke width are in dp and converted here.
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(dp(c, radiusDp));
        // A stroke width of zero or less draws no border, and strokeColor is then ignored.
        if (strokeDp > 0) g.setStroke(dp(c, strokeDp), strokeColor);
        return g;
    }

    public static StateListDrawable states(Context c, GradientDrawable normal, GradientDrawable focused) {
        // States are matched in insertion order and the first match wins, so focused and pressed
        // must come before the empty catch-all state.
        StateListDrawable s = new StateListDrawable();
        s.addState(new int[]{android.R.attr.state_focused}, focused);
        s.addState(new int[]{android.R.attr.state_pressed}, focused);
        s.addState(new int[]{}, normal);
        return s;
    }
}
