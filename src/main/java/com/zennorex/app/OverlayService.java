/*
 * Runs a foreground service that draws a floating card over other apps showing the rotation text
 * from Rot. onStartCommand builds the card once, adds it to the WindowManager, shows Rot.cur and
 * schedules refresher on the main-thread handler, which advances with Rot.next every "min"
 * minutes. Each show restarts the hide timer, so the card disappears "oauto" seconds after it was
 * last shown. Tapping the text advances at once; the close button only hides the card, while the
 * stop button clears the "overlay" preference and ends the service, whose onDestroy cancels both
 * runnables and removes the view.
 */
package com.zennorex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

public class OverlayService extends Service {
    WindowManager windowManager;
    /**
     * Stays null until onStartCommand builds the card; a non-null value makes later start commands
     * return early instead of adding a second window.
     */
    LinearLayout box;
    TextView titleView, sourceView;
    /**
     * Bound to the main looper, so refresher and hide run on the UI thread that owns the overlay
     * views.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    Runnable refresher, hide;

    @Override public IBinder onBind(Intent i) { return null; }

    // يفصل النص: آخر سطر "— المصدر" يُعرض بلون مستقل
    static void split(String txt, TextView title, TextView src) {
        // Takes the last newline-dash-space separator: for "Praise\n— Source" the title gets
        // "Praise" and the source keeps its leading "— "; a separator at index 0 counts as no
        // source.
        int cut = txt.lastIndexOf("\n— ");
        if (cut > 0) {
            title.setText(txt.substring(0, cut));
            src.setText(txt.substring(cut + 1));
            src.setVisibility(View.VISIBLE);
        } else {
            title.setText(txt);
            src.setVisibility(View.GONE);
        }
    }

    void show(String text) {
        split(text, titleView, sourceView);
        box.setVisibility(View.VISIBLE);
        // Dropping the pending hide keeps one timer; with oauto 15 the card hides 15000 ms after
        // the latest show, and 0 or less keeps it up.
        handler.removeCallbacks(hide);
        int secs = Rot.sp(this).getInt("oauto", 15);
        if (secs > 0) handler.postDelayed(hide, secs * 1000L);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Enters the foreground on every start, before the early returns; a failure here is
        // swallowed and setup continues.
        try {
            NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= 26) mgr.createNotificationChannel(new NotificationChannel("ovl", "البطاقة العائمة", NotificationManager.IMPORTANCE_MIN));
            Notification.Builder nb = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, "ovl") : new Notification.Builder(this);
            nb.setSmallIcon(android.R.drawable.ic_menu_info_details)
                    .setContentTitle("البطاقة العائمة تعمل")
                    .setOngoing(true)
                    .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE));
            startForeground(78, nb.build());
        } catch (Exception e) {}
        if (box != null) return START_STICKY;
        // Without overlay permission the service stops and returns START_NOT_STICKY so the system
        // does not recreate it.
        if (!Settings.canDrawOverlays(this)) { stopSelf(); return START_NOT_STICKY; }

        // Sizes below are dp scaled to pixels; at density 2 the 16 dp padding is 32 px.
        float d = getResources().getDisplayMetrics().density;
        int pad = (int)(16 * d);

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        box.setPadding(pad, pad, pad, (int)(6 * d));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#0B3A2B"));
        bg.setCornerRadius(20 * d);
        bg.setStroke((int)(1.5f * d), Color.parseColor("#E0B84C"));
        box.setBackground(bg);
        box.setElevation(12 * d);

        // الذكر
        titleView = new TextView(this);
        titleView.setTextColor(Color.parseColor("#F7F3E6"));
        titleView.setTextSize(17);
        titleView.setLineSpacing(0, 1.2f);
        titleView.setGravity(Gravity.CENTER);
        titleView.setMaxLines(5);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        box.addView(titleView);

        // المصدر — سطر مختلف الألوان
        sourceView = new TextView(this);
        sourceView.setTextColor(Color.parseColor("#E0B84C"));
        sourceView.setTextSize(12);
        sourceView.setGravity(Gravity.CENTER);
        sourceView.setPadding(0, (int)(6 * d), 0, 0);
        box.addView(sourceView);

        TextView close = new TextView(this);
        close.setText("إغلاق");
        close.setTextColor(Color.parseColor("#0B3A2B"));
        close.setTextSize(15);
        close.setTypeface(null, android.graphics.Typeface.BOLD);
        close.setGravity(Gravity.CENTER);
        GradientDrawable cbg = new GradientDrawable();
        cbg.setColor(Color.parseColor("#E0B84C"));
        cbg.setCornerRadius(22 * d);
        close.setBackground(cbg);
        close.setMinHeight((int)(44 * d));
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int)(44 * d));
        clp.topMargin = (int)(10 * d);
        clp.bottomMargin = (int)(8 * d);
        box.addView(close, clp);
        // Only hides the card; refresher keeps running, so the next tick or a text tap shows it
        // again.
        close.setOnClickListener(v -> box.setVisibility(View.GONE));

        // إيقاف العائمة نهائيًا من داخل البطاقة نفسها
        TextView stop = new TextView(this);
        stop.setText("إيقاف البطاقة نهائيًا");
        stop.setTextColor(Color.parseColor("#B8C8BD"));
        stop.setTextSize(12);
        stop.setGravity(Gravity.CENTER);
        stop.setPadding(0, 0, 0, (int)(8 * d));
        box.addView(stop);
        stop.setOnClickListener(v -> {
            // يطفئ الخيار في الإعدادات ويغلق
            getSharedPreferences("rj", MODE_PRIVATE).edit().putBoolean("overlay", false).apply();
            stopSelf();
        });

        // Advances the shared rotation index, the same one the widget alarm moves.
        titleView.setOnClickListener(v -> show(Rot.next(this)));
        // Assigned before the first show so that call has a runnable to post; the null check makes
        // a run after onDestroy do nothing.
        hide = () -> { if (box != null) box.setVisibility(View.GONE); };

        // Screen width less 24 dp, centred, leaves 12 dp per side; the flags keep the card from
        // taking focus and pass outside touches to the apps behind.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                getResources().getDisplayMetrics().widthPixels - (int)(24 * d),
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        int opos = Rot.sp(this).getInt("opos", 0);
        // opos 0 places the card 48 dp from the top, 1 centres it with no offset, and any other
        // value places it 96 dp from the bottom.
        lp.gravity = (opos == 0 ? Gravity.TOP : opos == 1 ? Gravity.CENTER_VERTICAL : Gravity.BOTTOM) | Gravity.CENTER_HORIZONTAL;
        lp.y = opos == 1 ? 0 : (int)((opos != 0 ? 96 : 48) * d);
        windowManager.addView(box, lp);
        show(Rot.cur(this));

        refresher = new Runnable() { @Override public void run() {
            show(Rot.next(OverlayService.this));
            // Re-reads "min" each run, so a changed interval applies from the next tick; the
            // default 15 gives 900000 ms.
            handler.postDelayed(this, Rot.sp(OverlayService.this).getInt("min", 15) * 60000L);
        }};
        handler.postDelayed(refresher, Rot.sp(this).getInt("min", 15) * 60000L);
        return START_STICKY;
    }

    @Override public void onDestroy() {
        // Removing both callbacks keeps either runnable from touching a removed view; removeView
        // errors are ignored.
        if (refresher != null) handler.removeCallbacks(refresher);
        if (hide != null) handler.removeCallbacks(hide);
        if (box != null && windowManager != null) {
            try { windowManager.removeView(box); } catch (Exception e) {}
        }
        box = null;
        super.onDestroy();
    }
}
