package com.cytetra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowActivity;

/** Drives MainActivity's screen as a user does: fields found by their hint, buttons by their text. */
final class Screen {
    private Screen() {}

    static List<TextView> views(Activity a) {
        List<TextView> out = new ArrayList<>();
        collect(a.findViewById(android.R.id.content), out);
        return out;
    }

    private static void collect(View v, List<TextView> out) {
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** The status line: the screen's first text. */
    static String status(Activity a) {
        return views(a).get(0).getText().toString();
    }

    static String describe(TextView v) {
        if (v instanceof EditText) {
            boolean hidden = (v.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0;
            return v.getHint() + ": " + (hidden ? "*".repeat(v.length()) : v.getText());
        }
        if (v instanceof CompoundButton) return (((CompoundButton) v).isChecked() ? "(x) " : "( ) ") + v.getText();
        if (v.isClickable()) return "[ " + v.getText() + " ]";
        return v.getText().toString();
    }

    static TextView find(Activity a, String textOrHint) {
        for (TextView v : views(a)) {
            if (textOrHint.equals(String.valueOf(v instanceof EditText ? v.getHint() : v.getText()))) return v;
        }
        throw new AssertionError("not on the screen: " + textOrHint);
    }

    static void type(Activity a, String hint, String text) {
        find(a, hint).setText(text);
    }

    static void click(Activity a, String label) {
        find(a, label).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the background work queued so far, then runs what it posted to the UI thread. */
    static void settle(MainActivity a) throws Exception {
        a.work.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the next document pick or save that the screen asked for with the given file. */
    static void answer(MainActivity a, File f) throws Exception {
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        settle(a);
    }
}
